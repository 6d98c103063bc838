/*
 * JUnit rule shared by the Robolectric tests. start launches a StandInSpeaker and blocks until the
 * app's node database holds its node with a pass key and a status. after stops every started
 * speaker and waits for each node to leave, and before and after both clear the static bus's
 * subscriptions. waitFor is how the tests let the app progress, running the main looper between
 * polls, and savePassword writes the phone's saved password list.
 */
package com.bririvel.smartspeaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.netty.BusProvider;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import speaker.StandInSpeaker;

/** Test help: stand-in speakers on loopback, stopped after each test, and waiting on the main looper. */
public class SpeakerRule extends ExternalResource {
    /**
     * Every speaker start has launched in this test, in start order; after stops them all.
     */
    private final List<StandInSpeaker> speakers = new ArrayList<>();

    /**
     * Starts a stand-in (the app's discovery server must be up: start a screen first) and waits
     * until the app has its node with the password key and DECT status it reports.
     */
    public StandInSpeaker start(String... args) {
        StandInSpeaker speaker = new StandInSpeaker(args);
        speaker.start();
        speakers.add(speaker);
        final String ip = speaker.ip;
        waitFor(() -> {
            LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ip);
            // All three must be present: rows and setup screens read the pass key and status, so
            // returning as soon as the node appears could let them read null.
            return node != null && node.getPassKeyValue() != null && node.getStatus() != null;
        });
        return speaker;
    }

    @Override
    protected void before() {
        forgetScreensOfEarlierTests();
    }

    @Override
    protected void after() {
        forgetScreensOfEarlierTests();
        for (final StandInSpeaker speaker : speakers) {
            speaker.stop();
            // Waiting for the node to leave keeps a stopped speaker out of the next test's list.
            waitFor(() -> LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(speaker.ip) == null);
        }
    }

    /**
     * Robolectric never stops the screens a test leaves open, and the app's bus is static: drop
     * their subscriptions so they cannot act on another test's speakers.
     */
    private static void forgetScreensOfEarlierTests() {
        ((Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType")).clear();
    }

    /** Leaves this phone with one saved speaker password, for the speaker whose MAC id is mac. */
    public static void savePassword(Context context, String mac, String password) {
        PasswordSecurityList entry = new PasswordSecurityList();
        entry.setMacID(mac);
        entry.setSecurityPassword(password);
        // A new map with a single entry is written, so no password saved earlier is kept.
        LinkedHashMap<String, PasswordSecurityList> saved = new LinkedHashMap<>();
        saved.put(mac, entry);
        SharedPreferenceUtils.setSecurityPasswordList(context, saved);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        // Wall clock rather than the looper's clock, because speakers and network replies run on
        // real threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                // Sleeping gives background threads time to post work, then idle runs what they
                // posted to the main thread; the condition is checked before any idling, so one
                // that already holds returns at once.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
