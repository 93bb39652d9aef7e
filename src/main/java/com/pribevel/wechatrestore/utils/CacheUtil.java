/*
 * Keeps the login session in memory and the saved credentials and auto-login flag in the private
 * "cache" preferences. The session lasts only as long as the process, while the credentials
 * persist between runs.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribevel.wechatrestore.App;
import com.pribevel.wechatrestore.http.response.LoginData;

public class CacheUtil {
    /**
     * Static and never saved to disk, so isLogin turns false again after a process restart or
     * after setLoginData(null).
     */
    private static LoginData loginData;

    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public static boolean isLogin() {
        return loginData != null;
    }

    public static void setLoginData(LoginData data) {
        loginData = data;
    }

    public static boolean isAutoLogin() {
        // An unset flag means true, so auto-login stays on until something stores false under
        // "auto_login".
        return preferences().getBoolean("auto_login", true);
    }

    public static UserPassword getUserPassword() {
        String userName = preferences().getString("user_name", null);
        // Returns null when no user name has been saved; the password inside may still be null.
        return userName == null ? null : new UserPassword(userName, preferences().getString("password", null));
    }

    public static void setUserPassword(String userName, String password) {
        // apply writes to disk in the background, but the new values are visible to
        // getUserPassword at once.
        preferences().edit().putString("user_name", userName).putString("password", password).apply();
    }
}
