// Stand-in for the OpenVPN engine's profile manager: profiles by UUID in memory; the list of saved
// UUIDs goes to the app's preferences. The engine starts only profiles registered here.
package com.rentenix.openvpn.core;

import android.content.Context;

import com.rentenix.openvpn.VpnProfile;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnManager {
    private static VpnManager instance;
    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static synchronized VpnManager getInstance(Context context) {
        if (instance == null) instance = new VpnManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfileList(Context context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Memory only here; the engine also writes the profile to a file.
        profiles.put(profile.getUUIDString(), profile);
    }

    VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
