/*
 * Encrypts and decrypts strings under a named AES-256 GCM key that lives in the Android Keystore,
 * and creates the key on the first use of an alias. encrypt and decrypt both go through
 * getOrCreateKey, so decrypting under an alias that was never used creates a new key, which cannot
 * open any earlier value. deleteKey removes the key: values encrypted with it can then no longer
 * be decrypted, and the next encrypt makes a new key.
 */
package com.fenvaza.mallcomm.Helpers;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts short secrets with an AES key kept in the Android Keystore under an alias. The output
 * is "base64(iv):base64(ciphertext)". encrypt and decrypt give null when they fail.
 */
public class KeyStoreHelper {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;

    public KeyStoreHelper() {
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // The Android Keystore has to be loaded, with no input stream, before its entries can be
        // read.
        keyStore.load(null);
        return keyStore;
    }

    private SecretKey getOrCreateKey(String alias) throws Exception {
        KeyStore keyStore = loadKeyStore();
        if (keyStore.containsAlias(alias)) {
            // Keystore entries need no password; an alias that holds some other kind of entry
            // fails this cast and ends in the caller's null.
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * A null value throws inside the try, so it also gives null.
     */
    public String encrypt(String alias, String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the Keystore-backed cipher picks a random one; that is why the
            // IV is read back from the cipher and stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ex) {
            Logger.error("KeyStoreHelper", "encrypt failed: " + ex);
            return null;
        }
    }

    public String decrypt(String alias, String value) {
        try {
            // Base64 never contains ':', so a well-formed value splits into exactly the IV and the
            // ciphertext; input without ':' fails on parts[1] and gives null.
            String[] parts = value.split(":");
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 128-bit tag length matches the GCM default used when encrypting; a wrong key or
            // altered data fails the tag check in doFinal and gives null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(alias), new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.error("KeyStoreHelper", "decrypt failed: " + ex);
            return null;
        }
    }

    public void deleteKey(String alias) {
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(alias)) {
                // Deleting an alias that is absent is skipped, so calling this twice is harmless.
                keyStore.deleteEntry(alias);
            }
        } catch (Exception ex) {
            Logger.error("KeyStoreHelper", "deleteKey failed: " + ex);
        }
    }
}
