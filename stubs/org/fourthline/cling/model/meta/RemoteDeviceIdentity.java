// Stand-in for the Cling UPnP library's RemoteDeviceIdentity (Cling is not served).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class RemoteDeviceIdentity {
    private final UDN udn;

    public RemoteDeviceIdentity(UDN udn) {
        this.udn = udn;
    }

    public UDN getUdn() {
        return udn;
    }
}
