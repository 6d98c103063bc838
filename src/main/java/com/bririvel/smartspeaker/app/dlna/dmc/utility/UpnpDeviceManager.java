/*
 * Keeps a thread-safe map from IP text to renderer device, filled by onRemoteDMRAdded and read by
 * IP lookups such as ScanningHandler's source-screen check.
 */
package com.bririvel.smartspeaker.app.dlna.dmc.utility;

import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Renderers (DMR) known by IP address.
 */
public class UpnpDeviceManager {
    private static UpnpDeviceManager instance;
    private final ConcurrentHashMap<String, RemoteDevice> remoteDMRMap = new ConcurrentHashMap<>();

    public static synchronized UpnpDeviceManager getInstance() {
        if (instance == null)
            instance = new UpnpDeviceManager();
        return instance;
    }

    public void onRemoteDMRAdded(String ip, RemoteDevice device) {
        // A later device for the same IP replaces the earlier one; ConcurrentHashMap rejects a
        // null IP or device.
        remoteDMRMap.put(ip, device);
    }

    /** Null when no renderer is known for the IP. */
    public RemoteDevice getRemoteDMRDeviceByIp(String ip) {
        // ConcurrentHashMap.get throws on a null key, so null is answered here.
        if (ip == null)
            return null;
        return remoteDMRMap.get(ip);
    }
}
