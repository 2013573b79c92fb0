package su.obvaza.ads.desktop.player.autostart;

import su.obvaza.adsync.app.utils.PlatformDetector;

/**
 * Registers the player for autostart on the platforms that have an autostart entry.
 */
public final class DesktopBootstrap {

    public static void initialize() {
        switch (new PlatformDetector().getCurrentPlatform()) {
            case LINUX -> LinuxAutostart.ensureInstalled();
            case WINDOWS -> WindowsAutostart.ensureInstalled();
            default -> {
            }
        }
    }

    private DesktopBootstrap() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
