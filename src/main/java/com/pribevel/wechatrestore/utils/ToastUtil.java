/*
 * Shows a short toast using the application Context, so no Activity is needed; it must be called
 * on a thread with a Looper, such as the main thread.
 */
package com.pribevel.wechatrestore.utils;

import android.widget.Toast;

import com.pribevel.wechatrestore.App;

public class ToastUtil {
    public static void showToast(String text) {
        Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
