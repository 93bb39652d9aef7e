/*
 * Derives login credentials from the device: the user name is the telephony device ID and the
 * password is its MD5 digest.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pribevel.wechatrestore.App;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserUtil {
    public static String getUsername() {
        TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device ID needs the phone-state permission; without it the platform throws a
        // SecurityException.
        return tm.getDeviceId();
    }

    public static String getPassword() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(getUsername().getBytes());
            // The signum 1 makes the digest a positive number, and %032x pads it to 32 hex digits,
            // so a digest whose first byte is zero keeps its leading zeros.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
