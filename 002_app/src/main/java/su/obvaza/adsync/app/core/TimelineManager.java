/*
 * Turns playlists into a timeline of track segments keyed by start time and answers which segment
 * plays at a given moment. buildForDay keeps the playlists valid on the date and walks the day
 * slot by slot, choosing the earliest-starting active playlist or the placeholder, and
 * buildTimeline fills each slot. It then schedules a 23:00 build of the next day on its own
 * thread, which extends the same map each day until shutdown stops the chain.
 */
package su.obvaza.adsync.app.core;

import io.netty.util.internal.StringUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineManager {
     private static final Logger log = LoggerFactory.getLogger(TimelineManager.class);
     /**
      * Resolved once, at class load: the bundled image is copied into the JVM temp directory and
      * used whenever no placeholder is configured.
      */
     private static final Path DEFAULT_PLACEHOLDER = DefaultPlaceholderLoader.load(Paths.get(System.getProperty("java.io.tmpdir")))
             .toAbsolutePath();
     private static final Playlist.Track DEFAULT_TRACK = new Playlist.Track(
             "placeholder",
             "placeholder-track",
             DEFAULT_PLACEHOLDER.toString(),
             0L
     );
     /**
      * Spans LocalDateTime.MIN to MAX so that it covers any time before the first built entry.
      */
     private static final TimelineSegment DEFAULT_SEGMENT = new TimelineSegment(
             LocalDateTime.MIN,
             LocalDateTime.MAX,
             DEFAULT_TRACK
     );

     /**
      * A concurrent skip-list map lets getSegmentAt read while the scheduler thread adds and
      * prunes entries.
      */
     private final NavigableMap<LocalDateTime, TimelineSegment> timeline = new ConcurrentSkipListMap<>();
     private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

     public void buildForDay(List<Playlist> playlists, String pathToPlaceholder, LocalDate targetDate) {
          LocalDateTime startInterval = targetDate.atTime(LocalTime.MIN);
          LocalDateTime endInterval = targetDate.atTime(LocalTime.MAX);
          log.info("Build timeline. From {} to {}", startInterval, endInterval);

          // A playlist counts on the date when it has started by then, has not yet ended, and
          // lists that weekday; null bounds mean unlimited. Sorting puts the earliest start time
          // first, treats a missing start time as the latest, and breaks ties by id, so
          // activeNow.get(0) is the earliest starter.
          List<Playlist> activePlaylists = playlists.stream()
                  .filter(playlist -> playlist.getStartDate() == null
                          || !playlist.getStartDate().isAfter(startInterval.toLocalDate()))
                  .filter(playlist -> playlist.getEndDate() == null
                          || !playlist.getEndDate().isBefore(startInterval.toLocalDate()))
                  .filter(playlist -> playlist.getDays() == null
                          || playlist.getDays().contains(startInterval.toLocalDate().getDayOfWeek()))
                  .sorted(Comparator.
                  comparing((Playlist p) -> p.getStartTime() == null ? LocalTime.MAX : p.getStartTime())
                    .thenComparing(Playlist::getId)
                  )
                  .collect(Collectors.toList());


          String nullSafePlaceholder;
          if (StringUtil.isNullOrEmpty(pathToPlaceholder)) {
               log.info("Placeholder not found, default value will be used {}", DEFAULT_PLACEHOLDER);
               nullSafePlaceholder = DEFAULT_PLACEHOLDER.toString();
          } else {
               nullSafePlaceholder = pathToPlaceholder;
          }

          Playlist placeholderFakePlaylist = new Playlist();
          placeholderFakePlaylist.setName("placeholder");
          placeholderFakePlaylist.setId("placeholder");
          // Zero duration makes buildTimeline stretch this single track over the whole gap.
          Playlist.Track track = new Playlist.Track("placeholder", "placeholder-track", nullSafePlaceholder, 0L);
          placeholderFakePlaylist.getTracks().add(track);

          LocalDateTime currentTime = startInterval;
          while (currentTime.isBefore(endInterval)) {
               LocalTime currentLocalTime = currentTime.toLocalTime();

               // The start is inclusive and the end exclusive, so a playlist running 08:00-12:00
               // is active at 08:00 but not at 12:00.
               List<Playlist> activeNow = activePlaylists.stream()
                       .filter(playlist -> playlist.getStartTime() == null
                               || !playlist.getStartTime().isAfter(currentLocalTime))
                       .filter(playlist -> playlist.getEndTime() == null
                               || playlist.getEndTime().isAfter(currentLocalTime))
                       .collect(Collectors.toList());

               Playlist currentPlaylist;
               LocalDateTime nextChange;
               if (activeNow.isEmpty()) {
                    // The placeholder plays until the soonest later start, or until the end of the
                    // day if nothing starts later.
                    nextChange = findNextEventTime(currentTime, activePlaylists);
                    currentPlaylist = placeholderFakePlaylist;
                    nextChange = nextChange != null ? nextChange : endInterval;
               } else {
                    currentPlaylist = activeNow.get(0);
                    nextChange = findNextChange(currentTime, currentPlaylist, activePlaylists);
               }

               // Null means the playlist has no end time and nothing starts later, so it runs to
               // the end of the day.
               if (nextChange == null) {
                    nextChange = endInterval;
               }
               buildTimeline(currentPlaylist, currentTime, nextChange);
               currentTime = nextChange;
          }

          // A build made after 23:00 of the target day builds the next day at once, so a build for
          // a past date catches up day by day right away. Otherwise the next build is scheduled
          // for 23:00, with a delay of at least 1 ms.
          if (LocalDateTime.now().isAfter(targetDate.atTime(LocalTime.of(23, 0)))) {
               clearAndBuildNextDay(playlists, pathToPlaceholder, targetDate);
          } else {
               LocalDateTime now = LocalDateTime.now();
               LocalDateTime nextRun = targetDate.atTime(LocalTime.of(23, 0));
               long delayMs = Long.max(1L, Duration.between(now, nextRun).toMillis());
               scheduler.schedule(() -> clearAndBuildNextDay(playlists, pathToPlaceholder, targetDate), delayMs, TimeUnit.MILLISECONDS);
          }
     }

     /**
      * The next day is added before pruning. Only entries starting before the one running at 22:00
      * of the finished day are dropped, so lookups near midnight still find a floor entry.
      */
     private void clearAndBuildNextDay(List<Playlist> playlists, String pathToPlaceholder, LocalDate targetDate) {
          buildForDay(playlists, pathToPlaceholder, targetDate.plusDays(1));
          LocalDateTime runningAt22 = timeline.floorKey(targetDate.atTime(LocalTime.of(22, 0)));
          if (runningAt22 != null) {
               timeline.headMap(runningAt22).clear();
          }
     }

     public TimelineSegment getSegmentAt(LocalDateTime time) {
          // Returns the segment with the latest start at or before the time, without checking its
          // end. A time earlier than every entry gets DEFAULT_SEGMENT.
          Map.Entry<LocalDateTime, TimelineSegment> segment = timeline.floorEntry(time);
          if (segment == null) {
               return DEFAULT_SEGMENT;
          }
          return segment.getValue();
     }

     private void buildTimeline(Playlist playlist, LocalDateTime start, LocalDateTime end) {
          int videoIndex = 0;
          LocalDateTime currentTime = start;

          while (currentTime.isBefore(end)) {
               // Tracks repeat in order, starting from the first in each slot. For example, tracks
               // A of 30s and B of 20s in the slot 08:00-08:01:30 give A, B, A, and then B from
               // 08:01:20 to 08:01:40. That last segment runs past the slot, but the next slot's
               // entry, keyed at 08:01:30, wins later floor lookups.
               Playlist.Track track = playlist.getTracks().get(videoIndex++ % playlist.getTracks().size());
               LocalDateTime endTime = track.duration() <= 0 ? end : currentTime.plusSeconds(track.duration());

               TimelineSegment segment = new TimelineSegment(currentTime, endTime, track);
               log.trace("Timeline segment created. Play from {} to {}. File {}",
                       segment.startTime().toString(),
                       segment.endTime().toString(),
                       segment.track().path()
               );
               timeline.put(currentTime, segment);
               currentTime = endTime;
          }
     }

     /**
      * Because the list is sorted by start time, the first start still ahead of currentTime on the
      * same date is the soonest one.
      */
     private LocalDateTime findNextEventTime(LocalDateTime currentTime, List<Playlist> playlists) {
          for (Playlist playlist : playlists) {
               if (playlist.getStartTime() != null && currentTime.isBefore(currentTime.with(playlist.getStartTime()))) {
                    return currentTime.with(playlist.getStartTime());
               }
          }
          return null;
     }

     /**
      * Returns the earlier of the current playlist's end and the first later start in the sorted
      * list. The loop stops at that first later start because entries after it start no sooner.
      * For example, at 08:00 with the current playlist running 08:00-12:00 and another starting at
      * 10:00, the slot ends at 10:00.
      */
     private LocalDateTime findNextChange(LocalDateTime currentTime, Playlist currentPlaylist, List<Playlist> allPlaylists) {
          LocalDateTime nextChangeTime = null;

          // Check if current playlist ends
          if (currentPlaylist.getEndTime() != null) {
               nextChangeTime = currentTime.with(currentPlaylist.getEndTime());
          }

          // Check if next playlist starts
          for (Playlist playlist : allPlaylists) {
               if (playlist.getStartTime() != null && currentTime.with(playlist.getStartTime()).isAfter(currentTime)) {
                    if (nextChangeTime == null || currentTime.with(playlist.getStartTime()).isBefore(nextChangeTime)) {
                         nextChangeTime = currentTime.with(playlist.getStartTime());
                    }
                    break;
               }
          }

          return nextChangeTime;
     }

     public void shutdown() {
          // Cancels the pending 23:00 build, so a replaced manager stops extending its map.
          scheduler.shutdownNow();
     }

     public NavigableMap<LocalDateTime, TimelineSegment> getTimeline() {
          return timeline;
     }

     public record TimelineSegment(LocalDateTime startTime, LocalDateTime endTime, Playlist.Track track) {
     }
}
