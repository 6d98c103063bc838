/*
 * Static helpers that query, insert and delete entries in the device contacts provider through a
 * ContentResolver. Lookups by number go through the PhoneLookup filter URI, and deleteContact
 * relies on getContactID to turn a number into the contact ID used in its delete selection.
 * Insertion builds a three-step batch in which the two data rows point back to the raw contact
 * created first. Most failures are caught and reported by a return value or a printed stack trace
 * instead of being thrown.
 */
package com.bririvel.smartspeaker;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

public class ContactHelper {
    /**
     * Find contacts based on name prefix.
     */
    public static Cursor getContactCursor(ContentResolver cr, String prefix) {
        // Query phone number database for Contacts table.
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // The returned cursor is left open and positioned on its first row; the caller owns it and
        // must close it. If anything throws, the stack trace is printed and whatever cursor was
        // obtained, possibly null, is returned.
        Cursor cursor = null;
        try {
            if (prefix != null && !prefix.equals("")) {
                String name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                String narrow = name + " like ?";
                // The prefix becomes a LIKE pattern, so "Jo" matches names such as "John" and
                // "Joan"; a % or _ typed in the prefix also acts as a wildcard. Passing it as a
                // selection argument keeps quotes in names from breaking the query.
                String[] narrowArgs = {prefix + "%"};
                String sort = name + " ASC";
                cursor = cr.query(Phone.CONTENT_URI, projection, narrow, narrowArgs, sort);
            } else {
                // A null or empty prefix returns every phone row, still sorted by display name.
                String sort = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
                cursor = cr.query(Phone.CONTENT_URI, projection, null, null, sort);
            }
            cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Fetch contact ID based on phone number.
     *
     * @return contact ID if succeed, -1 otherwise
     */
    private static long getContactID(ContentResolver cr, String phoneNumber) {
        // Encoding the number keeps characters such as spaces or slashes from changing the URI
        // path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{PhoneLookup._ID};
        Cursor cursor = null;

        try {
            cursor = cr
                    .query(uri, projection, null, null, null);

            // Only the first match is used when several contacts share the number.
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(PhoneLookup._ID);
                return cursor.getLong(idIndex);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return -1;
    }

    /**
     * Insert contact to Contacts database.
     * Here we assume the phone number is "MOBILE" type.
     * CommonDataKinds.Phone.TYPE.
     */
    public static boolean insertContact(ContentResolver cr, String name,
                                        String phoneNumber) {
        ArrayList<ContentProviderOperation> contactOperation = new ArrayList<ContentProviderOperation>();
        // Index of the raw-contact insert within the batch, here 0; the back references below use
        // it so the name and phone rows receive the new raw contact's ID.
        int contactIndex = contactOperation.size();
        // Null account type and name create the raw contact without an account.
        contactOperation.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());

        contactOperation
                .add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID,
                                contactIndex)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                CommonDataKinds.StructuredName.GIVEN_NAME, name)
                        .build());
        contactOperation
                .add(ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID,
                                contactIndex)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(CommonDataKinds.Phone.TYPE,
                                CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());

        try {
            // Any exception from the batch, not only provider errors, is reported as false.
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperation);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Remove a specific contact from Contacts database.
     */
    public static void deleteContact(ContentResolver cr, String phoneNumber) {
        ArrayList<ContentProviderOperation> contactOperation = new ArrayList<ContentProviderOperation>();
        String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
        // When no contact has the number, getContactID yields -1, and that value is used as the
        // selection argument.
        String[] params = new String[]{String.valueOf(getContactID(cr, phoneNumber))};

        contactOperation.add(ContentProviderOperation
                .newDelete(RawContacts.CONTENT_URI)
                .withSelection(where, params).build());

        try {
            // Only RemoteException and OperationApplicationException are caught, and the method
            // reports no result either way.
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperation);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteContactNew(Context activity, String deletedNumber, String key) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(deletedNumber));
        ContentResolver resolver = activity.getContentResolver();
        Cursor cur = resolver.query(uri, null, null, null, null);
        try {
            // Walks every contact that matches the number and deletes only the first whose display
            // name equals key, ignoring case, returning true at once.
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).equalsIgnoreCase(key)) {
                        String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                        // Deleting through the lookup URI removes the whole aggregated contact
                        // rather than a single phone row.
                        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        activity.getContentResolver().delete(lookupUri, null, null);
                        return true;
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            System.out.println(e.getStackTrace());
        } finally {
            // Closes the cursor after the early return as well as after a caught exception.
            cur.close();
        }
        return false;
    }

    public static boolean searchContactsByName(ContentResolver resolver, String contactName) {

        // The filter URI matches names loosely, so the loop still requires an exact
        // case-insensitive match; for "Ann", a contact named "Anna" may be returned but is
        // skipped.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(contactName));

        Cursor cur = resolver.query(uri, null, null, null, null);
        while (cur.moveToNext()) {
            String id = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts._ID));

            String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            String name = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Log.d("ContactHelper", "search: " + id + " key: " + lookupKey + " name: " + name);
            if (name.equalsIgnoreCase(contactName)) {
                // The cursor is closed on both the match path and the no-match path.
                cur.close();
                return true;
            }


        }

        cur.close();
        return false;
    }
}
