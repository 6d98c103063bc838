/*
 * Starts the launcher activity under Robolectric and checks two things: the scenes list is backed
 * by an ActiveSceneAdapter, and a TCP connection to local port 1800 succeeds. When the show.wait
 * property is given, it keeps draining the main looper for that many seconds so that results from
 * background threads reach the list. It then lays the window out at a fixed 720x1280 size, prints
 * one line per visible row, and renders the screen into a PNG file.
 */
package com.bririvel.smartspeaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts: the launcher's list is up and the discovery server listens. Run alone with
 * -Dshow.wait=N, it also waits N seconds for speakers, prints the rows and saves target/scenes-list.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheScenesListAndTheDiscoveryServerListens() throws Exception {
        // setup() drives the activity through create, start and resume, so anything the app opens
        // at launch is already running when the next lines run.
        ActiveScenesListActivity activity = Robolectric.buildActivity(ActiveScenesListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.active_scenes_list);
        assertTrue(list.getAdapter() instanceof ActiveSceneAdapter);
        // The Socket constructor throws if the connection is refused, so a missing listener fails
        // the test here; try-with-resources closes the probe connection right away.
        try (Socket socket = new Socket("127.0.0.1", 1800)) {
            assertTrue(socket.isConnected());
        }
        // Integer.getInteger returns the default 0 when the property is unset, so end equals now
        // and the loop is skipped. With -Dshow.wait=3 the loop runs for 3000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("show.wait", 0);
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the messages that background work has posted, which is
            // how late speaker reports reach the adapter while the loop waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        // ListView creates its row views only during layout, so the decor view is measured and
        // laid out exactly before rows are read or drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        System.out.println("Scenes list: " + list.getAdapter().getCount() + " speaker(s)");
        // Child views are walked rather than adapter positions, so only the rows that fit in 1280
        // px are printed even if the adapter count is higher.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.name) + " | " + text(row, R.id.dect_reg)
                    + (row.findViewById(R.id.availTxt).getVisibility() == View.VISIBLE ? " | " + text(row, R.id.availTxt) : ""));
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if its parent
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/scenes-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
