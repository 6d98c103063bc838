/*
 * Shows one text line naming the speaker IP from the "speakerIpaddress" extra. If the extra is
 * absent, the concatenated text shows null in its place.
 */
package com.bririvel.smartspeaker.alexa_signin;

import android.os.Bundle;
import android.widget.TextView;

import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.R;

/**
 * Plain things-to-try screen for the signed-in speaker at "speakerIpaddress".
 */
public class AlexaThingsToTryDoneActivity extends DeviceDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        ((TextView) findViewById(R.id.plain_message)).setText("Alexa things to try for " + getIntent().getStringExtra("speakerIpaddress"));
    }
}
