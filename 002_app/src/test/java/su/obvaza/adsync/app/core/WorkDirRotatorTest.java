package su.obvaza.adsync.app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import su.obvaza.adsync.app.exchange.XXHashCalculator;
import su.obvaza.adsync.app.model.HomeDirectory;

class WorkDirRotatorTest {
    @TempDir
    Path root;

    @Test
    void flipsToACopyOfTheSyncDirOnlyWhenEveryHashMatchesTf() throws IOException {
        HomeDirectory home = new HomeDirectory(root);
        Path sync = home.getSyncDir();
        Files.createDirectories(sync.resolve("media"));
        Files.writeString(sync.resolve("playlist.ini"), "[p]");
        Files.writeString(sync.resolve("media/a.png"), "image");
        Files.writeString(sync.resolve("TF"), "playlist.ini=" + hash(sync.resolve("playlist.ini"))
                + "\nmedia/a.png=" + hash(sync.resolve("media/a.png")) + "\n");
        WorkDirRotator rotator = new WorkDirRotator(home);

        Path current = rotator.onSync(sync);
        assertEquals(root.resolve("workDirB"), current);
        assertEquals("image", Files.readString(current.resolve("media/a.png")));

        // A file that TF does not vouch for keeps the current dir.
        Files.writeString(sync.resolve("media/a.png"), "half-written");
        assertEquals(current, rotator.onSync(sync));

        // So does a file that TF lists and that has not arrived.
        Files.delete(sync.resolve("media/a.png"));
        assertEquals(current, rotator.onSync(sync));

        // The next good sync fills the other dir afresh, without files removed from the sync dir.
        Files.writeString(sync.resolve("TF"), "playlist.ini=" + hash(sync.resolve("playlist.ini")) + "\n");
        Path next = rotator.onSync(sync);
        assertEquals(root.resolve("workDirA"), next);
        assertFalse(Files.exists(next.resolve("media/a.png")));
        assertEquals(next, new WorkDirRotator(new HomeDirectory(root)).getCurrentWorkDir());
    }

    private static String hash(Path file) {
        return XXHashCalculator.getXXHash(file.toFile());
    }
}
