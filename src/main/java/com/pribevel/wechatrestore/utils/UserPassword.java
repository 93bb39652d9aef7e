/*
 * Holds a user name and password as read from saved preferences; the password may be null.
 */
package com.pribevel.wechatrestore.utils;

public class UserPassword {
    String userName;

    String password;

    public UserPassword(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
