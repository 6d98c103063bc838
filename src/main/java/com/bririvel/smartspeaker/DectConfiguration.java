/*
 * A plain holder of four values with getters and setters and no logic.
 */
package com.bririvel.smartspeaker;

/**
 * DECT state of one speaker as DectHashMap stores it; every field stays null until set.
 */
public class DectConfiguration {
    private String status;
    private String registeredTo;
    /**
     * Boxed Boolean, so null means never set. Unboxing a null getter result into a boolean throws
     * NullPointerException.
     */
    private Boolean linkedStatus;
    private Boolean registered;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRegisteredTo() {
        return registeredTo;
    }

    public void setRegisteredTo(String registeredTo) {
        this.registeredTo = registeredTo;
    }

    public Boolean getLinkedStatus() {
        return linkedStatus;
    }

    public void setLinkedStatus(Boolean linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }
}
