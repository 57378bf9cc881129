/*
 * Holds the server's code/message/data envelope. It has no setters, so Gson fills the fields by
 * their names, as RetrofitX and SdkRulesTest do, and renaming a field breaks parsing.
 */
package com.valmelor.globalsdk.internal.api;

/**
 * <pre>
 *     desc   : 服务端统一返回格式 {"code": 0, "message": "...", "data": ...}
 * </pre>
 * Code 0 is success; any other code is an error described by the message.
 */
public class ApiResponse<T> {

    public static final int CODE_SUCCESS = 0;

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
