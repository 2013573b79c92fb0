/*
 * Callback that receives a root directory path to act on.
 */
package su.obvaza.adsync.app.exchange;

import java.nio.file.Path;

public interface AfterSyncAction {
    void execute(Path root);
}
