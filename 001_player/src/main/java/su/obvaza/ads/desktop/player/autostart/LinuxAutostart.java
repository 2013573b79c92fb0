package su.obvaza.ads.desktop.player.autostart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Utility class for managing autostart configuration on Linux systems.
 * <p>
 * This class creates and manages `.desktop` files in the user's
 * `~/.config/autostart` directory, allowing the application to launch
 * automatically at login.
 * </p>
 *
 * <p>Example usage:</p>
 * <pre>
 * // Ensure autostart is configured
 * LinuxAutostart.ensureInstalled();
 * </pre>
 */
public final class LinuxAutostart {

    /**
     * Ensures that the application is registered for automatic startup
     * on the current user's login.
     *
     * <p>If the autostart entry already exists, the method does nothing.</p>
     *
     * @throws RuntimeException if the autostart entry cannot be created
     */
    public static void ensureInstalled() {
        try {
            // Only the file's existence is checked, so an existing entry with a different Exec
            // path is left as it is.
            if (isInstalled()) return;

            // This path must match the one built in isInstalled, or the check above would never
            // see the file written here.
            Path dir = Path.of(System.getProperty("user.home"), ".config", "autostart");
            // No-op when the directory already exists. A fresh account may not have it yet.
            Files.createDirectories(dir);

            Path desktop = dir.resolve("adsplayer.desktop");
            // Exec gets only the executable path reported for this process, with no arguments.
            String content = """
                    [Desktop Entry]
                    Name=adsplayer
                    Comment=Desktop Player
                    Exec=%s
                    Icon=%s
                    Terminal=false
                    Type=Application
                    Categories=VideoAudio
                    X-GNOME-Autostart-enabled=true
                    """.formatted(getExecutable(), "/opt/adsplayer/lib/adsplayer.png");

            // CREATE with TRUNCATE_EXISTING overwrites a file that appeared after the existence
            // check, instead of appending to it.
            Files.writeString(
                    desktop,
                    content,
                    java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (IOException e) {
            throw new RuntimeException("Failed to configure autostart", e);
        }
    }

    /**
     * Checks whether the application is already installed in autostart.
     *
     * @return {@code true} if the autostart `.desktop` file exists,
     *         {@code false} otherwise
     */
    public static boolean isInstalled() {
        Path desktop = Path.of(
                System.getProperty("user.home"),
                ".config",
                "autostart",
                "adsplayer.desktop"
        );
        return Files.exists(desktop);
    }

    /**
     * Retrieves the current executable path of the running application.
     *
     * @return the absolute path to the executable
     * @throws NoSuchElementException if the path cannot be determined
     */
    private static String getExecutable() {
        // orElseThrow raises NoSuchElementException when the platform does not report the command.
        // ensureInstalled only catches IOException, so this propagates unwrapped.
        return ProcessHandle.current()
                .info()
                .command()
                .orElseThrow();
    }

    /**
     * Private constructor to prevent instantiation of this utility class.
     *
     * @throws UnsupportedOperationException always
     */
    private LinuxAutostart() {
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated"
        );
    }
}
