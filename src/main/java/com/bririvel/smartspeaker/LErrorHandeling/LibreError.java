/*
 * Immutable value holding a speaker IP, a message text and a numeric code, all fixed at
 * construction. DeviceDiscoveryActivity's toast uses only the message.
 */
package com.bririvel.smartspeaker.LErrorHandeling;

/** An error posted on the bus; DeviceDiscoveryActivity shows its message as a toast. */
public class LibreError {
    private final String ipAddress;
    private final String errorMessage;
    private final int errorCode;

    public LibreError(String ipAddress, String errorMessage, int errorCode) {
        this.ipAddress = ipAddress;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
