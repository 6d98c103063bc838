/*
 * Writes a debug message to the Android log, tagged with the runtime class name of the object
 * passed in; a message over 4000 characters gets its length logged first and is then logged in
 * numbered 4000-character pieces.
 */
package com.bririvel.smartspeaker.util;

import android.util.Log;

/*
Logger that splits messages longer than 4000 characters into chunks.
 */
public class LibreLogger {

    public static void d(Object o, String s)
    {

        String output = o.getClass().getName();
        if (s.length() > 4000) {
            Log.d(o.getClass().getName(), "Logger " + "Message.length = " + s.length() );
            // For 9000 characters, chunkCount is 2, so pieces 0, 1 and 2 cover 0–4000, 4000–8000
            // and 8000–9000, the last cut short by the max check.
            int chunkCount = s.length()  / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= s.length()) {

                    Log.d(output, "chunk " + i + " of " + chunkCount +":"+ s.substring(4000 * i));
                } else {

                    Log.d(output, "chunk " + i + " of " + chunkCount +":"+s.substring(4000 * i, max));
                }
            }
        } else {
            Log.d(o.getClass().getName(), s);

        }
    }
}
