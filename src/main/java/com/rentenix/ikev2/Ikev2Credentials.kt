package com.rentenix.ikev2

import com.rentenix.vpncore.VpnSdk
import java.security.cert.X509Certificate

object Ikev2Credentials {
    @JvmStatic
    var username: String? = null
    @JvmStatic
    var password: String? = null
    @JvmStatic
    var identity: String? = null

    /**
     * Holds a parsed certificate only while the SDK is not initialized; installing it clears it.
     */
    private var certificate: X509Certificate? = null

    /**
     * Parses the certificate and installs it, or keeps it until the SDK is initialized.
     */
    @JvmStatic
    fun importCertificate(cert: String) {
        // Parsing happens first, so malformed input stops here (parseCertificate prints why)
        // whether or not the SDK is ready.
        val x509Certificate: X509Certificate = CertUtil.parseCertificate(cert.toByteArray()) ?: return
        if (!VpnSdk.isInitialized) {
            // A later import before initialization replaces this one; only the last is kept.
            certificate = x509Certificate
            return
        }
        CertUtil.installCertificate(x509Certificate)
    }


    /**
     * Installs the certificate kept back by importCertificate, then forgets it.
     */
    @JvmStatic
    fun clearCertificate() {
        // Does nothing when no certificate is pending, so repeated calls are harmless.
        certificate?.let {
            CertUtil.installCertificate(it)
            certificate = null
        }
    }
}
