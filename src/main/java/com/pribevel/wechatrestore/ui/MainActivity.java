/*
 * Entry screen with no layout of its own; it hands login to LoginUtil and closes when login fails
 * or permissions are refused.
 */
package com.pribevel.wechatrestore.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pribevel.wechatrestore.utils.SafeHandler;
import com.pribevel.wechatrestore.utils.login.LoginUtil;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SafeHandler safeHandler = new SafeHandler(this);
        // No success callback is set here, so a successful login leaves the activity open; the
        // SafeHandler ties any later UI steps to this activity.
        LoginUtil.of(this, safeHandler)
                .setLoginFailedCallback(this::finish)
                .setPermissionRejectCallback(this::finish)
                .ensureLogin();
    }
}
