/*
 * STAND-IN, not the real content server. The server that commands the players is not rebuilt
 * here; this plain stand-in serves only what the player's code calls, so that the player's jobs run:
 * device registration over REST (POST /ads/api/registration) and the RSocket-over-WebSocket
 * exchange channel that authenticates a device and pushes one content folder to it (SyncSession).
 * It keeps everything in memory and has no licence limit of its own.
 */
package stub.contentserver;

import io.rsocket.core.RSocketServer;
import io.rsocket.core.Resume;
import io.rsocket.transport.netty.server.CloseableChannel;
import io.rsocket.transport.netty.server.WebsocketServerTransport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class ContentServerStub implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ContentServerStub.class);

    /** Each registered device id and the ECDH secret shared with it. */
    private final Map<String, byte[]> secrets = new ConcurrentHashMap<>();
    private final KeyPair keyPair;
    private final HttpServer restServer;
    private final CloseableChannel syncServer;

    /**
     * Usage: ContentServerStub contentDir [restPort (8024)] [syncPort (7000)]
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ContentServerStub contentDir [restPort] [syncPort]");
            System.exit(2);
        }
        int restPort = args.length > 1 ? Integer.parseInt(args[1]) : 8024;
        int syncPort = args.length > 2 ? Integer.parseInt(args[2]) : 7000;
        ContentServerStub stub = new ContentServerStub(Path.of(args[0]), restPort, syncPort, Duration.ofSeconds(10));
        log.info("Content server stand-in: registration on port {}, sync on port {}, content {}",
                stub.restPort(), stub.syncPort(), Path.of(args[0]).toAbsolutePath());
        stub.syncServer.onClose().block();
    }

    /**
     * Port 0 picks a free port. Content is synced on each verified connection and again every
     * syncPeriod.
     */
    public ContentServerStub(Path contentDir, int restPort, int syncPort, Duration syncPeriod)
            throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();

        restServer = HttpServer.create(new InetSocketAddress(restPort), 0);
        restServer.createContext("/ads/api/registration", this::register);
        restServer.start();

        syncServer = RSocketServer
                .create((setup, sendingSocket) -> Mono.just(new SyncSession(
                        setup.getDataUtf8(), secrets::get, sendingSocket, contentDir, syncPeriod)))
                .resume(new Resume())
                .bindNow(WebsocketServerTransport.create(syncPort)
                        .webSocketSpec(spec -> spec.maxFramePayloadLength(16 * 1024 * 1024 - 1)));
    }

    /**
     * A device without an id, or with one this server does not know, gets a new id; a known id is
     * answered 409 and keeps its secret.
     */
    private void register(HttpExchange exchange) throws IOException {
        try (exchange) {
            Properties request = new Properties();
            request.load(new StringReader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String id = request.getProperty("id");
            if (!"POST".equals(exchange.getRequestMethod()) || request.getProperty("publicKey") == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (id != null && secrets.containsKey(id)) {
                log.info("Device {} is already registered", id);
                exchange.sendResponseHeaders(409, -1);
                return;
            }

            byte[] secret;
            try {
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(keyPair.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                        Base64.getDecoder().decode(request.getProperty("publicKey")))), true);
                secret = agreement.generateSecret();
            } catch (GeneralSecurityException | IllegalArgumentException ex) {
                log.warn("Unusable device key: {}", ex.toString());
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String newId = UUID.randomUUID().toString();
            secrets.put(newId, secret);
            log.info("Registered device {} '{}' ({})", newId, request.getProperty("name"), request.getProperty("type"));

            Properties answer = new Properties();
            answer.setProperty("id", newId);
            answer.setProperty("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            StringWriter body = new StringWriter();
            answer.store(body, null);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    public int restPort() {
        return restServer.getAddress().getPort();
    }

    public int syncPort() {
        return syncServer.address().getPort();
    }

    @Override
    public void close() {
        restServer.stop(0);
        syncServer.dispose();
    }
}
