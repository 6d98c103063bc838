/*
 * Runs a screen where the user gives names to six numbered contact slots and saves each slot with
 * its own button. A save first checks that the name differs from the other five fields and is not
 * already in the phone's contacts. It then deletes the slot's previous phone contact, inserts the
 * new name under a fixed number string for that slot, stores the name in SharedPreferences, and
 * may send command 239 to the speaker at the IP address passed in the intent. Each oldContactName
 * field holds the slot's last stored name; it is loaded by displayContacts and reloaded after
 * every save attempt, and it decides whether a save is an add, a rename or a delete.
 */
package com.bririvel.smartspeaker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

/**
 * Acts as the click listener for the six save buttons and the back button, and as a device
 * interaction listener registered in onCreate whose four callbacks are all empty.
 */
public class AddingContactNew  extends DeviceDiscoveryActivity implements View.OnClickListener, LibreDeviceInteractionListner {

    /**
     * Request code for the READ_CONTACTS prompt; onRequestPermissionsResult does not check which
     * code came back, so this and the write code get the same handling.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private EditText contactName1;
    private EditText contactName2;
    private EditText contactName3;
    private EditText contactName4;
    private EditText contactName5;
    private Button saveInt1;
    private Button saveInt2;
    private Button saveInt3;
    private Button saveInt4;
    private Button saveInt5;
    private ImageButton back;
    /**
     * Speaker address read from the intent in onCreate; a new LUCIControl is built from it on
     * every save, and it stays null if the extra was missing.
     */
    private String ipAddress;
    /**
     * Request code for the WRITE_CONTACTS prompt raised by any save button; the grant result does
     * not trigger a save, so the user must tap the button again after granting.
     */
    private int PERMISSION_REQUEST_CODE_WRITE_CONTACTS  = 2;
    /**
     * The oldContactName fields hold the name last stored for each slot, never null once
     * displayContacts has run, because they come from the field text.
     */
    private String oldContactName1;
    private String oldContactName2;
    private String oldContactName3;
    private String oldContactName4;
    private String oldContactName5;
    /**
     * Slot six follows exactly the same pattern as slots one to five, with its own field, button
     * and stored name.
     */
    private Button saveInt6;
    private EditText contactName6;
    private String oldContactName6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define every id looked up below, or findViewById returns null and the
        // setOnClickListener calls that follow throw.
        setContentView(R.layout.adding_contact_new);

        if(getIntent() != null)
        {
            // The extra "current_ipaddress" is required for device commands; without it ipAddress
            // stays null and is still passed to LUCIControl.
            ipAddress =getIntent().getStringExtra("current_ipaddress");
            Log.d("AddingContactNew", "ipaddress: "+ipAddress);
        }

        // Field N is bound to layout id contactName(N-1): contactName1 uses R.id.contactName with
        // no suffix, and contactName6 uses R.id.contactName5.
        contactName1 = findViewById(R.id.contactName);
        contactName2 = findViewById(R.id.contactName1);
        contactName3 = findViewById(R.id.contactName2);
        contactName4 = findViewById(R.id.contactName3);
        contactName5 = findViewById(R.id.contactName4);
        contactName6 = findViewById(R.id.contactName5);

        // Button ids match their field numbers directly, saveIntN for slot N, unlike the shifted
        // field ids above.
        saveInt1 = findViewById(R.id.saveInt1);
        saveInt2 = findViewById(R.id.saveInt2);
        saveInt3 = findViewById(R.id.saveInt3);
        saveInt4 = findViewById(R.id.saveInt4);
        saveInt5 = findViewById(R.id.saveInt5);
        saveInt6 = findViewById(R.id.saveInt6);

        // All buttons share this activity as listener, and onClick tells them apart by view id.
        saveInt1.setOnClickListener(this);
        saveInt2.setOnClickListener(this);
        saveInt3.setOnClickListener(this);
        saveInt4.setOnClickListener(this);
        saveInt5.setOnClickListener(this);
        saveInt6.setOnClickListener(this);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        // Subscribes this activity to discovery and message events through the parent activity;
        // the overrides at the bottom take no action on them.
        registerForDeviceEvents(this);

        // Asks for READ_CONTACTS up front, but onCreate does not wait for the answer and fills the
        // fields immediately.
        if (!hasPhoneContactsPermission(Manifest.permission.READ_CONTACTS)) {
            requestPermission(Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACTS);
        }

        // This must run before any save, because savingContacts calls equalsIgnoreCase on the
        // oldContactName fields, and they would still be null otherwise.
        displayContacts();
        Log.d("AddingContactNew","int1: "+SharedPreferenceUtils.getInt1(AddingContactNew.this));

    }

    /**
     * Loads the six stored slot names into the fields, then records what each field now shows as
     * the baseline that later saves compare against.
     */
    private void displayContacts() {
        contactName1.setText(SharedPreferenceUtils.getInt1(AddingContactNew.this));
        contactName2.setText(SharedPreferenceUtils.getInt2(AddingContactNew.this));
        contactName3.setText(SharedPreferenceUtils.getInt3(AddingContactNew.this));
        contactName4.setText(SharedPreferenceUtils.getInt4(AddingContactNew.this));
        contactName5.setText(SharedPreferenceUtils.getInt5(AddingContactNew.this));
        contactName6.setText(SharedPreferenceUtils.getInt6(AddingContactNew.this));

        // The baseline is read back from the fields rather than from preferences directly, so each
        // old name is a non-null String, empty when nothing was stored.
        oldContactName1 = contactName1.getText().toString();
        oldContactName2 = contactName2.getText().toString();
        oldContactName3 = contactName3.getText().toString();
        oldContactName4 = contactName4.getText().toString();
        oldContactName5 = contactName5.getText().toString();
        oldContactName6 = contactName6.getText().toString();
    }

    /**
     * Below API 23 (M), permissions are granted at install time, so the method returns true
     * without asking ContextCompat.
     */
    private boolean hasPhoneContactsPermission(String permission) {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * The request is asynchronous; the answer arrives later in onRequestPermissionsResult, not as
     * a return value here.
     */
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android can deliver an empty results array when the permission dialog is interrupted, so
        // the length guard prevents an index error on grantResults[0].
        if (grantResults.length > 0) {

            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.deniedPerm), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every save button follows the same rule: without WRITE_CONTACTS the click only raises
        // the permission prompt, and with it the slot string "int1" to "int6" is passed to
        // savingContacts.
        switch (v.getId()){
            // Slot one: on a device at API 23 or higher without write permission, this click only
            // requests the permission and saves nothing.
            case R.id.saveInt1:
                if (!hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                }
                else {
                    savingContacts("int1");
                }
                break;
            case R.id.saveInt2:
                if (!hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                }
                else {
                    savingContacts("int2");
                }
                break;
            case R.id.saveInt3:
                if (!hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                }
                else {
                    savingContacts("int3");
                }
                break;
            case R.id.saveInt4:
                if (!hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                }
                else {
                    savingContacts("int4");
                }
                break;
            case R.id.saveInt5:
                if (!hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                }
                else {
                    savingContacts("int5");
                }
                break;
            case R.id.saveInt6:
                if (!hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                }
                else {
                    savingContacts("int6");
                }
                break;
            // Back closes the screen without saving, so edits not yet saved are lost.
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Handles one slot, chosen by the string "int1" to "int6" compared without regard to case.
     * Checks run in order: a duplicate among the fields, then an existing phone contact, then
     * whether the name changed from the slot's old value. If it did not change, nothing is
     * written. In every case the old value is reloaded from preferences and the keyboard is
     * hidden.
     */
    private void savingContacts(String intnumber) {
        // A fresh LUCIControl is created on each call, even when validation then rejects the save
        // and no command is sent.
        LUCIControl control = new LUCIControl(ipAddress);
        if (intnumber.equalsIgnoreCase("int1")){

            // The duplicate test is case-sensitive and skipped for an empty field. For example,
            // "Ann" in slot one and "ann" in slot three passes, while "Ann" in both shows the
            // diffNames toast and stops the save.
            if (!contactName1.getText().toString().isEmpty() && (contactName1.getText().toString().equals(contactName6.getText().toString()) || contactName1.getText().toString().equals(contactName2.getText().toString()) ||
                contactName1.getText().toString().equals(contactName3.getText().toString()) || contactName1.getText().toString().equals(contactName4.getText().toString()) ||
                contactName1.getText().toString().equals(contactName5.getText().toString()))) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.diffNames), Toast.LENGTH_SHORT).show();
                }
            else if (ContactHelper.searchContactsByName(getContentResolver(),contactName1.getText().toString())){
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.alreadyContactExists), Toast.LENGTH_SHORT).show();
             }
            else if (!oldContactName1.equalsIgnoreCase(contactName1.getText().toString())) {
                // Clearing a named slot: for example, old "Ann" and field "" send "DHS:1", store
                // "" and show the deletedContact toast. The block below then removes the phone
                // contact.
                if (!oldContactName1.isEmpty() && contactName1.getText().toString().equalsIgnoreCase("")) {
                    // Command 239 carries the slot-specific string; it is sent only on clearing,
                    // before any phone contact is touched.
                    control.SendCommand(239,"DHS:1",CommandType.SET);
                    SharedPreferenceUtils.setInt1(AddingContactNew.this, contactName1.getText().toString());
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.deletedContact), Toast.LENGTH_SHORT).show();
                }

                // Inside the outer branch this test is always true. The old contact is removed by
                // slot number string and old name on every change: a rename, a clear, or a first
                // add where the old name is "".
                if (!oldContactName1.equalsIgnoreCase(contactName1.getText().toString())) {
                    ContactHelper.deleteContactNew(AddingContactNew.this, "1111111111", oldContactName1);
                    if (!contactName1.getText().toString().equalsIgnoreCase("")) {
                        // An empty old name means a first-time add, which inserts the contact and
                        // sends "AHS:1" to the speaker. A non-empty old name is a rename, which
                        // inserts the new name but sends no device command.
                        if (oldContactName1.isEmpty()) {

                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                            ContactHelper.insertContact(getContentResolver(), contactName1.getText().toString(), "1111111111");
                            control.SendCommand(239, "AHS:1", CommandType.SET);
                        } else {

                            ContactHelper.insertContact(getContentResolver(), contactName1.getText().toString(), "1111111111");
                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.editedContact), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The new field text, empty after a clear, becomes the stored name for slot
                    // one whatever the path above.
                    SharedPreferenceUtils.setInt1(AddingContactNew.this, contactName1.getText().toString());
                }
                else if (oldContactName1.equalsIgnoreCase("") && !contactName1.getText().toString().isEmpty()){
                    ContactHelper.insertContact(getContentResolver(), contactName1.getText().toString(), "1111111111");
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                    control.SendCommand(239, "AHS:1", CommandType.SET);
                    SharedPreferenceUtils.setInt1(AddingContactNew.this, contactName1.getText().toString());
                }else{
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.cantSaveEmpty), Toast.LENGTH_SHORT).show();
                }
            }
            // Reloading from preferences keeps the baseline equal to what is stored. After a
            // refused save the preferences are unchanged, so the old name stays while the field
            // still shows the rejected text.
            oldContactName1 = SharedPreferenceUtils.getInt1(AddingContactNew.this);
            hideKeyboard(this);

        }
        else if (intnumber.equalsIgnoreCase("int2")){

            // Slot two compares its text with fields one, three, four, five and six, using the
            // same case-sensitive and non-empty rule as slot one.
            if (!contactName2.getText().toString().isEmpty() && (contactName2.getText().toString().equals(contactName6.getText().toString()) || contactName2.getText().toString().equals(contactName1.getText().toString()) ||
                    contactName2.getText().toString().equals(contactName3.getText().toString()) || contactName2.getText().toString().equals(contactName4.getText().toString()) ||
                    contactName2.getText().toString().equals(contactName5.getText().toString()))) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.diffNames), Toast.LENGTH_SHORT).show();
            }
            else if (ContactHelper.searchContactsByName(getContentResolver(),contactName2.getText().toString())){
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.alreadyContactExists), Toast.LENGTH_SHORT).show();
            }
            else if (!oldContactName2.equalsIgnoreCase(contactName2.getText().toString())) {
                if (!oldContactName2.isEmpty() && contactName2.getText().toString().equalsIgnoreCase("")) {
                    // Clearing slot two sends "DHS:2" and stores "" before the phone contact for
                    // the old name is deleted below.
                    control.SendCommand(239,"DHS:2",CommandType.SET);
                    SharedPreferenceUtils.setInt2(AddingContactNew.this, contactName2.getText().toString());
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.deletedContact), Toast.LENGTH_SHORT).show();
                }

                if (!oldContactName2.equalsIgnoreCase(contactName2.getText().toString())) {
                    // Slot two's phone contact is keyed by its own number string together with the
                    // old name, so the delete finds only this slot's entry.
                    ContactHelper.deleteContactNew(AddingContactNew.this, "1111111112",oldContactName2);

                    if (!contactName2.getText().toString().equalsIgnoreCase("")){
                        // First-time add versus rename for slot two: only the add sends "AHS:2" to
                        // the speaker.
                        if (oldContactName2.isEmpty())
                        {

                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                            ContactHelper.insertContact(getContentResolver(), contactName2.getText().toString(), "1111111112");
                            control.SendCommand(239,"AHS:2",CommandType.SET);
                        }
                        else
                        {
                            ContactHelper.insertContact(getContentResolver(), contactName2.getText().toString(), "1111111112");
                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.editedContact), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The stored slot-two name becomes the current field text, empty when the slot
                    // was cleared.
                    SharedPreferenceUtils.setInt2(AddingContactNew.this, contactName2.getText().toString());
                }else if (oldContactName2.equalsIgnoreCase("") && !contactName2.getText().toString().isEmpty()){
                    ContactHelper.insertContact(getContentResolver(), contactName2.getText().toString(), "111111112");
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                    control.SendCommand(239, "AHS:2", CommandType.SET);
                    SharedPreferenceUtils.setInt2(AddingContactNew.this, contactName2.getText().toString());
                }else{
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.cantSaveEmpty), Toast.LENGTH_SHORT).show();
                }
            }
            // Baseline refresh for slot two, so a second tap without edits hits the no-change path
            // and stores nothing.
            oldContactName2 = SharedPreferenceUtils.getInt2(AddingContactNew.this);
            hideKeyboard(this);

        }
        else if (intnumber.equalsIgnoreCase("int3")){

            // Slot three checks its name against the other five fields; an exact match with any of
            // them stops the save with diffNames.
            if (!contactName3.getText().toString().isEmpty() && (contactName3.getText().toString().equals(contactName6.getText().toString()) || contactName3.getText().toString().equals(contactName1.getText().toString()) ||
                    contactName3.getText().toString().equals(contactName2.getText().toString()) || contactName3.getText().toString().equals(contactName4.getText().toString()) ||
                    contactName3.getText().toString().equals(contactName5.getText().toString()))) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.diffNames), Toast.LENGTH_SHORT).show();
            }
            else if (ContactHelper.searchContactsByName(getContentResolver(),contactName3.getText().toString())) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.alreadyContactExists), Toast.LENGTH_SHORT).show();
            }
            else if (!oldContactName3.equalsIgnoreCase(contactName3.getText().toString())) {
                if (!oldContactName3.isEmpty() && contactName3.getText().toString().equalsIgnoreCase("")) {
                    // Clearing slot three sends "DHS:3" and stores the empty name.
                    control.SendCommand(239,"DHS:3",CommandType.SET);
                    SharedPreferenceUtils.setInt3(AddingContactNew.this, contactName3.getText().toString());
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.deletedContact), Toast.LENGTH_SHORT).show();
                }

                if (!oldContactName3.equalsIgnoreCase(contactName3.getText().toString())) {
                    // Removes slot three's previous phone contact by its number string and old
                    // name before any reinsert.
                    ContactHelper.deleteContactNew(AddingContactNew.this, "1111111113",oldContactName3);
                    if (!contactName3.getText().toString().equalsIgnoreCase("")){
                        // Only a first-time add for slot three sends "AHS:3"; a rename updates the
                        // phone contact alone.
                        if ( oldContactName3.isEmpty())
                        {

                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                            ContactHelper.insertContact(getContentResolver(), contactName3.getText().toString(), "1111111113");
                            control.SendCommand(239,"AHS:3",CommandType.SET);
                        }
                        else
                        {

                            ContactHelper.insertContact(getContentResolver(), contactName3.getText().toString(), "1111111113");
                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.editedContact), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The field text, possibly empty, is written as slot three's stored name.
                    SharedPreferenceUtils.setInt3(AddingContactNew.this, contactName3.getText().toString());
                }
                else if (oldContactName3.equalsIgnoreCase("") && !contactName3.getText().toString().isEmpty()){
                    ContactHelper.insertContact(getContentResolver(), contactName3.getText().toString(), "1111111113");
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                    control.SendCommand(239, "AHS:3", CommandType.SET);
                    SharedPreferenceUtils.setInt3(AddingContactNew.this, contactName3.getText().toString());
                }else{
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.cantSaveEmpty), Toast.LENGTH_SHORT).show();
                }
            }
            // Slot three's baseline is taken from preferences, not from the field, so it always
            // matches what was actually stored.
            oldContactName3 = SharedPreferenceUtils.getInt3(AddingContactNew.this);
            hideKeyboard(this);

        }
        else if (intnumber.equalsIgnoreCase("int4")){

            // Slot four's duplicate check covers fields one, two, three, five and six.
            if (!contactName4.getText().toString().isEmpty() && (contactName4.getText().toString().equals(contactName6.getText().toString()) || contactName4.getText().toString().equals(contactName1.getText().toString()) ||
                    contactName4.getText().toString().equals(contactName2.getText().toString()) || contactName4.getText().toString().equals(contactName3.getText().toString()) ||
                    contactName4.getText().toString().equals(contactName5.getText().toString()))) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.diffNames), Toast.LENGTH_SHORT).show();
            }
            else if (ContactHelper.searchContactsByName(getContentResolver(),contactName4.getText().toString())){
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.alreadyContactExists), Toast.LENGTH_SHORT).show();
            }
            else if (!oldContactName4.equalsIgnoreCase(contactName4.getText().toString())) {
                if (!oldContactName4.isEmpty() && contactName4.getText().toString().equalsIgnoreCase("")) {
                    // Clearing slot four sends "DHS:4" before deleting the old phone contact.
                    control.SendCommand(239,"DHS:4",CommandType.SET);
                    SharedPreferenceUtils.setInt4(AddingContactNew.this, contactName4.getText().toString());
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.deletedContact), Toast.LENGTH_SHORT).show();
                }

                if (!oldContactName4.equalsIgnoreCase(contactName4.getText().toString())) {
                    // Slot four deletes its previous contact by its own number string and old
                    // name.
                    ContactHelper.deleteContactNew(AddingContactNew.this, "1111111114",oldContactName4);
                    if (!contactName4.getText().toString().equalsIgnoreCase("")){
                        // An empty old name marks a first add, which sends "AHS:4"; otherwise this
                        // is a rename with an edited-contact toast.
                        if (oldContactName4.isEmpty())
                        {

                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                            ContactHelper.insertContact(getContentResolver(), contactName4.getText().toString(), "1111111114");
                            control.SendCommand(239,"AHS:4",CommandType.SET);
                        }
                        else
                        {

                            ContactHelper.insertContact(getContentResolver(), contactName4.getText().toString(), "1111111114");
                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.editedContact), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Slot four's stored name is replaced by the field text.
                    SharedPreferenceUtils.setInt4(AddingContactNew.this, contactName4.getText().toString());
                }  else if (oldContactName4.equalsIgnoreCase("") && !contactName4.getText().toString().isEmpty()){
                    ContactHelper.insertContact(getContentResolver(), contactName4.getText().toString(), "1111111114");
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                    control.SendCommand(239, "AHS:4", CommandType.SET);
                    SharedPreferenceUtils.setInt4(AddingContactNew.this, contactName4.getText().toString());
                }else{
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.cantSaveEmpty), Toast.LENGTH_SHORT).show();
                }
            }
            // Refreshes slot four's baseline from preferences after the attempt, whether it
            // succeeded or was refused.
            oldContactName4 = SharedPreferenceUtils.getInt4(AddingContactNew.this);
            hideKeyboard(this);

        }else if (intnumber.equalsIgnoreCase("int5")){

            // Slot five's duplicate check covers fields one to four and six.
            if (!contactName5.getText().toString().isEmpty() && (contactName5.getText().toString().equals(contactName6.getText().toString()) || contactName5.getText().toString().equals(contactName1.getText().toString()) ||
                    contactName5.getText().toString().equals(contactName2.getText().toString()) || contactName5.getText().toString().equals(contactName3.getText().toString()) ||
                    contactName5.getText().toString().equals(contactName4.getText().toString()))) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.diffNames), Toast.LENGTH_SHORT).show();
            }
            else if (ContactHelper.searchContactsByName(getContentResolver(),contactName5.getText().toString())){
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.alreadyContactExists), Toast.LENGTH_SHORT).show();
            }
            else if (!oldContactName5.equalsIgnoreCase(contactName5.getText().toString())) {
                if (!oldContactName5.isEmpty() && contactName5.getText().toString().equalsIgnoreCase("")) {
                    // Clearing slot five sends "DHS:5" and stores the empty name.
                    control.SendCommand(239,"DHS:5",CommandType.SET);
                    SharedPreferenceUtils.setInt5(AddingContactNew.this, contactName5.getText().toString());
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.deletedContact), Toast.LENGTH_SHORT).show();
                }

                if (!oldContactName5.equalsIgnoreCase(contactName5.getText().toString())) {
                    // Deletes slot five's previous phone contact by number string and old name.
                    ContactHelper.deleteContactNew(AddingContactNew.this, "1111111115",oldContactName5);
                    if (!contactName5.getText().toString().equalsIgnoreCase("")){
                        // First add for slot five sends "AHS:5"; a rename only replaces the phone
                        // contact.
                        if (oldContactName5.isEmpty())
                        {

                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                            ContactHelper.insertContact(getContentResolver(), contactName5.getText().toString(), "1111111115");
                            control.SendCommand(239,"AHS:5",CommandType.SET);
                        }
                        else
                        {

                            ContactHelper.insertContact(getContentResolver(), contactName5.getText().toString(), "1111111115");
                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.editedContact), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Stores slot five's field text as its new name.
                    SharedPreferenceUtils.setInt5(AddingContactNew.this, contactName5.getText().toString());
                }
                else if (oldContactName5.equalsIgnoreCase("") && !contactName5.getText().toString().isEmpty()){
                    ContactHelper.insertContact(getContentResolver(), contactName5.getText().toString(), "1111111115");
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                    control.SendCommand(239, "AHS:5", CommandType.SET);
                    SharedPreferenceUtils.setInt5(AddingContactNew.this, contactName5.getText().toString());
                }else{
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.cantSaveEmpty), Toast.LENGTH_SHORT).show();
                }
            }
            // Slot five's baseline is reloaded from preferences after the attempt.
            oldContactName5 = SharedPreferenceUtils.getInt5(AddingContactNew.this);
            hideKeyboard(this);

        }else if (intnumber.equalsIgnoreCase("int6")){

            // Slot six compares with fields one to five; its order of comparisons differs from the
            // other slots, but the set of fields is the same.
            if (!contactName6.getText().toString().isEmpty() && (contactName6.getText().toString().equals(contactName5.getText().toString()) || contactName6.getText().toString().equals(contactName1.getText().toString()) ||
                    contactName6.getText().toString().equals(contactName2.getText().toString()) || contactName6.getText().toString().equals(contactName3.getText().toString()) ||
                    contactName6.getText().toString().equals(contactName4.getText().toString()))) {
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.diffNames), Toast.LENGTH_SHORT).show();
            }
            else if (ContactHelper.searchContactsByName(getContentResolver(),contactName6.getText().toString())){
                Toast.makeText(AddingContactNew.this, getResources().getString(R.string.alreadyContactExists), Toast.LENGTH_SHORT).show();
            }
            else if (!oldContactName6.equalsIgnoreCase(contactName6.getText().toString())) {
                if (!oldContactName6.isEmpty() && contactName6.getText().toString().equalsIgnoreCase("")) {
                    // Clearing slot six sends "DHS:6" before its phone contact is deleted.
                    control.SendCommand(239,"DHS:6",CommandType.SET);
                    SharedPreferenceUtils.setInt6(AddingContactNew.this, contactName6.getText().toString());
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.deletedContact), Toast.LENGTH_SHORT).show();
                }

                if (!oldContactName6.equalsIgnoreCase(contactName6.getText().toString())) {
                    // Deletes slot six's previous contact by its number string and old name.
                    ContactHelper.deleteContactNew(AddingContactNew.this, "1111111116",oldContactName6);
                    if (!contactName6.getText().toString().equalsIgnoreCase("")) {
                        // A first add for slot six sends "AHS:6"; a rename changes only the phone
                        // contact.
                        if (oldContactName6.isEmpty())
                        {

                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                            ContactHelper.insertContact(getContentResolver(), contactName6.getText().toString(), "1111111116");
                            control.SendCommand(239,"AHS:6",CommandType.SET);
                        }
                        else
                        {

                            ContactHelper.insertContact(getContentResolver(), contactName6.getText().toString(), "1111111116");
                            Toast.makeText(AddingContactNew.this, getResources().getString(R.string.editedContact), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Stores the field text as slot six's name, empty after a clear.
                    SharedPreferenceUtils.setInt6(AddingContactNew.this, contactName6.getText().toString());
                }else if (oldContactName6.equalsIgnoreCase("") && !contactName6.getText().toString().isEmpty()){
                    ContactHelper.insertContact(getContentResolver(), contactName6.getText().toString(), "1111111116");
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.savedContact), Toast.LENGTH_SHORT).show();
                    control.SendCommand(239, "AHS:6", CommandType.SET);
                    SharedPreferenceUtils.setInt6(AddingContactNew.this, contactName6.getText().toString());
                }else{
                    Toast.makeText(AddingContactNew.this, getResources().getString(R.string.cantSaveEmpty), Toast.LENGTH_SHORT).show();
                }
            }
            // Slot six's baseline is reloaded from preferences, ending the same sequence every
            // slot follows.
            oldContactName6 = SharedPreferenceUtils.getInt6(AddingContactNew.this);
            hideKeyboard(this);

        }
    }

    /**
     * Returns true unconditionally without inspecting any field.
     */
    public boolean validate(){
        return true;
    }

    /**
     * A newly discovered speaker is ignored; this screen keeps using the address it received in
     * its intent.
     */
    @Override
    public void newDeviceFound(LSSDPNodes node) {

    }

    /**
     * No action is taken when discovery restarts after the cache is cleared.
     */
    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {

    }

    /**
     * Removal of a speaker is ignored, including the one at ipAddress, so later saves still build
     * LUCIControl with that address.
     */
    @Override
    public void deviceGotRemoved(String ipaddress) {

    }

    /**
     * Incoming device messages are ignored; the commands sent from savingContacts do not wait for
     * a reply here.
     */
    @Override
    public void messageRecieved(NettyData nettyData) {

    }

}
