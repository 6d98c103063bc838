/*
 * Lets the user set a new password on one speaker. onCreate takes the speaker's IP from the
 * "ip_address" extra and routes the back and save buttons to onClick. On save, isValid stops at
 * the first failing check and shows its message through showDailogue. On success, savePassword
 * sends a "SETPASS-" command 242 to that IP, the password is stored under the node's MAC id in the
 * shared map and persisted, and the confirmation dialog's OK sends GETPASS before going back.
 * Device messages arrive only between onResume and onStop, and messageRecieved just logs replies
 * to command 242.
 */
package com.bririvel.smartspeaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class SetOptionsSecurityPassword extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner,View.OnClickListener
{
    /**
     * New password and its repeat: each must be 4 to 12 characters, and the two must match
     * ignoring case.
     */
    private TextInputEditText passwordET, confirmPassET;
    private Button saveBt;
    private ImageButton back;
    /**
     * Stays null if the intent has no "ip_address" extra; savePassword, the node lookup and the
     * GETPASS request all use it.
     */
    private String ipAddress;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_options_security_password);
        if (getIntent() != null)
        {
            ipAddress=getIntent().getStringExtra("ip_address");
        }
        passwordET= findViewById(R.id.newPassET);
        confirmPassET= findViewById(R.id.confirmPassET);
        saveBt= findViewById(R.id.saveBt);
        saveBt.setOnClickListener(this);
        back= findViewById(R.id.back);
        back.setOnClickListener(this);

    }

    //Method to validate the user input
    public boolean isValid()
    {
        // Checks run in order and only the first failing message is shown, so "abc" in the first
        // field reports passLimit before the confirm field is looked at.
        if(passwordET.getText().toString().isEmpty())
        {
            showDailogue(getResources().getString(R.string.enterPass));
            return false;
        }
        else if(passwordET.getText().toString().length() <4 || passwordET.getText().toString().length() >12)
        {
            showDailogue(getResources().getString(R.string.passLimit));
            return false;
        }
        else if(confirmPassET.getText().toString().isEmpty())
        {
            showDailogue(getResources().getString(R.string.reEnterPass));
            return false;
        }
        else if(confirmPassET.getText().toString().length() <4 || confirmPassET.getText().toString().length() >12)
        {
            showDailogue(getResources().getString(R.string.passLimit));
            return false;
        }
        else if(!passwordET.getText().toString().equalsIgnoreCase(confirmPassET.getText().toString()))
        {
            showDailogue(getResources().getString(R.string.passNoMatch));
            return false;
        }
        return true;
    }

    //Method to show alert dailogue
    public void showDailogue(String msg)
    {
        // Any exception while building or showing the dialog is caught and dropped, so isValid
        // still returns its result.
        try
        {
            // alert is the field shared with the base activity; clearing it makes the block below
            // build and store this new dialog.
            alert=null;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Dismisses whatever alert refers to when OK is pressed, which is this
                            // dialog unless another one was stored in the field since.
                            alert.dismiss();
                        }
                    });
            if (alert == null) {
                alert = builder.show();
                // The message view exists only after builder.show() has built the dialog, so the
                // lookup has to follow show().
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
            alert.show();
        }
        catch (Exception e)
        {}
    }

    //Method to call luci for set password
    public void savePassword()
    {
        // Payload is "SETPASS-" followed by the typed text, for example "SETPASS-abcd", sent as a
        // SET of command 242 to ipAddress; any reply comes back through messageRecieved.
        new LUCIControl(ipAddress).SendCommand(242,"SETPASS-"+passwordET.getText().toString(), CommandType.SET);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onStop so this screen receives device messages only while it is in front.
        registerForDeviceEvents(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterForDeviceEvents();
    }

    @Override
    public void messageRecieved(NettyData nettyData) {
        String deviceIp=nettyData.getRemotedeviceIp();
        LUCIPacket packet = new LUCIPacket(nettyData.getMessage());
        Log.d("LedStatus", "Message recieved for ipaddress " + deviceIp + "command is "+packet.getCommand());

        // Only command 242 is handled; its payload is decoded with the platform default charset
        // and logged, whichever speaker sent it.
        switch (packet.getCommand()) {

            case 242:
                String message= new String(packet.getpayload());
                Log.d("Orlan","**** set pass status: "+message);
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

    //Handling the click events
    @Override
    public void onClick(View view)
    {
        // Only the back and save buttons were given this listener in onCreate.
        switch (view.getId())
        {

            case R.id.back:
                onBackPressed();
                break;
            case R.id.saveBt:
                if(isValid())
                {
                    // The node is looked up before sending so its MAC id is at hand; the SETPASS
                    // command goes out even when no node is found.
                    LSSDPNodes selectedNode = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
                    savePassword();
                    // A speaker gone from the list has no MAC id to keep the password under.
                    if (selectedNode != null) {
                        PasswordSecurityList passwordSecurity = new PasswordSecurityList();
                        passwordSecurity.setMacID(selectedNode.getMacID());
                        passwordSecurity.setSecurityPassword(passwordET.getText().toString());
                        LibreApplication.passwordSecurityHashMap.addSecurityPassword(selectedNode.getMacID(),passwordSecurity);
                        // The whole map is written after each add, so the stored copy matches the
                        // in-memory one.
                        SharedPreferenceUtils.setSecurityPasswordList(this, LibreApplication.passwordSecurityHashMap.getHashmap());
                        Log.d("Sharedpref","ChangeSecurityPassword: macid: "+LibreApplication.passwordSecurityHashMap.getMacID(selectedNode.getMacID()));
                    }
                    try
                    {
                        alert=null;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.passSet))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // OK asks the speaker for its password with GETPASS and
                                        // then leaves; the reply is only logged, since
                                        // messageRecieved stays registered until onStop.
                                        new LUCIControl(ipAddress).SendCommand(242,"GETPASS", CommandType.SET);
                                        onBackPressed();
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
                break;
        }
    }
}
