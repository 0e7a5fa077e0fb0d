// Stand-in for the VPN servers the stub backend lists: on 127.0.0.1, 127.0.0.2 and 127.0.0.3 a TCP
// listener on 18443 that accepts (OpenVPN over TCP), and UDP listeners on 18443 (OpenVPN) and 18500
// (IKEv2) that answer each datagram with its own bytes. 127.0.0.9 gets none (a server that fails).
package stubserver

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class StubVpnEndpoints(private val hosts: List<String> = HOSTS) {
    private val open = CopyOnWriteArrayList<Closeable>()

    fun start() {
        for (host in hosts) {
            val address = InetAddress.getByName(host)
            val tcp = ServerSocket().apply { bind(InetSocketAddress(address, OPENVPN_PORT)) }
            open.add(tcp)
            daemon("stub-vpn-tcp-$host") { accept(tcp) }
            for (port in intArrayOf(OPENVPN_PORT, IKEV2_PORT)) {
                val udp = DatagramSocket(InetSocketAddress(address, port))
                open.add(udp)
                daemon("stub-vpn-udp-$host:$port") { answer(udp) }
            }
        }
    }

    fun stop() {
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    /** Accepts each client and holds the connection until the client closes it. */
    private fun accept(server: ServerSocket) {
        while (!server.isClosed) {
            val client: Socket = runCatching { server.accept() }.getOrNull() ?: return
            open.add(client)
            daemon("stub-vpn-tcp-client") {
                // Every byte read is dropped and nothing is ever sent back, unlike an OpenVPN
                // server, which answers the client's handshake.
                client.use { runCatching { while (it.getInputStream().read() >= 0) Unit } }
                open.remove(client)
            }
        }
    }

    /** Sends every datagram back to its sender. */
    private fun answer(socket: DatagramSocket) {
        val buffer = ByteArray(65535)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.getOrNull() ?: return
            runCatching { socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress)) }
        }
    }

    private fun daemon(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true }.start()

    companion object {
        const val OPENVPN_PORT = 18443
        const val IKEV2_PORT = 18500
        val HOSTS = listOf("127.0.0.1", "127.0.0.2", "127.0.0.3")
    }
}
