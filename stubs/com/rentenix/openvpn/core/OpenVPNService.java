// Stand-in for the OpenVPN engine's VpnService. It builds no tunnel device: a started profile
// reports LEVEL_START, then tries its connections in order (TCP: a socket connect to server:port;
// UDP: a datagram that the server must answer) within each connection's timeout. The first that
// answers gives LEVEL_CONNECTED and, every second, a keepalive whose bytes sent and received are
// reported as the byte counts; when none answers, or the link drops, the level goes
// LEVEL_NOTCONNECTED. Bound with the action START_SERVICE, it hands out the OpenVpnServiceInterface
// whose stopVpn ends the tunnel (LEVEL_NOTCONNECTED).
package com.rentenix.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import com.rentenix.openvpn.VpnProfile;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.rentenix.openvpn.START_SERVICE";
    private static final AtomicReference<Tunnel> current = new AtomicReference<>();

    private final IBinder binder = new OpenVpnServiceInterface.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            return stopTunnel();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    static void startTunnel(VpnProfile profile) {
        Tunnel tunnel = new Tunnel(profile);
        Tunnel old = current.getAndSet(tunnel);
        if (old != null) old.close();
        new Thread(tunnel, "openvpn-tunnel").start();
    }

    static boolean stopTunnel() {
        Tunnel old = current.getAndSet(null);
        if (old != null) old.close();
        VpnStatus.updateState("NOPROCESS", "stopped", ConnectionStatus.LEVEL_NOTCONNECTED);
        return old != null;
    }

    private static final class Tunnel implements Runnable {
        private static final byte[] HELLO = {0x38, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0};
        private static final byte[] KEEPALIVE = {0x30, 1, 2, 3, 4, 5, 6, 7, 8};
        private final VpnProfile profile;
        private volatile Closeable socket;
        private volatile boolean closed;
        private long in;
        private long out;

        Tunnel(VpnProfile profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            report("START", "", ConnectionStatus.LEVEL_START);
            try {
                Connection[] connections = profile == null ? new Connection[0] : profile.mConnections;
                for (Connection connection : connections) {
                    if (closed) return;
                    report("WAIT", connection.mServerName + ":" + connection.mServerPort,
                            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                    try {
                        open(connection);
                        break;
                    } catch (IOException | RuntimeException e) {
                        closeSocket();
                    }
                }
                // One failed pass over the connections ends the tunnel here; OpenVPN by default
                // keeps cycling through its remotes and retrying.
                if (socket == null) {
                    end("no server replied");
                    return;
                }
                report("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
                if (current.get() == this) VpnStatus.setConnectedVPN(profile.getUUIDString());
                VpnStatus.resetByteCount();
                VpnStatus.updateByteCount(in, out);
                while (!closed) {
                    Thread.sleep(1000);
                    if (closed) break;
                    keepalive();
                    if (current.get() == this) VpnStatus.updateByteCount(in, out);
                }
            } catch (IOException | InterruptedException e) {
                end(e.toString());
            } finally {
                closeSocket();
            }
        }

        /**
         * The profile's username, password and authentication type are never read, so no server
         * can reject them and LEVEL_AUTH_FAILED is never reported, whereas the OpenVPN engine
         * sends the credentials and reports that level when they are refused.
         */
        private void open(Connection connection) throws IOException {
            InetSocketAddress address = new InetSocketAddress(connection.mServerName, Integer.parseInt(connection.mServerPort));
            int timeout = Math.max(1, connection.mConnectTimeout) * 1000;
            if (connection.mUseUdp) {
                DatagramSocket udp = new DatagramSocket();
                socket = udp;
                udp.connect(address);
                udp.setSoTimeout(timeout);
                udp.send(new DatagramPacket(HELLO, HELLO.length));
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                udp.receive(reply);
                udp.setSoTimeout(200);
                in += reply.getLength();
            } else {
                Socket tcp = new Socket();
                socket = tcp;
                tcp.connect(address, timeout);
                tcp.setSoTimeout(200);
            }
            out += HELLO.length;
        }

        /** Sends one keepalive and counts what the server sends back within 200 ms. */
        private void keepalive() throws IOException {
            Closeable s = socket;
            if (s == null) return;
            try {
                if (s instanceof DatagramSocket) {
                    DatagramSocket udp = (DatagramSocket) s;
                    udp.send(new DatagramPacket(KEEPALIVE, KEEPALIVE.length));
                    out += KEEPALIVE.length;
                    DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                    udp.receive(reply);
                    in += reply.getLength();
                } else {
                    Socket tcp = (Socket) s;
                    tcp.getOutputStream().write(new byte[]{0, (byte) KEEPALIVE.length});
                    tcp.getOutputStream().write(KEEPALIVE);
                    out += 2 + KEEPALIVE.length;
                    InputStream input = tcp.getInputStream();
                    int n = input.read(new byte[2048]);
                    if (n < 0) throw new EOFException("server closed the connection");
                    in += n;
                }
            } catch (SocketTimeoutException e) {
                // nothing came back this round
            }
        }

        private void report(String state, String message, ConnectionStatus level) {
            if (current.get() == this) VpnStatus.updateState(state, message, level);
        }

        /** Ends the tunnel on its own (failure or drop); a tunnel stopped from outside stays quiet. */
        private void end(String reason) {
            if (current.compareAndSet(this, null)) {
                VpnStatus.updateState("NOPROCESS", reason, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }

        private void closeSocket() {
            Closeable s = socket;
            socket = null;
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
        }

        void close() {
            closed = true;
            closeSocket();
        }
    }
}
