/*
 * Robolectric tests for two controls that attach to a MapView and drive its VTMap. setUp builds
 * one map per test on the application context and gives it a style whose file name, v4-style.json,
 * the map-type test later expects to return to. The first test adds the map-type widget and taps
 * it twice, checking the style, the icon, the title and the listener after each tap. The second
 * test grants location permissions, feeds the shadow LocationManager a GPS fix, taps the
 * my-location button and checks the camera target and zoom along with the listener's calls.
 */
package com.jalrolix.maps.v3.control.maptype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import com.jalrolix.maps.v3.R$drawable;
import com.jalrolix.maps.v3.R$string;
import com.jalrolix.vtmsdk.MapVT;
import com.jalrolix.vtmsdk.camera.CameraPosition;
import com.jalrolix.vtmsdk.maps.MapView;
import com.jalrolix.vtmsdk.maps.Style;
import com.jalrolix.vtmsdk.maps.VTMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {
    Application context;
    MapView mapView;
    VTMap vtMap;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set before any view is built, so the widgets that MapView and the controls create from
        // this context get an AppCompat theme.
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        // Called before the MapView is built; the returned instance is not kept.
        MapVT.getInstance(context);
        mapView = new MapView(context);
        vtMap = new VTMap(mapView);
        vtMap.setStyle("http://127.0.0.1/styles/v4-style.json?access_token=t0k", null);
    }

    @Test
    public void mapTypeControlCyclesStyleIconAndTitleOnEachTap() {
        MapTypeControl control = new MapTypeControl(mapView, vtMap);
        List<String> changed = new ArrayList<>();
        // Records each style URI the control reports, so that after two taps the list must read
        // admin then standard, in that order (checked at the end).
        control.onMapTypeChangedListener = style -> changed.add(style.getUri());
        MapTypeWidget widget = control.addToMap(context);
        // Index 0 shows that addToMap inserted the widget into mapView itself and that it is the
        // map's first child.
        assertEquals(widget, mapView.getChildAt(0));
        assertShows(widget, R$drawable.layer_vtrans, R$string.vtmap_trans);

        // The first tap moves from the initial v4-style.json to v4-style-admin.json, and the
        // second tap returns to v4-style.json, so the control cycles between exactly these two.
        widget.performClick();
        assertEquals("v4-style-admin.json", vtMap.getStyle().getUri());
        assertShows(widget, R$drawable.layer_vadmin, R$string.vtmap_admin);

        widget.performClick();
        assertEquals("v4-style.json", vtMap.getStyle().getUri());
        assertShows(widget, R$drawable.layer_vtrans, R$string.vtmap_trans);
        assertEquals(List.of("v4-style-admin.json", "v4-style.json"), changed);
    }

    @Test
    public void locationControlMovesTheCameraToTheDeviceLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.0285);
        fix.setLongitude(105.8542);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        LocationControl control = new LocationControl(mapView, vtMap);
        // A one-element array lets the anonymous listener change the count. onLocationNotFound
        // adds 100, so any call to it makes the final count differ from 1.
        int[] clicks = new int[1];
        control.onLocationClickListener = new LocationControl.OnLocationClickListener() {
            @Override
            public void onLocationClick() {
                clicks[0]++;
            }

            @Override
            public void onLocationNotFound() {
                clicks[0] += 100;
            }
        };
        control.addToMap(context);
        // Runs the tasks queued on the main looper, including the work from addToMap and the
        // simulated fix, before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        control.btnMyLocation.performClick();

        CameraPosition camera = vtMap.getCameraPosition();
        assertNotNull(camera);
        assertEquals(21.0285, camera.target.getLatitude(), 1e-9);
        assertEquals(105.8542, camera.target.getLongitude(), 1e-9);
        // A delta of 0 requires the camera zoom to be exactly 15.
        assertEquals(15, camera.zoom, 0);
        assertEquals(1, clicks[0]);
    }

    void assertShows(MapTypeWidget widget, int drawable, int title) {
        // Compares the resource id the background drawable was created from, not the drawable
        // object, because a new Drawable is created for each icon.
        assertEquals(drawable, shadowOf(widget.mapTypeView.getBackground()).getCreatedFromResId());
        assertEquals(context.getString(title), widget.tvTitle.getText().toString());
    }
}
