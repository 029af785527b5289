/*
 * Attaches a my-location button to a map view and feeds device fixes into the map's location
 * component. addToMap must be called first: it stores the context that every permission check
 * reads, swaps in a fresh LocationWidget, activates the location component and starts a location
 * engine that delivers fixes to this object's onSuccess. A click activates the component again,
 * then either animates the camera to the last known location and calls onLocationClick, or calls
 * onLocationNotFound. The locationComponent field is set only once location permissions are
 * granted, so until then clicks report not found.
 */
package com.jalrolix.maps.v3.control.maptype;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.jalrolix.maps.v3.R$color;
import com.jalrolix.vtmsdk.MapVT;
import com.jalrolix.vtmsdk.camera.CameraPosition;
import com.jalrolix.vtmsdk.camera.CameraUpdateFactory;
import com.jalrolix.vtmsdk.geometry.LatLng;
import com.jalrolix.vtmsdk.location.LocationComponent;
import com.jalrolix.vtmsdk.location.LocationComponentActivationOptions;
import com.jalrolix.vtmsdk.location.LocationComponentOptions;
import com.jalrolix.vtmsdk.maps.MapView;
import com.jalrolix.vtmsdk.maps.Style;
import com.jalrolix.vtmsdk.maps.VTMap;

public class LocationControl implements LocationEngineCallback<LocationEngineResult> {
  public final VTMap vtMap;
  public Context context;
  public ImageButton btnMyLocation;
  public ImageView imvLocation;
  /**
   * Read only in addToMap to show or hide the widget; changing it later has no effect until
   * addToMap runs again.
   */
  public boolean enabled = true;
  public final MapView mapView;
  public LocationWidget locationWidget;
  public int ZOOM_DEFAULT = 15;
  /**
   * Stays null until loadLocationComponent runs with location permissions granted; the click
   * handler and goToMyLocation both check it.
   */
  public LocationComponent locationComponent;
  /**
   * Lister click event to update the UI
   */
  public OnLocationClickListener onLocationClickListener;
  /**
   * Kept so that a repeated initializeLocationEngine can unregister this callback from the
   * previous engine before replacing it.
   */
  public LocationEngine locationEngine;

  public LocationControl(MapView mapView, VTMap vtMap) {
    super();
    this.mapView = mapView;
    this.vtMap = vtMap;
  }

  /**
   * Can be called again: the old widget is removed first, so only one button sits on the map. The
   * context is stored before loadLocationComponent and initializeLocationEngine because both check
   * permissions against it, and vtMap's current style is passed to the component's activation.
   */
  public LocationWidget addToMap(Context context) {
    this.context = context;
    if (locationWidget != null)
      this.mapView.removeView(locationWidget);
    locationWidget = new LocationWidget(context);
    btnMyLocation = locationWidget.getBtnMyLocation();
    imvLocation = locationWidget.getLocationImage();
    this.mapView.addView(locationWidget);
    vtMap.getUiSettings().setCompassEnabled(false);
    this.locationWidget.setVisibility(enabled ? View.VISIBLE : View.GONE);
    btnMyLocation.setOnClickListener(createOnLocationClickListener());
    loadLocationComponent(vtMap.getStyle());
    initializeLocationEngine();
    return locationWidget;
  }

  public final View.OnClickListener createOnLocationClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Activation runs again on every click, so a permission granted after addToMap takes
        // effect without adding the control again.
        loadLocationComponent(vtMap.getStyle());
        if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
          goToMyLocation();
          if (onLocationClickListener != null)
            onLocationClickListener.onLocationClick();
        } else {
          if (onLocationClickListener != null)
            onLocationClickListener.onLocationNotFound();
        }
      }
    };
  }

  @Override
  public void onSuccess(LocationEngineResult result) {

    // Reads the component from vtMap directly, not from the field, which may still be null, and
    // pushes each engine fix into it.
    if (vtMap != null && result.getLastLocation() != null) {
      vtMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());
    }
  }

  /**
   * Engine failures are not passed on to the click listener.
   */
  @Override
  public void onFailure(@NonNull Exception e) {
  }


  /**
   * Does nothing when there is no component or no fix yet. Example: with ZOOM_DEFAULT at 15, the
   * camera animates over 2000 ms to the last fix at zoom 15.
   */
  public void goToMyLocation() {

    if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
      CameraPosition position = new CameraPosition.Builder()
          .target(new LatLng(locationComponent.getLastKnownLocation().getLatitude(), locationComponent.getLastKnownLocation().getLongitude()))
          .zoom(ZOOM_DEFAULT).build();
      vtMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);
    }
  }

  @SuppressWarnings({"MissingPermission"})
  public void loadLocationComponent(Style style) {
    // Without location permission the method returns and locationComponent keeps its previous
    // value.
    if (PermissionsManager.areLocationPermissionsGranted(context)) {
      // The accuracy circle is drawn at 40% opacity in the my_location_color resource, with
      // accuracy and compass animation on.
      LocationComponentOptions locationComponentOptions =
          LocationComponentOptions.builder(context)
              .elevation(12)
              .accuracyAlpha(0.4f)
              .accuracyColor(context.getResources().getColor(R$color.my_location_color))
              .accuracyAnimationEnabled(true)
              .compassAnimationEnabled(true)
              .build();

      locationComponent = vtMap.getLocationComponent();

      LocationComponentActivationOptions locationComponentActivationOptions =
          LocationComponentActivationOptions.builder(context, style)
              .locationComponentOptions(locationComponentOptions)
              .build();

      locationComponent.activateLocationComponent(locationComponentActivationOptions);

      // camera mode and render mode values of the SDK
      locationComponent.setCameraMode(24);
      locationComponent.setRenderMode(18);
      locationComponent.setLocationComponentEnabled(true);
    }
  }


  @SuppressLint("MissingPermission")
  public final void initializeLocationEngine() {

    // Unregisters this callback from any previous engine, so repeated calls do not leave two
    // engines feeding onSuccess.
    if (locationEngine != null)
      locationEngine.removeLocationUpdates(this);
    // The engine is built from the application context held by MapVT, not from the stored context.
    locationEngine = LocationEngineProvider.getBestLocationEngine(MapVT.getApplicationContext());

    // Asks for high-accuracy fixes every 1000 ms, with delivery batched for at most 5000 ms.
    LocationEngineRequest request = new LocationEngineRequest.Builder(1000)
        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
        .setMaxWaitTime(5 * 1000).build();
    // Updates start only with fine-location permission; otherwise the new engine stays idle.
    // getLastLocation also delivers any cached fix to onSuccess, so the marker can appear before
    // the first periodic update.
    if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
      locationEngine.requestLocationUpdates(request, this, null);
      locationEngine.getLastLocation(this);
    }

  }

  public final boolean isPermissionGranted(String permission) {
    // Uses the context from addToMap; before that call the context is null.
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }


  /**
   * Callbacks for the button: onLocationClick after the camera starts moving to the fix, and
   * onLocationNotFound when there is no component or no fix.
   */
  static public interface OnLocationClickListener {
    /**
     * Call when location is found
     */
    void onLocationClick();

    /**
     * Call when location is not found
     */
    void onLocationNotFound();
  }


}
