/*
 * Answers a metadata request for a file under the root directory with the file's name and an
 * xxHash64 of each 10 KiB block. The request body is the UTF-8 file name; the binary response is a
 * short name length, the name bytes, then for each block a long offset, a short hash length and
 * the hash as hex text.
 */
package su.obvaza.adsync.app.exchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadMetadataResponder implements RequestResponder {

    private final static Logger log = LoggerFactory.getLogger(UploadMetadataResponder.class);

    /**
     * Block size in bytes, 10,240.
     */
    private final static int BLOCK_SIZE = 10 * 1024;

    private final Path rootDirectory;

    @Override
    public String getRoute() {
        return "sync.upload.meta";
    }

    @Override
    public byte[] process(ByteBuffer data) {
        byte[] fileName = new byte[data.remaining()];
        data.get(fileName);
        return fragment(new String(fileName, StandardCharsets.UTF_8));
    }

    public byte[] fragment(String fileName) {
        log.info("Calculating the hash of file {} block by block", fileName);

        Path baseDirectory = rootDirectory.toAbsolutePath().normalize();
        Path filePath = baseDirectory.resolve(fileName).normalize();

        // Normalizing after resolving applies ".." segments first, so "../x" is rejected as
        // outside the root.
        if (!filePath.startsWith(baseDirectory)) {
            throw new IllegalArgumentException("File name is outside the root directory: " + fileName);
        }

        try (
            FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.READ);
            ByteArrayOutputStream responseStream =  new ByteArrayOutputStream();
            DataOutputStream responseData = new DataOutputStream(responseStream);
        ) {

            long startTime = System.nanoTime();

            // The length is written in bytes rather than characters, since a UTF-8 name can use
            // more bytes than characters.
            responseData.writeShort(fileName.getBytes(StandardCharsets.UTF_8).length);
            responseData.write(fileName.getBytes(StandardCharsets.UTF_8));

            long fileSize = fileChannel.size();

            // Rounded up so a partial last block counts: a 25,000-byte file gives 3 blocks, the
            // last holding 4,520 bytes; an empty file gives none, and the response holds only the
            // name.
            int numberOfBlocks = (int) Math.ceil((double) fileSize / BLOCK_SIZE);

            log.info("File name {}. File size {} bytes. Block size {} bytes. Number of blocks {}",
                    fileName,
                    fileSize,
                    BLOCK_SIZE,
                    numberOfBlocks);

            for (int i = 0; i < numberOfBlocks; i++) {

                long position = i * (long)BLOCK_SIZE;
                int currentBlockSize = (int) Math.min(BLOCK_SIZE, fileSize - position);

                ByteBuffer buffer = ByteBuffer.allocate(currentBlockSize);

                // No position is passed, so each read continues where the previous one stopped and
                // blocks are read in order.
                fileChannel.read(buffer);

                byte[] data = buffer.array();

                String xxHash = calculateXXHash(data);

                responseData.writeLong(position);
                // Long.toHexString drops leading zeros, so a hash is 1 to 16 characters long and
                // its length has to be sent with it.
                responseData.writeShort(xxHash.length());
                responseData.write(xxHash.getBytes(StandardCharsets.UTF_8));
            }

            long endTime = System.nanoTime();

            log.info("File {}. Block hash calculation finished. The execution time was {} nano.",
                    fileName,
                    endTime - startTime);

            return responseStream.toByteArray();

        } catch (IOException ex) {
            log.error("Problem accessing the resource {}. Check the root directory and its access rights.", filePath.toAbsolutePath());
            throw new IllegalStateException("", ex);
        }
    }

    /**
     * Hashes one block with seed 0 and returns unpadded lowercase hex.
     */
    private String calculateXXHash(byte[] data) {
        XXHashFactory factory = XXHashFactory.fastestInstance();
        XXHash64 hash64 = factory.hash64();
        long hash = hash64.hash(data, 0, data.length, 0);
        return Long.toHexString(hash);
    }

    public UploadMetadataResponder(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
}
