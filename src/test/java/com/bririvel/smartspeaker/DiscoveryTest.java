/*
 * Checks speaker discovery from end to end under Robolectric: an announced speaker gets a list
 * row, a LUCI socket and a node entry, and its reports fill the central SceneObject. SpeakerRule
 * starts speakers with flag/value options and provides waitFor for conditions that other threads
 * make true. The last test pins down a timing rule: while the link is less than 5 s old, repeated
 * announcements reuse the same NettyAndroidClient, and only after that age is the link replaced,
 * which the second "237 3" command marks.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.netty.NettyAndroidClient;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Each test starts its speakers through this rule with command-line-style options.
     */
    @Rule
    public SpeakerRule speakers = new SpeakerRule();

    @Test
    public void announcedSpeakerGetsARowWithItsNameAndDectText() {
        // The activity is set up before the speaker starts, so the app is already listening when
        // the first announcement arrives.
        ActiveScenesListActivity activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        StandInSpeaker speaker = speakers.start("--name", "Kitchen", "--dect", "2", "--every", "1");
        final ListView list = (ListView) activity.findViewById(R.id.active_scenes_list);
        // Rows come from another thread, so the test polls until the adapter holds exactly one
        // entry instead of asserting at once.
        SpeakerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        // A measure spec of 0 means UNSPECIFIED with size 0; the layout then gives the list
        // 1000x2000 so that row 0 exists as a child view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.name);
        TextView dect = (TextView) list.getChildAt(0).findViewById(R.id.dect_reg);
        assertEquals("Kitchen", name.getText().toString());
        // Only the ending is checked: with --dect 2, the row's DECT text ends in " INT2".
        assertTrue(dect.getText().toString().endsWith(" INT2"));
        // Shows that discovery also asked the speaker for its password state.
        assertTrue(speaker.received.contains("242 GETPASS"));
    }

    @Test
    public void announcementOpensTheLinkRegistersAndFillsTheSceneFromTheReports() {
        ActiveScenesListActivity activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        StandInSpeaker speaker = speakers.start("--name", "Den", "--http", "0");
        // These run without waiting, so the test expects the node entry and the socket map entry
        // to exist as soon as start returns.
        assertEquals("Den", LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress("127.0.0.1").getFriendlyname());
        assertEquals("127.0.0.1", LUCIControl.luciSocketMap.get("127.0.0.1").getRemotehost());
        // containsAll ignores order and any extra commands, so only the presence of these three is
        // required.
        assertTrue(speaker.received.containsAll(Arrays.asList("3 " + LibreApplication.LOCAL_IP, "242 GETPASS", "237 3")));
        final SceneObject scene = ScanningHandler.getInstance().getSceneObjectFromCentralRepo("127.0.0.1");
        // The album art is the field the test waits for; the track name and source are checked
        // once it is set.
        SpeakerRule.waitFor(() -> scene.getAlbum_art() != null);
        assertEquals("Track 1", scene.getTrackName());
        assertEquals(4, scene.getCurrentSource());
        // The expected URL is built from the HTTP port the speaker reports, not from a fixed port.
        assertEquals("http://127.0.0.1:" + speaker.httpPort() + "/coverart.jpg", scene.getAlbum_art());
        ListView list = (ListView) activity.findViewById(R.id.active_scenes_list);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A first notification rebuilds the link only when the link is older than 5 s; others only refresh it. */
    @Test
    public void firstNotificationRebuildsTheLinkOnlyAfterFiveSeconds() throws Exception {
        // Only the side effects of startup are needed here, so no activity reference is kept.
        Robolectric.buildActivity(ActiveScenesListActivity.class).setup();
        final StandInSpeaker speaker = speakers.start("--every", "0.2");
        NettyAndroidClient first = LUCIControl.luciSocketMap.get("127.0.0.1");
        // The counter is reset after the first link exists, so the wait below counts only
        // announcements that arrive while that link is young.
        speaker.announcements = 0;
        SpeakerRule.waitFor(() -> speaker.announcements > 2);
        // The same client instance and a single "237 3" after several announcements show that the
        // young link was refreshed, not rebuilt.
        assertSame(first, LUCIControl.luciSocketMap.get("127.0.0.1"));
        assertEquals(1, count(speaker, "237 3"));
        // Sleeps until 5.1 s after the link was created; for example, a link created at t=1000 ms
        // and checked at t=3000 ms gives a 3100 ms sleep. Math.max keeps the value from going
        // negative, because Thread.sleep rejects negative times.
        Thread.sleep(Math.max(0, first.getCreationTime() + 5100 - System.currentTimeMillis()));
        speaker.announcements = 0;
        // The wait also requires the node lookup to succeed, so the map is read only after the
        // rebuilt link and its node are in place.
        SpeakerRule.waitFor(() -> count(speaker, "237 3") == 2
                && LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress("127.0.0.1") != null);
        assertNotSame(first, LUCIControl.luciSocketMap.get("127.0.0.1"));
    }

    /**
     * Counts exact matches only, so "237 3" is not matched by a command that merely starts with
     * it.
     */
    private static int count(StandInSpeaker speaker, String command) {
        int n = 0;
        for (String c : speaker.received) {
            n += c.equals(command) ? 1 : 0;
        }
        return n;
    }
}
