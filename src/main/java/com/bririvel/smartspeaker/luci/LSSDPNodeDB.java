/*
 * A lazily created singleton that holds discovered speakers in a concurrent map keyed by IP text.
 * Adding a node for an IP replaces the node already stored there.
 */
package com.bririvel.smartspeaker.luci;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Every discovered speaker, keyed by IP. */
public class LSSDPNodeDB {
    private static LSSDPNodeDB instance;
    private final Map<String, LSSDPNodes> nodes = new ConcurrentHashMap<>();

    private LSSDPNodeDB() {
    }

    public static synchronized LSSDPNodeDB getInstance() {
        if (instance == null) {
            instance = new LSSDPNodeDB();
        }
        return instance;
    }

    public void AddtoDB(LSSDPNodes node) {
        // The key is never null, because the node derives its IP from its address.
        nodes.put(node.getIP(), node);
    }

    public LSSDPNodes getTheNodeBasedOnTheIpAddress(String ip) {
        // ConcurrentHashMap rejects null keys, so a null IP is answered here.
        return ip == null ? null : nodes.get(ip);
    }

    public void clearNode(String ip) {
        if (ip != null) {
            nodes.remove(ip);
        }
    }
}
