/*
 * Holds one repair record's chan_time, note and re_status as plain strings with a getter and
 * setter for each. Nothing is validated or converted, and any field left unset stays null.
 */
package com.welnoria.deskup.bean;

public class DeviceRepairsInfo {
    private String chan_time;
    private String note;
    private String re_status;

    public String getRe_status() {
        return re_status;
    }

    public void setRe_status(String re_status) {
        this.re_status = re_status;
    }

    public String getChan_time() {
        return chan_time;
    }

    public void setChan_time(String chan_time) {
        this.chan_time = chan_time;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
