/*
 * Plain holder pairing a MAC ID string with a security password string; both fields stay null
 * until their setters run.
 */
package com.bririvel.smartspeaker;

public class PasswordSecurityList {
    private String macID;
    private String securityPassword;

    public String getMacID() {
        return macID;
    }

    public void setMacID(String macID) {
        this.macID = macID;
    }

    public String getSecurityPassword() {
        return securityPassword;
    }

    public void setSecurityPassword(String securityPassword) {
        this.securityPassword = securityPassword;
    }
}
