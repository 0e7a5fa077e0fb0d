// Stand-in for the strongSwan engine's security provider: registers the KeyStore type
// "LocalCertificateStore" (LocalCertificateKeyStoreSpi).
package com.rentenix.ikev2.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore for local certificates");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
