/*
 * Shows the time elapsed since a base instant as hours, minutes and seconds, redrawn once a
 * second. start() and window visibility both feed updateTicking(), which runs a self-rescheduling
 * Handler loop only while the view is both started and visible. updateText() formats the time
 * since base, measured on SystemClock.elapsedRealtime().
 */
package com.example.m149.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Marks the view as usable inside RemoteViews layouts.
 */
@RemoteViews.RemoteView
public class DRChronometer extends AppCompatTextView {
    private long base;
    private boolean visible;
    /**
     * Holds the last value of visible && started, so the tick loop is started or stopped only when
     * that value changes.
     */
    private boolean ticking;
    private boolean started;

    private String timeFormat = "%02d:%02d:%02d";

    private void resetBase() {
        base = SystemClock.elapsedRealtime();
        updateText(base);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // The text is computed from the clock, not from a tick count, so a late tick still
            // shows the right value.
            if (started) {
                updateText(SystemClock.elapsedRealtime());
                sendMessageDelayed(Message.obtain(), 1000);
            }
        }
    };

    private void updateTicking() {
        boolean tick = visible && started;
        // Acting only on a change keeps repeated calls, such as two visibility events in a row,
        // from queuing a second loop.
        if (tick != ticking) {
            if (tick) {
                updateText(SystemClock.elapsedRealtime());
                handler.sendMessageDelayed(Message.obtain(), 1000);
            } else {
                // Hidden or detached: the pending tick is dropped, so showing it again runs one loop.
                handler.removeMessages(0);
            }
            ticking = tick;
        }
    }

    private void updateText(long now) {
        // Example: now - base = 3,725,000 ms gives t = 3725, shown as 01:02:05; hours do not wrap,
        // so 100 hours shows 100:00:00.
        long t = (now - base) / 1000;
        String text = String.format(Locale.US, timeFormat, t / (60 * 60), t % (60 * 60) / (60), t % 60);
        setText(text);
    }

    public void start() {
        started = true;
        updateTicking();
    }

    public DRChronometer(Context context) {
        this(context, null);
    }

    public DRChronometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DRChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A new view starts at 00:00:00, with base set to the moment of construction.
        resetBase();
    }


    /**
     * The value must be on the elapsedRealtime clock; the text is refreshed at once even when the
     * view is not ticking.
     */
    public void setBase(long base) {
        this.base = base;
        updateText(SystemClock.elapsedRealtime());
    }

    public long getBase() {
        return base;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        visible = false;
        updateTicking();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both count as hidden.
        visible = visibility == VISIBLE;
        updateTicking();
    }
}
