/*
 * Holds a device's status and device_aim as plain strings; both start null and are set and read
 * only through the accessors.
 */
package com.welnoria.deskup.bean;

public class DeviceOnlineState {
    private String status;
    private String device_aim;

    public String getDevice_aim() {
        return device_aim;
    }

    public void setDevice_aim(String device_aim) {
        this.device_aim = device_aim;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
