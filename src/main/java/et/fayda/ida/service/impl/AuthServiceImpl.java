/*
 * getSignature has KeyMgrUtil open the keystore of that alias under ida.keys.dir, then hands the
 * private key and certificate to SignatureUtil. Nothing is cached, so each signature reads and
 * decrypts the keystore file again.
 */
package et.fayda.ida.service.impl;

import et.fayda.ida.service.AuthService;
import et.fayda.ida.util.KeyMgrUtil;
import et.fayda.ida.util.SignatureUtil;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * Signs request bodies with the partner key stored under the alias mosip.partner.id.
 */
public class AuthServiceImpl implements AuthService {

    @Autowired
    private Environment env;

    @Autowired
    private KeyMgrUtil keyMgrUtil;

    @Autowired
    private SignatureUtil signatureUtil;

    @Override
    public String getSignature(String data) throws Exception {
        // Throws IllegalStateException when mosip.partner.id is unset.
        String alias = env.getRequiredProperty("mosip.partner.id");
        KeyStore.PrivateKeyEntry entry = keyMgrUtil.getKeyEntry(keyMgrUtil.getKeysDirPath(), alias);
        // Null covers both a missing file and a file without a key under the alias. Failing here
        // keeps a null key out of the signer.
        if (entry == null) {
            throw new IllegalStateException("No partner key found for alias " + alias);
        }
        // The certificate goes into the x5c header so the receiver can check the signature with
        // it.
        return signatureUtil.sign(data, entry.getPrivateKey(), (X509Certificate) entry.getCertificate());
    }

    /**
     * Drops the BEGIN/END CERTIFICATE lines and all whitespace of a PEM certificate, leaving its
     * Base64 body.
     */
    public static String trimBeginEnd(String pem) {
        return pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
    }
}
