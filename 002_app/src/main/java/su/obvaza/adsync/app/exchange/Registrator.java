package su.obvaza.adsync.app.exchange;

import io.jbock.util.Either;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.service.DeviceType;
import su.obvaza.adsync.app.utils.KeyBase64Util;

/**
 * Registers the device on the content server: POST http://host:port{apiPath}/registration with a
 * key=value body (id when known, name, type, publicKey). 200 answers id and publicKey, 409 means the
 * id is already registered and 403 that the server's licence limit is reached. On success the ECDH
 * shared secret is stored through the crypto context.
 */
@RequiredArgsConstructor
public class Registrator {
    private static final Logger log = LoggerFactory.getLogger(Registrator.class);

    private final CryptoContext cryptoContext;

    public Either<RegistrationError, String> registration(String id, String host, int port, String apiPath,
                                                          String name, DeviceType type) {
        // Each call makes a fresh key pair, whatever the outcome. Its public half goes to the
        // server, and its private half later yields the shared secret.
        KeyPair keyPair = cryptoContext.generateKeyPair();

        Properties request = new Properties();
        // A first registration sends no id, and the server then assigns one.
        if (id != null) {
            request.setProperty("id", id);
        }
        request.setProperty("name", name);
        request.setProperty("type", type.name());
        request.setProperty("publicKey", KeyBase64Util.wrapKey(keyPair.getPublic()));

        Properties answer = new Properties();
        try {
            StringWriter body = new StringWriter();
            // Properties.store writes the body as key=value lines, the same form the 200 answer is
            // read back in.
            request.store(body, null);
            // A new client is built per call, with a 5-second connect timeout and a 10-second
            // request timeout.
            HttpResponse<String> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build()
                    .send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + apiPath + "/registration"))
                                    .timeout(Duration.ofSeconds(10))
                                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                                    .build(),
                            HttpResponse.BodyHandlers.ofString());
            log.info("Registration answer {}", response.statusCode());
            // Only 200 goes on to parsing. Every status that is not mapped, such as 500, counts as
            // no access.
            switch (response.statusCode()) {
                case 200 -> answer.load(new StringReader(response.body()));
                case 409 -> {
                    return Either.left(new RegistrationError.AlreadyExistError());
                }
                case 403 -> {
                    return Either.left(new RegistrationError.LicenceRestrict());
                }
                default -> {
                    return Either.left(new RegistrationError.ServerAccessError());
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            log.warn("Server {}:{} is not available: {}", host, port, ex.toString());
            return Either.left(new RegistrationError.ServerAccessError());
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets the caller's thread still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return Either.left(new RegistrationError.ServerAccessError());
        }

        String deviceId = answer.getProperty("id");
        String serverKey = answer.getProperty("publicKey");
        // A 200 answer that lacks either key cannot complete the exchange, so it is also treated
        // as an access error.
        if (deviceId == null || serverKey == null) {
            return Either.left(new RegistrationError.ServerAccessError());
        }
        // The shared secret is derived from this call's private key and the server's key before
        // the id is returned. A server key that cannot be unwrapped leaves the secret unset and
        // returns SecretExchangeError.
        return KeyBase64Util.unwrapKey(serverKey).fold(
                unparsable -> Either.left(new RegistrationError.SecretExchangeError()),
                publicKey -> {
                    cryptoContext.createSharedSecret(keyPair.getPrivate(), publicKey);
                    return Either.right(deviceId);
                });
    }

    /**
     * Callers tell failures apart by the error's class. None of the four classes carries data.
     */
    public interface RegistrationError {
        /** The server is not reachable or gave no usable answer. */
        class ServerAccessError implements RegistrationError {
        }

        /** The server's public key cannot be used. */
        class SecretExchangeError implements RegistrationError {
        }

        /** The server already has this device id. */
        class AlreadyExistError implements RegistrationError {
        }

        /** The server refuses: its licence limit is reached. */
        class LicenceRestrict implements RegistrationError {
        }
    }
}
