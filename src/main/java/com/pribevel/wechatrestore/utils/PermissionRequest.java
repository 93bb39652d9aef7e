/*
 * Asks the user for a set of runtime permissions and reports the outcome through two callbacks.
 * When everything is already granted, the success callback runs at once without any request.
 * Otherwise a fragment with no view is attached to carry the system request, and its result
 * returns to onRequestResult. That method checks the real permission state again, then either runs
 * the success callback or shows a dialog that offers to ask again or to give up. successCallback
 * and cancelCallback must be set before requestPermission, because both are called without a null
 * check.
 */
package com.pribevel.wechatrestore.utils;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class PermissionRequest {
    FragmentActivity activity;

    String[] allPermissions;

    String title;

    String permissionDesc;

    String cancelText;

    Runnable successCallback;

    Runnable cancelCallback;

    private PermissionRequest(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionRequest of(FragmentActivity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest setAllPermissions(String[] allPermissions) {
        this.allPermissions = allPermissions;
        return this;
    }

    public PermissionRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionRequest setPermissionDesc(String permissionDesc) {
        this.permissionDesc = permissionDesc;
        return this;
    }

    public PermissionRequest setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public PermissionRequest setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public PermissionRequest setCancelCallback(Runnable cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    private boolean hasAllPermissions() {
        // Checks the live grant state of every permission. With an empty list it is true, so the
        // success callback runs straight away.
        return Linq.of(allPermissions).all(p -> ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED);
    }

    public void requestPermission() {
        // This path runs successCallback synchronously, inside the requestPermission call.
        if (hasAllPermissions()) {
            successCallback.run();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        // commitNow attaches the fragment right away. Fragment.requestPermissions needs an
        // attached fragment, so a deferred commit would make the next line fail.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        // The activity routes the answer to this fragment's onRequestPermissionsResult, so the
        // fixed code 1 only has to be unique within the fragment.
        fragment.requestPermissions(allPermissions, 1);
    }

    void onRequestResult() {
        // grantResults is ignored; the real permission state is checked again, so a partial grant
        // still counts as failure.
        if (hasAllPermissions()) {
            successCallback.run();
        } else {
            // The dialog cannot be cancelled. Its positive button starts a new request, adding
            // another fragment, and its negative button runs cancelCallback.
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(permissionDesc)
                    .setCancelable(false)
                    .setPositiveButton("去授权", (dlg, which) -> requestPermission())
                    .setNegativeButton(cancelText, (dlg, which) -> cancelCallback.run())
                    .show();
        }
    }

    /**
     * Public and static, as the framework requires of fragment classes; its only job is to pass
     * the permission result back to the request that added it.
     */
    public static class RequestFragment extends Fragment {
        PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            request.onRequestResult();
        }
    }
}
