/*
 * Stringpreps the three parts of an XMPP address, localpart, domainpart and resourcepart, caching
 * results per part. Each method rejects null or empty input, reads its cache only when the passed
 * XmppStringPrep is strict, runs the matching prep on a miss, and stores the result only in strict
 * mode. Non-strict calls therefore never touch the caches.
 */
package app.core;

import org.jxmpp.XmppAddressParttype;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.stringprep.simple.SimpleXmppStringprep;
import org.jxmpp.util.cache.Cache;
import org.jxmpp.util.cache.LruCache;

/**
 * Helper class to cache the process of stringprepping JIDs.
 */
public class JidParts {

    public static final Cache<String, String> localpartCache;

    public static final Cache<String, String> domainCache;

    public static final Cache<String, String> resourcepartCache;

    static {
        SimpleXmppStringprep.setup();
        localpartCache = new LruCache<>(100);
        domainCache = new LruCache<>(100);
        resourcepartCache = new LruCache<>(100);
    }

    public static String domainpart(String domainpart, XmppStringPrep stringprep) throws XmppStringprepException
    {
        checkNotEmpty(domainpart, XmppAddressParttype.domainpart);

        // A null result here means either a cache miss or non-strict mode; both fall through to a
        // fresh prep.
        String stringpreped = null;
        if (stringprep.isStrict()) {
            stringpreped = domainCache.lookup(domainpart);
        }

        if (stringpreped != null) {
            return stringpreped;
        }

        // If prepping throws XmppStringprepException, the exception propagates and nothing is
        // cached for this input.
        stringpreped = stringprep.stringprep.domainprep(domainpart);

        if (stringprep.isStrict()) {
            domainCache.put(domainpart, stringpreped);
        }

        return stringpreped;
    }

    public static String resourcepart(String resourcepart, XmppStringPrep stringprep) throws XmppStringprepException
    {
        checkNotEmpty(resourcepart, XmppAddressParttype.resourcepart);

        String stringpreped = null;
        if (stringprep.isStrict()) {
            stringpreped = resourcepartCache.lookup(resourcepart);
        }

        if (stringpreped != null) {
            return stringpreped;
        }

        stringpreped = stringprep.stringprep.resourceprep(resourcepart);

        if (stringprep.isStrict()) {
            resourcepartCache.put(resourcepart, stringpreped);
        }

        return stringpreped;
    }

    public static String localpart(String localpart, XmppStringPrep stringprep) throws XmppStringprepException
    {
        checkNotEmpty(localpart, XmppAddressParttype.localpart);

        String stringpreped = null;
        if (stringprep.isStrict()) {
            stringpreped = localpartCache.lookup(localpart);
        }

        if (stringpreped != null) {
            return stringpreped;
        }

        stringpreped = stringprep.stringprep.localprep(localpart);

        if (stringprep.isStrict()) {
            localpartCache.put(localpart, stringpreped);
        }

        return stringpreped;
    }

    /**
     * Null is tested first so isEmpty is never called on null; both cases throw
     * XmppStringprepException naming the address part.
     */
    public static void checkNotEmpty(String string, XmppAddressParttype addressParttype) throws XmppStringprepException {
        if (string == null) {
            throw new XmppStringprepException(string, addressParttype + " can't be null");
        } else if (string.isEmpty()) {
            throw new XmppStringprepException(string, addressParttype + " can't be the empty string");
        }
    }
}
