/*
 * Renders a byte array as lowercase hexadecimal text, two digits per byte, with no separators.
 */
package su.obvaza.adsync.app.utils;

import java.util.HexFormat;

public final class BytesToHexUtil {

    public static String transformBytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private BytesToHexUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
