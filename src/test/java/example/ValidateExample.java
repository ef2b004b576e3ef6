package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.internal.Utils;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What an app does to authorize itself, run under Robolectric as its host:
 * mvn -q test -Dtest=ValidateExample -Dexample.baseUrl=http://127.0.0.1:8080/ -Dexample.appId=demo-app
 */
@RunWith(RobolectricTestRunner.class)
public class ValidateExample {

    /**
     * The host's part, as an install gives it: a signing certificate, the app id in the manifest's
     * meta-data and a size for the cache dir. Returns the package, for a caller to change.
     */
    public static PackageInfo installApp(Application app, String appId, HeldCertificate signer)
            throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(signer.certificate().getEncoded())};
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("io.privobex.sdk.ApplicationId", appId);
        ShadowStatFs.registerStats(app.getCacheDir(), 1000, 1000, 1000);
        return info;
    }

    /** The auth reply comes on an OkHttp thread and validate() goes on on the main looper. */
    public static void await(Task<?> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void validate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installApp(app, System.getProperty("example.appId", "demo-app"), new HeldCertificate.Builder().build());

        Credential.setContext(app);
        Utils.setBaseUrl(System.getProperty("example.baseUrl", "http://127.0.0.1:8080/"));
        Task<Void> task = Credential.validate();
        await(task);

        if (task.isSuccessful()) {
            System.out.println("account id: " + Credential.getAccountId());
            System.out.println("key: " + Credential.getKey());
        } else {
            Exception e = task.getException();
            System.out.println("failed: " + (e == null ? "no answer" : e.getClass().getName() + ": " + e.getMessage()));
        }
    }
}
