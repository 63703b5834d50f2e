/*
 * Checks encrypted preference storage. After a login, the credentials sit in the ProfileStore
 * preferences only as cipher text, yet ProfileStore reads them back in plain form. A standalone
 * SecurePreferences without a cache encrypts its values and removes them. Because no key is
 * stored, a second instance over the same file finds it unreadable and starts the file afresh.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.Helpers.SecurePreferences;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SecurePreferencesTest extends AppTest {

    /** The login's credentials are in the ProfileStore file only as cipher text, and read back. */
    @Test
    public void loginCredentialsAreStoredEncryptedAndReadBack() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // Searching the map's string form checks keys and values together for any plain text.
        String file = RuntimeEnvironment.getApplication().getSharedPreferences("ProfileStore", 0).getAll().toString();
        // The key name stays readable; only its value is expected to be hidden.
        assertTrue(file.contains("password="));
        assertFalse(file.contains("Riverside#2024"));
        assertFalse(file.contains("anna@"));
        assertEquals("Riverside#2024", ProfileStore.getInstance().getPassword());
        assertEquals("anna@coffeecorner.example", ProfileStore.getInstance().getEmail());
    }

    /**
     * Without a cache every read decrypts the file; remove drops a value. The Android Keystore
     * is missing here, so the file's password can't be wrapped and stored: another instance over
     * the same file can't read it and starts it afresh, with nothing left in plain text.
     */
    @Test
    public void valuesDecryptFromTheFileAndAnUnreadableFileStartsAfresh() {
        // false is the no-cache setting, so every get reads and decrypts from the file.
        SecurePreferences prefs = new SecurePreferences("Vault", false);
        assertTrue(prefs.put("token", "s3cret"));
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("Vault", 0);
        // The raw stored string must not contain the plain value.
        assertFalse(file.getString("token", "").contains("s3cret"));
        assertEquals("s3cret", prefs.get("token", null));
        prefs.put("other", "x");
        prefs.remove("other");
        assertFalse(prefs.contains("other"));
        // A removed key gives back the caller's default.
        assertEquals("none", prefs.get("other", "none"));

        // No wrapped key is written under the file name followed by ".key".
        assertNull(file.getString("Vault.key", null));
        SecurePreferences again = new SecurePreferences("Vault", false);
        // The new instance cannot read the old value, so the existing token counts as absent. A
        // put then writes into the restarted file.
        assertFalse(again.contains("token"));
        assertEquals("none", again.get("token", "none"));
        assertTrue(again.put("token", "new"));
        assertEquals("new", again.get("token", null));
    }
}
