package com.bririvel.smartspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Rule
    public SpeakerRule speakers = new SpeakerRule();

    @Test
    public void announcedSpeakerGetsARowWithItsNameAndDectText() {
        ActiveScenesListActivity activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        StandInSpeaker speaker = speakers.start("--name", "Kitchen", "--dect", "2", "--every", "1");
        final ListView list = (ListView) activity.findViewById(R.id.active_scenes_list);
        SpeakerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.name);
        TextView dect = (TextView) list.getChildAt(0).findViewById(R.id.dect_reg);
        assertEquals("Kitchen", name.getText().toString());
        assertTrue(dect.getText().toString().endsWith(" INT2"));
        assertTrue(speaker.received.contains("242 GETPASS"));
    }
}
