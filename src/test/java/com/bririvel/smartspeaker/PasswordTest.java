/*
 * Covers the speaker security password flows under Robolectric: choosing between set and change
 * from the telephony menu, validating and sending set and change requests, unlocking a locked list
 * row, and reloading saved passwords at startup. Speakers from SpeakerRule hold a password and
 * record commands such as "242 SETPASS-…". Passwords saved on this phone are keyed by the node's
 * MAC id, both in SharedPreferenceUtils and in LibreApplication.passwordSecurityHashMap. The
 * helper submit fills a screen's fields, taps its button and returns the name of the string
 * resource shown in the dialog, so the tables can list expected results by name.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private static final String MAC = "A1B2C3"; // the stand-in's default MAC id, as the node keeps it

    @Rule
    public SpeakerRule speakers = new SpeakerRule();

    /**
     * The shared application, used for intents, preferences and string lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void telephonyMenuOffersSetOrChangeByPassKey() {
        final StandInSpeaker speaker = speakers.start();
        Intent menu = new Intent(app, TelephonicInformation.class).putExtra(TelephonicInformation.CURRENT_IPADDRESS, speaker.ip);
        Activity telephony = Robolectric.buildActivity(TelephonicInformation.class, menu).setup().get();
        // The advanced settings entry opens the set-or-change choice screen, which clickChoice
        // rebuilds from the captured Intent.
        telephony.findViewById(R.id.advancedSettn).performClick();
        Intent open = shadowOf(telephony).getNextStartedActivity();
        assertEquals(ChangeSetSecurityPassword.class.getName(), open.getComponent().getClassName());
        // A speaker with no password offers "set" and leads to SetOptionsSecurityPassword.
        assertEquals(SetOptionsSecurityPassword.class.getName(), clickChoice(open, R.string.setSpeakPass));

        speaker.password = "old1";
        // After the password is changed on the speaker, GETPASS makes the app re-read it; the
        // node's pass key value then becomes "2".
        new LUCIControl(speaker.ip).SendCommand(242, "GETPASS", CommandType.SET);
        SpeakerRule.waitFor(() -> "2".equals(LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(speaker.ip).getPassKeyValue()));
        // The label now says change, but the tap opens nothing while this phone has no saved
        // password for the MAC.
        assertNull(clickChoice(open, R.string.changeSpeakPass)); // this phone lacks the new password
        SpeakerRule.savePassword(app, MAC, "old1");
        assertEquals(ChangeSecurityPassword.class.getName(), clickChoice(open, R.string.changeSpeakPass));
    }

    @Test
    public void setPasswordValidationTable() {
        Activity screen = Robolectric.buildActivity(SetOptionsSecurityPassword.class).setup().get();
        // Each row is password, confirmation and expected dialog name. Lengths 3 and 13 get
        // passLimit and length 4 passes; an empty confirmation gets reEnterPass; a short
        // confirmation gets passLimit before any match check.
        String[][] table = {{"", "", "enterPass"}, {"abc", "abc", "passLimit"}, {"abcdefghijklm", "abcdefghijklm", "passLimit"},
                {"abcd", "", "reEnterPass"}, {"abcd", "abc", "passLimit"}, {"abcd", "abce", "passNoMatch"}};
        for (String[] row : table) {
            assertEquals(row[2], submit(screen, R.id.saveBt, null, row[0], row[1]));
        }
        // No rejected row saved anything.
        assertTrue(SharedPreferenceUtils.getSecurityPasswordList(app).isEmpty());
    }

    @Test
    public void setPasswordSendsItSavesItAndOkAsksAgain() {
        final StandInSpeaker speaker = speakers.start();
        Intent intent = new Intent(app, SetOptionsSecurityPassword.class).putExtra("ip_address", speaker.ip);
        Activity screen = Robolectric.buildActivity(SetOptionsSecurityPassword.class, intent).setup().get();
        // With the speaker's IP in "ip_address", a valid pair shows passSet.
        assertEquals("passSet", submit(screen, R.id.saveBt, null, "abcd1234", "abcd1234"));
        SpeakerRule.waitFor(() -> "abcd1234".equals(speaker.password));
        assertTrue(speaker.received.contains("242 SETPASS-abcd1234"));
        // The password is stored under the MAC both in preferences and in the in-memory map.
        assertEquals("abcd1234", SharedPreferenceUtils.getSecurityPasswordList(app).get(MAC).getSecurityPassword());
        assertEquals("abcd1234", LibreApplication.passwordSecurityHashMap.getSecurityPassword(MAC));

        // Confirming the dialog makes the app send GETPASS as its latest command and finish the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SpeakerRule.waitFor(() -> speaker.received.get(speaker.received.size() - 1).equals("242 GETPASS"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePasswordValidationTable() {
        StandInSpeaker speaker = speakers.start("--password", "old1");
        SpeakerRule.savePassword(app, MAC, "old1");
        Intent intent = new Intent(app, ChangeSecurityPassword.class).putExtra("ip_address", speaker.ip);
        Activity screen = Robolectric.buildActivity(ChangeSecurityPassword.class, intent).setup().get();
        // Each row is old, new, confirmation and expected result. The checks run in this order:
        // empty old, empty new, new length, confirmation, old password, match, sameness. "OLD1"
        // gets oldNewPassDiff, so new and old are compared without regard to case.
        String[][] table = {{"", "new1", "new1", "enterOldPassw"}, {"old1", "", "", "reEnterNewPass"},
                {"old1", "new", "new", "passLimit"}, {"old1", "abcdefghijklm", "abcdefghijklm", "passLimit"},
                {"old1", "new1", "", "reEnterPass"}, {"old1", "new1", "new", "passLimit"},
                {"bad1", "new1", "new1", "invalidOldPass"}, {"old1", "new1", "new2", "passNoMatch"},
                {"old1", "OLD1", "OLD1", "oldNewPassDiff"}};
        for (String[] row : table) {
            assertEquals(row[3], submit(screen, R.id.resetBt, row[0], row[1], row[2]));
        }
        assertEquals("old1", speaker.password);
        // None of the rejected rows reached the speaker: no SETPASS was sent and its password is
        // unchanged.
        assertFalse(speaker.received.toString().contains("SETPASS"));
    }

    @Test
    public void changePasswordSendsNewWithPhoneIpAndSavesIt() {
        final StandInSpeaker speaker = speakers.start("--password", "old1");
        SpeakerRule.savePassword(app, MAC, "old1");
        Intent intent = new Intent(app, ChangeSecurityPassword.class).putExtra("ip_address", speaker.ip);
        Activity screen = Robolectric.buildActivity(ChangeSecurityPassword.class, intent).setup().get();
        assertEquals("passChange", submit(screen, R.id.resetBt, "old1", "new12345", "new12345"));
        SpeakerRule.waitFor(() -> "new12345".equals(speaker.password));
        // Unlike a first-time set, a change appends a comma and the phone's LOCAL_IP to the new
        // password.
        assertTrue(speaker.received.contains("242 SETPASS-new12345," + LibreApplication.LOCAL_IP));
        assertEquals("new12345", SharedPreferenceUtils.getSecurityPasswordList(app).get(MAC).getSecurityPassword());
    }

    /** Another phone: the speaker holds a password this phone never saved. */
    @Test
    public void lockedRowUnlocksWithTheSpeakersPassword() {
        // The list is set up before the speaker starts, and nothing is saved for its MAC, so the
        // row appears locked.
        ActivityController<ActiveScenesListActivity> list = Robolectric.buildActivity(ActiveScenesListActivity.class).setup();
        StandInSpeaker speaker = speakers.start("--password", "s3cret");
        SpeakerRule.waitFor(() -> listedRows(list.get()) == 1);
        View row = row(list.get());
        // A locked row shows availTxt and the light grey background; getCreatedFromResId
        // identifies which drawable resource was used.
        assertEquals(View.VISIBLE, row.findViewById(R.id.availTxt).getVisibility());
        assertEquals(R.drawable.rounded_corner_lightgrey, shadowOf(row.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());
        row.findViewById(R.id.mainLayout).performClick();
        Intent unlock = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(speaker.ip, unlock.getStringExtra("DeviceIP"));
        // The list is paused and stopped, as when it is left for the unlock screen.
        list.pause().stop();

        final Activity screen = Robolectric.buildActivity(SetSecurityPasswordActiveScenes.class, unlock).setup().get();
        // The screen fetches the speaker's password into its private currentPassword field;
        // reflection reads it so the test knows the fetch has finished.
        SpeakerRule.waitFor(() -> "s3cret".equals(ReflectionHelpers.getField(screen, "currentPassword")));
        // A wrong entry shows invalidPass and saves nothing.
        assertEquals("invalidPass", submit(screen, R.id.enterBt, null, "wrong1", null));
        assertFalse(SharedPreferenceUtils.getSecurityPasswordList(app).containsKey(MAC));
        ((EditText) screen.findViewById(R.id.securityPasswordET)).setText("s3cret");
        screen.findViewById(R.id.enterBt).performClick();
        // The right password is saved under the MAC, and the screen opens the list again.
        assertEquals("s3cret", SharedPreferenceUtils.getSecurityPasswordList(app).get(MAC).getSecurityPassword());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActiveScenesListActivity.class.getName(), back.getComponent().getClassName());

        // A list rebuilt from the returned Intent shows the same row unlocked: availTxt gone and
        // the normal background.
        ActiveScenesListActivity again = Robolectric.buildActivity(ActiveScenesListActivity.class, back).setup().get();
        assertEquals(1, listedRows(again));
        assertEquals(View.GONE, row(again).findViewById(R.id.availTxt).getVisibility());
        assertEquals(R.drawable.rounded_corner, shadowOf(row(again).findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void passwordScreenTakesOnlyItsSpeakersPasswordAndOutlivesTheSpeaker() {
        final StandInSpeaker speaker = speakers.start("--password", "mine1");
        Intent intent = new Intent(app, SetSecurityPasswordActiveScenes.class).putExtra("DeviceIP", speaker.ip);
        final Activity screen = Robolectric.buildActivity(SetSecurityPasswordActiveScenes.class, intent).setup().get();
        SpeakerRule.waitFor(() -> "mine1".equals(ReflectionHelpers.getField(screen, "currentPassword")));
        // A second speaker with its own IP, MAC and password; its password is rejected here, so
        // the screen only accepts the password of the speaker it was opened for.
        speakers.start("--ip", "127.0.0.2", "--mac", "D4E5F6", "--password", "other1");
        assertEquals("invalidPass", submit(screen, R.id.enterBt, null, "other1", null));

        speaker.stop();
        // After the speaker is gone from the node database, the right password still returns to
        // the list but saves nothing.
        SpeakerRule.waitFor(() -> LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(speaker.ip) == null);
        ((EditText) screen.findViewById(R.id.securityPasswordET)).setText("mine1");
        screen.findViewById(R.id.enterBt).performClick();
        assertEquals(ActiveScenesListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SharedPreferenceUtils.getSecurityPasswordList(app).isEmpty());
    }

    @Test
    public void savedPasswordsAreLoadedAtStart() {
        // The password is saved to preferences only; the in-memory map is then rebuilt empty
        // before onCreate runs.
        SpeakerRule.savePassword(app, "D4E5F6", "kept1");
        PasswordSecurityHashMap.passwordSecurityHashMap = null; // what a new process starts with
        LibreApplication.passwordSecurityHashMap = PasswordSecurityHashMap.getInstance();
        ((LibreApplication) app).onCreate();
        // onCreate loaded the saved password back into the in-memory map.
        assertEquals("kept1", LibreApplication.passwordSecurityHashMap.getSecurityPassword("D4E5F6"));
    }

    /** Opens the set/change choice, checks its label, taps it and returns the screen it opens. */
    private static String clickChoice(Intent intent, int label) {
        // A new choice screen is built from the same Intent on each call, so the label reflects
        // the current speaker and saved state.
        Activity choice = Robolectric.buildActivity(ChangeSetSecurityPassword.class, intent).setup().get();
        TextView text = (TextView) choice.findViewById(R.id.advancedSettn);
        assertEquals(choice.getString(label), text.getText().toString());
        text.performClick();
        Intent next = shadowOf(choice).getNextStartedActivity();
        // null means the tap started no activity.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Fills the fields given (null = screen has none), taps the button, returns the dialog's string name. */
    private static String submit(Activity screen, int button, String old, String first, String second) {
        if (old != null) ((EditText) screen.findViewById(R.id.oldPassET)).setText(old);
        // A null second value selects the one-field unlock screen, and otherwise the new/confirm
        // pair; for example, submit(screen, R.id.enterBt, null, "wrong1", null) fills only
        // securityPasswordET.
        int firstId = second == null ? R.id.securityPasswordET : R.id.newPassET;
        ((EditText) screen.findViewById(firstId)).setText(first);
        if (second != null) ((EditText) screen.findViewById(R.id.confirmPassET)).setText(second);
        screen.findViewById(button).performClick();
        // The latest dialog's message is compared with each candidate string resource;
        // getIdentifier resolves a name such as "passLimit" to its id at runtime, and text that
        // matches none is returned as-is.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (String name : new String[]{"enterPass", "passLimit", "reEnterPass", "passNoMatch", "passSet", "enterOldPassw",
                "reEnterNewPass", "invalidOldPass", "oldNewPassDiff", "passChange", "invalidPass"}) {
            if (message.equals(screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName())))) {
                return name;
            }
        }
        return message;
    }

    private static int listedRows(ActiveScenesListActivity activity) {
        return ((ListView) activity.findViewById(R.id.active_scenes_list)).getAdapter().getCount();
    }

    private static View row(ActiveScenesListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.active_scenes_list);
        // The list is laid out so that row 0 exists as a child view; this must be called after the
        // adapter holds at least one row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }
}
