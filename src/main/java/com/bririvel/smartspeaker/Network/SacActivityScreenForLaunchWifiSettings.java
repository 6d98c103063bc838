/*
 * Walks the phone onto a device's own Wi-Fi network and, once it is joined, gathers what the setup
 * screens need before handing off to them. The settings button opens the system Wi-Fi list. The
 * Next handler runs when the user comes back from that list, when onResume finds the phone already
 * on a device network, or when Next is pressed by hand. Next fetches the device name over
 * Retrofit, then a list of networks with their security types through GetScanResults, which
 * parseJson stores in the WifiConnection singleton; it then posts the locale and a password query
 * to the device over Volley, and the password reply picks the next activity. Every failed step
 * retries by pressing Next again, counters cap those retries, and a delayed handler message
 * restarts the app if the flow stalls. Location permission and fused location updates are handled
 * in parallel from onResume.
 */
package com.bririvel.smartspeaker.Network;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bririvel.smartspeaker.DeviceDiscoveryActivity;
import com.bririvel.smartspeaker.EnterSecurityPasswordActivity;
import com.bririvel.smartspeaker.LibreApplication;
import com.bririvel.smartspeaker.Network.NetworkListeners.WifiScanlistListener;
import com.bririvel.smartspeaker.R;
import com.bririvel.smartspeaker.RequestQueueSingleton;
import com.bririvel.smartspeaker.Scanning.Constants;
import com.bririvel.smartspeaker.SetSecurityPassword;
import com.bririvel.smartspeaker.luci.Utils;
import com.bririvel.smartspeaker.serviceinterface.LSDeviceClient;
import com.bririvel.smartspeaker.util.LibreLogger;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.net.NetworkInterface;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * The unqualified calls somethingWentWrong, restartApp, intentToHome, the network-callback
 * switches and initiateServices come from the inherited activity or the application.
 * getconnectedSSIDname and phoneIpAddress override inherited versions.
 */
public class SacActivityScreenForLaunchWifiSettings extends DeviceDiscoveryActivity {

    /**
     * The one loader dialog shared by showLoader and closeLoader. Both touch it only from the UI
     * thread.
     */
    ProgressDialog mProgressDialog;

    /**
     * Starts true, which lets afterPermission press Next by itself when the phone is on a device
     * network. The settings button and launchTheApp set it to false, and nothing here sets it
     * back, so after either of those onResume no longer continues on its own.
     */
    private boolean mDontAvoidOnResume = true;

    /**
     * Starts from the application-wide active SSID when the activity is built. afterPermission
     * overwrites it with the current SSID, and the network-change dialog clears it.
     */
    private  String mCurrentSsidItGotConnected=LibreApplication.activeSSID;

    /**
     * Request code passed by request() when it asks for coarse location directly.
     */
    private final int PERMISSION_DEVICE_DISCOVERY = 100;

    String defaultLocale;

    /**
     * Tag set on the locale request so the shared Volley queue can find it by tag.
     */
    static final String REQ_TAG = "SacActivityScreenForLaunchWifiSettings";
    /**
     * App-wide Volley queue taken from the singleton in onCreate. Both device requests go through
     * it, so it must be set before the first Next press.
     */
    RequestQueue requestQueue;
    Button mOpenSettings,mNextButton;
    /**
     * Null until getDeviceName succeeds. It becomes "" when the name retries run out. Null sends
     * Next into the name lookup; any non-null value, "" included, sends Next straight to the scan
     * list and lets getScanResult go on to the password query.
     */
    public String mDeviceName;

    /**
     * Shared by the network-change dialog, request() and onRequestPermissionsResult. The last two
     * build a dialog only when the field is null and show it only when it is hidden.
     */
    protected AlertDialog alert,launchGcastAppAlert;

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Balanced-power request configured in init. It is used both for the settings check and for
     * the updates themselves.
     */
    private LocationRequest mLocationRequest;

    /**
     * Code used when asking the user to change location settings.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;

    /**
     * Callback for Location events.
     */
    private LocationCallback mLocationCallback;

    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;

    /**
     * Time when the location was updated represented as a String.
     */
    private String mLastUpdateTime;

    /**
     * Tracks whether location updates have been requested.
     */
    private Boolean mRequestingLocationUpdates;

    /**
     * Built once in init from mLocationRequest. startLocationUpdates checks it against the device
     * settings before any update is requested.
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    private ImageButton m_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button and view bindings below need this layout to be set first.
        setContentView(R.layout.activity_sac_activity_screen_for_launch_wifi_settings);
        ButterKnife.bind(this);
        init();
        // Runs after init so that saved values replace the defaults init sets, for example
        // mRequestingLocationUpdates=false.
        restoreValuesFromBundle(savedInstanceState);
        requestQueue = RequestQueueSingleton.getInstance(getApplicationContext()).getRequestQueue();

        mOpenSettings=findViewById(R.id.btnCallingWifiSettings);
        mOpenSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns off the inherited network callbacks before the user leaves, because the
                // user is expected to change Wi-Fi in settings.
                disableNetworkChangeCallBack();
                disableNetworkOffCallBack();
                WifiConnection wifiConnection=WifiConnection.getInstance();
                // Records the SSID the phone is on before it leaves, both in the singleton and in
                // LibreApplication.activeSSID. afterPermission compares the current SSID against
                // that value.
                wifiConnection.mPreviousSSID= getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this);
                LibreApplication.activeSSID=WifiConnection.getInstance().mPreviousSSID;
                // Stops onResume from pressing Next when the user returns. The 1234 branch of
                // onActivityResult presses it instead, so the flow runs once rather than twice.
                mDontAvoidOnResume = false;
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 1234 is the one onActivityResult matches for the return from the
                // Wi-Fi list.
                startActivityForResult(intent, 1234);
            }
        });

        mNextButton=findViewById(R.id.btnNext);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address returned here is not kept.
                phoneIpAddress();
                String ssid=getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this);
                // An SSID ending in ".d" takes the app-launch prompt instead of the setup
                // requests.
                if (ssid != null && ssid.endsWith(".d")) {
                    callGcastAppBasedOnIpAddress();
                } else {
                    if (getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this)!=null) {
                        // Only SSIDs containing one of these two prefixes start setup. Any other
                        // non-null SSID gets the wrong-network dialog, and a null SSID does
                        // nothing.
                        if (getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this).contains("Bririvel_L800HX_")||
                                getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this).contains("Manareo_")) {
                            String deviceSsid=getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this);
                            showLoader("");
                            // Arms the 15000 ms stall timeout. Each pass, retries included, queues
                            // another message with code 26512 without removing older ones.
                            // removeMessages(26512) in getScanResult clears every pending copy at
                            // once, so three presses leave three timeouts that are all cleared by
                            // one success.
                            handler.sendEmptyMessageDelayed(26512,15000);
                            // On the first pass the name is fetched and its callback then asks for
                            // the scan list. Once a name or "" is known, later passes go straight
                            // to the scan list.
                            if(mDeviceName==null) {
                                getDeviceName(deviceSsid, "");
                            }else{
                                getScanResult();
                            }
                            return;
                        } else {
                            showAlertDialogForClickingWrongNetwork();
                        }
                    }
                }

            }
        });


    }

    /**
     * Created without a Looper while the activity is constructed, so it posts to the thread that
     * built the activity. Its only message is the 26512 stall timeout, which closes the loader,
     * reports an error and restarts the app.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 26512){
                closeLoader();
                somethingWentWrong(SacActivityScreenForLaunchWifiSettings.this);
                restartApp(SacActivityScreenForLaunchWifiSettings.this);
            }
        }
    };

    /**
     * Fire-and-forget POST of the phone's language to the device at the fixed address. The reply
     * is only logged and errors are ignored, so the flow never waits on it.
     */
    private void updateLanguage() {

        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://192.168.43.1/CurrentLocale.asp",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Locale","response for Locale screen:"+response);
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                }
        ) {
            // Volley calls this when it builds the form body, so getLocale runs at send time and
            // sends the single SETLOCALE field.
            @Override
            protected Map<String, String> getParams()
            {

                Map<String, String>  params = new HashMap<String, String>();
                params.put("SETLOCALE",getLocale());
                Log.d("Locale","SETLOCALE: "+getLocale());
                return params;
            }

        };
        postRequest.setTag(REQ_TAG);
        requestQueue.add(postRequest);
    }

    /**
     * Reads the system locale, not the app's own configuration, and maps its language code to one
     * of five tags, with "en-US" as the default. For example, system locale de_AT has language
     * "de", which gives "de-DE", and "pt" falls through to "en-US".
     */
    private String getLocale() {

        String languageNames;

        Log.d("Locale", "lang: " + Locale.getDefault().getDisplayLanguage());

        Log.d("Locale", "to string: " + Locale.getDefault().toString());
        Log.d("Locale", "getDisplayName: " + Locale.getDefault().getDisplayName());
        Log.d("Locale", "getDisplayCountry: " + Locale.getDefault().getDisplayCountry());
        Log.d("Locale", "lang: " + Locale.getDefault().getDisplayLanguage());

        Locale currentLocale;

        // From Nougat on, the first entry of the locale list is the user's top preference. Older
        // releases expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            currentLocale=locale;
            Log.d("Locale", "suma lang resource locale greater than nougat: " + locale.getLanguage());
            Log.d("Locale", "suma lang greater than nougat"+locale.getDisplayLanguage());
        } else {
            Locale current = Resources.getSystem().getConfiguration().locale;
            currentLocale=current;
            Log.d("Locale", "suma lang resource locale lesser than nougat: " + current.getLanguage());
            Log.d("Locale", "suma lang less than nougat : " + current.getDisplayLanguage());
        }

        languageNames = currentLocale.getLanguage();

        // These are substring tests on the language code, so the order of the branches decides
        // which tag wins.
        if (languageNames.contains("en")) {
            Log.d("Locale", "suma in get lang: English\n" + languageNames);
            languageNames = "en-US";
        }
        else if (languageNames.contains("de")) {
            Log.d("Locale", "suma in get lang: German\n" + languageNames);
            languageNames = "de-DE";
        }
        else if (languageNames.contains("fr")) {
            Log.d("Locale", "suma in get lang: France\n" + languageNames);
            languageNames = "fr-FR";
        }
        else if (languageNames.contains("es")) {
            Log.d("Locale", "suma in get lang: Spanish\n" + languageNames);
            languageNames = "es-ES";
        }
        else if (languageNames.contains("it")) {
            Log.d("Locale", "suma in get lang: Italy\n" + languageNames);
            languageNames = "it-IT";
        }

        else {
            languageNames = "en-US";
        }

        return languageNames;
    }

    /**
     * POSTs to the device's password page at the fixed address. The reply goes to the listeners
     * below, which decide the next screen or report an error.
     */
    private void getPasswordStatus() {
        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://192.168.43.1/DevicePassword.asp",
                getPostResponseListener(),
                getPostErrorListener()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("", "");
                return params;
            }

        };
        requestQueue.add(postRequest);

    }

    /**
     * The reply has the form "code:password". Exactly "0:\n", compared ignoring case, means no
     * password and leads to EnterSecurityPasswordActivity. A reply containing "2:" means a
     * password is set. A reply containing "1:" goes to ssid_configuration. Any other reply is
     * reported as an error and the screen stays.
     */
    private Response.Listener<String> getPostResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeLoader();
                String deviceSsid=getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this);
                // Records the SSID-to-name pair before the reply is judged, so it is stored even
                // when the reply is rejected.
                WifiConnection.getInstance().putssidDeviceNameSAC(deviceSsid,mDeviceName);
                Intent sacActivityScreen3 = null;
                // An exact match that includes the trailing newline. "0:" without the newline
                // falls through to the checks below.
                if(response.equalsIgnoreCase("0:\n")) {
                    sacActivityScreen3 = new Intent(SacActivityScreenForLaunchWifiSettings.this, EnterSecurityPasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if(response.contains("2:")) {
                    // Saved passwords are keyed by the last six characters of the SSID. For
                    // example, an SSID "Name_A1B2C3" gives the key "A1B2C3".
                    if(SharedPreferenceUtils.getSecurityPasswordList(SacActivityScreenForLaunchWifiSettings.this).containsKey(deviceSsid.substring(deviceSsid.length() - 6)))
                    {
                        // Limit 2 keeps any colons inside the password: "2:ab:cd" splits into "2"
                        // and "ab:cd".
                        String[] simpleArray = response.split(":", 2);
                        String pass = simpleArray[1];
                        // Trimming both sides also drops the reply's trailing newline, and the
                        // comparison ignores case. A match goes to ssid_configuration; a mismatch
                        // goes to SetSecurityPassword so a new password can be set.
                        if(SharedPreferenceUtils.getSecurityPasswordList(SacActivityScreenForLaunchWifiSettings.this).get(deviceSsid.substring(deviceSsid.length() - 6)).getSecurityPassword().trim().equalsIgnoreCase(pass.trim())) {
                            sacActivityScreen3 = new Intent(SacActivityScreenForLaunchWifiSettings.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            sacActivityScreen3 = new Intent(SacActivityScreenForLaunchWifiSettings.this, SetSecurityPassword.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    } else {
                        // With no saved entry for this device, setup continues without a password
                        // check.
                        sacActivityScreen3 = new Intent(SacActivityScreenForLaunchWifiSettings.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } else {
                    // Reached only when the reply is not "0:\n" and has no "2:", so a reply that
                    // contains both codes is handled as "2:".
                    if(response.contains("1:")) {
                        sacActivityScreen3 = new Intent(SacActivityScreenForLaunchWifiSettings.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
                // The loader is already closed and the timeout was removed before this request, so
                // the screen simply stays open with the error shown.
                if (sacActivityScreen3 == null) {
                    somethingWentWrong(SacActivityScreenForLaunchWifiSettings.this);
                    return;
                }
                // Every target screen gets the same extras. finish() means Back from the next
                // screen does not return here.
                sacActivityScreen3.putExtra("DeviceIP","192.168.43.1");
                sacActivityScreen3.putExtra("activity","SacListActivity");
                sacActivityScreen3.putExtra("DeviceSSID", deviceSsid);
                startActivity(sacActivityScreen3);
                finish();
            }
        };
    }

    /**
     * Sets up the fused client, the settings client and a callback that keeps the last fix and the
     * time it arrived. The request is balanced power with a 30 m minimum move, a 60 s interval and
     * a 10 s fastest interval, and it is wrapped once in the settings request.
     */
    private void init() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // The fix and its time are read only when the state is saved into the bundle.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
        };

        mRequestingLocationUpdates = false;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(30);

        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(10000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

    }

    /**
     * The three keys must match the ones restoreValuesFromBundle reads, or the restored values are
     * silently skipped.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("is_requesting_updates",
                mRequestingLocationUpdates);
        savedInstanceState.putParcelable("last_known_location",
                mCurrentLocation);
        savedInstanceState.putString("last_updated_on",
                mLastUpdateTime);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Used only for the password query. The stall timeout was already removed before that query,
     * so a failure here leaves the screen open with an error and nothing restarts.
     */
    private Response.ErrorListener getPostErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("SUMA","error: "+error);
                closeLoader();
                somethingWentWrong(SacActivityScreenForLaunchWifiSettings.this);
            }

        };
    }

    /**
     * Set to true by launchTheApp and by a 1235 result with RESULT_OK. The method below acts only
     * when it is true.
     */
    private boolean mGcastAppCalled=false;
    /**
     * Re-checks the network after the other app has been launched. A ".d" SSID gets the launch
     * prompt again; any other SSID gets a non-cancelable dialog whose OK clears the recorded SSID
     * and restarts the app.
     */
    private void mAfterGcastAppCalled() {
        if (mGcastAppCalled) {

            String ssid = getconnectedSSIDname(this);
            if(ssid.endsWith(".d"))
            {
                callGcastAppBasedOnIpAddress();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SacActivityScreenForLaunchWifiSettings.this);
                alert = null;
                String msg = getResources().getString(R.string.title_error_connection) + "( " + ssid + ") " + "\n" + getString(R.string.networkChangeRestartApp);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mCurrentSsidItGotConnected="";
                                restartApp(SacActivityScreenForLaunchWifiSettings.this);
                                SacActivityScreenForLaunchWifiSettings.this.alert.dismiss();
                            }
                        });
                if (alert == null) {
                    alert = builder.show();
                    TextView alertTextView = alert.findViewById(android.R.id.message);
                    // The message view exists only after show(), which is why the centering comes
                    // after builder.show().
                    alertTextView.setGravity(Gravity.CENTER);
                }

                alert.show();
            }
        }
    }

    /**
     * Removes the pending timeout, so restartApp cannot fire after the screen is gone, and stops
     * the location updates that onResume started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(26512);
        closeLoader();
        // Updates are removed only when the flag says they were requested, either granted through
        // Dexter in onResume or restored from the bundle.
        if (mRequestingLocationUpdates) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the Wi-Fi list restarts the app services and runs the Next handler
        // directly. The scan counter is reset afterwards; the scan callbacks run later, so
        // rescanWifi still sees 0.
        if (requestCode == 1234) {
            LibreLogger.d(this, "came back from wifi list");
            ((LibreApplication)getApplication()).initiateServices();
            mNextButton.performClick();
            setScanCount(0);
        } else if(requestCode == 1235 && resultCode == RESULT_OK){
            mGcastAppCalled=true;
        }
    }

    /**
     * Runs on the UI thread. The first call creates the dialog. Later calls replace it with a
     * fresh one only when the old one is hidden and the activity is not finishing, so repeated
     * calls while it is visible do nothing.
     */
    public void showLoader(final String message) {
        runOnUiThread(new Runnable(){
            public void run(){
                Log.d("ShowingLoader", "Showing loader method");
                if (mProgressDialog == null){
                    mProgressDialog = ProgressDialog.show(SacActivityScreenForLaunchWifiSettings.this, getResources().getString(R.string.notice), getResources().getString(R.string.retrieving) + "...",true, true, null);
                }
                mProgressDialog.setCancelable(false);

                if (!mProgressDialog.isShowing() && !isFinishing()){
                    mProgressDialog = ProgressDialog.show(SacActivityScreenForLaunchWifiSettings.this, getResources().getString(R.string.notice), getResources().getString(R.string.retrieving) + "...",true, false, null);// show it
                }

            }});
    }

    /**
     * Posted to the UI thread. It does nothing when there is no dialog or the dialog is hidden.
     */
    public void closeLoader() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.dismiss();
                    mProgressDialog.cancel();
                }
            }});}

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void restoreValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.containsKey("is_requesting_updates")) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        "is_requesting_updates");
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.containsKey("last_known_location")) {
                mCurrentLocation = savedInstanceState.getParcelable(
                        "last_known_location");
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.containsKey("last_updated_on")) {
                mLastUpdateTime = savedInstanceState.getString(
                        "last_updated_on");
            }

        }
    }

    private AlertDialog alertShowDialog;

    /**
     * Skipped while finishing, since a dialog cannot be shown on an activity that is going away.
     * The message adds the expected SSID pattern, and OK dismisses the dialog through the field.
     */
    public void showAlertDialogForClickingWrongNetwork(){

        if (!isFinishing()) {

            alertShowDialog=null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg =  getResources().getString(R.string.title_error_sac_message)+"\n"+"(Bririvel_L800HX_XXXXXX)";
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SacActivityScreenForLaunchWifiSettings.this.alertShowDialog.dismiss();
                        }
                    });
            if( alertShowDialog == null ) {
                alertShowDialog = builder.show();
            }

            alertShowDialog.show();


        }
    }

    /**
     * When the system reports no rationale, this shows a dialog that opens this app's settings
     * page. Otherwise it asks for coarse location with PERMISSION_DEVICE_DISCOVERY.
     */
    public void request() {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LibreLogger.d(this, "permit ACCESS_COARSE_LOCATION Denied for ever");
            AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);
            alterDialog.setTitle(getString(R.string.permitNotAvailable))
                    .setMessage(getString(R.string.enableLocationPermit))
                    .setPositiveButton(getString(R.string.gotoSettings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alert.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    }).setCancelable(false);
            if (alert == null) {
                alert = alterDialog.create();
            }
            if (alert != null && !alert.isShowing()) {
                alert.show();
            }
        } else {
            requestPermissions( new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_DEVICE_DISCOVERY);
        }
    }

    /**
     * Resets the scan counter and, unless the user has already left for settings or the other app,
     * continues on its own when the phone is on a device network. For example, an SSID ending in
     * ".d" presses Next, which then shows the launch prompt.
     */
    public void afterPermission() {
        setScanCount(0);
        if (mDontAvoidOnResume) {
            mCurrentSsidItGotConnected = getconnectedSSIDname(this);
            if (mCurrentSsidItGotConnected != null && (mCurrentSsidItGotConnected.equalsIgnoreCase(LibreApplication.activeSSID) || mCurrentSsidItGotConnected.contains("Bririvel_L800HX_") || mCurrentSsidItGotConnected.endsWith(".d"))) {
                // Only the first prefix and ".d" are checked here. A match on the recorded SSID
                // alone, or an SSID with only the second prefix from the Next handler, does not
                // press Next.
                if (getconnectedSSIDname(this).contains("Bririvel_L800HX_") || mCurrentSsidItGotConnected.endsWith(".d")) {
                    LibreLogger.d(this, "suma in sac is connected to WAC_SSID, so going to ssid_configuration");
                    mNextButton.performClick();
                    LibreLogger.d(this, "suma in sac something went wrong ssid configuration screen");
                }
            }
        }
    }

    /**
     * Coarse-location gate: when the permission is granted it continues with afterPermission,
     * otherwise it asks through request().
     */
    private void locationPermission() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LibreLogger.d(this, "permit ACCESS_COARSE_LOCATION Granted");
            afterPermission();
        } else {
            LibreLogger.d(this, "permit ACCESS_COARSE_LOCATION not Granted");
            request();
        }
    }

    @Override
    protected void onResume() {
        // Needs fine location granted and at least one provider on. Otherwise Dexter asks for fine
        // location. A grant starts location updates but does not call afterPermission; that waits
        // for the next onResume that passes this check.
        super.onResume();
        if (checkPermissions() && isLocationEnabled()) {
            afterPermission();
            LibreLogger.d(this,"fused location api suma in onresume1");
        } else {
            LibreLogger.d(this,"fused location api suma in onresume2");
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            mRequestingLocationUpdates = true;
                            startLocationUpdates();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // check for permanent denial of permission
                            if (response.isPermanentlyDenied()) {
                                // Only a permanent denial sends the user to the app's settings. A
                                // plain denial leaves the screen as it is.
                                openSettings();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system prompt without showing a rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * Opens the details page of the package named here literally, whereas request() and
     * onRequestPermissionsResult use getPackageName().
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.bririvel.smartspeaker", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless location
     * runtime permission has been granted.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    // The listener is bound to the activity, so Looper.myLooper() here is the UI
                    // thread's looper, and updates arrive there.
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        //noinspection MissingPermission
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Assumes the failure is an ApiException so that its status code can be
                        // read.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Shows the system dialog for turning location on. Its result
                                    // comes back to onActivityResult with code 100, which that
                                    // method does not handle.
                                    rae.startResolutionForResult(SacActivityScreenForLaunchWifiSettings.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Settings that cannot be fixed from a dialog only produce a
                                // toast, and no updates are requested.
                                Toast.makeText(SacActivityScreenForLaunchWifiSettings.this, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    /**
     * Checks fine location, whereas the locationPermission and request paths check coarse
     * location.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Offers the location-services dialog only when both providers are off.
     */
    private void afterPermit() {
        if (!isLocationEnabled()) {
            LibreLogger.d(this, "Location is disabled");
                askToEnableLocationService();
        }
    }

    /**
     * Checks whether the GPS or the network location provider is enabled.
     * */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * The dialog's only button closes it and opens the system location settings.
     */
    private void askToEnableLocationService() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.locationServicesIsOff))
                  .setMessage(getResources().getString(R.string.enableLocationPermit))
                .setPositiveButton(getResources().getString(R.string.gotoSettings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                turnGPSOn();
                            }
                        });
         AlertDialog alert = builder.create();
         alert.show();
    }

    /**
     * Uses the Constants request code, which is the only code onRequestPermissionsResult reacts
     * to.
     */
    private void askPermit() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only when the first result is a denial and the system reports that no rationale
        // is needed. That case gets a dialog pointing to this app's settings page.
        if (requestCode == Constants.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.d("asking permit", "permit ACCESS_COARSE_LOCATION Denied for ever");
            AlertDialog.Builder alterDialog = new AlertDialog.Builder(SacActivityScreenForLaunchWifiSettings.this);
            alterDialog.setTitle(getString(R.string.permitNotAvailable))
                    .setMessage(getString(R.string.permissionMsg))
                    .setPositiveButton(getString(R.string.gotoSettings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }).setCancelable(false);
            if (alert == null) {
                alert = alterDialog.create();
            }
            if (alert != null && !alert.isShowing()) {
                alert.show();
            }
        }
    }

    private void turnGPSOn(){
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Before Marshmallow, permissions are granted at install time, so older releases always return
     * true.
     */
    public boolean isLocationPermissionEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LibreLogger.d(this, "checking permission ACCESS_COARSE_LOCATION permission is enabled");
                return true;
            } else {
                LibreLogger.d(this,"checking permission ACCESS_COARSE_LOCATION permission is not enabled");
                return false;
            }
        } else {
            LibreLogger.d(this,"checking permission OS is less than M, ACCESS_COARSE_LOCATION permission is enabled");
            return true;
        }
    }

    /**
     * The platform returns a known SSID wrapped in double quotes. This strips them, so "\"Home\""
     * becomes Home. A value without both quotes is returned unchanged.
     */
    @Override
    public String getconnectedSSIDname(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        LibreLogger.d(this, "suma in sac getconnectedSSIDname wifiInfo = " + wifiInfo.toString());
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")){
            ssid = ssid.substring(1, ssid.length()-1);
        }
        return ssid;
    }

    /**
     * Case-insensitive ordering makes keys that differ only in case a single entry: "Home" then
     * "HOME" leaves the key "Home" holding HOME's security. The map is never cleared, so entries
     * from earlier scans stay in it.
     */
    private TreeMap<String,String> mUnSortedHashmap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
    private void SortTheList(TreeMap<String,String> unSortedHashmap) {
        // The argument's static type is a SortedMap, so this copy keeps the case-insensitive
        // comparator and its order.
        TreeMap<String,String>sorted=new TreeMap<String, String>(unSortedHashmap);
        for(Map.Entry<String,String> entry:sorted.entrySet()){
            String key=entry.getKey();
            String values=entry.getValue();
            System.out.println(key+ " => "+values);
            // Entries reach the singleton in case-insensitive key order.
            WifiConnection.getInstance().putWifiScanResultSecurity(key,values);
        }
    }

    /**
     * Expects an "Items" array whose objects have "SSID" and "Security". HTML entities are
     * decoded, so "Home &amp; Co" is stored as "Home & Co". A JSON syntax error is only logged,
     * and entries added before it stay in the map.
     */
    private void parseJson(final String response){

        try {

            JSONObject objResponse = new JSONObject(response);

            JSONArray itemsArray = objResponse.optJSONArray("Items");

            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject objRes = itemsArray.getJSONObject(i);
                String ssidName = objRes.optString("SSID");
                String SSIDSecurity = objRes.optString("Security");
                String newssidName = Html.fromHtml(ssidName).toString();
                String newssidSecurity = Html.fromHtml(SSIDSecurity).toString();
                LibreLogger.d(this, "SSIDNAMe" + ssidName + " :: Security" + SSIDSecurity);

                // The WEP test is done on the raw security text, before decoding. WEP networks are
                // logged and left out of the map.
                if (SSIDSecurity != null && (SSIDSecurity.contains("WEP") || SSIDSecurity.contains("wep"))) {
                    Log.d("SecurityIssue", "parseJson() ignoring WEP");
                } else {
                    mUnSortedHashmap.put(newssidName, newssidSecurity);
                }
            }


            SortTheList(mUnSortedHashmap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result is retried through another Next press. Otherwise it parses the list. With a
     * known device name it then cancels the timeout, sends the locale and checks the password
     * status, whose reply opens the next screen. Without a name it starts ssid_configuration,
     * finishes and rescans.
     */
    private void getScanResult() {
        GetScanResults getScanResults = new GetScanResults(this, new WifiScanlistListener() {
            @Override
            public void success(Object object) {
                LibreLogger.d(this,"response for scan result is "+object);
                if(object==null){
                    mNextButton.performClick();
                    return;
                }
                parseJson(object.toString());
                String deviceSsid=getconnectedSSIDname(SacActivityScreenForLaunchWifiSettings.this);
                // This intent is built on every pass but started only when no name is known.
                Intent sacActivityScreen3 = new Intent(SacActivityScreenForLaunchWifiSettings.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sacActivityScreen3.putExtra("DeviceIP","192.168.43.1");
                sacActivityScreen3.putExtra("activity","SacListActivity");
                sacActivityScreen3.putExtra("DeviceSSID", deviceSsid);
                // With a known name, the password status answer opens the next screen.
                if(mDeviceName==null)
                    startActivity(sacActivityScreen3);
                WifiConnection.getInstance().putssidDeviceNameSAC(deviceSsid,mDeviceName);
                if(mDeviceName==null)
                    finish();
                if(mDeviceName!=null) {
                    // Removes the stall timeout before the two device requests, so restartApp
                    // cannot fire while the password reply is still on its way.
                    handler.removeMessages(26512);
                    updateLanguage();
                    getPasswordStatus();
                }
                else{
                    // The no-name branch also starts another retry round after handing off.
                    rescanWifi();
                    LibreLogger.d(this,"something went wrong scan result");
                }
            }

            @Override
            public void failure(Exception e) {
                // A failed scan counts as one retry through rescanWifi.
                rescanWifi();
                LibreLogger.d(this,"getting scan results failed "+e.getMessage());
            }
        });
        getScanResults.execute();

    }

    /**
     * Both counters start at -1. scanCount is reset to 0 by afterPermission and by the return from
     * the Wi-Fi list. The name counter goes back to 0 after a name success or at its limit.
     */
    private int scanCount=-1;
    private int scanDeviceNameCount=-1;

    public int getScanCount() {
        return scanCount;
    }

    public void incrementScanCount() {
        setScanCount(getScanCount() + 1);
    }

    public void incrementScanDeviceNameCount() {
        setScanDeviceNameCount(getScanDeviceNameCount()+1);
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getScanDeviceNameCount() {
        return scanDeviceNameCount;
    }

    public void setScanDeviceNameCount(int scanDeviceNameCount) {
        this.scanDeviceNameCount = scanDeviceNameCount;
    }

    /**
     * Counted from 0, a run of scan failures gets six retries: the failures seen at counts 0
     * through 5 each press Next again, and the failure seen at 6 reports the error.
     */
    private int MAX_SCAN_COUNT = 6;
    private int MAX_SCAN_DEVICE_NAME_COUNT = 6;

    /**
     * At the limit it keeps exactly one pending timeout by removing the old ones before re-arming,
     * resets the counter and reports the error, so restartApp fires 15 s later unless something
     * removes it. Below the limit it counts, restarts services and presses Next on the UI thread,
     * because the callbacks may run on other threads.
     */
    public void rescanWifi() {
        if (getScanCount() == MAX_SCAN_COUNT) {
            handler.removeMessages(26512);
            handler.sendEmptyMessageDelayed(26512, 15000);
            setScanCount(0);
            somethingWentWrong(this);
            return;
        }
        incrementScanCount();
        ((LibreApplication) getApplication()).initiateServices();
        runOnUiThread(new Runnable() {
            public void run() {
                mNextButton.performClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The base class finishes this screen, then intentToHome takes over navigation.
        super.onBackPressed();
        intentToHome(SacActivityScreenForLaunchWifiSettings.this);
    }

    /**
     * Both arguments go unused here. A success decodes HTML entities in the name, asks for the
     * scan list and resets the name counter; a failure goes to reAskDeviceName.
     */
    private void getDeviceName(String deviceSsid, String deviceIP) {
        new LSDeviceClient().getDeviceNameService().getSacDeviceName(new retrofit.Callback<String>() {
            @Override
            public void success(String s, retrofit.client.Response response) {
                SacActivityScreenForLaunchWifiSettings.this.mDeviceName = Html.fromHtml(s).toString();
                LibreLogger.d(this,"Device name when sac "+mDeviceName+", seeking scan result");
                getScanResult();
                setScanDeviceNameCount(0);
            }

            @Override
            public void failure(RetrofitError error) {
                LibreLogger.d(this,"re asking device name , then asking scan result");
                reAskDeviceName();
            }
        });
    }

    private void reAskDeviceName() {
        LibreLogger.d(this,"re asking device name 2, then asking scan result");
        // At the limit the name becomes "" (not null), so later Next passes skip the name lookup.
        if(getScanDeviceNameCount() == MAX_SCAN_DEVICE_NAME_COUNT){
            setScanDeviceNameCount(0);
            mDeviceName="";
            getScanResult();
            return;
        }
        WifiManager wMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        try {
            // A failed scan request is ignored; the retry continues either way.
            wMgr.startScan();
        }
        catch(Exception e){}

        // The Next press below runs while mDeviceName is still null, so it starts another name
        // lookup and arms another timeout. Starting from -1, a run of failures retries seven times
        // before the limit; after a reset to 0, six times.
        incrementScanDeviceNameCount();
        ((LibreApplication) getApplication()).initiateServices();
        runOnUiThread(new Runnable() {
            public void run() {
                mNextButton.performClick();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sac_activity_screen_for_launch_wifi_settings, menu);
        // Returning false means the inflated menu is not displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing while finishing. Otherwise it shows a non-cancelable dialog whose only button,
     * "Launch", closes it and launches the fixed package through launchTheApp.
     */
    public void callGcastAppBasedOnIpAddress(){
        if (!isFinishing())
        {
            launchGcastAppAlert=null;
            AlertDialog.Builder builder = new AlertDialog.Builder(SacActivityScreenForLaunchWifiSettings.this);
            String msg =  getResources().getString(R.string.gCastAppLaunch);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Launch", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SacActivityScreenForLaunchWifiSettings.this.launchGcastAppAlert.dismiss();
                            launchTheApp("com.google.android.apps.chromecast.app");
                        }
                    });
            if( launchGcastAppAlert == null ) {
                launchGcastAppAlert = builder.show();
                TextView alertTextView2 = launchGcastAppAlert.findViewById(android.R.id.message);
                alertTextView2.setGravity(Gravity.CENTER);
            }

            launchGcastAppAlert.show();
        }
    }

    /**
     * Marks the launch and stops onResume from continuing on its own before the other app starts.
     * If the package has no launch intent, for example because it is not installed, the user is
     * sent to its store page instead.
     */
    public void launchTheApp(final String packageName){
        PackageManager pm = getApplicationContext().getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
        mDontAvoidOnResume = false;
        mGcastAppCalled=true;
        try {
            if (launchGcastAppAlert != null && launchGcastAppAlert.isShowing()) {
                launchGcastAppAlert.dismiss();
            }
        }
        catch (Exception e){}
        if (null != appStartIntent){
            appStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appStartIntent);
        }else{
            redirectingToPlayStore(appStartIntent,packageName);
        }

    }

    /**
     * The incoming intent is replaced. The market: URI is tried first, and if no app can handle
     * it, the web store page is opened.
     */
    public void redirectingToPlayStore(Intent launchIntent,String packageName){
        try {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(launchIntent);
        } catch (ActivityNotFoundException anfe) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            startActivity(launchIntent);
        }
    }

    /**
     * Returns the IPv4 address of the active interface as text, or null when there is no interface
     * or no IPv4 address.
     */
    @Override
    public String phoneIpAddress(){
        NetworkInterface iface = Utils.getActiveNetworkInterface();
        if (iface != null && Utils.getLocalV4Address(iface) != null) {
            return Utils.getLocalV4Address(iface).getHostAddress();
        }else{
            return null;
        }
    }

}
