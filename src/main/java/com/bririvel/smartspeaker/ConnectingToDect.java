/*
 * Sends the register command once per screen instance and waits for the reply, which arrives over
 * the bus through messageRecieved. Replies are kept only if they come from this screen's speaker
 * and carry command 237. On success it updates the speaker's LSSDPNodes entry, shows the result
 * for two seconds, and then hands the IP and the result text to TelephonicInformation. The
 * listener is set in onResume and cleared in onStop.
 */
package com.bririvel.smartspeaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.luci.LUCIPacket;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.LibreLogger;

/**
 * Sends command 237 with value "1" (register) to the speaker at ipAddress and shows the result.
 * A "3:n" reply (n 1..6) means registered into slot n; anything else is shown as a failure.
 */
public class ConnectingToDect extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner {
    /**
     * The same key reads the IP from the incoming intent and passes it on to
     * TelephonicInformation.
     */
    public static final String CURRENT_IPADDRESS = "current_ipaddress";
    private TextView messageTxt;
    private String ipAddress;
    /**
     * Stays null unless a success reply arrives, so leaving early passes a null "registerDevice"
     * extra.
     */
    private String registeredTo;
    /**
     * Keeps the command to one send per instance, since onResume runs again after every pause.
     */
    private boolean registerSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_message);
        messageTxt = findViewById(R.id.plain_message);
        messageTxt.setText(getResources().getString(R.string.loading));
        ipAddress = getIntent().getStringExtra(CURRENT_IPADDRESS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerForDeviceEvents(this);
        if (!registerSent) {
            registerSent = true;
            // SET with "1" asks the speaker to register. Only the reply is awaited here.
            new LUCIControl(ipAddress).SendCommand(237, "1", CommandType.SET);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterForDeviceEvents();
    }

    @Override
    public void messageRecieved(NettyData nettyData) {
        // The compare ignores case, and with no IP in the intent every message is dropped.
        if (ipAddress == null || !ipAddress.equalsIgnoreCase(nettyData.getRemotedeviceIp()))
            return;
        LUCIPacket pkt = new LUCIPacket(nettyData.getMessage());
        // Messages from this speaker that carry other command numbers are ignored.
        if ((int) pkt.getCommand() != 237)
            return;
        // Trimming first lets a reply with trailing whitespace or a newline still match the
        // pattern.
        String resp = new String(pkt.getpayload()).trim();
        LibreLogger.d(this, "register ------ 237 received " + resp);
        LSSDPNodes deviceItem = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
        // For example, "3:2" shows the registeredAs text with " INT2", "3:6" shows the registered
        // text, and "3:7" or "2:1" goes to the failure branch.
        if (resp.matches("3:[1-6]")) {
            registeredTo = resp.equals("3:6") ? getResources().getString(R.string.registered)
                    : getResources().getString(R.string.registeredAs) + " INT" + resp.substring(2);
            // The speaker may be missing from LSSDPNodeDB. Its state is then not updated, but the
            // result is still shown.
            if (deviceItem != null) {
                deviceItem.setStatus(resp);
                deviceItem.setRegistered(true);
            }
            messageTxt.setText(registeredTo);
            // Waits 2000 ms so the result stays visible before leaving.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backToTelephonicInformation();
                }
            }, 2000);
        } else {
            // On failure the raw reply stays on screen, and nothing navigates away until the user
            // presses back.
            messageTxt.setText(getResources().getString(R.string.failed) + " (" + resp + ")");
        }
    }

    private void backToTelephonicInformation() {
        // NEW_TASK is set on the intent, and finish() follows so this screen is not returned to.
        Intent intent = new Intent(this, TelephonicInformation.class).putExtra(CURRENT_IPADDRESS, ipAddress)
                .putExtra("registerDevice", registeredTo).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to TelephonicInformation, carrying whatever registeredTo holds at that
        // moment.
        backToTelephonicInformation();
    }

    /**
     * Device list changes don't affect a registration in progress, so these callbacks do nothing.
     */
    @Override
    public void newDeviceFound(LSSDPNodes node) {
    }

    @Override
    public void deviceGotRemoved(String ip) {
    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {
    }
}
