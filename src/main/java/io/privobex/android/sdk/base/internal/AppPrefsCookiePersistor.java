/*
 * Persists cookies across process starts in a private SharedPreferences file. saveAll writes every
 * cookie it is given in one batched edit, and loadAll turns every stored entry back into a Cookie.
 * A cookie saved again overwrites its entry; this class never deletes one.
 */
package io.privobex.android.sdk.base.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps the auth server's cookies in the app's SharedPreferences, each as its Set-Cookie form
 * (which holds its path) under the key "domain|path|name".
 */
public class AppPrefsCookiePersistor implements CookiePersistor {

    private static final String PREFS_NAME = "io.privobex.sdk.Cookies";

    private final SharedPreferences prefs;

    public AppPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            // Only the domain, the text before the first '|', is needed. Cookie.parse checks the
            // cookie against this URL's host, and everything else comes from the stored string.
            HttpUrl url = HttpUrl.parse("https://" + key.substring(0, key.indexOf('|')) + "/");
            // Entries that fail to parse are skipped rather than stopping the load.
            Cookie cookie = (url == null) ? null : Cookie.parse(url, prefs.getString(key, ""));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.putString(cookie.domain() + "|" + cookie.path() + "|" + cookie.name(),
                    cookie.toString());
        }
        editor.apply();
    }
}
