/*
 * Retrofit interface for the sign-in call, a form-encoded POST to authenticate relative to the
 * base URL.
 */
package io.privobex.android.sdk.base.internal;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The auth server's API. The reply is JSON: {"account_id": "...", "token": "..."}.
 */
public interface AuthService {

    @FormUrlEncoded
    @POST("authenticate")
    Call<AuthResult> authenticate(@Field("app_id") String appId,
                                  @Field("signature_hash") String signatureHash);

    /**
     * Moshi binds the reply's JSON keys to these field names.
     */
    class AuthResult {
        public String account_id;
        public String token;
    }
}
