/*
 * Checks how playlists become a day's timeline, both through Timeline.rebuild and through
 * TimelineManager.buildForDay. The playlists come from playlist.ini files written into a temp
 * directory. It covers round-robin tracks inside a time window, the placeholder around the window,
 * date, weekday and start-time selection, a day that is already past its end, and repeated
 * rebuilds leaving one daily build thread.
 */
package su.obvaza.adsync.app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelineTest {
    // A Monday ahead: the slots of a day already past are dropped at once up to its 22:00.
    private static final LocalDate MONDAY = LocalDate.of(2030, 12, 16);

    @TempDir
    Path dir;

    @Test
    void rebuildPlaysTheTrackDueNowRoundRobinAndThePlaceholderAroundIt() throws IOException {
        // The show runs daily from 22:00 to 22:03 with two 60-second tracks, and the placeholder
        // section fills the rest of the day.
        write("""
                [placeholder]
                url=idle.png
                [show]
                name=Show
                startDate=unlimited
                endDate=unlimited
                startTime=22:00
                endTime=22:03
                days=Mon,Tue,Wed,Thu,Fri,Sat,Sun
                [show.a]
                url=a.png
                timeplay=60
                [show.b]
                url=b.mp4
                timeplay=60
                """);
        Timeline timeline = new Timeline();
        timeline.rebuild(dir);

        // After 22:00, as a rebuild after 23:00 drops the slots of the day that start before 22:00.
        assertEquals("a.png", playing(timeline.at(today(22, 0, 0))));
        // The tracks alternate: a from 22:00, b from 22:01 and a again from 22:02, so 22:01:30
        // falls in b's minute.
        assertEquals("b.mp4", playing(timeline.at(today(22, 1, 30))));
        assertEquals("a.png", playing(timeline.at(today(22, 2, 0))));
        // At 22:03 the show's window has ended and the placeholder section plays.
        assertEquals("idle.png", playing(timeline.at(today(22, 3, 0))));
    }

    @Test
    void datesWeekdaysAndStartTimesChooseThePlaylist() throws IOException {
        // Four playlists: early runs on Mondays 08:00–12:00 within a date range, late on Mondays
        // and Tuesdays from 10:00, expired on Mondays until a date before the test Monday, and
        // weekend at any time on Saturday and Sunday.
        write("""
                [early]
                name=Early
                startDate=01.12.2030
                endDate=31.12.2030
                startTime=08:00
                endTime=12:00
                days=Mon
                [early.track]
                url=early.png
                timeplay=0
                [late]
                name=Late
                startDate=unlimited
                endDate=unlimited
                startTime=10:00
                endTime=unlimited
                days=Mon,Tue
                [late.track]
                url=late.png
                timeplay=0
                [expired]
                name=Expired
                startDate=unlimited
                endDate=15.12.2030
                startTime=unlimited
                endTime=unlimited
                days=Mon
                [expired.track]
                url=expired.png
                timeplay=0
                [weekend]
                name=Weekend
                startDate=unlimited
                endDate=unlimited
                startTime=unlimited
                endTime=unlimited
                days=Sat,Sun
                [weekend.track]
                url=weekend.png
                timeplay=0
                """);

        // build calls the parser and buildForDay directly, so the chosen date is used instead of
        // today.
        TimelineManager monday = build(MONDAY);
        // Nothing is due before 08:00, and without a placeholder section the bundled one plays.
        assertTrue(playing(monday.getSegmentAt(MONDAY.atTime(7, 0))).endsWith("obvaza_logo.png"));
        assertEquals("early.png", playing(monday.getSegmentAt(MONDAY.atTime(8, 0))));
        // Where two overlap, the earlier start plays until it ends.
        assertEquals("early.png", playing(monday.getSegmentAt(MONDAY.atTime(11, 59))));
        // Once early ends at 12:00, late, which started at 10:00, takes over until the end of the
        // day.
        assertEquals("late.png", playing(monday.getSegmentAt(MONDAY.atTime(12, 0))));
        assertEquals("late.png", playing(monday.getSegmentAt(MONDAY.atTime(23, 59))));

        LocalDate tuesday = MONDAY.plusDays(1);
        // On Tuesday only late applies, and at 9:00 it has not yet started.
        assertTrue(playing(build(tuesday).getSegmentAt(tuesday.atTime(9, 0))).endsWith("obvaza_logo.png"));
        LocalDate nextYear = LocalDate.of(2031, 1, 6);
        // This date is after early's end date, and 9:00 is before late starts, so nothing is due.
        assertTrue(playing(build(nextYear).getSegmentAt(nextYear.atTime(9, 0))).endsWith("obvaza_logo.png"));
        // The day before the test Monday is a Sunday, which only weekend covers.
        assertEquals("weekend.png", playing(build(MONDAY.minusDays(1)).getSegmentAt(MONDAY.minusDays(1).atTime(9, 0))));

        // A manager that has built no day still gives the bundled placeholder.
        assertTrue(playing(new TimelineManager().getSegmentAt(LocalDateTime.now())).endsWith("obvaza_logo.png"));

        // A day past its 23:00 is followed at once by the next; its slot running at 22:00 stays.
        LocalDate finished = LocalDate.now().minusDays(LocalTime.now().isBefore(LocalTime.of(23, 0)) ? 1 : 0);
        Playlist allDay = new Playlist();
        allDay.setId("all");
        allDay.getTracks().add(new Playlist.Track("all", "track", "all.png", 0));
        TimelineManager manager = new TimelineManager();
        // The placeholder is null here, and the all-day playlist has no date, time or weekday
        // bounds.
        manager.buildForDay(List.of(allDay), null, finished);
        assertEquals("all.png", playing(manager.getSegmentAt(finished.atTime(23, 30))));
    }

    @Test
    void rebuildsSkipAKeyBeforeTheFirstSectionAndKeepOneDailyBuild() throws Exception {
        // version=2 sits before any section and must be skipped and not break parsing.
        write("""
                version=2
                [placeholder]
                url=idle.png
                """);
        Timeline timeline = new Timeline();
        // Threads are counted before the rebuilds, because other tests in the JVM may already have
        // pool threads.
        long threads = dailyBuildThreads();
        for (int i = 0; i < 3; i++) {
            timeline.rebuild(dir);
        }

        assertEquals("idle.png", playing(timeline.at(LocalDateTime.now())));
        // Each replaced timeline's daily build thread ends; the current one's stays.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 seconds until at most one daily build thread more than the
        // starting count remains.
        while (dailyBuildThreads() > threads + 1) {
            assertTrue(System.currentTimeMillis() < deadline, "replaced daily builds still running");
            Thread.sleep(50);
        }
    }

    private static long dailyBuildThreads() {
        // Counts every live thread whose name starts with pool-, the prefix the default executor
        // thread factory gives.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    private TimelineManager build(LocalDate date) {
        PlaylistParser parser = new PlaylistParser(dir);
        TimelineManager manager = new TimelineManager();
        manager.buildForDay(new ArrayList<>(parser.getPlaylists().values()), parser.getPlaceholder(), date);
        return manager;
    }

    private void write(String ini) throws IOException {
        Files.writeString(dir.resolve("playlist.ini"), ini);
    }

    private static LocalDateTime today(int hour, int minute, int second) {
        return LocalDate.now().atTime(LocalTime.of(hour, minute, second));
    }

    private static String playing(TimelineManager.TimelineSegment segment) {
        // Only the file name is compared, so a track's directory does not matter, and the bundled
        // placeholder is matched by its ending.
        return Path.of(segment.track().path()).getFileName().toString();
    }
}
