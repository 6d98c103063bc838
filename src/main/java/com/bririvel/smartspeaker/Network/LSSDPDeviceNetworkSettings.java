/*
 * Reads the speaker's name and IP from the intent, shows them, and forwards them to
 * ssid_configuration when the button is tapped.
 */
package com.bririvel.smartspeaker.Network;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.R;

/**
 * Shows the speaker's name and IP ("DeviceName", "ip_address") and opens its network settings.
 */
public class LSSDPDeviceNetworkSettings extends DeviceDiscoveryActivity {
    private String deviceName;
    private String ipAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lssdp_device_network_settings);
        // Either extra may be missing. Then the field is null and the TextView shows nothing.
        deviceName = getIntent().getStringExtra("DeviceName");
        ipAddress = getIntent().getStringExtra("ip_address");
        ((TextView) findViewById(R.id.device_name)).setText(deviceName);
        ((TextView) findViewById(R.id.device_ip)).setText(ipAddress);
        Button networkSettings = findViewById(R.id.network_settings);
        networkSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ssid_configuration reads the name as "DeviceSSID" and the address as "DeviceIP".
                Intent intent = new Intent(LSSDPDeviceNetworkSettings.this, ssid_configuration.class);
                // Tells ssid_configuration which screen opened it.
                intent.putExtra("activity", "LSSDPDeviceNetworkSettings");
                // A missing name is sent as "", while a missing IP is passed on as null.
                intent.putExtra("DeviceSSID", deviceName == null ? "" : deviceName);
                intent.putExtra("DeviceIP", ipAddress);
                startActivity(intent);
            }
        });
    }
}
