/*
 * Holds a server reply's status code, message and typed payload; isOk is true only when the code
 * is 0.
 */
package com.pribevel.wechatrestore.http.response;

public class DataResponse<T> {
    int code;

    String msg;

    T data;

    public DataResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public boolean isOk() {
        // Any nonzero code fails, including the -1 that HttpManager uses for network or parse
        // errors.
        return code == 0;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
