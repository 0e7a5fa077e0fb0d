package com.rentenix.openvpn;

import android.content.Context;

import com.google.auto.service.AutoService;
import com.rentenix.openvpn.core.VpnManager;

import factory.VpnFactory;
import types.VpnType;

/**
 * Registered as a VpnFactory service so ServiceLoader can find it without a direct reference.
 */
@AutoService(VpnFactory.class)
public class OpenVpnFactory implements VpnFactory<OpenVpn> {

    @Override
    public void initialize(Context context) {
        // The core keeps its profiles in a manager bound to the application context.
        VpnManager.getInstance(context.getApplicationContext());
    }

    @Override
    public OpenVpn create() {
        // Returns a new OpenVpn on each call.
        return new OpenVpn();
    }

    @Override
    public VpnType getType() {
        return OpenVpn.TYPE;
    }
}
