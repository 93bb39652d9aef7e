/*
 * Checks the storage and phone-state runtime permissions, asks the user for any that are missing,
 * then logs in with the credentials UserUtil supplies and reports the outcome through optional
 * callbacks. A caller gets an instance from of(...), sets the callbacks and the reject-button text
 * with the chained setters, then calls showNeedLoginPermissionDialog. All of these must be set
 * before that call, because the dialogs and the login chain read the fields. The login runs
 * through SafeHandler's chain: the network call goes on the stage begun by beginOnDb, and the
 * result is handled on the UI stage. Each callback is null-checked, so unset ones are skipped.
 */
package com.pribevel.wechatrestore.utils.login;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.pribevel.wechatrestore.event.LoginSuccessEvent;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.PermissionRequest;
import com.pribevel.wechatrestore.utils.SafeHandler;
import com.pribevel.wechatrestore.utils.ToastUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import org.greenrobot.eventbus.EventBus;

public class AutoLoginPermissionUtils {
    FragmentActivity activity;

    SafeHandler safeHandler;

    Runnable onRejectPermission;

    Runnable onLoginSuccess;

    Runnable onLoginFailed;

    /**
     * These are checked as one group, so granting only some of them still counts as missing and
     * leads to the explanation dialog.
     */
    String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,};

    /**
     * The host activity is taken once, here, so the fragment must already be attached;
     * Fragment.getActivity returns null otherwise.
     */
    public AutoLoginPermissionUtils(Fragment fragment, SafeHandler safeHandler) {
        this.activity = fragment.getActivity();
        this.safeHandler = safeHandler;
    }

    public AutoLoginPermissionUtils(FragmentActivity activity, SafeHandler safeHandler) {
        this.activity = activity;
        this.safeHandler = safeHandler;
    }

    public static AutoLoginPermissionUtils of(Fragment fragment, SafeHandler safeHandler) {
        return new AutoLoginPermissionUtils(fragment, safeHandler);
    }

    public static AutoLoginPermissionUtils of(FragmentActivity activity, SafeHandler safeHandler) {
        return new AutoLoginPermissionUtils(activity, safeHandler);
    }

    public AutoLoginPermissionUtils setOnRejectPermission(Runnable onRejectPermission) {
        this.onRejectPermission = onRejectPermission;
        return this;
    }

    public AutoLoginPermissionUtils setOnLoginSuccess(Runnable onLoginSuccess) {
        this.onLoginSuccess = onLoginSuccess;
        return this;
    }

    public AutoLoginPermissionUtils setOnLoginFailed(Runnable onLoginFailed) {
        this.onLoginFailed = onLoginFailed;
        return this;
    }

    /**
     * This is the label of the dialog's negative button unless setRejectButtonText replaces it
     * before the dialog is built.
     */
    String rejectButtonText = "暂不使用";

    public AutoLoginPermissionUtils setRejectButtonText(String rejectButtonText) {
        this.rejectButtonText = rejectButtonText;
        return this;
    }

    /**
     * Below API 23, permissions are granted at install time, so the check passes. From API 23 on,
     * every entry must be granted; for example, storage granted but READ_PHONE_STATE denied gives
     * false.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Linq.of(ALL_PERMISSIONS).all(p -> activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    public void showNeedLoginPermissionDialog() {
        if (hasAllPermissions()) {
            registerLogin();
        } else {
            // The dialog cannot be dismissed by back or an outside tap, so the flow ends only
            // through one of the two buttons: the permission request or the reject callback.
            new AlertDialog.Builder(activity)
                    .setMessage("使用软件功能需授权以下权限：\n" +
                            "\n" +
                            "存储权限：存储用户数据，生成本地数据库。\n" +
                            "电话权限：生成用户ID，登录服务器。\n" +
                            "\n" +
                            "没有这些权限将无法正常使用本软件。")
                    .setCancelable(false)
                    .setPositiveButton("去授权", (dlg, which) -> {
                        dlg.dismiss();
                        // Login starts only from the success callback, that is, after the request
                        // reports the permissions granted; cancelling the request ends in the same
                        // reject callback as the negative button.
                        PermissionRequest.of(activity)
                                .setAllPermissions(ALL_PERMISSIONS)
                                .setTitle("软件运行基本权限申请")
                                .setPermissionDesc("存储权限：存储用户数据，生成本地数据库。\n" +
                                        "电话权限：生成用户ID。\n" +
                                        "\n" +
                                        "没有这些权限将无法正常使用本软件。")
                                .setCancelText("取消")
                                .setSuccessCallback(this::registerLogin)
                                .setCancelCallback(() -> {
                                    if (onRejectPermission != null) {
                                        onRejectPermission.run();
                                    }
                                })
                                .requestPermission();
                    })
                    .setNegativeButton(rejectButtonText, (dlg, which) -> {
                        dlg.dismiss();
                        if (onRejectPermission != null) {
                            onRejectPermission.run();
                        }
                    })
                    .show();
        }
    }

    /**
     * Passing false to LoginUtil.login means a successful login caches only the login data, not
     * the username and password.
     */
    void registerLogin() {
        safeHandler.newChainRunBuilder()
                .beginOnDb(() -> {
                    String username = UserUtil.getUsername();
                    String password = UserUtil.getPassword();
                    return LoginUtil.login(username, password, false);
                })
                .continueOnUI(res -> {
                    // The chain hands over an untyped result; the cast holds because the first
                    // stage returns LoginUtil.login's DataResponse<LoginData>.
                    DataResponse<LoginData> login = (DataResponse<LoginData>) res;
                    if (login.isOk()) {
                        CacheUtil.setLoginData(login.getData());
                        ToastUtil.showToast("登录成功");
                        // LoginSuccessEvent is posted after the success callback, if one is set.
                        if (onLoginSuccess != null) {
                            onLoginSuccess.run();
                        }
                        EventBus.getDefault().post(new LoginSuccessEvent());
                    } else {
                        // On failure, nothing is cached. onLoginFailed runs only after the user
                        // confirms; the message says the app will close, but closing happens only
                        // if that callback does it.
                        new AlertDialog.Builder(activity)
                                .setTitle("温馨提示")
                                .setMessage("非常抱歉，登录服务器失败，应用程序即将关闭，" +
                                        " 请重新打开使用。")
                                .setPositiveButton("确定", (dlg, which) -> {
                                    dlg.dismiss();
                                    if (onLoginFailed != null) {
                                        onLoginFailed.run();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }).start();
    }
}
