/*
 * Converts public keys to and from Base64 text. wrapKey encodes the key's encoded bytes, and
 * unwrapKey decodes such text back into an EC public key through the BC provider. Provider lookup
 * and key-spec failures are logged and reported as an UnparsableKey.
 */
package su.obvaza.adsync.app.utils;

import io.jbock.util.Either;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeyBase64Util {
    private static final Logger log = LoggerFactory.getLogger(KeyBase64Util.class);

    /**
     * For EC keys getEncoded returns the X.509 form that unwrapKey parses, so the two methods
     * round-trip.
     */
    public static String wrapKey(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public static Either<UnparsableKey, PublicKey> unwrapKey(String base64PublicKey) {
        try {
            // Декодируем строку Base64 в массив байтов
            byte[] keyBytes = Base64.getDecoder().decode(base64PublicKey);

            // Создаем спецификацию для открытого ключа
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

            // Получаем фабрику ключей для алгоритма EC
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");

            // Генерируем открытый ключ
            return Either.right(keyFactory.generatePublic(keySpec));

        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            log.error("The required algorithm was not found. There's something wrong with the crypto provider. It should have been included. Contact the developer company.");
        } catch (InvalidKeySpecException ex) {
            log.error("The server returned a key with unexpected specifications. Check that the server version supports your player.");
        }
        // Reached only after one of the caught failures has been logged; the left value carries no
        // detail, so the log is the only record of which failure occurred.
        return Either.left(new UnparsableKey());
    }

    private KeyBase64Util() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Marker for a failed unwrap; it holds no fields.
     */
    public static class UnparsableKey {
    }
}
