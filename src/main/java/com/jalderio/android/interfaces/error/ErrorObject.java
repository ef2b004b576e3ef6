package com.jalderio.android.interfaces.error;

/**
 * An error with a numeric code and an optional message. T is the type of the payload that a
 * subclass may carry.
 */
public class ErrorObject<T> {

    private final int code;

    private final String message;

    public ErrorObject(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
