/*
 * Keeps one shared store, built on the first getInstance call, that maps a MAC ID key to its
 * PasswordSecurityList in insertion order; the lookups return null when the key is missing or the
 * field is unset.
 */
package com.bririvel.smartspeaker;

import android.util.Log;

import java.util.LinkedHashMap;

public class PasswordSecurityHashMap {
    private LinkedHashMap<String, PasswordSecurityList> passwordHashMap;
    static PasswordSecurityHashMap passwordSecurityHashMap;

    private PasswordSecurityHashMap(){
       passwordHashMap = new LinkedHashMap<>();
    }

    /**
     * Lazily builds the single instance; every later call returns it, so all callers share one
     * map.
     */
    public static PasswordSecurityHashMap getInstance(){
        if(passwordSecurityHashMap == null){
            passwordSecurityHashMap = new PasswordSecurityHashMap();
        }
        return passwordSecurityHashMap;
    }

    public void addSecurityPassword(String macID, PasswordSecurityList passwordSecurityList){
        Log.d("Contacts", "adding to hashmap");
        // A repeated macID replaces the earlier entry but keeps its original position in iteration
        // order.
        passwordHashMap.put(macID, passwordSecurityList);
    }

    public int getCount() {
        return passwordHashMap.size();
    }

    public LinkedHashMap getHashmap() {
        return passwordHashMap;
    }

    public String getSecurityPassword(String macID) {
        try {
            // An unknown macID makes get return null, so the chained call throws
            // NullPointerException, which the catch turns into a null result.
            if (passwordHashMap != null && passwordHashMap.get(macID).getSecurityPassword() != null) {
                Log.d("Dect", "get status return value");
                return passwordHashMap.get(macID).getSecurityPassword();
            }
            Log.d("Dect", "get status return null");
            return null;
        } catch (Exception e){
            Log.d("Dect", "get status expection: " + e);
            return null;
        }
    }

    public String getMacID(String macID) {
        try {
            if (passwordHashMap != null && passwordHashMap.get(macID).getMacID() != null) {
                Log.d("Dect", "get status return value");
                return passwordHashMap.get(macID).getMacID();
            }
            Log.d("Dect", "get status return null");
            return null;
        } catch (Exception e){
            Log.d("Dect", "get status expection: " + e);
            return null;
        }
    }
}
