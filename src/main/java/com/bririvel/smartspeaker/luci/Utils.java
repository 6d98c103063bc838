/*
 * Finds this phone's Wi-Fi address. It looks for the first interface that is up, is named
 * wlan-something and has an IPv4 address, then picks a non-loopback address of the wanted family
 * from it. getIPAddress falls back to loopback text when no such address is found.
 */
package com.bririvel.smartspeaker.luci;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This phone's addresses: the Wi-Fi (wlan) interface, with loopback when there is none.
 */
public class Utils {

    /** The wlan interface that is up and has an IPv4 address, or null. */
    public static NetworkInterface getActiveNetworkInterface() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first matching interface wins. An interface with only IPv6 never matches, so
                // in that case getIPAddress(false) falls back to ::1.
                if (iface.isUp() && iface.getName().startsWith("wlan") && getLocalV4Address(iface) != null) {
                    return iface;
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is printed and treated as no interface.
            e.printStackTrace();
        }
        return null;
    }

    public static Inet4Address getLocalV4Address(NetworkInterface iface) {
        // The cast holds because address(iface, true) returns only an Inet4Address or null.
        return (Inet4Address) address(iface, true);
    }

    /** The wlan address as text, or loopback ("127.0.0.1" / "::1") when there is none. */
    public String getIPAddress(boolean useIPv4) {
        NetworkInterface iface = getActiveNetworkInterface();
        InetAddress address = iface == null ? null : address(iface, useIPv4);
        return address != null ? address.getHostAddress() : (useIPv4 ? "127.0.0.1" : "::1");
    }

    private static InetAddress address(NetworkInterface iface, boolean v4) {
        for (InetAddress address : Collections.list(iface.getInetAddresses())) {
            // Loopback addresses are always skipped, and the first address of the wanted family is
            // returned.
            if (!address.isLoopbackAddress() && (v4 ? address instanceof Inet4Address : address instanceof Inet6Address)) {
                return address;
            }
        }
        return null;
    }
}
