package com.jalrolix.mochasdknew.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.select_location.SelectLocationFragment;

import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Locations in the chat: An sends one from chat → More → Location (the map's camera at the device's fix,
 * a drag to another place, Confirm), views one that Binh shared (its marker, the button to a map app), and, without
 * the location permission, is asked for it first. The device has a GPS fix and a geocoder that names the nearest of
 * a few places.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ChatLocationTest.Places.class)
public class ChatLocationTest {

    private static final double[] DUC_BA = {10.7798, 106.6990};

    private static LocalServers servers;
    private DartSide dart;
    private Peer binh;

    /**
     * The device's geocoder: the address of the nearest of the places it knows. A lookup fails once when asked to
     * (no network), and, while a gate is set, waits for a permit (a slow network).
     */
    @Implements(Geocoder.class)
    public static class Places {
        static volatile boolean failOnce;
        static volatile Semaphore gate;
        static final AtomicInteger asked = new AtomicInteger();
        private static final Map<String, double[]> KNOWN = Map.of(
                "Hoan Kiem, Ha Noi", new double[] {21.0285, 105.8542},
                "Nha Tho Duc Ba, Quan 1", DUC_BA,
                "Cho Ben Thanh, Quan 1", new double[] {10.7725, 106.6980});

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            asked.incrementAndGet();
            if (failOnce) {
                failOnce = false;
                throw new IOException("network unreachable");
            }
            Semaphore slow = gate;
            if (slow != null) slow.acquireUninterruptibly();
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, KNOWN.entrySet().stream().min(Comparator.comparingDouble(
                    e -> Math.hypot(e.getValue()[0] - latitude, e.getValue()[1] - longitude))).get().getKey());
            return List.of(address);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /** An logged in through the host, Binh connected, the device's GPS fixed at Duc Ba. */
    @Before
    public void logIn() throws Exception {
        Places.failOnce = false;
        Places.gate = null;
        dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        binh = new Peer(servers, "0912000002");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(DUC_BA[0]);
        fix.setLongitude(DUC_BA[1]);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void sendLocation() {
        grantLocation();
        MainChatActivity activity = ChatScreenMoreTest.openFromHost(dart, "0912000002", "Tran Thi Binh");
        SelectLocationFragment picker = openPicker(activity);
        View screen = picker.requireView();
        TextView address = screen.findViewById(R.id.tvLocationInfor);
        View confirm = screen.findViewById(R.id.btnConfirmSend);
        // The camera goes to the fix; its address shows and Confirm is on.
        assertTrue(DartSide.waitFor(() -> "Nha Tho Duc Ba, Quan 1".contentEquals(address.getText()) && confirm.isEnabled(), 10_000));
        // A finger drags the map up by 300 px: the target goes south, the address follows. The first lookup on the
        // way fails; the next is slow, and its late answer, for a target already left, leaves Confirm off.
        View surface = picker.getChildFragmentManager().findFragmentById(R.id.map).requireView();
        long t = SystemClock.uptimeMillis();
        Places.failOnce = true;
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0));
        for (int y = 350; y >= 100; y -= 50) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 200, y, 0));
            if (y == 350) {
                assertTrue(DartSide.waitFor(() -> !Places.failOnce, 5_000));
                Places.gate = new Semaphore(0);
            } else if (y == 250) {
                assertTrue(DartSide.waitFor(() -> Places.gate.hasQueuedThreads(), 5_000));
            }
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, 100, 0));
        int asked = Places.asked.get();
        Places.gate.release();
        assertTrue(DartSide.waitFor(() -> Places.asked.get() > asked, 5_000));
        DartSide.waitFor(() -> false, 100);
        assertFalse(confirm.isEnabled());
        Semaphore slow = Places.gate;
        Places.gate = null;
        slow.release();
        assertTrue(DartSide.waitFor(() -> "Cho Ben Thanh, Quan 1".contentEquals(address.getText()) && confirm.isEnabled(), 10_000));
        // Confirm sends the target with its address; the screen closes and the chat shows the row.
        confirm.performClick();
        ReengMessagePacket place = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.location);
        assertEquals("Cho Ben Thanh, Quan 1", place.getBody());
        double latitude = Double.parseDouble(place.getLat());
        assertTrue(place.getLat(), latitude < DUC_BA[0] - 0.005 && latitude > DUC_BA[0] - 0.008);
        assertEquals(DUC_BA[1], Double.parseDouble(place.getLng()), 1e-6);
        ChatFragment chat = ChatScreenMoreTest.chat(activity);
        assertTrue(DartSide.waitFor(() -> ChatScreenTest.texts(chat).contains("Cho Ben Thanh, Quan 1"), 10_000));
    }

    @Test
    public void viewSharedLocation() {
        grantLocation();
        ReengMessagePacket shared = new ReengMessagePacket();
        shared.setType(ReengMessagePacket.Type.chat);
        shared.setSubType(ReengMessagePacket.SubType.location);
        shared.setTo("0912000001@" + binh.host + "/reeng");
        shared.setBody("Hoan Kiem, Ha Noi");
        shared.setLat("21.0285");
        shared.setLng("105.8542");
        shared.setTimeSend(System.currentTimeMillis());
        binh.connection.sendPacket(shared);
        MainChatActivity activity = ChatScreenMoreTest.openFromHost(dart, "0912000002", "Tran Thi Binh");
        ChatFragment chat = ChatScreenMoreTest.chat(activity);
        assertTrue(DartSide.waitFor(() -> ChatScreenMoreTest.message(chat, "Hoan Kiem, Ha Noi") != null, 10_000));
        // A tap on the row opens the map with the place's marker, the camera on it (not on the device's fix).
        ChatScreenTest.holder(chat, ChatScreenMoreTest.message(chat, "Hoan Kiem, Ha Noi")).getViewContentMain().performClick();
        assertTrue(DartSide.waitFor(() -> DartSide.top(activity) instanceof SelectLocationFragment
                && DartSide.top(activity).getView() != null, 5_000));
        Fragment viewer = DartSide.top(activity);
        SupportMapFragment map = (SupportMapFragment) viewer.getChildFragmentManager().findFragmentById(R.id.map);
        View[] marker = new View[1];
        assertTrue(DartSide.waitFor(() -> {
            ArrayList<View> found = new ArrayList<>();
            map.requireView().findViewsWithText(found, "Hoan Kiem, Ha Noi", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            marker[0] = found.isEmpty() ? null : found.get(0);
            return marker[0] != null;
        }, 5_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LatLng[] target = new LatLng[1];
        map.getMapAsync(m -> target[0] = m.getCameraPosition().target);
        assertTrue(DartSide.waitFor(() -> target[0] != null, 5_000));
        assertEquals(21.0285, target[0].latitude, 1e-6);
        assertEquals(105.8542, target[0].longitude, 1e-6);
        // Its button hands the place to a map app.
        viewer.requireView().findViewById(R.id.btnConfirmSend).performClick();
        Intent toMaps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toMaps.getAction());
        assertEquals("geo:21.0285,105.8542?q=21.0285,105.8542(Hoan Kiem, Ha Noi)", toMaps.getData().toString());
    }

    @Test
    public void withoutPermission() {
        MainChatActivity activity = ChatScreenMoreTest.openFromHost(dart, "0912000002", "Tran Thi Binh");
        SelectLocationFragment picker = openPicker(activity);
        // The screen explains why it needs the location; Allow asks the system for it.
        assertTrue(DartSide.waitFor(() -> permissionDialog(activity) != null, 5_000));
        assertTrue(ChatScreenTest.shows(permissionDialog(activity).requireView(), activity.getString(R.string.ms_permission_send_location)));
        permissionDialog(activity).requireView().findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(asked.requestedPermissions));
        // The user allows it: the camera goes to the fix and its address shows.
        grantLocation();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TextView address = picker.requireView().findViewById(R.id.tvLocationInfor);
        assertTrue(DartSide.waitFor(() -> "Nha Tho Duc Ba, Quan 1".contentEquals(address.getText()), 10_000));
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Chat → More → Location. */
    private static SelectLocationFragment openPicker(MainChatActivity activity) {
        View screen = ChatScreenMoreTest.chat(activity).requireView();
        screen.findViewById(R.id.icExtendFunction).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ChatScreenTest.clickShowing(screen, activity.getString(R.string.ms_func_location));
        assertTrue(DartSide.waitFor(() -> DartSide.top(activity) instanceof SelectLocationFragment
                && DartSide.top(activity).getView() != null, 5_000));
        return (SelectLocationFragment) DartSide.top(activity);
    }

    private static DialogFragment permissionDialog(MainChatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.btnPositive) != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
