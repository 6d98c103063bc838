/*
 * Turns speaker announcements into LSSDPNodes and keeps a shared map of scenes keyed by IP text.
 * getLSSDPNodeFromMessage splits the text into upper-cased headers and builds a node from the
 * sender's address. findDupicateNode then checks the node database for that IP.
 * ToBeNeededToLaunchSourceScreen combines a scene's play URL with the renderer lookup in
 * UpnpDeviceManager and the playback helper map.
 */
package com.bririvel.smartspeaker.Scanning;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.LibreApplication;
import com.bririvel.smartspeaker.app.dlna.dmc.utility.UpnpDeviceManager;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Parses speaker announcements and keeps the central scene repo (by IP). An announcement is text
 * whose first line starts with "NOTIFY", then "Key: value" lines (keys in any case):
 * FriendlyName, DeviceState, USN, FN ("1" on the first announcement after the speaker starts,
 * else "0"), MacID (e.g. 00:11:22:A1:B2:C3; the last six hex digits end its hotspot SSID),
 * CastVersion.
 */
public class ScanningHandler {
    private static ScanningHandler instance;
    public LSSDPNodeDB lssdpNodeDB = LSSDPNodeDB.getInstance();
    /**
     * Each single put, get or remove is atomic through the synchronized wrapper, but code that
     * iterates the map returned by getSceneObjectFromCentralRepo() must lock on it. The
     * LinkedHashMap keeps first-insertion order.
     */
    private final Map<String, SceneObject> centralSceneObjectRepo = Collections.synchronizedMap(new LinkedHashMap<String, SceneObject>());

    private ScanningHandler() {
    }

    public static synchronized ScanningHandler getInstance() {
        if (instance == null) {
            instance = new ScanningHandler();
        }
        return instance;
    }

    /** The node an announcement describes, or null when the text is not one. */
    public LSSDPNodes getLSSDPNodeFromMessage(SocketAddress sender, String message) {
        // Rejects null text, text that does not start with NOTIFY after trimming, and senders that
        // are not socket addresses carrying an IP.
        if (message == null || !message.trim().startsWith("NOTIFY") || !(sender instanceof InetSocketAddress)) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        // Splits on LF or CRLF, so both line endings parse the same way.
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            // Only the first colon splits, so a value such as 00:11:22:A1:B2:C3 keeps its own
            // colons. Lines without a colon, or starting with one, are skipped. Keys are
            // upper-cased, so "usn" and "USN" meet, and a repeated key keeps its last value.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
            }
        }
        // A missing header passes null; the LSSDPNodes constructor turns a null USN or MAC id into
        // empty text.
        return new LSSDPNodes(((InetSocketAddress) sender).getAddress(), headers.get("FRIENDLYNAME"),
                headers.get("DEVICESTATE"), headers.get("USN"), headers.get("FN"), headers.get("MACID"),
                headers.get("CASTVERSION"));
    }

    public boolean findDupicateNode(LSSDPNodes node) {
        // A node counts as a duplicate whenever the database already holds any node at its IP,
        // whatever its name or USN.
        return lssdpNodeDB.getTheNodeBasedOnTheIpAddress(node.getIP()) != null;
    }

    public void putSceneObjectToCentralRepo(String ip, SceneObject sceneObject) {
        // Putting a scene for an existing IP replaces it but keeps that IP's original place in the
        // order.
        centralSceneObjectRepo.put(ip, sceneObject);
    }

    public SceneObject getSceneObjectFromCentralRepo(String ip) {
        // A null IP returns null without touching the map.
        return ip == null ? null : centralSceneObjectRepo.get(ip);
    }

    /** Every scene, in the order the speakers were found. */
    public Map<String, SceneObject> getSceneObjectFromCentralRepo() {
        // Returns the live map, not a copy, so callers' changes alter the repo.
        return centralSceneObjectRepo;
    }

    public boolean isIpAvailableInCentralSceneRepo(String ip) {
        return ip != null && centralSceneObjectRepo.containsKey(ip);
    }

    public boolean removeSceneMapFromCentralRepo(String ip) {
        // True only when a non-null scene was stored for the IP and is now removed.
        return ip != null && centralSceneObjectRepo.remove(ip) != null;
    }

    /** True when nothing plays from the local media path: no play URL or no playback helper. */
    public boolean ToBeNeededToLaunchSourceScreen(SceneObject sceneObject) {
        // A missing or empty play URL means nothing is queued locally, so the source screen is
        // needed.
        if (sceneObject == null || sceneObject.getPlayUrl() == null || sceneObject.getPlayUrl().isEmpty()) {
            return true;
        }
        RemoteDevice dmr = UpnpDeviceManager.getInstance().getRemoteDMRDeviceByIp(sceneObject.getIpAddress());
        // Otherwise the renderer at the scene's IP is looked up, and its UDN text keys
        // PLAYBACK_HELPER_MAP. A missing renderer or a missing helper also gives true.
        return dmr == null || LibreApplication.PLAYBACK_HELPER_MAP.get(dmr.getIdentity().getUdn().toString()) == null;
    }
}
