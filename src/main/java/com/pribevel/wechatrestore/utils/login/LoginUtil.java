/*
 * Decides how to reach a logged-in state and routes the outcome to optional success, failure and
 * permission-reject callbacks. ensureLogin tries these paths in order: an existing cached login,
 * the permission-and-login flow handed to AutoLoginPermissionUtils when auto-login is on, a
 * background login with saved credentials, and finally LoginActivity started for a result. The
 * static login method is the network call shared with AutoLoginPermissionUtils. On success it
 * writes login data to CacheUtil, and for registered users it also saves the credentials.
 * Callbacks must be set before ensureLogin.
 */
package com.pribevel.wechatrestore.utils.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pribevel.wechatrestore.event.LoginSuccessEvent;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.ui.LoginActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.SafeHandler;
import com.pribevel.wechatrestore.utils.UserPassword;
import com.pribevel.wechatrestore.utils.activityforresult.StartActivityForResultHelper;

import org.greenrobot.eventbus.EventBus;

public class LoginUtil {
    private LoginUtil(Fragment fragment, SafeHandler safeHandler) {
        this.activity = fragment.getActivity();
        this.safeHandler = safeHandler;
    }

    private LoginUtil(FragmentActivity activity, SafeHandler safeHandler) {
        this.activity = activity;
        this.safeHandler = safeHandler;
    }

    public static LoginUtil of(Fragment fragment, SafeHandler safeHandler) {
        return new LoginUtil(fragment, safeHandler);
    }

    public static LoginUtil of(FragmentActivity activity, SafeHandler safeHandler) {
        return new LoginUtil(activity, safeHandler);
    }

    FragmentActivity activity;

    SafeHandler safeHandler;

    Runnable loginSuccesCallback;

    Runnable loginFailedCallback;

    Runnable permissionRejectCallback;

    public LoginUtil setLoginSuccesCallback(Runnable loginSuccesCallback) {
        this.loginSuccesCallback = loginSuccesCallback;
        return this;
    }

    public LoginUtil setLoginFailedCallback(Runnable loginFailedCallback) {
        this.loginFailedCallback = loginFailedCallback;
        return this;
    }

    public LoginUtil setPermissionRejectCallback(Runnable permissionRejectCallback) {
        this.permissionRejectCallback = permissionRejectCallback;
        return this;
    }

    /**
     * This text is forwarded only on the auto-login path, where it becomes the permission dialog's
     * negative button label.
     */
    String rejectButtonText = "暂不使用";
    public LoginUtil setRejectButtonText(String rejectButtonText) {
        this.rejectButtonText = rejectButtonText;
        return this;
    }

    //最后回到登录界面
    public void ensureLogin() {
        // When already logged in, only the success callback runs: no network call and no
        // LoginSuccessEvent.
        if (CacheUtil.isLogin()) {
            if (loginSuccesCallback != null) {
                loginSuccesCallback.run();
            }
        } else {
            if (CacheUtil.isAutoLogin()) {
                // The callbacks are forwarded one to one, so the permission-reject, success and
                // failure outcomes come from AutoLoginPermissionUtils on this path.
                AutoLoginPermissionUtils.of(activity, safeHandler)
                        .setRejectButtonText(rejectButtonText)
                        .setOnRejectPermission(permissionRejectCallback)
                        .setOnLoginSuccess(loginSuccesCallback)
                        .setOnLoginFailed(loginFailedCallback)
                        .showNeedLoginPermissionDialog();
            } else {
                // A null result means no saved credentials, so the user goes straight to the login
                // screen.
                UserPassword userPassword = CacheUtil.getUserPassword();
                if (userPassword != null) {
                    safeHandler.newChainRunBuilder()
                            .beginOnMulti(() -> {
                                // Passing true makes a successful login save these credentials
                                // again alongside the login data.
                                return login(userPassword.getUserName(),
                                        userPassword.getPassword(), true);
                            })
                            .continueOnUI(res -> {
                                DataResponse<LoginData> loginData = (DataResponse<LoginData>) res;
                                if (loginData.isOk()) {
                                    // On this path the event is posted before the success
                                    // callback, the reverse of the order in
                                    // AutoLoginPermissionUtils.
                                    EventBus.getDefault().post(new LoginSuccessEvent());
                                    if (loginSuccesCallback != null) {
                                        loginSuccesCallback.run();
                                    }
                                } else {
                                    // A failed login with saved credentials falls back to the
                                    // login screen instead of calling the failure callback.
                                    goLoginActivity();
                                }
                            }).start();
                } else {
                    goLoginActivity();
                }
            }

        }
    }

    /**
     * RESULT_OK from LoginActivity runs the success callback. Any other code, including
     * RESULT_CANCELED from a back press, runs the failure callback. No LoginSuccessEvent is posted
     * here.
     */
    private void goLoginActivity() {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        StartActivityForResultHelper.startActivityForResult(activity, loginIntent, (resultCode, intent) -> {
            if (resultCode == Activity.RESULT_OK) {
                if (loginSuccesCallback != null) {
                    loginSuccesCallback.run();
                }
            } else {
                if (loginFailedCallback != null) {
                    loginFailedCallback.run();
                }
            }
        });
    }

    /**
     * Both branches make the same HttpManager.login call; the flag only decides whether the
     * credentials are saved. For example, a successful call with true stores UserPassword and
     * login data, while false stores login data alone. A failed response caches nothing and is
     * returned for the caller to inspect.
     */
    public static DataResponse<LoginData> login(String userName, String password, boolean isRegistedUser) {
        DataResponse<LoginData> res;

        if (isRegistedUser) {
            res = HttpManager.login(userName, password);
            if (res.isOk()) {
                CacheUtil.setUserPassword(userName, password);
            }
        } else {
            res = HttpManager.login(userName, password);
        }
        if (res.isOk()) {
            CacheUtil.setLoginData(res.getData());

        }
        return res;
    }
}
