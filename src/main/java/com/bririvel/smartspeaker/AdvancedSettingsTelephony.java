/*
 * Plain screen that only inflates the advanced_settings_telephony layout and attaches no behaviour
 * or listeners.
 */
package com.bririvel.smartspeaker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AdvancedSettingsTelephony extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings_telephony);
    }
}
