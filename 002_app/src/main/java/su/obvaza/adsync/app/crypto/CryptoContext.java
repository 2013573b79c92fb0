/*
 * Produces EC key pairs and derives an ECDH shared secret that is handed to the storage, from
 * which extractKey() later reads it back; a secret must be created before it can be extracted.
 */
package su.obvaza.adsync.app.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoContext {
    private static final Logger log = LoggerFactory.getLogger(CryptoContext.class);

    private final CrossPlatformStorage store;

    public CryptoContext(CrossPlatformStorage store) {
        this.store = store;
    }

    @SneakyThrows
    public void createSharedSecret(PrivateKey selfPrivateKey, PublicKey externalPublicKey) {
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "BC");
        keyAgreement.init(selfPrivateKey);
        keyAgreement.doPhase(externalPublicKey, true);

        byte[] sharedSecret = keyAgreement.generateSecret();
        // The raw agreement bytes are stored unchanged and replace any key saved earlier.
        SecretKey secret = new SecretKeySpec(sharedSecret, 0, sharedSecret.length, "EC");

        store.save(secret);
    }

    @SneakyThrows
    public KeyPair generateKeyPair() {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
        // 256-bit key size; the provider picks matching curve parameters.
        keyPairGenerator.initialize(256);
        return keyPairGenerator.generateKeyPair();
    }

    public SecretKey extractKey() {
        return store.get();
    }
}
