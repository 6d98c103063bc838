/*
 * Pairs a speaker IP with raw packet bytes. getMessage re-encodes them as ISO-8859-1 text on each
 * call, which loses nothing because every byte maps to exactly one char.
 */
package com.bririvel.smartspeaker.netty;

import java.nio.charset.StandardCharsets;

/**
 * One LUCI packet from a speaker. getMessage() carries the packet bytes as ISO-8859-1 text (one
 * char per byte), which LUCIPacket(String) turns back into the same bytes.
 */
public class NettyData {
    private final String remotedeviceIp;
    private final byte[] message;

    public NettyData(String remotedeviceIp, byte[] message) {
        this.remotedeviceIp = remotedeviceIp;
        // The array is kept as given, not copied.
        this.message = message;
    }

    public String getRemotedeviceIp() {
        return remotedeviceIp;
    }

    public String getMessage() {
        return new String(message, StandardCharsets.ISO_8859_1);
    }
}
