/*
 * Drives the active scenes list against StandInSpeaker instances on loopback and checks what each
 * row shows and where its taps lead. Every test first calls showSpeakers, which opens the list
 * screen before any speaker starts, because SpeakerRule.start needs the app's discovery server up.
 * It then waits until each speaker's art field is set and the row count matches, and lays the list
 * out so getChildAt returns rows. row builds a fresh view for tests that change node state after
 * layout, and SpeakerRule stops the speakers and drops leftover bus subscriptions after each test.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.nowplaying.NowPlayingActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScenesListTest {
    @Rule
    public SpeakerRule speakers = new SpeakerRule();

    /**
     * Set by showSpeakers; each test works only on the screen and list it opened.
     */
    private ActiveScenesListActivity activity;
    private ListView list;

    /** Opens the scenes list, starts the stand-ins (each an argument list) and lays out one row per speaker. */
    private void showSpeakers(String[]... args) {
        // The screen comes first: speakers started before it would have no discovery server to
        // announce to.
        activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.active_scenes_list);
        for (String[] a : args) {
            final String ip = speakers.start(a).ip;
            // Waits on the central repository rather than on the rows, so when the row count check
            // below passes, every speaker already has its art field set.
            SpeakerRule.waitFor(() -> ScanningHandler.getInstance().getSceneObjectFromCentralRepo(ip).getAlbum_art() != null);
        }
        SpeakerRule.waitFor(() -> list.getAdapter().getCount() == args.length);
        // Without a measure and layout pass the ListView has no child views and getChildAt returns
        // null; 1000 by 2000 leaves room for every row these tests use.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
    }

    /**
     * A null convertView makes the adapter build a new row from the node's current state, so a
     * test can change a node and read the result without laying the list out again.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void twoSpeakersGiveTwoRowsWithTheirNamesAndReportedArtOrPlaceholder() {
        // Only Den gets an --http argument, so only its row can load real art; Hall, reporting
        // source 28, is expected to show the placeholder.
        showSpeakers(new String[]{"--name", "Den", "--http", "0"}, new String[]{"--ip", "127.0.0.2", "--name", "Hall", "--source", "28"});
        assertEquals("Den", text(list.getChildAt(0), R.id.name));
        assertEquals("Hall", text(list.getChildAt(1), R.id.name));
        final ImageView art = (ImageView) list.getChildAt(0).findViewById(R.id.albumart);
        // Picasso hands results over 200 ms later on its own looper, which follows the paused clock.
        SpeakerRule.waitFor(() -> {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            // Waits for a decoded bitmap 16 pixels wide; a placeholder, or a bitmap of another
            // width, keeps the loop running.
            return art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 16;
        });
        ImageView placeholder = (ImageView) list.getChildAt(1).findViewById(R.id.albumart);
        assertEquals(R.mipmap.amazon_album_art, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recycledRowTakesTheNewSpeakersTapAndArt() {
        showSpeakers(new String[]{"--password", "p1", "--source", "28"}, new String[]{"--ip", "127.0.0.2", "--source", "19"});
        View lockedRow = list.getChildAt(0);
        ImageView art = (ImageView) lockedRow.findViewById(R.id.albumart);
        Drawable lockedArt = art.getDrawable();
        // Passing the locked first row as convertView for position 1 makes the adapter rebind it
        // to the unlocked second speaker; a tap handler or art left over from the locked speaker
        // would show up in the checks below.
        list.getAdapter().getView(1, lockedRow, list).findViewById(R.id.mainLayout).performClick();
        // The test expects the rebound tap to start no screen and the art drawable to be replaced
        // rather than kept.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotSame(lockedArt, art.getDrawable());
    }

    @Test
    public void dectStatusGivesTheRowText() {
        showSpeakers(new String[]{"--dect", "1"});
        LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress("127.0.0.1");
        String[][] cases = {{"2:0", activity.getString(R.string.notRegistered)}, {"3:0", activity.getString(R.string.notRegistered)},
                {"3:6", activity.getString(R.string.registered)}};
        for (String[] c : cases) {
            node.setStatus(c[0]);
            // The status string is the failure message, so a failing case names itself; "2:0" and
            // "3:0" read as not registered and "3:6" as registered.
            assertEquals(c[0], c[1], text(row(0), R.id.dect_reg));
        }
        // "3:1" to "3:5" each show the number: "3:2", for example, gives the registeredAs text
        // followed by " INT2".
        for (int n = 1; n <= 5; n++) {
            node.setStatus("3:" + n);
            assertEquals(activity.getString(R.string.registeredAs) + " INT" + n, text(row(0), R.id.dect_reg));
        }
    }

    @Test
    public void lockedSpeakerIsGreyedUntilThisPhoneHasItsPassword() {
        showSpeakers(new String[]{"--password", "Secret"});
        String mac = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress("127.0.0.1").getMacID();
        // Three passes over one speaker: no saved password, a wrong one, then "SECRET"; the last
        // ungreys a speaker started with "Secret", so the match expected here ignores case.
        for (String saved : new String[]{null, "wrong", "SECRET"}) {
            if (saved != null) {
                SpeakerRule.savePassword(activity, mac, saved);
            }
            // Built anew after each save so the row reflects the password just stored.
            View row = row(0);
            boolean greyed = !"SECRET".equals(saved);
            int color = ((GradientDrawable) row.findViewById(R.id.mainLayout).getBackground()).getColor().getDefaultColor();
            assertEquals(activity.getColor(greyed ? R.color.rowBackgroundGrey : R.color.rowBackground), color);
            assertEquals(greyed ? View.VISIBLE : View.GONE, row.findViewById(R.id.availTxt).getVisibility());
            // The text is the same in both states; only its visibility switches.
            assertEquals(activity.getString(R.string.passwordNeeded), text(row, R.id.availTxt));
        }
    }

    @Test
    public void rowTapsOpenTheDectScreenOrThePasswordScreenAndNowPlaying() {
        showSpeakers(new String[]{"--name", "Den", "--password", "p1"}, new String[]{"--ip", "127.0.0.2", "--name", "Hall", "--dect", "3"});
        // Den is locked, so its DECT area leads to the password screen, with Den's IP under
        // "DeviceIP", instead of to the DECT details.
        list.getChildAt(0).findViewById(R.id.dect_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetSecurityPasswordActiveScenes.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.1", intent.getStringExtra("DeviceIP"));

        list.getChildAt(1).findViewById(R.id.dect_layout).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TelephonicInformation.class.getName(), intent.getComponent().getClassName());
        // Hall's row passes its IP and the same registration text a row shows for DECT status 3.
        assertEquals("127.0.0.2", intent.getStringExtra(ActiveSceneAdapter.CURRENT_IPADDRESS));
        assertEquals(activity.getString(R.string.registeredAs) + " INT3", intent.getCharSequenceExtra("registerDevice").toString());

        list.getChildAt(1).findViewById(R.id.playing_layout).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries every listed speaker's IP in row order plus the tapped index, 1 for
        // Hall; building NowPlayingActivity from it checks that the screen finds Hall's name and
        // track from these extras alone.
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), intent.getSerializableExtra(ActiveSceneAdapter.SCENE_MAP));
        assertEquals(1, intent.getIntExtra(ActiveSceneAdapter.SCENE_POSITION, -1));
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
        assertEquals("Hall", text(nowPlaying.getWindow().getDecorView(), R.id.now_playing_name));
        assertEquals("Track 1", text(nowPlaying.getWindow().getDecorView(), R.id.now_playing_track));
    }
}
