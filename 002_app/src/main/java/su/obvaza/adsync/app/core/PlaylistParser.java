/*
 * Reads playlist.ini from a content directory through IniFile and turns its sections into
 * playlists and tracks. A section named placeholder, in any case, gives the placeholder path. A
 * section without a dot defines a playlist's schedule, and a section of the form playlist.file
 * adds one track to that playlist. All parsing happens in the constructor, and the getters only
 * hand back its results.
 */
package su.obvaza.adsync.app.core;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistParser {
    private static final Logger log = LoggerFactory.getLogger(PlaylistParser.class);
    /**
     * Dates are written day.month.year, with a two-digit day and month and a four-digit year.
     */
    private static final DateTimeFormatter L_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Day tokens must match these three-letter abbreviations exactly, case included; an unknown
     * token puts null into the set.
     */
    private static final Map<String, DayOfWeek> DAYS_MAPPER = Map.of(
            "Mon", DayOfWeek.MONDAY,
            "Tue", DayOfWeek.TUESDAY,
            "Wed", DayOfWeek.WEDNESDAY,
            "Thu", DayOfWeek.THURSDAY,
            "Fri", DayOfWeek.FRIDAY,
            "Sat", DayOfWeek.SATURDAY,
            "Sun", DayOfWeek.SUNDAY
    );

    private String placeholder;
    private Map<String, Playlist> playlists;

    public PlaylistParser(Path contentDir) {
        playlists = new HashMap<>();
        log.info("Playlist parsing");

        IniFile iniFile = new IniFile(contentDir.resolve("playlist.ini"));
        for (Map.Entry<String, Map<String, String>> sectionEntry : iniFile.getSections()) {
            String section = sectionEntry.getKey();
            Map<String, String> values = sectionEntry.getValue();

            if ("placeholder".equals(section.toLowerCase())) {
                // A relative url resolves against the content directory, while an absolute url
                // replaces it.
                placeholder = contentDir.resolve(values.get("url")).toAbsolutePath().toString();
                continue;
            }

            int index = section.indexOf('.');
            String playlistSection = index == -1 ? section : section.substring(0, index);
            String fileSection = index != -1 ? section.substring(index + 1) : "";

            // A track section may come before its playlist section, because its track lands in a
            // Playlist that the later header section fills in.
            Playlist playlist = playlists.computeIfAbsent(playlistSection, s -> new Playlist());
            if (index == -1) {
                log.debug("Found playlist {}", values.get("name"));

                playlist.setName(values.get("name"));
                playlist.setId(playlistSection);
                // The literal unlimited becomes null, which TimelineManager treats as no bound.
                // Any other value, including a missing one, must parse, or an exception escapes
                // the constructor.
                playlist.setStartDate("unlimited".equals(values.get("startDate"))
                        ? null
                        : LocalDate.parse(values.get("startDate"), L_DATE_FORMATTER));
                playlist.setEndDate("unlimited".equals(values.get("endDate"))
                        ? null
                        : LocalDate.parse(values.get("endDate"), L_DATE_FORMATTER));
                // Times use ISO form, such as 08:30 or 08:30:15.
                playlist.setStartTime("unlimited".equals(values.get("startTime"))
                        ? null
                        : LocalTime.parse(values.get("startTime")));
                playlist.setEndTime("unlimited".equals(values.get("endTime"))
                        ? null
                        : LocalTime.parse(values.get("endTime")));
                playlist.setDays(parseDays(values.get("days")));
            } else {
                log.debug("Found track {} from playlist {}", values.get("url"), playlist.getName());
                // timeplay is the track length in seconds, because TimelineManager adds it with
                // plusSeconds. Zero or less makes that track fill its whole slot.
                playlist.getTracks().add(new Playlist.Track(
                        playlistSection,
                        fileSection,
                        contentDir.resolve(values.get("url")).toAbsolutePath().toString(),
                        Long.valueOf(values.get("timeplay"))
                 )
                );
            }
            log.info("Playlists parsing finished");
        }
    }

    private static Set<DayOfWeek> parseDays(String value) {
        Set<DayOfWeek> dayOfWeeks = new HashSet<>();
        // Tokens are not trimmed, so the list must have no spaces, as in Mon,Wed,Fri.
        for (String day : value.split(",")) {
            dayOfWeeks.add(DAYS_MAPPER.get(day));
        }
        return dayOfWeeks;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public Map<String, Playlist> getPlaylists() {
        return playlists;
    }
}
