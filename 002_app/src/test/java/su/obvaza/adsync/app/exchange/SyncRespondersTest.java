/*
 * Checks two sync responders directly, without a server. Removal takes a buffer of length-prefixed
 * names. Upload takes a flux of RSocket payloads, each carrying routing, file name and file size
 * metadata. The tests cover removing a list that contains a missing file, and a second upload of a
 * file whose first upload is still running.
 */
package su.obvaza.adsync.app.exchange;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.rsocket.Payload;
import io.rsocket.metadata.CompositeMetadataCodec;
import io.rsocket.metadata.TaggingMetadataCodec;
import io.rsocket.metadata.WellKnownMimeType;
import io.rsocket.util.DefaultPayload;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

class SyncRespondersTest {
    @TempDir
    Path root;

    @Test
    void removalGoesOnPastAMissingFileAndKeepsTheSyncDir() throws IOException {
        Files.createDirectories(root.resolve("media"));
        Files.writeString(root.resolve("media/b.png"), "b");
        Files.writeString(root.resolve("a.png"), "a");
        // Each name is a 2-byte big-endian length followed by its UTF-8 bytes. The length is the
        // char count, which equals the byte count for these ASCII names.
        ByteBuffer names = ByteBuffer.allocate(64);
        // gone.png comes first and does not exist, so removal must carry on past it to the other
        // two names.
        for (String name : List.of("gone.png", "media/b.png", "a.png")) {
            names.putShort((short) name.length()).put(name.getBytes(UTF_8));
        }

        // flip limits the buffer to the bytes that were written before the responder reads it.
        new RemoveFsResponder(root).process(names.flip());

        // media goes once its only file is removed, but the sync root itself must stay.
        assertFalse(Files.exists(root.resolve("media")));
        assertFalse(Files.exists(root.resolve("a.png")));
        assertTrue(Files.isDirectory(root));
    }

    @Test
    void aSecondUploadWhileOneRunsLeavesItsFileAlone() throws IOException {
        UploadFileResponder responder = new UploadFileResponder(root, dir -> { });
        // A unicast sink that is not yet completed keeps the first upload of a.png open while the
        // second one starts.
        Sinks.Many<Payload> running = Sinks.many().unicast().onBackpressureBuffer();
        running.tryEmitNext(chunk("a.png", 100, new byte[100]));
        responder.process(running.asFlux()).subscribe();

        Flux<Payload> second = responder.process(Flux.just(chunk("a.png", 10, new byte[10])));

        // The second upload of the same name fails with IllegalStateException, and the first
        // upload's 100 bytes stay in place.
        assertThrows(IllegalStateException.class, second::blockLast);
        assertEquals(100, Files.size(root.resolve("a.png")));
        // Completing the sink ends the first upload.
        running.tryEmitComplete();
    }

    /**
     * Builds one upload payload: composite metadata holding the sync.upload.file route, the file
     * name and the size as decimal text, and data that is a leading 8-byte zero long followed by
     * the content.
     */
    private static Payload chunk(String fileName, long fileSize, byte[] content) {
        ByteBufAllocator allocator = ByteBufAllocator.DEFAULT;
        CompositeByteBuf metadata = allocator.compositeBuffer();
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, allocator, WellKnownMimeType.MESSAGE_RSOCKET_ROUTING,
                TaggingMetadataCodec.createTaggingContent(allocator, List.of("sync.upload.file")));
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, allocator, "sync/filename",
                Unpooled.copiedBuffer(fileName, UTF_8));
        CompositeMetadataCodec.encodeAndAddMetadata(metadata, allocator, "sync/filesize",
                Unpooled.copiedBuffer(Long.toString(fileSize), UTF_8));
        ByteBuffer data = ByteBuffer.allocate(8 + content.length).putLong(0).put(content).flip();
        return DefaultPayload.create(Unpooled.wrappedBuffer(data), metadata);
    }
}
