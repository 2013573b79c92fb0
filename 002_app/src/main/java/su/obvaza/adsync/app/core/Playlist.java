package su.obvaza.adsync.app.core;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * One playlist section of playlist.ini with its tracks. A null date or time means no bound, and
 * null days means every day.
 */
@Getter
@Setter
public class Playlist {
    private String id;
    private String name;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalTime startTime;
    private LocalTime endTime;
    private Set<DayOfWeek> days;
    private final List<Track> tracks = new ArrayList<>();

    /**
     * duration is in seconds; zero or less fills the rest of the slot.
     */
    public record Track(String playlistId, String trackName, String path, long duration) {
    }
}
