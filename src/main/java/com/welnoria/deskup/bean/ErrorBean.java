/*
 * Read-only holder for a single integer status value.
 */
package com.welnoria.deskup.bean;

public class ErrorBean {
    private int status;

    public int getStatus() {
        return status;
    }
}
