/*
 * Holds a status with a user id and a token; id and token have setters, while the status can only
 * be read.
 */
package com.welnoria.deskup.bean;

public class LoginBean {
    private int status;
    private String uid;
    private String token;

    public int getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
