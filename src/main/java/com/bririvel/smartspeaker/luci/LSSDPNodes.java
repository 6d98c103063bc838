/*
 * Holds one speaker as a value object. Identity fields are fixed at construction from an
 * announcement, and mutable fields are filled in later by LUCI replies. The constructor derives
 * the IP text from the address and normalizes the USN and MAC id. The other getters and setters
 * only pass values through, and the mutable fields stay null until a reply sets them.
 */
package com.bririvel.smartspeaker.luci;

import java.net.InetAddress;

/**
 * A discovered speaker: what its announcement said plus what its LUCI replies set (pass key and
 * value from 242, DECT status from 237, Alexa token from 208).
 */
public class LSSDPNodes {
    private final InetAddress nodeAddress;
    private final String IP;
    private final String friendlyname;
    private final String deviceState;
    private final String USN;
    private final String firstNotification;
    private final String macID;
    private final String gCastVerision;
    /**
     * Set from a 242 reply of the form digits:text: passKeyValue takes the digits, and passValue
     * takes the trimmed rest.
     */
    private String passKeyValue;
    private String passValue;
    /**
     * Raw 237 reply text, one of 3:0 to 3:6 or 2:0.
     */
    private String status;
    /**
     * Boxed Booleans stay null until a 237 reply arrives; null here means unknown, which is not
     * the same as false.
     */
    private Boolean registered;
    private Boolean linkedStatus;
    private String alexaRefreshToken;

    /**
     * The MAC id keeps only its last six characters (separators dropped), the same key setup takes
     * from the end of the speaker's hotspot SSID.
     */
    public LSSDPNodes(InetAddress nodeAddress, String friendlyname, String deviceState, String USN,
                      String firstNotification, String macID, String gCastVerision) {
        this.nodeAddress = nodeAddress;
        this.IP = nodeAddress.getHostAddress();
        this.friendlyname = friendlyname;
        this.deviceState = deviceState;
        // A null USN is stored as empty text.
        this.USN = USN == null ? "" : USN;
        this.firstNotification = firstNotification;
        // Colons and hyphens are removed, so 00:11:22:A1:B2:C3 becomes 001122A1B2C3, and then only
        // the last six characters, A1B2C3, are kept. Six characters or fewer stay whole, and null
        // gives empty text.
        String mac = macID == null ? "" : macID.replace(":", "").replace("-", "");
        this.macID = mac.length() > 6 ? mac.substring(mac.length() - 6) : mac;
        this.gCastVerision = gCastVerision;
    }

    public InetAddress getNodeAddress() {
        return nodeAddress;
    }

    public String getIP() {
        return IP;
    }

    public String getFriendlyname() {
        return friendlyname;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public String getUSN() {
        return USN;
    }

    public String getFirstNotification() {
        return firstNotification;
    }

    public String getMacID() {
        return macID;
    }

    public String getgCastVerision() {
        return gCastVerision;
    }

    public String getPassKeyValue() {
        return passKeyValue;
    }

    public void setPassKeyValue(String passKeyValue) {
        this.passKeyValue = passKeyValue;
    }

    public String getPassValue() {
        return passValue;
    }

    public void setPassValue(String passValue) {
        this.passValue = passValue;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public Boolean getLinkedStatus() {
        return linkedStatus;
    }

    public void setLinkedStatus(Boolean linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public String getAlexaRefreshToken() {
        return alexaRefreshToken;
    }

    public void setAlexaRefreshToken(String alexaRefreshToken) {
        this.alexaRefreshToken = alexaRefreshToken;
    }
}
