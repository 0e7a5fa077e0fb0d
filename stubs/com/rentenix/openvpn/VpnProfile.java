// Stand-in for the OpenVPN engine's profile: the fields OpenVpn, ProfileLoader and VpnUtil set,
// and the UUID the engine's profile manager keys it by.
package com.rentenix.openvpn;

import com.rentenix.openvpn.core.Connection;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public int mAuthenticationType;
    public Connection[] mConnections = new Connection[0];
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
