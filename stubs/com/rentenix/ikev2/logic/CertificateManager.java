// Stand-in for the strongSwan engine's CA certificate manager: the certificates the engine trusts,
// reloaded by refresh() from the KeyStore "LocalCertificateStore".
package com.rentenix.ikev2.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CertificateManager {
    private static final CertificateManager instance = new CertificateManager();
    private volatile List<Certificate> certificates = Collections.emptyList();

    public static CertificateManager getInstance() {
        return instance;
    }

    public void refresh() throws Exception {
        // Local certificates only; strongSwan also loads Android's system CAs.
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        List<Certificate> loaded = new ArrayList<>();
        for (String alias : Collections.list(store.aliases())) loaded.add(store.getCertificate(alias));
        certificates = loaded;
    }
}
