/*
 * Shows the login form. Each tap sends the typed credentials to LoginUtil.login on a background
 * thread, then handles the reply on the main thread. On success the activity returns RESULT_OK to
 * whoever started it for a result. On failure it shows the server's message and stays open.
 */
package com.pribevel.wechatrestore.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.SafeHandler;
import com.pribevel.wechatrestore.utils.ToastUtil;
import com.pribevel.wechatrestore.utils.login.LoginUtil;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText account = findViewById(R.id.account);
        EditText password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> {
            // Text is read on the main thread when the tap happens, so the background step never
            // touches the views.
            String userName = account.getText().toString();
            String pwd = password.getText().toString();
            // The network call runs on the shared multi-thread pool. The result step only runs if
            // this activity is not finishing or destroyed by the time the reply arrives.
            new SafeHandler(this).newChainRunBuilder()
                    .beginOnMulti(() -> LoginUtil.login(userName, pwd, true))
                    .continueOnUI(res -> {
                        // Step returns Object, so the result is cast back to the type that
                        // LoginUtil.login returns.
                        DataResponse<LoginData> login = (DataResponse<LoginData>) res;
                        if (login.isOk()) {
                            // RESULT_OK is set before finish so the caller's result callback sees
                            // success; an empty account or password gets the server's refusal
                            // message in the toast instead.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.showToast(login.getMsg());
                        }
                    }).start();
        });
    }
}
