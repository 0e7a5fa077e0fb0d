// Stand-in for the strongSwan engine's KeyStore "LocalCertificateStore": certificate entries only,
// kept by LocalCertificateStore (the alias given to setCertificateEntry is not used; the store
// names each certificate itself).
package com.rentenix.ikev2.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private final LocalCertificateStore store = new LocalCertificateStore();

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return store.getCertificate(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return store.getCreationDate(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("certificates only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (!store.addCertificate(cert)) throw new KeyStoreException("certificate not stored");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        store.deleteCertificate(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(store.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return store.containsAlias(alias);
    }

    @Override
    public int engineSize() {
        return store.aliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return store.containsAlias(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        String alias = store.getCertificateAlias(cert);
        return store.containsAlias(alias) ? alias : null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("entries are stored as they are set");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) throw new IllegalArgumentException("loads from its own files only");
    }
}
