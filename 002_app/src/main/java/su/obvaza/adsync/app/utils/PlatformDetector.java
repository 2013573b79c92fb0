/*
 * Classifies the running platform from JVM system properties, checking Android markers before
 * matching substrings of the lowercased OS name.
 */
package su.obvaza.adsync.app.utils;

public class PlatformDetector {
    public enum Platform {
        ANDROID, WINDOWS, LINUX, MACOS, UNKNOWN
    }

    public Platform getCurrentPlatform() {
        String osName = System.getProperty("os.name").toLowerCase();
        String vmName = System.getProperty("java.vm.name", "").toLowerCase();

        // Сначала проверяем Android
        if (vmName.contains("android") || System.getProperty("java.vendor", "").contains("Android")) {
            return Platform.ANDROID;
        }
        // Затем проверяем десктопные ОС
        else if (osName.contains("win")) {
            return Platform.WINDOWS;
        } else if (osName.contains("nix") || osName.contains("nux")) {
            return Platform.LINUX;
        } else if (osName.contains("mac")) {
            return Platform.MACOS;
        } else {
            return Platform.UNKNOWN;
        }
    }
}
