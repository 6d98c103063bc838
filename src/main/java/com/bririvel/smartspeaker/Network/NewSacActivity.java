/*
 * Shows a fixed message. A tap or back uses intentToHome and finish, which returns to the scenes
 * list already in the stack.
 */
package com.bririvel.smartspeaker.Network;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.R;

/**
 * Says the network settings were sent to the speaker; a tap or back returns to the scenes list.
 */
public class NewSacActivity extends DeviceDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        TextView message = findViewById(R.id.plain_message);
        message.setText("Network settings sent to the speaker. Tap to return to the speakers list.");
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * finish() after the CLEAR_TOP intent makes sure this screen is gone even when the scenes list
     * is not in the stack.
     */
    private void goHome() {
        intentToHome(this);
        finish();
    }
}
