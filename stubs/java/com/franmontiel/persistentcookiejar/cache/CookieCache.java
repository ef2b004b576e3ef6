// Stand-in for the PersistentCookieJar library, which no registry here serves: written from this
// project's callers, with only the members that they use.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * The in-memory cookies of a jar; its iterator may remove.
 */
public interface CookieCache extends Iterable<Cookie> {

    /**
     * A cookie replaces the one with the same name, domain and path.
     */
    void addAll(Collection<Cookie> cookies);
}
