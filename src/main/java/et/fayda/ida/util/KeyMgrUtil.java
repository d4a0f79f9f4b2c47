/*
 * The folder comes from getKeysDirPath and the file name from the alias, so callers pass one into
 * the other. Each call opens and decrypts the file anew.
 */
package et.fayda.ida.util;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * Loads partner keys from PKCS12 files named {@code <alias>.p12} in the folder of ida.keys.dir,
 * opened with ida.keys.password.
 */
public class KeyMgrUtil {

    @Autowired
    private Environment env;

    public String getKeysDirPath() {
        return env.getRequiredProperty("ida.keys.dir");
    }

    /**
     * Returns null when the file is missing or holds no private key under the alias.
     */
    public KeyStore.PrivateKeyEntry getKeyEntry(String dirPath, String alias) throws Exception {
        Path file = Path.of(dirPath, alias + ".p12");
        if (!Files.exists(file)) {
            return null;
        }
        // The password is read only once the file is known to exist, so a missing file gives null
        // even when ida.keys.password is unset.
        char[] password = env.getRequiredProperty("ida.keys.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            // A wrong password makes load throw instead of returning null.
            keyStore.load(in, password);
        }
        // This is false when the alias is absent or names only a certificate. IdaJobsTest relies
        // on this with a copy named other.p12.
        if (!keyStore.isKeyEntry(alias)) {
            return null;
        }
        // The store password also opens the entry, as keytool's PKCS12 files use one password for
        // both.
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
    }
}
