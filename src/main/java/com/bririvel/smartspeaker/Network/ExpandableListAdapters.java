package com.bririvel.smartspeaker.Network;

/** Field type of ssid_configuration's SSID list adapter. */
public class ExpandableListAdapters {
}
