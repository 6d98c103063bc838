/*
 * Shows one text line naming the speaker IP from the "speakerIpaddress" extra. If the extra is
 * missing, the text reads null because of string concatenation.
 */
package com.bririvel.smartspeaker.alexa_signin;

import android.os.Bundle;
import android.widget.TextView;

import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.R;

/**
 * Plain sign-in screen for the speaker at "speakerIpaddress".
 */
public class AlexaSignInActivity extends DeviceDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        ((TextView) findViewById(R.id.plain_message)).setText("Alexa sign-in for " + getIntent().getStringExtra("speakerIpaddress"));
    }
}
