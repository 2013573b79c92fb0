/*
 * Holds the current TimelineManager and replaces it with a newly built one on each rebuild, while
 * at() always asks whichever manager is current.
 */
package su.obvaza.adsync.app.core;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class Timeline {
    /**
     * The atomic reference lets at() read from other threads while rebuild swaps in a new manager
     * without locking.
     */
    private final AtomicReference<TimelineManager> timelineManager = new AtomicReference<>(new TimelineManager());

    public void rebuild(Path targetDir) {
        PlaylistParser playlistParser = new PlaylistParser(targetDir);
        TimelineManager newManager = new TimelineManager();
        newManager.buildForDay(
                playlistParser.getPlaylists().values().stream().collect(Collectors.toList()),
                playlistParser.getPlaceholder(),
                LocalDate.now()
        );

        // The replaced manager's daily rebuild is stopped with it.
        timelineManager.getAndSet(newManager).shutdown();
    }

    public TimelineManager.TimelineSegment at(LocalDateTime playNow) {
        return this.timelineManager.get().getSegmentAt(playNow);
    }
}
