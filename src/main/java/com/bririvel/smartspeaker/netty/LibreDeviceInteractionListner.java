/*
 * Callbacks a screen implements to hear about discovery restarts, speakers found or removed, and
 * incoming LUCI packets.
 */
package com.bririvel.smartspeaker.netty;

import com.bririvel.smartspeaker.luci.LSSDPNodes;

/** What a screen hears through DeviceDiscoveryActivity.registerForDeviceEvents. */
public interface LibreDeviceInteractionListner {
    void deviceDiscoveryAfterClearingTheCacheStarted();

    void newDeviceFound(LSSDPNodes node);

    void deviceGotRemoved(String ipaddress);

    void messageRecieved(NettyData nettyData);
}
