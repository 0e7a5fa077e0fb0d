// Stand-in for the OpenVPN engine's launcher: starts the tunnel of a profile registered with
// VpnManager (an unregistered profile fails like a server that does not answer).
package com.rentenix.openvpn.core;

import android.content.Context;

import com.rentenix.openvpn.VpnProfile;

public class VpnStarter {
    public static void startVpn(VpnProfile profile, Context context) {
        OpenVPNService.startTunnel(VpnManager.getInstance(context).get(profile.getUUIDString()));
    }
}
