/*
 * Shows, inside a given StackPane, the media that a timeline schedules for the current moment.
 * play starts a single-thread scheduler that polls the timeline every 100 ms. When the segment due
 * now differs from the last one started, playSegment is posted to the JavaFX thread, where images
 * go to one view and videos play muted, looped and seeked into a second view. A third view on top
 * holds a snapshot of the outgoing frame until the new content is ready. stop shuts the scheduler
 * down and clears all views, and play calls it first.
 */
package su.obvaza.ads.desktop.player;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.core.TimelineManager;

public class TimelinePlayer {

    /**
     * Each play creates a new scheduler, since a shut-down executor cannot be reused; it also runs
     * the delayed task that stops a video when its segment ends.
     */
    private ScheduledExecutorService scheduler;
    private final StackPane root;
    private final ImageView imageView = new ImageView();
    private final MediaView mediaView = new MediaView();
    private final ImageView freezeImageView = new ImageView();
    private MediaPlayer mediaPlayer;
    private Timeline timeline;
    private TimelineManager.TimelineSegment currentSegment;
    /**
     * Written by whoever calls play and stop, and read on the scheduler thread and the JavaFX
     * thread.
     */
    private volatile boolean running = false;
    private ScheduledFuture<?> currentStopTask;

    public TimelinePlayer(StackPane root) {
        this.root = root;
        this.root.setStyle("-fx-background-color: white;");

        imageView.setPreserveRatio(true);
        imageView.fitWidthProperty().bind(root.widthProperty());
        imageView.fitHeightProperty().bind(root.heightProperty());

        mediaView.setPreserveRatio(true);
        mediaView.fitWidthProperty().bind(root.widthProperty());
        mediaView.fitHeightProperty().bind(root.heightProperty());

        freezeImageView.setPreserveRatio(true);
        freezeImageView.fitWidthProperty().bind(root.widthProperty());
        freezeImageView.fitHeightProperty().bind(root.heightProperty());
        freezeImageView.setVisible(false);

        // Children added later are drawn on top, so the freeze overlay covers both content views.
        root.getChildren().addAll(imageView, mediaView, freezeImageView);
    }

    public void play(Timeline timeline) {
        stop();
        this.timeline = timeline;
        this.running = true;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // A zero initial delay starts the first segment right away; later changes are picked up
        // within about 100 ms.
        this.scheduler.scheduleAtFixedRate(this::update, 0, 100, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        // Forgotten so that the next play shows the segment due again after the cleanup below.
        currentSegment = null;
        if (currentStopTask != null) {
            currentStopTask.cancel(false);
            currentStopTask = null;
        }
        // Cleanup is posted to the JavaFX thread because stop may be called from another thread.
        // Posted tasks run in order, so a playSegment queued before stop is undone by this
        // cleanup.
        Platform.runLater(() -> {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.dispose();
                mediaPlayer = null;
            }
            mediaView.setMediaPlayer(null);
            imageView.setImage(null);
            freezeImageView.setImage(null);
            freezeImageView.setVisible(false);
            imageView.setVisible(false);
            mediaView.setVisible(false);
        });
    }

    private void update() {
        if (!running) return;

        LocalDateTime now = LocalDateTime.now();
        // A null result leaves whatever is on screen in place, and an equal segment is skipped, so
        // a segment already started is not restarted on later ticks.
        TimelineManager.TimelineSegment segment = timeline.at(now);

        if (segment != null && !segment.equals(currentSegment)) {
            currentSegment = segment;
            // The tick time is passed along, so the video offset is measured from when the change
            // was detected, not from when the JavaFX thread reaches it.
            Platform.runLater(() -> playSegment(segment, now));
        }
    }

    private Image captureCurrentFrame() {
        // A video counts as showing once its player has left UNKNOWN and is not DISPOSED;
        // otherwise a visible image is reused. When neither applies this returns null, and
        // playSegment then leaves the overlay untouched.
        if (mediaView.getMediaPlayer() != null && mediaPlayer != null
                && mediaPlayer.getStatus() != MediaPlayer.Status.UNKNOWN
                && mediaPlayer.getStatus() != MediaPlayer.Status.DISPOSED) {
            return mediaView.snapshot(null, null);
        }
        if (imageView.getImage() != null && imageView.isVisible()) {
            return imageView.getImage();
        }
        return null;
    }

    private void playSegment(TimelineManager.TimelineSegment segment, LocalDateTime now) {
        Image frozen = captureCurrentFrame();
        if (frozen != null) {
            freezeImageView.setImage(frozen);
            freezeImageView.setVisible(true);
        }

        // Cancelled so that the previous video's end-of-segment stop cannot halt the player
        // created below.
        if (currentStopTask != null) {
            currentStopTask.cancel(false);
            currentStopTask = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        mediaView.setMediaPlayer(null);
        mediaView.setVisible(false);
        imageView.setVisible(false);
        imageView.setImage(null);

        File file = new File(segment.track().path());
        // A missing file is only logged; with every view hidden, the white background shows until
        // the next segment.
        if (!file.exists()) {
            System.err.println("File not found: " + segment.track().path());
            freezeImageView.setVisible(false);
            return;
        }

        if (isImage(file)) {
            // Loading in the background returns at once. The overlay is dropped immediately if the
            // image has already failed or finished, and otherwise when progress reaches 1.0 or an
            // error appears. Images get no stop task and stay until the next segment.
            Image img = new Image(file.toURI().toString(), true);
            imageView.setImage(img);
            imageView.setVisible(true);

            if (img.isError() || img.getProgress() >= 1.0) {
                freezeImageView.setVisible(false);
            } else {
                img.progressProperty().addListener((obs, oldVal, newVal) -> {
                    if (newVal.doubleValue() >= 1.0 || img.isError()) {
                        Platform.runLater(() -> freezeImageView.setVisible(false));
                    }
                });
            }
            return;
        }

        long offsetMillis = 0;
        // Example: a segment from 10:00:00 to 10:00:30 detected at 10:00:12 gives a duration of
        // 30000, an offset of 12000 and 18000 ms remaining. If the tick falls before the start,
        // the offset stays 0, and it is capped at the duration.
        long segmentDurationMillis = ChronoUnit.MILLIS.between(segment.startTime(), segment.endTime());
        if (now.isAfter(segment.startTime())) {
            offsetMillis = ChronoUnit.MILLIS.between(segment.startTime(), now);
            if (offsetMillis > segmentDurationMillis) offsetMillis = segmentDurationMillis;
        }
        long remainingMillis = ChronoUnit.MILLIS.between(now, segment.endTime());
        if (remainingMillis <= 0) {
            freezeImageView.setVisible(false);
            return;
        }

        try {
            Media media = new Media(file.toURI().toString());
            MediaPlayer newPlayer = new MediaPlayer(media);
            // Autoplay is off so the seek in the ready handler happens before playback starts; the
            // clip is muted and loops until the stop task ends it.
            newPlayer.setAutoPlay(false);
            newPlayer.setVolume(0);
            newPlayer.setCycleCount(MediaPlayer.INDEFINITE);
            mediaPlayer = newPlayer;

            mediaView.setMediaPlayer(newPlayer);
            mediaView.setVisible(false);

            final long finalOffsetMillis = offsetMillis;

            newPlayer.setOnError(() -> {
                System.err.println("Video play error: " + newPlayer.getError());
                freezeImageView.setVisible(false);
            });

            newPlayer.setOnReady(() -> {
                // Stopped while the video was loading: nothing is left to play it on.
                if (!running) return;
                if (finalOffsetMillis > 0) {
                    newPlayer.seek(Duration.millis(finalOffsetMillis));
                }
                newPlayer.play();

                PauseTransition delay = new PauseTransition(Duration.millis(80));
                delay.setOnFinished(e -> {
                    freezeImageView.setVisible(false);
                    mediaView.setVisible(true);
                });
                delay.play();

                // The delay is the time remaining as measured at the tick, not from when loading
                // finished. The stop runs on the JavaFX thread, acts on whichever player is
                // current at that moment, and does nothing once running is false.
                currentStopTask = scheduler.schedule(() -> {
                    Platform.runLater(() -> {
                        if (mediaPlayer != null && running) {
                            mediaPlayer.stop();
                        }
                    });
                }, remainingMillis, TimeUnit.MILLISECONDS);
            });

        } catch (Exception e) {
            // Failures while creating Media or MediaPlayer, such as an unsupported format, are
            // logged and the overlay is hidden, leaving a blank view.
            System.err.println("Video play error: " + e.getMessage());
            freezeImageView.setVisible(false);
        }
    }

    /**
     * Decides by file extension, ignoring case, so "Banner.PNG" counts as an image; every other
     * file is treated as video.
     */
    private boolean isImage(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }

}
