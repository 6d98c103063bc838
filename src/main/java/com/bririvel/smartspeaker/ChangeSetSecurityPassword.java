/*
 * Shows a speaker's security password screen for the device whose IP arrives in the "ip_address"
 * intent extra, labels one button as set or change password, and sends taps on it to the next
 * screen. onCreate and onClick each look the node up again by IP in LSSDPNodeDB, and both branch
 * on the node's pass key value, so the label and the chosen destination agree while that value is
 * unchanged. The device event callbacks are registered but have empty bodies.
 */
package com.bririvel.smartspeaker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

public class ChangeSetSecurityPassword extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner, View.OnClickListener {
    private TextView advancedSettn;
    private ImageButton back;
    /**
     * Read once from the intent in onCreate and reused by onClick to look up the current node; it
     * stays null if the extra is absent.
     */
    private String ipAddress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_set_security_password);
        advancedSettn = findViewById(R.id.advancedSettn);
        advancedSettn.setOnClickListener(this);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            ipAddress = intent.getStringExtra("ip_address");

            LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
            if (node != null && !SharedPreferenceUtils.getSecurityPasswordList(this).containsKey(node.getMacID())) {
                Log.d("Amrit", "ChangeSetSecurityPassword: macid: " + LibreApplication.passwordSecurityHashMap.getMacID(node.getMacID()));
            }
            // Without a node or a pass key value, the button keeps the text from the layout.
            if (node != null && node.getPassKeyValue() != null) {

                // A pass key value of "0" or "1", in any case, gets the set label; any other
                // value, such as "2", gets the change label.
                if (!node.getPassKeyValue().equalsIgnoreCase("0") && !node.getPassKeyValue().equalsIgnoreCase("1")) {
                    advancedSettn.setText(getResources().getString(R.string.changeSpeakPass));
                } else {
                    advancedSettn.setText(getResources().getString(R.string.setSpeakPass));
                }
            }
        }
        // Registers this activity for the device events delivered to the callbacks below, each of
        // which has an empty body.
        registerForDeviceEvents(this);
    }

    @Override
    public void newDeviceFound(LSSDPNodes node) {

    }

    @Override
    public void deviceGotRemoved(String ipaddress) {

    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {

    }

    @Override
    public void messageRecieved(NettyData nettyData) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advancedSettn:
                // The node is looked up again on each tap, so a node that has left the database
                // since onCreate makes the tap do nothing.
                LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
                if (node != null && node.getPassKeyValue() != null) {
                    if (node.getPassKeyValue().equalsIgnoreCase("0") || node.getPassKeyValue().equalsIgnoreCase("1")) {
                        startActivity(new Intent(this, SetOptionsSecurityPassword.class).putExtra("ip_address", node.getIP()));
                    } else if (!SharedPreferenceUtils.getSecurityPasswordList(this).containsKey(node.getMacID())) {
                        PasswordSecurityList passSecuList = SharedPreferenceUtils.getSecurityPasswordList(this).get(node.getMacID());
                        // The options screen opens only when a stored entry exists and its
                        // security password equals the node's pass value, ignoring case; otherwise
                        // the tap does nothing.
                        if (passSecuList != null && passSecuList.getSecurityPassword().equalsIgnoreCase(node.getPassValue())) {
                            startActivity(new Intent(this, SetOptionsSecurityPassword.class).putExtra("ip_address", node.getIP()));
                        }
                    } else {
                        // Reached when the pass key is neither "0" nor "1" and the node's MAC ID
                        // has a stored entry.
                        startActivity(new Intent(this, ChangeSecurityPassword.class).putExtra("ip_address", node.getIP()));
                    }
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

}
