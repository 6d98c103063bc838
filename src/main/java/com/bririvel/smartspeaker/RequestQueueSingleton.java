/*
 * Lazily creates one Volley request queue and hands the same instance to every caller through a
 * synchronized getInstance.
 */
package com.bririvel.smartspeaker;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** One Volley queue for the whole app. */
public class RequestQueueSingleton {
    private static RequestQueueSingleton mInstance;
    private final RequestQueue mRequestQueue;

    private RequestQueueSingleton(Context context) {
        // The queue is built on the application context, so it does not keep alive whichever
        // activity first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
