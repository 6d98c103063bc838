/*
 * Drives the app's telephony (DECT) and Alexa screens under Robolectric against StandInSpeaker
 * devices started through SpeakerRule. Each test reaches the TelephonicInformation menu from the
 * scenes list opened in openScenesList, then taps buttons and checks which activity is started and
 * which extras it carries. Speakers answer LUCI command 237 with DECT status ("2:0" unregistered,
 * "3:<slot>" registered, "DE"/"DD" for enabled) and command 208 with the refresh token, so tests
 * change a speaker's public fields between steps to change its answers. Replies come in on speaker
 * threads and are awaited with SpeakerRule.waitFor, while app timeouts are reached by advancing
 * the main looper with idle. Because the node database is shared, tests wait for a stopped
 * speaker's node to vanish before they check the no-reply paths.
 */
package com.bririvel.smartspeaker;

import static com.bririvel.smartspeaker.TelephonicInformation.CURRENT_IPADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvel.smartspeaker.Network.LSSDPDeviceNetworkSettings;
import com.bririvel.smartspeaker.alexa_signin.AlexaSignInActivity;
import com.bririvel.smartspeaker.alexa_signin.AlexaThingsToTryDoneActivity;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.kyleduo.switchbutton.SwitchButton;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
    @Rule
    public SpeakerRule speakers = new SpeakerRule();
    private ActiveScenesListActivity scenes;

    /**
     * A fresh scenes list for every test; openMenu finds speaker rows only in this activity.
     */
    @Before
    public void openScenesList() {
        scenes = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
    }

    @Test
    public void menuRoutesByRegistration() {
        // --dect 2 sets dectSlot to 2, so the status request 237 "3" is answered "3:2", which the
        // menu turns into "Registered as INT2"; --name sets the FriendlyName it announces, which
        // comes back below as DeviceName.
        StandInSpeaker registered = speakers.start("--name", "Hall", "--dect", "2");
        // No --dect leaves dectSlot 0, so the status reply is "2:0"; the separate ip lets both
        // speakers bind LUCI port 7777 at once.
        StandInSpeaker unregistered = speakers.start("--ip", "127.0.0.2");
        TelephonicInformation menu = openMenu(registered.ip);
        // With the speaker registered, the register button opens UnregisterDect and passes on the
        // status text and the speaker's ip.
        Intent intent = tap(menu, R.id.registerBt, UnregisterDect.class);
        assertEquals("Registered as INT2", intent.getStringExtra("registerDevice"));
        assertEquals(registered.ip, intent.getStringExtra(CURRENT_IPADDRESS));
        tap(menu, R.id.internalHandsetBt, AddingContactNew.class);
        tap(menu, R.id.advancedfeaturesBt, AdvancedFeaturesActivity.class);
        intent = tap(menu, R.id.infoRegis, LSSDPDeviceNetworkSettings.class);
        assertEquals("Hall", intent.getStringExtra("DeviceName"));
        assertEquals(registered.ip, intent.getStringExtra("ip_address"));
        tap(menu, R.id.advancedSettn, ChangeSetSecurityPassword.class);
        tap(menu, R.id.back, ActiveScenesListActivity.class);

        // For the unregistered speaker the same button opens ConnectingToDect instead.
        menu = openMenu(unregistered.ip);
        tap(menu, R.id.registerBt, ConnectingToDect.class);
        // The handset and advanced-feature entries must not open for an unregistered speaker:
        // nothing is started and the handsetNtRegis toast shows.
        for (int id : new int[]{R.id.internalHandsetBt, R.id.advancedfeaturesBt}) {
            // Cleared on each pass so the toast checked is the one from this click, not the one
            // left by the first pass.
            ShadowToast.reset();
            menu.findViewById(id).performClick();
            assertNull(shadowOf(menu).getNextStartedActivity());
            assertEquals(menu.getString(R.string.handsetNtRegis), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void amazonEntriesOpenByTokenOrTimeOut() {
        // --token makes the speaker answer command 208 with "AlexaRefreshToken:refresh-77".
        StandInSpeaker speaker = speakers.start("--token", "refresh-77");
        TelephonicInformation menu = openMenu(speaker.ip);
        menu.findViewById(R.id.amazonRegis).performClick();
        // A non-empty token leads to the things-to-try screen; awaitStart is needed because the
        // reply arrives on a speaker thread.
        assertOpens(AlexaThingsToTryDoneActivity.class, awaitStart(menu));
        assertTrue(speaker.received.contains("208 READ_AlexaRefreshToken"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("refresh-77"));
        // Once a reply has come in, 15 seconds of looper time must still leave no alert, whereas
        // the same wait without a reply shows somethingWentWrong at the end of this test.
        idle(15);
        assertNull(latestAlert());
        // An empty token makes the reply "AlexaRefreshToken:" with nothing after it, which must
        // lead to the sign-in screen through the LtAmazonLt entry.
        speaker.token = "";
        menu.findViewById(R.id.LtAmazonLt).performClick();
        assertOpens(AlexaSignInActivity.class, awaitStart(menu));

        // Waiting for the node to leave LSSDPNodeDB makes the click below run only after the app
        // has dropped the stopped speaker.
        speaker.stop();
        SpeakerRule.waitFor(() -> node(speaker.ip) == null);
        menu.findViewById(R.id.amazonRegis).performClick();
        idle(15);
        assertEquals(menu.getString(R.string.somethingWentWrong), latestAlert());
    }

    @Test
    public void unregisterOffersRegisteringAgainWhenRefusedAndFreesTheSlotOtherwise() {
        // --refuse-unregister keeps dectSlot at 2 and makes the unregister request 237 "2" answer
        // "2:1".
        StandInSpeaker speaker = speakers.start("--dect", "2", "--refuse-unregister");
        ActivityController<UnregisterDect> refused = openUnregister(speaker.ip);
        refused.get().findViewById(R.id.unregisterBt).performClick();
        SpeakerRule.waitFor(() -> refused.get().getString(R.string.newBase).equals(latestAlert()));
        assertEquals(2, speaker.dectSlot);
        assertTrue(node(speaker.ip).getRegistered());
        // The newBase alert's positive button must lead to registering again, and its negative
        // button back to the menu.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks already due, so the activity started by the click can be
        // read.
        idle(0);
        assertOpens(ConnectingToDect.class, shadowOf(refused.get()).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertOpens(TelephonicInformation.class, shadowOf(refused.get()).getNextStartedActivity());
        refused.pause().stop();

        // Unregister is now allowed: the speaker sets dectSlot to 0 and answers "2:0".
        speaker.refuseUnregister = false;
        final UnregisterDect screen = openUnregister(speaker.ip).get();
        final TextView text = (TextView) screen.findViewById(R.id.registeredDeviceTxt);
        assertEquals("Registered as INT2", text.getText().toString());
        screen.findViewById(R.id.unregisterBt).performClick();
        SpeakerRule.waitFor(() -> text.getText().toString().equals(screen.getString(R.string.deRegSuccess)));
        assertEquals(0, speaker.dectSlot);
        assertFalse(node(speaker.ip).getRegistered());
        // The node keeps the last status reply, here "2:0".
        assertEquals("2:0", node(speaker.ip).getStatus());
        // Two seconds of looper time are enough for the screen to go back to the menu with the
        // same ip.
        idle(2);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertOpens(TelephonicInformation.class, back);
        assertEquals(speaker.ip, back.getStringExtra(CURRENT_IPADDRESS));
    }

    @Test
    public void unregisterWithoutItsSpeakersReplyWarnsAfterAMinute() {
        StandInSpeaker speaker = speakers.start("--dect", "2");
        UnregisterDect screen = openUnregister(speaker.ip).get();
        // This speaker stops before the click, so the unregister request gets no reply.
        speaker.stop();
        SpeakerRule.waitFor(() -> node(speaker.ip) == null);
        screen.findViewById(R.id.unregisterBt).performClick();
        speakers.start("--ip", "127.0.0.2"); // unregistered: answers "2:0" to the app's status request
        // The other speaker's "2:0" must not be taken as this speaker's answer, so the old text
        // stays.
        assertEquals("Registered as INT2", ((TextView) screen.findViewById(R.id.registeredDeviceTxt)).getText().toString());
        // After 60 seconds of looper time with no reply, the somethingWentWrong alert must show.
        idle(60);
        assertEquals(screen.getString(R.string.somethingWentWrong), latestAlert());
    }

    @Test
    public void registerFillsASlotOrShowsTheRefusal() {
        // --refuse-register leaves dectSlot at 0, so the register request 237 "1" is answered
        // "3:0", shown as "Failed (3:0)".
        StandInSpeaker speaker = speakers.start("--refuse-register");
        ActivityController<ConnectingToDect> refused = openRegister(speaker.ip);
        final TextView refusal = (TextView) refused.get().findViewById(R.id.plain_message);
        SpeakerRule.waitFor(() -> refusal.getText().toString().equals("Failed (3:0)"));
        assertFalse(node(speaker.ip).getRegistered());
        refused.pause().stop();

        // Registration is now allowed: slot 0 becomes 1 and the reply "3:1" shows as "Registered
        // as INT1".
        speaker.refuseRegister = false;
        ConnectingToDect screen = openRegister(speaker.ip).get();
        final TextView message = (TextView) screen.findViewById(R.id.plain_message);
        SpeakerRule.waitFor(() -> message.getText().toString().equals("Registered as INT1"));
        assertEquals(1, speaker.dectSlot);
        assertTrue(node(speaker.ip).getRegistered());
        assertEquals("3:1", node(speaker.ip).getStatus());
        // Two seconds of looper time let the screen go back to the menu, which now carries the new
        // status.
        idle(2);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertOpens(TelephonicInformation.class, back);
        assertEquals("Registered as INT1", back.getStringExtra("registerDevice"));
        assertEquals(speaker.ip, back.getStringExtra(CURRENT_IPADDRESS));
    }

    @Test
    public void dectSwitchFollowsTheSpeakerAndWarnsOnlyWithoutReply() {
        // --dect 1 registers the speaker in slot 1; dectEnabled stays true, so its status request
        // also gets "DE".
        final StandInSpeaker speaker = speakers.start("--dect", "1");
        Intent intent = tap(openMenu(speaker.ip), R.id.advancedfeaturesBt, AdvancedFeaturesActivity.class);
        final AdvancedFeaturesActivity screen = Robolectric.buildActivity(AdvancedFeaturesActivity.class, intent).setup().get();
        final SwitchButton toggle = (SwitchButton) screen.findViewById(R.id.telephonySwitchButton);
        // "DE" checks the switch without sending it back; another speaker's "DD" leaves it.
        SpeakerRule.waitFor(() -> toggle.isChecked());
        // No 12121 message may stay pending on the screen's handler once the speaker's state has
        // been shown.
        assertFalse(screen.handler.hasMessages(12121));
        // A second speaker whose status reply ends in "DD"; it comes from another ip, so the
        // switch must stay on.
        speakers.start("--ip", "127.0.0.2", "--dect-enabled", "0");
        long replied = System.currentTimeMillis() + 500; // its "DD" follows the status the rule waits for
        SpeakerRule.waitFor(() -> System.currentTimeMillis() > replied);
        assertTrue(toggle.isChecked());
        assertFalse(speaker.received.contains("237 ENABLE_DECT"));
        // Each click sends ENABLE_DECT or DISABLE_DECT; the speaker flips dectEnabled and answers
        // "DE" or "DD", after which no 12121 message may be left pending.
        toggle.performClick();
        SpeakerRule.waitFor(() -> !speaker.dectEnabled && !screen.handler.hasMessages(12121));
        toggle.performClick();
        SpeakerRule.waitFor(() -> speaker.dectEnabled && !screen.handler.hasMessages(12121));
        // Both clicks were answered, so a minute of looper time raises no alert.
        idle(60);
        assertNull(latestAlert());

        speaker.stop();
        SpeakerRule.waitFor(() -> node(speaker.ip) == null);
        // With the speaker gone this click gets no reply, and 60 seconds of looper time must bring
        // up somethingWentWrong.
        toggle.performClick();
        idle(60);
        assertEquals(screen.getString(R.string.somethingWentWrong), latestAlert());
    }

    @Test
    public void telephonySettingsAndPairShareOpenByIntent() {
        // Each screen is started straight from an intent: it must resolve through the package
        // manager and must not be finishing after setup.
        for (Class<? extends Activity> screen : Arrays.asList(AdvancedSettingsTelephony.class, PairShareActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
            assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
            assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
    }

    /** Taps the speaker's DECT line in the scenes list and opens the menu it starts. */
    private TelephonicInformation openMenu(final String ip) {
        ListView rows = (ListView) scenes.findViewById(R.id.active_scenes_list);
        // The list has a row for this ip only once sceneMap holds that ip.
        SpeakerRule.waitFor(() -> ActiveSceneAdapter.sceneMap.containsKey(ip));
        // Measuring and laying out the list by hand makes the ListView create its child rows;
        // without this getChildCount stays 0 and nothing is clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's Holder tag carries its speaker's ip, so with several speakers only the
            // matching row's DECT area is clicked.
            if (ip.equals(((ActiveSceneAdapter.Holder) rows.getChildAt(i).getTag()).ipaddress)) {
                rows.getChildAt(i).findViewById(R.id.dect_layout).performClick();
            }
        }
        Intent intent = shadowOf(scenes).getNextStartedActivity();
        assertOpens(TelephonicInformation.class, intent);
        return Robolectric.buildActivity(TelephonicInformation.class, intent).setup().get();
    }

    private ActivityController<UnregisterDect> openUnregister(String ip) {
        // The intent the menu started builds the real screen, so the screen gets the same extras.
        return Robolectric.buildActivity(UnregisterDect.class, tap(openMenu(ip), R.id.registerBt, UnregisterDect.class)).setup();
    }

    private ActivityController<ConnectingToDect> openRegister(String ip) {
        return Robolectric.buildActivity(ConnectingToDect.class, tap(openMenu(ip), R.id.registerBt, ConnectingToDect.class)).setup();
    }

    /**
     * Clicks the view and requires that the given activity was started next, then returns the
     * intent so callers can check its extras; getNextStartedActivity removes the intent it
     * returns, so each call sees only what its own click started.
     */
    private static Intent tap(Activity screen, int id, Class<?> opens) {
        screen.findViewById(id).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertOpens(opens, intent);
        return intent;
    }

    /**
     * The one-element array carries the intent out of the lambda, because captured locals must be
     * effectively final; each poll removes the intent it sees, so the intent is kept when it is
     * found.
     */
    private static Intent awaitStart(final Activity screen) {
        final Intent[] next = new Intent[1];
        SpeakerRule.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        // Compares full class names of the started component, so a same-named class in another
        // package does not pass.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null both when no dialog exists and when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    private static LSSDPNodes node(String ip) {
        // Gives null once the app has dropped the speaker, which tests wait for after calling
        // stop.
        return LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ip);
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due; 0 runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
