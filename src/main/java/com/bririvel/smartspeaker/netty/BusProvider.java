/*
 * Provides one Otto bus that accepts posts from any thread and delivers them on the main thread.
 * It also defines the DeviceRemoved event type.
 */
package com.bririvel.smartspeaker.netty;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus. Events posted from other threads reach subscribers on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    public static Bus getInstance() {
        return BUS;
    }

    /** Posted when the LUCI link to the speaker at ip is lost. */
    public static class DeviceRemoved {
        public final String ip;

        public DeviceRemoved(String ip) {
            this.ip = ip;
        }
    }

    private static class MainThreadBus extends Bus {
        MainThreadBus() {
            // ThreadEnforcer.ANY turns off Otto's own thread check, because post already moves
            // delivery to the main thread.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            // On the main thread the event is delivered at once. From other threads it is queued
            // to the main looper, so delivery happens after this call returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // MainThreadBus.super reaches Bus.post rather than this override, so the
                        // event is not reposted in a loop.
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
