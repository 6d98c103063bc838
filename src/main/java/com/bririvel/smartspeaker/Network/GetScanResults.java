/*
 * execute sends one scan-list request through LSDeviceClient. The callback sorts the outcome three
 * ways: a null body calls success with null; a body that fails to parse, or has no "Items" array,
 * calls failure with a JSONException; anything else calls success with the body's text. Transport
 * errors go to failure as the RetrofitError.
 */
package com.bririvel.smartspeaker.Network;

import android.content.Context;

import com.bririvel.smartspeaker.Network.NetworkListeners.WifiScanlistListener;
import com.bririvel.smartspeaker.serviceinterface.LSDeviceClient;
import com.bririvel.smartspeaker.util.LibreLogger;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Fetches the hotspot speaker's scan list; the listener gets the JSON text on the main thread. */
public class GetScanResults {
    private final WifiScanlistListener listener;

    public GetScanResults(Context context, WifiScanlistListener listener) {
        this.listener = listener;
    }

    public void execute() {
        new LSDeviceClient().getDeviceNameService().getScanResult(new Callback<Object>() {
            @Override
            public void success(Object body, Response response) {
                if (body == null) {
                    listener.success(null);
                    return;
                }
                try {
                    // A body that isn't a JSON object also throws JSONException here and takes the
                    // same failure path.
                    if (new JSONObject(body.toString()).optJSONArray("Items") == null) {
                        throw new JSONException("no Items in scan result");
                    }
                } catch (JSONException e) {
                    LibreLogger.d(this, "scan result not usable " + e.getMessage());
                    listener.failure(e);
                    return;
                }
                // Parsing is only a check; the listener receives the body's toString text and has
                // to parse it again.
                listener.success(body.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                listener.failure(error);
            }
        });
    }
}
