/*
 * Computes the xxHash64 of a whole file by streaming it in 10 KiB reads through a shared hash
 * factory with seed 0. The result is 16 zero-padded lowercase hex digits; on a read error it logs
 * and returns the string "0x0" instead of throwing.
 */
package su.obvaza.adsync.app.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XXHashCalculator {

    private static final Logger log = LoggerFactory.getLogger(XXHashCalculator.class);

    private static XXHashFactory factory = XXHashFactory.fastestInstance();
    private static int seed = 0;
    private static int BLOCK_SIZE = 10*1024;

    public static String getXXHash(File file) {
        try(FileInputStream fis = new FileInputStream(file)) {
            long startTime = System.nanoTime();

            byte[] buffer = new byte[BLOCK_SIZE];
            StreamingXXHash64 streamingHash = factory.newStreamingHash64(seed);

            int read;

            // read may return fewer bytes than the buffer holds, so only the first read bytes go
            // into the hash.
            while ((read = fis.read(buffer)) != -1) {
                streamingHash.update(buffer, 0, read);
            }

            long hash = streamingHash.getValue();
            long endTime = System.nanoTime();
            log.info("File: {} Hash: {} Block size: {} bytes. Execution time {}", file.getName(), hash, BLOCK_SIZE, endTime - startTime);

            // Padding with %016x makes every hash exactly 16 characters, so a value of 255 gives
            // "00000000000000ff".
            return String.format("%016x", hash);
        } catch (IOException ex) {
            log.error("Can't calculate xxHash for {}", file.getAbsoluteFile().toPath(), ex);
            return "0x0";
        }
    }

    private XXHashCalculator() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
