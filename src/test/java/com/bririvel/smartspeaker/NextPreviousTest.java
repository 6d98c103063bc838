/*
 * Tests ActiveSceneAdapter.doNextPrevious against a speaker from SpeakerRule. Setup builds the
 * launcher, starts the speaker and creates a second adapter whose Handler records every message
 * code it receives in handled. The tests read back the boolean result of each call, the "40 "
 * commands the speaker received in order, and the handled codes. Together these show which sources
 * allow next or previous, and that an allowed skip leads to a new track being reported.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.Scanning.Constants;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class NextPreviousTest {
    @Rule
    public SpeakerRule speakers = new SpeakerRule();

    /**
     * Holds msg.what values in arrival order; it is filled on the main looper.
     */
    private final List<Integer> handled = new ArrayList<>();
    private ActiveSceneAdapter adapter;
    private StandInSpeaker speaker;

    @Before
    public void showSpeaker() {
        ActiveScenesListActivity activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        speaker = speakers.start();
        // List.add returns true, so the callback marks every message as handled after recording
        // it.
        adapter = new ActiveSceneAdapter(activity, R.layout.scenes_listview_layout,
                new Handler(Looper.getMainLooper(), msg -> handled.add(msg.what)));
    }

    private List<String> nextPrevCommands() {
        // Keeps only commands that start with "40 ", so other traffic from discovery does not
        // affect the comparisons.
        List<String> sent = new ArrayList<>();
        for (String c : speaker.received) {
            if (c.startsWith("40 ")) sent.add(c);
        }
        return sent;
    }

    @Test
    public void nextReachesTheSpeakerWhichReportsItsNewTrack() {
        final SceneObject scene = ScanningHandler.getInstance().getSceneObjectFromCentralRepo("127.0.0.1");
        // Waiting for "Track 1" first ensures that the change to "Track 2" comes from the next
        // command, not from the initial report.
        SpeakerRule.waitFor(() -> "Track 1".equals(scene.getTrackName()));
        assertTrue(adapter.doNextPrevious(true, scene));
        SpeakerRule.waitFor(() -> "Track 2".equals(scene.getTrackName()));
        assertEquals(Arrays.asList("40 NEXT"), nextPrevCommands());
        // A single successful next leads to exactly one message, PREPARATION_INIT.
        assertEquals(Arrays.asList(ActiveSceneAdapter.PREPARATION_INIT), handled);
    }

    @Test
    public void sourceDecidesWhatNextAndPreviousDo() {
        String ip = "127.0.0.1";
        // This call returns true, yet the final command list shows that it sent no "40 " command.
        assertTrue(adapter.doNextPrevious(true, new SceneObject("", "Track", 4, ip), false));
        // Sources 0, 2 and 12 refuse both directions, through both overloads.
        for (int source : new int[]{0, 2, 12}) {
            assertFalse(adapter.doNextPrevious(true, new SceneObject("", "Track", source, ip)));
            assertFalse(adapter.doNextPrevious(false, new SceneObject("", "Track", source, ip), true));
        }
        // With source 21 and this marker in the track name, next is refused but previous is
        // allowed.
        SceneObject skipDisabled = new SceneObject("", "Track skipdisabled:;:", 21, ip);
        assertFalse(adapter.doNextPrevious(true, skipDisabled));
        assertTrue(adapter.doNextPrevious(false, skipDisabled));
        assertTrue(adapter.doNextPrevious(true, new SceneObject("", "Track", 28, ip)));
        // One socket keeps the order: once the last command is in, nothing sent earlier is missing.
        SpeakerRule.waitFor(() -> nextPrevCommands().contains("40 NEXT") && handled.size() == 2);
        // Only two commands went out: the previous from the skipdisabled scene, then the next from
        // source 28.
        assertEquals(Arrays.asList("40 PREV", "40 NEXT"), nextPrevCommands());
        assertEquals(Arrays.asList(ActiveSceneAdapter.PREPARATION_INIT, Constants.ALEXA_NEXT_PREV_INIT), handled);
    }
}
