/*
 * Wraps a SecurePreferences file named "ProfileStore" behind typed getters and setters for the
 * login fields; the wrapper is created once and shared. Every value is stored as a string. The id
 * and the flags are converted with String.valueOf when written and parsed when read. Missing
 * entries read as defaults: "" for text, 0 for the id and false for flags. ProfileHelper reads the
 * login flag through isLoggedIn and writes the names, e-mail, phones and password through its
 * setters.
 */
package com.fenvaza.mallcomm.Helpers;

/**
 * The stored login: profile id, e-mail, names, phones, password, whether the user is logged in
 * and whether the login form is to be pre-filled. Kept encrypted in SecurePreferences.
 */
public class ProfileStore {
    private static final String PREFERENCES_NAME = "ProfileStore";

    private static final String PROFILE_ID = "profileId";
    private static final String EMAIL = "email";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String PHONE = "phone";
    private static final String SECURITY_PHONE = "securityPhone";
    private static final String PASSWORD = "password";
    private static final String LOGGED_IN = "loggedIn";
    private static final String REMEMBER_LOGIN = "rememberLogin";

    private static ProfileStore instance;

    private final SecurePreferences preferences;

    private ProfileStore() {
        preferences = new SecurePreferences(PREFERENCES_NAME);
    }

    /**
     * Synchronized lazy creation, so one SecurePreferences instance serves the whole app.
     */
    public static synchronized ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore();
        }
        return instance;
    }

    /**
     * A missing text entry reads as "", never null, so hasEmail and hasPassword can call length
     * directly.
     */
    private String getString(String key) {
        return preferences.get(key, "");
    }

    private boolean getFlag(String key) {
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing or different
        // value is false.
        return Boolean.parseBoolean(preferences.get(key, "false"));
    }

    public int getProfileId() {
        try {
            // A stored value that is not a whole number, such as "" or "abc", reads as 0, the same
            // as a missing one.
            return Integer.parseInt(preferences.get(PROFILE_ID, "0"));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public void setProfileId(int profileId) {
        preferences.put(PROFILE_ID, String.valueOf(profileId));
    }

    public String getEmail() {
        return getString(EMAIL);
    }

    public void setEmail(String email) {
        preferences.put(EMAIL, email);
    }

    public boolean hasEmail() {
        return getEmail().length() > 0;
    }

    public String getFirstName() {
        return getString(FIRST_NAME);
    }

    public void setFirstName(String firstName) {
        preferences.put(FIRST_NAME, firstName);
    }

    public String getLastName() {
        return getString(LAST_NAME);
    }

    public void setLastName(String lastName) {
        preferences.put(LAST_NAME, lastName);
    }

    public String getPhone() {
        return getString(PHONE);
    }

    public void setPhone(String phone) {
        preferences.put(PHONE, phone);
    }

    public String getSecurityPhone() {
        return getString(SECURITY_PHONE);
    }

    public void setSecurityPhone(String securityPhone) {
        preferences.put(SECURITY_PHONE, securityPhone);
    }

    public String getPassword() {
        return getString(PASSWORD);
    }

    public void setPassword(String password) {
        preferences.put(PASSWORD, password);
    }

    public boolean hasPassword() {
        return getPassword().length() > 0;
    }

    public boolean isLoggedIn() {
        return getFlag(LOGGED_IN);
    }

    public void setLoggedIn(boolean loggedIn) {
        // Stored as the text "true" or "false", which getFlag parses back.
        preferences.put(LOGGED_IN, String.valueOf(loggedIn));
    }

    public boolean isRememberLogin() {
        return getFlag(REMEMBER_LOGIN);
    }

    public void setRememberLogin(boolean rememberLogin) {
        preferences.put(REMEMBER_LOGIN, String.valueOf(rememberLogin));
    }
}
