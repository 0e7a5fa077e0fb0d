/*
 * Parses an X.509 certificate from bytes, and adds a certificate to the LocalCertificateStore key
 * store before refreshing CertificateManager.
 */
package com.rentenix.ikev2;

import com.rentenix.ikev2.logic.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertUtil {

    /**
     * Returns null when the bytes do not parse as a certificate.
     */
    public static X509Certificate parseCertificate(byte[] certData) {
        try (ByteArrayInputStream is = new ByteArrayInputStream(certData)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(is);
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean installCertificate(X509Certificate certificate) {
        try {
            // KeyStore.getInstance resolves this type among the registered security providers, one
            // of which Ikev2Factory adds when it loads.
            KeyStore keyStore = KeyStore.getInstance("LocalCertificateStore");
            keyStore.load(null, null);
            keyStore.setCertificateEntry(null, certificate);
            // The refresh runs only after the entry is stored; an exception from either step makes
            // the method return false.
            CertificateManager.getInstance().refresh();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
