/*
 * Holds the session in memory: the profile built by UserProfile, the list of store accounts and
 * the active one, restored from the "UserPrefs" preferences when the singleton is first created. A
 * switch of account runs through saveAccount, which hands the change to SaveSelectionTask. The
 * task then calls switchAccount, which stores the account's status values and restarts the app.
 * Setters write to ProfileStore and to this copy together. reset lets SessionHelper drop the whole
 * object, so the next getInstance reads everything afresh.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.Helpers.n1.ConnectionFactory;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.model.UserProfile;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.tasks.SaveSelectionTask;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The session: the logged-in profile (read from ProfileStore), the user's store accounts and the
 * active one. Built from what the last login stored, so it is there after a restart too.
 */
public class ProfileHelper {
    private static ProfileHelper instance;

    public UserProfile profile;
    public UserAccount activeAccount;
    public ArrayList<UserAccount> accounts = new ArrayList<>();

    /**
     * The profile is read before the accounts, and loadAccounts does not use it.
     */
    private ProfileHelper() {
        initProfile();
        loadAccounts();
    }

    /**
     * Synchronized so that concurrent first calls build a single session.
     */
    public static synchronized ProfileHelper getInstance() {
        if (instance == null) {
            instance = new ProfileHelper();
        }
        return instance;
    }

    /** Drops the session; the next getInstance builds it again from the stores. */
    static synchronized void reset() {
        instance = null;
    }

    private static SharedPreferences userPrefs() {
        return MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /** Reads the accounts the last login stored, and the active one by its stored ids. */
    private void loadAccounts() {
        SharedPreferences prefs = userPrefs();
        // No stored list means no login has saved accounts yet: the list stays empty and
        // activeAccount stays null, so isLoggedIn is false.
        String accountsJson = prefs.getString("accounts", null);
        if (accountsJson == null) {
            return;
        }
        try {
            // On a parse failure the exception is reported, the empty list from the field
            // initializer remains, and there is no active account.
            accounts = UserAccount.fromJsonArray(new JSONArray(accountsJson));
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
            return;
        }
        // Missing ids read as 0, which matches only an account whose three ids are all 0.
        int localId = prefs.getInt("localid", 0);
        int roleId = prefs.getInt("roleid", 0);
        int centreId = prefs.getInt("centreid", 0);
        // The loop does not stop at a match, so if two accounts share all three ids, the later one
        // becomes active.
        for (UserAccount account : accounts) {
            if (account.localId == localId && account.roleId == roleId && account.centreId == centreId) {
                activeAccount = account;
            }
        }
        // Example: stored ids local 3, role 2 and centre 7 match no account in the list, so the
        // first account is taken instead.
        if (activeAccount == null && accounts.size() > 0) {
            activeAccount = accounts.get(0);
        }
    }

    /** Reads the profile from ProfileStore again. */
    public void initProfile() {
        profile = new UserProfile();
    }

    public void setAccounts(UserAccount activeAccount, ArrayList<UserAccount> accounts) {
        this.activeAccount = activeAccount;
        // A null list is replaced by an empty one, so code that loops over accounts never meets
        // null.
        this.accounts = accounts != null ? accounts : new ArrayList<UserAccount>();
    }

    public UserAccount getActiveAccount() {
        return activeAccount;
    }

    /**
     * Matches on localId alone and returns the first such account, or null.
     */
    public UserAccount findAccount(int localId) {
        for (UserAccount account : accounts) {
            if (account.localId == localId) {
                return account;
            }
        }
        return null;
    }

    public boolean isLoggedIn() {
        // All four must hold: the stored flag, a profile, a positive profile id and an active
        // account.
        return ProfileStore.getInstance().isLoggedIn() && profile != null && profile.id > 0 && activeAccount != null;
    }

    /** Key of the per-profile, per-account file cache. */
    public String getProfileKey() {
        // Example: profile id 42 with active account centre 7, local 3 and role 2 gives
        // "42_7_3_2"; with no active account the key is just "42".
        String key = String.valueOf(profile.id);
        if (activeAccount != null) {
            key += "_" + activeAccount.centreId + "_" + activeAccount.localId + "_" + activeAccount.roleId;
        }
        return key;
    }

    /**
     * Makes the account the active one: the server is told first (SaveSelectionTask), which then
     * calls switchAccount.
     */
    public void saveAccount(UserAccount account) {
        // The check compares references, so choosing the same object again does nothing and sends
        // no request.
        if (account == null || account == activeAccount) {
            return;
        }
        SaveSelectionTask.execute(userPrefs(), activeAccount, account);
    }

    /** The server took the new account: it becomes active and the app starts anew with it. */
    public void switchAccount(SaveSelectionTask task, UserAccount account) {
        activeAccount = account;
        // commit writes synchronously, so the values are on disk before restartApp runs.
        SharedPreferences.Editor editor = userPrefs().edit();
        editor.putInt("blocked", account.blocked);
        editor.putInt("email_verified", account.emailVerified);
        editor.putInt("approved", account.approved);
        editor.putInt("approved2", account.approvedStatus);
        editor.putLong("setuptime", account.setupTime);
        editor.commit();
        MallcommApplication.restartApp();
    }

    public String getFullName() {
        return (profile.firstName + " " + profile.lastName).trim();
    }

    public String getInitials() {
        String initials = "";
        // Example: "anna" and "lee" give "AL"; an empty or null name adds nothing, so two missing
        // names give "".
        if (profile.firstName != null && profile.firstName.length() > 0) {
            initials += profile.firstName.charAt(0);
        }
        if (profile.lastName != null && profile.lastName.length() > 0) {
            initials += profile.lastName.charAt(0);
        }
        return initials.toUpperCase();
    }

    public String getActiveAccountName() {
        return activeAccount != null ? activeAccount.describeShort() : "";
    }

    // region avatar

    private File avatarFile() {
        // There is one file per profile id, in the app's private files folder.
        return new File(MallcommApplication.getAppContext().getFilesDir(), "avatar_" + profile.id + ".jpg");
    }

    /** The downloaded avatar of this profile, or null when there is none. */
    public File getAvatarFile() {
        File file = avatarFile();
        return file.exists() && file.length() > 0 ? file : null;
    }

    /** Downloads the avatar to this profile's avatar file; an empty URL removes it. Blocking. */
    public void downloadAvatar(String url) {
        File file = avatarFile();
        if (url == null || url.length() == 0) {
            file.delete();
            return;
        }
        // The download goes to a ".part" file and is renamed only after it completes, so the
        // avatar file never holds a half-written image.
        File part = new File(file.getPath() + ".part");
        try (InputStream in = ConnectionFactory.getInstance().openConnection(new URL(url)).getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception ex) {
            // On failure the partial file is removed and any earlier avatar is left in place.
            MallcommApplication.reportException(ex);
            part.delete();
            return;
        }
        part.renameTo(file);
    }

    // endregion

    // region setters: the stored profile and this session's copy together

    public void setFirstName(String firstName) {
        // The store is written first, then the in-memory copy; every setter below keeps this
        // order.
        ProfileStore.getInstance().setFirstName(firstName);
        profile.firstName = firstName;
    }

    public void setLastName(String lastName) {
        ProfileStore.getInstance().setLastName(lastName);
        profile.lastName = lastName;
    }

    public void setEmail(String email) {
        ProfileStore.getInstance().setEmail(email);
        profile.email = email;
    }

    public void setPhone(String phone) {
        ProfileStore.getInstance().setPhone(phone);
        profile.phone = phone;
    }

    public void setSecurityPhone(String securityPhone) {
        ProfileStore.getInstance().setSecurityPhone(securityPhone);
        profile.securityPhone = securityPhone;
    }

    public void setPassword(String password) {
        ProfileStore.getInstance().setPassword(password);
        profile.password = password;
    }

    // endregion
}
