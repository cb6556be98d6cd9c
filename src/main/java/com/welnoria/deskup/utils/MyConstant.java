/*
 * Keeps the preference keys and one shared SharedPreferences with a single Editor, both opened in
 * the static block the first time the class is used. Other classes read through sharePre and write
 * through sEditor, then commit themselves. MyApplication.getContext() must already return a
 * context at class load, since DATA_PATH and the static block both call it.
 */
package com.welnoria.deskup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnoria.deskup.app.MyApplication;

public class MyConstant {

    public static final String TAG = "MyConstant";

    /**
     * The file name given to getSharedPreferences; changing it points every reader at a different,
     * empty file.
     */
    public static final String SHARE_PER_FILE_NAME="smart_chair";

    public static SharedPreferences sharePre;
    /**
     * Puts made through this shared editor stay pending until some caller runs commit or apply.
     */
    public static SharedPreferences.Editor sEditor;
    public static final String SP_CURRENT_SELECTED_DEVICE = "cur_select_device";
    public static final String SP_CURRENT_ACCOUNT_PHONE_NUMBER = "cur_account_number";
    public static final String SP_CURRENT_MODE = "cur_mode";
    public static final String SP_LOGIN_TOKEN = "login_token";
    public static final String SP_LOGIN_UID = "login_uid";

    public static final String SP_SIT_NOTIFY_HOUR = "sit_notify_hour";

    public static final String SP_SIT_NOTIFY_MINUTE = "sit_notify_minute";

    public static String SP_STAND_NOTIFY_HOUR = "stand_notify_hour";

    public static final String SP_STAND_NOTIFY_MINUTE = "stand_notify_minute";

    public static String SP_FIRST_SET_CONFIG = "set_config";
    //文件的存储路径
    public static final String DATA_PATH = "data/data/" + MyApplication.getContext().getPackageName()+"/databases/shared_prefs/";

    //存储账户信息
    public static final String SP_ACCOUNT_STATUS = "account_status";

    static {
        sharePre = MyApplication.getContext().getSharedPreferences(SHARE_PER_FILE_NAME, Context.MODE_PRIVATE);
        sEditor = sharePre.edit();
    }

}
