/*
 * Values for the type byte written into each LUCI packet header.
 */
package com.bririvel.smartspeaker.constants;

/** LUCI packet types. */
public class CommandType {
    public static final int GET = 1;
    public static final int SET = 2;
}
