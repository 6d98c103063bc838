/*
 * Waits for the speaker just set up to be discovered on the main network, by comparing friendly
 * names case-insensitively with LibreApplication.thisSACConfiguredFromThisApp. On resume it first
 * checks scenes already in the central repo. After that it relies on newDeviceFound events, which
 * arrive only between onResume and onPause. Back also goes home without waiting.
 */
package com.bririvel.smartspeaker.Ls9Sac;

import android.os.Bundle;
import android.widget.TextView;

import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.LibreApplication;
import com.bririvel.smartspeaker.R;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;

import java.util.ArrayList;

/**
 * Waits for the speaker just set up (LibreApplication.thisSACConfiguredFromThisApp) to be
 * discovered on the main network, then opens the scenes list.
 */
public class ConnectingToMainNetwork extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        ((TextView) findViewById(R.id.plain_message)).setText("Connecting " + LibreApplication.thisSACConfiguredFromThisApp + " to the network...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After registering, onResume rebinds the discovery server in case the phone's IP changed
        // on joining the main network, then checks speakers already stored.
        registerForDeviceEvents(this);
        ((LibreApplication) getApplication()).initiateServices();
        // Walks a copy of the keys; a scene whose IP has no node in LSSDPNodeDB gives null and is
        // passed over.
        for (String ip : new ArrayList<>(ScanningHandler.getInstance().getSceneObjectFromCentralRepo().keySet())) {
            if (isConfiguredSpeaker(LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ip))) {
                goHome();
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterForDeviceEvents();
    }

    private boolean isConfiguredSpeaker(LSSDPNodes node) {
        // For example, with "Kitchen" configured, a node named "KITCHEN" matches, while a node
        // with a null name never does.
        return node != null && node.getFriendlyname() != null
                && node.getFriendlyname().equalsIgnoreCase(LibreApplication.thisSACConfiguredFromThisApp);
    }

    private void goHome() {
        // Clearing the listener first stops later events from calling goHome a second time.
        unRegisterForDeviceEvents();
        intentToHome(this);
        finish();
    }

    @Override
    public void newDeviceFound(LSSDPNodes node) {
        // Other speakers showing up are ignored, and the screen keeps waiting.
        if (isConfiguredSpeaker(node)) {
            goHome();
        }
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    @Override
    public void messageRecieved(NettyData nettyData) {
    }

    @Override
    public void deviceGotRemoved(String ip) {
    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {
    }
}
