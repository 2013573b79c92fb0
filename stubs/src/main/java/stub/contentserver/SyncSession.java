/*
 * Part of the content server STAND-IN (see ContentServerStub): one player's exchange channel. It
 * answers the player's channel.init / channel.verify and, once verified, pushes the content folder
 * through the player's sync routes, now and every sync period.
 */
package stub.contentserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.rsocket.Payload;
import io.rsocket.RSocket;
import io.rsocket.exceptions.ConnectionErrorException;
import io.rsocket.metadata.CompositeMetadata;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.RoutingMetadata;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.util.DefaultPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Serves one player's RSocket connection. channel.init stores a fresh 32-byte random nonce, and
 * channel.verify checks the player's proof against that nonce, so init must come first. The proof
 * is the AES-GCM encryption of the nonce under the device's registered secret, with an all-zero
 * 12-byte IV. On success it syncs at once and then every sync period, one run at a time, until the
 * player's socket closes; failures other than connection errors are logged and skipped. Each sync
 * hashes every regular file in the content folder with xxHash64 and fetches the player's hash
 * table. If nothing differs, nothing is sent; otherwise it sends removals first, then changed
 * files in 10 KiB blocks, with only the blocks whose hash differs, and finally a TF file of
 * name=hash lines.
 */
class SyncSession implements RSocket {
    private static final Logger log = LoggerFactory.getLogger(SyncSession.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final XXHashFactory XXHASH = XXHashFactory.fastestInstance();
    private static final int BLOCK_SIZE = 10 * 1024;

    private final String deviceId;
    private final Function<String, byte[]> secrets;
    private final RSocket player;
    private final Path contentDir;
    private final Duration syncPeriod;
    private volatile byte[] nonce;

    SyncSession(String deviceId, Function<String, byte[]> secrets, RSocket player, Path contentDir, Duration syncPeriod) {
        this.deviceId = deviceId;
        this.secrets = secrets;
        this.player = player;
        this.contentDir = contentDir;
        this.syncPeriod = syncPeriod;
    }

    @Override
    public Mono<Payload> requestResponse(Payload payload) {
        try {
            String route = route(payload);
            if ("channel.init".equals(route)) {
                byte[] fresh = new byte[32];
                RANDOM.nextBytes(fresh);
                nonce = fresh;
                return Mono.just(DefaultPayload.create(fresh));
            }
            if ("channel.verify".equals(route)) {
                byte[] secret = secrets.apply(deviceId);
                byte[] proof = new byte[payload.getData().remaining()];
                payload.getData().get(proof);
                boolean verified = secret != null && nonce != null && Arrays.equals(proof(secret, nonce), proof);
                log.info("Device {} {}", deviceId, verified ? "verified" : "refused");
                if (verified) {
                    Flux.interval(Duration.ZERO, syncPeriod)
                            .onBackpressureDrop()
                            .concatMap(tick -> sync().onErrorResume(ex -> !(ex instanceof ConnectionErrorException), ex -> {
                                log.warn("Sync of {} failed: {}", deviceId, ex.toString());
                                return Mono.empty();
                            }), 1)
                            .takeUntilOther(player.onClose())
                            .subscribe(null, ex -> log.info("Session of {} ended: {}", deviceId, ex.toString()));
                }
                return Mono.just(DefaultPayload.create(new byte[] {(byte) (verified ? 1 : 0)}));
            }
            return Mono.error(new IllegalArgumentException("Unknown route " + route));
        } finally {
            payload.release();
        }
    }

    private static byte[] proof(byte[] secret, byte[] nonce) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, new byte[12]));
            return cipher.doFinal(nonce);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Compares the folder with the player's sync dir and sends only the difference: removals, the
     * changed blocks of changed files, then the TF file that completes the sync.
     */
    private Mono<Void> sync() {
        Map<String, String> hashes = new TreeMap<>();
        try (Stream<Path> files = Files.walk(contentDir)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                hashes.put(contentDir.relativize(file).toString().replace('\\', '/'), hash(file));
            }
        } catch (IOException ex) {
            return Mono.error(ex);
        }
        hashes.remove("TF");
        byte[] tf = hashes.entrySet().stream()
                .map(e -> e.getKey().replaceAll("([\\\\ =:#!])", "\\\\$1") + "=" + e.getValue() + "\n")
                .collect(Collectors.joining())
                .getBytes(UTF_8);

        return player.requestResponse(routed(new byte[0], "sync.hashtable", null, 0))
                .flatMap(answer -> {
                    Map<String, String> theirs = parseTable(answer);
                    List<String> removed = theirs.keySet().stream()
                            .filter(name -> !hashes.containsKey(name) && !"TF".equals(name))
                            .collect(Collectors.toList());
                    List<String> changed = hashes.keySet().stream()
                            .filter(name -> !hashes.get(name).equals(theirs.get(name)))
                            .collect(Collectors.toList());
                    if (removed.isEmpty() && changed.isEmpty() && hash(tf).equals(theirs.get("TF"))) {
                        return Mono.empty();
                    }
                    log.info("Sync {}: remove {}, upload {}", deviceId, removed, changed);

                    ByteArrayOutputStream names = new ByteArrayOutputStream();
                    for (String name : removed) {
                        byte[] bytes = name.getBytes(UTF_8);
                        names.write(bytes.length >> 8);
                        names.write(bytes.length);
                        names.writeBytes(bytes);
                    }
                    Mono<Void> remove = removed.isEmpty()
                            ? Mono.empty()
                            : player.fireAndForget(routed(names.toByteArray(), "sync.fs.remove", null, 0));
                    return remove
                            .thenMany(Flux.fromIterable(changed)
                                    .concatMap(name -> upload(name, read(contentDir.resolve(name)), theirs.containsKey(name))))
                            .then(Mono.defer(() -> upload("TF", tf, theirs.containsKey("TF"))));
                });
    }

    /**
     * For a file the player already has, asks for its block hashes and sends only the blocks that
     * differ; every file gets at least one payload.
     */
    private Mono<Void> upload(String name, byte[] content, boolean known) {
        Mono<Map<Long, String>> theirBlocks = known
                ? player.requestResponse(routed(name.getBytes(UTF_8), "sync.upload.meta", null, 0)).map(SyncSession::parseBlocks)
                : Mono.just(Map.of());
        return theirBlocks.flatMapMany(blocks -> {
            List<Payload> chunks = new ArrayList<>();
            for (int position = 0; position < content.length; position += BLOCK_SIZE) {
                int length = Math.min(BLOCK_SIZE, content.length - position);
                if (!Long.toHexString(XXHASH.hash64().hash(content, position, length, 0)).equals(blocks.get((long) position))) {
                    chunks.add(chunk(content, position, length, chunks.isEmpty() ? name : null));
                }
            }
            if (chunks.isEmpty()) {
                chunks.add(chunk(content, 0, 0, name));
            }
            return player.requestChannel(Flux.fromIterable(chunks));
        }).then();
    }

    /** An 8-byte position and the bytes; the first payload of a file carries the route and file metadata. */
    private static Payload chunk(byte[] content, int position, int length, String firstOf) {
        byte[] data = ByteBuffer.allocate(8 + length).putLong(position).put(content, position, length).array();
        return firstOf != null ? routed(data, "sync.upload.file", firstOf, content.length) : DefaultPayload.create(data);
    }

    private static Payload routed(byte[] data, String route, String fileName, long fileSize) {
        ByteBufAllocator allocator = ByteBufAllocator.DEFAULT;
        CompositeByteBuf metadata = allocator.compositeBuffer();
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, allocator, WellKnownMimeType.MESSAGE_RSOCKET_ROUTING,
                TaggingMetadataCodec.createTaggingContent(allocator, List.of(route)));
        if (fileName != null) {
            CompositeMetadataCodec.encodeAndAddMetadata(metadata, allocator, "sync/filename",
                    Unpooled.copiedBuffer(fileName, UTF_8));
            CompositeMetadataCodec.encodeAndAddMetadata(metadata, allocator, "sync/filesize",
                    Unpooled.copiedBuffer(Long.toString(fileSize), UTF_8));
        }
        return DefaultPayload.create(Unpooled.wrappedBuffer(data), metadata);
    }

    private static String route(Payload payload) {
        for (CompositeMetadata.Entry entry : new CompositeMetadata(payload.metadata(), false)) {
            if (WellKnownMimeType.MESSAGE_RSOCKET_ROUTING.getString().equals(entry.getMimeType())) {
                return new RoutingMetadata(entry.getContent()).iterator().next();
            }
        }
        return "";
    }

    /** Pairs of 2-byte length-prefixed file name and hash. */
    private static Map<String, String> parseTable(Payload answer) {
        ByteBuffer data = answer.getData();
        Map<String, String> table = new HashMap<>();
        while (data.hasRemaining()) {
            table.put(string(data, data.getShort()), string(data, data.getShort()));
        }
        answer.release();
        return table;
    }

    /** The file name, then for each block its position and hash. */
    private static Map<Long, String> parseBlocks(Payload answer) {
        ByteBuffer data = answer.getData();
        string(data, data.getShort());
        Map<Long, String> blocks = new HashMap<>();
        while (data.hasRemaining()) {
            blocks.put(data.getLong(), string(data, data.getShort()));
        }
        answer.release();
        return blocks;
    }

    private static String string(ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        return new String(bytes, UTF_8);
    }

    private static String hash(byte[] content) {
        return String.format("%016x", XXHASH.hash64().hash(content, 0, content.length, 0));
    }

    private static String hash(Path file) {
        try (InputStream in = Files.newInputStream(file); StreamingXXHash64 hash = XXHASH.newStreamingHash64(0)) {
            byte[] buffer = new byte[BLOCK_SIZE];
            for (int read; (read = in.read(buffer)) != -1; ) {
                hash.update(buffer, 0, read);
            }
            return String.format("%016x", hash.getValue());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
