/*
 * Checks that Invite staff reads the device contacts and passes the chosen numbers to a single SMS
 * intent. A stub content provider, registered under the contacts authority, answers the app's
 * queries and picks its rows by the URI's last path segment. The test ticks two contacts, presses
 * Done and inspects the view intent that is started.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.oneview.R;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class ContactsInviteTest extends MoreTabTest {

    /** The phone's address book: three people, two with a number, one with an e-mail address. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The last path segment picks the answer: the contact list, phone rows, or e-mail rows
            // for anything else.
            String kind = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
            MatrixCursor c;
            if (kind.equals("contacts")) {
                // The third contact has its phone flag at 0, and it is the only one given an
                // e-mail row below.
                c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                c.addRow(new Object[]{"1", "Ben Cole", 1});
                c.addRow(new Object[]{"2", "Cara Dunn", 1});
                c.addRow(new Object[]{"3", "Dev Eames", 0});
            } else if (kind.equals("phones")) {
                c = new MatrixCursor(new String[]{"data1", "data4"});
                // The first selection argument is the contact id, appended to build numbers for
                // each contact. For id 2, data1 becomes "07700 900002" and data4 becomes
                // "+447700900002".
                c.addRow(new Object[]{"07700 90000" + args[0], "+44770090000" + args[0]});
            } else {
                c = new MatrixCursor(new String[]{"data1"});
                // Only contact 3 has an e-mail address; any other id gets an empty cursor.
                if (args[0].equals("3")) c.addRow(new Object[]{"dev@example.com"});
            }
            return c;
        }

        /**
         * Only query is used by the test, so the other overrides return inert values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inviteSendsOneSmsToTheChosenNumbers() throws Exception {
        // The stub is registered and the permission granted before the tab opens, so the invite
        // screen's reads reach the stub.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        click("Invite staff");
        waitFor(() -> find("Cara Dunn") != null);
        ((CheckBox) find("Ben Cole")).performClick();
        ((CheckBox) find("Cara Dunn")).performClick();
        main.findViewById(R.id.done_button).performClick();
        Intent sms = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The data4 numbers of contacts 1 and 2 are joined by a semicolon into one sms: URI.
        assertEquals("sms:+447700900001;+447700900002", sms.getDataString());
        // The message body is expected to end with the app's package name.
        assertTrue(sms.getStringExtra("sms_body").endsWith(main.getPackageName()));
    }
}
