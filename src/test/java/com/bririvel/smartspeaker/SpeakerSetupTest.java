/*
 * Walks the speaker setup screens end to end. The phone's Wi-Fi connection and location come from
 * Robolectric shadows, while the speaker's HTTP pages come from a StandInSpeaker or from a socket
 * that always answers 503, reached through the http.proxyHost and http.proxyPort properties. Each
 * test opens screens with open, uses next to wait for the screen the app starts (recording every
 * started screen in opened), and uses dialogSaying to wait for a given alert. A Volley event
 * listener counts requests in flight so tearDown can wait for them before closing screens,
 * stopping servers and clearing the proxy properties.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.bririvel.smartspeaker.Ls9Sac.ConnectingToMainNetwork;
import com.bririvel.smartspeaker.Network.LSSDPDeviceNetworkSettings;
import com.bririvel.smartspeaker.Network.NewSacActivity;
import com.bririvel.smartspeaker.Network.SacActivityScreenForLaunchWifiSettings;
import com.bririvel.smartspeaker.Network.WifiConnection;
import com.bririvel.smartspeaker.Network.ssid_configuration;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import speaker.StandInSpeaker;

/**
 * Speaker setup. Requests to the hotspot address go through the JVM's proxy setting to a stand-in
 * on 127.0.0.1; the phone's Wi-Fi and location are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSetupTest {
    /**
     * The SSID the phone joins to be on the speaker's hotspot; fromSetup passes it on as
     * DeviceSSID.
     */
    private static final String HOTSPOT = "Bririvel_L800HX_A1B2C3";

    @Rule
    public SpeakerRule speakers = new SpeakerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of all started screens in the order next saw them, with the app's package prefix cut
     * off.
     */
    private final List<String> opened = new ArrayList<>();
    /**
     * Kept newest first, so tearDown closes screens in the reverse of their opening order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Requests queued but not yet finished; the listener below keeps the count and volleyAnswered
     * waits for zero.
     */
    private final AtomicInteger volleyBusy = new AtomicInteger();
    private final RequestQueue.RequestEventListener volleyListener = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) volleyBusy.incrementAndGet();
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) volleyBusy.decrementAndGet();
    };
    private StandInSpeaker hotspot;
    private ServerSocket failing;

    @Before
    public void setUp() {
        // Every test runs with location permitted and the network provider on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The password map is held by the application class and the scan result by a singleton, so
        // both are emptied before each test.
        LibreApplication.passwordSecurityHashMap.getHashmap().clear();
        WifiConnection.getInstance().clearWifiScanResult();
        RequestQueueSingleton.getInstance(app).getRequestQueue().addRequestEventListener(volleyListener);
    }

    /** No request may outlive the proxy setting: wait for Volley, close the screens, then clear it. */
    @After
    public void tearDown() throws IOException {
        // Order matters: a request still running after the proxy properties are cleared would go
        // to the hotspot address itself.
        volleyAnswered();
        RequestQueueSingleton.getInstance(app).getRequestQueue().removeRequestEventListener(volleyListener);
        for (ActivityController<?> screen : screens) screen.close();
        // Closing the failing socket makes its server thread's accept throw, which ends that
        // thread.
        if (hotspot != null) hotspot.stop();
        if (failing != null) failing.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // nonProxyHosts is cleared as well, since one test sets it.
        System.clearProperty("http.nonProxyHosts");
    }

    /** A speaker in setup mode: serves its pages, not announced on the home network. */
    private StandInSpeaker hotspot(String... password) {
        // The port the pages are served on is read back with httpPort; caller arguments such as
        // --password follow the fixed ones.
        List<String> args = new ArrayList<>(Arrays.asList("--http", "0", "--name", "Den", "--ip", "127.0.0.9", "--app", "127.0.0.1:9"));
        args.addAll(Arrays.asList(password));
        hotspot = new StandInSpeaker(args.toArray(new String[0]));
        hotspot.start();
        // From here, requests to the hotspot address reach this speaker.
        proxyTo(hotspot.httpPort());
        return hotspot;
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Stands for a speaker whose pages fail (503); notes each request line. */
    private List<String> unansweringSpeaker() throws IOException {
        failing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        List<String> asked = new CopyOnWriteArrayList<>();
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = failing.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Only the request line is kept; through a proxy it carries the full URL,
                        // which the tests check for 192.168.43.1.
                        asked.add(in.readLine());
                        // Headers are skipped up to the blank line before answering. A dropped
                        // connection gives a null line and a NullPointerException, which, like the
                        // IOException from closing the socket, ends the thread.
                        while (!in.readLine().isEmpty()) { }
                        s.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    }
                }
            } catch (IOException | NullPointerException closed) { }
        });
        // Daemon, so a thread left waiting in accept cannot keep the JVM from exiting.
        server.setDaemon(true);
        server.start();
        proxyTo(failing.getLocalPort());
        return asked;
    }

    private void joinWifi(String ssid) {
        // Robolectric's WifiInfo gets the SSID and becomes the connection WifiManager reports,
        // which is how a test joins a network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(info)).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the screen's start-up requests have already been
        // sent when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(0, controller);
        return controller.get();
    }

    private Intent next(Class<?> screen) {
        return next(screen.getName());
    }

    /** Waits until the app starts the screen (class, or "action data"); notes all started on the way. */
    private Intent next(String what) {
        final Intent[] found = new Intent[1];
        SpeakerRule.waitFor(() -> {
            // Drains started intents until the wanted one is found, noting each; intents after it
            // stay queued for the next call.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Explicit intents are named by class, implicit ones by action plus data, as with
                // the VIEW intent for the market link in nextGoesByNetworkAndSavedPassword.
                String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + (i.getData() == null ? "" : " " + i.getData());
                // Cutting the package gives entries such as ".Network.ssid_configuration", the
                // form the tests compare against.
                opened.add(name.replace("com.bririvel.smartspeaker", ""));
                if (name.equals(what)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The extras the setup screen passes on. */
    private static Intent fromSetup() {
        return new Intent().putExtra("DeviceIP", "192.168.43.1").putExtra("activity", "SacListActivity").putExtra("DeviceSSID", HOTSPOT);
    }

    private void volleyAnswered() {
        SpeakerRule.waitFor(() -> volleyBusy.get() == 0);
    }

    /** Waits for a new dialog with the text; returns it. */
    private static AlertDialog dialogSaying(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // startsWith lets a message with more text after the expected one still match.
        SpeakerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(expected));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting makes the next call wait for a new dialog instead of matching this one again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Counts all shown dialogs so far whose message is exactly somethingWentWrong, so tests
     * compare running totals.
     */
    private int wentWrong() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(R.string.somethingWentWrong).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        }
        return n;
    }

    @Test
    public void setupFromScenesListDeliversHomeNetworkToSpeaker() {
        hotspot();
        joinWifi("Home");
        // Starting from the list screen also brings up the discovery server that speakers.start
        // needs at the end of the test.
        open(ActiveScenesListActivity.class, null).findViewById(R.id.setup_speaker).performClick();
        SacActivityScreenForLaunchWifiSettings sac = open(SacActivityScreenForLaunchWifiSettings.class, next(SacActivityScreenForLaunchWifiSettings.class));
        sac.findViewById(R.id.btnCallingWifiSettings).performClick();
        // The app asks for the system Wi-Fi settings for a result; joining the hotspot and then
        // returning RESULT_OK plays the user's round trip.
        ShadowActivity.IntentForResult settings = shadowOf(sac).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        joinWifi(HOTSPOT);
        shadowOf(sac).receiveResult(settings.intent, Activity.RESULT_OK, null);

        EnterSecurityPasswordActivity enter = open(EnterSecurityPasswordActivity.class, next(EnterSecurityPasswordActivity.class));
        // The speaker has been told the phone's locale by the time the password screen opens.
        assertEquals("en-US", hotspot.locale);
        ((EditText) enter.findViewById(R.id.passwordET)).setText("1234");
        ((EditText) enter.findViewById(R.id.confirmPassET)).setText("1234");
        enter.findViewById(R.id.saveBt).performClick();
        press(dialogSaying(R.string.passSet));
        assertEquals("1234", hotspot.password);
        // The password is stored under A1B2C3, the part of HOTSPOT after its last underscore.
        assertEquals("1234", SharedPreferenceUtils.getSecurityPasswordList(app).get("A1B2C3").getSecurityPassword());

        ssid_configuration config = open(ssid_configuration.class, next(ssid_configuration.class));
        Spinner networks = (Spinner) config.findViewById(R.id.ssidSpinner);
        // Two networks are listed, with Home, the network the phone was on before joining the
        // hotspot, chosen first.
        assertEquals(2, networks.getAdapter().getCount());
        assertEquals("Home", networks.getSelectedItem());
        ((EditText) config.findViewById(R.id.sac_setup_password)).setText("homepass1");
        ((CheckBox) config.findViewById(R.id.rememCheckBox)).setChecked(true);
        config.findViewById(R.id.btnSaveNetworkSettings).performClick();
        press(dialogSaying(R.string.selectedConfigMsg));
        open(ConnectingToMainNetwork.class, next(ConnectingToMainNetwork.class));
        assertEquals("Home", hotspot.lastSsid);
        assertEquals("homepass1", hotspot.lastPassphrase);
        assertEquals("PSK", hotspot.lastSecurity);
        // No rename was made, so the device name sent is empty.
        assertEquals("", hotspot.lastDeviceName);
        assertEquals("homepass1", app.getSharedPreferences("Your_Shared_Prefs", 0).getString("Home", ""));

        // The hotspot goes away and a speaker of the same name joins the home network; the flow
        // ends on the scenes list.
        hotspot.stop();
        speakers.start("--name", "Den");
        next(ActiveScenesListActivity.class);
        // Only the password answer opens the next screen.
        assertEquals(Arrays.asList(".Network.SacActivityScreenForLaunchWifiSettings", Settings.ACTION_WIFI_SETTINGS,
                ".EnterSecurityPasswordActivity", ".Network.ssid_configuration",
                ".Ls9Sac.ConnectingToMainNetwork", ".ActiveScenesListActivity"), opened);
    }

    @Test
    public void nextGoesByNetworkAndSavedPassword() {
        // The speaker holds 1234, which decides between the last two steps.
        hotspot("--password", "1234");
        joinWifi("Home");
        SacActivityScreenForLaunchWifiSettings sac = open(SacActivityScreenForLaunchWifiSettings.class, null);
        // On a home network Next only shows an error; on "Speaker.d" it offers the Google Cast app
        // and opens its market page; neither case sends anything to the speaker.
        sac.findViewById(R.id.btnNext).performClick();
        press(dialogSaying(R.string.title_error_sac_message));
        joinWifi("Speaker.d");
        sac.findViewById(R.id.btnNext).performClick();
        press(dialogSaying(R.string.gCastAppLaunch));
        next("android.intent.action.VIEW market://details?id=com.google.android.apps.chromecast.app");
        assertTrue(hotspot.requests.isEmpty());

        joinWifi(HOTSPOT);
        // A saved password that matches the speaker's lets Next go straight to network choice.
        SpeakerRule.savePassword(app, "A1B2C3", "1234");
        sac.findViewById(R.id.btnNext).performClick();
        next(ssid_configuration.class);

        // With a saved password that no longer matches, just opening the screen on the hotspot
        // leads to SetSecurityPassword and to no other screen.
        SpeakerRule.savePassword(app, "A1B2C3", "5678");
        opened.clear();
        open(SacActivityScreenForLaunchWifiSettings.class, null);
        next(SetSecurityPassword.class);
        assertEquals(Arrays.asList(".SetSecurityPassword"), opened);
    }

    @Test
    public void unknownPasswordAnswerKeepsTheSetupScreen() {
        // With a password answer the app does not recognise, it shows one somethingWentWrong
        // dialog and keeps the setup screen open.
        hotspot("--password-answer", "busy");
        joinWifi(HOTSPOT);
        SacActivityScreenForLaunchWifiSettings sac = open(SacActivityScreenForLaunchWifiSettings.class, null);
        SpeakerRule.waitFor(() -> wentWrong() == 1);
        assertFalse(sac.isFinishing());
    }

    @Test
    public void unansweredSetupRetriesThenTimesOut() throws Exception {
        // Every page answers 503, so each request the app makes is noted and fails.
        List<String> asked = unansweringSpeaker();
        joinWifi(HOTSPOT);
        SacActivityScreenForLaunchWifiSettings sac = open(SacActivityScreenForLaunchWifiSettings.class, null);
        SpeakerRule.waitFor(() -> wentWrong() == 1);
        int names = 0;
        for (String line : asked) {
            // The full URL in each request line shows it went through the proxy to the hotspot
            // address.
            assertTrue(line, line.startsWith("GET http://192.168.43.1/"));
            if (line.contains("/DeviceName.asp")) names++;
        }
        // By the first error there were 15 requests, 8 of them for DeviceName.asp; the test pins
        // both counts.
        assertEquals(8, names);
        assertEquals(15, asked.size());
        // On the looper clock, 14 more seconds leave the screen up; one more second finishes it,
        // back to the scenes list, with a second error dialog and no further requests.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertFalse(sac.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next(ActiveScenesListActivity.class);
        assertTrue(sac.isFinishing());
        assertEquals(2, wentWrong());
        assertEquals(15, asked.size());
    }

    @Test
    public void failingScanListIsAskedThreeTimesMoreThenReported() throws Exception {
        List<String> asked = unansweringSpeaker();
        // The "activity" extra overrides fromSetup's, and the scan list is requested without the
        // phone joining any network.
        ssid_configuration config = open(ssid_configuration.class, fromSetup().putExtra("activity", "LSSDPDeviceNetworkSettings"));
        SpeakerRule.waitFor(() -> wentWrong() == 1);
        // Four requests, the first and three retries, before the error; the progress dialog is
        // dismissed by then.
        assertEquals(4, asked.size());
        assertFalse(config.mProgressDialog.isShowing());
    }

    @Test
    public void enterPasswordValidatesAndSkipGoesOn() {
        hotspot();
        EnterSecurityPasswordActivity enter = open(EnterSecurityPasswordActivity.class, fromSetup());
        // Six bad pairs, each matched to its alert: an empty entry, 3 and 13 characters out of
        // range, an empty confirmation, a 2-character confirmation, and two 4-digit entries that
        // differ.
        String[][] entries = {{"", "1234"}, {"123", "123"}, {"1234567890123", "1234"}, {"1234", ""}, {"1234", "12"}, {"1234", "1243"}};
        int[] messages = {R.string.enterPass, R.string.passLimit, R.string.passLimit, R.string.reEnterPass, R.string.passLimit, R.string.passNoMatch};
        for (int i = 0; i < entries.length; i++) {
            ((EditText) enter.findViewById(R.id.passwordET)).setText(entries[i][0]);
            ((EditText) enter.findViewById(R.id.confirmPassET)).setText(entries[i][1]);
            enter.findViewById(R.id.saveBt).performClick();
            press(dialogSaying(messages[i]));
        }
        // Skip still posts once to DevicePassword.asp, leaving the speaker with an empty password
        // and the phone with none saved.
        enter.findViewById(R.id.skipBt).performClick();
        assertEquals(HOTSPOT, next(ssid_configuration.class).getStringExtra("DeviceSSID"));
        assertEquals(Arrays.asList("POST /DevicePassword.asp"), hotspot.requests);
        assertEquals("", hotspot.password);
        assertTrue(SharedPreferenceUtils.getSecurityPasswordList(app).isEmpty());
    }

    @Test
    public void setSecurityPasswordAcceptsOnlyTheSpeakersPassword() {
        hotspot("--password", "Secret1");
        SetSecurityPassword set = open(SetSecurityPassword.class, fromSetup());
        // Waits for the requests the screen sends on opening before entering anything.
        volleyAnswered();
        EditText entry = (EditText) set.findViewById(R.id.securityPasswordET);
        set.findViewById(R.id.enterBt).performClick();
        press(dialogSaying(R.string.enterPass));
        entry.setText("Secret2");
        set.findViewById(R.id.enterBt).performClick();
        press(dialogSaying(R.string.invalidPass));
        // A wrong password saves nothing; only the speaker's own is stored, under A1B2C3.
        assertTrue(SharedPreferenceUtils.getSecurityPasswordList(app).isEmpty());
        entry.setText("Secret1");
        set.findViewById(R.id.enterBt).performClick();
        press(dialogSaying(R.string.passSet));
        next(ssid_configuration.class);
        assertEquals("Secret1", SharedPreferenceUtils.getSecurityPasswordList(app).get("A1B2C3").getSecurityPassword());
    }

    @Test
    public void networkChoiceSecurityManualSsidAndRename() {
        hotspot("--password", "1234");
        joinWifi(HOTSPOT);
        open(SacActivityScreenForLaunchWifiSettings.class, null);
        ssid_configuration config = open(ssid_configuration.class, next(ssid_configuration.class));
        Spinner networks = (Spinner) config.findViewById(R.id.ssidSpinner);
        EditText passphrase = (EditText) config.findViewById(R.id.sac_setup_password);
        // The first network turns the passphrase field off and the second turns it on; the waits
        // cover the change arriving after the selection.
        networks.setSelection(0);
        SpeakerRule.waitFor(() -> !passphrase.isEnabled());
        assertEquals("Cafe", networks.getSelectedItem());
        networks.setSelection(1);
        SpeakerRule.waitFor(() -> passphrase.isEnabled());
        passphrase.setText("short");
        config.findViewById(R.id.btnSaveNetworkSettings).performClick();
        // Five characters are refused with a toast before anything is sent.
        assertEquals(config.getString(R.string.passLenghtWpa), ShadowToast.getTextOfLatestToast());

        ((CheckBox) config.findViewById(R.id.isManualCheckBox)).setChecked(true);
        ((EditText) config.findViewById(R.id.manualSSID)).setText("Attic");
        // Manual mode sends the typed SSID instead of the spinner choice, still with PSK security.
        passphrase.setText("atticpass");
        // The name is typed between two presses of btnSceneName.
        config.findViewById(R.id.btnSceneName).performClick();
        ((EditText) config.findViewById(R.id.eTSceneName)).setText("Attic Speaker");
        config.findViewById(R.id.btnSceneName).performClick();
        config.findViewById(R.id.btnSaveNetworkSettings).performClick();
        press(dialogSaying(R.string.selectedConfigMsg));
        next(ConnectingToMainNetwork.class);
        assertEquals("Attic", hotspot.lastSsid);
        assertEquals("atticpass", hotspot.lastPassphrase);
        assertEquals("PSK", hotspot.lastSecurity);
        assertEquals("Attic Speaker", hotspot.lastDeviceName);
    }

    @Test
    public void tooLongNameIsRefusedAndTheNetworkStillSent() {
        hotspot("--password", "1234");
        joinWifi(HOTSPOT);
        open(SacActivityScreenForLaunchWifiSettings.class, null);
        ssid_configuration config = open(ssid_configuration.class, next(ssid_configuration.class));
        ((Spinner) config.findViewById(R.id.ssidSpinner)).setSelection(0);
        SpeakerRule.waitFor(() -> !config.findViewById(R.id.sac_setup_password).isEnabled());
        config.findViewById(R.id.btnSceneName).performClick();
        ((EditText) config.findViewById(R.id.eTSceneName)).setText("A speaker name that is longer than fifty characters");
        // The name is 51 characters, one over fifty.
        config.findViewById(R.id.btnSceneName).performClick();
        config.findViewById(R.id.btnSaveNetworkSettings).performClick();
        press(dialogSaying(R.string.selectedConfigMsg));
        // The name is refused with a failed alert after the network alert, yet the network still
        // reaches the speaker and the name sent stays empty.
        press(dialogSaying(R.string.failed));
        next(ConnectingToMainNetwork.class);
        assertEquals("Cafe", hotspot.lastSsid);
        assertEquals("", hotspot.lastDeviceName);
    }

    @Test
    public void networkSettingsOfAListedSpeakerGoOverItsLink() {
        open(ActiveScenesListActivity.class, null);
        // The list screen was opened first so start can find this speaker; --networks gives the
        // scan two networks.
        StandInSpeaker speaker = speakers.start("--name", "Kitchen", "--http", "0", "--networks", "Home:WPA2PSK,Old:WEP");
        proxyTo(speaker.httpPort());
        // The speaker's own address is loopback here: let the proxy setting cover it too.
        System.setProperty("http.nonProxyHosts", "");
        open(LSSDPDeviceNetworkSettings.class, new Intent().putExtra("DeviceName", "Kitchen").putExtra("ip_address", speaker.ip))
                .findViewById(R.id.network_settings).performClick();
        ssid_configuration config = open(ssid_configuration.class, next(ssid_configuration.class));
        Spinner networks = (Spinner) config.findViewById(R.id.ssidSpinner);
        // The spinner fills only once the speaker's scan list has come back over its own address.
        SpeakerRule.waitFor(() -> networks.getAdapter().getCount() == 2);
        assertTrue(speaker.requests.contains("GET /ScanResult.asp"));
        config.findViewById(R.id.btnSceneName).performClick();
        ((EditText) config.findViewById(R.id.eTSceneName)).setText("Pantry");
        config.findViewById(R.id.btnSceneName).performClick();
        // The rename reaches the speaker on its own, before the network is saved.
        SpeakerRule.waitFor(() -> "Pantry".equals(speaker.name));
        networks.setSelection(0);
        ((EditText) config.findViewById(R.id.sac_setup_password)).setText("homepass1");
        config.findViewById(R.id.btnSaveNetworkSettings).performClick();
        press(dialogSaying(R.string.selectedConfigMsg));
        // For a speaker already listed, the flow goes on to NewSacActivity, not
        // ConnectingToMainNetwork.
        next(NewSacActivity.class);
        // The chosen network and passphrase arrive at the speaker as the line "125
        // Home,homepass1".
        SpeakerRule.waitFor(() -> speaker.received.contains("125 Home,homepass1"));
    }
}
