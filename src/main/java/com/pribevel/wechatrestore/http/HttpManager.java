/*
 * Sends one login request to the server and turns the reply, or any failure, into a DataResponse.
 * The form body is posted, the whole reply is read as one JSON object, and code, msg and the
 * optional data.token are copied out. The method never throws an IOException or JSONException to
 * its caller; it always returns a response whose isOk tells the outcome.
 */
package com.pribevel.wechatrestore.http;

import com.pribevel.wechatrestore.App;
import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

public class HttpManager {
    public static DataResponse<LoginData> login(String userName, String password) {
        try {
            // server_url is joined to "login" with plain string concatenation, so it must end with
            // its own separator: a value ending in "/" gives ".../login".
            String url = App.getContext().getString(R.string.server_url) + "login";
            URLConnection conn = new URL(url).openConnection();
            // Must come before getOutputStream; enabling output makes the HTTP connection send a
            // POST carrying the form body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(("userName=" + URLEncoder.encode(userName, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                // The delimiter "\A" matches only at the start of input, so next() returns the
                // whole stream as one token, and the entire body is parsed at once.
                JSONObject json = new JSONObject(in.useDelimiter("\\A").next());
                JSONObject data = json.optJSONObject("data");
                // code is required (getInt throws when it is absent), msg falls back to "", and
                // data may be missing. For example, {"code":1,"msg":"wrong password"} yields (1,
                // "wrong password", null), while a reply with data must carry a token.
                return new DataResponse<>(json.getInt("code"), json.optString("msg"),
                        data == null ? null : new LoginData(data.getString("token")));
            }
        } catch (IOException | JSONException e) {
            // Network and parse errors become code -1 with the exception text as msg, so callers
            // treat them like a refused login.
            return new DataResponse<>(-1, e.toString(), null);
        }
    }
}
