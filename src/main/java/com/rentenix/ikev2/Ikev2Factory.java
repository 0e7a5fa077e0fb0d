/*
 * Registers through AutoService as the VpnFactory for the IKEv2 type and builds a new Ikev2 on
 * each create() call.
 */
package com.rentenix.ikev2;

import android.content.Context;

import com.rentenix.ikev2.security.LocalCertificateKeyStoreProvider;
import com.google.auto.service.AutoService;

import java.security.Security;

import core.ContextHolder;
import factory.VpnFactory;
import types.VpnType;

@AutoService(VpnFactory.class)
public class Ikev2Factory implements VpnFactory<Ikev2> {

    static {
        // Runs once, when the class loads; a missing native library fails class initialization
        // with UnsatisfiedLinkError.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
        System.loadLibrary("androidbridge");
    }

    @Override
    public void initialize(Context context) {
        // Keeps the application context rather than the caller's, and clears any stored
        // certificate.
        ContextHolder.init(context.getApplicationContext());
        Ikev2Credentials.clearCertificate();
    }

    @Override
    public Ikev2 create() {
        return new Ikev2();
    }

    @Override
    public VpnType getType() {
        return Ikev2.TYPE;
    }
}
