/*
 * Holds a contact name and an int flag named for whether that name already exists, through plain
 * getters and setters with no checks.
 */
package com.bririvel.smartspeaker;

public class ContactList {

    private String contactName;
    private int nameAlreadyExists;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getNameAlreadyExists() {
        return nameAlreadyExists;
    }

    public void setNameAlreadyExists(int nameAlreadyExists) {
        this.nameAlreadyExists = nameAlreadyExists;
    }
}
