/*
 * Groups the three exception types CredentialRequester uses for failed authentication: a 4xx
 * response, any other non-successful status, and a transport failure wrapped as an IOException.
 */
package io.privobex.android.sdk.base.credential;

import java.io.IOException;

public interface CredentialFailException {

    class WrongInformationException extends IllegalArgumentException {
        WrongInformationException(String s) {
            super(s);
        }
    }
    class ServerException extends Exception {
        ServerException(int responseCode) {
            super(Integer.toString(responseCode));
        }
    }

    class NetworkException extends IOException {
        NetworkException(Throwable throwable) {
            super(throwable);
        }
    }
}
