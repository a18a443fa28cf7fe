/*
 * Declares loading and saving of OkHttp cookies per URL. DEFAULT is an empty store: it checks that
 * its arguments are not null, returns no cookies and discards every save.
 */
package app.core;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {

    List<Cookie> loadCookies(HttpUrl url);

    void saveCookies(HttpUrl url, List<Cookie> cookies);

    public final static class CookieStoreFactory {

        public static final class EmptyCookieStore implements CookieStore {

            @Override
            public List<Cookie> loadCookies(HttpUrl httpUrl)
            {
                Preconditions2.checkParameterIsNotNull(httpUrl, "url");
                return Collections.emptyList();
            }

            @Override
            public void saveCookies(HttpUrl httpUrl, List<Cookie> cookies)
            {
                Preconditions2.checkParameterIsNotNull(httpUrl, "url");
                Preconditions2.checkParameterIsNotNull(cookies, "cookies");
            }
        }
    }

    /**
     * Shared instance for callers that need a store but no cookie persistence.
     */
    CookieStore DEFAULT = new CookieStoreFactory.EmptyCookieStore();

}
