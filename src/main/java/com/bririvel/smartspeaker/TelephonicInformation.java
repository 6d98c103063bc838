/*
 * Shows one speaker's phone and assistant options, picking the speaker by the IP address in the
 * launching intent and looking up its node in LSSDPNodeDB on each tap. The register, handset and
 * advanced-feature buttons choose a screen or a toast from the node's registered flag. The Amazon
 * button starts a round trip: requestRefreshToken sets alexaLoginPressed, arms a 15-second
 * timeout, shows a loader and sends command 208 to the speaker. messageRecieved takes the matching
 * 208 reply, stores the token on the node, cancels the timeout and lets
 * handleAlexaRefreshTokenStatus open the next screen. If the timeout fires first, the loader
 * closes and somethingWentWrong is called.
 */
package com.bririvel.smartspeaker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvel.smartspeaker.Network.LSSDPDeviceNetworkSettings;
import com.bririvel.smartspeaker.alexa.DeviceProvisioningInfo;
import com.bririvel.smartspeaker.alexa_signin.AlexaSignInActivity;
import com.bririvel.smartspeaker.alexa_signin.AlexaThingsToTryDoneActivity;
import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.luci.LUCIPacket;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.LibreLogger;

public class TelephonicInformation extends DeviceDiscoveryActivity implements View.OnClickListener , LibreDeviceInteractionListner {

	private TextView regRb,intHandRb,advancedFeaRb,amazonRegis,infoRegis,btInfo,btDect,advancedSettn,btAmazon;
	private ImageButton back;
	private String registeredToString;
	private String ipAddress;
	RelativeLayout LtAmazonLt;
	public static final String CURRENT_IPADDRESS = "current_ipaddress";
	private DeviceProvisioningInfo mDeviceProvisioningInfo;
	/**
	 * Set only when the user taps an Amazon view, and cleared once a token reply is handled, so a
	 * 208 reply that arrives without a tap here opens no screen.
	 */
	private boolean alexaLoginPressed = false;
	/**
	 * Message code for the refresh-token timeout; messageRecieved removes it when the reply comes,
	 * so only a missing reply reaches handleMessage.
	 */
	final int ALEXA_REFRESH_TOKEN_TIMER = 18;
	Handler handler;
	private Dialog m_progressDlg;

	public TelephonicInformation() {
		// The no-argument Handler binds to the Looper of the thread that constructs the activity,
		// so handleMessage can touch the dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// No refresh token answer arrived from the speaker in time
				if (msg.what == ALEXA_REFRESH_TOKEN_TIMER) {
					closeLoader();
					somethingWentWrong(TelephonicInformation.this);
				}
			}
		};
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.telephonic_information);
		regRb = findViewById( R.id.registerBt);
		intHandRb = findViewById( R.id.internalHandsetBt);
		advancedFeaRb = findViewById( R.id.advancedfeaturesBt);
		amazonRegis = findViewById( R.id.amazonRegis);
		btInfo = findViewById( R.id.btInfo);
		btInfo.setOnClickListener(this);
		btAmazon = findViewById( R.id.btAmazon);
		btAmazon.setOnClickListener(this);
		amazonRegis.setOnClickListener(this);
		LtAmazonLt = findViewById( R.id.LtAmazonLt);
		LtAmazonLt.setOnClickListener(this);
		infoRegis = findViewById( R.id.infoRegis);
		infoRegis.setOnClickListener(this);
		back = findViewById( R.id.back);
		back.setOnClickListener(this);
		regRb.setOnClickListener(this);
		intHandRb.setOnClickListener(this);
		advancedFeaRb.setOnClickListener(this);
		btDect = findViewById( R.id.btDect);
		btDect.setOnClickListener(this);
		advancedSettn = findViewById( R.id.advancedSettn);
		advancedSettn.setOnClickListener(this);
		// Subscribes this activity as the device listener, which is how speaker replies reach
		// messageRecieved.
		registerForDeviceEvents(this);


	}

	@Override
	protected void onResume() {
		super.onResume();
		if(getIntent() != null)
		{
			// Read on every resume, not only in onCreate; every button handler uses this address
			// to find the node.
			ipAddress = getIntent().getStringExtra(CURRENT_IPADDRESS);

			Log.d("Telephonic","ipaddress: "+ipAddress);
			registeredToString = getIntent().getStringExtra("registerDevice");
		}

		disableNetworkChangeCallBack();

	}

	/**
	 * The registered flag is a nullable Boolean, so a missing node or an unknown flag makes the
	 * tap do nothing. True opens the unregister screen with the stored registration text, and
	 * false opens the connect screen.
	 */
	private void callRegister()
	{
		LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
		if(node != null&& node.getRegistered() != null)
		{
			if(node.getRegistered())
			{
				startActivity(new Intent(this, UnregisterDect.class).putExtra(CURRENT_IPADDRESS,ipAddress).
						putExtra("registerDevice", registeredToString));
			}
			else
			{
				startActivity(new Intent(this, ConnectingToDect.class).putExtra(CURRENT_IPADDRESS,ipAddress));

			}
		}

	}

	/**
	 * Uses the same gate as callRegister, but an unregistered handset gets a toast instead of a
	 * screen.
	 */
	private void callInternalHandset()
	{
		LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
		if(node != null&& node.getRegistered() != null)
		{
			if(node.getRegistered())
			{
				startActivity(new Intent(this, AddingContactNew.class).putExtra(CURRENT_IPADDRESS,ipAddress));

			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.handsetNtRegis),Toast.LENGTH_SHORT).show();
			}
		}

	}

	private void callAdvancedFeatures()
	{
		LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
		if(node != null&& node.getRegistered() != null)
		{
			if(node.getRegistered())
			{
				startActivity(new Intent(this, AdvancedFeaturesActivity.class).putExtra(CURRENT_IPADDRESS,ipAddress));
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.handsetNtRegis),Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Looked up once for all cases; the settings and info cases do nothing when no node
		// matches the address.
		LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
		switch(v.getId())
		{
			case R.id.advancedSettn:

				if(node != null)
				{
					startActivity(new Intent(this,ChangeSetSecurityPassword.class)
							.putExtra("ip_address", node.getIP()));
				}
				break;

			case R.id.registerBt:
				callRegister();
				break;

			case R.id.internalHandsetBt:
				callInternalHandset();
				break;

			case R.id.advancedfeaturesBt:
				callAdvancedFeatures();
				break;

			case R.id.infoRegis:

				// The intent is built before the null check, but it is started only when a node
				// exists.
				Intent intent = new Intent(this,LSSDPDeviceNetworkSettings.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(node != null)
				{
					intent.putExtra("DeviceName", node.getFriendlyname());
					intent.putExtra("ip_address", node.getIP());
					intent.putExtra("activityName", "TelephonicInformation.java");
					startActivity(intent);
				}
				break;


			case R.id.back:
				startActivity(new Intent(this,ActiveScenesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
				break;
			// Both Amazon views fall through to the same token request.
			case R.id.amazonRegis:
			case R.id.LtAmazonLt:
				requestRefreshToken();
				break;
			default:
				break;

		}
	}

	/**
	 * The flag and the timer are set before the command is sent, so even a fast reply finds the
	 * flag set and has a timer to cancel. For example, a reply at 3 s removes the message, and no
	 * reply by 15 s lets it fire.
	 */
	private void requestRefreshToken()
	{
		alexaLoginPressed = true;
		handler.sendEmptyMessageDelayed(ALEXA_REFRESH_TOKEN_TIMER, 15000L);

		showLoader();
		new LUCIControl(ipAddress).SendCommand(208, "READ_AlexaRefreshToken", CommandType.GET);

	}

	@Override
	public void newDeviceFound(LSSDPNodes node) {

	}

	@Override
	public void deviceGotRemoved(String ip) {

	}

	@Override
	public void deviceDiscoveryAfterClearingTheCacheStarted() {

	}
	private void showLoader()
	{
		// Skips the dialog while the activity is closing, since a window can't be shown over it.
		if(isFinishing())
		{
			return;
		}
		if(m_progressDlg == null)
		{
			// Creates and shows an indeterminate dialog that the user can cancel; cancelling it
			// leaves the timeout pending.
			m_progressDlg = ProgressDialog.show(this, getString(R.string.notice), getString(R.string.loading), true, true, null);
		}
		if(!m_progressDlg.isShowing())
		{
			m_progressDlg.show();
		}
	}

	private void closeLoader()
	{
		if(m_progressDlg != null)
		{
			if(m_progressDlg.isShowing())
				m_progressDlg.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns to the scenes list as a new task instead of the previous screen.
		super.onBackPressed();
		startActivity(new Intent(this,ActiveScenesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}

	@Override
	public void messageRecieved(NettyData nettyData) {

		String remotdeviceIp = nettyData.getRemotedeviceIp();
		LUCIPacket pkt = new LUCIPacket(nettyData.getMessage());

		Log.d("LedStatus","Message recieved for ipaddress "+remotdeviceIp+"command is "+pkt.getCommand());
		// Only 208 replies from this screen's own speaker are handled; replies from other speakers
		// are only logged.
		if(ipAddress != null && ipAddress.equalsIgnoreCase(remotdeviceIp) && pkt.getCommand() == 208)
		{

			String payLoad = new String(pkt.getpayload());
			if(payLoad.contains("AlexaRefreshToken")){
				LibreLogger.d(this," got alexa token");
				// The token is the text after the first colon, so "AlexaRefreshToken:abc" gives
				// "abc". With no colon, indexOf returns -1, which becomes 0, and the whole payload
				// is kept.
				String refreshToken = payLoad.substring(payLoad.indexOf(":")+1);
				LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(nettyData.getRemotedeviceIp());
				if(node!= null) {
					node.setAlexaRefreshToken(refreshToken);
				}
				handler.removeMessages(ALEXA_REFRESH_TOKEN_TIMER);
				// Called even when no node matches, and then it takes the sign-in path.
				handleAlexaRefreshTokenStatus(node);
			}


			// The limit of 2 splits only at the first colon, so the logged key never includes part
			// of the token.
			LibreLogger.d(this,"tester "+payLoad.split(":", 2)[0]);
		}
	}
	private void handleAlexaRefreshTokenStatus(LSSDPNodes node)
	{
		closeLoader();
		if(alexaLoginPressed) {
			alexaLoginPressed = false;
			// A non-empty stored token goes to the things-to-try screen. A null or empty token
			// goes to sign-in along with the provisioning info field.
			if(node != null && node.getAlexaRefreshToken() != null && !node.getAlexaRefreshToken().isEmpty()){
				Intent intent = new Intent(this,AlexaThingsToTryDoneActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("speakerIpaddress", ipAddress);
				intent.putExtra("fromActivity",TelephonicInformation.class.getSimpleName());
				startActivity(intent);
			}else {
				Intent intent = new Intent(this, AlexaSignInActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("speakerIpaddress", ipAddress);
				intent.putExtra("deviceProvisionInfo", mDeviceProvisioningInfo);
				intent.putExtra("fromActivity", TelephonicInformation.class.getSimpleName());
				startActivity(intent);
			}
		}
	}
}
