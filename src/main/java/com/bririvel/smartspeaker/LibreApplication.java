/*
 * At start it loads the saved passwords into passwordSecurityHashMap and calls initiateServices.
 * That method is synchronized and runs again from screens and restarts. Each call refreshes
 * LOCAL_IP and activeSSID, and keeps one NettyServerClass bound to the current IP. The server and
 * the IP it was bound on are static. A failed start leaves no server, so the next call tries
 * again.
 */
package com.bririvel.smartspeaker;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bririvel.smartspeaker.Scanning.NettyServerClass;
import com.bririvel.smartspeaker.app.dlna.dmc.utility.PlaybackHelper;
import com.bririvel.smartspeaker.luci.Utils;
import com.bririvel.smartspeaker.util.LibreLogger;
import com.bririvel.smartspeaker.util.SharedPreferenceUtils;

import java.util.HashMap;

/**
 * App-wide state, and the discovery server the speakers announce themselves to.
 */
public class LibreApplication extends Application {
    /** udn -> PlaybackHelper. */
    public static HashMap<String, PlaybackHelper> PLAYBACK_HELPER_MAP = new HashMap<>();
    /**
     * Rewritten on every initiateServices call.
     */
    public static String LOCAL_IP = "";
    /** The current Wi-Fi SSID, "" when none; never null. */
    public static String activeSSID = "";
    /**
     * Filled in onCreate from the list in shared preferences, keyed by MAC ID.
     */
    public static PasswordSecurityHashMap passwordSecurityHashMap = PasswordSecurityHashMap.getInstance();
    /** Name given to the speaker set up last from this app. */
    public static String thisSACConfiguredFromThisApp = "";

    private static NettyServerClass nettyServer;
    /**
     * The IP the running server was started on, compared with LOCAL_IP to spot a change.
     */
    private static String serverIp;

    @Override
    public void onCreate() {
        super.onCreate();
        for (PasswordSecurityList saved : SharedPreferenceUtils.getSecurityPasswordList(this).values()) {
            passwordSecurityHashMap.addSecurityPassword(saved.getMacID(), saved);
        }
        initiateServices();
    }

    /**
     * Reads this phone's IP and SSID, and starts the discovery server on them once; it is bound
     * again only when the IP has changed.
     */
    public synchronized void initiateServices() {
        LOCAL_IP = new Utils().getIPAddress(true);
        activeSSID = currentSSID(this);
        if (nettyServer != null && !LOCAL_IP.equals(serverIp)) {
            // For example, with a server started on IP A and the phone now on IP B, the channel is
            // closed and its resources released. The next block then starts a new server on B.
            nettyServer.mServerChannel.close();
            nettyServer.bootstrap.releaseExternalResources();
            nettyServer = null;
        }
        if (nettyServer == null) {
            try {
                NettyServerClass server = new NettyServerClass();
                server.startServer(server.LSSDP_PORT);
                // Assigned only after startServer returns, so an exception leaves both fields as
                // they were and a later call retries.
                nettyServer = server;
                serverIp = LOCAL_IP;
            } catch (Exception e) {
                LibreLogger.d(this, "Discovery server not started on " + LOCAL_IP + ": " + e);
            }
        }
    }

    /** The connected Wi-Fi SSID without quotes, "" when there is none. */
    static String currentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Any missing link (no manager, no info or no SSID) yields "".
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
        // A quoted name such as "\"Home\"" becomes Home. The length check keeps a lone quote from
        // reaching substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // WifiInfo reports "<unknown ssid>" when no network name is known, and it is mapped to ""
        // to keep the "no network" rule.
        return ssid.equals("<unknown ssid>") ? "" : ssid;
    }
}
