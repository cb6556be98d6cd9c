/*
 * Builds OkHttp calls for each server endpoint, all sharing one client. The calls are returned
 * unexecuted, so the caller must execute or enqueue them and may cancel them. Each URL is the
 * server() base plus a path whose segments carry the arguments through String.format. Endpoints
 * under /admin/api go through getParamsInstance, which appends the token and uid as query
 * parameters; the /admin/app account endpoints do not. Methods wrapped in try return null on any
 * exception while building, and the rest let it reach the caller.
 */
package com.welnoria.deskup.network;

import android.net.Uri;

import com.welnoria.deskup.bean.LoginBean;
import com.welnoria.deskup.utils.MyConstant;
import com.welnoria.deskup.utils.MyUtils;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class LocalOkHttp {
    private static Request request;
    /**
     * One client for every call, so all calls share its connection pool and default settings.
     */
    private static OkHttpClient client = new OkHttpClient.Builder().build();
    /**
     * Values for timeType, as the doc on obtainCurAccountTime names them.
     */
    public static final String SIT = "sit";
    public static final String STAND = "stand";

    /** The server's address: the system property "deskup.server", which runs and tests set. */
    private static String server() {
        // The property is read on every call, so a change takes effect for the next URL built; the
        // fallback is used only when the property is unset.
        return System.getProperty("deskup.server", "http://server.example:5222");
    }

    private static Request getInstance(String url){
        return new Request.Builder().url(url).build();
    }

    /**
     * Builds a throwaway request only to get the parsed HttpUrl, then adds the encoded token and
     * uid and rebuilds with the same method and body. The path already carries the query ?s=...,
     * so the result reads like ...index.php?s=/admin/api/realHeight/phone/P&token=T&uid=U.
     */
    public static Request getParamsInstance(String url){
        LoginBean loginBean = MyUtils.getUidAndToken();
        Request.Builder builder = new Request.Builder().url(url);
        Request tempRequest = builder.build();
        HttpUrl paramsUrl = tempRequest.url().newBuilder()
                .addQueryParameter("token", loginBean.getToken())
                .addQueryParameter("uid", loginBean.getUid())
                .build();
        return builder.method(tempRequest.method(), tempRequest.body())
                .url(paramsUrl)
                .build();
    }

    public static Call sendRequest(String url) {
        try {
            // An invalid URL makes Request.Builder throw; that exception is caught here and
            // becomes a null return.
            request = new Request.Builder().url(url).build();
            return LocalOkHttp.client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call sendSecurityCode(String phoneNumber){
        try {
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/app/getcode/phone/%s", phoneNumber);
            request = new Request.Builder()
                    .url(url)
                    .build();
            return LocalOkHttp.client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call ModifyPasswrod(String oldPassword, String newPassword){
        try {
            // Read from MyConstant.sharePre with an empty default, and placed in the phone segment
            // as it is.
            String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
            // Both passwords are percent-encoded with Uri.encode, so characters such as / or ?
            // stay inside their segment; the phone number is inserted as given.
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/app/updatepwd/phone/%s/password/%s/password1/%s", phoneNumber, Uri.encode(oldPassword), Uri.encode(newPassword));
            request = new Request.Builder().url(url).build();
            return client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call resetPassword(String phoneNumber, String code, String newPassword){
        try {
            // Only the new password is encoded, so phoneNumber and code must already be URL-safe.
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/app/resetpwd/phone/%s/code/%s/password/%s", phoneNumber, code, Uri.encode(newPassword));
            request = new Request.Builder().url(url).build();
            return client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call registerAccount(String phoneNumber, String password, String code){
        try {
            // The URL order is password, phone, code, unlike the parameter order, so the format
            // arguments follow the URL.
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/app/registe//password/%s/phone/%s/code/%s", Uri.encode(password), phoneNumber, code);
            request = new Request.Builder().url(url).build();
            return client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call loginAccount(String phoneNumber, String password){
        // Not wrapped in try, so a malformed URL throws to the caller instead of returning null;
        // no token or uid is added.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/app/login/phone_number/%s/password/%s", phoneNumber, Uri.encode(password));
        return client.newCall(getInstance(url));
    }

    public static Call obtaincurAccountBindDevice(String phoneNumber) {
        try {
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getdeviceline/phone_number/%s", phoneNumber);
            request = getParamsInstance(url);
            return client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call obtainDeviceOnlineState(String deviceAim){
        try {
            // The deviceAim argument fills the segment named phone.
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getstatus/phone/%s", deviceAim);
            request = getParamsInstance(url);
            return client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call obtainDeviceExpire(String deviceAim){
        try {
            String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getdevicestatus/device_aim/%s", deviceAim);
            request = getParamsInstance(url);
            return client.newCall(request);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Call postDeviceRepairsInfo(String deviceAim, String maleMsg){
        // The repair message is encoded and deviceAim is not; repair_type is always 1.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/repairInformation/device_aim/%s/repairmessage/%s/repair_type/1", deviceAim, Uri.encode(maleMsg));
        request = getParamsInstance(url);
        return client.newCall(request);
    }

    public static Call obtainDeviceReapirsStatus(String deviceAim){
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getdeivcerepair/device_aim/%s", deviceAim);
        request = getParamsInstance(url);
        return client.newCall(request);
    }

    public static Call authorizationDev(String phone, String devaim){
        // Here the device aim is encoded while the phone is not.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getauthority/phone/%s/device_aim/%s", phone, Uri.encode(devaim));
        request = getParamsInstance(url);
        return client.newCall(request);
    }

    public static Call judgeUserHasDev(String phone){
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/confirmUser/phone/%s", phone);
        request = getParamsInstance(url);
        return client.newCall(request);
    }

    public static Call obtainDevHeight(String phone){
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/realHeight/phone/%s", phone);
        request = getParamsInstance(url);
        return client.newCall(request);
    }

    public static Call sendCommand(String phone, String command){
        // The command goes in raw, so it must not contain / or ?.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/sendcommand/phone/%s/message/%s", phone, command);
        return client.newCall(getParamsInstance(url));
    }

    public static Call getDeviceMalfunction(String devaim){
        // devaim fills the segment named phone, as in obtainDeviceOnlineState.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getguzhangginfo/phone/%s", devaim);
        return client.newCall(getParamsInstance(url));
    }

    public static Call submitTime(String timeType, long time){
        // time is formatted with %s as its decimal value; for example, STAND and 1500 give
        // .../timetype/stand/time/1500.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/sendtime/phone/%s/timetype/%s/time/%s", MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""), timeType, time);
        return client.newCall(getParamsInstance(url));
    }

    /**
     *
     * @param timeType 获取时间的类型, SIT or STAND
     */
    public static Call obtainCurAccountTime(String timeType){
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/Statisticaltime/phone/%s/timetype/%s", MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""), timeType);
        return client.newCall(getParamsInstance(url));
    }

    public static Call keyConfig(String deviceAim){
        // The phone comes from the saved current account, as in obtainDeviceWarningInfo below.
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/getaim/phone/%s/device_aim/%s", MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""), deviceAim);
        return client.newCall(getParamsInstance(url));
    }

    public static Call obtainDeviceWarningInfo(){
        String url = String.format(server() + "/zp/xchair/index.php?s=/admin/api/alarmInformation/phone/%s", MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""));
        return client.newCall(getParamsInstance(url));
    }
}
