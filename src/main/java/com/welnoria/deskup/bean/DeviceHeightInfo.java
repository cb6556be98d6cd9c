/*
 * Read-only holder for a desk height that is kept as a string.
 */
package com.welnoria.deskup.bean;

public class DeviceHeightInfo {
    private String height;

    public String getHeight() {
        return height;
    }
}
