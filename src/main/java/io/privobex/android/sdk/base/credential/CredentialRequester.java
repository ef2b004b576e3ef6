/*
 * Sends an authentication request for this app and turns its outcome into a Task. The constructor
 * reads the app id from manifest meta-data and hashes the signing certificate. It then rebuilds
 * the shared OkHttpClient with a persistent cookie jar and a size-capped disk cache, and creates
 * the AuthService. fetchCredential sends the app id and hash, then completes its task with the
 * result body or with one of the CredentialFailException types.
 */
package io.privobex.android.sdk.base.credential;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.jalderio.android.httptask.jaldeRioHttpUtils;

import io.privobex.android.sdk.base.internal.AppPrefsCookiePersistor;
import io.privobex.android.sdk.base.internal.AuthService;
import io.privobex.android.sdk.base.internal.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CredentialRequester {

    private String appId;
    private String signatureHash;

    private AuthService authService;

    /**
     * Needs a non-null context: computeSignatureHash and the cache-directory lookups use it
     * directly, and only readAppId checks for null.
     */
    CredentialRequester(final Context context) {
        // Get appId
        appId = readAppId(context);

        // Get signatureHash
        signatureHash = computeSignatureHash(context);

        // set AuthService
        OkHttpClient.Builder builder = new OkHttpClient
                .Builder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new AppPrefsCookiePersistor(Credential.getContext())));

        // Each directory's size is halved, so the cache is never given more than half of it. A
        // null or unwritable directory counts as 0.
        long internalAvailableSpace = jaldeRioHttpUtils.getAvailableSpace(context.getCacheDir()) >> 1;
        long externalAvailableSpace = jaldeRioHttpUtils.getAvailableSpace(context.getExternalCacheDir()) >> 1;

        // The cap is 10 MiB, or 10,485,760 bytes. For example, with 2 GB internal and 0 external,
        // internal gives 1 GB after halving, and the cap cuts that to 10 MiB.
        long maxSize = 10L * 1024L * 1024L;
        File cacheDir;
        long availableSpace;
        // The test is strictly greater, so equal sizes and a null external cache directory, which
        // counts as 0, both fall to the internal directory.
        if (externalAvailableSpace > internalAvailableSpace) {
            availableSpace = externalAvailableSpace;
            cacheDir = new File(context.getExternalCacheDir(), "io.privobex.sdk.ApplicationId");
        } else {
            availableSpace = internalAvailableSpace;
            cacheDir = new File(context.getCacheDir(), "io.privobex.sdk.ApplicationId");
        }
        // initCache adds the cache to the builder, and initOkHttpClient applies the TLS setup and
        // replaces the shared client for all later callers.
        jaldeRioHttpUtils.initOkHttpClient(jaldeRioHttpUtils.initCache(builder, cacheDir,
                (availableSpace < maxSize) ? availableSpace : maxSize));

        authService = Utils.createAppRetrofit().create(AuthService.class);
    }

    Task<AuthService.AuthResult> fetchCredential() {

        final TaskCompletionSource<AuthService.AuthResult> source = new TaskCompletionSource<>();

        // Retrofit runs the callback asynchronously, so the task is returned before it completes.
        authService.authenticate(appId, signatureHash).enqueue(new Callback<AuthService.AuthResult>() {
            @Override
            public void onResponse(Call<AuthService.AuthResult> call, Response<AuthService.AuthResult> response) {
                if (response.isSuccessful()) {
                    source.setResult(response.body());
                } else {
                    // A 4xx reply becomes WrongInformationException carrying the HTTP reason
                    // phrase. Every other non-2xx code becomes ServerException with the code as
                    // its message, so 503 gives "503".
                    if (isClientError(response)) {
                        source.setException(new CredentialFailException.WrongInformationException(response.message()));
                    } else {
                        switch (response.code()) {
                            default:
                                source.setException(new CredentialFailException.ServerException(response.code()));
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<AuthService.AuthResult> call, Throwable t) {
                // Called when no usable HTTP response arrives, for example on a network or
                // conversion error; the cause is kept inside the wrapper.
                source.setException(new CredentialFailException.NetworkException(t));
            }
        });
        return source.getTask();
    }

    /**
     * Returns an empty string when the context, the application info or its meta-data is missing,
     * or when the value is absent or not a string.
     */
    private String readAppId(Context context) {
        if (context == null) {
            return "";
        }

        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        if (applicationInfo == null || applicationInfo.metaData == null) {
            return "";
        }

        Object value = applicationInfo.metaData.get("io.privobex.sdk.ApplicationId");
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Integer) {
            // A numeric value written straight into the manifest arrives as an Integer, so it is
            // rejected with a hint to use a string resource.
            throw new IllegalArgumentException("App Ids cannot be directly placed in the manifest." +
                    "They must be placed in the string resource file.");
        }
        return "";
    }

    /**
     * Returns the SHA-1 hex of the signing certificate that parses last. If the package lookup
     * fails or no certificate parses, the result is an empty string.
     */
    private String computeSignatureHash(Context context) {
        String encoded = "";

        Signature[] sigArray = new Signature[0];
        try {
            sigArray = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each parsed certificate overwrites encoded, so with several signers only the last one is
        // kept.
        for (Signature signature : sigArray) {
            InputStream certificateStream = new ByteArrayInputStream(signature.toByteArray());

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Certificate =
                        (X509Certificate) certFactory.generateCertificate(certificateStream);

                encoded = jaldeRioHttpUtils.generateChecksum("SHA-1", x509Certificate.getEncoded());
            } catch (CertificateException ignore) {
                // an unparsable certificate is skipped
            }
        }
        return encoded;
    }

    private boolean isClientError(Response response) {
        // The range includes 400 and excludes 500: 404 and 499 count as client errors, 500 does
        // not.
        return response.code() >= 400 && response.code() < 500;
    }
}
