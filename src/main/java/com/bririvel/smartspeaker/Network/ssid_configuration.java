/*
 * Lets the user choose the home Wi-Fi network a speaker should join and hands the credentials to
 * the device. onCreate reads the DeviceSSID, DeviceIP and activity extras; in
 * LSSDPDeviceNetworkSettings mode it fetches the device's own scan list, which is parsed and
 * sorted into the shared WifiConnection singleton and then shown in the SSID spinner. Picking an
 * SSID stores its name and security in that singleton and switches the password widgets, using
 * passwords saved in SharedPreferences. Save validates, confirms and calls goNext, which either
 * sends a LUCIControl command or runs a background HTTP form POST. The results come back as
 * mHandler messages that open the next screen, show a toast or end the process.
 */
package com.bririvel.smartspeaker.Network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bririvel.smartspeaker.ActiveScenesListActivity;
import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.LibreApplication;
import com.bririvel.smartspeaker.Ls9Sac.ConnectingToMainNetwork;
import com.bririvel.smartspeaker.R;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.serviceinterface.LSDeviceClient;
import com.bririvel.smartspeaker.util.LibreLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ssid_configuration extends DeviceDiscoveryActivity implements LibreDeviceInteractionListner{
	private static final String TAG = "ssid_configuration";
	private ImageButton m_back;
    private EditText outdoorHNPassphrase;
    private AlertDialog alertQuest;
    private AlertDialog alertWrongNetwork;
    /**
     * Obtained in onCreate; both connectToSpecificNetwork and ConnectionReceiver read the phone's
     * current Wi-Fi state through it.
     */
    public WifiManager mWifiManager = null;
	/**
	 * Shared by showLoader and closeLoader, which both touch it only on the UI thread; it is
	 * created lazily and replaced whenever the old dialog is no longer showing.
	 */
	public ProgressDialog mProgressDialog;
    /**
     * PSK, OPEN and WEP are the only values getScanResultSecurity returns, and the switch in
     * connectToSpecificNetwork matches on them. WEP is also compared, ignoring case, against the
     * security stored in the singleton.
     */
    public static final String PSK = "PSK";
    public static final String OPEN = "Open";
    public static final String WEP = "WEP";
    public final int mLower2GHzFrequency = 2412;
    public final int mHigher2GHzFrequency = 2484;
	ExpandableListAdapters listAdapter;
    ExpandableListView mSSIDList;
    Spinner mSsidSpinner;
    CheckBox rememCheckBox;
    EditText manualSSID;
    TextView title;
    EditText ssid_password;
    LinearLayout passwordLyt;
    LinearLayout forgetpasswordLyt;
    LinearLayout rememPasswordlyt;
    RelativeLayout wifiLayout;
    Button sacSave;
  ImageView reload;
    ImageButton deviceNameImgBtn;
    EditText deviceName;
  LinearLayout manualSettingsLayout;
    ConnectionReceiver connectionReceiver;
    ImageView questBtn;
    CheckBox isManualSettings;
	ImageView infoBtn;
	WifiConnection wifiConnect;
    TextView forgetWifiPassword;
    Spinner networkTypeSpinner;
    Spinner mKeyItemSpinner;
    TextView titleKeyItemSpinner;
    /**
     * Upper bound for Wi-Fi configuration priorities: when the highest existing priority plus one
     * passes it, connectToSpecificNetwork renumbers all saved networks through
     * shiftPriorityAndSave.
     */
    private static final int MAX_PRIORITY = 99999;
    /**
     * Filled from the launching intent in onCreate. activityName is forced to "" when absent, so
     * the many activityName.equals checks never run on null.
     */
    String deviceSSID = "", deviceIp = "", activityName = "";
List<ScanResult> mScanResults;

    HashMap<String, List<String>> devicesListHashMap = new HashMap<>();
    List<String> deviceListDataHeader = new ArrayList<>();
    /**
     * Case-insensitive keys mean that SSIDs differing only in letter case share one entry, and the
     * last security read wins. Nothing in this class clears the map, so entries from earlier
     * reloads stay in it.
     */
    private TreeMap<String, String> mUnSortedHashmap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    ScanningHandler mScanHandler = ScanningHandler.getInstance();
    /**
     * Opened by the POST worker thread and disconnected from onStop on the UI thread, so the field
     * is shared across the two threads.
     */
    HttpURLConnection httpPostingDataUrlConnection = null;
    /**
     * Set while the POST body is built, when a new device name goes into the request; it makes the
     * POST show the rebooting loader and is then reset.
     */
    private boolean mDeviceNameChangeHappend = false;

    @Override
    protected void onStop() {
        // Disconnecting ends a POST that is still in flight when the screen stops, and clearing
        // the field drops the finished connection.
        if(httpPostingDataUrlConnection != null) {
            httpPostingDataUrlConnection.disconnect();
            httpPostingDataUrlConnection = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Delayed messages would otherwise fire after the activity is gone; a pending 4660 falls
        // into the handler's default branch, which kills the process. The final
        // removeCallbacksAndMessages(null) clears everything else, including the 60-second 12121
        // fallback.
        try {
            if (mHandler.hasMessages(4915)) {
                mHandler.removeMessages(4915);
            }
            if (mHandler.hasMessages(4660)) {
            mHandler.removeMessages(4660);
            }
            mHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            //ignore this for now
        }
        // The receiver is registered only after connectToSpecificNetwork has run; unregistering a
        // receiver that was never registered throws, and this catch swallows that.
        try {
            unregisterReceiver(connectionReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
  }

    /**
     * Takes the WifiConnection singleton when the activity is built, so every listener below reads
     * and writes the same SSID, security, password and key index as the other screens.
     */
    public ssid_configuration() {
        wifiConnect = WifiConnection.getInstance();
    }

    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity, the
     * main thread. Messages sent from the POST worker thread and the Wi-Fi threads therefore run
     * their UI work here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 12121 can arrive twice: at once when the device's reply holds the accepted text, and
            // as the 60-second fallback; sendPostDataToInternet removes the delayed one before the
            // immediate send, so the next screen starts once.
            if (msg.what == 12121) {
                closeLoader();
                LibreLogger.d(this, "atul_chcking_HTTP_POST_DONE_SUCCESSFULLY");

                Intent i = new Intent(ssid_configuration.this, ConnectingToMainNetwork.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }else if (msg.what == 4915) {
                LibreLogger.d(this, "Connected To Main SSID ");
                if (!wifiConnect.getPreviousSSID().equalsIgnoreCase(wifiConnect.getMainSSID())) {
                    closeLoader();
                    restartApplicationForNetworkChanges(ssid_configuration.this, wifiConnect.getMainSSID());
                }else{
                    closeLoader();
                    restartApplicationForNetworkChanges(ssid_configuration.this, wifiConnect.getMainSSID());

                    Intent intent = new Intent(ssid_configuration.this, NewSacActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    ActivityCompat.finishAffinity(ssid_configuration.this);
                }
            } else if(msg.what == 12133) {
                closeLoader();
                Toast.makeText(ssid_configuration.this, getString(R.string.httpPostFailed), Toast.LENGTH_LONG).show();
            } else {
                closeLoader();
                finish();
                ActivityCompat.finishAffinity(ssid_configuration.this);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };


	/**
	 * Function to show progress */
	public void showLoader(final String msg) {
		// Posted to the UI thread so that the worker thread in sendPostDataToInternet can call it.
		// A dialog that exists but is hidden is replaced by a new one, unless the activity is
		// finishing. The setCancelable(false) afterwards overrides the cancelable flag passed to
		// show, so back cannot dismiss the loader.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null) {
					Log.e("LUCIControl", "Null");
					mProgressDialog = ProgressDialog.show(ssid_configuration.this, getString(R.string.notice), msg + "...", true, true, null);
				}
				if (!mProgressDialog.isShowing()) {

					if (!isFinishing()) {
						mProgressDialog = ProgressDialog.show(ssid_configuration.this,getString(R.string.notice), msg + "...", true, true, null);
					}

				}
				mProgressDialog.setCancelable(false);
			}
		});

	}

	/**
	 * Also posted to the UI thread; it does nothing when there is no visible dialog or the
	 * activity is finishing, so it is harmless to call it more than once.
	 */
	public void closeLoader() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog != null && mProgressDialog.isShowing()&&!isFinishing()) {
					if(!isFinishing()){
						Log.e("LUCIControl","progress Dialog Closed");
						mProgressDialog.setCancelable(false);
						mProgressDialog.dismiss();
						mProgressDialog.cancel();
					}


				}
			}
		});

	}

	public void handleScanResultsAvailable() {
		List<ScanResult> scanResults = mWifiManager.getScanResults();
		if (scanResults != null) {
			for (int i = scanResults.size() - 1; i >= 0; i--) {
				ScanResult result = scanResults.get(i);
				if (result != null && !TextUtils.isEmpty(result.SSID) && mLower2GHzFrequency <= result.frequency) {
					int frequency = result.frequency;
				}
			}
		}
	}

	/**
	 onBackPressed method for Cancelling SAC settings*/
	@Override
	public void onBackPressed() {
		// An enabled name field means an edit of the device name started with the pen button and
		// was not confirmed, so the user must agree to drop it before leaving.
		if(deviceName.isEnabled()) {
			// Do Cancel alert dialog box
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.deviceNameChanging))
					.setMessage(getString(R.string.deviceNameChangingMsg))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// continue with Executing application Close
							processBackPress();
							finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.show();
		} else {
			processBackPress();
		}
	}
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sac_network_settings);

        // Must be set before handleScanResultsAvailable and any Wi-Fi helper below runs.
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        outdoorHNPassphrase = findViewById(R.id.outdoor_hn_passphrase);
        forgetWifiPassword = findViewById(R.id.forgetwifipassword);

        infoBtn = findViewById(R.id.infoBtn);
        questBtn = findViewById(R.id.questBtn);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        registerForDeviceEvents(this);
        disableNetworkChangeCallBack();
        title = findViewById(R.id.textView4);
        ssid_password = findViewById(R.id.sac_setup_password);


        passwordLyt = findViewById(R.id.passwordLyt);
        forgetpasswordLyt = findViewById(R.id.forgetpasswordlyt);
        rememPasswordlyt = findViewById(R.id.RememPasswordlyt);
        wifiLayout = findViewById(R.id.wifi);


        rememCheckBox = findViewById(R.id.rememCheckBox);





        // Deletes the stored password for both the device SSID and the selected SSID, makes the
        // selected SSID the main SSID, and re-runs mDisplaySsidBasedInformation. With nothing
        // stored, that call shows the empty password entry again and keeps the forget link hidden.
        forgetWifiPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordLyt.setVisibility(View.VISIBLE);
                rememPasswordlyt.setVisibility(View.VISIBLE);
                removeSSIDInfoToSharedPreferences(deviceSSID,"");
                LibreLogger.d(this,"suma in forget wifi password" + mSsidSpinner.getSelectedItem().toString());
                ArrayList<String> list = new ArrayList<>();
                list.add(mSsidSpinner.getSelectedItem().toString());
                LibreLogger.d(this,"suma in forget wifi password2" + list);
                boolean exists = list.contains(mSsidSpinner.getSelectedItem().toString());
                LibreLogger.d(this,"suma in forget wifi password3" + exists);
                if (exists) {
                    removeSSIDInfoToSharedPreferences(mSsidSpinner.getSelectedItem().toString(),"");
                    wifiConnect.setMainSSID(mSsidSpinner.getSelectedItem().toString());
                } else {
                    LibreLogger.d(this,"suma in forget wifi password4");
                }

                forgetpasswordLyt.setVisibility(View.GONE);
                mDisplaySsidBasedInformation(mSsidSpinner.getSelectedItem().toString());
            }
        });

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialogForConnectingToWifi();
            }
        });

        manualSSID = findViewById(R.id.manualSSID);
        title.setText(getResources().getString(R.string.mSpeakerNameTitle));
        Intent intent = getIntent();
        // The intent must carry DeviceSSID, because setPassphraseVisibility below calls trim() on
        // it.
        deviceSSID = getIntent().getStringExtra("DeviceSSID");
        deviceIp = intent.getStringExtra("DeviceIP");
        activityName = intent.getStringExtra("activity");

        if(activityName == null) {
            activityName = "";
        }

        // In this mode the device is already on a network and reachable by IP, so its scan list is
        // fetched over HTTP; the loader stays up until parseJson finishes or the retries in
        // getScanResultsForIp run out.
        if(activityName.equals("LSSDPDeviceNetworkSettings")) {

            showLoader(getResources().getString(R.string.gettingScan));
            WifiConnection.getInstance().clearWifiScanResult();
            getScanResultsForIp(deviceIp);

        }
        mSsidSpinner = findViewById(R.id.ssidSpinner);

        deviceName = findViewById(R.id.eTSceneName);
        // Hides and disables the password entry when the device SSID's recorded security resolves
        // to the "none" resource string.
        setPassphraseVisibility(deviceSSID.trim());

        handleScanResultsAvailable();

        deviceNameImgBtn = findViewById(R.id.btnSceneName);
        // First tap unlocks the name field, swaps in the check icon, adds the clear icon and opens
        // the keyboard; the second tap locks it again. Only in LSSDPDeviceNetworkSettings mode is
        // a changed name sent to the device at once, as LUCIControl command 90. In SAC mode the
        // name travels later as Devicename in the POST.
        deviceNameImgBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if(!deviceName.isEnabled()){
                  deviceNameImgBtn.setImageResource(R.mipmap.check);
                  deviceName.setClickable(true);
                  deviceName.setEnabled(true);

                  deviceName.setFocusableInTouchMode(true);
                  deviceName.setFocusable(true);
                  deviceName.requestFocus();
                  deviceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancwel, 0);
                  InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                  m.showSoftInput(deviceName, InputMethodManager.SHOW_IMPLICIT);
                }else{
                  deviceNameImgBtn.setImageResource(R.mipmap.ic_mode_edit_black_24dp);
                  deviceName.setClickable(false);
                  deviceName.setEnabled(false);

                  deviceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                  if(!deviceSSID.equalsIgnoreCase(deviceName.getText().toString()) && activityName.equalsIgnoreCase("LSSDPDeviceNetworkSettings") ){
                    new LUCIControl(deviceIp).SendCommand(90, deviceName.getText().toString(), CommandType.SET);
                  }
                }
              }
            });


    // Runs only while the unlocked field has focus. Over 50 characters it only shows a toast and
    // does not cut the text; the POST later checks 50 bytes instead, so a name of 30 two-byte
    // characters passes here and is refused there.
    deviceName.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (getCurrentFocus() == deviceName && deviceName.isEnabled()) {
          deviceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancwel, 0);
          if(s.length() > 50) {
            Toast.makeText(getApplicationContext(), getString(R.string.deviceLength), Toast.LENGTH_SHORT).show();
          } else if(s.length() <= 0) {
            deviceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          }
        }
      }


      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // A release whose raw X falls within the right drawable's width from the field's right edge
    // counts as a tap on the clear icon. With no icon set, getCompoundDrawables()[2] is null, and
    // the catch turns that into a plain touch that returns false.
    deviceName.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2; // right side

        if (event.getAction() == MotionEvent.ACTION_UP) {
          try {
            if (event.getRawX() >= (deviceName.getRight() - deviceName.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
              deviceName.setText("");
              return true;
            }
          } catch (Exception e) {
            LibreLogger.d(this,"ignore this log");
          }
        }

        return false;
      }
    });
        reload = findViewById(R.id.reload);
        // Repeats the device scan request; the singleton's stored scan results are cleared before
        // asking again, and the retry counter in getScanResultsForIp carries over.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
          showLoader(getResources().getString(R.string.gettingScan));
                WifiConnection.getInstance().clearWifiScanResult();
                LibreLogger.d(this,"deviceIp "+ deviceIp);
                getScanResultsForIp(deviceIp);
            }
        });

        // In network-settings mode the phone's current SSID becomes the previous SSID, so the
        // spinner below preselects it, and the name field shows deviceSSID as it is. In SAC mode
        // the displayed name is looked up from the singleton by deviceSSID.
        if(activityName.equals("LSSDPDeviceNetworkSettings")){
            WifiConnection.getInstance().mPreviousSSID = LibreApplication.activeSSID;
            deviceName.setText(deviceSSID);
        }else {
            deviceName.setText(wifiConnect.getssidDeviceNameSAC(deviceSSID));
        }

        sacSave = findViewById(R.id.btnSaveNetworkSettings);
        ssid_password = findViewById(R.id.sac_setup_password);
        // The keyboard's done action presses Save; returning false still lets the default done
        // handling run.
        ssid_password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ssid_password.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    sacSave.performClick();
                }
                return false;
            }
        });

        mSsidSpinner = findViewById(R.id.ssidSpinner);
        // The name field starts locked, so deviceName.isEnabled() is true only during a pen-button
        // edit, which the back and confirm paths check.
        deviceName.setClickable(false);
        deviceName.setEnabled(false);

        // Open networks, whose stored security is "NONE", skip password checks; any other security
        // must pass validateSecurity first. In manual mode the typed SSID replaces the main SSID,
        // and an empty one aborts silently. Confirm runs goNext, asking again first if a name edit
        // is still open.
        sacSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (wifiConnect.getMainSSIDSec().equalsIgnoreCase("NONE")) {
                    if (isManualSettings.isChecked()) {
                        if (manualSSID.getText().toString().equalsIgnoreCase("")) {
                            wifiConnect.setMainSSID(manualSSID.getText().toString());
                            return;
                        }
                        wifiConnect.setMainSSID(manualSSID.getText().toString());
                        LibreLogger.d(this, "goNext setting mainSSID to " + wifiConnect.getMainSSID());
                    }

                    alert = null;
                    String s = "";
                    if(wifiConnect.getMainSSIDSec().equalsIgnoreCase("NONE")){
                        s = getString(R.string.selectedConfigMsg) + "\n\n" + getString(R.string.home_network_subtitle) + " " + wifiConnect.getMainSSID();
                    }else{
                        s = getString(R.string.selectedConfigMsg) + "\n\n" + getString(R.string.home_network_subtitle) + " " + wifiConnect.getMainSSID();
                    }
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ssid_configuration.this);
                        builder.setMessage(s).setCancelable(false)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        alert.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(deviceName.isEnabled()) {
                                            // Do Cancel alert dialog box
                                            new AlertDialog.Builder(ssid_configuration.this)
                                                    .setTitle(getString(R.string.deviceNameChanging))
                                                    .setMessage(getString(R.string.deviceNameChangingMsg))
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            goNext();
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            goNext();
                                        }
                                        alert.dismiss();
                                    }
                                });
                        if(alert == null) {
                            alert = builder.show();
                            ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }
                        alert.show();
                    }
                } else if (validateSecurity()) {
                    if (isManualSettings.isChecked()) {
                        if (manualSSID.getText().toString().equalsIgnoreCase("")) {
                            wifiConnect.setMainSSID(manualSSID.getText().toString());
                            return;
                        }
                        wifiConnect.setMainSSID(manualSSID.getText().toString());
                        LibreLogger.d(this, "goNext setting mainSSID to " + wifiConnect.getMainSSID());
                    }

                    alert = null;
                    String s = "";
                    if(wifiConnect.getMainSSIDSec().equalsIgnoreCase("NONE")){
                        s = getString(R.string.selectedConfigMsg) + "\n\n" + getString(R.string.home_network_subtitle) + " " + wifiConnect.getMainSSID();
                    }else{
                        s = getString(R.string.selectedConfigMsg) + "\n\n" + getString(R.string.home_network_subtitle) + " " + wifiConnect.getMainSSID();
                    }
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ssid_configuration.this);
                        builder.setMessage(s).setCancelable(false)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        alert.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(deviceName.isEnabled()) {
                                            // Do Cancel alert dialog box
                                            new AlertDialog.Builder(ssid_configuration.this)
                                                    .setTitle(getString(R.string.deviceNameChanging))
                                                    .setMessage(getString(R.string.deviceNameChangingMsg))
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            goNext();
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            goNext();
                                        }
                                        alert.dismiss();
                                    }
                                });
                        if(alert == null) {
                            alert = builder.show();
                            ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }
                        alert.show();
                    }
                } else {
                    validateSecurityError();
                }
            }
        });

        networkTypeSpinner = findViewById(R.id.networkType);

        mKeyItemSpinner = findViewById(R.id.mWepKeyIdSpinner);

        titleKeyItemSpinner = findViewById(R.id.wepKeyIndexTitle);



        // The first list comes from whatever the singleton already holds as filtered SSIDs; in
        // network-settings mode DoAfterJsonLoaded later swaps in an adapter built from the
        // device's scan.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.simple_spinner_item, wifiConnect.getFilteredSSIDsArrayList().toArray(new String[]{}));

        adapter.setDropDownViewResource(R.layout.simple_spinner_item);

        ArrayList <String>list = wifiConnect.getFilteredSSIDsArrayList();
        LibreLogger.d(this, "suma in ssid list " + list);

        mSsidSpinner.setAdapter(adapter);

        // Preselects the SSID the phone was on before, looked up by position in the same list the
        // adapter was built from.
        mSsidSpinner.setSelection(list.indexOf(WifiConnection.getInstance().getPreviousSSID()));

        // Every selection, including the one the spinner reports after layout, runs
        // mDisplaySsidBasedInformation, which writes the main SSID and security into the
        // singleton.
        mSsidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mDisplaySsidBasedInformation(parent.getItemAtPosition(position).toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        isManualSettings = findViewById(R.id.isManualCheckBox);
        // Checked hides the scanned list and shows manual entry with empty SSID and password,
        // filling the type spinner from networkType_array. Unchecked restores the list and
        // reapplies the selected SSID's stored security and password. The manual layout is looked
        // up on each toggle.
        isManualSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LibreLogger.d(this, "bhargav checkBox " + isChecked);
      manualSettingsLayout = findViewById(R.id.manualSettingsLayout);
                if (isChecked) {
                    wifiLayout.setVisibility(View.GONE);
                    mSsidSpinner.setVisibility(View.GONE);
                    manualSettingsLayout.setVisibility(View.VISIBLE);
                   ssid_password.setText("");
                    manualSSID.setText("");
                    String[] mAuthItem = getResources().getStringArray(R.array.networkType_array);
                    ArrayAdapter<String> authItemAdapter = new ArrayAdapter<String>(ssid_configuration.this, R.layout.simple_spinner_item, mAuthItem);
                    authItemAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
                    networkTypeSpinner.setAdapter(authItemAdapter);

                } else {
                   ssid_password.setText("");

                    if (mSsidSpinner.getSelectedItem() != null) {
                        mDisplaySsidBasedInformation(mSsidSpinner.getSelectedItem().toString());
                    }
                    mSsidSpinner.setVisibility(View.VISIBLE);
                    wifiLayout.setVisibility(View.VISIBLE);
                    manualSettingsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Turns the chosen label into the security string sent to the device through
        // getSSIDForSending. Labels are tested for "WPA" before "WEP", so a label containing both
        // is handled as WPA. Anything matching neither is treated as open, with the password entry
        // disabled and hidden.
        networkTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LibreLogger.d(this, parent.getItemAtPosition(position) + " selected");

                wifiConnect.setMainSSIDSec(wifiConnect.getSSIDForSending(parent.getItemAtPosition(position).toString()));

                LibreLogger.d(this, "securitytype is " + wifiConnect.getMainSSIDSec());
                LibreLogger.d(this, "securitytype 1 is " + parent.getItemAtPosition(position).toString());
                passwordLyt.setVisibility(View.VISIBLE);
                rememPasswordlyt.setVisibility(View.VISIBLE);

                if (parent.getItemAtPosition(position).toString().contains("WPA")) {
                    ssid_password.setHint(getResources().getString(R.string.password));
                    ssid_password.setEnabled(true);
                    titleKeyItemSpinner.setVisibility(View.GONE);
                    mKeyItemSpinner.setVisibility(View.GONE);
                } else if (parent.getItemAtPosition(position).toString().contains("WEP")) {
                    mKeyItemSpinner.setVisibility(View.VISIBLE);
                    titleKeyItemSpinner.setVisibility(View.VISIBLE);
                    String[] mKeyItem = getResources().getStringArray(R.array.keyitem_array);
                    ArrayAdapter<String> keItemAdapter = new ArrayAdapter<String>(ssid_configuration.this, android.R.layout.simple_spinner_item, mKeyItem);
                    keItemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mKeyItemSpinner.setAdapter(keItemAdapter);
                    ssid_password.setHint("WEP ");
                    ssid_password.setEnabled(true);

                }
                else {
                    titleKeyItemSpinner.setVisibility(View.GONE);
                    mKeyItemSpinner.setVisibility(View.GONE);
                    ssid_password.setHint(getResources().getString(R.string.open));
                    ssid_password.setEnabled(false);
                    passwordLyt.setVisibility(View.GONE);
                    rememPasswordlyt.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The chosen WEP key index is kept in the singleton, and sendPostDataToInternet adds it as
        // Key_Index when the security is WEP.
        mKeyItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                wifiConnect.setKeyIndexForWEP(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the SAC device list non-empty by adding a placeholder entry when nothing was
        // found.
        if (wifiConnect.getAllSacDevice().length == 0) {
            wifiConnect.addSacDevices("No SAC DEVCICE FOUND");
        }


        // The GO action on the outdoor passphrase field presses Save and returns true, so the
        // keyboard does not handle the action again.
        outdoorHNPassphrase.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_GO){
                    sacSave.performClick();
                    return true;
                }
                return false;
            }
        });

        questBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    alertQuest = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ssid_configuration.this);
                    builder.setMessage(getString(R.string.rememQuest)).setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertQuest.dismiss();
                                }
                            });
                    if(alertQuest == null) {
                        alertQuest = builder.show();
                        }
                        alertQuest.show();
                }
            }
        });


    }

    /**
     * Only the password length is checked, by the substring in the stored security: WEP needs 5
     * characters and PSK needs 8. For example, "WPA2-PSK" with "abc12345" passes, and WEP with
     * "abcd" fails. Any other security returns false, which is why Save checks "NONE" before
     * calling this.
     */
    private boolean validateSecurity() {
        if (wifiConnect.getMainSSIDSec().contains("WEP")) {
            if (ssid_password.length() >= 5)
                return true;
        } else if (wifiConnect.getMainSSIDSec().contains("PSK")) {
            if (ssid_password.length() >= 8)
                return true;
        }
        return false;
    }

    /**
     * Uses the same WEP-then-PSK order as validateSecurity, so the toast matches the rule that
     * failed; any other security shows nothing.
     */
    private void validateSecurityError() {
        if (wifiConnect.getMainSSIDSec().contains("WEP")) {
            Toast.makeText(this, getResources().getString(R.string.passLenghtWep), Toast.LENGTH_SHORT).show();
        } else if (wifiConnect.getMainSSIDSec().contains("PSK")) {
            Toast.makeText(this, getResources().getString(R.string.passLenghtWpa), Toast.LENGTH_SHORT).show();
        }
    }


    private void getScanResult() {
        LSDeviceClient lsDeviceClient = new LSDeviceClient();
        lsDeviceClient.getDeviceNameService().getScanResult(new retrofit.Callback<Object>() {
            @Override
            public void success(Object jsonObject, Response response) {
                if (jsonObject == null) {
                    closeLoader();
                    return;
                }
                parseJson(jsonObject.toString());
                closeLoader();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    /**
     * Counts failed scan requests across the recursive retries in getScanResultsForIp and is reset
     * to 0 only after the last allowed failure.
     */
    private int scanResultRetries;

    /**
     * The device is reached on port 80 at the given IP. Starting from 0, failures 1 to 3 each send
     * the same request again, and the fourth resets the counter, closes the loader and calls
     * somethingWentWrong, so at most four requests go out. A null body closes the loader without
     * touching the spinner.
     */
    private void getScanResultsForIp(final String deviceIp) {
        String baseUrl = "http://"+deviceIp+":80";
        LSDeviceClient lsDeviceClient = new LSDeviceClient(baseUrl);
        lsDeviceClient.getDeviceNameService().getScanResult(new retrofit.Callback<Object>() {
            @Override
            public void success(Object jsonObject, Response response) {
                if (jsonObject == null) {
                    closeLoader();
                    return;
                }
                LibreLogger.d(ssid_configuration.class.getSimpleName(),"scanlist: " + jsonObject.toString());
                parseJson(jsonObject.toString());
                closeLoader();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Asked again up to 3 times; then the loader closes and the failure is shown.
                if (++scanResultRetries <= 3) {
                    getScanResultsForIp(deviceIp);
                    return;
                }
                scanResultRetries = 0;
                closeLoader();
                somethingWentWrong(ssid_configuration.this);
            }
        });
    }

    /**
     * Rebuilds the spinner from the singleton's filtered SSID list, which SortTheList has just
     * updated, then closes the loader.
     */
    private void DoAfterJsonLoaded() {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, R.layout.simple_spinner_item, wifiConnect.getFilteredSSIDsArrayList().toArray(new String[]{}));

            adapter.setDropDownViewResource(R.layout.simple_spinner_item);

            mSsidSpinner.setAdapter(adapter);
            closeLoader();
    }


    /**
     * Expects an object whose "Items" array holds entries with "SSID" and "Security".
     * Html.fromHtml turns HTML entities back into characters, so "A&amp;B" is stored as "A&B". A
     * JSONException is only printed, and the caller still closes the loader.
     */
    private void parseJson(String scanResult) {
        try {
            JSONObject jsonObj = new JSONObject(scanResult);
            // Getting JSON Array node
            JSONArray ScanList = jsonObj.optJSONArray("Items");
            for (int i = 0; i < ScanList.length(); i++) {

                JSONObject scanlistObject = ScanList.getJSONObject(i);

                String SSIDName = scanlistObject.optString("SSID");
                String SSIDSecurity = scanlistObject.optString("Security");

                String ssid = String.valueOf(Html.fromHtml(SSIDName));
                String ssidSecurity = String.valueOf(Html.fromHtml(SSIDSecurity));

                LibreLogger.d(this, "SSIDNAMe" + ssid + " :: Security" + ssidSecurity);
                mUnSortedHashmap.put(ssid, ssidSecurity);
            }

            SortTheList(mUnSortedHashmap);

            DoAfterJsonLoaded();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the case-insensitive map into a TreeMap with natural, case-sensitive order, so "Zeta"
     * is visited before "alpha", because uppercase letters sort first. Each pair is pushed into
     * the singleton. Reassigning the parameter leaves mUnSortedHashmap unchanged.
     */
    private void SortTheList(TreeMap<String, String> unSortedHashmap) {


        // put hashMap in sortedMap
        unSortedHashmap = new TreeMap<>(unSortedHashmap);

        // print map entries sorted by keys
        for (Map.Entry<String, String> entry : unSortedHashmap.entrySet()) {
            String ssidName = entry.getKey();
            String ssidSecurity = entry.getValue();
            System.out.println(ssidName + " => " + ssidSecurity);
            wifiConnect.putWifiScanResultSecurity(ssidName, ssidSecurity);
        }
    }

    /**
     * Looks up the SSID's scanned security and converts it for sending: "NONE" hides the password
     * rows, WEP shows the key index spinner, and anything else shows the password hint.
     * setPassphraseVisibility then repeats the open check against a string resource. The resulting
     * SSID and security become the main network in the singleton.
     */
    public void mDisplaySsidBasedInformation(String selectedSsId) {
        String SecurityType = wifiConnect.getSSIDForSending(wifiConnect.getWifiScanResutSecurity(selectedSsId));
        Log.e("SECURITY", SecurityType);

        passwordLyt.setVisibility(View.VISIBLE);
        rememPasswordlyt.setVisibility(View.VISIBLE);
        if (SecurityType.equalsIgnoreCase("NONE")) {
            titleKeyItemSpinner.setVisibility(View.GONE);
            mKeyItemSpinner.setVisibility(View.GONE);
            ssid_password.setHint("OPEN  ");
            passwordLyt.setVisibility(View.GONE);
            rememPasswordlyt.setVisibility(View.GONE);
        } else if(SecurityType.equalsIgnoreCase(WEP)) {
            ssid_password.setHint(WEP);
            titleKeyItemSpinner.setVisibility(View.VISIBLE);
            mKeyItemSpinner.setVisibility(View.VISIBLE);
            String[] mKeyItem = getResources().getStringArray(R.array.keyitem_array);
            ArrayAdapter<String> keItemAdapter = new ArrayAdapter<String>(ssid_configuration.this, R.layout.simple_spinner_item, mKeyItem);
            keItemAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
            mKeyItemSpinner.setAdapter(keItemAdapter);
        } else {
            titleKeyItemSpinner.setVisibility(View.GONE);
            mKeyItemSpinner.setVisibility(View.GONE);
            ssid_password.setHint(getResources().getString(R.string.password));
        }

        setPassphraseVisibility(selectedSsId);

        wifiConnect.setMainSSIDSec(SecurityType);
        wifiConnect.setMainSSID(selectedSsId);


        // A stored password hides the entry and shows the forget link instead. The field is still
        // filled below, so goNext sends the saved password even while it is hidden: with "Home"
        // saved as "secret123", the password rows disappear but ssid_password holds "secret123".
        if (!getSSIDPasswordFromSharedPreference(wifiConnect.getMainSSID()).equals("")) {

            LibreLogger.d(this,"suma in already saved yess" );

            passwordLyt.setVisibility(View.GONE);
            rememPasswordlyt.setVisibility(View.GONE);
            forgetpasswordLyt.setVisibility(View.VISIBLE);
        }else {
            LibreLogger.d(this,"suma in already saved noo" );
            passwordLyt.setVisibility(View.VISIBLE);
            rememPasswordlyt.setVisibility(View.VISIBLE);
            forgetpasswordLyt.setVisibility(View.GONE);
            ssid_password.setText(getSSIDPasswordFromSharedPreference(wifiConnect.getMainSSID()));
        }
        ssid_password.setText(getSSIDPasswordFromSharedPreference(wifiConnect.getMainSSID()));

    }

    /**
     * Always resets the password rows to visible and the field to enabled first, then undoes that
     * when the security equals the "none" resource, ignoring case. If anything throws, the
     * exception is printed and the layout stays as it was at that point.
     */
    private void setPassphraseVisibility(String selectedSsId) {
        try {
            final String securityType = wifiConnect.getSSIDForSending(wifiConnect.getWifiScanResutSecurity(selectedSsId));
            passwordLyt.setVisibility(View.VISIBLE);
            rememPasswordlyt.setVisibility(View.VISIBLE);
            ssid_password.setEnabled(true);
            if (securityType != null && securityType.equalsIgnoreCase(getResources().getString(R.string.none))) {
                ssid_password.setEnabled(false);
                passwordLyt.setVisibility(View.GONE);
                rememPasswordlyt.setVisibility(View.GONE);
                Log.d(TAG, "setPassphraseVisibility() called with: device = [" + selectedSsId + "]");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Records the current name in LibreApplication and puts the trimmed password into the
     * singleton. In network-settings mode the device gets LUCIControl command 125 with
     * "SSID,password", so "Home" and " pw12345 " become "Home,pw12345". Otherwise the POST runs on
     * a new thread, because Android forbids network I/O on the main thread. The loader is shown in
     * both cases.
     */
    private void goNext() {
        LibreLogger.d(this, "goNext");
        LibreApplication.thisSACConfiguredFromThisApp = deviceName.getText().toString();

        String password = ssid_password.getText().toString().trim();
        wifiConnect.setMainSSIDPwd(password);
        if (activityName.equals("LSSDPDeviceNetworkSettings")){
            new LUCIControl(deviceIp).SendCommand(125, wifiConnect.getMainSSID() + "," + password, CommandType.SET);
            Intent intent = new Intent(ssid_configuration.this, NewSacActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(intent);
        } else {
            Thread sendPostThread = new Thread(new sendPostRunnable(deviceName.getText().toString()));
            sendPostThread.start();
            LibreLogger.d(this,"suma in connecting to Main Network post runnable\n" + deviceName.getText().toString() );

        }
        showLoader(getResources().getString(R.string.configDevice));
            }


    /**
     * Runs on the sendPostRunnable thread and must not touch views directly, which is why dialogs
     * and loaders go through runOnUiThread, showLoader or mHandler. Network-settings mode posts to
     * the device IP's ProfileSettingHandler form, and SAC mode posts to the HandleSACConfiguration
     * form at a fixed address.
     */
    private  String sendPostDataToInternet(String strTxt) {
        //HTTP POST

        handleScanResultsAvailable();

        final String tempUrl;

        if(activityName.equals("LSSDPDeviceNetworkSettings")) {
            tempUrl =  "http://"+deviceIp+":80/goform/ProfileSettingHandler";
       } else {
            tempUrl = "http://192.168.43.1:80/goform/HandleSACConfiguration";
        }
        LibreLogger.d(this, "Connection Link  " + tempUrl);

        try{
            String ssid = wifiConnect.getssidDeviceNameSAC(deviceSSID);

        URL url = new URL(tempUrl);
        httpPostingDataUrlConnection = (HttpURLConnection) url.openConnection();
        httpPostingDataUrlConnection.setConnectTimeout(60000);
        httpPostingDataUrlConnection.setReadTimeout(60000);
        httpPostingDataUrlConnection.setRequestMethod("POST");

        // A LinkedHashMap keeps insertion order, so the body always lists data, SSID, Passphrase,
        // Security, the optional Key_Index, and Devicename in that order.
        Map<String,String> arguments = new LinkedHashMap<>();

        arguments.put("data", strTxt);


          // In network-settings mode the SSID is sent with a trailing newline, which URL-encodes
          // to %0A.
          if(activityName.equals("LSSDPDeviceNetworkSettings"))
            arguments.put("SSID", wifiConnect.getMainSSID()+ "\n") ;
          else
            arguments.put("SSID", wifiConnect.getMainSSID());

          LibreLogger.d(this,"sending wifi ssid "+ wifiConnect.getMainSSID());
          if(wifiConnect.getMainSSIDPwd() != null)
            arguments.put("Passphrase", wifiConnect.getMainSSIDPwd().trim());
          else
            arguments.put("Passphrase", "");
          LibreLogger.d(this,"sending wifi passphrase");

          LibreLogger.d(this,"sending wifi security as "+ wifiConnect.getMainSSIDSec());
          arguments.put("Security", wifiConnect.getMainSSIDSec());
          if(wifiConnect.getMainSSIDSec().equalsIgnoreCase(WEP)) {
            String keyIndex = WifiConnection.getInstance().getKeyIndexForWEP();
            if(keyIndex != null)
            arguments.put("Key_Index", keyIndex);
          }
        // Devicename is sent empty when the typed name is empty, in network-settings mode, or when
        // it equals the current SAC name. A non-empty name of at most 50 bytes is sent and flags a
        // rename. Anything else gets a dialog on the UI thread and an empty Devicename, and the
        // POST still goes ahead.
        if(strTxt.equals("") || activityName.equals("LSSDPDeviceNetworkSettings") || strTxt.equals(ssid) ) {
          mDeviceNameChangeHappend = false;
          arguments.put("Devicename","");
        }
        else if (!deviceName.getText().toString().equals("") && deviceName.getText().toString().getBytes().length<=50) {
          mDeviceNameChangeHappend = true;
          arguments.put("Devicename",strTxt.trim());
        } else {
          if (!isFinishing()) {
            runOnUiThread(new Runnable() {
              public void run() {
            if(strTxt.equals("")) {
              new AlertDialog.Builder(ssid_configuration.this)
                      .setTitle(getString(R.string.deviceNameChanging))
                      .setMessage(getString(R.string.failed)+ "\n " +getString(R.string.deviceNamecannotBeEmpty))
                      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.cancel();
                        }
                      })
                      .setIcon(android.R.drawable.ic_dialog_alert)
                      .show();
            } else if(strTxt.getBytes().length>50) {
              new AlertDialog.Builder(ssid_configuration.this)
                      .setTitle(getString(R.string.deviceNameChanging))
                      .setMessage(getString(R.string.failed)+ " \n " +getString(R.string.deviceLength))
                      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.cancel();
                        }
                      })
                      .setIcon(android.R.drawable.ic_dialog_alert)
                      .show();
            }
              }
            });
          }
          arguments.put("Devicename","");
        }
        // Builds a form-urlencoded body in which URLEncoder turns spaces into '+': name "Kitchen"
        // and SSID "Home Net" give
        // "data=Kitchen&SSID=Home+Net&Passphrase=…&Security=…&Devicename=Kitchen".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : arguments.entrySet()) {
            if (sb.length() != 0) sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
          LibreLogger.d(this,"suma in connecting to Main Network get Param Key\n" + entry.getKey());
        }

        // The SSID and password are saved before the request is written, so they stay stored even
        // if the POST fails afterwards.
        if (rememCheckBox.isChecked()) {
            storeSSIDInfoToSharedPreferences(wifiConnect.getMainSSID(),wifiConnect.getMainSSIDPwd());

        }
        String urlParameters = sb.toString();

          LibreLogger.d(this,"suma in connecting to Main Network Post data to string\n");

        // Must be set before getOutputStream below, or the connection would not accept a request
        // body.
        httpPostingDataUrlConnection.setDoOutput(true);

        OutputStreamWriter out = new OutputStreamWriter(httpPostingDataUrlConnection.getOutputStream());
        LibreLogger.d(this,"suma in connecting to Main Network  UrLParameter Going To REtuen 1 Ssid" + wifiConnect.getMainSSID());
        LibreLogger.d(this,"suma in connecting to Main Network  UrLParameter Going To REtuen 2 Password");
        LibreLogger.d(this,"suma in connecting to Main Network  UrLParameter Going To REtuen 3 security" + wifiConnect.getMainSSIDSec());
        LibreLogger.d(this,"suma in connecting to Main Network  UrLParameter Going To REtuen ");
        out.write(urlParameters);
        out.flush();
        out.close();

          // Marked done as soon as the body is written; only the outer catch sets it back to
          // false.
          wifiConnect.setmSACDevicePostDone(true);
          if(mDeviceNameChangeHappend) {
            showLoader(getString(R.string.deviceRebooting));
            mDeviceNameChangeHappend = false;
          }

          // A 60-second fallback: even with no reply, 12121 later opens ConnectingToMainNetwork.
          mHandler.sendEmptyMessageDelayed(12121, 60000);
          try {
              LibreLogger.d(this,"Got the Response");
              int responseCode = httpPostingDataUrlConnection.getResponseCode();

              BufferedReader in = null;

              // Status 200 to 299 reads the normal stream; any other status reads the error
              // stream, so the marker check below runs on the error text too.
              if (200 <= httpPostingDataUrlConnection.getResponseCode() && httpPostingDataUrlConnection.getResponseCode() <= 299) {
                  in = new BufferedReader(new InputStreamReader(httpPostingDataUrlConnection.getInputStream()));
              } else {
                  in = new BufferedReader(new InputStreamReader(httpPostingDataUrlConnection.getErrorStream()));

              }

              String response = "";
              String line = "";
              try {
                  while ((line = in.readLine()) != null) {
                      response += line + "\n";
                  }
                  in.close();

              } catch (IOException e) {
                LibreLogger.d(this,"Exception Happend IO ");
              }

              System.out.println("\nSending 'POST' request to URL : " + url);
              System.out.println("Post parameters : ");
              System.out.println("Response Code : " + responseCode);
              System.out.println("Response Message : " + response);
              // The match needs the trailing space inside the marker. When it matches, the pending
              // fallback is replaced by an immediate 12121.
              if (response.contains("SAC credentials received ")) {
                  mHandler.removeMessages(12121);
                  mHandler.sendEmptyMessage(12121);

              }


          } catch (Exception e) {

              e.printStackTrace();
              mHandler.removeMessages(12121);
              mHandler.sendEmptyMessage(12121);
          }

          wifiConnect.setmSACDevicePostDone(true);

    }catch (Exception e) {
      wifiConnect.setmSACDevicePostDone(false);
            //url connection failed
            e.printStackTrace();
          LibreLogger.d(this,"Exception Happend ");
            mHandler.sendEmptyMessage(12133);
        }
        // The return value is fixed, and sendPostRunnable ignores it.
        return "DONE";
    }


    /**
     * Watches Wi-Fi after connectToSpecificNetwork. An INACTIVE supplicant, or a completed
     * connection to an unexpected SSID, restarts a 5-second 4660, which ends in the handler's
     * process kill. Removing the pending message first leaves at most one queued, so each new
     * event restarts the 5-second wait.
     */
    private class ConnectionReceiver extends BroadcastReceiver {

        private String mNetworkSsidToConnect;

        ConnectionReceiver(String mSsidToConnect) {
            this.mNetworkSsidToConnect = mSsidToConnect;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            LibreLogger.d(this, "OnRecieve Method: Wifi Info " + wifiInfo.getSSID());
            LibreLogger.d(this, "OnRecieve Method: mNetworkSSIDToConnect " + mNetworkSsidToConnect);
            LibreLogger.d(this, "OnRecieve Method: Network State " + mWifi.getState());
            LibreLogger.d(this, "OnRecieve Method: Network Detailed State " + mWifi.getDetailedState());
            LibreLogger.d(this, "Supplicant State " + wifiInfo.getSupplicantState());

            if (wifiInfo.getSupplicantState() == SupplicantState.INACTIVE) {
                if (mHandler.hasMessages(4660)) {
                    mHandler.removeMessages(4660);
                }
                mHandler.sendEmptyMessageDelayed(4660, 5000);
            }


            if (mWifi != null && mWifi.isConnected() && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {

                LibreLogger.d(this, " 1 OnRecieve Wifi Info " + wifiInfo.getSSID());
                LibreLogger.d(this, " 1 OnRecieve mNetworkSSIDToConnect " + mNetworkSsidToConnect);
                LibreLogger.d(this, " 1 OnRecieve Network State " + mWifi.getState());

                // getSSID() returns the name in double quotes, so contains() is used instead of
                // equals; the target SSID and the two fixed prefixes count as expected networks.
                if ((wifiInfo.getSSID().contains(mNetworkSsidToConnect)) || (wifiInfo.getSSID().contains("Bririvel_L800HX_")) || (wifiInfo.getSSID().contains("Manareo_"))) {
                    // connected to an expected network, nothing to do
                } else  {

                    //Checking aftert 5 seconds
                    if (mHandler.hasMessages(4660)) {
                        mHandler.removeMessages(4660);
                    }
                    mHandler.sendEmptyMessageDelayed(4660, 5000);
               }
            }
        }
    }


    /**
     * Renumbers the saved networks 0 to size-1 in list order, whatever their old priorities were,
     * and returns size as the next free priority. For example, three networks at 99999, 5 and 12
     * become 0, 1 and 2, and the new network gets 3.
     */
    private int shiftPriorityAndSave(WifiManager m) {
        final List<WifiConfiguration> configurations = m.getConfiguredNetworks();
        final int size = configurations.size();
        for (int i = 0; i < size; i++) {
            final WifiConfiguration config = configurations.get(i);
            config.priority = i;
            m.updateNetwork(config);
        }
        m.saveConfiguration();
        return size;
    }

    /**
     * Runs on its own thread and does nothing when Wi-Fi is already connected to this SSID,
     * compared after stripping quotes. Otherwise it builds a configuration with the next priority,
     * adds it or falls back to an existing entry with the same quoted SSID, registers
     * ConnectionReceiver, arms a 60-second 4660, disables the other networks and enables the
     * target.
     */
    public void connectToSpecificNetwork(final String mNetworkSsidToConnect,  final String mNetworkPassKeyToConnect, final String mNetworkSecurityToConnect) {
        Thread connectToNetwork = new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if (!mWifi.isConnected() || !wifiInfo.getSSID().replace("\"", "").equals(mNetworkSsidToConnect)) {

                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    wifiConfig.allowedAuthAlgorithms.clear();
                    wifiConfig.allowedGroupCiphers.clear();
                    wifiConfig.allowedPairwiseCiphers.clear();
                    wifiConfig.allowedProtocols.clear();
                    wifiConfig.allowedKeyManagement.clear();
                    LibreLogger.d(this, "Network Security  Scan Resut To Connect From Function " + getScanResultSecurity(mNetworkSecurityToConnect));
                    LibreLogger.d(this, "Network Security To Connect " + mNetworkSecurityToConnect);

                    wifiConfig.SSID = convertToQuotedString(mNetworkSsidToConnect);
                    // If every saved network has priority 0 or there are none, getMaxPriority
                    // returns 0 and the new network gets priority 1.
                    int priority = getMaxPriority(mWifiManager) + 1;
                    if (priority > MAX_PRIORITY) {
                        priority = shiftPriorityAndSave(mWifiManager);
                    }
                    LibreLogger.d(this, "Network Security To Connect " + mNetworkSecurityToConnect + "priority Generated is " + priority);
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiConfig.priority = priority;
                    // Security is reduced to PSK, WEP or Open by substring, so "WPA2-PSK"
                    // configures WPA/RSN with a quoted pre-shared key, and "NONE" uses open key
                    // management.
                    switch (getScanResultSecurity(mNetworkSecurityToConnect)) {
                        case WEP:
                            // Hex passwords that are 40/104/128 bits in length are not quoted,
                            // Their ASCII equivalent though (5/13/16 chars) must be quoted
                            wifiConfig.wepKeys[0] = "\"" + mNetworkPassKeyToConnect + "\"";
                            wifiConfig.wepTxKeyIndex = 0;
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            break;

                        case PSK:
                            // Password needs to be quoted always
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                            wifiConfig.preSharedKey = "\"" + mNetworkPassKeyToConnect + "\"";
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                            break;
                        case OPEN:
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            break;
                        default:
                            break;
                    }

                    int netId = mWifiManager.addNetwork(wifiConfig);
                    LibreLogger.d(this,"Netid We got For the Ssid is "+mNetworkSsidToConnect + "and Netid is " + netId);
                    // addNetwork returns -1 when the system refuses the configuration, and then
                    // the id of an existing saved entry whose quoted SSID matches is used.
                    if (netId == -1) {
                        LibreLogger.d(this, "Failed to set the settings for  " + mNetworkSsidToConnect);
                        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
                        for (int j = 0; j < list.size(); j++) {
                            String ssid = list.get(j).SSID;
                            LibreLogger.d(this, "Config SSID" + ssid + "Active SSID" + wifiConfig.SSID);
                            if (ssid.equals(wifiConfig.SSID)) {
                                netId = list.get(j).networkId;
                                LibreLogger.d(this, "network id" + netId);
                                break;
                            }
                        }
                    }
                    connectionReceiver = new ConnectionReceiver(mNetworkSsidToConnect);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                    intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

                    // Registered from this worker thread; onDestroy unregisters it. A 60-second
                    // 4660 is queued next, so an attempt that is never settled still ends in the
                    // handler's default branch.
                    registerReceiver(connectionReceiver, intentFilter);

                    //either user has changed the network or we can connected to correct

                    mHandler.sendEmptyMessageDelayed(4660, 60000);

                    List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
                    for (int i = 0; i < configuredNetworks.size(); i++) {

                        if (configuredNetworks.get(i).SSID.equals(mNetworkSsidToConnect)) {

                            netId = configuredNetworks.get(i).networkId;
                        } else {
                            mWifiManager.disableNetwork(configuredNetworks.get(i).networkId);
                        }
                    }

                    // Passing true asks the system to connect to this network, which also disables
                    // the others.
                    boolean enable = mWifiManager.enableNetwork(netId, true);
                    LibreLogger.d(this, "Wifi MAnager calling enableNetwork" + enable);


                }

            }
        });
        connectToNetwork.start();
    }


    /**
     * Returns 0 when no networks are saved or none has a positive priority, which keeps the new
     * network's priority at 1 or more.
     */
    private int getMaxPriority(final WifiManager m) {
        final List<WifiConfiguration> configurations = m.getConfiguredNetworks();
        int pri = 0;
        for (final WifiConfiguration config : configurations) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }


    /**
     * Null or empty input gives "". Text at least two characters long that already starts and ends
     * with a double quote is returned unchanged, and anything else is wrapped: Home becomes
     * "Home". A lone quote character has lastPos 0, so it is wrapped into three quotes.
     */
    public String convertToQuotedString(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        final int lastPos = string.length() - 1;
        if (lastPos > 0 && (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }

        return "\"" + string + "\"";
    }


    /**
     * Walks the array backwards, so PSK is tested before WEP: "WPA-PSK" gives PSK, "WEP" gives
     * WEP, and "NONE" falls through to Open.
     */
    private String getScanResultSecurity(String strSecurity) {
        String[] strings = {WEP, PSK};
        for (int i = strings.length - 1; i >= 0; i--) {
            if (strSecurity.contains(strings[i])) {
                return strings[i];
            }
        }
        return OPEN;
    }

    /**
     * Carries the device name read on the UI thread in goNext into the POST thread, so the request
     * uses the name as it was when Save was confirmed.
     */
    class sendPostRunnable implements Runnable{

        String strTxt = null;

        public sendPostRunnable(String strTxt){
            this.strTxt = strTxt;
        }

        @Override
        public void run() {
            sendPostDataToInternet(strTxt);
            LibreLogger.d(this,"suma in connecting to Main Network get post string txt\n" + strTxt );
        }
    }


    /**
     * Keys the preferences by SSID with the password as the value, in a private preferences file
     * (mode 0); apply() writes to disk asynchronously.
     */
    private void storeSSIDInfoToSharedPreferences(final String mainSSID, String ssidPasswordFromUI){

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Your_Shared_Prefs", 0).edit();
        editor.putString(mainSSID, ssidPasswordFromUI);
        editor.apply();
    }

    /**
     * The put is followed by a remove on the same editor, so after apply() the SSID has no stored
     * password.
     */
    private void removeSSIDInfoToSharedPreferences(final String mainSSID, String ssidPasswordFromUI){

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Your_Shared_Prefs", 0).edit();
        editor.putString(mainSSID, ssidPasswordFromUI);
        editor.remove(mainSSID);
        editor.apply();
    }

    /**
     * Returns "" when the SSID has no entry, and mDisplaySsidBasedInformation treats "" as
     * "nothing saved".
     */
    private String getSSIDPasswordFromSharedPreference(final String mainSSID){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Your_Shared_Prefs", 0);
        prefs.edit().commit();
        return prefs.getString(mainSSID,"");
    }

    /**
     * These discovery callbacks are required by LibreDeviceInteractionListner; this screen ignores
     * device events, so all four are empty.
     */
    @Override
    public void newDeviceFound(LSSDPNodes node) {
    }

    @Override
    public void deviceGotRemoved(String ipaddress) {

    }

    @Override
    public void messageRecieved(NettyData nettyData) {

    }

    @Override
    public void deviceDiscoveryAfterClearingTheCacheStarted() {

    }

    /**
     * The field is cleared before building, so the null check always shows a new dialog, and the
     * OK button dismisses it through that field.
     */
    private void showAlertDialogForConnectingToWifi(){
        if (!isFinishing()) {
            alertWrongNetwork = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(ssid_configuration.this);
            builder.setMessage(getString(R.string.forgetpassworddialog1)).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertWrongNetwork.dismiss();
                        }
                    });
            if(alertWrongNetwork == null) {
                alertWrongNetwork = builder.show();
            }
            alertWrongNetwork.show();
        }
    }

    /**
     * From network settings, finishing simply returns to the screen that opened this one; in SAC
     * mode the scenes list is started in a new task before this screen closes.
     */
    public void processBackPress() {
            if((activityName != null) && (activityName.equals("LSSDPDeviceNetworkSettings"))) {
                finish();
            } else {
                Intent intent = new Intent(this, ActiveScenesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
                finish();
            }
    }
}
