/*
 * Robolectric tests of Credential.validate and CredentialRequester against a MockWebServer. setUp
 * installs a package signed by a fresh certificate, starts the server and points the base URL at
 * it, so every validate POSTs to the mock. The private validate() pumps the main looper until the
 * task finishes. Credential keeps its fields static, so tests set them through ReflectionHelpers.
 * The shared client's cookie jar carries over between calls within a test.
 */
package io.privobex.android.sdk.base.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import com.google.android.gms.tasks.Task;
import com.jalderio.android.httptask.jaldeRioHttpUtils;

import example.ValidateExample;
import io.privobex.android.sdk.base.internal.Utils;

import java.io.File;
import java.security.MessageDigest;

import okhttp3.Cache;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {

    /**
     * account_id is expected back from getAccountId and token from getKey.
     */
    private static final String REPLY = "{\"account_id\": \"acct-1\", \"token\": \"tok-1\"}";

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate signer = new HeldCertificate.Builder().build();
    private Application app;
    private PackageInfo info;

    @Before
    public void setUp() throws Exception {
        // Credential's state is static: each test starts unauthorized.
        ReflectionHelpers.setStaticField(Credential.class, "authorized", false);
        app = RuntimeEnvironment.getApplication();
        info = ValidateExample.installApp(app, "demo-app", signer);
        server.start();
        Credential.setContext(app);
        // server.url("/") ends in a slash, which Retrofit requires of a base URL.
        Utils.setBaseUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Task<Void> validate() throws Exception {
        Task<Void> task = Credential.validate();
        ValidateExample.await(task);
        // ValidateExample.await gives up after about 1000 rounds of 10 ms, so this turns a task
        // that never finished into a clear failure.
        assertTrue(task.isComplete());
        return task;
    }

    @Test
    public void validateAuthorizesTheApp() throws Exception {
        server.enqueue(new MockResponse().setBody(REPLY));

        assertTrue(validate().isSuccessful());
        assertTrue(Credential.isAuthorized());
        assertEquals("acct-1", Credential.getAccountId());
        assertEquals("tok-1", Credential.getKey());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/authenticate", request.getPath());
        // signature_hash is the lowercase hex SHA-1 of the DER-encoded signing certificate, 40
        // characters, sent after app_id.
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(signer.certificate().getEncoded())) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals("app_id=demo-app&signature_hash=" + sha1, request.getBody().readUtf8());
    }

    @Test
    public void validateFailures() throws Exception {
        // A missing context does not throw here; instead the task fails with
        // IllegalStateException.
        Credential.setContext(null);
        assertTrue(validate().getException() instanceof IllegalStateException);
        Credential.setContext(app);

        server.enqueue(new MockResponse().setResponseCode(401).setStatus("HTTP/1.1 401 Who"));
        Exception e = validate().getException();
        assertTrue(e instanceof CredentialFailException.WrongInformationException);
        // The message is the reason phrase from the status line, not the code.
        assertEquals("Who", e.getMessage());

        server.enqueue(new MockResponse().setResponseCode(503));
        e = validate().getException();
        assertTrue(e instanceof CredentialFailException.ServerException);
        // Server errors carry the status code as their message, and failures leave the app
        // unauthorized.
        assertEquals("503", e.getMessage());
        assertFalse(Credential.isAuthorized());

        server.shutdown();
        // With the server shut down the connection is refused, which maps to NetworkException.
        assertTrue(validate().getException() instanceof CredentialFailException.NetworkException);

        // An int where a string is expected makes validate throw IllegalArgumentException at once
        // instead of failing the task, unlike the null context above.
        info.applicationInfo.metaData.putInt("io.privobex.sdk.ApplicationId", 42);
        try {
            Credential.validate();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cookieOfTheFirstReplyComesBackOnALaterRequester() throws Exception {
        // Max-Age makes the cookie persistent, so the jar keeps it for the next request.
        server.enqueue(new MockResponse().setBody(REPLY)
                .addHeader("Set-Cookie", "session=s1; Path=/; Max-Age=3600"));
        server.enqueue(new MockResponse().setBody(REPLY));

        validate();
        // Cleared again so the second validate runs as for an unauthorized app, as in setUp.
        ReflectionHelpers.setStaticField(Credential.class, "authorized", false);
        validate();

        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("session=s1", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void credentialGoesThroughAParcel() {
        ReflectionHelpers.setStaticField(Credential.class, "key", "tok-9");
        ReflectionHelpers.setStaticField(Credential.class, "authorized", true);
        ReflectionHelpers.setStaticField(Credential.class, "accountId", "acct-9");
        Parcel parcel = Parcel.obtain();
        new Credential().writeToParcel(parcel, 0);
        ReflectionHelpers.setStaticField(Credential.class, "key", null);
        ReflectionHelpers.setStaticField(Credential.class, "authorized", false);
        ReflectionHelpers.setStaticField(Credential.class, "accountId", null);

        // Rewinds to the start, since writing left the position at the end. createFromParcel then
        // restores the static fields, so its returned object is ignored.
        parcel.setDataPosition(0);
        Credential.CREATOR.createFromParcel(parcel);

        assertEquals("tok-9", Credential.getKey());
        assertTrue(Credential.isAuthorized());
        assertEquals("acct-9", Credential.getAccountId());
    }

    @Test
    public void requesterCachesInTheLargerDirUpToTenMiB() throws Exception {
        assertEquals(0, jaldeRioHttpUtils.getAvailableSpace(null));
        // 1000 blocks of 4096 bytes in the cache dir: half of it, under the cap.
        assertEquals(4096L * 1000, jaldeRioHttpUtils.getAvailableSpace(app.getCacheDir()));
        new CredentialRequester(app);
        Cache cache = jaldeRioHttpUtils.getOkHttpClient().cache();
        assertEquals(new File(app.getCacheDir(), "io.privobex.sdk.ApplicationId"), cache.directory());
        // Half of the 4,096,000 available bytes is 2,048,000, which is below the 10 MiB cap.
        assertEquals(4096L * 500, cache.maxSize());

        // The external cache dir now has 100,000 blocks, 409,600,000 bytes, so it wins as the
        // larger dir. Half of it is over the cap, so the cache gets exactly 10,485,760 bytes.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 100_000, 100_000, 100_000);
        new CredentialRequester(app);
        cache = jaldeRioHttpUtils.getOkHttpClient().cache();
        assertEquals(new File(app.getExternalCacheDir(), "io.privobex.sdk.ApplicationId"), cache.directory());
        assertEquals(10L * 1024 * 1024, cache.maxSize());
    }
}
