package com.bririvel.smartspeaker;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheScenesListAndTheDiscoveryServerListens() throws Exception {
        ActiveScenesListActivity activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.active_scenes_list);
        assertTrue(list.getAdapter() instanceof ActiveSceneAdapter);
        try (Socket socket = new Socket("127.0.0.1", 1800)) {
            assertTrue(socket.isConnected());
        }
    }
}
