/*
 * Receives framed packets for one speaker IP on a Netty I/O thread, copies the bytes and moves the
 * work to the main thread. There it updates the stored node and scene first and posts a NettyData
 * after, so subscribers see the updated state. Errors close the channel. The close handler tears
 * down the speaker's scene, node and socket entry only when the app did not ask for the close and
 * this client is still the one registered for the IP.
 */
package com.bririvel.smartspeaker.netty;

import android.os.Handler;
import android.os.Looper;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.Scanning.ScanningHandler;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.luci.LUCIPacket;
import com.bririvel.smartspeaker.util.LibreLogger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Takes each framed LUCI packet from one speaker on the main thread: updates its node and scene,
 * then posts a NettyData on the bus. A lost link drops the speaker and posts DeviceRemoved.
 */
public class NettyClientHandler extends SimpleChannelUpstreamHandler {
    private final String ipAddress;
    /**
     * Set by NettyAndroidClient right after construction; while it is null, closes are ignored.
     */
    NettyAndroidClient client;

    public NettyClientHandler(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        // Copying out ties the Runnable, which runs later, only to its own array, not to the Netty
        // buffer.
        final byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The update runs before the post, so listeners that read the scene see the new
                // values.
                update(new LUCIPacket(bytes));
                BusProvider.getInstance().post(new NettyData(ipAddress, bytes));
            }
        });
    }

    private void update(LUCIPacket packet) {
        // Decoded with the platform default charset, which is UTF-8 on Android.
        String payload = new String(packet.getpayload());
        LSSDPNodes node = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(ipAddress);
        // A 242 reply must be digits, a colon, then anything. For example, "5: abc" gives pass key
        // 5 and pass value abc.
        if (node != null && packet.getCommand() == 242 && payload.matches("\\d+:.*")) {
            node.setPassKeyValue(payload.substring(0, payload.indexOf(':')));
            node.setPassValue(payload.substring(payload.indexOf(':') + 1).trim());
        } else if (node != null && packet.getCommand() == 237 && payload.matches("3:[0-6]|2:0")) {
            node.setStatus(payload);
            node.setRegistered(!payload.endsWith(":0"));
        }
        SceneObject scene = ScanningHandler.getInstance().getSceneObjectFromCentralRepo(ipAddress);
        // Only commands 50 and 49 parse numbers. A bad number is logged, and that scene field is
        // left as it was.
        try {
            if (scene != null && packet.getCommand() == 50) {
                scene.setCurrentSource(Integer.parseInt(payload.trim()));
            } else if (scene != null && packet.getCommand() == 42) {
                scene.setTrackName(payload);
            } else if (scene != null && packet.getCommand() == 43) {
                scene.setAlbum_art(payload);
            } else if (scene != null && packet.getCommand() == 49) {
                scene.setCurrentPlaybackSeekPosition(Long.parseLong(payload.trim()));
            }
        } catch (NumberFormatException ex) {
            LibreLogger.d(this, "Bad number from " + ipAddress + " for " + packet.getCommand());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LibreLogger.d(this, "LUCI socket error for " + ipAddress + ": " + e.getCause());
        // Closing leads to channelClosed, which decides whether the speaker is dropped.
        e.getChannel().close();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Teardown is skipped when the app closed the socket itself, or when luciSocketMap now
        // holds a different client for the IP. This way an old socket's close cannot remove a
        // newer socket's entries.
        if (client == null || client.closedByApp || LUCIControl.luciSocketMap.get(ipAddress) != client) {
            return;
        }
        LibreLogger.d(this, "LUCI socket lost for " + ipAddress);
        // Scene, node and socket entry are all removed before DeviceRemoved is posted, so
        // subscribers find the speaker already gone.
        ScanningHandler.getInstance().removeSceneMapFromCentralRepo(ipAddress);
        LSSDPNodeDB.getInstance().clearNode(ipAddress);
        LUCIControl.luciSocketMap.remove(ipAddress);
        BusProvider.getInstance().post(new BusProvider.DeviceRemoved(ipAddress));
    }
}
