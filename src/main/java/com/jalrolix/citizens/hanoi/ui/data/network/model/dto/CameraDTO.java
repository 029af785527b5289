package com.jalrolix.citizens.hanoi.ui.data.network.model.dto;

/**
 * A camera as the live view knows it: its device id and the stream URL.
 */
public class CameraDTO {
    public String deviceId;
    public String source;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
