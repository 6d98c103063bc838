/*
 * Asks for a speaker's current security password before its network setup continues. onCreate
 * reads the SSID, IP and calling screen from the intent, sets up the widgets and calls
 * getPasswordStatus. That method posts an HTTP request and keeps the response text after the first
 * colon as currentPassword. Enter runs isValid against that value. On a match, the password is
 * stored in the shared map under the last six characters of the SSID and persisted, and the
 * dialog's OK opens ssid_configuration with the same three extras and finishes this screen.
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

//Class for set password for security
public class SetSecurityPassword extends DeviceDiscoveryActivity implements View.OnClickListener
{
    private Button enterBt;
    private TextInputEditText securityPasswordET;
    private ImageButton back;
    /**
     * currentPassword is null until the HTTP response is handled, so until then isValid rejects
     * every non-empty entry, because equalsIgnoreCase(null) returns false.
     */
    private String deviceSSID,deviceIp,activityName,currentPassword;
    private TextView device_name;
    /**
     * Comes from the app-wide singleton, built from the application context rather than this
     * activity.
     */
    RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_security_password);
        Intent intent = getIntent();
        deviceSSID = intent.getStringExtra("DeviceSSID");
        deviceIp = intent.getStringExtra("DeviceIP");
        activityName=intent.getStringExtra("activity");
        inItWidgets();
        getPasswordStatus();
    }

    //Method to initilise widges
    public void inItWidgets()
    {
        securityPasswordET = findViewById(R.id.securityPasswordET);
        enterBt = findViewById(R.id.enterBt);
        enterBt.setOnClickListener(this);
        device_name = findViewById(R.id.device_name);
        // Title is the SSID followed by the securitySetPass text; with no "DeviceSSID" extra it
        // starts with "null".
        device_name.setText(deviceSSID +" "+getResources().getString(R.string.securitySetPass));
        back = findViewById(R.id.back);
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
        // Empty is checked first, so an empty field gets enterPass rather than invalidPass.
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
            // Same dialog handling as in SetOptionsSecurityPassword: the cleared field makes the
            // block below build a new dialog, and its OK dismisses through that field.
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
                    PasswordSecurityList passwordSecurity = new PasswordSecurityList();
                    // The key is the SSID's last six characters, so "Speaker_A1B2C3" gives
                    // "A1B2C3"; the same substring is used for the entry and the map key so the
                    // two agree.
                    passwordSecurity.setMacID(deviceSSID.substring(deviceSSID.length() - 6));
                    passwordSecurity.setSecurityPassword(securityPasswordET.getText().toString());
                    LibreApplication.passwordSecurityHashMap.addSecurityPassword(deviceSSID.substring(deviceSSID.length() - 6), passwordSecurity);
                    // Persists the whole map so the saved password outlives the process.
                    SharedPreferenceUtils.setSecurityPasswordList(this, LibreApplication.passwordSecurityHashMap.getHashmap());
                    try
                    {
                        alert=null;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.passSet))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // The three extras are forwarded unchanged so
                                        // ssid_configuration gets the values this screen received,
                                        // and finish() drops this screen so back does not return
                                        // to it.
                                        Intent openActivity = new Intent(SetSecurityPassword.this, ssid_configuration.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        openActivity.putExtra("DeviceIP", deviceIp);
                                        openActivity.putExtra("activity", activityName);
                                        openActivity.putExtra("DeviceSSID", deviceSSID);
                                        startActivity(openActivity);
                                        finish();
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
        }
    }
    /**
     * Only delegates, so back behaves as the base activity defines.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //Method to reterive  current password for validation
    private void getPasswordStatus()
    {

        requestQueue = RequestQueueSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // POST request; Volley encodes what getParams returns as the form body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://192.168.43.1/DevicePassword.asp",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Responses of two characters or fewer are ignored and leave
                        // currentPassword as it was. Longer ones split at the first colon only, so
                        // "pass: ab:cd " gives "ab:cd".
                        if(response.length() >2)
                        {
                            String responseArr[]= response.split(":", 2);
                            currentPassword= responseArr[1].trim();
                            Log.d("Orlan"," current pass received");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error the base class's somethingWentWrong runs
                        // and currentPassword stays null.
                        somethingWentWrong(SetSecurityPassword.this);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The body carries one form field whose key and value are both empty.
                Map<String, String> params = new HashMap<String, String>();
                params.put("", "");
                return params;
            }
        };

        // The request runs asynchronously and its listener runs later, so Enter can be pressed
        // before currentPassword is set.
        requestQueue.add(stringRequest);
    }

}
