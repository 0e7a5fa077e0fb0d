// Stand-in for the strongSwan engine's store of user-installed CA certificates: one DER file per
// certificate in "certificates" under the files dir of ContextHolder's context, aliased
// "local:" + the SHA-1 of the certificate.
package com.rentenix.ikev2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import core.ContextHolder;

public class LocalCertificateStore {
    private static final String ALIAS_PREFIX = "local:";

    private static File dir() {
        File dir = new File(ContextHolder.get().getFilesDir(), "certificates");
        dir.mkdirs();
        return dir;
    }

    private static File file(String alias) {
        if (alias == null || !alias.startsWith(ALIAS_PREFIX)) return null;
        return new File(dir(), alias.substring(ALIAS_PREFIX.length()));
    }

    public boolean addCertificate(Certificate cert) {
        String alias = getCertificateAlias(cert);
        if (alias == null) return false;
        try (FileOutputStream out = new FileOutputStream(file(alias))) {
            out.write(cert.getEncoded());
            return true;
        } catch (IOException | CertificateEncodingException e) {
            return false;
        }
    }

    public Certificate getCertificate(String alias) {
        File file = file(alias);
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException | CertificateException e) {
            return null;
        }
    }

    public boolean containsAlias(String alias) {
        File file = file(alias);
        return file != null && file.isFile();
    }

    public Date getCreationDate(String alias) {
        return containsAlias(alias) ? new Date(file(alias).lastModified()) : null;
    }

    public void deleteCertificate(String alias) {
        if (containsAlias(alias)) file(alias).delete();
    }

    public List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        String[] names = dir().list();
        if (names != null) for (String name : names) aliases.add(ALIAS_PREFIX + name);
        return aliases;
    }

    public String getCertificateAlias(Certificate cert) {
        try {
            StringBuilder hex = new StringBuilder(ALIAS_PREFIX);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            return null;
        }
    }
}
