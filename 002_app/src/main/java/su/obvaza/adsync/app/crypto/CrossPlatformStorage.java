/*
 * Keeps one secret key in a password-protected BKS keystore file under a single fixed alias.
 * open() either creates and writes an empty keystore or loads the existing one, and the instance
 * then holds the in-memory keystore, its file and the password. save() replaces the entry and
 * rewrites the whole file; get() reads the entry back from memory. The same password protects both
 * the file and the entry.
 */
package su.obvaza.adsync.app.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class CrossPlatformStorage {
    private static final Logger log = LoggerFactory.getLogger(CrossPlatformStorage.class);

    private final KeyStore keyStore;
    private final File keyStoreFile;
    private final char[] password;
    private static final String ALIAS = "AD_SYNC";

    /**
     * Checked exceptions from the file and keystore calls propagate unchecked via SneakyThrows.
     */
    @SneakyThrows
    public static CrossPlatformStorage open(Path keyStorePath, String keyStorePassword) {
        File keyStoreFile = keyStorePath.toFile();
        char[] password = keyStorePassword.toCharArray();

        KeyStore keyStore;
        if (!keyStoreFile.exists()) {
            log.info("Key storage doe not exist");
            keyStore = KeyStore.getInstance("BKS", "BC");
            // Loading from a null stream initializes an empty keystore, which must happen before
            // it can be stored.
            keyStore.load(null, null);
            try(
                    FileOutputStream fos = new FileOutputStream(keyStoreFile);
            ) {
                keyStore.store(fos, password);
            }
            log.info("New key storage created");
        } else {
            keyStore = KeyStore.getInstance("BKS", "BC");
            try (
                    FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)
            ) {
                keyStore.load(keyStoreStream, password);
            }
            log.info("Key storage loaded");
        }

        return new CrossPlatformStorage(keyStore, keyStoreFile, password);
    }

    @SneakyThrows
    public void save(SecretKey secret) {
        KeyStore.SecretKeyEntry secretKey = new KeyStore.SecretKeyEntry(secret);

        KeyStore.ProtectionParameter passwordProtection
                = new KeyStore.PasswordProtection(password);

        // Writing under the same alias replaces any earlier key, so only the latest secret is
        // kept, and the file is rewritten right after so disk matches memory.
        this.keyStore.setEntry(ALIAS, secretKey, passwordProtection);
        try(FileOutputStream fos = new FileOutputStream(keyStoreFile)) {
            keyStore.store(fos, password);
        }
        log.info("Secret is safe");
    }

    @SneakyThrows
    public SecretKey get() {
        KeyStore.ProtectionParameter passwordProtection
                = new KeyStore.PasswordProtection(password);

        // Unwraps the entry with the same password that save() used to protect it.
        KeyStore.SecretKeyEntry secretKey = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, passwordProtection);

        return secretKey.getSecretKey();
    }
}
