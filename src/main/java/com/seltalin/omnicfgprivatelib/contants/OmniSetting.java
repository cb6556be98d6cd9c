/*
 * Keeps app-wide settings as static fields behind plain static getters and setters, so any class
 * reading a value sees whatever was last written anywhere in the process. No instance is ever
 * needed. Each setter stores its argument as given, with no range or null check. The three public
 * non-final fields have no accessors and are read and written directly.
 */
package com.seltalin.omnicfgprivatelib.contants;

/**
 * Some global variables are saved.
 *
 */
public class OmniSetting {

    /**
     * Public and mutable, so callers assign these directly instead of going through a setter.
     */
    public static boolean IS_TEST_DEVICE = false;
    public static String TEST_DEVICE = "aabbccdd";
    public static boolean IS_NEED_LEAVE_SNIFFER = false;

    /**
     * These static final primitives set from constant expressions are compile-time constants, so
     * Java copies their values into the classes that read them, and a change here needs those
     * classes rebuilt.
     */
    public final static boolean IS_PROBE_NEW_VERSION = false;
    public final static int APP_VERSION = 2;
    /**
     * Intended values for selectedSolution; setSelectedSolution does not limit it to these two.
     */
    public static final int STANDARD_SOLUTION = 0;
    public static final int HYBRID_SOLUTION = 1;

    /**
     * Intended codes for deviceMode; they are not consecutive (3, 4, 9), and setDeviceMode accepts
     * any int.
     */
    public static final int WISP_MODE = 3;
    public static final int BRIDGE_MODE = 4;
    public static final int PURE_STA_MODE = 9;

    /**
     * Reads as PURE_STA_MODE until setDeviceMode is first called.
     */
    private static int deviceMode = PURE_STA_MODE;

    /**
     * setSelectedSolution likewise accepts any int.
     */
    private static int selectedSolution = STANDARD_SOLUTION;

    private static boolean bonjourSearch = true;

    /**
     * Stays 0 until setVendorId is called.
     */
    private static int vendorId = 0;

    /**
     * Starts as "admin"; setDefaultPass may replace it with any string, null included.
     */
    private static String defaultPass = "admin";

    /**
     * Null until setLoginName runs, so getLoginName callers must handle null.
     */
    private static String loginName = null;

    private static boolean keepScreenOn = false;

    private static boolean permitChangeSetting = true;

    private static boolean dataEncrypt = true;

    /**
     * if devices are connected on local area network(direct mode).
     */
    private static boolean directMode = false;

    private static boolean autoLogin = true;

    /**
     * if device need verification(username & password).
     */
    private static boolean deviceNeedAuth = false;

    /**
     * if device support change default pass.
     */
    private static boolean supportPassChange = false;

    /**
     * Starts true and changes only through setbWispCanApply.
     */
    private static boolean wispCanApply = true;

    private static boolean showDebugInfo = false;

    public static int getVendorId() {
        return vendorId;
    }

    public static void setVendorId(int id) {
        vendorId = id;
    }

    public static boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public static void setbKeepScreenOn(boolean b) {
        keepScreenOn = b;
    }

    public static boolean isPermitChangeSetting() {
        return permitChangeSetting;
    }

    public static void setbPermitChangeSetting(boolean b) {
        permitChangeSetting = b;
    }

    public static boolean isDataEncrypt() {
        return dataEncrypt;
    }

    public static void setIsDataEncrypt(boolean b) {
        dataEncrypt = b;
    }

    public static boolean isInDirectMode() {
        return directMode;
    }

    public static void setDirectModeStatus(boolean directmode) {
        directMode = directmode;
    }

    public static void setIsAutoLogin(boolean b) {
        autoLogin = b;
    }

    public static boolean isAutoLogin() {
        return autoLogin;

    }

    public static boolean isDeviceNeedAuth() {
        return deviceNeedAuth;
    }

    public static void setbDeviceNeedAuth(boolean b) {
        deviceNeedAuth = b;
    }

    public static boolean isSupportPassChange() {
        return supportPassChange;
    }

    public static void setbSupportPassChange(boolean b) {
        supportPassChange = b;
    }

    public static boolean isShowDebugInfo() {
        return showDebugInfo;
    }

    public static void setbShowDebugInfo(boolean b) {
        showDebugInfo = b;
    }

    public static int getDeviceMode() {
        return deviceMode;
    }

    public static void setDeviceMode(int mode) {
        deviceMode = mode;
    }

    public static int getSelectedSolution() {
        return selectedSolution;
    }

    public static void setSelectedSolution(int solution) {
        selectedSolution = solution;
    }

    public static boolean isBonjourSearch() {
        return bonjourSearch;
    }

    public static void setBonjourSearch(boolean search) {
        bonjourSearch = search;
    }

    public static void setDefaultPass(String pass) {
        defaultPass = pass;
    }

    public static String getDefaultPass() {
        return defaultPass;
    }

    public static void setLoginName(String name) {
        loginName = name;
    }

    public static String getLoginName() {
        return loginName;
    }

    public static void setbWispCanApply(boolean b) {
        wispCanApply = b;

    }

    public static boolean isWispCanApply() {
        return wispCanApply;
    }

}
