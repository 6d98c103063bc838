/*
 * Shows six editable names keyed INT1 to INT6 and writes changed ones into the device address
 * book. onCreate seeds the shared ContactsHashMap singleton with the stored handset names, then
 * displayContacts chooses between that map and the persisted list (depending on the
 * SharedPreferenceUtils contacts flag), persists the choice and fills the six fields. Saving first
 * needs WRITE_CONTACTS. It either runs savingContacts at once or resumes it from
 * onRequestPermissionsResult after a grant. savingContacts rebuilds all six entries, marks the
 * changed ones, inserts those into the contacts provider, and then calls displayContacts again so
 * the saved names become the new baseline.
 */
package com.bririvel.smartspeaker;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

import java.util.ArrayList;

public class AddingContactActivity extends DeviceDiscoveryActivity implements View.OnClickListener, LibreDeviceInteractionListner{

    private Button save, saveInt1, saveInt2, saveInt3, saveInt4, saveInt5, saveInt6;

    private EditText contactName, contactName1, contactName2, contactName3, contactName4, contactName5;
    private TextView contactDevice, contactDevice1, contactDevice2, contactDevice3, contactDevice4, contactDevice5;
    private ImageButton back;

    /**
     * Request code passed to requestPermission and matched again in onRequestPermissionsResult, so
     * a grant for this request resumes the save.
     */
    private int PERMISSION_REQUEST_CODE_WRITE_CONTACTS = 2;
    /**
     * Process-wide map shared with other screens through getInstance; onCreate overwrites its six
     * INT entries and savingContacts clears and refills it.
     */
    private ContactsHashMap contactsHashMap = ContactsHashMap.getInstance();
    /**
     * Parallel lists filled by displayContacts, where index i of both refers to the same key;
     * savingContacts reads positions 0 to 5 of the name list as the previous names for INT1 to
     * INT6, so it needs at least six entries or get throws IndexOutOfBoundsException.
     */
    private ArrayList<String> contactDeviceList = new ArrayList<String>();
    private ArrayList<String> contactDeviceNameList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adding_contact);

        contactName = findViewById(R.id.contactName);
        contactName1 = findViewById(R.id.contactName1);
        contactName2 = findViewById(R.id.contactName2);
        contactName3 = findViewById(R.id.contactName3);
        contactName4 = findViewById(R.id.contactName4);
        contactName5 = findViewById(R.id.contactName5);

        contactDevice = findViewById(R.id.contactDevice);
        contactDevice1 = findViewById(R.id.contactDevice1);
        contactDevice2 = findViewById(R.id.contactDevice2);
        contactDevice3 = findViewById(R.id.contactDevice3);
        contactDevice4 = findViewById(R.id.contactDevice4);
        contactDevice5 = findViewById(R.id.contactDevice5);

        saveInt1 = findViewById(R.id.saveInt1);
        saveInt2 = findViewById(R.id.saveInt2);
        saveInt3 = findViewById(R.id.saveInt3);
        saveInt4 = findViewById(R.id.saveInt4);
        saveInt5 = findViewById(R.id.saveInt5);
        saveInt6 = findViewById(R.id.saveInt6);

        saveInt1.setOnClickListener(this);
        saveInt2.setOnClickListener(this);
        saveInt3.setOnClickListener(this);
        saveInt4.setOnClickListener(this);
        saveInt5.setOnClickListener(this);
        saveInt6.setOnClickListener(this);

        save = findViewById(R.id.save);
        back = findViewById(R.id.back);

        back.setOnClickListener(this);
        // With the permission missing only the request is made; the save then continues in
        // onRequestPermissionsResult once the user grants it.
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean hasPermission = hasPhoneContactsPermission(Manifest.permission.WRITE_CONTACTS);
                if (!hasPermission) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
                } else {
                    savingContacts();
                }

            }
        });

        // Registers this activity for device events; the listener callbacks at the end of the
        // class do nothing.
        registerForDeviceEvents(this);

        // INT1..INT6 start as the handset names AddingContactNew saved.
        String[] handsetNames = {SharedPreferenceUtils.getInt1(this), SharedPreferenceUtils.getInt2(this), SharedPreferenceUtils.getInt3(this),
                SharedPreferenceUtils.getInt4(this), SharedPreferenceUtils.getInt5(this), SharedPreferenceUtils.getInt6(this)};
        // Each pass builds a fresh entry holding only the name, so index 0 becomes key "INT1" and
        // index 5 becomes "INT6", replacing whatever the singleton held for those keys on every
        // onCreate.
        for (int i = 0; i < handsetNames.length; i++) {
            ContactList contact = new ContactList();
            contact.setContactName(handsetNames[i]);
            contactsHashMap.addContacts("INT" + (i + 1), contact);
        }

        displayContacts();

    }

    /**
     * Picks the source once per call from the contacts flag: while it is false (before any save)
     * the in-memory map is listed, and after savingContacts sets it the persisted list is used
     * instead.
     */
    private void displayContacts() {

        Log.d("KestrelContacts", " boolean: " + SharedPreferenceUtils.getContacts(AddingContactActivity.this));

        contactDeviceList.clear();
        contactDeviceNameList.clear();

        for (String key : (SharedPreferenceUtils.getContacts(AddingContactActivity.this) ?
                SharedPreferenceUtils.getContactList(AddingContactActivity.this).keySet() : contactsHashMap.getHashmap().keySet())) {
            // The logged name always comes from the in-memory map, even when the keys come from
            // the persisted list.
            Log.d("KestrelContacts", "final list: " + key + " -- " + contactsHashMap.getContactName(key));

            contactDeviceList.add(key);
            if (SharedPreferenceUtils.getContacts(AddingContactActivity.this)) {
                contactDeviceNameList.add(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get(key).getContactName());
            } else {
                contactDeviceNameList.add(contactsHashMap.getContactName(key));
            }


        }

        // Writing the chosen map back to preferences makes the lookups below read the same data;
        // they assume all six keys exist, since a missing key gives null and getContactName then
        // throws.
        if (SharedPreferenceUtils.getContacts(AddingContactActivity.this)) {
            SharedPreferenceUtils.setContactsList(AddingContactActivity.this, SharedPreferenceUtils.getContactList(AddingContactActivity.this));
        } else {
            SharedPreferenceUtils.setContactsList(AddingContactActivity.this, contactsHashMap.getHashmap());
        }

        contactName.setText(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get("INT1").getContactName());
        contactName1.setText(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get("INT2").getContactName());
        contactName2.setText(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get("INT3").getContactName());
        contactName3.setText(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get("INT4").getContactName());
        contactName4.setText(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get("INT5").getContactName());
        contactName5.setText(SharedPreferenceUtils.getContactList(AddingContactActivity.this).get("INT6").getContactName());


        for (String key : SharedPreferenceUtils.getContactList(AddingContactActivity.this).keySet()) {
            Log.d("KestrelContacts", "shared pref get value--- " + key);
        }

    }


    /**
     * Compares the entered text with the previously shown name ignoring case; on a match it keeps
     * the previous spelling with flag 0, otherwise it stores the entered text with flag 1.
     * Example: previous "Kitchen", entered "kitchen" stores "Kitchen" with 0, while entered "Den"
     * stores "Den" with 1. The whole map is persisted after every call, so after the sixth call
     * preferences hold all six entries.
     */
    private void verifyingContactsWithOldEntries(String key, String enteredText, String containsInHashmap) {
        if (enteredText.equalsIgnoreCase(containsInHashmap)) {
            ContactList contactList = new ContactList();
            contactList.setContactName(containsInHashmap);
            contactList.setNameAlreadyExists(0);
            contactsHashMap.addContacts(key, contactList);

        } else {
            ContactList contactList = new ContactList();
            contactList.setContactName(enteredText);
            contactList.setNameAlreadyExists(1);
            contactsHashMap.addContacts(key, contactList);
        }
        SharedPreferenceUtils.setContactsList(AddingContactActivity.this, contactsHashMap.getHashmap());
    }

    /**
     * Returns true as soon as any one of the six fields has text; only when all six are empty does
     * it show the toast and return false, so empty fields still go through the save as empty
     * names.
     */
    private boolean validateFields() {

        if ((contactName.getText().toString().length() >= 1 && contactName.getText() != null) ||
                (contactName1.getText().toString().length() >= 1 && contactName1.getText() != null) ||
                (contactName2.getText().toString().length() >= 1 && contactName2.getText() != null) ||
                (contactName3.getText().toString().length() >= 1 && contactName3.getText() != null) ||
                (contactName4.getText().toString().length() >= 1 && contactName4.getText() != null) ||
                (contactName5.getText().toString().length() >= 1 && contactName5.getText() != null)) {
            return true;
        } else {
            Toast.makeText(this, "All fields blank", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void savingContacts() {
        if(validateFields()) {

            // Clearing first means the map ends up holding exactly the six keys written below.
            contactsHashMap.getHashmap().clear(); //user given to all 6 devices, remove all old entries and add new entries
            // The flag is set before the entries are rebuilt so the closing displayContacts call
            // reads the persisted list rather than the in-memory map.
            SharedPreferenceUtils.setContacts(AddingContactActivity.this, true);

            // Each field is paired with the name at the matching position captured by the last
            // displayContacts call.
            verifyingContactsWithOldEntries("INT1", contactName.getText().toString(), contactDeviceNameList.get(0));

            verifyingContactsWithOldEntries("INT2", contactName1.getText().toString(), contactDeviceNameList.get(1));

            verifyingContactsWithOldEntries("INT3", contactName2.getText().toString(), contactDeviceNameList.get(2));

            verifyingContactsWithOldEntries("INT4", contactName3.getText().toString(), contactDeviceNameList.get(3));

            verifyingContactsWithOldEntries("INT5", contactName4.getText().toString(), contactDeviceNameList.get(4));

            verifyingContactsWithOldEntries("INT6", contactName5.getText().toString(), contactDeviceNameList.get(5));


            for (String key : SharedPreferenceUtils.getContactList(AddingContactActivity.this).keySet()) {
                // Only entries whose name differs from the previously shown one, and is not blank,
                // are written to the device address book. Each one gets a new raw contact, and
                // existing device contacts are never updated.
                if (SharedPreferenceUtils.getContactList(AddingContactActivity.this).get(key).getNameAlreadyExists() == 1
                        && !SharedPreferenceUtils.getContactList(AddingContactActivity.this).get(key).getContactName().isEmpty()) {
                    Log.d("KestrelContacts", "shared pref get value--- " + SharedPreferenceUtils.getContactList(AddingContactActivity.this).get(key).getContactName() + " ---- key: " + key);
                    // Each key gets a fixed number ending in its index, for example INT3 gives
                    // 1111111113; the initial value is kept for any key outside INT1 to INT6.
                    String phoneNumber = "1111111111";
                    if (key.equalsIgnoreCase("INT1")) {
                        phoneNumber = "1111111111";
                    }
                    if (key.equalsIgnoreCase("INT2")) {
                        phoneNumber = "1111111112";
                    }
                    if (key.equalsIgnoreCase("INT3")) {
                        phoneNumber = "1111111113";
                    }
                    if (key.equalsIgnoreCase("INT4")) {
                        phoneNumber = "1111111114";
                    }
                    if (key.equalsIgnoreCase("INT5")) {
                        phoneNumber = "1111111115";
                    }
                    if (key.equalsIgnoreCase("INT6")) {
                        phoneNumber = "1111111116";
                    }

                    Uri addContactsUri = ContactsContract.Data.CONTENT_URI;

                    // The raw contact must exist first because both data rows below reference its
                    // id.
                    long rowContactId = getRawContactId();

                    insertContactDisplayName(addContactsUri, rowContactId, SharedPreferenceUtils.getContactList(AddingContactActivity.this).get(key).getContactName());

                    insertContactPhoneNumber(addContactsUri, rowContactId, phoneNumber, "Home");

                    Log.d("Kestrel", "created");

                    // A toast is shown for each contact inserted, so three changed names produce
                    // three toasts.
                    Toast.makeText(this, "New contact has been added", Toast.LENGTH_SHORT).show();


                }
            }
            // The saved names become the ones the next save compares against.
            displayContacts();

        }
    }


    /* Create a new row in Raw contacts table and return the newly created row's raw contact id. */
    private long getRawContactId() {
        // Inser an empty contact.
        ContentValues contentValues = new ContentValues();
        // Inserting empty values creates a bare raw contact; parseId reads the trailing numeric id
        // from the returned URI.
        Uri rawContactUri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contentValues);
        // Get the newly created contact raw id.
        return ContentUris.parseId(rawContactUri);
    }

    /* Insert name to raw contact. */
    private void insertContactDisplayName(Uri addContactsUri,long rawContactId, String displayName) {
        // Adds a Data row of the structured-name kind linked to the raw contact; only the given
        // name is set.
        ContentValues contentValues = new ContentValues();

        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

        // ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE equal to 'vnd.android.cursor.item/name'.
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        // Put contact name as given name.
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName);

        getContentResolver().insert(addContactsUri, contentValues);
    }

    /* Insert phone number to raw contact */
    private void insertContactPhoneNumber(Uri addContactsUri,long rawContactId, String phoneNumber, String phoneTpe) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        // ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE equal to 'vnd.android.cursor.item/phone_v2'.
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

        // Put phone number value.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);

        // Calculate phone type by user selection.
        int phoneContactType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        // Matching ignores case and any unrecognised text keeps TYPE_HOME; this class always
        // passes "Home".
        if("home".equalsIgnoreCase(phoneTpe))
        {
            phoneContactType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }else if("mobile".equalsIgnoreCase(phoneTpe))
        {
            phoneContactType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }else if("work".equalsIgnoreCase(phoneTpe))
        {
            phoneContactType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneContactType);

        getContentResolver().insert(addContactsUri, contentValues);
    }

    /**
     * Below API 23, permissions are granted at install time, so the method reports true without
     * checking.
     */
    private boolean hasPhoneContactsPermission(String permission) {
        boolean ret = false;
        // From android sdk version 23 on, runtime permission needs to be checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context context = getApplicationContext();
            ret = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            // Android sdk version is less than 23.
        } else {
            ret = true;
        }
        return ret;
    }

    /* Request runtime permission, related permission group need to be declared in software manifest xml. */
    private void requestPermission(String permission, int requestCode) {
        // Wraps the single permission in an array because requestPermissions takes several at
        // once.
        String[] permissions = {permission};
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /* This method will be invoked after request runtime permission dialog closed. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            // Only the first result is read, which matches the single permission this class
            // requests.
            int grantResult = grantResults[0];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // The request code is checked only on a grant; a denial shows the toast whatever
                // the code.
                if (requestCode == PERMISSION_REQUEST_CODE_WRITE_CONTACTS) {
                    savingContacts();

                }
            } else {
                Toast.makeText(getApplicationContext(), "You denied permission.", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Only the back button has a case here, and it closes the activity.
        switch(view.getId()){
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * These listener callbacks are required by the interface and have empty bodies, so discovery,
     * messages and device removal have no effect on this screen.
     */
    @Override
    public void newDeviceFound(LSSDPNodes node) {

    }

    @Override
    public void messageRecieved(NettyData nettyData) {

    }

    @Override
    public void deviceGotRemoved(String ipaddress) {

    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {

    }
}
