/*
 * Keeps no state, and each call builds a fresh JsonWebSignature, so one instance can serve any
 * number of callers.
 */
package et.fayda.ida.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

public class SignatureUtil {

    /**
     * Signs data as an RS256 JWS whose payload is detached (header..signature) and whose x5c
     * header carries the signer's certificate.
     */
    public String sign(String data, PrivateKey privateKey, X509Certificate certificate) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(data);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setCertificateChainHeaderValue(certificate);
        jws.setKey(privateKey);
        // The payload part is left empty, so the receiver must put back the exact same body before
        // verifying, as IdaStub's checkCaller does. Any change to the body, even in whitespace,
        // breaks the check.
        return jws.getDetachedContentCompactSerialization();
    }
}
