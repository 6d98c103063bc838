/*
 * Lazily builds a single shared Picasso for image loading. The builder gets the application
 * context so that no Activity is retained, and synchronized ensures that concurrent first calls
 * create only one instance.
 */
package com.bririvel.smartspeaker.util;

import android.content.Context;

import com.squareup.picasso.Picasso;

/** One Picasso instance for the album art. */
public class PicassoTrustCertificates {
    private static Picasso mInstance;

    public static synchronized Picasso getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return mInstance;
    }
}
