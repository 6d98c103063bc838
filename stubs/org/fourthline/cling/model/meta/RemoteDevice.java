// Stand-in for the Cling UPnP library's RemoteDevice (Cling is not served); only what the app uses.
package org.fourthline.cling.model.meta;

public class RemoteDevice {
    private final RemoteDeviceIdentity identity;

    public RemoteDevice(RemoteDeviceIdentity identity) {
        this.identity = identity;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }
}
