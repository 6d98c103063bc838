/*
 * Shows one text line naming the target speaker's IP and its current source, both taken from
 * intent extras. A missing extra is printed as the word null.
 */
package com.bririvel.smartspeaker;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Plain screen to pick something to play on the speaker at CURRENT_IPADDRESS.
 */
public class SourcesOptionActivity extends DeviceDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        ((TextView) findViewById(R.id.plain_message)).setText("Sources for " + getIntent().getStringExtra(ActiveSceneAdapter.CURRENT_IPADDRESS)
                + " (current source " + getIntent().getStringExtra("current_source") + ")");
    }
}
