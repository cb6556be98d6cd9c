/*
 * Read-only holder for an integer status and a message string.
 */
package com.welnoria.deskup.bean;

public class DeviceMalfunctionInfo {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
