// Stand-in for the strongSwan engine's state service. It builds no tunnel: connect() takes the
// named profile from ProfileStore and goes CONNECTING, sends an IKE_SA_INIT-sized datagram to the
// profile's server and port (resent every 2 s, five times) and goes CONNECTED at the first reply,
// else DISABLED with ErrorState.UNREACHABLE; disconnect() goes DISCONNECTING, then DISABLED.
// Listeners hear each change on the thread that made it. Lines go to charon.log in the files dir.
package com.rentenix.ikev2.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.rentenix.ikev2.data.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import profiles.ProfileStore;

public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Two values only, where strongSwan's service has more, such as AUTH_FAILED and LOOKUP_FAILED;
     * here any failure, including an unresolvable host or a null profile, ends as UNREACHABLE.
     */
    public enum ErrorState {
        NO_ERROR,
        UNREACHABLE
    }

    public interface StateListener {
        void onStateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static final int RETRANSMIT_MS = 2000;
    private static final int TRIES = 5;
    private final IBinder binder = new LocalBinder();
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;
    private volatile DatagramSocket socket;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(StateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /**
     * fromScratch is ignored in this stub; strongSwan's service uses it to reset its retry timeout
     * for a new connection.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfile profile = ProfileStore.getInstance().getProfile(profileInfo == null ? null : profileInfo.getString("PROFILE_NAME"));
        DatagramSocket old = socket;
        if (old != null) old.close();
        try {
            DatagramSocket s = new DatagramSocket();
            socket = s;
            setState(State.CONNECTING, ErrorState.NO_ERROR);
            new Thread(() -> establish(profile, s), "ikev2-sa").start();
        } catch (IOException e) {
            socket = null;
            setState(State.DISABLED, ErrorState.UNREACHABLE);
        }
    }

    private void establish(VpnProfile profile, DatagramSocket s) {
        // IKE header: initiator SPI, zero responder SPI, version 2.0, IKE_SA_INIT (34), initiator flag.
        byte[] init = new byte[28];
        for (int i = 0; i < 8; i++) init[i] = (byte) (i + 1);
        init[17] = 0x20;
        init[18] = 34;
        init[19] = 0x08;
        init[27] = 28;
        try {
            log("initiating IKE_SA to " + profile.getServer() + ":" + profile.getPort());
            s.connect(new InetSocketAddress(profile.getServer(), profile.getPort()));
            s.setSoTimeout(RETRANSMIT_MS);
            for (int tries = 1; ; tries++) {
                s.send(new DatagramPacket(init, init.length));
                try {
                    s.receive(new DatagramPacket(new byte[2048], 2048));
                    break;
                } catch (SocketTimeoutException e) {
                    if (tries == TRIES) throw e;
                }
            }
            log("IKE_SA established");
            if (socket == s) setState(State.CONNECTED, ErrorState.NO_ERROR);
        } catch (IOException | RuntimeException e) {
            log("establishing IKE_SA failed: " + e);
            s.close();
            if (socket == s) {
                socket = null;
                setState(State.DISABLED, ErrorState.UNREACHABLE);
            }
        }
    }

    public void disconnect() {
        DatagramSocket s = socket;
        socket = null;
        setState(State.DISCONNECTING, ErrorState.NO_ERROR);
        if (s != null) s.close();
        log("IKE_SA deleted");
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void setState(State state, ErrorState errorState) {
        this.errorState = errorState;
        this.state = state;
        // Listeners run on the caller's thread, the ikev2-sa thread for establish; strongSwan's
        // service posts each change to the main thread first.
        for (StateListener listener : listeners) listener.onStateChanged();
    }

    private void log(String line) {
        try (FileWriter writer = new FileWriter(new File(getFilesDir(), "charon.log"), true)) {
            writer.write(line + "\n");
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
