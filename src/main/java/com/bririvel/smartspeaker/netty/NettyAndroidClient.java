/*
 * Opens a non-blocking Netty TCP connection to one speaker. Incoming bytes are framed into whole
 * LUCI packets and handed to a NettyClientHandler that points back at this client. Writes go out
 * directly once connected, are buffered while the channel is open but still connecting, and are
 * dropped once it is closed; the connect listener flushes the buffer on success. closeSocket marks
 * closedByApp before closing, so the handler can tell a deliberate close from a lost link. A dummy
 * instance has no channel, so every write to it is dropped.
 */
package com.bririvel.smartspeaker.netty;

import com.bririvel.smartspeaker.luci.LUCIPacket;
import com.bririvel.smartspeaker.util.LibreLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

/**
 * TCP link to a speaker's LUCI port. Connecting does not block: packets written before the
 * connection is up are queued and sent once it is.
 */
public class NettyAndroidClient {
    /**
     * One channel factory and its two thread pools are shared by every client, so I/O threads are
     * reused across speakers.
     */
    private static final ChannelFactory FACTORY = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(), Executors.newCachedThreadPool());

    private final InetAddress remotehost;
    private final long creationTime = System.currentTimeMillis();
    private long lastNotifiedTime;
    private Channel channel;
    /**
     * Guarded by this object's lock; write fills it and flush drains it.
     */
    private final List<byte[]> pending = new ArrayList<>();
    /** Set by closeSocket, so the close is not taken as the speaker going away. */
    volatile boolean closedByApp;

    private NettyAndroidClient(InetAddress remotehost) {
        this.remotehost = remotehost;
    }

    public NettyAndroidClient(InetAddress remotehost, int port) throws Exception {
        this.remotehost = remotehost;
        final NettyClientHandler handler = new NettyClientHandler(remotehost.getHostAddress());
        // The handler compares this reference with luciSocketMap when the channel closes.
        handler.client = this;
        ClientBootstrap bootstrap = new ClientBootstrap(FACTORY);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                // The length field is 2 bytes at offset 6, with no adjustment and nothing
                // stripped. For a 5-byte payload, the decoder waits for 8 + 5 = 13 bytes and
                // passes the whole frame, header included.
                return Channels.pipeline(new LengthFieldBasedFrameDecoder(LUCIPacket.HEADER_LENGTH + 0xFFFF, 6, 2), handler);
            }
        });
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(remotehost, port));
        // The channel exists at once, before the connection completes, so write can find it open
        // but not yet connected.
        channel = future.getChannel();
        future.addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture f) {
                if (f.isSuccess()) {
                    // Runs on a Netty I/O thread. flush takes the same lock as write, so pending
                    // is not changed while it drains.
                    flush();
                } else {
                    LibreLogger.d(NettyAndroidClient.this, "LUCI connect failed for " + getRemotehost());
                }
            }
        });
    }

    /** A placeholder kept in LUCIControl.luciSocketMap while the real socket is built. */
    public static NettyAndroidClient getDummyInstance(InetAddress remotehost) {
        return new NettyAndroidClient(remotehost);
    }

    public synchronized void write(byte[] packet) {
        if (channel != null && channel.isConnected()) {
            channel.write(ChannelBuffers.wrappedBuffer(packet));
        } else if (channel != null && channel.isOpen()) {
            pending.add(packet);
        } else {
            // Reached for a closed channel, including after a failed connect, or for a dummy
            // instance with no channel.
            LibreLogger.d(this, "LUCI socket to " + getRemotehost() + " is not open, packet dropped");
        }
    }

    private synchronized void flush() {
        for (byte[] packet : pending) {
            channel.write(ChannelBuffers.wrappedBuffer(packet));
        }
        pending.clear();
    }

    public void closeSocket() {
        // Set before close so that channelClosed, which may run on another thread, sees it;
        // volatile makes the write visible there.
        closedByApp = true;
        if (channel != null) {
            channel.close();
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setLastNotifiedTime(long lastNotifiedTime) {
        this.lastNotifiedTime = lastNotifiedTime;
    }

    public String getRemotehost() {
        // Returns null only when the client was made with a null host, which only getDummyInstance
        // allows.
        return remotehost == null ? null : remotehost.getHostAddress();
    }
}
