package su.obvaza.ads.desktop.player.autostart;

/**
 * Utility class for managing autostart configuration on Windows systems.
 * <p>
 * This class modifies the Windows registry under:
 * <pre>
 * HKCU\Software\Microsoft\Windows\CurrentVersion\Run
 * </pre>
 * to launch the application automatically when the current user logs on.
 * </p>
 *
 * <p>Example usage:</p>
 * <pre>
 * // Ensure autostart is configured
 * WindowsAutostart.ensureInstalled();
 * </pre>
 */
public final class WindowsAutostart {

    /**
     * HKCU is per-user, so writing under it needs no administrator rights.
     */
    private static final String KEY =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String VALUE_NAME = "ADS Player";

    /**
     * Private constructor to prevent instantiation of this utility class.
     *
     * @throws UnsupportedOperationException always
     */
    private WindowsAutostart() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Ensures that the application is registered in the Windows registry
     * to start automatically on user login.
     * <p>
     * If the autostart entry already exists, the method does nothing.
     * </p>
     *
     * @throws RuntimeException if the autostart entry cannot be created
     */
    public static void ensureInstalled() {
        // The check runs outside the try. A failed query reads as not installed and leads to an
        // add attempt.
        if (isInstalled()) return;

        try {
            String exe = getExecutable();
            // The path is quoted so that a path containing spaces stays one token when the Run
            // entry is launched. /f overwrites without an interactive prompt.
            CommandExecutor.execute(
                    "reg", "add", KEY,
                    "/v", VALUE_NAME,
                    "/t", "REG_SZ",
                    "/d", "\"" + exe + "\"",
                    "/f"
            );
        } catch (Exception e) {
            // Also wraps the NoSuchElementException from getExecutable and the
            // InterruptedException from waiting.
            throw new RuntimeException("Failed to configure autostart", e);
        }
    }

    /**
     * Checks whether the application is already registered in the Windows
     * autostart registry key.
     *
     * @return {@code true} if the autostart entry exists, {@code false} otherwise
     */
    static boolean isInstalled() {
        try {
            // reg query exits with 0 only when the value exists under the key.
            return CommandExecutor.execute(
                    "reg", "query", KEY,
                    "/v", VALUE_NAME
            ) == 0;
        } catch (Exception e) {
            // A failure to run reg is reported as not installed.
            return false;
        }
    }

    /**
     * Retrieves the current executable path of the running application.
     *
     * @return the absolute path to the executable
     * @throws NoSuchElementException if the path cannot be determined
     */
    private static String getExecutable() {
        return ProcessHandle.current()
                .info()
                .command()
                .orElseThrow();
    }
}
