/*
 * Holds the encryption steps for a request. genSecKey makes a fresh 256-bit AES session key,
 * symmetricEncrypt seals data under it, and asymmetricEncrypt wraps that key with the receiver's
 * RSA public key. The algorithms come from properties, and one SecureRandom is shared by all
 * instances.
 */
package et.fayda.ida.helper;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.springframework.beans.factory.annotation.Value;

public class CryptoUtility {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * These values are resolved when Spring creates the bean, and an unset property stops startup.
     */
    @Value("${encryption.symmetric.algorithm}")
    private String symmetricAlgorithm;

    @Value("${encryption.asymmetric.algorithm}")
    private String asymmetricAlgorithm;

    @Value("${hash.algorithm}")
    private String hashAlgorithm;

    @Value("${mgf1.algorithm}")
    private String mgf1Algorithm;

    public SecretKey genSecKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        return generator.generateKey();
    }

    /**
     * AES-GCM with a 128-bit tag; the output is the ciphertext with its tag, followed by the
     * random nonce (one cipher block long).
     */
    public byte[] symmetricEncrypt(byte[] data, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(symmetricAlgorithm);
        // The nonce is one cipher block long, which is 16 bytes for AES. IdaStub cuts exactly that
        // many bytes from the end when it decrypts.
        byte[] nonce = new byte[cipher.getBlockSize()];
        RANDOM.nextBytes(nonce);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(data);
        // For example, with AES/GCM, 100 bytes of data give 116 bytes from doFinal (a 16-byte tag
        // added) plus the 16-byte nonce, 132 bytes in all.
        byte[] out = new byte[encrypted.length + nonce.length];
        System.arraycopy(encrypted, 0, out, 0, encrypted.length);
        System.arraycopy(nonce, 0, out, encrypted.length, nonce.length);
        return out;
    }

    /**
     * RSA-OAEP with the configured digest and MGF1 over SHA-256.
     */
    public byte[] asymmetricEncrypt(byte[] data, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(asymmetricAlgorithm);
        // MGF1 uses SHA-256 whatever hash.algorithm says, so only a SHA-256 digest matches
        // IdaStub, which decrypts with SHA-256 for both.
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(hashAlgorithm, mgf1Algorithm,
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // With a 2048-bit key and a SHA-256 digest, OAEP takes at most 256 - 2*32 - 2 = 190 bytes,
        // which leaves room for a 32-byte AES key.
        return cipher.doFinal(data);
    }
}
