/*
 * Shared integer codes, kept in one place so screens and scanning code agree on them.
 */
package com.bririvel.smartspeaker.Scanning;

public class Constants {
    public static final int PREPARATION_INIT = 119;
    public static final int ALEXA_NEXT_PREV_INIT = 120;
    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 101;
}
