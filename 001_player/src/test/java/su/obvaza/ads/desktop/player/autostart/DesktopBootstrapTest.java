/*
 * Checks on Linux that bootstrapping writes the autostart entry into the user's home and leaves an
 * existing entry untouched.
 */
package su.obvaza.ads.desktop.player.autostart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import su.obvaza.adsync.app.utils.PlatformDetector;

class DesktopBootstrapTest {

    @Test
    void writesTheLinuxAutostartEntryAndKeepsAnExistingOne(@TempDir Path home) throws IOException {
        // Skipped on other platforms, because only Linux writes this file.
        assumeTrue(new PlatformDetector().getCurrentPlatform() == PlatformDetector.Platform.LINUX);
        String userHome = System.getProperty("user.home");
        // user.home is pointed at the temp directory so the entry lands there, and the finally
        // block restores it.
        System.setProperty("user.home", home.toString());
        try {
            DesktopBootstrap.initialize();
            Path entry = home.resolve(".config/autostart/adsplayer.desktop");
            // The entry's Exec line must start the current process's own executable.
            assertTrue(Files.readString(entry).contains("Exec=" + ProcessHandle.current().info().command().orElseThrow()));

            Files.writeString(entry, "edited");
            DesktopBootstrap.initialize();
            assertEquals("edited", Files.readString(entry));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
