/*
 * Keeps one shared, lazily created registry that maps device ids to DectConfiguration objects.
 * Callers store entries with addDectDevice and read single fields back by id through four getters,
 * each of which catches any exception. The text getters return null for an unknown id or a null
 * field, linked status falls back to true, and registration status falls back to false.
 */
package com.bririvel.smartspeaker;

import android.util.Log;

import java.util.LinkedHashMap;

public class DectHashMap {
    static DectHashMap dectHashMapInstance;

    private DectHashMap(){
    }
    /**
     * Creates the instance on the first call, and every later call returns that same object, so
     * all callers share one map.
     */
    public static DectHashMap getInstance(){
        if(dectHashMapInstance==null)
            dectHashMapInstance=new DectHashMap();
        return dectHashMapInstance;
    }
    /**
     * Insertion-ordered; putting an id that is already present replaces its configuration but
     * keeps its original position.
     */
    private LinkedHashMap<String, DectConfiguration> dectHashmap = new LinkedHashMap<String, DectConfiguration>();

    public void addDectDevice(String deviceId, DectConfiguration dectConfiguration) {
        Log.d("Dect", "adding to hashmap");
        // A duplicate deviceId overwrites the earlier configuration.
        dectHashmap.put(deviceId, dectConfiguration);
    }

    public String getStatus(String deviceId) {
        String status = null;
        try {
            // For an unknown id, get returns null and the chained getStatus call throws a
            // NullPointerException, which the catch below turns into a null result.
            if (dectHashmap != null && dectHashmap.get(deviceId).getStatus() != null) {
                status = dectHashmap.get(deviceId).getStatus();
                Log.d("Dect", "get status return value");
                return status;
            } else {
                Log.d("Dect", "get status return null");
                return null;
            }
        } catch (Exception e) {
            Log.d("Dect", "get status expection: " + e);
            return null;
        }
    }


    public String getRegisteredTo(String deviceId) {
        String registeredTo = null;
        try {
            // An unknown id ends the same way as in getStatus: the exception is caught and null is
            // returned.
            if (dectHashmap != null && dectHashmap.get(deviceId).getRegisteredTo() != null) {
                registeredTo = dectHashmap.get(deviceId).getRegisteredTo();
                Log.d("Dect", "get status return value");
                return registeredTo;
            } else {
                Log.d("Dect", "get status return null");
                return null;
            }
        } catch (Exception e) {
            Log.d("Dect", "get status expection: " + e);
            return null;
        }
    }


    public Boolean getLinkedStatus(String deviceId) {
        // This true value is returned when the id is unknown, when its linked status is null, or
        // when the lookup throws.
        Boolean linkedStatus = true;
        try {
            if (dectHashmap != null && dectHashmap.get(deviceId).getLinkedStatus() != null) {
                linkedStatus = dectHashmap.get(deviceId).getLinkedStatus();
                Log.d("Dect", "get getLinkedStatus return value");
                return linkedStatus;
            } else {
                Log.d("Dect", "get getLinkedStatus return null");
                return linkedStatus;
            }
        } catch (Exception e) {
            Log.d("Dect", "get getLinkedStatus expection: " + e);
            return linkedStatus;
        }
    }


    public Boolean getRegistrationStatus(String deviceId) {
        // This false value is returned for an unknown id, a null flag, or any exception.
        Boolean registrationStatus = false;
        try {
            if (dectHashmap != null && dectHashmap.get(deviceId).getRegistered() != null) {
                registrationStatus = dectHashmap.get(deviceId).getRegistered();
                Log.d("Dect", "get getRegistered status return value");
                return registrationStatus;
            } else {
                Log.d("Dect", "get getRegistered status return null");
                return registrationStatus;
            }
        } catch (Exception e) {
            Log.d("Dect", "get getRegistered status expection: " + e);
            return registrationStatus;
        }
    }


}
