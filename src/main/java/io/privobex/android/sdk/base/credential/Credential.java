/*
 * Keeps the app's credential state in static fields shared by the whole process, filled in through
 * validate. validate returns at once when already authorized and fails when setContext has not
 * been called. Otherwise it asks a CredentialRequester for an auth result, stores the account id
 * and token, and sets the authorized flag on success. The Parcelable methods write and read these
 * same static fields, so unparceling a Credential overwrites the process-wide values.
 */
package io.privobex.android.sdk.base.credential;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import io.privobex.android.sdk.base.internal.AuthService;

public final class Credential implements Parcelable {
    /**
     * Must be set through setContext before validate can fetch; CredentialRequester also reads it
     * for its cookie store.
     */
    private static Context context;

    private static boolean authorized;

    private static String key;

    private static String accountId;

    /**
     * Reads in the order writeToParcel writes: key, then the authorized flag as one byte, then the
     * account id.
     */
    private Credential(Parcel in) {
        key = in.readString();
        authorized = in.readByte() != 0;
        accountId = in.readString();
    }

    public Credential() {
    }

    public static void setContext(Context context) {
        Credential.context = context;
    }

    public static Task<Void> validate() {
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();

        // Nothing in this class clears the flag, so once it is set later calls complete
        // immediately without a network request.
        if (authorized) {
            taskCompletionSource.setResult(null);
            return taskCompletionSource.getTask();
        }

        if (context == null) {
            taskCompletionSource.setException(new IllegalStateException());
            return taskCompletionSource.getTask();
        }

        // Building the requester also rebuilds the shared OkHttpClient with a cookie jar and a
        // disk cache.
        final CredentialRequester credentialRequester = new CredentialRequester(context);

        return credentialRequester.fetchCredential()
                .continueWithTask(new Continuation<AuthService.AuthResult, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<AuthService.AuthResult> task) throws Exception {
                        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();

                        // Only the success branch changes the static fields. A failure leaves any
                        // earlier values in place and passes the exception on.
                        if (task.isSuccessful()) {
                            final AuthService.AuthResult authResult = task.getResult();
                            accountId = authResult.account_id;
                            key = authResult.token;
                            authorized = true;
                            taskCompletionSource.setResult(null);
                        } else if (task.getException() != null) {
                            Log.e("PrivoBex\u00a0Credential", task.getException().toString());
                            taskCompletionSource.setException(task.getException());
                        }

                        return taskCompletionSource.getTask();
                    }
                });
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        // The boolean is written as a byte, 1 for true and 0 for false, matching the non-zero test
        // on read.
        dest.writeByte((byte) (authorized ? 1 : 0));
        dest.writeString(accountId);
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static String getKey() {
        return key;
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            return new Credential(in);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
