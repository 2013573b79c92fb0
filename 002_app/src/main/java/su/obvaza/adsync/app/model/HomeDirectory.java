/*
 * Lays out the application's home directory: the home itself, its "syncDir" subdirectory, a
 * "keyStorage" file path and a "properties" file loaded as DsProperties. The path-based
 * constructor creates the directories it needs, while the second one only stores values it is
 * given.
 */
package su.obvaza.adsync.app.model;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeDirectory {

    private final static Logger log = LoggerFactory.getLogger(HomeDirectory.class);

    private final Path syncDir;
    private final Path rootDir;
    private final Path keyStorageFile;
    private final DsProperties properties;

    /**
     * The home and sync directories are created if absent; the key storage path is only computed,
     * while DsProperties creates its file if missing.
     */
    public HomeDirectory(Path homeDir) {
        if (!homeDir.toFile().exists()) {
            log.info("Create home directory {}", homeDir.toAbsolutePath());
            homeDir.toFile().mkdirs();
        }

        File syncDirFile = homeDir.resolve("syncDir").toFile();

        if (!syncDirFile.exists()) {
            log.info("Create sync directory {}", syncDirFile.getAbsolutePath());
            syncDirFile.mkdirs();
        }

        this.rootDir = homeDir;
        this.syncDir = syncDirFile.toPath();
        this.keyStorageFile = homeDir.resolve("keyStorage");
        this.properties = new DsProperties(homeDir.resolve("properties"));
    }

    public Path getSyncDir() {
        return syncDir;
    }

    public Path getRootDir() {
        return rootDir;
    }

    public Path getKeyStorageFile() {
        return keyStorageFile;
    }

    public DsProperties getProperties() {
        return properties;
    }

    /**
     * Creates nothing on disk and does no checks, so the caller must pass paths and properties
     * that already fit together.
     */
    public HomeDirectory(Path syncDir, Path rootDir, Path keyStorageFile, DsProperties properties) {
        this.syncDir = syncDir;
        this.rootDir = rootDir;
        this.keyStorageFile = keyStorageFile;
        this.properties = properties;
    }
}
