/*
 * Carries an encrypted request as four strings: the identity ciphertext, the session key sealed
 * with the receiver's RSA key, the request HMAC, and the thumbprint naming the receiver's
 * certificate. IdaStub reads such values as URL-safe Base64. It refuses the request unless the
 * HMAC, decrypted with the session key, equals a fresh digest of the identity.
 */
package et.fayda.ida.dto.response;

public class EncryptionResponseDto {

    private String encryptedIdentity;
    private String encryptedSessionKey;
    private String requestHMAC;
    private String thumbprint;

    public String getEncryptedIdentity() {
        return encryptedIdentity;
    }

    public void setEncryptedIdentity(String encryptedIdentity) {
        this.encryptedIdentity = encryptedIdentity;
    }

    public String getEncryptedSessionKey() {
        return encryptedSessionKey;
    }

    public void setEncryptedSessionKey(String encryptedSessionKey) {
        this.encryptedSessionKey = encryptedSessionKey;
    }

    public String getRequestHMAC() {
        return requestHMAC;
    }

    public void setRequestHMAC(String requestHMAC) {
        this.requestHMAC = requestHMAC;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }
}
