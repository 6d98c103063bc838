/*
 * Binds one speaker IP and sends commands by looking up its socket in the shared luciSocketMap,
 * which other code fills. Without a socket, a command is logged and dropped, not queued. Both
 * static maps are shared by all instances, and each single map call is synchronized.
 */
package com.bririvel.smartspeaker.luci;

import com.bririvel.smartspeaker.LibreApplication;
import com.bririvel.smartspeaker.constants.CommandType;
import com.bririvel.smartspeaker.netty.NettyAndroidClient;
import com.bririvel.smartspeaker.util.LibreLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.ChannelHandlerContext;

/** Sends LUCI commands to the speaker at one IP over its LUCI socket. */
public class LUCIControl {
    /** The latest discovery channel each speaker announced itself on, by IP. */
    public static final Map<String, ChannelHandlerContext> channelHandlerContextMap = Collections.synchronizedMap(new HashMap<String, ChannelHandlerContext>());
    /** The LUCI socket (port 7777) to each speaker, by IP. */
    public static final Map<String, NettyAndroidClient> luciSocketMap = Collections.synchronizedMap(new HashMap<String, NettyAndroidClient>());

    private final String ipAddress;

    public LUCIControl(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void SendCommand(int cid, String data, int type) {
        // A null IP skips the lookup and is handled like a speaker with no socket.
        NettyAndroidClient client = ipAddress == null ? null : luciSocketMap.get(ipAddress);
        if (client == null) {
            LibreLogger.d(this, "No LUCI socket for " + ipAddress + ", command " + cid + " not sent");
            return;
        }
        // If the client's connection is still opening, the client itself buffers these bytes.
        client.write(new LUCIPacket(cid, data, type).getPacket());
    }

    /** Registers this phone for the speaker's reports and asks what the scenes list shows. */
    public void sendAsynchronousCommandSpecificPlaces() {
        // The three commands go out on the same socket in this order: the phone's own address as
        // 3, then 242 and 237, whose replies NettyClientHandler stores on the node.
        SendCommand(3, LibreApplication.LOCAL_IP, CommandType.SET);
        SendCommand(242, "GETPASS", CommandType.SET);
        SendCommand(237, "3", CommandType.SET);
    }
}
