// Stand-in for the strongSwan engine's profile: the fields Ikev2 sets, and the server and port
// VpnStateService connects to.
package com.rentenix.ikev2.data;

public class VpnProfile {
    private int id;
    private int flags;
    private VpnType vpnType;
    private String username;
    private String password;
    private String identity;
    private String name;
    private String server;
    private int port;

    public void setId(int id) {
        this.id = id;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
