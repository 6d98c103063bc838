/*
 * success receives the scan JSON text or null; failure receives the parse or transport exception.
 */
package com.bririvel.smartspeaker.Network.NetworkListeners;

/** Result of GetScanResults, delivered on the main thread. */
public interface WifiScanlistListener {
    void success(Object object);

    void failure(Exception e);
}
