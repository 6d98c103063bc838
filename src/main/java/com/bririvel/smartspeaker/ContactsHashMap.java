/*
 * Keeps one process-wide, insertion-ordered map from string keys to ContactList entries. It is
 * reached through getInstance, which creates the instance on its first call.
 */
package com.bririvel.smartspeaker;

import android.util.Log;

import java.util.LinkedHashMap;

public class ContactsHashMap {

    static ContactsHashMap contactsHashMapInstance;

    private LinkedHashMap<String, ContactList> contactsHashMap = new LinkedHashMap<>();

    private ContactsHashMap() {

    }

    public static ContactsHashMap getInstance() {
        if (contactsHashMapInstance == null) {
            contactsHashMapInstance = new ContactsHashMap();
        }
        return contactsHashMapInstance;
    }

    public void addContacts(String key, ContactList value) {
        Log.d("Contacts", "adding to hashmap");
        // A key that is already present has its value replaced but keeps its original place in the
        // iteration order.
        contactsHashMap.put(key, value);
    }

    public int getCount() {
        return contactsHashMap.size();
    }

    /**
     * Returns the live map, not a copy, so changes a caller makes show up here.
     */
    public LinkedHashMap getHashmap() {
        return contactsHashMap;
    }

    public String getContactName(String key) {

        try {
            // For a key that is absent, get returns null, the resulting NullPointerException is
            // caught below, and null is returned.
            if (contactsHashMap != null && contactsHashMap.get(key).getContactName() != null) {
                Log.d("Dect", "get status return value");
                return contactsHashMap.get(key).getContactName();
            } else {
                Log.d("Dect", "get status return null");
                return null;
            }
        } catch (Exception e) {
            Log.d("Dect", "get status expection: " + e);
            return null;
        }
    }
}
