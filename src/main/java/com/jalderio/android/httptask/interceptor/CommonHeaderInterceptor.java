/*
 * OkHttp interceptor that adds a fixed set of headers to every outgoing request. The nested
 * Builder collects the set, and intercept copies it onto each request before the chain continues.
 */
package com.jalderio.android.httptask.interceptor;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CommonHeaderInterceptor implements Interceptor {

    public static class Builder {

        /**
         * Keyed by header name, so setting the same name twice keeps only the last value. build
         * hands this same map to the interceptor, so headers set on the builder afterwards also
         * reach that interceptor.
         */
        private final HashMap<String, String> headers = new HashMap<>();

        public Builder setUserAgent(String userAgent) {
            setHeader("User-Agent", userAgent);
            return this;
        }

        public Builder setAccept(String accept) {
            setHeader("Accept", accept);
            return this;
        }

        public Builder setContentType(String contentType) {
            setHeader("Content-Type", contentType);
            return this;
        }

        public Builder setHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public CommonHeaderInterceptor build() {
            return new CommonHeaderInterceptor(headers);
        }
    }

    private final HashMap<String, String> headers;

    private CommonHeaderInterceptor(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public int getHeaderCount() {
        return (headers == null) ? 0 : headers.size();
    }

    @Override
    public Response intercept (Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder();
        // addHeader appends rather than replaces: a header already on the request stays, and the
        // common value is added beside it.
        for (String key : headers.keySet()) {
            requestBuilder.addHeader(key, headers.get(key));
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
