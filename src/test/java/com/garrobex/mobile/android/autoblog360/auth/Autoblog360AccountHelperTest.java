/*
 * Checks how the account helper stores sign-in data in the default SharedPreferences. Each field
 * is encrypted with the cipher key, and a field that fails to decrypt or parse makes every reader
 * report signed out. A second test shows that the app's start refreshes a token only once its save
 * time is older than its lifetime, and that a failed refresh removes the account.
 */
package com.garrobex.mobile.android.autoblog360.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.mobile.android.autoblog360.model.Autoblog360AccountData;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;
import com.garrobex.mobile.core.crypto.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Autoblog360AccountHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Test
    public void accountIsStoredEncryptedAndUnreadableValuesMeanSignedOut() throws Exception {
        Autoblog360AccountHelper.securelySaveAccountInfo(ctx,
                new Autoblog360AccountData("t0ken", "jdoe", "Jane Doe", 3600, "r3fresh"));
        new Autoblog360AccountData("other", "x", "x", 1, "x");

        Autoblog360AccountData saved = Autoblog360AccountHelper.getSavedAccount(ctx);
        assertEquals("jdoe", saved.getLoginId());
        assertEquals("Jane Doe", saved.getDisplayName());
        assertEquals(3600, saved.getExpiresIn());
        assertEquals("r3fresh", saved.getRefreshToken());
        assertEquals("t0ken", Autoblog360AccountHelper.getAolUserAuthToken(ctx));
        // The stored token must differ from the plain one, while decrypting a stored field with
        // the same key must give the plain value back.
        assertNotEquals("t0ken", prefs.getString("accessToken", ""));
        assertEquals("Jane Doe", Crypto.decrypt("YOUR_CIPHER_KEY", prefs.getString("displayName", "")));

        // An expiry that is no number, or a value this key did not encrypt, reads as signed out.
        String expires = prefs.getString("expires", "");
        prefs.edit().putString("expires", Crypto.encrypt("YOUR_CIPHER_KEY", "soon")).commit();
        assertNull(Autoblog360AccountHelper.getSavedAccount(ctx));
        // A refresh token that Crypto.encrypt never produced also reads as signed out, and the
        // user name then comes back as an empty string, not null.
        prefs.edit().putString("expires", expires).putString("refreshToken", "cGxhaW4gdGV4dCBub3QgZW5jcnlwdGVk").commit();
        assertFalse(Autoblog360AccountHelper.isAccountSignedIn(ctx));
        assertEquals("", Autoblog360AccountHelper.getAolUserName(ctx));
        // A value encrypted under a different key fails the same way, and getExpiresIn then gives
        // -1 instead of the stored 3600.
        prefs.edit().putString("refreshToken", Crypto.encrypt("another key", "r3fresh")).commit();
        assertNull(Autoblog360AccountHelper.getSavedAccount(ctx));
        assertEquals(-1, Autoblog360AccountHelper.getExpiresIn(ctx));
    }

    @Test
    public void expiredTokenIsRefreshedAtStart() throws Exception {
        TestHost.startContentServer();
        Autoblog360AccountHelper.securelySaveAccountInfo(ctx,
                new Autoblog360AccountData("t0ken", "jdoe", "Jane Doe", 3600, "r3fresh"));

        // Saved a minute ago: still valid, nothing is asked.
        prefs.edit().putLong(Autoblog360LoginHelper.PREF_AUTH_TOKEN_SAVE_TIME, System.currentTimeMillis() - 60000).commit();
        TestHost.openHub();
        // Five idle rounds give the start's background work time to run, and the assertion shows
        // that it left the account in place.
        for (int i = 0; i < 5; i++) {
            TestHost.idle();
        }
        assertTrue(Autoblog360AccountHelper.isAccountSignedIn(ctx));

        // Saved two hours ago: the start asks for a new token; the sign-in service cannot be
        // reached, and its error path removes the account.
        prefs.edit().putLong(Autoblog360LoginHelper.PREF_AUTH_TOKEN_SAVE_TIME, System.currentTimeMillis() - 7200000).commit();
        TestHost.openHub();
        TestHost.waitFor(() -> !Autoblog360AccountHelper.isAccountSignedIn(ctx));
        assertEquals("", prefs.getString("loginId", ""));
    }
}
