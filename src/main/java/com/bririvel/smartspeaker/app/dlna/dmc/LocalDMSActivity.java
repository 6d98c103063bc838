/*
 * Shows one text line naming the speaker IP from the CURRENT_IPADDRESS extra, after the base
 * activity's setup has run. A missing extra is printed as null.
 */
package com.bririvel.smartspeaker.app.dlna.dmc;

import android.os.Bundle;
import android.widget.TextView;

import com.bririvel.smartspeaker.ActiveSceneAdapter;
import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.R;

/**
 * Plain screen to pick local media to play on the speaker at CURRENT_IPADDRESS.
 */
public class LocalDMSActivity extends DeviceDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        ((TextView) findViewById(R.id.plain_message)).setText("Local media for " + getIntent().getStringExtra(ActiveSceneAdapter.CURRENT_IPADDRESS));
    }
}
