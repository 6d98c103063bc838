/*
 * A process-wide singleton that carries setup data between screens. It holds the chosen network's
 * name, password and security, the speaker's scan list with each SSID's security, and names and
 * lists of setup speakers. Values stay until overwritten or cleared, so later screens read what
 * earlier ones stored.
 */
package com.bririvel.smartspeaker.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** Setup data shared by the speaker setup screens: the chosen network and the speaker's scan list. */
public class WifiConnection {
    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls share one instance.
     */
    private static WifiConnection wifiConnection;

    /**
     * Public, so it can be set to null directly; getPreviousSSID reports that as "".
     */
    public String mPreviousSSID = "";
    private String mainSSID = "";
    private String mainSSIDPwd = "";
    private String mainSSIDSec = "";
    private String keyIndexForWEP;
    private boolean mSACDevicePostDone = false;
    /**
     * LinkedHashMap keeps the scan order, and putting an SSID again replaces its security but
     * keeps its first position.
     */
    private final LinkedHashMap<String, String> wifiScanResultSecurity = new LinkedHashMap<>();
    private final HashMap<String, String> ssidDeviceNameSAC = new HashMap<>();
    private final ArrayList<String> sacDevices = new ArrayList<>();

    private WifiConnection() {
    }

    public static synchronized WifiConnection getInstance() {
        if (wifiConnection == null) {
            wifiConnection = new WifiConnection();
        }
        return wifiConnection;
    }

    public String getPreviousSSID() {
        return mPreviousSSID == null ? "" : mPreviousSSID;
    }

    public String getMainSSID() {
        return mainSSID;
    }

    public void setMainSSID(String mainSSID) {
        this.mainSSID = mainSSID;
    }

    public String getMainSSIDPwd() {
        return mainSSIDPwd;
    }

    public void setMainSSIDPwd(String mainSSIDPwd) {
        this.mainSSIDPwd = mainSSIDPwd;
    }

    public String getMainSSIDSec() {
        return mainSSIDSec;
    }

    public void setMainSSIDSec(String mainSSIDSec) {
        // Null is stored as "", so getMainSSIDSec never returns null after this setter.
        this.mainSSIDSec = mainSSIDSec == null ? "" : mainSSIDSec;
    }

    public String getKeyIndexForWEP() {
        return keyIndexForWEP;
    }

    public void setKeyIndexForWEP(String keyIndexForWEP) {
        this.keyIndexForWEP = keyIndexForWEP;
    }

    public void setmSACDevicePostDone(boolean mSACDevicePostDone) {
        this.mSACDevicePostDone = mSACDevicePostDone;
    }

    public void putWifiScanResultSecurity(String ssid, String security) {
        wifiScanResultSecurity.put(ssid, security);
    }

    public String getWifiScanResutSecurity(String ssid) {
        // Returns null for an SSID that was never put, or for one that was put with a null value.
        return wifiScanResultSecurity.get(ssid);
    }

    public void clearWifiScanResult() {
        wifiScanResultSecurity.clear();
    }

    /** The scanned SSIDs in the order they were put, without empty names. */
    public ArrayList<String> getFilteredSSIDsArrayList() {
        // For example, keys "Home", "  " and "Office" give ["Home", "Office"].
        ArrayList<String> list = new ArrayList<>();
        for (String ssid : wifiScanResultSecurity.keySet()) {
            if (ssid != null && !ssid.trim().isEmpty()) {
                list.add(ssid);
            }
        }
        return list;
    }

    public void putssidDeviceNameSAC(String ssid, String deviceName) {
        ssidDeviceNameSAC.put(ssid, deviceName);
    }

    public String getssidDeviceNameSAC(String ssid) {
        return ssidDeviceNameSAC.get(ssid);
    }

    public void addSacDevices(String device) {
        sacDevices.add(device);
    }

    public String[] getAllSacDevice() {
        // Returns a new array, so changing it does not change sacDevices.
        return sacDevices.toArray(new String[0]);
    }

    /** Maps a security text (scan result or network type item) to what the speaker takes. */
    public String getSSIDForSending(String securityText) {
        // Checks run in order: WEP first, then empty, NONE or OPEN, and anything else counts as
        // PSK. For example, "[WPA2-PSK-CCMP]" and "EAP" give PSK, "wep" gives WEP, and "Open" or
        // "" gives NONE.
        if (securityText == null) {
            return "NONE";
        }
        String security = securityText.trim().toUpperCase();
        if (security.contains("WEP")) {
            return "WEP";
        }
        if (security.isEmpty() || security.contains("NONE") || security.contains("OPEN")) {
            return "NONE";
        }
        return "PSK";
    }
}
