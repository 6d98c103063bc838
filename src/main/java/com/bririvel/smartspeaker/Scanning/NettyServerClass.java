/*
 * Starts a Netty 3 NIO TCP server bound to the address Utils reports for this device on the given
 * port, giving every accepted connection its own pipeline with a fresh EchoServerHandler. It
 * returns true once bind yields a channel and releases the bootstrap's thread pools before
 * rethrowing if binding fails.
 */
package com.bririvel.smartspeaker.Scanning;

import com.bririvel.smartspeaker.luci.Utils;
import com.bririvel.smartspeaker.util.LibreLogger;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class NettyServerClass
{

    private static final int MCAST_PORT = 9796;
    private static final String MCAST_GROUP = "239.254.42.96";

    public ServerBootstrap bootstrap;

    public final int LSSDP_PORT = 1800;

    private static final String LOCAL_ADDR = "192.168.0.18";

    public Channel mServerChannel;

    public boolean startServer(int port) throws Exception {

        boolean isTCPStarted = false;

            int cores = Runtime.getRuntime().availableProcessors();
            // Each pool gets three threads per core; with 4 cores that is 12 threads for each
            // pool.
            int worker = cores*3;
            NioServerSocketChannelFactory factory = new NioServerSocketChannelFactory(
                    Executors.newFixedThreadPool(worker),Executors.newFixedThreadPool(worker));

            bootstrap = new ServerBootstrap(factory);

            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                public ChannelPipeline getPipeline() {
                    // A new handler per channel keeps the handler's fields per connection.
                    return Channels.pipeline(
                            new EchoServerHandler());
                }
            });
            bootstrap.setOption("child.tcpNoDelay", true);
            bootstrap.setOption("child.keepAlive", true);
            bootstrap.setOption("child.reuseaddress", true);
            // Replaced below by the interface-specific address from Utils.
            bootstrap.setOption("localAddress", new InetSocketAddress(port));
            bootstrap.setOption("child.reuseaddress",true);
            bootstrap.setOption("reuseAddress", true);

            bootstrap.setOption("tcpNoDelay",true);

            bootstrap.setOption("keepAlive",true);
            // Allows up to 30 pending connections to queue before they are accepted.
            bootstrap.setOption("backlog", 30);


            bootstrap.setOption("localAddress",new InetSocketAddress(new Utils().getIPAddress(true),port));
            try {
                // Binds to the single address from Utils, not to all interfaces, so peers must
                // reach that interface.
                mServerChannel = bootstrap.bind(new InetSocketAddress(new Utils().getIPAddress(true),port));
            } catch (Exception e) {
                // The caller keeps no failed server, so its thread pools are released here.
                bootstrap.releaseExternalResources();
                throw e;
            }
            System.out.println("Server Started!" + mServerChannel.getLocalAddress());

            // Netty's bind throws on failure instead of returning null, so reaching here means the
            // server channel exists.
            isTCPStarted = mServerChannel != null;
            LibreLogger.d(this,"Netty TCP Server Listening  Status "+mServerChannel.isConnected());
        return isTCPStarted;
    }

}
