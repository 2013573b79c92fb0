/*
 * Runs the player's JavaFX window and dialogs on a registered primary stage and drives them with
 * an FxRobot. The window test starts the whole application. The other tests build a single fixture
 * on the FX thread, show it, change its fields and check the buttons, the labels and what ends up
 * in the home directory's properties. The connection tests use either a local content server stub
 * or an exchange service with no crypto context, so that connect succeeds in one case and throws
 * in the other. Every wait is bounded, so a UI that never reaches the expected state fails the
 * test instead of hanging it.
 */
package su.obvaza.ads.desktop.player;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import stub.contentserver.ContentServerStub;
import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.crypto.BouncyCastleInitializer;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.model.HomeDirectory;
import su.obvaza.adsync.app.service.ExchangeService;

/**
 * Headless (Monocle) runs of the player's window and dialogs.
 */
class PlayerFxTest {
    /**
     * One robot serves all tests; its lookups search the windows that are open, so each test
     * closes what it opened.
     */
    private final FxRobot robot = new FxRobot();

    @TempDir
    Path tmp;

    /**
     * The primary stage must be registered before any setupApplication or setupFixture call, and
     * Bouncy Castle is loaded before the connection test builds a crypto context.
     */
    @BeforeAll
    static void toolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
        BouncyCastleInitializer.load();
    }

    @Test
    void appOpensFullScreenWithThePlaceholderAndTogglesFullScreen() throws Exception {
        FxToolkit.setupApplication(FxApp.class);
        Stage stage = FxToolkit.toolkitContext().getRegisteredStage();
        // Application setup is asynchronous, so the test waits up to 5 seconds for full screen and
        // then for the bundled logo, instead of asserting at once.
        WaitForAsyncUtils.waitFor(5, SECONDS, stage::isFullScreen);
        assertEquals("ADS Player", stage.getTitle());
        WaitForAsyncUtils.waitFor(5, SECONDS, () -> showing(stage.getScene().getRoot(), "/obvaza_logo.png"));

        // While the window is full screen the button panel is hidden. Leaving full screen shows
        // it, and hovering over it adds the panel-darkened style class.
        VBox panel = robot.lookup(".button-panel").queryAs(VBox.class);
        assertFalse(panel.isVisible());
        robot.interact(() -> stage.setFullScreen(false));
        assertTrue(panel.isVisible());
        robot.moveTo(panel);
        assertTrue(panel.getStyleClass().contains("panel-darkened"));
        // The panel's second child is the control that returns the window to full screen, which
        // hides the panel again.
        robot.clickOn(panel.getChildren().get(1));
        assertTrue(stage.isFullScreen());
        assertFalse(panel.isVisible());
        // Closing the stages keeps later tests from finding this window's nodes.
        FxToolkit.cleanupStages();
    }

    @Test
    void timelinePlayerShowsTheImageDueNow() throws Exception {
        // The bundled image is copied under a known name. The playlist has no date or time bounds
        // and covers every weekday, and timeplay=0 makes the track fill the rest of its slot, so
        // a.png is due whenever the test runs.
        Files.copy(getClass().getResourceAsStream("/ADS.png"), tmp.resolve("a.png"));
        Files.writeString(tmp.resolve("playlist.ini"), """
                [all]
                name=All
                startDate=unlimited
                endDate=unlimited
                startTime=unlimited
                endTime=unlimited
                days=Mon,Tue,Wed,Thu,Fri,Sat,Sun
                [all.a]
                url=a.png
                timeplay=0
                """);
        Timeline timeline = new Timeline();
        timeline.rebuild(tmp);
        StackPane root = new StackPane();
        TimelinePlayer player = new TimelinePlayer(root);

        player.play(timeline);

        // Matching the temp directory's name plus /a.png proves that the view shows the copied
        // file and not the bundled placeholder.
        WaitForAsyncUtils.waitFor(5, SECONDS, () -> showing(root, tmp.getFileName() + "/a.png"));

        // Played again while the same image is due, it shows that image again after the cleanup.
        player.play(timeline);
        // Draining the queued FX events first makes the wait below look at the state after the
        // second play's cleanup, not at the view left by the first play.
        WaitForAsyncUtils.waitForFxEvents();
        WaitForAsyncUtils.waitFor(5, SECONDS, () -> showing(root, tmp.getFileName() + "/a.png"));
        // Stopping the player ends its playback so that nothing from it runs after the test.
        player.stop();
    }

    @Test
    void settingsShowTheStateAndSaveHostAndPort() throws Exception {
        HomeDirectory home = new HomeDirectory(tmp);
        home.getProperties().setCsHost("adserver");
        // The exchange service has no crypto context, so the dialog shows a device that was never
        // connected. setupFixture builds the dialog on the FX thread.
        SettingsDialog dialog = FxToolkit.setupFixture(() -> new SettingsDialog(home, new ExchangeService(null, home)));
        robot.interact(dialog::show);
        // A fresh home is expected to show the not-connected state, no device id, exchange
        // switched off and the DEV version label.
        for (String text : List.of("Не подключено", "NO DEVICE ID", "Обмен отключен", "Версия: DEV")) {
            assertTrue(robot.lookup(text).tryQuery().isPresent(), text);
        }
        // The fields come in lookup order: index 0 is the host and index 1 is the port.
        List<TextField> fields = List.copyOf(robot.lookup(".dialog-field").queryAllAs(TextField.class));
        Button save = robot.lookup("Сохранить").queryButton();

        // 70000 is above 65535, so the port validator refuses it and Save stays disabled.
        robot.interact(() -> fields.get(1).setText("70000"));
        assertTrue(save.isDisabled());
        robot.interact(() -> {
            fields.get(0).setText("10.1.2.3");
            fields.get(1).setText("7100");
        });
        // Save writes the host and the port to the properties and closes the dialog, which the
        // three assertions below check.
        robot.clickOn(save);

        assertEquals("10.1.2.3", home.getProperties().getCsHost());
        assertEquals("7100", home.getProperties().getSyncPort());
        assertFalse(dialog.isShowing());
    }

    @Test
    void confirmDialogAnswersTrueOnContinueAndFalseOnCancel() throws Exception {
        assertTrue(answer("Продолжить"));
        assertFalse(answer("Отмена"));
    }

    @Test
    void connectionDialogEnablesConnectForValidFieldsAndShowsTheResult() throws Exception {
        // The stub serves an empty content directory. The test reads the stub's ports back instead
        // of assuming the values it passed in.
        try (ContentServerStub server = new ContentServerStub(Files.createDirectories(tmp.resolve("content")), 0, 0,
                Duration.ofSeconds(10))) {
            HomeDirectory home = new HomeDirectory(tmp.resolve("home"));
            home.getProperties().setCsHost("localhost");
            home.getProperties().setSyncPort(String.valueOf(server.syncPort()));
            // The REST port is stored under the raw restPort key, and the dialog connects with it.
            home.getProperties().setProperty("restPort", String.valueOf(server.restPort()));
            ExchangeService service = new ExchangeService(
                    new CryptoContext(CrossPlatformStorage.open(home.getKeyStorageFile(), "123")), home);
            ConnectionDialog dialog = FxToolkit.setupFixture(() -> new ConnectionDialog(home, service));
            robot.interact(dialog::show);
            // The third dialog field is the device name.
            TextField name = List.copyOf(robot.lookup(".dialog-field").queryAllAs(TextField.class)).get(2);
            Button connect = robot.lookup("Подключиться").queryButton();

            // Connect stays disabled for an empty name and for a Cyrillic one, because the name
            // validator accepts only Latin letters, digits and spaces.
            robot.interact(() -> name.setText(""));
            assertTrue(connect.isDisabled());
            robot.interact(() -> name.setText("Зал 1"));
            assertTrue(connect.isDisabled());
            robot.interact(() -> name.setText("Hall 1"));
            assertFalse(connect.isDisabled());
            robot.clickOn(connect);

            // After a successful connect the dialog shows the connected state and the newly stored
            // device id, saves the name and then closes by itself.
            WaitForAsyncUtils.waitFor(10, SECONDS, () -> robot.lookup("Подключено").tryQuery().isPresent());
            String id = home.getProperties().getDeviceId();
            assertTrue(robot.lookup(id).tryQuery().isPresent());
            assertEquals("Hall 1", home.getProperties().getName());
            WaitForAsyncUtils.waitFor(5, SECONDS, () -> !dialog.isShowing());
            // The service is stopped before try-with-resources closes the stub, so that its sync
            // channel does not outlive the server.
            service.stop();
        }
    }

    @Test
    void connectionDialogShowsAConnectThatThrowsAndLetsTheUserRetry() throws Exception {
        HomeDirectory home = new HomeDirectory(tmp);
        home.getProperties().setCsHost("localhost");
        // Without a key storage, connect throws.
        ConnectionDialog dialog = FxToolkit.setupFixture(() -> new ConnectionDialog(home, new ExchangeService(null, home)));
        robot.interact(dialog::show);
        Button connect = robot.lookup("Подключиться").queryButton();

        robot.clickOn(connect);

        // The failure label appears, Connect becomes enabled again for a retry and the dialog
        // stays open.
        WaitForAsyncUtils.waitFor(5, SECONDS, () -> robot.lookup("Не удалось подключить").tryQuery().isPresent());
        WaitForAsyncUtils.waitFor(5, SECONDS, () -> !connect.isDisabled());
        assertTrue(dialog.isShowing());
        robot.interact(dialog::close);
    }

    /**
     * ask() runs on the FX thread through runLater and completes the future with the button's
     * answer. The 5-second get fails the test if the click never closes the dialog.
     */
    private boolean answer(String button) throws Exception {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        Platform.runLater(() -> answer.complete(new ConfirmDialog("Удалить?", "Контент будет удалён").ask()));
        // ask() shows the dialog before it waits, so the dialog is up once these events are done.
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn(button);
        return answer.get(5, SECONDS);
    }

    /**
     * Searches every node under the root for a visible ImageView whose image URL ends with the
     * given text.
     */
    private static boolean showing(Node root, String imageUrlEnd) {
        return root.lookupAll("*").stream().anyMatch(node -> node instanceof ImageView view && view.isVisible()
                && view.getImage() != null && view.getImage().getUrl().endsWith(imageUrlEnd));
    }
}
