/*
 * Turns a nonce into a proof by AES-GCM encrypting it with the secret key's bytes and a fixed IV.
 */
package su.obvaza.adsync.app.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class ProofCalculator {
    private static final int GCM_TAG_LENGTH = 16;
    private static final byte[] FIXED_IV = new byte[12];
    private static final GCMParameterSpec IV = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, FIXED_IV);

    private final SecretKey secretKey;

    public ProofCalculator(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    @SneakyThrows
    public byte[] calculate(byte[] nonce) {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getEncoded(), "AES"), IV);
        return cipher.doFinal(nonce);
    }
}
