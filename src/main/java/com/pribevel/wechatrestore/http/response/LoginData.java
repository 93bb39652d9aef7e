/*
 * Holds the token the server returns with a successful login.
 */
package com.pribevel.wechatrestore.http.response;

public class LoginData {
    String token;

    public LoginData(String token) {
        this.token = token;
    }
}
