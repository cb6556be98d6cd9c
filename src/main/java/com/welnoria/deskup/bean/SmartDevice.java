/*
 * Holds one device record as fifteen string fields, with a getter and setter for each and no logic
 * of its own. Every value, including coordinates, height and times, is kept as text. Callers parse
 * any number or date themselves and must expect null for any field never set. BaseActivity keeps
 * one of these as mDevice and a list of them as deviceList.
 */
package com.welnoria.deskup.bean;

public class SmartDevice {
    private String id;// 设备id
    private String device_name;// 设备名称
    private String device_edition;// 设备型号
    private String device_type;// 设备类型
    private String device_status;// 设备状态
    private String device_aim;// 设备唯一码
    /**
     * Stored as text, so parse it before any arithmetic; parsing fails if the value is empty or
     * null.
     */
    private String device_lon;// 设备经度
    private String device_lat;// 设备纬度
    /**
     * Also text, like the coordinates above, so compare heights only after parsing them.
     */
    private String device_height;// 设备高度
    private String form_product;// 产品形式
    /**
     * Like getdevice_time, kept as unparsed text in whatever format was supplied.
     */
    private String deadlinetime;// 产品保质期
    private String getdevice_time;// 获取设备时间
    private String uid;// 绑定用户id
    private String aid;// 绑定模块id
    private String agent_id;// 绑定工作人员id

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_edition() {
        return device_edition;
    }

    public void setDevice_edition(String device_edition) {
        this.device_edition = device_edition;
    }

    public String getDevice_aim() {
        return device_aim;
    }

    public void setDevice_aim(String device_aim) {
        this.device_aim = device_aim;
    }

    public String getDevice_lon() {
        return device_lon;
    }

    public void setDevice_lon(String device_lon) {
        this.device_lon = device_lon;
    }

    public String getDevice_lat() {
        return device_lat;
    }

    public void setDevice_lat(String device_lat) {
        this.device_lat = device_lat;
    }

    public String getDevice_height() {
        return device_height;
    }

    public void setDevice_height(String device_height) {
        this.device_height = device_height;
    }

    public String getForm_product() {
        return form_product;
    }

    public void setForm_product(String form_product) {
        this.form_product = form_product;
    }

    public String getDeadlinetime() {
        return deadlinetime;
    }

    public void setDeadlinetime(String deadlinetime) {
        this.deadlinetime = deadlinetime;
    }

    public String getGetdevice_time() {
        return getdevice_time;
    }

    public void setGetdevice_time(String getdevice_time) {
        this.getdevice_time = getdevice_time;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(String agent_id) {
        this.agent_id = agent_id;
    }

    public String getDevice_status() {
        return device_status;
    }

    public void setDevice_status(String device_status) {
        this.device_status = device_status;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }
}
