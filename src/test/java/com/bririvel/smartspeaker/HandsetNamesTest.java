/*
 * Drives the handset-name screens under Robolectric against a contacts provider registered in
 * @Before and, where needed, a speaker from SpeakerRule. Each of six handset slots pairs a name
 * field with a save button: saving creates, renames or deletes a phone contact whose number ends
 * in the slot digit, and sends add or delete commands under code 239 to the speaker. Rebuilding a
 * screen from the same Intent shows what was persisted. The helpers field, save and names turn a
 * 1-based slot number into the matching view ids and contact lookup.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.EditText;

import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contacts.StandInContactsProvider;
import speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class HandsetNamesTest {
    /**
     * FIELDS and SAVES are parallel arrays: slot n uses FIELDS[n - 1] and SAVES[n - 1], so both
     * must stay in the same order.
     */
    private static final int[] FIELDS = {R.id.contactName, R.id.contactName1, R.id.contactName2, R.id.contactName3, R.id.contactName4, R.id.contactName5};
    private static final int[] SAVES = {R.id.saveInt1, R.id.saveInt2, R.id.saveInt3, R.id.saveInt4, R.id.saveInt5, R.id.saveInt6};
    /**
     * READ comes first on purpose: the permission test expects it to be the first one requested
     * when a screen opens.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    @Rule
    public SpeakerRule speakers = new SpeakerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneContacts() {
        // Registering the provider under ContactsContract.AUTHORITY sends the app's contact
        // inserts and queries, and names(), to StandInContactsProvider.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(CONTACTS);
    }

    @Test
    public void handsetNamesAreAddedRenamedAndClearedInContactsAndOnTheSpeaker() {
        final StandInSpeaker speaker = speakers.start("--dect", "1");
        // The speaker's IP travels as the "current_ipaddress" extra, and the tap below forwards it
        // to the handset screen.
        TelephonicInformation menu = Robolectric.buildActivity(TelephonicInformation.class,
                new Intent().putExtra("current_ipaddress", speaker.ip)).setup().get();
        menu.findViewById(R.id.internalHandsetBt).performClick();
        // The started Intent is kept and reused to rebuild AddingContactNew, so each new screen
        // sees the same extras.
        Intent opened = shadowOf(menu).getNextStartedActivity();
        AddingContactNew screen = Robolectric.buildActivity(AddingContactNew.class, opened).setup().get();
        for (int n = 1; n <= 6; n++) {
            save(screen, n, "Hand" + n);
            // After the second save the slot still has exactly one contact, so a rename replaces
            // the name instead of adding a second contact.
            assertEquals(Collections.singletonList("Hand" + n), names(n));
            save(screen, n, "Phone" + n);
            assertEquals(Collections.singletonList("Phone" + n), names(n));
        }
        // The speaker ends up with six handsets even though each slot was saved twice.
        SpeakerRule.waitFor(() -> speaker.handsets.size() == 6);

        // A fresh screen must show the renamed values, which proves the names were persisted and
        // not just left in the old views.
        screen = Robolectric.buildActivity(AddingContactNew.class, opened).setup().get();
        for (int n = 1; n <= 6; n++) {
            assertEquals("Phone" + n, field(screen, n).getText().toString());
            // Saving an empty name removes that slot's contact.
            save(screen, n, "");
            assertEquals(Collections.emptyList(), names(n));
        }
        SpeakerRule.waitFor(() -> speaker.handsets.isEmpty());
        List<String> handsetCommands = new ArrayList<>();
        for (String command : speaker.received) {
            // substring(4) drops the "239 " prefix, so "239 AHS:1" is recorded as "AHS:1".
            if (command.startsWith("239 ")) handsetCommands.add(command.substring(4));
        }
        // Exactly one AHS per slot, although each slot was saved twice, and the DHS commands come
        // after all adds in slot order.
        assertEquals(Arrays.asList("AHS:1", "AHS:2", "AHS:3", "AHS:4", "AHS:5", "AHS:6",
                "DHS:1", "DHS:2", "DHS:3", "DHS:4", "DHS:5", "DHS:6"), handsetCommands);
        screen = Robolectric.buildActivity(AddingContactNew.class, opened).setup().get();
        for (int n = 1; n <= 6; n++) assertEquals("", field(screen, n).getText().toString());
    }

    @Test
    public void savesNeedContactsPermissionAndRejectTakenNamesAndNoChange() {
        // With contacts denied, opening the screen requests READ_CONTACTS, and a save then
        // requests WRITE_CONTACTS without storing the name.
        shadowOf(app).denyPermissions(CONTACTS);
        AddingContactNew screen = Robolectric.buildActivity(AddingContactNew.class).setup().get();
        assertEquals(CONTACTS[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        save(screen, 1, "Anna");
        assertEquals(CONTACTS[1], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", SharedPreferenceUtils.getInt1(app));

        shadowOf(app).grantPermissions(CONTACTS);
        // Dora is inserted directly, so her name belongs to an unrelated contact and not to any
        // handset slot.
        ContactHelper.insertContact(app.getContentResolver(), "Dora", "5550000");
        save(screen, 1, "Anna");
        assertEquals("Anna", SharedPreferenceUtils.getInt1(app));
        // A name already used by another slot is refused with the diffNames toast.
        save(screen, 2, "Anna");
        assertEquals(app.getString(R.string.diffNames), ShadowToast.getTextOfLatestToast());
        save(screen, 2, "Dora");
        assertEquals(app.getString(R.string.alreadyContactExists), ShadowToast.getTextOfLatestToast());
        // Saving an empty name into a slot that holds nothing is a no-change case: no toast,
        // nothing stored and no contact.
        int toasts = ShadowToast.shownToastCount();
        save(screen, 2, "");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("", SharedPreferenceUtils.getInt2(app));
        assertEquals(Collections.emptyList(), names(2));
    }

    @Test
    public void contactScreenShowsHandsetNamesAndSavesChangedOnesAsContacts() {
        // No speaker is started here; the handset names are set up through AddingContactNew only.
        String[] handsets = {"Ann", "Ben", "Cat", "Dan", "Eve", "Fay"};
        AddingContactNew handsetScreen = Robolectric.buildActivity(AddingContactNew.class).setup().get();
        for (int n = 1; n <= 6; n++) save(handsetScreen, n, handsets[n - 1]);

        // AddingContactActivity fills its fields from the saved handset names.
        AddingContactActivity screen = Robolectric.buildActivity(AddingContactActivity.class, new Intent()).setup().get();
        for (int n = 1; n <= 6; n++) assertEquals(handsets[n - 1], field(screen, n).getText().toString());
        field(screen, 2).setText("Bob");
        screen.findViewById(R.id.save).performClick();
        assertEquals("New contact has been added", ShadowToast.getTextOfLatestToast());
        // The old contact stays and the edited name is added under the same number, so slot 2 now
        // matches two contacts.
        assertEquals(Arrays.asList("Ben", "Bob"), names(2));

        screen = Robolectric.buildActivity(AddingContactActivity.class, new Intent()).setup().get();
        field(screen, 4).setText("Don");
        screen.findViewById(R.id.save).performClick();
        screen.findViewById(R.id.save).performClick(); // nothing new to add the second time
        // Slots 2 and 4 each gained one contact, and the repeated click added no duplicate.
        for (int n = 1; n <= 6; n++) assertEquals(n == 2 || n == 4 ? 2 : 1, names(n).size());

        for (int n = 1; n <= 6; n++) field(screen, n).setText("");
        screen.findViewById(R.id.save).performClick();
        // Saving with every field empty adds nothing and reports that all fields are blank.
        assertEquals("All fields blank", ShadowToast.getTextOfLatestToast());
    }

    private static EditText field(Activity screen, int n) {
        // n is 1-based; n = 0 or n > 6 throws ArrayIndexOutOfBoundsException.
        return screen.findViewById(FIELDS[n - 1]);
    }

    private static void save(Activity screen, int n, String name) {
        field(screen, n).setText(name);
        screen.findViewById(SAVES[n - 1]).performClick();
    }

    /** Names of the phone's contacts with handset n's number. */
    private List<String> names(int n) {
        List<String> names = new ArrayList<>();
        // The lookup number is the fixed prefix followed by the slot digit, so slot 3 filters on a
        // number ending in 3.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "111111111" + n);
        // try-with-resources closes the cursor, and each matching row adds one DISPLAY_NAME, so
        // duplicates are kept.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
        }
        return names;
    }
}
