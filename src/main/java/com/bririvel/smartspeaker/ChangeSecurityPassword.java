/*
 * Lets the user change a speaker's security password. onCreate resolves the speaker's MAC from its
 * IP and loads the locally stored password for that MAC as the expected old password. Pressing
 * reset runs isValid, which checks the fields in a fixed order and stops at the first failure with
 * a dialog. Only if all checks pass does changePassword send SETPASS over LUCI command 242. It
 * then stores the new password under the MAC, both in the in-memory map and in shared preferences.
 * Device events are received only between onResume and onStop, and 242 replies are only logged.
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

public class ChangeSecurityPassword extends DeviceDiscoveryActivity implements View.OnClickListener, LibreDeviceInteractionListner {

    private TextInputEditText oldPassET, newPassET, confirmPassET;
    /**
     * oldPassword stays null when the speaker is unknown or has no stored password, so the
     * old-password check in isValid can never pass.
     */
    private String ipAddress, oldPassword, phoneIPAddress;
    private Button resetBt;
    private ImageButton back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_security_password);
        if (getIntent() != null){
            ipAddress = getIntent().getStringExtra("ip_address");
        }
        oldPassET = findViewById(R.id.oldPassET);
        newPassET = findViewById(R.id.newPassET);
        confirmPassET = findViewById(R.id.confirmPassET);
        resetBt = findViewById(R.id.resetBt);
        resetBt.setOnClickListener(this);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        phoneIPAddress = phoneIpAddress();
        // A speaker is found by IP, but stored passwords are keyed by its MAC ID, so this lookup
        // links the two.
        LSSDPNodes theNodeBasedOnTheIpAddress = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
        if (theNodeBasedOnTheIpAddress != null && SharedPreferenceUtils.getSecurityPasswordList(this).containsKey(theNodeBasedOnTheIpAddress.getMacID())){
            Log.d("Sharedpref", "ChangeSecurityPassword: macid: "+LibreApplication.passwordSecurityHashMap.getMacID(theNodeBasedOnTheIpAddress.getMacID()));
            oldPassword = SharedPreferenceUtils.getSecurityPasswordList(this).get(theNodeBasedOnTheIpAddress.getMacID()).getSecurityPassword();
        }
    }

    /**
     * Returns on the first failing check, so only one dialog appears per press. The order is: old
     * empty, new empty, new length, confirm empty, confirm length, old mismatch, new and confirm
     * differ, old equals new.
     */
    public boolean isValid(){
        if (oldPassET.getText().toString().isEmpty()){
            showDailogue(getResources().getString(R.string.enterOldPassw));
            return false;
        }

        if (newPassET.getText().toString().isEmpty()){
            showDailogue(getResources().getString(R.string.reEnterNewPass));
            return false;
        }
        // Bounds are inclusive. "abc" fails, while "abcd" and any 12-character value pass.
        if (newPassET.getText().toString().length() < 4 || newPassET.getText().toString().length() > 12){
            showDailogue(getResources().getString(R.string.passLimit));
            return false;
        }
        if (confirmPassET.getText().toString().isEmpty()){
            showDailogue(getResources().getString(R.string.reEnterPass));
            return false;
        }
        if (confirmPassET.getText().toString().length() < 4 || confirmPassET.getText().toString().length() > 12){
            showDailogue(getResources().getString(R.string.passLimit));
            return false;
        }
        // String comparisons here ignore case, so "Pass1" matches a stored "pass1". A null
        // oldPassword makes equalsIgnoreCase return false, which shows invalidOldPass.
        if (!oldPassET.getText().toString().equalsIgnoreCase(oldPassword)){
            showDailogue(getResources().getString(R.string.invalidOldPass));
            return false;
        }
        if (!newPassET.getText().toString().equalsIgnoreCase(confirmPassET.getText().toString())){
            showDailogue(getResources().getString(R.string.passNoMatch));
            return false;
        }
        // Case is ignored here too, so changing only the letter case counts as reusing the old
        // password.
        if (oldPassET.getText().toString().equalsIgnoreCase(newPassET.getText().toString())){
            showDailogue(getResources().getString(R.string.oldNewPassDiff));
            return false;
        }
        return true;
    }

    /**
     * Any exception while building or showing the dialog is caught, and in that case no message is
     * shown.
     */
    public void showDailogue(String msg) {
        try {
            alert = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    alert.dismiss();
                }
            });

            if (alert == null) {
                alert = builder.show();
                TextView textView = alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
            alert.show();
        } catch (Exception e){

        }
    }

    /**
     * Assumes isValid passed. The new password is sent to the speaker first and then stored
     * locally under the speaker's MAC.
     */
    public void changePassword(){
        new LUCIControl(ipAddress).SendCommand(242, "SETPASS" + "-" + newPassET.getText().toString() + "," + phoneIPAddress, CommandType.SET);
        LSSDPNodes theNodeBasedOnTheIpAddress = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
        PasswordSecurityList passwordSecurityList = new PasswordSecurityList();
        passwordSecurityList.setMacID(theNodeBasedOnTheIpAddress.getMacID());
        passwordSecurityList.setSecurityPassword(newPassET.getText().toString());
        LibreApplication.passwordSecurityHashMap.addSecurityPassword(theNodeBasedOnTheIpAddress.getMacID(), passwordSecurityList);
        // Writes the whole map back to shared preferences, so passwords of other speakers are
        // kept.
        SharedPreferenceUtils.setSecurityPasswordList(this, LibreApplication.passwordSecurityHashMap.getHashmap());
        if (SharedPreferenceUtils.getSecurityPasswordList(this).containsKey(theNodeBasedOnTheIpAddress.getMacID())){
            Log.d("Sharedpref", "ChangeSecurityPassword: macid: "+LibreApplication.passwordSecurityHashMap.getMacID(theNodeBasedOnTheIpAddress.getMacID()));
            // Refreshes the expected old password, so another change on this same screen is
            // checked against the value just set.
            oldPassword = LibreApplication.passwordSecurityHashMap.getSecurityPassword(theNodeBasedOnTheIpAddress.getMacID());
        }
        try {
            alert = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getResources().getString(R.string.passChange)).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // On OK, GETPASS is sent to the speaker on 242 before the screen is left.
                    new LUCIControl(ipAddress).SendCommand(242, "GETPASS", CommandType.SET);
                    onBackPressed();
                }
            });

            if (alert == null) {
                alert = builder.show();
                TextView textView = alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
            alert.show();
        } catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onStop limits event delivery to the time the
        // screen is in the foreground.
        registerForDeviceEvents(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterForDeviceEvents();
    }

    @Override
    public void newDeviceFound(LSSDPNodes node) {

    }

    @Override
    public void messageRecieved(NettyData nettyData) {
        String remotedeviceIp = nettyData.getRemotedeviceIp();
        LUCIPacket luciPacket = new LUCIPacket(nettyData.getMessage());
        Log.d("LedStatus", "Message recieved for ipaddress " + remotedeviceIp + "command is " + luciPacket.getCommand());
        // 242 replies, including the SETPASS status, are only logged. The UI and the stored
        // password do not depend on them.
        if (luciPacket.getCommand() == 242) {
            String payLoad = new String(luciPacket.getpayload());
            Log.d("Noor", "**** set pass status: " + payLoad);
        }
    }

    @Override
    public void deviceGotRemoved(String ipaddress) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.resetBt:
                // changePassword sends only after every validation check has passed.
                if (isValid()){
                    changePassword();
                }
                break;
        }
    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {

    }
}
