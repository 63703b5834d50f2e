/*
 * Stores string values in a named private SharedPreferences file, each encrypted with AesCipher
 * under a random 20-character password. That password is kept in the same file under '<name>.key',
 * itself encrypted by KeyStoreHelper. The constructor opens the file, creates an optional cache of
 * plain values and then builds the cipher, which get and put rely on. Reads check the cache before
 * decrypting the stored value; writes update the cache and store the ciphertext. get, contains,
 * put and remove are synchronized on the instance.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.MallcommApplication;

import java.util.HashMap;
import java.util.Map;

public class SecurePreferences {

    final SharedPreferences prefs;
    private final String name;
    /**
     * Plain values, filled only by put: get reads from it but does not add the values it decrypts.
     * Null when caching is off.
     */
    private final Map<String, String> cache;

    private AesCipher cipher;

    public SecurePreferences(String name) {
        this(name, true);
    }

    // Loads the stored password (creating a new one if it can't be decrypted) and builds the cipher.
    private synchronized void initCipher() {
        KeyStoreHelper keyStore = new KeyStoreHelper();


        String passKey = name + ".key";
        String password = prefs.getString(passKey, null);
        // A null result from the key store means the stored password cannot be recovered.
        if (password != null)
            password = keyStore.decrypt(name, password);

        // Without the password no stored value can be read, so the key store entry and the whole
        // file are wiped before a new password is made and saved.
        if (password == null) {
            keyStore.deleteKey(name);
            prefs.edit().clear().commit();


            password = PasswordUtils.randomString(20);
            String encPassword = keyStore.encrypt(name, password);
            prefs.edit().putString(passKey, encPassword).commit();
            log("new password [" + encPassword +"]");
        }else{
            log("password [" + prefs.getString(passKey, null) +"]");
        }

        cipher = new AesCipher(password);
    }

    private void log(String message){
        Logger.debug( "SecurePreferences", toString() + " " + message);
    }

    public synchronized String get(String key, String defaultValue) {
        try {
            // A cache hit returns the plain value without decrypting the stored one.
            if(cache != null && cache.containsKey(key)){
                log( "get (cache)" + key + " [" + prefs.getString(key, "") + "]");
                return cache.get(key);
            }
            String value = prefs.getString(key, null);
            if(value == null)
                return defaultValue;
            // Any decrypt failure, such as malformed stored text, is caught below and yields
            // defaultValue.
            value = cipher.decrypt(value);
            log( "get " + key + " [" + prefs.getString(key, "") + "]");
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public synchronized boolean contains(String key) {
        // Checks only the file, not the cache.
        return prefs.getString(key, null) != null;
    }

    public synchronized boolean put(String key, String value) {
        try {
            if(cache != null) {
                if(value != null)
                    cache.put(key, value);
                else
                    cache.remove(key);
            }
            // A null value removes the key from both the cache and the file, the same as remove.
            if(value != null) {
                String enc = cipher.encrypt(value);
                log( "put " + key + " [" + enc + "]");
                prefs.edit().putString(key, enc).commit();
            } else {
                log( "put " + key + " = [null]");
                prefs.edit().remove(key).commit();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void remove(String key){
        if(prefs.contains(key)){
            prefs.edit().remove(key).commit();
        }
        if(cache != null){
            cache.remove(key);
        }
    }

    public SecurePreferences(String name, boolean cache) {
        this.name = name;
        this.prefs = MallcommApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        // The flag decides whether a cache exists at all. initCipher runs last because it needs
        // name and prefs already set.
        this.cache = cache ? new HashMap<String, String>() : null;
        initCipher();
    }
}
