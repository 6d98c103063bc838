/*
 * Activity whose onCreate only runs DeviceDiscoveryActivity's setup and adds nothing of its own.
 */
package com.bririvel.smartspeaker;

import android.os.Bundle;

public class PairShareActivity extends DeviceDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
