/*
 * Makes sure a placeholder image exists under the given root directory by copying the image
 * bundled on the classpath there the first time. It returns that path whether or not the copy
 * succeeded.
 */
package su.obvaza.adsync.app.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPlaceholderLoader {
    private static final Logger log = LoggerFactory.getLogger(DefaultPlaceholderLoader.class);

    public static Path load(Path rootPath) {
        Path logoPath = rootPath.resolve("obvaza_logo.png");
        // The copy runs only when no file exists yet, so a file already at that path is reused as
        // is.
        if (!logoPath.toFile().exists()) {
            try (InputStream stream = DefaultPlaceholderLoader.class.getResourceAsStream("/images/obvaza_logo.png")) {
                logoPath.toFile().createNewFile();
                Files.copy(stream, logoPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                log.error("The build is missing a default placeholder. Contact the developer", ex);
                // A partial copy would pass the existence check on every later run.
                logoPath.toFile().delete();
            }
        }
        return logoPath;
    }
}
