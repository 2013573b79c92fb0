/*
 * Connects to a server over an RSocket websocket, proves the device's identity, and serves
 * server-initiated requests through the RouterMatcher's acceptor. connect() sends the device id as
 * setup payload, then handleConnection() runs a two-step challenge: an empty request on the init
 * route returns a nonce, and the ProofCalculator's answer goes to the verify route, whose first
 * reply byte decides acceptance. The returned future completes with that result, and the state
 * field tracks each stage. When a session closes, the close watcher disposes everything and
 * connects again to the remembered host and port.
 */
package su.obvaza.adsync.app.exchange;

import static su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState.ACTIVE;
import static su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState.CLOSED;
import static su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState.REFUSED;
import static su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState.REJECTED;
import static su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState.WAITING;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.core.RSocketConnector;
import io.rsocket.core.Resume;
import io.rsocket.frame.decoder.PayloadDecoder;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.transport.netty.client.WebsocketClientTransport;
import io.rsocket.util.DefaultPayload;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import su.obvaza.adsync.app.crypto.ProofCalculator;

public class CommunicationChannel {
    private static final Logger log = LoggerFactory.getLogger(CommunicationChannel.class);

    private static final String INIT_ROUTE = "channel.init";
    private static final String VERIFY_ROUTE = "channel.verify";
    private static final byte[] NO_PAYLOAD = new byte[0];
    private final Payload connectionPayload;
    private final ProofCalculator proofCalculator;
    private final RouterMatcher routerMatcher;
    private Disposable disposable;
    private volatile RSocket rSocket;
    private volatile Disposable closeWatcher;
    private String host;
    private int port;
    private AtomicReference<ConnectionState> state = new AtomicReference<>(CLOSED);

    public CommunicationChannel(String deviceId, ProofCalculator proofCalculator, RouterMatcher routerMatcher) {
        this.proofCalculator = proofCalculator;
        this.connectionPayload = DefaultPayload.create(deviceId.getBytes(StandardCharsets.UTF_8));
        this.routerMatcher = routerMatcher;
    }

    public CompletableFuture<Boolean> connect(String host, int port) {
        log.info("Preparing to connect to the server");

        // WAITING covers the span from here until authentication yields ACTIVE or REFUSED, or an
        // error sets REJECTED or CLOSED.
        state.set(WAITING);
        // Resumption keeps a session for 15 minutes, retrying up to 10 times with backoff from 10
        // s capped at 20 s; a fresh reconnect retries without practical limit from 1 s up to 10 s.
        // Keepalive pings every 10 s and gives up after 30 s without a reply.
        RSocketConnector connector = RSocketConnector
                .create()
                .resume(new Resume()
                        .sessionDuration(Duration.ofMinutes(15))
                        .retry(
                                Retry
                                        .backoff(10, Duration.ofSeconds(10))
                                        .maxBackoff(Duration.ofSeconds(20))
                                        .jitter(0.5)
                        )
                        .streamTimeout(Duration.ofSeconds(10))
                )
                .reconnect(Retry.backoff(Integer.MAX_VALUE, Duration.ofSeconds(1)).maxBackoff(Duration.ofSeconds(10)).jitter(0.5).filter(throwable -> {
                    // The filter accepts every error, so each failure is retried and only logged.
                    log.debug("Try reconnect");
                    return true;
                }))
                .acceptor(routerMatcher.acceptor())
                .keepAlive(Duration.ofSeconds(10), Duration.ofSeconds(30))
                .payloadDecoder(PayloadDecoder.ZERO_COPY)
                .setupPayload(this.connectionPayload)
                .metadataMimeType("message/x.rsocket.composite-metadata.v0")
                .dataMimeType(WellKnownMimeType.APPLICATION_OCTET_STREAM.getString());

        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Each attempt's RSocket goes through handleConnection; its authentication result
        // completes the future, and any error completes it exceptionally after setting the state.
        this.disposable = connector.connect(WebsocketClientTransport.create(host, port))
                .flatMap(this::handleConnection)
                .doOnError(e -> {
                    // An error whose message is exactly LIMIT_REACHED sets REJECTED; any other
                    // error means CLOSED.
                    if ("LIMIT_REACHED".equals(e.getMessage())) {
                        state.set(REJECTED);
                    } else {
                        state.set(CLOSED);
                    }
                    log.warn("Connection aborted: {}", e.getMessage());
                    log.debug("", e);
                })
                .subscribe(future::complete, future::completeExceptionally);

        // Remembered for forceDisposeConnection, which reconnects to the same endpoint.
        this.host = host;
        this.port = port;

        return future;
    }

    public void close() {
        // CLOSED is set first so the state reads closed while the resources are torn down.
        state.set(CLOSED);
        if (disposable != null) {
            disposable.dispose();
        }
        // The watcher goes first, so that closing the session on purpose does not reconnect it.
        if (closeWatcher != null) {
            closeWatcher.dispose();
        }
        if (rSocket != null) {
            rSocket.dispose();
        }
    }

    /**
     * Runs when the session's onClose terminates, by completing or erroring; it tears down the old
     * resources and starts a new connect whose returned future is discarded.
     */
    private void forceDisposeConnection() {
        log.info("Session closed. Reconnecting");

        close();
        connect(host, port);
    }

    private Mono<Boolean> handleConnection(RSocket rsocket) {
        this.rSocket = rsocket;
        // Watching onClose is what drives reconnection after the session ends; the subscription is
        // kept so close() can cancel it.
        this.closeWatcher = rsocket.onClose().doOnTerminate(this::forceDisposeConnection).subscribe();

        log.info("Connection detected");
        return authenticate(rsocket)
                .map(result -> {
                    if (Boolean.TRUE.equals(result)) {
                        state.set(ACTIVE);
                        log.info("Connection established");
                    } else {
                        state.set(REFUSED);
                        log.info("Connection refused");
                    }
                    return result;
                });
    }

    private Mono<Boolean> authenticate(RSocket rSocket) {
        log.info("Authorization on the server");
        Payload payload = null;
        try {
            // The reply to this empty init request is treated as the nonce.
            payload = createPayloadWithRoute(NO_PAYLOAD, routeMetadata(INIT_ROUTE));
            return rSocket.requestResponse(payload)
                    .flatMap(noncePayload -> {
                        try {
                            log.info("Calculate the proof");
                            // Copies the nonce out of the reply buffer so the payload can be
                            // released in the finally block even if the proof calculation throws.
                            byte[] nonce = new byte[noncePayload.getData().remaining()];
                            noncePayload.getData().get(nonce);

                            byte[] proof = proofCalculator.calculate(nonce);

                            // The proof goes to the verify route, and the reply's first byte
                            // becomes the boolean result.
                            return rSocket.requestResponse(createPayloadWithRoute(proof, routeMetadata(VERIFY_ROUTE)))
                                    .map(this::extractAuthResult)
                                    .doOnNext(result -> log.info("Verification completed"));
                        } finally {
                            noncePayload.release();
                        }
                    })
                    .doOnError(error -> log.error("Authorization failed", error));
        } finally {
            if (payload != null) {
                payload.release();
            }
        }
    }

    private static Payload createPayloadWithRoute(byte[] data, ByteBuf metadata) {
        return DefaultPayload.create(
                Unpooled.wrappedBuffer(data),
                metadata
        );
    }

    /**
     * Builds composite metadata holding one routing entry: a well-known MIME entry header (1-byte
     * type id plus 3-byte length) followed by the tag's 1-byte length and the route bytes.
     * RouterMatcher relies on the same layout when it skips 4 bytes.
     */
    private static ByteBuf routeMetadata(String route) {
        log.info("Wrap route metadata");
        CompositeByteBuf compositeMetadata = ByteBufAllocator.DEFAULT.compositeBuffer();

        ByteBuf routingMetadata = TaggingMetadataCodec.createTaggingContent(
                ByteBufAllocator.DEFAULT,
                List.of(route)
        );

        CompositeMetadataCodec.encodeAndAddMetadata(
                compositeMetadata,
                ByteBufAllocator.DEFAULT,
                "message/x.rsocket.routing.v0",
                routingMetadata
        );

        return compositeMetadata;
    }

    private boolean extractAuthResult(Payload payload) {
        try {
            // Absolute get(0) reads the first data byte without moving the position; only the
            // value 1 counts as accepted, and empty data throws.
            return payload.getData().get(0) == 1;
        } finally {
            payload.release();
        }
    }

    public ConnectionState getState() {
        return state.get();
    }

    /**
     * Lifecycle stages exposed via getState(); connect() and handleConnection() decide which step
     * sets each one.
     */
    public enum ConnectionState {
        ACTIVE,
        CLOSED,
        REFUSED,
        REJECTED,
        WAITING,
    }
}
