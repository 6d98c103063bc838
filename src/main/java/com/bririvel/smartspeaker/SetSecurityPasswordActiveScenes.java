/*
 * Checks the current password of a speaker reached over LUCI before opening the active scenes
 * list. onCreate reads the extras, titles the screen from the discovered node, and
 * getPasswordStatus sends command 242 with GETPASS. messageRecieved takes the reply from that same
 * IP and keeps the text after the first colon as currentPassword. Enter runs isValid against it.
 * On a match, the entry is stored under the node's MAC id and persisted, GETPASS is sent again,
 * ActiveScenesListActivity opens and this screen finishes.
 */
package com.bririvel.smartspeaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;
import com.google.android.material.textfield.TextInputEditText;

public class SetSecurityPasswordActiveScenes extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner,View.OnClickListener
{
    private Button enterBt;
    private TextInputEditText securityPasswordET;
    private ImageButton back;
    /**
     * currentPassword stays null until a 242 reply arrives, and until then isValid rejects every
     * non-empty entry.
     */
    private String deviceSSID,ipAddress,activityName,currentPassword;
    private TextView device_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_security_password);
        Intent i = getIntent();
        deviceSSID = i.getStringExtra("DeviceSSID");
        ipAddress = i.getStringExtra("DeviceIP");
        activityName=i.getStringExtra("activity");
        inItWidgets();
        getPasswordStatus();
    }

    //Method to get current password
    public void getPasswordStatus()
    {
        // Only sends the request; the password arrives later through messageRecieved.
        new LUCIControl(ipAddress).SendCommand(242,"GETPASS", CommandType.SET);
    }

    //Method to initilise widges
    public void inItWidgets()
    {
        // Looked up by IP in the discovery database; if the speaker is not there, the title keeps
        // the layout's own text.
        LSSDPNodes selectedNode = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
        securityPasswordET= findViewById(R.id.securityPasswordET);
        device_name= findViewById(R.id.device_name);
        if(selectedNode != null)
            device_name.setText(selectedNode.getFriendlyname() +" "+getResources().getString(R.string.securitySetPass));
        enterBt= findViewById(R.id.enterBt);
        enterBt.setOnClickListener(this);
        back= findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
    }

    //Method to validate the current password
    public boolean isValid()
    {
        // Empty is checked before the comparison, so an empty field gets enterPass rather than
        // invalidPass.
        if(securityPasswordET.getText().toString().isEmpty())
        {
            showDailogue(getResources().getString(R.string.enterPass));
            return false;
        }
        else if(!securityPasswordET.getText().toString().equalsIgnoreCase(currentPassword))
        {
            showDailogue(getResources().getString(R.string.invalidPass));
            return false;
        }
        return true;
    }

    //show alert dailogue
    public void showDailogue(String msg)
    {
        try
        {
            // The cleared field makes the block below build a new dialog, and its OK dismisses
            // through that field.
            alert=null;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            alert.dismiss();
                        }
                    });
            if (alert == null) {
                alert = builder.show();
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
            alert.show();
        }
        catch (Exception e)
        {}
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.enterBt:
                if(isValid())
                {
                    // Looked up again at click time, since the speaker may have left the list
                    // after onCreate.
                    LSSDPNodes selectedNode = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
                    // A speaker gone from the list has no MAC id to keep the password under.
                    if (selectedNode != null) {
                        PasswordSecurityList passwordSecurity = new PasswordSecurityList();
                        passwordSecurity.setMacID(selectedNode.getMacID());
                        passwordSecurity.setSecurityPassword(securityPasswordET.getText().toString());
                        LibreApplication.passwordSecurityHashMap.addSecurityPassword(selectedNode.getMacID(),passwordSecurity);
                        SharedPreferenceUtils.setSecurityPasswordList(this, LibreApplication.passwordSecurityHashMap.getHashmap());
                    }
                    // Sent whether or not a node was found.
                    new LUCIControl(ipAddress).SendCommand(242,"GETPASS", CommandType.SET);
                    // finish() after starting the list removes this screen from the back stack.
                    Intent openActivity = new Intent(this, ActiveScenesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openActivity);
                    finish();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only from here to onStop, so replies to GETPASS reach messageRecieved only
        // while the screen is showing.
        registerForDeviceEvents(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterForDeviceEvents();
    }

    @Override
    public void messageRecieved(NettyData nettyData) {
        // The packet is parsed before the IP filter, so every incoming message is parsed.
        LUCIPacket packet = new LUCIPacket(nettyData.getMessage());
        // Only this speaker's replies count: another speaker's password is not this one's.
        if (ipAddress == null || !ipAddress.equals(nettyData.getRemotedeviceIp()))
            return;
        switch (packet.getCommand()) {

            case 242:
                String message= new String(packet.getpayload());
                Log.d("Orlan","**** get pass status in SetSecurityPasswordActiveScenes received");
                // Payloads of two characters or fewer are ignored; longer ones keep the text after
                // the first colon, trimmed, so "pw: 1234" gives "1234".
                if(!message.isEmpty() && message.length() >2)
                {
                    currentPassword= message.split(":", 2)[1].trim();
                    Log.d("Orlan"," current pass received");
                }
                break;

        }
    }

    /**
     * Discovery callbacks do nothing here; the listener interface requires them.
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

    /**
     * Only delegates, so back behaves as the base activity defines.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
