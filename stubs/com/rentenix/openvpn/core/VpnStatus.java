// Stand-in for the OpenVPN engine's status hub: the engine reports its state and byte counts here,
// and every registered listener hears them on the engine's thread.
package com.rentenix.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void onStateChanged(String state, String logMessage, int resId, ConnectionStatus level, Intent intent);

        void onUuid(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn;
    private static long lastOut;

    /**
     * A new listener hears nothing until the next change; the OpenVPN engine replays the last
     * state to it on adding.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    static void updateState(String state, String logMessage, ConnectionStatus level) {
        for (StateListener listener : stateListeners) {
            // resId is always 0 here; the OpenVPN engine passes a string resource for the state.
            listener.onStateChanged(state, logMessage, 0, level, null);
        }
    }

    static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) listener.onUuid(uuid);
    }

    static synchronized void resetByteCount() {
        lastIn = 0;
        lastOut = 0;
    }

    /** Totals since the tunnel came up; the differences are against the previous report. */
    static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
