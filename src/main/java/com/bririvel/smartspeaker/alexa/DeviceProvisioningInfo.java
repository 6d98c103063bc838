/*
 * An empty serializable object carried between screens as an intent extra, with no fields.
 */
package com.bririvel.smartspeaker.alexa;

import java.io.Serializable;

/**
 * Provisioning data handed to the sign-in screen as an intent extra; the callers pass it only.
 */
public class DeviceProvisioningInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
