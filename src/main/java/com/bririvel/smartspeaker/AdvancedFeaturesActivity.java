/*
 * Lets the user turn DECT telephony on or off for one speaker, whose IP comes from the launching
 * intent, by sending LUCI command 237. On creation it registers for device events and sends a 237
 * query so the speaker reports its current state. Replies from the same IP set the switch without
 * firing its listener. Each user toggle sends an enable or disable payload and starts a 60-second
 * timeout. A matching 237 reply cancels the timeout; otherwise a failure alert is shown.
 */
package com.bririvel.smartspeaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.luci.LUCIPacket;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.kyleduo.switchbutton.SwitchButton;

public class AdvancedFeaturesActivity extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner , CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Only user taps reach onCheckedChanged, because replies set this switch with
     * setCheckedNoEvent; a reply therefore never sends another command.
     */
    private SwitchButton disableTelephonySwitch;
    private String ipAddress;
    private ImageButton back;

    /**
     * Created while the activity is constructed on the main thread, so the delayed timeout message
     * and the alert it opens both run on the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 12121 is the timeout posted after a toggle. It is handled only if no 237 reply from
            // this speaker removed it within 60000 ms.
            if (msg.what == 12121){
                showAlertForFailure();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_features_activity);

        if (getIntent() != null){
            // Stays null if the extra is missing; messageRecieved then ignores every packet, and
            // the switch never reflects the speaker.
            ipAddress = getIntent().getStringExtra("current_ipaddress");
            Log.d("AdvancedFeaturesActivity", "ipaddress: "+ipAddress);
        }

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        disableTelephonySwitch = findViewById(R.id.telephonySwitchButton);
        disableTelephonySwitch.setOnCheckedChangeListener(this);
        registerForDeviceEvents(this);
        // Registration happens first so the reply to this query is not missed.
        sendDectMessage(ipAddress);

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.telephonySwitchButton){
            if (isChecked){
                new LUCIControl(ipAddress).SendCommand(237, "ENABLE_DECT", CommandType.SET);
            }else {
                new LUCIControl(ipAddress).SendCommand(237, "DISABLE_DECT", CommandType.SET);
            }
            // Each toggle posts another timeout. One matching reply removes every pending 12121
            // message at once.
            handler.sendEmptyMessageDelayed(12121, 60000);
        }
    }

    private void showAlertForFailure() {

        // Skipped while the activity is finishing, so no dialog is attached to a closing window.
        if(!isFinishing())
        {

            alert =  null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.somethingWentWrong))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            alert.dismiss();
                        }
                    });
            if (alert == null) {
                // Uses the inherited alert field. The message view is looked up after show()
                // because it exists only once the dialog is shown.
                alert = builder.show();
                TextView textView = alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
            alert.show();
        }

    }

    @Override
    public void messageRecieved(NettyData data) {

        LUCIPacket luciPacket = new LUCIPacket(data.getMessage());
        // Only this screen's speaker sets the switch; another speaker's DECT state is not this one's.
        if (luciPacket.getCommand() == 237 && ipAddress != null && ipAddress.equalsIgnoreCase(data.getRemotedeviceIp())){
            String s = new String(luciPacket.getpayload());
            Log.d("firwareNoor","237 mb received in advancedFeature"+s);
            Log.d("AdvancedFeaturesActivity", "message received in connecting to dect is: "+ new String(luciPacket.getpayload()));
            handler.removeMessages(12121);
            // Both checks run in order. A payload holding both "DE" and "DD" leaves the switch
            // off, and one holding neither leaves it unchanged.
            if (s.contains("DE")){
                disableTelephonySwitch.setCheckedNoEvent(true);
            }
            if (s.contains("DD")){
                disableTelephonySwitch.setCheckedNoEvent(false);
            }
        }
    }

    @Override
    public void newDeviceFound(LSSDPNodes node) {

    }

    @Override
    public void deviceGotRemoved(String ipaddress) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back){
            finish();
        }
    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {

    }

    /**
     * Sends payload "3" on command 237. The speaker's answer comes back through messageRecieved
     * and sets the switch.
     */
    private void sendDectMessage(String ipAddress){
        Log.d("AdvancedFeaturesActivity", "sent 237 with command 3: "+ipAddress);
        new LUCIControl(ipAddress).SendCommand(237, "3", CommandType.SET);
    }
}
