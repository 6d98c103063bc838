/*
 * Builds and parses the binary LUCI frame. The receive constructors read the header with a
 * ByteBuffer, which is big-endian by default, and mask each field to unsigned. The send
 * constructor lays out the same header around a UTF-8 payload. getPacket and getpayload return the
 * stored arrays themselves.
 */
package com.bririvel.smartspeaker.luci;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One LUCI packet on the speaker link (TCP port 7777, both directions), big-endian:
 * remote id (2 bytes, 0 from the app) | type (1 byte: GET=1, SET=2) | command id (2 bytes) |
 * status (1 byte, 0 from the app) | payload length N (2 bytes, unsigned) | payload (N bytes, UTF-8).
 * The app sends 3 "<phone ip>" (register for reports), then 242 "GETPASS" and 237 "3"; the screens
 * send 40, 90, 125, 208, 237, 239, 242. The speaker answers with the same command id and reports
 * what it plays: 50 source number, 42 track name, 43 album art URL (or "coverart.jpg"),
 * 49 seek position in ms.
 */
public class LUCIPacket {
    /**
     * Two bytes for the remote id, one for type, two for command, one for status and two for
     * length. NettyAndroidClient's frame decoder reads the length at offset 6.
     */
    public static final int HEADER_LENGTH = 8;

    private final int commandType;
    private final int command;
    private final int commandStatus;
    private final byte[] payload;
    private final byte[] packet;

    /** Parses a received packet; a short one gives command 0 and an empty payload. */
    public LUCIPacket(byte[] packet) {
        this.packet = packet;
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        // Input shorter than a header leaves every field zero and reads nothing, so no
        // BufferUnderflowException is thrown.
        if (packet.length < HEADER_LENGTH) {
            commandType = 0;
            command = 0;
            commandStatus = 0;
            payload = new byte[0];
            return;
        }
        // Skips the remote id.
        buffer.getShort();
        // The masks undo sign extension, so a command 0xFF00 reads as 65280, not -256.
        commandType = buffer.get() & 0xFF;
        command = buffer.getShort() & 0xFFFF;
        commandStatus = buffer.get() & 0xFF;
        // The declared length is capped at the bytes actually left, so a truncated packet gives a
        // shorter payload instead of an underflow. Bytes beyond the declared length are ignored.
        payload = new byte[Math.min(buffer.getShort() & 0xFFFF, buffer.remaining())];
        buffer.get(payload);
    }

    /** Parses the text NettyData.getMessage() gives (one char per byte). */
    public LUCIPacket(String packet) {
        // ISO-8859-1 maps chars 0 to 255 straight to single bytes, recovering exactly the bytes
        // NettyData encoded.
        this(packet.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Builds a packet to send. */
    public LUCIPacket(int command, String data, int commandType) {
        this.command = command;
        this.commandType = commandType;
        this.commandStatus = 0;
        // Null data sends an empty payload.
        this.payload = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        // Fields are written in the order the parser reads them, with the remote id and status
        // fixed at 0.
        this.packet = ByteBuffer.allocate(HEADER_LENGTH + payload.length).putShort((short) 0)
                .put((byte) commandType).putShort((short) command).put((byte) 0)
                .putShort((short) payload.length).put(payload).array();
    }

    public byte[] getPacket() {
        return packet;
    }

    public int getCommand() {
        return command;
    }

    public int getCommandStatus() {
        return commandStatus;
    }

    public int getCommandType() {
        return commandType;
    }

    public byte[] getpayload() {
        return payload;
    }
}
