/*
 * Stores the Application in a static field during onCreate, so getContext gives callers without an
 * Activity a Context; before onCreate runs it returns null.
 */
package com.pribevel.wechatrestore;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
