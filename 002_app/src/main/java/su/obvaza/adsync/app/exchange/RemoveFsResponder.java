/*
 * Deletes files named in a one-way request, each given as a 2-byte length followed by a UTF-8 path
 * relative to the root directory. Paths outside the root are skipped, missing files are logged,
 * and after a deletion the file's immediate parent is removed when it is left empty, unless it is
 * the root. An IOException ends processing of the remaining entries.
 */
package su.obvaza.adsync.app.exchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class RemoveFsResponder implements FireAndForgetResponder {
    private static final Logger log = LoggerFactory.getLogger(RemoveFsResponder.class);
    private final Path rootDirectory;

    @Override
    public String getRoute() {
        return "sync.fs.remove";
    }

    @Override
    public byte[] process(ByteBuffer data) {
        try {
            while (data.hasRemaining()) {
                // getShort reads a big-endian signed length, then exactly that many name bytes
                // follow.
                byte[] fileName = new byte[data.getShort()];
                data.get(fileName);
                Path filePath = rootDirectory.resolve(new String(fileName, StandardCharsets.UTF_8));
                // Only paths inside the root directory may be removed
                if (!filePath.normalize().startsWith(rootDirectory.normalize())) {
                    log.error("File {} is outside the root directory. Skipped", filePath);
                    continue;
                }
                log.info("Remove file {}", filePath.toAbsolutePath());
                if (!Files.deleteIfExists(filePath)) {
                    log.error("File {} not found. Possibly already removed", filePath.toAbsolutePath());
                    continue;
                }

                // The root directory itself stays, even when it is left empty
                if (!filePath.normalize().getParent().equals(rootDirectory.normalize())
                        && FileUtils.isEmptyDirectory(filePath.getParent().toFile())) {
                    log.info("Deleting an empty directory {}", filePath.getParent().toAbsolutePath());
                    FileUtils.deleteDirectory(filePath.getParent().toFile());
                }
            }
        } catch (IOException ex) {
            log.error("Can not delete file. Possibly already removed");
        }

        // Empty result; the router discards fire-and-forget results.
        return new byte[0];
    }
}
