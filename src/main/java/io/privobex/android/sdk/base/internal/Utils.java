package io.privobex.android.sdk.base.internal;

import com.jalderio.android.httptask.jaldeRioHttpUtils;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class Utils {

    /**
     * The auth server's base URL, ending in "/". It must be set before the first validate().
     */
    private static String baseUrl;

    private Utils() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Built on the shared OkHttpClient, so its cookie jar and cache apply to the call.
     */
    public static Retrofit createAppRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(jaldeRioHttpUtils.getOkHttpClient())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }
}
