/*
 * Defines integer error codes for HTTP work and the helpers that produce them.
 * getThrowableMappingId turns a failed Retrofit call and its throwable into one of those codes.
 * parseError converts a non-successful response's error body into a caller-chosen type, using the
 * Retrofit instance's own converters. Instances carry a code and an optional message through the
 * ErrorObject base.
 */
package com.jalderio.android.httptask.error;

import android.support.annotation.IntDef;

import com.jalderio.android.interfaces.error.ErrorObject;
import com.squareup.moshi.JsonDataException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HttpTaskError extends ErrorObject<Void> {

    /**
     * Source-retention IntDef: lint checks that ints annotated with HttpTaskErrorType are one of
     * these constants, but nothing of it is kept at runtime.
     */
    @IntDef({
            ERROR_UNDEFINED,
            ERROR_GENERAL_ERROR,
            ERROR_INVALID_DATA,
            ERROR_NO_CONNECTION,
            ERROR_CONNECTION_TIMEOUT,
            ERROR_SOCKET_TIMEOUT,
            ERROR_TASK_CANCELED,
            ERROR_UNEXPECTED_TYPE,
            ERROR_SECURITY,
            ERROR_INVALID_SESSION,
            ERROR_INVALID_CODE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpTaskErrorType{}

    public HttpTaskError(@HttpTaskErrorType int code, String message) {
        super(code, message);
    }

    /**
     * Leaves the message null, so only the code is set.
     */
    public HttpTaskError(@HttpTaskErrorType int code) {
        super(code, null);
    }

    /**
     * getThrowableMappingId returns this when no case matches, and Integer.MIN_VALUE cannot clash
     * with any of the positive codes.
     */
    public static final int ERROR_UNDEFINED = Integer.MIN_VALUE;

    public static final int ERROR_GENERAL_ERROR = 1; // general network error

    public static final int ERROR_INVALID_DATA = 2;
    public static final int ERROR_NO_CONNECTION = 3;
    public static final int ERROR_CONNECTION_TIMEOUT = 4;
    public static final int ERROR_SOCKET_TIMEOUT = 5;
    public static final int ERROR_TASK_CANCELED = 6;
    public static final int ERROR_UNEXPECTED_TYPE = 7;
    public static final int ERROR_SECURITY = 8;

    public static final int ERROR_INVALID_SESSION = 110;
    public static final int ERROR_INVALID_CODE = 120;

    /**
     * Checks run in order and the first match wins. Cancellation comes first, so a canceled call
     * maps to ERROR_TASK_CANCELED whatever its throwable. SSLException, UnknownHostException and
     * SocketTimeoutException are all IOException subtypes, so they must be tested before the
     * IOException branch. For example, a SocketTimeoutException reaching that branch first would
     * become ERROR_GENERAL_ERROR. JsonDataException is unchecked and is not caught by the
     * IOException test.
     */
    public static @HttpTaskErrorType int
    getThrowableMappingId(Call call, Throwable throwable) {
        if (call.isCanceled()) {
            return HttpTaskError.ERROR_TASK_CANCELED;
        } else if (throwable instanceof GeneralSecurityException
                || throwable instanceof SSLException) {
            return HttpTaskError.ERROR_SECURITY;
        } else if (throwable instanceof UnknownHostException) {
            return HttpTaskError.ERROR_NO_CONNECTION;
        } else if (throwable instanceof SocketTimeoutException) {
            return HttpTaskError.ERROR_SOCKET_TIMEOUT;
        } else if (throwable instanceof IOException) {
            return HttpTaskError.ERROR_GENERAL_ERROR;
        } else if (throwable instanceof JsonDataException) {
            return HttpTaskError.ERROR_UNEXPECTED_TYPE;
        }
        return ERROR_UNDEFINED;
    }

    /**
     * Looks up the converter Retrofit holds for errorClass, with no annotations, and runs it on
     * the error body. A body that cannot be read or does not match the class gives null rather
     * than an exception.
     */
    public static <T> T parseError(Retrofit retrofit, Response<?> response, Class<T> errorClass) {
        Converter<ResponseBody, T> converter = retrofit.responseBodyConverter(errorClass, new Annotation[0]);
        T error = null;
        try {
            error = converter.convert(response.errorBody());
        } catch (IOException | JsonDataException e) {
            // an unreadable error body yields null
        }

        return error;
    }
}
