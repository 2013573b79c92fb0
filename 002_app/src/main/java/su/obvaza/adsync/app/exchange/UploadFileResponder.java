/*
 * Receives one file upload as a stream of payloads and writes each chunk into a file under the
 * root directory. process reads the file name and size from the first payload's metadata, then
 * hands the whole stream, first payload included, to processChunks. processChunks lets one upload
 * run at a time through the isRunning flag, opens the target file, writes each chunk at the offset
 * it carries and answers with a one-byte acknowledgement per chunk. When the stream ends, finish
 * closes the channel, may run the after-sync action and clears the flag.
 */
package su.obvaza.adsync.app.exchange;

import io.rsocket.Payload;
import io.rsocket.util.DefaultPayload;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

public class UploadFileResponder implements StreamResponder {

    private final static Logger log = LoggerFactory.getLogger(UploadFileResponder.class);

    /**
     * Upload lock shared by all calls on this instance: set by processChunks before the file is
     * opened and cleared by finish, or right away if opening fails.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private final Path rootDir;
    private final AfterSyncAction afterSyncAction;


    /**
     * Prepares the target for writing: resolves it inside the root, clears a directory in its way,
     * cuts an existing longer file down to the announced size and creates missing parent
     * directories.
     */
    private AsynchronousFileChannel openFile(String fileName, long fileSize) {
        log.info("File {}. Open synchronous channel", fileName);

        Path target = resolveInsideRoot(fileName);

        File file = target.toFile();

        // A directory at the target path would make opening a file channel there fail, so it is
        // deleted first.
        if (file.exists() && file.isDirectory()) {
            file.delete();
        }

        if (file.exists()) {
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
                // Only a longer file is shortened, so bytes past the new size do not survive; a
                // shorter file grows as chunks are written at higher offsets.
                if (channel.size() > fileSize) {
                    channel.truncate(fileSize);
                }
            } catch (IOException ex) {
                log.error("Can not open file {}. Check access rights", file.toPath());
                throw new IllegalStateException("", ex);
            }
        }

        // The file name may contain subdirectories, for example "a/b/c", so the parents are
        // created before the channel is opened.
        file.getParentFile().mkdirs();

        try {
            // CREATE makes a missing file, SPARSE lets chunks that arrive out of order leave
            // unwritten gaps, and no truncate option is given so existing content stays for chunks
            // that overwrite it.
            return AsynchronousFileChannel.open(target, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.SPARSE);
        } catch (IOException ex) {
            log.info("Can not open channel. The file was just deleted. It's bug. Contact the company developer");
            throw new IllegalStateException("", ex);
        }
    }

    /**
     * Normalizes after resolving so ".." segments are applied before the check: "a/../b" becomes
     * root/b and is accepted, "../x" lands outside the root and is rejected, as is an empty name
     * that resolves to the root itself.
     */
    private Path resolveInsideRoot(String fileName) {
        Path base = rootDir.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();

        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("File name is outside the root directory: " + fileName);
        }

        return target;
    }

    @Override
    public String getRoute() {
        return "sync.upload.file";
    }

    @Override
    public Flux<Payload> process(Flux<Payload> payloads) {
        return Flux.from(payloads).switchOnFirst((signal, flux) -> {

            log.info("Unload file started. Extract request metadata");

            Payload firstPayload = signal.get();

            // The first four metadata bytes are skipped; next comes a one-byte route length and
            // that many route bytes, which are read past and not used.
            ByteBuffer metadata = firstPayload.getMetadata().position(4).slice();

            int routeSize = metadata.get();

            byte[] route = new byte[routeSize];

            metadata.get(route);

            String fileName = null;

            long fileSize = -1;

            while (metadata.hasRemaining()) {
                // Each header name is stored with its length minus one, so "sync/filename", 13
                // bytes long, has 12 in its length byte.
                int metaHeaderLength = metadata.get() + 1;

                byte[] metaHeader = new byte[metaHeaderLength];
                metadata.get(metaHeader);

                // skip two bytes following the header name
                metadata.getShort();

                String headerName = new String(metaHeader, StandardCharsets.US_ASCII);

                if ("sync/filename".equals(headerName)) {
                    // The value is a one-byte length followed by that many bytes; headers with
                    // other names are read past without their values being consumed.
                    int fileNameLength = metadata.get();

                    byte[] fileNameBytes = new byte[fileNameLength];
                    metadata.get(fileNameBytes);

                    fileName = new String(fileNameBytes, StandardCharsets.UTF_8);

                } else if ("sync/filesize".equals(headerName)) {
                    int fileSizeLength = metadata.get();

                    byte[] fileSizeBytes = new byte[fileSizeLength];
                    metadata.get(fileSizeBytes);

                    // The size arrives as ASCII decimal digits, for example "1048576"; anything
                    // else makes Long.valueOf throw NumberFormatException.
                    fileSize = Long.valueOf(new String(fileSizeBytes, StandardCharsets.US_ASCII));
                }
            }

            // Both headers are required; -1 marks a size that never arrived.
            if (fileName == null || fileSize == -1) {
                throw new IllegalArgumentException("Miss required metadata");
            } else {
                log.info("Unload file {} to {}. Content length is {} bytes", fileName, rootDir.toAbsolutePath(), fileSize);
            }

            // The flux from switchOnFirst still contains the first payload, so its data is written
            // as the first chunk.
            return processChunks(flux, fileName, fileSize);
        });
    }

    private Flux<Payload> processChunks(Flux<Payload> chunks, String fileName, long fileSize) {
        log.info("Attempt to acquire process lock");

        // compareAndSet lets only one caller move the flag from false to true; every other
        // concurrent upload gets the error below.
        if (isRunning.compareAndSet(false, true)) {
            log.info("The process lock is captured");

            // The file is opened, and may be truncated, only under the lock, so a rejected upload
            // neither touches a file in progress nor leaves a channel open.
            AsynchronousFileChannel channel;
            try {
                channel = openFile(fileName, fileSize);
            } catch (RuntimeException ex) {
                isRunning.set(false);
                throw ex;
            }

            // Each chunk is written and released, then answered with a single byte 1, so the
            // client receives one acknowledgement per chunk.
            return chunks
                    .doOnNext(chunkPayload -> {
                        try {
                            log.debug("Apply a file chunk. Extract metadata");

                            ByteBuffer data = chunkPayload.getData().slice();

                            // The chunk data starts with an 8-byte offset into the file; the rest
                            // of the buffer is the content written at that offset.
                            long position = data.getLong();

                            log.debug("Write the file chunk. Block number {}", position);

                            // Waiting on the future finishes the write before the acknowledgement
                            // goes out, and chunks are written one after another.
                            channel.write(data, position).get();

                        } catch (InterruptedException | ExecutionException ex) {
                            log.error("Can not write to file");
                            throw new IllegalStateException("", ex);
                        } finally {
                            chunkPayload.release();
                        }
                    })
                    .map(c -> DefaultPayload.create(new byte[] { 1 }))
                    .doFinally(signal -> finish(channel, fileName, signal))
                    .doOnError(er -> log.error("", er));
        } else {
            log.info("The process is busy");
        }

        // Reached only when the lock was already held, since the locked branch returns earlier.
        return Flux.error(new IllegalStateException("Unload process is currently running"));
    }

    /**
     * SneakyThrows lets an IOException from close propagate out of doFinally without being
     * declared.
     */
    @SneakyThrows
    private void finish(AsynchronousFileChannel channel, String fileName, SignalType signal) {
        try {
            channel.close();

            log.info("Unload file finished with signal {}", signal);

            // Execute only if the file is fully synchronized and target file is TF
            if (signal == SignalType.ON_COMPLETE && "TF".equals(fileName)) {
                afterSyncAction.execute(rootDir);
            }
        } finally {
            // Runs even when close or the after-sync action throws, so the next upload is not
            // locked out.
            isRunning.set(false);
        }
    }

    public UploadFileResponder(Path rootDir, AfterSyncAction afterSyncAction) {
        this.rootDir = rootDir;
        this.afterSyncAction = afterSyncAction;
    }
}
