/*
 * Registers the BouncyCastle provider in a static initializer; calling load() triggers it so later
 * "BC" lookups resolve.
 */
package su.obvaza.adsync.app.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleInitializer {
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void load() {
        assert Security.getProvider("BC") != null;
    }
}
