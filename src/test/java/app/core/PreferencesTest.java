/*
 * Robolectric tests that values written through PreferenceStore come back through UserSession. The
 * first test checks the JID, user name and access token; the second checks that feature flags come
 * from the access token's permission claim and are 0 when the token cannot be read.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** The login data written under one preferences name is what the session getters read. */
    @Test
    public void loginDataWrittenByPreferenceStoreIsReadByUserSession() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The JID is stored in mixed case, but getJid returns it lowercased and getUserName
        // returns the part before "@".
        PreferenceStore.putString(ctx, "xmpp_jid", "Alice.K@localhost");
        // put and putString both write values that getAccessToken and getValue read back.
        PreferenceStore.put(ctx, "JWT_ACCESS", "token-1");
        assertEquals("alice.k@localhost", UserSession.getJid());
        assertEquals("alice.k", UserSession.getUserName());
        assertEquals("token-1", UserSession.getAccessToken());
        assertEquals("token-1", PreferenceStore.getValue(ctx, "JWT_ACCESS"));
    }

    @Test
    public void featureFlagsComeFromTheAccessTokensPermissionClaim() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The claim is Base64 URL-safe with no padding or line breaks, placed as the middle
        // dot-separated part of the token.
        String payload = android.util.Base64.encodeToString("{\"permission\":\"5\"}".getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        PreferenceStore.putString(ctx, "JWT_ACCESS", "h." + payload + ".s");
        // The permission string "5" is read as the number 5.
        assertEquals(5L, UserSession.getFeatureFlags());
        PreferenceStore.putString(ctx, "JWT_ACCESS", "not-a-token");
        // A token with no readable claim gives 0.
        assertEquals(0L, UserSession.getFeatureFlags());
    }
}
