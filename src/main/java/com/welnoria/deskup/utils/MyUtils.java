/*
 * Reads the stored login uid and token into a LoginBean, and turns strings into lowercase hex MD5
 * digests.
 */
package com.welnoria.deskup.utils;

import com.welnoria.deskup.bean.LoginBean;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyUtils {
    /**
     * Missing keys come back as "" rather than null, so callers get a bean even before any login.
     */
    public static LoginBean getUidAndToken() {
        LoginBean bean = new LoginBean();
        String token = MyConstant.sharePre.getString(MyConstant.SP_LOGIN_TOKEN, "");
        String uid = MyConstant.sharePre.getString(MyConstant.SP_LOGIN_UID, "");
        bean.setToken(token);
        bean.setUid(uid);
        return bean;
    }

    /**
     * Hashes the platform-default charset bytes; returns null only if MD5 is unavailable, and a
     * null enterPwd throws NullPointerException.
     */
    public static String toMd5(String enterPwd){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(enterPwd.getBytes());
            return toHexString(digest.digest(),"");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toHexString(byte[] md,String separator) {
        StringBuilder builder = new StringBuilder();
        for (byte b : md) {
            // Masking with 0xff maps a negative byte into 0–255, e.g. -1 gives "ff"; 10 gives "a",
            // padded below to "0a".
            String hexString = Integer.toHexString(0xff & b);
            if (hexString.length() ==1 ){
                builder.append("0");
            }
            // The separator follows every byte, the last included, so ":" gives "0a:ff:".
            builder.append(hexString).append(separator);
        }
        return builder.toString();
    }
}
