/*
 * Robolectric tests of the HTTP helpers: the shared OkHttpClient that
 * jaldeRioHttpUtils.initOkHttpClient builds, the checksum helpers, CommonHeaderInterceptor, and
 * how HttpTaskError sorts call failures and parses error bodies. The static RETROFIT only makes
 * Call objects and is passed to parseError. No call made from it is executed, so its localhost
 * base URL is never contacted. The shared client is static in jaldeRioHttpUtils, so the test that
 * reads it rebuilds it first.
 */
package com.jalderio.android.httptask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.jalderio.android.httptask.error.HttpTaskError;
import com.jalderio.android.httptask.interceptor.CommonHeaderInterceptor;
import com.squareup.moshi.JsonDataException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    /**
     * Exists only to produce a real retrofit2.Call for HttpTaskError to inspect.
     */
    interface Api {
        @GET("/")
        Call<ResponseBody> get();
    }

    /**
     * Target type for parseError; its field matches the message key of the JSON error body.
     */
    public static class ServerError {
        public String message;
    }

    private static final Retrofit RETROFIT = new Retrofit.Builder()
            .baseUrl("http://localhost/")
            .addConverterFactory(MoshiConverterFactory.create())
            .build();

    @Test
    public void sharedClientSpeaksTls12AndCleartext() throws Exception {
        jaldeRioHttpUtils.initOkHttpClient(new OkHttpClient.Builder());
        List<ConnectionSpec> specs = jaldeRioHttpUtils.getOkHttpClient().connectionSpecs();
        assertEquals(2, specs.size());
        // Order matters: the TLS 1.2 spec comes first, then cleartext for plain http URLs.
        assertEquals(Arrays.asList(TlsVersion.TLS_1_2), specs.get(0).tlsVersions());
        assertEquals(ConnectionSpec.CLEARTEXT, specs.get(1));

        // At SDK level 19 the builder is expected to swap in Tls12SocketFactory. The client must
        // be rebuilt because the first one was made at the default level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        jaldeRioHttpUtils.initOkHttpClient(new OkHttpClient.Builder());
        assertTrue(jaldeRioHttpUtils.getOkHttpClient().sslSocketFactory() instanceof Tls12SocketFactory);
        // Port 0 picks a free loopback port. The listener only accepts the TCP connect so that
        // createSocket can layer over a connected socket. No handshake starts, since only the
        // enabled protocols are read.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket plain = new Socket(listener.getInetAddress(), listener.getLocalPort());
             SSLSocket socket = (SSLSocket) jaldeRioHttpUtils.getOkHttpClient().sslSocketFactory()
                     .createSocket(plain, "localhost", listener.getLocalPort(), true)) {
            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
        }
    }

    @Test
    public void checksums() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", jaldeRioHttpUtils.generateSHA1Checksum("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                jaldeRioHttpUtils.generateChecksum("SHA-1", new byte[] {'a', 'b', 'c'}));
        // An unknown algorithm name gives an empty string rather than an exception.
        assertEquals("", jaldeRioHttpUtils.generateChecksum("NO-SUCH-HASH", new byte[1]));
        // genGenericChecksum(s, n) is the SHA-1 of n's decimal digits, then s, then a fixed key;
        // for ("abc", 42) the hashed input begins "42abc".
        assertEquals(jaldeRioHttpUtils.generateSHA1Checksum("42abcYOUR_GENERIC_CHECKSUM_KEY"),
                jaldeRioHttpUtils.genGenericChecksum("abc", 42));
        assertEquals(jaldeRioHttpUtils.generateSHA1Checksum("abcYOUR_MIDDLEWARE_CHECKSUM_KEY"),
                jaldeRioHttpUtils.genMiddleWareGenericChecksum("abc"));
    }

    @Test
    public void commonHeadersReachTheServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse());
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new CommonHeaderInterceptor.Builder()
                            .setUserAgent("sdk-test")
                            .setHeader(jaldeRioHttpUtils.X_PINGOTHER, "pong")
                            .build())
                    .build();
            // The request already carries X_PINGOTHER as ping. The test expects the interceptor to
            // add pong after it rather than replace it.
            client.newCall(new Request.Builder().url(server.url("/"))
                    .header(jaldeRioHttpUtils.X_PINGOTHER, "ping").build()).execute().close();

            RecordedRequest request = server.takeRequest();
            assertEquals("sdk-test", request.getHeader("User-Agent"));
            assertEquals(Arrays.asList("ping", "pong"), request.getHeaders().values(jaldeRioHttpUtils.X_PINGOTHER));
        }
    }

    @Test
    public void failedCallsAreClassified() {
        Call<ResponseBody> call = RETROFIT.create(Api.class).get();
        // SSLException, UnknownHostException and SocketTimeoutException are all IOExceptions, yet
        // each maps to its own id. Only an IOException of no listed subtype gets
        // ERROR_GENERAL_ERROR.
        assertEquals(HttpTaskError.ERROR_SECURITY, HttpTaskError.getThrowableMappingId(call, new SSLException("x")));
        assertEquals(HttpTaskError.ERROR_NO_CONNECTION, HttpTaskError.getThrowableMappingId(call, new UnknownHostException()));
        assertEquals(HttpTaskError.ERROR_SOCKET_TIMEOUT, HttpTaskError.getThrowableMappingId(call, new SocketTimeoutException()));
        assertEquals(HttpTaskError.ERROR_GENERAL_ERROR, HttpTaskError.getThrowableMappingId(call, new IOException()));
        assertEquals(HttpTaskError.ERROR_UNEXPECTED_TYPE, HttpTaskError.getThrowableMappingId(call, new JsonDataException()));
        assertEquals(HttpTaskError.ERROR_UNDEFINED, HttpTaskError.getThrowableMappingId(call, new RuntimeException()));

        call.cancel();
        // Once the call is canceled, cancellation outranks the throwable: the same SSLException
        // now gives ERROR_TASK_CANCELED.
        HttpTaskError error = new HttpTaskError(HttpTaskError.getThrowableMappingId(call, new SSLException("x")), "x");
        assertEquals(HttpTaskError.ERROR_TASK_CANCELED, error.getCode());
        assertEquals("x", error.getMessage());
    }

    @Test
    public void errorBodiesAreParsed() {
        MediaType json = MediaType.get("application/json");
        Response<?> response = Response.error(400, ResponseBody.create(json, "{\"message\": \"bad id\"}"));
        assertEquals("bad id", HttpTaskError.parseError(RETROFIT, response, ServerError.class).message);

        response = Response.error(400, ResponseBody.create(json, "<html>"));
        // A body that is not JSON makes parseError return null instead of throwing.
        assertNull(HttpTaskError.parseError(RETROFIT, response, ServerError.class));
    }
}
