/*
 * Stores the app's settings in one private preference file: a remember-contacts flag, six contact
 * name strings, a first-time config string, and two lists saved as JSON arrays, contacts keyed by
 * device name and security passwords keyed by MAC ID. Each list setter serializes a whole map into
 * one string, and its getter parses that string back into a LinkedHashMap in array order.
 * Everything else is a direct put or get under a fixed key. The only instance method,
 * getSharedPreference, is reached through getInstance.
 */
package com.bririvel.smartspeaker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bririvel.smartspeaker.ContactList;
import com.bririvel.smartspeaker.PasswordSecurityList;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Static helpers over the single preference file "BRIRIVEL". Every write uses commit(), which
 * writes synchronously; its result is ignored throughout.
 */
public class SharedPreferenceUtils {

    /**
     * Name of the preference file every static helper reads and writes; clearSP wipes all keys in
     * it.
     */
    private static final String APP_PREF = "BRIRIVEL";

    /**
     * Created on the first getInstance call and reused after; only getSharedPreference needs an
     * instance.
     */
    private static SharedPreferenceUtils instance = null;

    //<editor-fold desc="Shared preferences storage">
    public static final String REMEMBERCONTACTS = "REMEMBERCONTACTS";
    /**
     * REMEMBERCONFIG holds the string from setFirstTimeConfig; REMEMBERPASSWORD holds the JSON
     * array of macID/securityPassword objects.
     */
    public static final String REMEMBERCONFIG = "REMEMBERCONFIG";
    public static final String REMEMBERPASSWORD = "REMEMBERPASSWORD";
    /**
     * Holds the JSON array of deviceName/contactName/nameAlreadyExists objects written by
     * setContactsList.
     */
    public static final String REMEMBERCONTACTSLIST = "REMEMBERCONTACTSLIST";
    /**
     * CONTACTINT1 to CONTACTINT6 each hold one contact name string, read back as "" when never
     * written.
     */
    public static final String CONTACTINT1 = "CONTACTINT1";
    public static final String CONTACTINT2 = "CONTACTINT2";
    public static final String CONTACTINT3 = "CONTACTINT3";
    public static final String CONTACTINT4 = "CONTACTINT4";
    public static final String CONTACTINT5 = "CONTACTINT5";
    public static final String CONTACTINT6 = "CONTACTINT6";


    //</editor-fold>

    private SharedPreferenceUtils() {

    }

    /**
     * Returns the same object on every call after the first.
     */
    public static SharedPreferenceUtils getInstance() {
        if (instance == null) {
            instance = new SharedPreferenceUtils();
        }

        return instance;
    }

    /**
     * A null remember fails when unboxed for putBoolean, so nothing is stored.
     */
    public static void setContacts(final Context context, final Boolean remember)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putBoolean(REMEMBERCONTACTS, remember)
                .commit();
    }
    /**
     * setInt1 to setInt6 and getInt1 to getInt6 pair up by number, each over its own CONTACTINT
     * key, so writing one slot never touches another.
     */
    public static void setInt1(final Context context, final String contactName)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(CONTACTINT1, contactName)
                .commit();
    }
    public static String getInt1(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(CONTACTINT1, "");
    }
    public static void setInt2(final Context context, final String contactName)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(CONTACTINT2, contactName)
                .commit();
    }
    public static String getInt2(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(CONTACTINT2, "");
    }
    public static void setInt3(final Context context, final String contactName)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(CONTACTINT3, contactName)
                .commit();
    }
    public static String getInt3(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(CONTACTINT3, "");
    }
    public static void setInt4(final Context context, final String contactName)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(CONTACTINT4, contactName)
                .commit();
    }
    public static String getInt4(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(CONTACTINT4, "");
    }
    public static void setInt5(final Context context, final String contactName)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(CONTACTINT5, contactName)
                .commit();
    }
    public static String getInt5(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(CONTACTINT5, "");
    }
    public static void setInt6(final Context context, final String contactName)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(CONTACTINT6, contactName)
                .commit();
    }
    public static String getInt6(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(CONTACTINT6, "");
    }
    /**
     * Returns false when the flag was never stored or after clearSP.
     */
    public static Boolean getContacts(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getBoolean(REMEMBERCONTACTS, false);
    }


    /**
     * Rebuilds the map from the stored JSON array, keyed by deviceName, in the order the objects
     * appear in the array.
     */
    public static LinkedHashMap<String, ContactList> getContactList(final Context context){
        LinkedHashMap<String, ContactList> contactListMap = new LinkedHashMap<>();
        try {
            // When nothing is stored, the default "" makes the JSONArray constructor throw; the
            // catch swallows it and the method returns an empty map.
            String contactStr = context.getSharedPreferences(APP_PREF, MODE_PRIVATE).getString(REMEMBERCONTACTSLIST, "");
            JSONArray jsonarray = new JSONArray(contactStr);
            for(int i=0; i< jsonarray.length(); i++){
                ContactList contactList = new ContactList();
                JSONObject jsonObject =  jsonarray.getJSONObject(i);
                contactList.setContactName(jsonObject.getString("contactName"));
                // A missing field or a non-integer nameAlreadyExists throws here, and the caught
                // exception leaves only the entries parsed before this one.
                contactList.setNameAlreadyExists(jsonObject.getInt("nameAlreadyExists"));
                // A repeated deviceName keeps the later object's values but stays at the position
                // where it was first inserted.
                contactListMap.put(jsonObject.getString("deviceName"),contactList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactListMap;
    }

    /**
     * Replaces the whole stored list, in the order of the map passed in (AddingContactActivity
     * reads the names back by position).
     */
    public static void setContactsList(final Context context, LinkedHashMap<String, ContactList> contactListMap ){
        try {
            // Copying into a LinkedHashMap keeps the caller's key order, so array index i matches
            // the i-th map entry.
            HashMap<String, ContactList> map  = new LinkedHashMap<>();
            map.putAll(contactListMap);
            JSONArray jsonArray = new JSONArray();
            for (String key : map.keySet()) {
                JSONObject json = new JSONObject();
                json.put("deviceName",key);
                json.put("contactName", map.get(key).getContactName());
                json.put("nameAlreadyExists", map.get(key).getNameAlreadyExists());
                jsonArray.put(json);
            }
            Log.d("DevContacts","shared pref --- "+jsonArray.toString());
            // Overwrites the whole previous list; if building the array throws JSONException, the
            // empty catch skips this write and the stored list stays as it was.
            context.getSharedPreferences(APP_PREF, MODE_PRIVATE).edit().putString(REMEMBERCONTACTSLIST, jsonArray.toString()).commit();
        }
        catch (JSONException e) {

        }
    }

    /**
     * Parses like getContactList but keys entries by macID; an empty or unparsable stored string
     * gives an empty map, and a bad entry stops parsing with earlier entries kept.
     */
    public static LinkedHashMap<String, PasswordSecurityList> getSecurityPasswordList(final Context context){
        LinkedHashMap<String, PasswordSecurityList> securityPasswordListMap = new LinkedHashMap<>();
        try {
            String passwordStr = context.getSharedPreferences(APP_PREF, MODE_PRIVATE).getString(REMEMBERPASSWORD, "");
            JSONArray jsonarray = new JSONArray(passwordStr);
            for(int i=0; i< jsonarray.length(); i++){
                PasswordSecurityList passwordList = new PasswordSecurityList();
                JSONObject jsonObject =  jsonarray.getJSONObject(i);
                passwordList.setMacID(jsonObject.getString("macID"));
                passwordList.setSecurityPassword(jsonObject.getString("securityPassword"));
                securityPasswordListMap.put(jsonObject.getString("macID"),passwordList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return securityPasswordListMap;
    }

    public static void setSecurityPasswordList(final Context context, LinkedHashMap<String, PasswordSecurityList> securityPasswordListMap ){
        try {
            // A plain HashMap copy means the stored array follows hash order rather than the
            // caller's order.
            HashMap<String, PasswordSecurityList> map  = new HashMap<>();
            map.putAll(securityPasswordListMap);
            JSONArray jsonArray = new JSONArray();
            for (String key : map.keySet()) {
                JSONObject json = new JSONObject();
                // Only each value's macID is written, not the map key, so an entry stored under
                // key "A" whose macID is "B" comes back from getSecurityPasswordList under "B".
                json.put("macID",map.get(key).getMacID());
                json.put("securityPassword", map.get(key).getSecurityPassword());
                jsonArray.put(json);
            }
            // Logs only the entry count, so passwords stay out of the log.
            Log.d("DevContacts","shared pref --- "+jsonArray.length()+" entries");
            context.getSharedPreferences(APP_PREF, MODE_PRIVATE).edit().putString(REMEMBERPASSWORD, jsonArray.toString()).commit();
        }
        catch (JSONException e) {

        }
    }

    /**
     * Opens any named preference file, not just "BRIRIVEL".
     */
    public SharedPreferences getSharedPreference(final Context c, final String pref) {
        // Opens whichever file name is passed; MODE_PRIVATE limits it to this app.
        return c.getSharedPreferences(pref, MODE_PRIVATE);
    }

    /**
     * Removes every key in "BRIRIVEL", including contacts, passwords, the config string and the
     * CONTACTINT values.
     */
    public static void clearSP(final Context c) {
        // After this, string getters return "", getContacts returns false and both list getters
        // return empty maps.
        c.getSharedPreferences(APP_PREF, MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Stores the config string as given; getFirstTimeConfig returns "" if it was never set or was
     * cleared.
     */
    public static void setFirstTimeConfig(final Context context, final String config)
    {
        context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .edit()
                .putString(REMEMBERCONFIG, config)
                .commit();
    }

    public static String getFirstTimeConfig(final Context context)
    {
        return context.getSharedPreferences(APP_PREF, MODE_PRIVATE)
                .getString(REMEMBERCONFIG, "");
    }

}
