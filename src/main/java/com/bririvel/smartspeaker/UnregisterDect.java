/*
 * Asks the user to confirm removing the speaker at the address passed in the launching intent from
 * its registration, sends it LUCI command 237 with value "2", and waits for the reply. Device
 * events are received only between onResume and onStop. Replies reach messageRecieved, which
 * closes the progress loader shown on sending and updates the node in LSSDPNodeDB. On success it
 * returns to TelephonicInformation after 2 s; on failure it offers a dialog. A 60 s timer closes
 * the loader and reports an error if no reply came. ipAddress is shared by every path and
 * forwarded to the next screen.
 */
package com.bririvel.smartspeaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.luci.LUCIPacket;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.LibreLogger;

public class UnregisterDect extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner,
        View.OnClickListener {
    /**
     * First shows the "registerDevice" extra, then is overwritten with the success or failure text
     * once a reply arrives.
     */
    private TextView registeredDeviceTxt;
    /**
     * Hidden together with both buttons after any 237 reply from this speaker.
     */
    private TextView registeredDeviceTxt1;
    /**
     * Replaced by each showloader call and null until the first send, which the null checks in
     * closeLoader and showloader allow for.
     */
    private ProgressDialog progressDialog;
    private ImageButton back;
    private Button unregisterBt;
    private Button unregisterNoBt;
    /**
     * Read from the CURRENT_IPADDRESS extra; if that extra is missing this stays null and
     * messageRecieved ignores every reply.
     */
    private String ipAddress;
    /**
     * Intent extra key used both to receive the address and to pass it on to TelephonicInformation
     * and ConnectingToDect.
     */
    public static final String CURRENT_IPADDRESS = "current_ipaddress";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unregister_dect);
        registeredDeviceTxt = findViewById(R.id.registeredDeviceTxt);
        registeredDeviceTxt1 = findViewById(R.id.registeredDeviceTxt1);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        unregisterBt = findViewById(R.id.unregisterBt);
        unregisterBt.setOnClickListener(this);
        unregisterNoBt = findViewById(R.id.unregisterNoBt);
        unregisterNoBt.setOnClickListener(this);
        if (null != getIntent()) {
            ipAddress = getIntent().getStringExtra(CURRENT_IPADDRESS);
            registeredDeviceTxt.setText(getIntent().getStringExtra("registerDevice"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unRegisterForDeviceEvents in onStop, so replies are only delivered while
        // this screen is visible.
        registerForDeviceEvents(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterForDeviceEvents();
    }

    /**
     * Required by the listener interface; discovery changes need no handling on this screen.
     */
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
        LUCIPacket pkt = new LUCIPacket(nettyData.getMessage());
        // The node is looked up by the sender's address so the registration result can be recorded
        // on it.
        LSSDPNodes deviceItem = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(nettyData.getRemotedeviceIp());
        LibreLogger.d(this,"New message appeared for the device " + nettyData.getRemotedeviceIp() + "For the CommandStatus " + pkt.getCommandStatus() + " for the command " + pkt.getCommand());
        // Only command 237 replies from this screen's speaker are handled. Replies for other
        // commands or speakers are logged and otherwise ignored.
        if (pkt.getCommand() == 237 && ipAddress != null && ipAddress.equalsIgnoreCase(nettyData.getRemotedeviceIp())) {
            // Payload "2:0" means deregistration succeeded, "2:1" means it failed
            String resp = new String(pkt.getpayload());
            LibreLogger.d(this, "unregister ------ 237 mb received" + resp);
            // The two checks are separate ifs, not else-if, so a payload containing both "2:0" and
            // "2:1" runs both branches.
            if (resp.contains("2:0")) {
                closeLoader();
                deviceItem.setStatus("2:0");
                registeredDeviceTxt.setText(getResources().getString(R.string.deRegSuccess));
                deviceItem.setRegistered(false);
                reDirectToHome();
            }
            if (resp.contains("2:1")) {
                closeLoader();
                registeredDeviceTxt.setText(getResources().getString(R.string.deRegFail));
                deviceItem.setRegistered(true);
                showAlertForRregister();
            }
            // Runs for every 237 reply of this speaker, even one with neither status, so the user
            // cannot send the request again from this screen.
            unregisterBt.setVisibility(View.INVISIBLE);
            unregisterNoBt.setVisibility(View.INVISIBLE);
            registeredDeviceTxt1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends command 237 with value "3" as a SET to the given address; no reply handling is tied to
     * it here.
     */
    private void sendDectMessage(String ip) {
        Log.d("Dect", "sent 237 with command 3: " + ip);
        new LUCIControl(ip).SendCommand(237, "3", CommandType.SET);
    }

    private void reDirectToHome() {
        // The 2000 ms delay keeps the success text on screen before leaving.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // FLAG_ACTIVITY_NEW_TASK plus finish() leaves this screen off the back stack after
                // the redirect.
                Intent intent = (new Intent(UnregisterDect.this, TelephonicInformation.class)).putExtra(CURRENT_IPADDRESS, ipAddress).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }, 2000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                finish();
                break;
            }
            case R.id.unregisterBt:
                // The control is built from the field, so the request goes to the same address
                // that messageRecieved filters on.
                LUCIControl control = new LUCIControl(ipAddress);
                // The reply arrives later in messageRecieved. The loader is closed by a "2:0" or
                // "2:1" reply, or after 60 s without one, with the failure shown.
                control.SendCommand(237, "2", CommandType.SET);
                showloader();
                // The timer is never cancelled; it relies on isShowing being false once a reply
                // has already closed the loader.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            closeLoader();
                            somethingWentWrong(UnregisterDect.this);
                        }
                    }
                }, 60000);
                break;
            // "No" just closes the screen, like the back image button.
            case R.id.unregisterNoBt:
                finish();
                break;
        }

    }

    /**
     * Unlike the back image button, system back also reopens TelephonicInformation with the same
     * address.
     */
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, TelephonicInformation.class).putExtra(CURRENT_IPADDRESS, ipAddress).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();

    }

    /**
     * Called after a "2:1" reply. The positive button opens ConnectingToDect with the address and
     * keeps this screen. The negative button returns to TelephonicInformation and finishes this
     * screen.
     */
    private void showAlertForRregister() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.deRegisFail)).setMessage(getResources().getString(R.string.newBase))
                .setPositiveButton(R.string.newBaseStation1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(UnregisterDect.this, ConnectingToDect.class).
                                putExtra(CURRENT_IPADDRESS, ipAddress));

                    }
                }).setNegativeButton(R.string.newBaseStation2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                builder.show().dismiss();

                Intent intent = (new Intent(UnregisterDect.this, TelephonicInformation.class)).putExtra(CURRENT_IPADDRESS, ipAddress).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }).show();
    }

    /**
     * Works when no loader was ever created or when it is already dismissed. It is called from
     * both reply branches and from the timeout.
     */
    private void closeLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Dismisses any previous loader first, so only one is on screen at a time.
     */
    private void showloader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so back or outside touches cannot hide it; only closeLoader does.
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        // Content is set after show(), replacing the default progress view with progress_loader.
        progressDialog.setContentView(R.layout.progress_loader);
    }
}
