/*
 * Answers a request with a binary listing of every regular file under the root directory and the
 * string returned by XXHashCalculator.getXXHash for it, ignoring the request data. Files are
 * gathered recursively and sorted by path, then encoded in two passes: the first sums the exact
 * output size, the second fills a byte array of that size. Each file is therefore read for hashing
 * twice.
 */
package su.obvaza.adsync.app.exchange;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class HashTableResponder implements RequestResponder {
    private static final Logger log = LoggerFactory.getLogger(HashTableResponder.class);
    private final Path rootDirectory;

    @Override
    public String getRoute() {
        return "sync.hashtable";
    }

    @Override
    public byte[] process(ByteBuffer data) {
        log.info("The calculation of the directory {} hash table begins.", rootDirectory);
        return calcXXHashSum(rootDirectory);
    }

    private byte[] calcXXHashSum(Path rootDir) {
        List<Path> pathsList;
        try (Stream<Path> paths = Files.walk(rootDir)) {
            // Sorting gives a stable order, so an unchanged tree yields the same bytes; a walk
            // failure surfaces as IllegalStateException.
            pathsList = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException ex) {
            log.error("There is a problem accessing directory {}, it may have been deleted, moved, or the access rights have been changed.", rootDir);
            throw new IllegalStateException("", ex);
        }

        // Each entry costs 2 + name bytes + 2 + hash bytes; e.g. name "docs/a.txt" (10 bytes) with
        // a 16-character hash takes 2+10+2+16 = 30 bytes. An empty tree gives an empty array.
        int totalSize = 0;
        for (Path path : pathsList) {
            // Relative path with forward slashes so the listing reads the same on any OS.
            String fileName = FilenameUtils.separatorsToUnix(rootDir.relativize(path).toString());
            String hash = XXHashCalculator.getXXHash(path.toFile());

            totalSize += 2 + fileName.getBytes(UTF_8).length;
            totalSize += 2 + hash.getBytes(UTF_8).length;
        }

        byte[] result = new byte[totalSize];
        int offset = 0;
        for (Path path : pathsList) {
            String fileName = FilenameUtils.separatorsToUnix(rootDir.relativize(path).toString());
            byte[] fileNameBytes = fileName.getBytes(UTF_8);
            String hash = XXHashCalculator.getXXHash(path.toFile());
            byte[] hashBytes = hash.getBytes(UTF_8);

            // Two-byte big-endian length prefix: for 10 the bytes are 0x00, 0x0A; only the low 16
            // bits of the length fit.
            result[offset++] = (byte) (fileNameBytes.length >> 8);
            result[offset++] = (byte) (fileNameBytes.length);
            System.arraycopy(fileNameBytes, 0, result, offset, fileNameBytes.length);
            offset += fileNameBytes.length;

            result[offset++] = (byte) (hashBytes.length >> 8);
            result[offset++] = (byte) (hashBytes.length);
            System.arraycopy(hashBytes, 0, result, offset, hashBytes.length);
            offset += hashBytes.length;
        }

        return result;
    }
}
