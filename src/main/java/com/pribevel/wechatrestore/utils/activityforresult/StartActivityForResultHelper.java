/*
 * Starts an activity for a result from any FragmentActivity and delivers the result to a callback
 * instead of to the activity's own onActivityResult. Like PermissionRequest, it attaches a
 * fragment with no view that issues the request and passes the answer on.
 */
package com.pribevel.wechatrestore.utils.activityforresult;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class StartActivityForResultHelper {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static void startActivityForResult(FragmentActivity activity, Intent intent, Callback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.callback = callback;
        // commitNow attaches the fragment immediately, which startActivityForResult on a fragment
        // requires.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        // The host activity routes the result back to this fragment, so the fixed request code 1
        // only needs to be unique within it.
        fragment.startActivityForResult(intent, 1);
    }

    public static class ResultFragment extends Fragment {
        Callback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The request code is dropped; the callback receives only the result code and the
            // returned Intent.
            callback.onActivityResult(resultCode, data);
        }
    }
}
