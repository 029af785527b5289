/*
 * Serves one Flutter platform view of a live camera stream. The constructor reads deviceId, source
 * and token from the creation map, makes a PhcVideoView, and hands it with source and token to a
 * VtsPlayer; getView returns the player's video view. A method channel on the stream channel name
 * lets Dart send stopSocket, which releases the player, and every other method name gets
 * notImplemented.
 */
package com.jalrolix.citizens.hanoi.ui.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrolix.citizens.hanoi.ui.data.network.model.dto.CameraDTO;
import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class NativeView extends AppCompatActivity implements PlatformView {
    public PhcVideoView videoView;

    public String TAG = "NativeView";
    public VtsPlayer vtsPlayer;

    public String CHANNEL = "citizens.app/live_stream_camera";

    public NativeView(Context context, int id, Map<String, Object> creationParams,
               FlutterEngine flutterEngine) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        videoView = new PhcVideoView(context);
        // This same channel object is also given to VtsPlayer below.
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // The lambda reads the vtsPlayer field when a call arrives, not when it is registered, so
        // it uses the player assigned further down.
        methodChannel.setMethodCallHandler((call, result) -> {
            if (call.method.contentEquals("stopSocket")) {
                System.out.println("có vô không");
                try {
                    vtsPlayer.releasePlayer();
                } catch (Exception e) {
                    // A failed release is rethrown unchecked, so result.success is skipped for
                    // that call.
                    throw new RuntimeException(e);
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
        System.out.println("Chỗ này là native");
        // Each value is cast to String: a missing key gives null, and a non-String value throws
        // ClassCastException.
        String deviceId = (String) creationParams.get("deviceId");
        System.out.println(deviceId);

        String source = (String) creationParams.get("source");
        String token = (String) creationParams.get("token");

        System.out.println(source);

        CameraDTO camera = new CameraDTO();
        camera.setDeviceId(deviceId);
        camera.setSource(source);
        vtsPlayer = new VtsPlayer(methodChannel);
        vtsPlayer.setUpPlayer(videoView,source,token);
    }

    @Override
    public View getView() {
        return vtsPlayer.getVideoView();
    }

    @Override
    public void dispose() {
    }
}
