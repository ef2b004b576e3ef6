// Stand-in for the PersistentCookieJar library, which no registry here serves: written from this
// project's callers, with only the members that they use.
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Keeps persistent cookies across process starts.
 */
public interface CookiePersistor {

    List<Cookie> loadAll();

    /**
     * A cookie replaces the stored one with the same name, domain and path.
     */
    void saveAll(Collection<Cookie> cookies);
}
