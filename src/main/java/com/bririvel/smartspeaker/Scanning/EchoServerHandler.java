/*
 * Accepts speaker TCP connections on the server side, records each remote IP's latest channel
 * context in LUCIControl.channelHandlerContextMap, and parses every message into an LSSDPNodes
 * through the shared ScanningHandler. For each parsed node it keeps, rebuilds or first creates a
 * NettyAndroidClient on port 7777 in LUCIControl.luciSocketMap. Nodes with an IP and device state
 * that the scan handler does not report as duplicates are then posted on the bus, added to the
 * node DB and given a central scene entry, if they have a USN. Exception, disconnect and close
 * events drop an IP's map entry only when the stored context belongs to the channel raising the
 * event, so a newer connection from the same IP keeps its entry.
 */
package com.bririvel.smartspeaker.Scanning;

import android.util.Log;

import com.bririvel.SceneObject;
import com.bririvel.smartspeaker.luci.LSSDPNodeDB;
import com.bririvel.smartspeaker.luci.LSSDPNodes;
import com.bririvel.smartspeaker.luci.LUCIControl;
import com.bririvel.smartspeaker.netty.BusProvider;
import com.bririvel.smartspeaker.netty.NettyAndroidClient;
import com.bririvel.smartspeaker.netty.NettyClientHandler;
import com.bririvel.smartspeaker.util.LibreLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * Handles a server-side channel.
 */
public class EchoServerHandler extends SimpleChannelHandler {

    /**
     * Replaced with a new NettyClientHandler for the remote IP each time a channel connects; the
     * pipeline factory builds one EchoServerHandler per channel, so this is per connection.
     */
    public NettyClientHandler handler;

    /**
     * Shared singleton used to parse messages, detect duplicate nodes and reach the central scene
     * repository.
     */
    public ScanningHandler m_scanHandler = ScanningHandler.getInstance();

    public EchoServerHandler() {
    }

    @Override
    public void childChannelClosed(ChannelHandlerContext ctx, ChildChannelStateEvent e) throws Exception {
        super.childChannelClosed(ctx, e);
    }

    @Override

    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e)
            throws Exception {
        System.out.println(" EXCEPTION CaUGHT ++ " + e.getCause().toString());


        // The map is keyed by the host address string, so all channels from one IP share a single
        // slot.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) e.getChannel().getRemoteAddress();
        InetAddress netAddress = inetSocketAddress.getAddress();
        LibreLogger.d(this, "Exception  Caught For the Ip " + netAddress.getHostAddress() + "as" + e.getCause().getMessage());

        if (LUCIControl.channelHandlerContextMap.containsKey(netAddress.getHostAddress()))
        {
            // Only the channel that owns the stored context may clear it; if a later connection
            // from the same IP has replaced the entry, the ids differ and the entry stays.
            if(isChannelToBeRemovedFromTheChannelHandlerMap(ctx,netAddress.getHostAddress())) {
                // The stored channel is closed before its entry is removed so no open channel is
                // left without a map entry.
                LUCIControl.channelHandlerContextMap.get(netAddress.getHostAddress()).getChannel().close();
                LUCIControl.channelHandlerContextMap.remove(netAddress.getHostAddress());
            }
        }

    }

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        super.channelConnected(ctx, e);
        SocketAddress socketAddress = e.getChannel().getRemoteAddress();
        if (socketAddress instanceof InetSocketAddress) {

            Log.d("LSSDP", "socket connected successfully");
            InetSocketAddress inetSocketAddress = (InetSocketAddress) e.getChannel().getRemoteAddress();
            InetAddress addr = inetSocketAddress.getAddress();
            LibreLogger.d(this, "Channel Connected For the Ip " + addr.getHostAddress() + "for the Channel id is "+ctx.getChannel().getId());


            ctx.getChannel().getConfig().setOption("child.keepAlive", true);
            ctx.getChannel().getConfig().setOption("child.reuseaddress", true);
            ctx.getChannel().getConfig().setOption("child.tcpNoDelay", true);
            ctx.getChannel().getConfig().setOption("child.tcpNoDelay", true);
            // Built from the dotted host address of the peer; any handler from an earlier
            // connection on this instance is discarded.
            handler = new NettyClientHandler(addr.getHostAddress());
        } else {
            Log.d("LSSDP", "socket NOT connected successfully");
        }
    }

    @Override
    public void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        super.channelDisconnected(ctx, e);

        InetSocketAddress inetSocketAddress = (InetSocketAddress) e.getChannel().getRemoteAddress();
        InetAddress addr = inetSocketAddress.getAddress();
        LibreLogger.d(this, "Channel Disconnected For the Ip " + addr.getHostAddress() + "for the Channel id is "+e.getChannel().getId());


        // Same ownership check as in exceptionCaught, so a stale disconnect cannot remove a
        // fresher context.
        if (LUCIControl.channelHandlerContextMap.containsKey(addr.getHostAddress())) {
            if(isChannelToBeRemovedFromTheChannelHandlerMap(ctx,addr.getHostAddress())) {
                LUCIControl.channelHandlerContextMap.get(addr.getHostAddress()).getChannel().close();
                LUCIControl.channelHandlerContextMap.remove(addr.getHostAddress());
            }
        }

    }

    @Override
    public void closeRequested(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        super.closeRequested(ctx, e);
    }

    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        super.channelClosed(ctx, e);


         InetSocketAddress inetSocketAddress = (InetSocketAddress) e.getChannel().getRemoteAddress();
        InetAddress addr = inetSocketAddress.getAddress();
        LibreLogger.d(this, "Channel Closed For the Ip " + addr.getHostAddress() + "for the Channel id is "+e.getChannel().getId());


        // Netty 3 fires channelClosed after channelDisconnected, so the entry is often already
        // gone and containsKey makes this second pass do nothing.
        if (LUCIControl.channelHandlerContextMap.containsKey(addr.getHostAddress())) {
            if(isChannelToBeRemovedFromTheChannelHandlerMap(ctx,addr.getHostAddress())) {
                LUCIControl.channelHandlerContextMap.get(addr.getHostAddress()).getChannel().close();
                LUCIControl.channelHandlerContextMap.remove(addr.getHostAddress());
            }
        }
    }

    @Override
    public void messageReceived(
            ChannelHandlerContext ctx, MessageEvent e) throws Exception {


        InetSocketAddress inetSocketAddress = (InetSocketAddress) e.getChannel().getRemoteAddress();
        InetAddress addr = inetSocketAddress.getAddress();


        // Every message, NOTIFY or not, makes this context the current one for the IP, which is
        // what later id checks compare against.
        LUCIControl.channelHandlerContextMap.put(addr.getHostAddress(), ctx);

        LibreLogger.d(this, "Response Message Received ");
        ChannelBuffer buf = (ChannelBuffer) e.getMessage();
        LibreLogger.d(this, "Response Message Received  +Successfull");

        byte[] bytes = buf.array();
        // Decoded with the platform default charset; the whole text is matched and parsed below.
        String string = new String(bytes);
        LibreLogger.d(this, "Response Received From Speaker " + e.getRemoteAddress() + "From Port Number" + ctx.getChannel().getRemoteAddress() + " and Message is " + string);
        if (string.contains("NOTIFY")) {
            LibreLogger.d(this, "Notify is updating For the IpAddress " + addr.getHostAddress() + "for the Channel id is "+ctx.getChannel().getId());
            ctx.getChannel().getConfig().setOption("child.keepAlive", true);
            ctx.getChannel().getConfig().setOption("child.reuseaddress", true);
            ctx.getChannel().getConfig().setOption("child.tcpNoDelay", true);
            LUCIControl.channelHandlerContextMap.put(addr.getHostAddress(), ctx);
        }

        // A null result means the message did not describe a node; the context has still been
        // recorded above.
        LSSDPNodes lssdpNode = m_scanHandler.getLSSDPNodeFromMessage(e.getRemoteAddress(), string);
        if (lssdpNode == null) {
            return;
        }
        CreateOrUpdateMyNewDevice(lssdpNode);

    }

    /**
     * Picks one of three paths by IP. Known IP, first-notification flag "1" and a socket older
     * than 5000 ms: the old socket, scene map and DB node are dropped and a new socket is built.
     * Known IP otherwise: only the last-notified time is refreshed. Unknown IP: a socket is
     * created. Example: socket created at 10000 ms, flagged message at 16000 ms gives 6000 > 5000,
     * so it is rebuilt; at 13000 ms the gap is 3000, so only the time is refreshed.
     */
    private void CreateOrUpdateMyNewDevice(LSSDPNodes lssdpNode) {

        NettyAndroidClient mLuciSocket;
        if (LUCIControl.luciSocketMap.containsKey(lssdpNode.getIP())) {
            mLuciSocket = LUCIControl.luciSocketMap.get(lssdpNode.getIP());


            // A null flag is handled like any value other than "1" and takes the refresh path.
            if (lssdpNode.getFirstNotification() != null && lssdpNode.getFirstNotification().equals("1")) {
                if ((System.currentTimeMillis() - mLuciSocket.getCreationTime()) > 5000) {

                    LibreLogger.d(this, "In Create Or Update My New Device for the FirstNotification is 1 and CreationTimeMills's Difference is 5s for Ipaddress --> " + lssdpNode.getIP() + "And Name of the Device is " + lssdpNode.getFriendlyname());
                    // The old socket is closed and unmapped before a replacement is made, so two
                    // sockets for one IP are never mapped together.
                    LUCIControl.luciSocketMap.get(lssdpNode.getIP()).closeSocket();
                    LUCIControl.luciSocketMap.remove(lssdpNode.getIP());
                    //centralDB removal
                    RemovingTheCorrespondingSceneMapFromCentralDB(lssdpNode);

                    mLuciSocket = null;
                    try {
                        mLuciSocket = new NettyAndroidClient(lssdpNode.getNodeAddress(), 7777);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    // A failed rebuild leaves no entry, so the next notification from this IP
                    // builds a new socket.
                    if (mLuciSocket != null) {
                        LUCIControl.luciSocketMap.put(lssdpNode.getIP(), mLuciSocket);
                    }
                    // Runs LUCIControl's asynchronous command sequence for this IP right after the
                    // socket is stored.
                    new LUCIControl(lssdpNode.getIP()).sendAsynchronousCommandSpecificPlaces();

                    LSSDPNodes knownNode = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(lssdpNode.getIP());
                    if (knownNode != null && knownNode.getgCastVerision() != null) {
                        try {
                            // Pauses 250 ms on this Netty worker thread when the node DB already
                            // holds this IP with a gCast version, delaying further events handled
                            // by that thread.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LibreLogger.d(this, "In Create Or Update My New Device for the FirstNotification is 0 or CreationTimeMills's Difference is less than 5s for Ipaddress --> " + lssdpNode.getIP() + "And Name of the Device is " + lssdpNode.getFriendlyname());
                    mLuciSocket = LUCIControl.luciSocketMap.get(lssdpNode.getIP());

                    // The same object is fetched and put back; the refreshed timestamp is the only
                    // change.
                    mLuciSocket.setLastNotifiedTime(System.currentTimeMillis());
                    LUCIControl.luciSocketMap.put(lssdpNode.getIP(), mLuciSocket);

                }

            } else {
                LibreLogger.d(this, "In Create Or Update My New Device for the FirstNotification is 0 or CreationTimeMills's Difference is less than 5s for Ipaddress --> " + lssdpNode.getIP() + "And Name of the Device is " + lssdpNode.getFriendlyname());
                mLuciSocket = LUCIControl.luciSocketMap.get(lssdpNode.getIP());

                mLuciSocket.setLastNotifiedTime(System.currentTimeMillis());
                LUCIControl.luciSocketMap.put(lssdpNode.getIP(), mLuciSocket);

            }

        } else {
            LibreLogger.d(this, "In Create Or Update My New Device for the LuciSocket is Not availabe for the ipddress --> " + lssdpNode.getIP() + "And Name of the Device is " + lssdpNode.getFriendlyname());
            // A dummy entry is stored before connecting, so another notification for this IP
            // arriving meanwhile finds a key and takes the refresh path instead of opening a
            // second socket.
            LUCIControl.luciSocketMap.put(lssdpNode.getIP(), NettyAndroidClient.getDummyInstance(null));
            LibreLogger.d(this, "Socket Creating for Ip " + lssdpNode.getIP() + " as a DummyInstance ");
            try {
                mLuciSocket = new NettyAndroidClient(lssdpNode.getNodeAddress(), 7777);
                LibreLogger.d(this, "Socket Created for Ip " + lssdpNode.getIP() + " Printing From NettyAndroidClient Socket  " + mLuciSocket.getRemotehost());

                mLuciSocket.setLastNotifiedTime(System.currentTimeMillis());
                LUCIControl.luciSocketMap.put(lssdpNode.getIP(), mLuciSocket);

                new LUCIControl(lssdpNode.getIP()).sendAsynchronousCommandSpecificPlaces();


                LSSDPNodes knownNode = LSSDPNodeDB.getInstance().getTheNodeBasedOnTheIpAddress(lssdpNode.getIP());
                if (knownNode != null && knownNode.getgCastVerision() != null) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LibreLogger.d(this, "Socket Created for Ip 2 " + lssdpNode.getIP() + " Printing From NettyAndroidClient Socket  " + mLuciSocket.getRemotehost());

            } catch (Exception e) {
                e.printStackTrace();
                LibreLogger.d(this, "Socket creation Failed in EchoServerHandler " + lssdpNode.getIP());
                // On failure the placeholder is removed, so the next notification from this IP
                // tries to create the socket again.
                LUCIControl.luciSocketMap.remove(lssdpNode.getIP());
                Log.e("Scan_Netty", "Socket creation not required in  EchoServerHandler" + lssdpNode.getIP());
            }

        }
        // The caller never passes null; a node without an IP or device state skips registration.
        if (lssdpNode != null && lssdpNode.getIP() != null && lssdpNode.getDeviceState() != null) {

            // Only nodes the scan handler does not already hold as duplicates are published and
            // stored.
            if (!m_scanHandler.findDupicateNode(lssdpNode)) {

                LibreLogger.d(this, "New Node is Found For the ipAddress " + lssdpNode.getIP());
                // A node with an empty USN is logged but not posted, stored or given a scene
                // entry.
                if (!lssdpNode.getUSN().isEmpty()) {
                    BusProvider.getInstance().post(lssdpNode);
                    m_scanHandler.lssdpNodeDB.AddtoDB(lssdpNode);
                    ScanningHandler scanningHandler = ScanningHandler.getInstance();
                    SceneObject sceneItem = new SceneObject(" ", "", 0, lssdpNode.getIP());
                    // A default scene object is added only when the IP has none, so an existing
                    // scene for the device is kept.
                    boolean ipAvailableInCentralSceneRepo = scanningHandler.isIpAvailableInCentralSceneRepo(lssdpNode.getIP());
                    if (!ipAvailableInCentralSceneRepo) {
                        scanningHandler.putSceneObjectToCentralRepo(lssdpNode.getIP(), sceneItem);
                    }
                } else {
                    LibreLogger.d(this, "USN is Empty " + lssdpNode.getIP());
                }
            }

        }
    }

    /**
     * Compares the event's channel id with the id of the context stored for the IP; callers check
     * containsKey first, because get would return null for a missing IP.
     */
    private boolean isChannelToBeRemovedFromTheChannelHandlerMap(ChannelHandlerContext ctx,String ip) {
                boolean toBeRemoved;
                    if(ctx.getChannel().getId()==LUCIControl.channelHandlerContextMap.get(ip).getChannel().getId())
                    {
                        LibreLogger.d(this,"EchoServerHandlerChannel is broken " + ip + "id as " + ctx.getChannel().getId() + "but its  Matched with " +LUCIControl.channelHandlerContextMap.get(ip).getChannel().getId() );
                        toBeRemoved= true;
                    }
                    else {
                        LibreLogger.d(this,"EchoServerHandlerChannel is broken " + ip + "id as " + ctx.getChannel().getId() + "but its Not Matched with " +LUCIControl.channelHandlerContextMap.get(ip).getChannel().getId() );
                        toBeRemoved= false;
                    }
        return toBeRemoved;
    }

    /**
     * Removes the IP's scene map from the central repository when present, logs and swallows any
     * exception from that step, then clears the IP from the node DB.
     */
    public void RemovingTheCorrespondingSceneMapFromCentralDB(LSSDPNodes lssdpNode) {
        String ipAddress = lssdpNode.getIP();
        LSSDPNodeDB lssdpNodeDB = LSSDPNodeDB.getInstance();
        try {
            ScanningHandler instance = ScanningHandler.getInstance();
            if (instance.isIpAvailableInCentralSceneRepo(ipAddress)) {
                boolean b = instance.removeSceneMapFromCentralRepo(ipAddress);
                LibreLogger.d(this, "Removing the Corresponding SceneMap Fro CentralDB status is "+b+" For the ip is "+ipAddress);
            }
        } catch (Exception e1) {
            LibreLogger.d(this, "Removing the Corresponding SceneMap Fro CentralDB statusRemoval Exception ");
        }
        // Runs even when the scene removal threw, so the node DB entry is always cleared.
        lssdpNodeDB.clearNode(ipAddress);

    }
}
