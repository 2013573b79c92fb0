/*
 * Dispatches server-initiated RSocket requests to registered responders by route. Registration
 * files each responder in one of three maps by interaction type, keyed by its route's ASCII bytes,
 * and acceptor() returns a socket whose fire-and-forget and request-response handlers match the
 * routing tag by prefix, while request-channel matches it exactly from the first payload.
 * Unmatched routes fall back to RSocket's default error behaviour.
 */
package su.obvaza.adsync.app.exchange;

import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.SocketAcceptor;
import io.rsocket.util.DefaultPayload;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import su.obvaza.adsync.app.utils.BytesToHexUtil;

public class RouterMatcher {
    private static final Logger log = LoggerFactory.getLogger(RouterMatcher.class);
    /**
     * byte[] keys use identity equality, so lookups go through keySet iteration; registering the
     * same route twice keeps two entries.
     */
    private final Map<byte[], RequestResponder> requestResponderMap = new HashMap<>();
    private final Map<byte[], FireAndForgetResponder> fireAndForgetResponderMap = new HashMap<>();
    private final Map<byte[], StreamResponder> streamResponderMap = new HashMap<>();

    public void registrationResponder(RequestResponder responder) {
        requestResponderMap.put(responder.getRoute().getBytes(StandardCharsets.US_ASCII), responder);
    }

    public void registrationResponder(FireAndForgetResponder responder) {
        fireAndForgetResponderMap.put(responder.getRoute().getBytes(StandardCharsets.US_ASCII), responder);
    }

    public void registrationResponder(StreamResponder responder) {
        streamResponderMap.put(responder.getRoute().getBytes(StandardCharsets.US_ASCII), responder);
    }

    /**
     * Fire-and-forget and request-response run the responder synchronously before returning, so it
     * must not keep the data ByteBuffer: the payload is released in finally right after.
     */
    public SocketAcceptor acceptor() {
        return SocketAcceptor
                .with(new RSocket() {
                    @Override
                    public Mono<Void> fireAndForget(Payload payload) {
                        try {
                            log.info("Fire-and-forget request");
                            // Skipping 4 bytes passes the composite entry header (1-byte MIME id
                            // and 3-byte length), leaving the routing tag's length byte first.
                            ByteBuffer currentRoute = payload.getMetadata()
                                    .position(payload.getMetadata().position() + 4)
                                    .slice();

                            ByteBuffer data = payload.getData().slice();
                            for (byte[] route : fireAndForgetResponderMap.keySet()) {
                                // Each comparison gets a fresh slice because isEqualsRoutes
                                // consumes the buffer it reads.
                                if (isEqualsRoutes(route, currentRoute.slice())) {
                                    log.info("Route is {}", BytesToHexUtil.transformBytesToHex(route));
                                    // The responder's byte result is ignored; one-way requests
                                    // send no reply.
                                    fireAndForgetResponderMap.get(route).process(data);
                                    return Mono.empty();
                                }
                            }

                            log.error("Unknown route. Request rejected");
                            // The default releases the payload too, so it gets one more reference for the finally block
                            return RSocket.super.fireAndForget(payload.retain());
                        } finally {
                            payload.release();
                        }
                    }

                    @Override
                    public Mono<Payload> requestResponse(Payload payload) {
                        try {
                            log.info("Request-response session");
                            ByteBuffer currentRoute = payload.getMetadata()
                                    .position(payload.getMetadata().position() + 4)
                                    .slice();

                            ByteBuffer data = payload.getData().slice();
                            for (byte[] route : requestResponderMap.keySet()) {
                                if (isEqualsRoutes(route, currentRoute.slice())) {
                                    log.info("Route is {}", BytesToHexUtil.transformBytesToHex(route));
                                    // The responder's bytes become the whole reply payload, with
                                    // no metadata.
                                    return Mono.just(
                                            DefaultPayload.create(
                                                    requestResponderMap.get(route).process(data)
                                            )
                                    );
                                }
                            }

                            log.error("Unknown route. Session closed");
                            // The default rejects with an error Mono and releases the payload, so
                            // retain balances the release in finally.
                            return RSocket.super.requestResponse(payload.retain());
                        } finally {
                            payload.release();
                        }
                    }

                    @Override
                    public Flux<Payload> requestChannel(Publisher<Payload> payloads) {
                        log.info("Request-channel session");
                        return Flux.from(payloads)
                                .switchOnFirst((signal, flux) -> {
                                    Payload firstPayload = signal.get();
                                    // position(4) is absolute here, skipping the composite entry
                                    // header from the buffer start; the next byte is the tag
                                    // length, then the route bytes.
                                    ByteBuffer metadata = firstPayload.getMetadata().
                                            position(4)
                                            .slice();

                                    int routeSize = metadata.get();
                                    byte[] currentRoute = new byte[routeSize];
                                    metadata.get(currentRoute);
                                    log.info("Route is {}", BytesToHexUtil.transformBytesToHex(currentRoute));

                                    for (byte[] expectedRoute : streamResponderMap.keySet()) {
                                        // Unlike the other two handlers, this match is exact:
                                        // "sync.x" does not match a registered "sync".
                                        if (Arrays.equals(expectedRoute, currentRoute)) {
                                            return streamResponderMap.get(expectedRoute).process(flux);
                                        }
                                    }

                                    log.info("Unknown route. Session closed");
                                    return Flux.error(new IllegalArgumentException("No route"));
                                });
                    }
                });
    }

    // The actual route is a length-prefixed tag; the expected route is compared with its leading bytes
    private static boolean isEqualsRoutes(byte[] expectedRoute, ByteBuffer actualRoute) {
        // Example: expected "sync.fs.remove" (14 bytes) against a tag of length 14 with the same
        // bytes returns true; a tag of length 16 starting with those 14 bytes also returns true;
        // length 13 returns false at once.
        int length = actualRoute.get();
        if (length < expectedRoute.length) {
            return false;
        }
            for (byte b : expectedRoute) {
                byte a = actualRoute.get();
                if (a != b) {
                    return false;
                }
            }

        return true;
    }
}
