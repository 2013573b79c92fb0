/*
 * Keeps two work directories so that a new content snapshot is written into the idle one while the
 * other stays current. onSync hashes the files of a sync directory and compares the hashes with
 * the TF transaction file there. Only on a full match does it replace the idle directory with a
 * copy and flip which directory is current. That choice lives in DsProperties under
 * workDirCurrent, and the A directory is the default.
 */
package su.obvaza.adsync.app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.adsync.app.exchange.XXHashCalculator;
import su.obvaza.adsync.app.model.DsProperties;
import su.obvaza.adsync.app.model.HomeDirectory;

@AllArgsConstructor
public class WorkDirRotator {
    private final static Logger log = LoggerFactory.getLogger(WorkDirRotator.class);
    
    private final Path workDirA;
    private final Path workDirB;
    private final Path supportDir;
    private final DsProperties properties;

    private final static String WORK_DIR_LINK = "workDirCurrent";
    private final static String LINK_TO_A = "work_dir_a";
    private final static String LINK_TO_B = "work_dir_b";

    /**
     * Creates the three directories under the home root if they are missing; SneakyThrows rethrows
     * any checked exception without declaring it.
     */
    @SneakyThrows
    public WorkDirRotator(HomeDirectory homeDirectory) {
        this.workDirA = homeDirectory.getRootDir().resolve("workDirA");
        if (!this.workDirA.toFile().exists()) {
            this.workDirA.toFile().mkdirs();
        }
        this.workDirB = homeDirectory.getRootDir().resolve("workDirB");
        if (!this.workDirB.toFile().exists()) {
            this.workDirB.toFile().mkdirs();
        }
        this.supportDir = homeDirectory.getRootDir().resolve("supportDir");
        if (!this.supportDir.toFile().exists()) {
            this.supportDir.toFile().mkdirs();
        }

        this.properties = homeDirectory.getProperties();
    }

    public Path onSync(Path syncDir) {
        log.info("Starting a snapshot syncdir -> workdir");
        try {
            Map<String, String> actualTable = xxHash(syncDir);
            Properties expectedTable = new Properties();
            // TF is read as a properties file that maps each relative path to its expected hash. A
            // missing or unreadable TF raises IOException and aborts the snapshot.
            try (BufferedReader reader = Files.newBufferedReader(syncDir.resolve("TF"))) {
                expectedTable.load(reader);
            }

            // Corrupted when any file hash differs from the transaction file or a listed file is missing
            boolean isCorrupted = actualTable.entrySet().parallelStream()
                    .anyMatch(e -> !e.getValue().equals(expectedTable.getProperty(e.getKey(), null)))
                    || !actualTable.keySet().containsAll(expectedTable.stringPropertyNames());

            if (!isCorrupted) {
                // Clearing the idle directory first keeps files deleted from the sync directory
                // out of the new snapshot.
                Path dirtyWorkDir = workPathDirty();
                FileUtils.deleteDirectory(dirtyWorkDir.toFile());

                FileUtils.copyDirectory(syncDir.toFile(), dirtyWorkDir.toFile());
                // The swap comes after the full copy. An IOException from the delete or the copy
                // skips the swap, and the old directory stays current.
                swapWorkDir();

                log.info("Snapshot finished. Current workdir is " + getCurrentWorkDir().toAbsolutePath());
            } else {
                log.info("The sync directory is corrupted. There may have been an error during server sync. Snapshot " +
                        "creation has been delayed");
            }
        } catch (IOException ex) {
            log.error("Aborted a snapshot. Can not read transaction file. Details: ", ex);
        }

        // Returned whether the snapshot was taken, rejected or aborted by an IOException.
        return getCurrentWorkDir();
    }

    private Map<String, String> xxHash(Path calculatedDir) throws IOException {
        try (Stream<Path> paths = Files.walk(calculatedDir)) {
            // Keys are paths relative to the hashed directory, as in TF, and TF itself is left out
            // so that it is not checked against itself.
            return paths.filter(Files::isRegularFile)
                        .sorted()
                        .parallel()
                        .map(Path::toFile)
                        .filter(file -> !Objects.equals("TF", file.getName()))
                        .collect(Collectors.toMap(
                                file -> calculatedDir.relativize(file.toPath()).toString(),
                                file -> XXHashCalculator.getXXHash(file))
                        );
        }
    }

    private Path workPathDirty() throws IOException {
        // With no stored value the A directory counts as current, so B is the first directory
        // written.
        String currentWorkDir = properties.getProperty(WORK_DIR_LINK, LINK_TO_A);
        return LINK_TO_A.equals(currentWorkDir) ? workDirB : workDirA;
    }

    private void swapWorkDir() throws IOException {
        String currentProperty = properties.getProperty(WORK_DIR_LINK, LINK_TO_A);
        properties.setProperty(WORK_DIR_LINK, LINK_TO_A.equals(currentProperty) ? LINK_TO_B : LINK_TO_A);
    }

    public Path getCurrentWorkDir() {
        String currentProperty = properties.getProperty(WORK_DIR_LINK, LINK_TO_A);
        return LINK_TO_A.equals(currentProperty) ? workDirA : workDirB;
    }
}
