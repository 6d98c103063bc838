/*
 * Base class for the app's screens. It registers busEvents on the Otto bus and the connectivity
 * receiver in onStart, and removes both in onStop. Two flags record what is registered, so
 * repeated onStart and onStop calls never register or unregister twice. A subclass gets device
 * events by passing one LibreDeviceInteractionListner to registerForDeviceEvents. The receiver
 * compares the current SSID with LibreApplication.activeSSID. A restart calls initiateServices,
 * which also refreshes activeSSID. The other methods are shared helpers for dialogs, going home,
 * reading the SSID and IP, and hiding the keyboard.
 */
package com.bririvel.smartspeaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bririvel.smartspeaker.LErrorHandeling.LibreError;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.Utils;
import com.bririvel.smartspeaker.netty.BusProvider;
import com.bririvel.smartspeaker.netty.LibreDeviceInteractionListner;
import com.bririvel.smartspeaker.netty.NettyData;
import com.bririvel.smartspeaker.util.LibreLogger;
import com.squareup.otto.Subscribe;

/**
 * Base of every screen. While started it hears the bus (new speaker, LUCI message, speaker gone,
 * errors as toasts) and Wi-Fi changes: a new SSID restarts the app, a lost one is toasted, each
 * unless disabled.
 */
public class DeviceDiscoveryActivity extends AppCompatActivity {
    protected AlertDialog alert;
    /**
     * Only one listener is held: a second registration replaces the first.
     */
    private LibreDeviceInteractionListner listener;
    /**
     * The disable flags last for the life of this instance; nothing here sets them back to false.
     */
    private boolean busRegistered, watchingNetwork, networkChangeDisabled, networkOffDisabled;

    /** Otto finds @Subscribe methods only on the registered object's own class, hence this object. */
    private final Object busEvents = new Object() {
        // With no listener set, device events are dropped and not queued.
        @Subscribe
        public void onNewDevice(LSSDPNodes node) {
            if (listener != null) listener.newDeviceFound(node);
        }

        @Subscribe
        public void onMessage(NettyData data) {
            if (listener != null) listener.messageRecieved(data);
        }

        @Subscribe
        public void onRemoved(BusProvider.DeviceRemoved removed) {
            if (listener != null) listener.deviceGotRemoved(removed.ip);
        }

        @Subscribe
        public void onError(LibreError error) {
            // Errors are shown whether or not a listener is registered.
            Toast.makeText(DeviceDiscoveryActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ssid = LibreApplication.currentSSID(context);
            // Equal SSIDs, including both being "", mean no change. activeSSID changes only in
            // initiateServices, so while restarts are disabled, every broadcast after a switch is
            // seen as a change again.
            if (ssid.equals(LibreApplication.activeSSID)) {
                return;
            }
            // For example, going from "Home" to "Office" restarts the app, and losing Wi-Fi gives
            // "" and a toast. CONNECTIVITY_ACTION is sticky, so registering replays the last
            // broadcast at once. The toast skips that replay, but the restart branch does not.
            if (!ssid.isEmpty() && !networkChangeDisabled) {
                restartApplicationForNetworkChanges(DeviceDiscoveryActivity.this, ssid);
            } else if (ssid.isEmpty() && !networkOffDisabled && !isInitialStickyBroadcast()) {
                Toast.makeText(context, getString(R.string.title_error_connection), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!busRegistered) {
            BusProvider.getInstance().register(busEvents);
            busRegistered = true;
        }
        // The receiver is registered only while at least one of the two reactions is still
        // enabled.
        if (!watchingNetwork && !(networkChangeDisabled && networkOffDisabled)) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            watchingNetwork = true;
        }
    }

    @Override
    protected void onStop() {
        if (busRegistered) {
            // Unregistering here, before super.onStop, stops events reaching a stopped screen.
            BusProvider.getInstance().unregister(busEvents);
            busRegistered = false;
        }
        stopWatchingNetwork();
        super.onStop();
    }

    public void registerForDeviceEvents(LibreDeviceInteractionListner listener) {
        this.listener = listener;
    }

    public void unRegisterForDeviceEvents() {
        listener = null;
    }

    public void disableNetworkChangeCallBack() {
        networkChangeDisabled = true;
        // Watching stops only once both reactions are disabled; disabling just one keeps the
        // receiver for the other.
        if (networkOffDisabled) stopWatchingNetwork();
    }

    public void disableNetworkOffCallBack() {
        networkOffDisabled = true;
        if (networkChangeDisabled) stopWatchingNetwork();
    }

    private void stopWatchingNetwork() {
        // The flag check matters because unregisterReceiver throws IllegalArgumentException for a
        // receiver that isn't registered.
        if (watchingNetwork) {
            unregisterReceiver(networkReceiver);
            watchingNetwork = false;
        }
    }

    public void somethingWentWrong(Context context) {
        // Skipped while finishing, because that activity's window is going away.
        if (isFinishing()) return;
        new AlertDialog.Builder(context).setMessage(getString(R.string.somethingWentWrong))
                .setCancelable(false).setPositiveButton(getString(R.string.ok), null).show();
    }

    /** Back to the scenes list as a new task, with services re-initiated. */
    public void restartApp(Context context) {
        // Rebinds the discovery server if the phone's IP has changed, and refreshes activeSSID so
        // the receiver stops seeing a change.
        if (getApplication() instanceof LibreApplication) {
            ((LibreApplication) getApplication()).initiateServices();
        }
        // NEW_TASK with CLEAR_TASK empties the back stack, so the scenes list becomes the only
        // screen.
        context.startActivity(new Intent(context, ActiveScenesListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    public void restartApplicationForNetworkChanges(Context context, String ssid) {
        LibreLogger.d(this, "Network changed to " + ssid + ", restarting");
        restartApp(context);
    }

    public void intentToHome(Context context) {
        // CLEAR_TOP without CLEAR_TASK reuses a scenes list already in the stack and drops the
        // screens above it.
        context.startActivity(new Intent(context, ActiveScenesListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public String getconnectedSSIDname(Context context) {
        return LibreApplication.currentSSID(context);
    }

    public String phoneIpAddress() {
        return new Utils().getIPAddress(true);
    }

    public void hideKeyboard(Activity activity) {
        // Falls back to a fresh View when nothing has focus, so there is always a view to take the
        // window token from.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : new View(activity);
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
