/*
 * Polls device-wide traffic counters on a dedicated handler thread about every two seconds. At
 * each poll it reports to listeners the bytes counted since start() and the bytes counted since
 * the previous poll. start() records the baseline and posts the first poll. Each poll sleeps on
 * its own thread and then reposts itself until stop() sets the stopped flag. The static helpers
 * turn these counts into localized text.
 */
package com.rentenix.vpncore.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.Vector;

import resources.StringResources;

public class NetStats {
    /**
     * Counter values at the previous poll, used for the per-interval difference.
     */
    private long lastRxBytes;
    private long lastTxBytes;
    /**
     * Counter values at start(), used for the running totals.
     */
    private long baseRxBytes;
    private long baseTxBytes;
    private Handler handler;

    private HandlerThread thread;

    private Runnable pollTask = this::poll;
    private Vector<TrafficListener> listeners;
    private volatile boolean running = false;
    private volatile boolean stopped = false;

    public NetStats() {
        thread = new HandlerThread("net traffics");
        thread.start();
        handler = new Handler(thread.getLooper());
        this.listeners = new Vector<>();
    }

    public static String getTrafficText(
            Context ctx, long totalRxBytes, long totalTxBytes, long rxSpeedBytes, long txSpeedBytes) {
        Resources resources = ctx.getResources();
        return ctx.getString(
                StringResources.trafficFormat,
                formatBytes(totalRxBytes, false, resources),
                formatBytes(totalTxBytes / 2, true, resources),
                formatBytes(rxSpeedBytes, false, resources),
                formatBytes(txSpeedBytes / 2, true, resources));
    }

    public static String formatBytes(long bytes, boolean isBits, Resources res) {
        int unit = isBits ? 1000 : 1024;
        if (isBits) {
            bytes = bytes * 8;
        }
        // Picks the unit power and clamps it to 0..3. Example: 1536 bytes gives log base 1024 of
        // about 1.06, so exp is 1 and the result is 1.5 kilobytes. As bits, 1000 bytes become
        // 8000, which gives exp 1 and 8.0 kilobits. For 0 the log is -Infinity, the int cast
        // yields the minimum int and the clamp gives 0. Values at the fourth power and above stay
        // in the top unit.
        int exp = Math.max(0, Math.min((int) (Math.log(bytes) / Math.log(unit)), 3));
        float bytesUnit = (float) (bytes / Math.pow(unit, exp));

        if (isBits) {
            switch (exp) {
                case 0:
                    return res.getString(StringResources.bits, bytesUnit);
                case 1:
                    return res.getString(StringResources.kilobits, bytesUnit);
                case 2:
                    return res.getString(StringResources.megabits, bytesUnit);
                default:
                    return res.getString(StringResources.gigabits, bytesUnit);
            }
        } else {
            switch (exp) {
                case 0:
                    return res.getString(StringResources.bytes, bytesUnit);
                case 1:
                    return res.getString(StringResources.kilobytes, bytesUnit);
                case 2:
                    return res.getString(StringResources.megabytes, bytesUnit);
                default:
                    return  res.getString(StringResources.gigabytes, bytesUnit);
            }
        }
    }

    private void poll() {


        try {
            long rxTotal, txTotal;
            long rxDiff, txDiff;
            long rxBytes = TrafficStats.getTotalRxBytes();
            long txBytes = TrafficStats.getTotalTxBytes();

            rxTotal = rxBytes - baseRxBytes;
            txTotal = txBytes - baseTxBytes;

            rxDiff = rxBytes - lastRxBytes;
            txDiff = txBytes - lastTxBytes;

            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;

            notifyListeners(rxTotal, txTotal, rxDiff, txDiff);

            // The sleep on the handler thread sets the poll interval. Clearing the queue
            // afterwards drops any extra poll posted meanwhile, for example by start(), so only
            // the finally block schedules the next one.
            SystemClock.sleep(2000);
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Checked after the sleep, so a stop() during the sleep ends the loop; an exception
            // inside a poll is printed and does not end it.
            if (!stopped)
                handler.post(pollTask);
        }
    }

    private void notifyListeners(long rxTotal, long txTotal, long rxDiff, long txDiff) {
        for (TrafficListener trafficListener : listeners) {
            try {
                // Each listener runs on the polling thread inside its own try, so one failing
                // listener does not skip the rest.
                trafficListener.onTraffic(rxTotal, txTotal, rxDiff, txDiff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addListener(TrafficListener listener) {
        synchronized (this) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (isRunning()) {
            return;
        }

        baseRxBytes = TrafficStats.getTotalRxBytes();
        baseTxBytes = TrafficStats.getTotalTxBytes();

        lastRxBytes = baseRxBytes;
        lastTxBytes = baseTxBytes;

        running = true;
        stopped = false;
        handler.post(pollTask);
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }
        stopped = true;
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    public interface TrafficListener {
        void onTraffic(long rxTotal, long txTotal, long rxDiff, long txDiff);
    }

}
