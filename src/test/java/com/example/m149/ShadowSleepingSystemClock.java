package com.example.m149;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a device: a background thread waits until the clock has moved on by the
 * given time. Robolectric's moves the clock on at once, so a thread that polls with it (NetStats)
 * spins and races the app's clock hours ahead. The main thread, which moves the clock, keeps that.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long until = SystemClock.uptimeMillis() + millis;
        boolean interrupted = false;
        // Real 5 ms naps until the main thread has moved the clock past until.
        while (SystemClock.uptimeMillis() < until) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // As on a device, an interrupt does not cut the sleep short; the flag is set again
                // afterwards.
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    @Resetter
    public static void reset() {
        // Clears the paused clock between tests.
        ShadowPausedSystemClock.reset();
    }
}
