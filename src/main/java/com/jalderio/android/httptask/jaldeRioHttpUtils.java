/*
 * Holds one shared OkHttpClient plus helpers around it: TLS setup by Android version, an optional
 * disk cache, storage sizing and SHA-1 hex checksums. Callers build an OkHttpClient.Builder,
 * optionally pass it through initCache, and then call initOkHttpClient, which applies configureTls
 * and stores the result. getOkHttpClient returns that stored client, or builds a default one on
 * first use. The checksum helpers share one path: UTF-8 bytes are digested with MessageDigest and
 * rendered by toHexString, and any failure returns an empty string.
 */
package com.jalderio.android.httptask;

import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class jaldeRioHttpUtils {

    public static final String PLATFORM = "android";

    public static final String NONE = "none";

    public static final String USER_TOKEN = "userToken";
    public static final String CHAT_ID = "chatId";
    public static final String COUNT = "count";
    public static final String OFFSET = "offset";
    public static final String VIEWER_HASH_CODE = "viewerHashCode";
    public static final String SOURCE_TYPE = "sourceType";
    public static final String MESSAGE_ID = "messageId";

    public static final String VALUE_PLATFORM = "ANDROID";

    public static final String X_PINGOTHER = "X-PINGOTHER";

    /**
     * Null until the first initOkHttpClient call, and replaced by each later call.
     */
    private static OkHttpClient client;

    public static void initOkHttpClient(OkHttpClient.Builder builder) {
        client = configureTls(builder).build();
    }

    private static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder) {

        // JELLY_BEAN up to, but not including, LOLLIPOP_MR1 covers API 16 to 21. Those devices get
        // a TLS 1.2 socket factory as well as the connection specs. API 22 and up get only the
        // specs, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName());
                // Null arguments make the context use the platform's default key managers, trust
                // managers and random source.
                sslContext.init(null, null, null);

                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory overload needs a single X509TrustManager to pair with
                // the factory. Any other default setup is rejected here and ends in the catch
                // below.
                if (trustManagers.length != 1
                        || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager);

                ConnectionSpec tls12ConnectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                List<ConnectionSpec> connectionSpecs = new ArrayList<>();
                connectionSpecs.add(tls12ConnectionSpec);
                // CLEARTEXT keeps plain http URLs working; without it only TLS 1.2 connections
                // would be allowed.
                connectionSpecs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(connectionSpecs);
            } catch (Exception exc) {
                // The failure is only logged. The builder is still returned and used, with
                // whatever settings were applied before the exception.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();

            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(spec);
            specs.add(ConnectionSpec.CLEARTEXT);

            builder.connectionSpecs(Collections.unmodifiableList(specs));
        }

        return builder;
    }

    public static OkHttpClient getOkHttpClient() {
        // With nothing initialized first, this builds a client with default settings plus the
        // version-specific TLS setup.
        if (client == null) {
            initOkHttpClient(new OkHttpClient.Builder());
        }
        return client;
    }

    /**
     * Returns an empty string if the UTF-8 encoding or the digest fails.
     */
    private static String hashString(String type, String input) {
        try {
            return generateChecksum(type, input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Digests dataBytes in one call and hex-encodes the result. An unknown algorithm name is
     * caught and yields an empty string. SHA-1 gives 20 bytes, so 40 hex characters.
     */
    public static String generateChecksum(String algorithm, byte[] dataBytes) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            byte[] resultBytes = md.digest(dataBytes);
            return toHexString(resultBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String generateSHA1Checksum(String data) {
        return hashString("SHA-1", data);
    }

    /**
     * Converts bytes to a lowercase hex string, high half of each byte first.
     */
    private static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // For byte 0xA3, the first pass takes the high nibble 10 and emits 'a', and the second
            // takes the low nibble 3 and emits '3'. For a negative byte such as -1, the shift runs
            // on the sign-extended int, but the mask keeps only four bits, giving 15 twice and
            // "ff".
            int nibble = (bytes[i] >>> 4) & 0xf;
            for (int j = 0; j <= 1; j++) {
                if (0 <= nibble && nibble <= 9) {
                    sb.append((char) ('0' + nibble));
                } else {
                    sb.append((char) ('a' + (nibble - 10)));
                }
                nibble = bytes[i] & 0xf;
            }
        }
        return sb.toString();
    }

    /**
     * Hashes the decimal id, then the token, then a fixed suffix, joined with no separators. For
     * example, id 42 and token "abc" hash a string starting "42abc".
     */
    public static String genGenericChecksum(String token, int id) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(id)).append(token).append(
                "YOUR_GENERIC_CHECKSUM_KEY");
        return generateSHA1Checksum(sb.toString());
    }

    /**
     * Same scheme without the id: the token followed by a fixed suffix, then SHA-1 in hex.
     */
    public static String genMiddleWareGenericChecksum(String token) {
        final StringBuilder sb = new StringBuilder();
        sb.append(token).append("YOUR_MIDDLEWARE_CHECKSUM_KEY");
        return generateSHA1Checksum(sb.toString());
    }

    /**
     * maxSize is the cache's maximum size in bytes.
     */
    public static OkHttpClient.Builder initCache(OkHttpClient.Builder builder, File dir, long maxSize) {
        Cache cache = new Cache(dir, maxSize);
        return builder.cache(cache);
    }

    /**
     * Returns block size times total block count, the filesystem's whole size as StatFs reports
     * it. For example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000. A null or
     * unwritable directory gives 0.
     */
    public static long getAvailableSpace(File dir) {
        if (null == dir || !dir.canWrite()) {
            return 0;
        }
        StatFs stat = new StatFs(dir.getPath());
        long blockSize, totalBlocks;
        // The long-returning StatFs getters exist from API 18; older versions use the int ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }

        return blockSize * totalBlocks;
    }
}
