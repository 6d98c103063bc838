/*
 * Collects a security password for a speaker during setup, or a request to skip it, and posts it
 * as form data to a fixed HTTP endpoint on the device. onCreate reads the device SSID, IP and
 * caller name from the launching intent. The save button runs isValid and then setPasswordStatus,
 * while skip calls setSkipStatus. After a successful save, the password is stored in the
 * application-wide map keyed by the last six SSID characters and persisted to shared preferences.
 * Both paths then open ssid_configuration with the same three extras and finish this screen.
 */
package com.bririvel.smartspeaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bririvel.smartspeaker.Network.ssid_configuration;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends DeviceDiscoveryActivity, which supplies the alert field and somethingWentWrong used
 * below.
 */
public class EnterSecurityPasswordActivity extends DeviceDiscoveryActivity implements View.OnClickListener {
    private TextInputEditText passwordET, confirmPassET;
    private Button saveBt, skipBt;
    private ImageButton back;
    /**
     * Copied from the launching intent's DeviceSSID, DeviceIP and activity extras and forwarded
     * unchanged to ssid_configuration; deviceSSID must hold at least six characters when a save
     * succeeds.
     */
    private String deviceSSID, deviceIp,activityName;
    RequestQueue requestQueue;
    static final String REQ_TAG = "EnterSecurityPasswordActivity";
    /**
     * Shared by showLoader and closeLoader; stays null until showLoader first runs.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_security_password);
        // Widgets and their listeners must be bound before any click can reach onClick.
        inItWidgets();
        // Both POST requests are added to this shared queue, obtained with the application
        // context.
        requestQueue = RequestQueueSingleton.getInstance(getApplicationContext()).
                getRequestQueue();
        deviceSSID = getIntent().getStringExtra("DeviceSSID");
        deviceIp = getIntent().getStringExtra("DeviceIP");
        activityName=getIntent().getStringExtra("activity");
        Log.d("Amrit","enter security ssid: "+deviceSSID);

    }

    public void inItWidgets() {
        passwordET = findViewById(R.id.passwordET);
        confirmPassET = findViewById(R.id.confirmPassET);
        saveBt = findViewById(R.id.saveBt);
        skipBt = findViewById(R.id.skipBt);
        saveBt.setOnClickListener(this);
        skipBt.setOnClickListener(this);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
    }

    /**
     * Checks the fields in order and stops at the first failure, showing one dialog: empty
     * password, password length outside 4..12, empty confirmation, confirmation length outside
     * 4..12, then mismatch. For example "abc" fails on length, and "abcd" against "abce" fails on
     * mismatch. The comparison ignores case, so "Abcd" and "abcd" pass.
     */
    public boolean isValid() {
        if (passwordET.getText().toString().isEmpty()) {
            showDailogue(getResources().getString(R.string.enterPass));
            return false;
        } else if (passwordET.getText().toString().length() < 4 || passwordET.getText().toString().length() > 12) {
            showDailogue(getResources().getString(R.string.passLimit));
            return false;
        } else if (confirmPassET.getText().toString().isEmpty()) {
            showDailogue(getResources().getString(R.string.reEnterPass));
            return false;
        } else if (confirmPassET.getText().toString().length() < 4 || confirmPassET.getText().toString().length() > 12) {
            showDailogue(getResources().getString(R.string.passLimit));
            return false;
        } else if (!(passwordET.getText().toString().equalsIgnoreCase(confirmPassET.getText().toString()))) {
            showDailogue(getResources().getString(R.string.passNoMatch));
            return false;
        } else
            return true;
    }

    /**
     * Shows a non-cancelable message dialog whose single OK button dismisses it; any exception
     * while building or showing it is swallowed.
     */
    public void showDailogue(String string) {
        try {

            // Clearing the inherited alert field first means the null check below always passes,
            // so each call creates and shows a fresh dialog.
            alert = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(EnterSecurityPasswordActivity.this);
            builder.setMessage(string)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            alert.dismiss();
                        }
                    });


            if (alert == null) {
                alert = builder.show();
                // The message view is looked up after show() has created the dialog's views, then
                // centred.
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
            alert.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        // Save sends only when validation passes; an invalid entry just shows the dialog raised
        // inside isValid.
        switch (view.getId()) {
            case R.id.saveBt:
                if (isValid())
                    setPasswordStatus();
                break;
            case R.id.skipBt:
                setSkipStatus();
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    private void setPasswordStatus() {
        // Sends the password as the SETPASS form field. The response body is only logged, so any
        // success response counts as accepted.
        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://192.168.43.1/DevicePassword.asp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The MAC ID is taken from the last six characters of the device SSID
                        PasswordSecurityList passwordSecurityList = new PasswordSecurityList();
                        // The last six SSID characters form the key, e.g. SSID "Speaker_A1B2C3"
                        // gives "A1B2C3"; an SSID shorter than six characters makes substring
                        // throw.
                        passwordSecurityList.setMacID(deviceSSID.substring(deviceSSID.length()-6));
                        passwordSecurityList.setSecurityPassword(passwordET.getText().toString());
                        LibreApplication.passwordSecurityHashMap.addSecurityPassword(deviceSSID.substring(deviceSSID.length()-6),passwordSecurityList);
                        // The whole in-memory map is written to shared preferences after the entry
                        // is added, so the stored list also keeps entries for other devices.
                        SharedPreferenceUtils.setSecurityPasswordList(EnterSecurityPasswordActivity.this,LibreApplication.passwordSecurityHashMap.getHashmap());
                        Log.d("Amrit", "response in EnterSecurity screen:" + response+"get list: "+SharedPreferenceUtils.getSecurityPasswordList(EnterSecurityPasswordActivity.this).size()+"ssid name :"+passwordSecurityList.getMacID());
                            try {
                                alert = null;
                                AlertDialog.Builder builder = new AlertDialog.Builder(EnterSecurityPasswordActivity.this);
                                builder.setMessage(getResources().getString(R.string.passSet)).setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                // The screen moves on only after the user taps OK;
                                                // the same three extras are forwarded so
                                                // ssid_configuration sees the same device and
                                                // caller.
                                                startActivity(new Intent(EnterSecurityPasswordActivity.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("DeviceIP", deviceIp).putExtra("activity",activityName).putExtra("DeviceSSID", deviceSSID));
                                                finish();
                                                alert.dismiss();
                                            }
                                        });
                                if (alert == null) {
                                    alert = builder.show();
                                    TextView messageText = alert.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                }
                                alert.show();
                            } catch (Exception e) {
                            }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP error goes to the inherited handler, and nothing is
                        // stored locally.
                        somethingWentWrong(EnterSecurityPasswordActivity.this);
                    }
                }) {

            /**
             * Passing the password as a form parameter
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Read when Volley builds the request body rather than when the request object is
                // created.
                params.put("SETPASS", passwordET.getText().toString());
                Log.d("Amrit", "setpass");
                return params;
            }

        };
        // Tagged so onStop can cancel it if the activity stops before the response arrives.
        postRequest.setTag(REQ_TAG);
        requestQueue.add(postRequest);
    }

    private void setSkipStatus() {
        // Tells the device no password is being set by sending a SKIP form field. On success it
        // goes straight to ssid_configuration with no dialog and stores nothing locally.
        StringRequest postRequest = new StringRequest(Request.Method.POST, "http://192.168.43.1/DevicePassword.asp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Amrit", "response in EnterSecurity screen:" + response);
                        startActivity(new Intent(EnterSecurityPasswordActivity.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("DeviceIP", deviceIp).putExtra("activity",activityName).putExtra("DeviceSSID", deviceSSID));
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        somethingWentWrong(EnterSecurityPasswordActivity.this);
                    }
                }) {


            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("SKIP", "SKIP");
                return params;
            }

        };
        // Added without REQ_TAG, so the cancelAll in onStop leaves this request running.
        requestQueue.add(postRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling by tag drops the pending save request, so its listener does not store the
        // password or open dialogs after the activity stops.
        if (null != requestQueue) {
            requestQueue.cancelAll(REQ_TAG);
        }
    }

    /**
     * Post response listener
     *
     */
    private Response.Listener<String> getPostResponseListener() {
        // Performs the same storage as the save listener, but opens ssid_configuration at once
        // without the confirmation dialog.
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PasswordSecurityList passwordSecurityList = new PasswordSecurityList();
                passwordSecurityList.setMacID(deviceSSID.substring(deviceSSID.length()-6));
                passwordSecurityList.setSecurityPassword(passwordET.getText().toString());
                LibreApplication.passwordSecurityHashMap.addSecurityPassword(deviceSSID.substring(deviceSSID.length()-6),passwordSecurityList);
                SharedPreferenceUtils.setSecurityPasswordList(EnterSecurityPasswordActivity.this,LibreApplication.passwordSecurityHashMap.getHashmap());
                Log.d("Amrit", "response in EnterSecurity screen:" + response+"get list: "+SharedPreferenceUtils.getSecurityPasswordList(EnterSecurityPasswordActivity.this).size());
                startActivity(new Intent(EnterSecurityPasswordActivity.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("DeviceIP", deviceIp).putExtra("activity",activityName).putExtra("DeviceSSID", deviceSSID));
                finish();
            }
        };
    }

    /**
     * Post error listener
     *
     */
    private Response.ErrorListener getPostErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs the error; no dialog is shown and the screen stays as it is.
                Log.d("Amrit", "error in EnterSecurity screen:" + error);
            }
        };
    }

    /**
     * Posts its work to the UI thread, so it may be called from any thread. The dialog is created
     * once while the field is null. Later calls create a new one only when the previous one is no
     * longer showing and the activity is not finishing. The msg argument is not used; the text
     * always comes from the notice and retrieving strings.
     */
    public void showLoader(String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ShowingLoader", "Showing loader method");

                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.show(
                            EnterSecurityPasswordActivity.this,
                            EnterSecurityPasswordActivity.this.getResources().getString(R.string.notice),
                            EnterSecurityPasswordActivity.this.getResources().getString(R.string.retrieving) + "...", true, true, null);
                }

                // The dialog is created cancelable, so this makes it non-cancelable before any
                // redisplay check.
                mProgressDialog.setCancelable(false);
                if (!mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog = ProgressDialog.show(
                            EnterSecurityPasswordActivity.this,
                            EnterSecurityPasswordActivity.this.getResources().getString(R.string.notice),
                            EnterSecurityPasswordActivity.this.getResources().getString(R.string.retrieving) + "...", true, true, null);
                }
            }
        });
    }

    public void closeLoader() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses only a showing dialog on an activity that is not finishing. The field
                // keeps its reference, so the next showLoader finds a non-null hidden dialog and
                // creates a new one.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.dismiss();
                    mProgressDialog.cancel();
                }
            }
        });
    }

}
