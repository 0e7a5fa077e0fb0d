// Stand-in for the OpenVPN engine's connection entry: one remote server of a profile.
package com.rentenix.openvpn.core;

public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    /** Seconds the engine waits for the server to answer. */
    public int mConnectTimeout;
}
