/*
 * Reads the device address book on a worker thread into two invite lists: one of names with phone
 * numbers and one of names with emails. On the UI thread it hands both lists to the owning
 * ContactsFragment and asks it to refresh. Tasks are created only through start, which runs each
 * one on the default executor.
 */
package com.fenvaza.mallcomm.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Pair;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.contacts.Contact;
import com.fenvaza.mallcomm.contacts.ContactsFragment;
import com.fenvaza.mallcomm.contacts.ContactsFragment.InviteMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LoadContactsTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * Filled on the worker thread and read only in onPostExecute, which runs after doInBackground
     * finishes.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private ArrayList<Contact> emails = new ArrayList<>();
    private ContactsFragment owner;

    private LoadContactsTask(ContactsFragment owner) {
        this.owner = owner;
    }

    public static void start(ContactsFragment owner) {
        new LoadContactsTask(owner).execute(new String[0]);
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        String[] dataArray;
        String phoneNumber;
        // When getActivity() is null no query runs. Both lists stay empty and are still delivered, because
        // doInBackground always returns true.
        ContentResolver resolver = owner.getActivity() != null ? owner.getActivity().getContentResolver() : null;
        Cursor cur = null;
        if (resolver != null) {
            cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name", "has_phone_number"}, null, null, null);
        }
        // A cursor with no rows is treated like no cursor, and both lists stay empty.
        if (cur != null && cur.getCount() > 0) {
            Logger.debug("CONTACT", "curCount: " + cur.getCount());
            // Duplicates are found per name and number pair across all contacts. Two contacts with
            // the same name and number therefore give one entry.
            Set<Pair<String, String>> phoneContactNumbers = new HashSet<>();
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex("_id"));
                String name = cur.getString(cur.getColumnIndex("display_name"));
                if (cur.getInt(cur.getColumnIndex("has_phone_number")) > 0) {
                    // From API 16 the normalized number column is read first. The number as
                    // entered is used when the normalized one is null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        dataArray = new String[]{"data1", "data4"};
                    } else {
                        dataArray = new String[]{"data1"};
                    }
                    Cursor pCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, dataArray, "contact_id = ?", new String[]{id}, null);
                    while (pCur != null && pCur.moveToNext()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            phoneNumber = pCur.getString(pCur.getColumnIndex("data4"));
                        } else {
                            phoneNumber = null;
                        }
                        if (phoneNumber == null) {
                            phoneNumber = pCur.getString(pCur.getColumnIndex("data1"));
                        }
                        Pair<String, String> entry = new Pair<>(name, phoneNumber);
                        if (!phoneContactNumbers.contains(entry)) {
                            phoneContactNumbers.add(entry);
                            contacts.add(new Contact(name, phoneNumber, InviteMode.NUMBER));
                        }
                    }
                    if (pCur != null) {
                        pCur.close();
                    }
                }
                // Emails are read for every contact, whether or not it has a phone number, with
                // all columns and no deduplication.
                Cursor emailCur = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[]{id}, null);
                while (emailCur != null && emailCur.moveToNext()) {
                    String email = emailCur.getString(emailCur.getColumnIndex("data1"));
                    emails.add(new Contact(name, email, InviteMode.EMAIL));
                }
                if (emailCur != null) {
                    emailCur.close();
                }
            }
            // Each phone and email cursor is closed inside the loop, so at most one of each is
            // open per contact.
            cur.close();
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // The new lists replace the fragment's previous ones rather than being merged with them.
        if (result.booleanValue()) {
            owner.phoneContacts = contacts;
            owner.emailContacts = emails;
            owner.refreshList();
        }
    }
}
