/*
 * Starts the desktop player. The constructor opens the data directory, the key storage and an
 * empty timeline, then creates the exchange service from them. start builds a window with a
 * full-size media area and an overlay button panel. It starts the exchange service with a hook
 * that rebuilds the timeline after each sync, then plays that timeline. Closing the window stops
 * the player and ends the process.
 */
package su.obvaza.ads.desktop.player;

import dev.dirs.ProjectDirectories;

import java.nio.file.Paths;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.crypto.BouncyCastleInitializer;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.model.DsProperties;
import su.obvaza.adsync.app.model.HomeDirectory;
import su.obvaza.adsync.app.service.ExchangeService;

public class FxApp extends Application {
    private TimelinePlayer player;
    private Stage primaryStage;
    private VBox buttonPanel;
    private HomeDirectory homeDirectory;
    private CryptoContext cryptoContext;
    private Timeline timeline;
    private ExchangeService exchangeService;

    static {
        // Runs once when the class loads, before the constructor opens the key storage, so the
        // crypto provider is registered first.
        BouncyCastleInitializer.load();
    }

    public FxApp() {
        // Order matters: default properties need the home directory, and the exchange service
        // needs both the crypto context and the home directory.
        initWorkspace();
        initDefaultProperties();

        this.exchangeService = new ExchangeService(cryptoContext, homeDirectory);
    }

    @Override
    public void start(Stage stage) {
        primaryStage = stage;
        Image icon = new Image(this.getClass().getResourceAsStream("/ADS.png"));
        primaryStage.getIcons().add(icon);
        
        AnchorPane root = new AnchorPane();

        StackPane mediaContainer = new StackPane();
        player = new TimelinePlayer(mediaContainer);
        // Zero anchors on all four sides stretch the media area over the whole window.
        AnchorPane.setTopAnchor(mediaContainer, 0.0);
        AnchorPane.setBottomAnchor(mediaContainer, 0.0);
        AnchorPane.setLeftAnchor(mediaContainer, 0.0);
        AnchorPane.setRightAnchor(mediaContainer, 0.0);
        root.getChildren().add(mediaContainer);

        buttonPanel = createButtonPanel();
        AnchorPane.setTopAnchor(buttonPanel, 10.0);
        AnchorPane.setRightAnchor(buttonPanel, 10.0);
        // Added after the media area, so the panel is drawn on top of it in the top-right corner.
        root.getChildren().add(buttonPanel);

        // The panel hides in full screen and reappears when full screen is left, for example with
        // ESC.
        stage.fullScreenProperty().addListener((observable, oldValue, newValue) ->
                buttonPanel.setVisible(!newValue));

        Scene scene = new Scene(root, 1280, 720);
        scene.getStylesheets().add(this.getClass().getResource("/style.css").toExternalForm());
        stage.setTitle("ADS Player");
        stage.setScene(scene);
        stage.setOnCloseRequest(e -> shutdown());
        stage.show();

        // Deferred so full screen is requested after show has returned, in a later FX event.
        Platform.runLater(() -> stage.setFullScreen(true));

        // The rebuild hook is registered before start, so it is in place before the service begins
        // working.
        exchangeService
                .afterSync(timeline::rebuild)
                .start();

        player.play(timeline);

        // Closing the window stops the player, exits the FX toolkit and then ends the JVM with
        // status 0, so other running threads cannot keep the process alive.
        primaryStage.setOnCloseRequest(event -> {
            shutdown();
            System.exit(0);
        });
    }

    private VBox createButtonPanel() {
        VBox panel = new VBox(12);
        panel.setAlignment(Pos.TOP_CENTER);
        panel.setPadding(new Insets(15, 10, 15, 10));
        panel.getStyleClass().add("button-panel");
        
        var connectBtn = createIconButton("connection.png", "Подключить к серверу");
        connectBtn.setOnAction(e -> {
            var connectionDialog = new ConnectionDialog(homeDirectory, exchangeService);
            connectionDialog.initOwner(primaryStage);
            // showAndWait blocks this handler until the modal dialog, owned by the main stage, is
            // closed.
            connectionDialog.showAndWait();
        });
        
        Button fullscreenBtn = createIconButton("fullscreen.png", "Полный экран");
        fullscreenBtn.setOnAction(e -> {
            primaryStage.setFullScreenExitHint("Нажмите ESC для выхода из полноэкранного режима");
            // Toggles full screen; the listener in start hides this panel while full screen lasts.
            primaryStage.setFullScreen(!primaryStage.isFullScreen());
        });
        
        Button settingsBtn = createIconButton("cog.png", "Настройки");
        settingsBtn.setOnAction(e -> {
            var settingsDialog = new SettingsDialog(homeDirectory, exchangeService);
            settingsDialog.initOwner(primaryStage);
            settingsDialog.showAndWait();
        });
        
        panel.getChildren().addAll(connectBtn, fullscreenBtn, settingsBtn);
        
        // Hovering darkens the panel and highlights each of its buttons; leaving removes the same
        // classes.
        panel.setOnMouseEntered(e -> {
            panel.getStyleClass().add("panel-darkened");
            for (Node child : panel.getChildren()) {
                if (child instanceof Button btn) {
                    btn.getStyleClass().add("icon-button-hover");
                }
            }
        });
        
        panel.setOnMouseExited(e -> {
            panel.getStyleClass().remove("panel-darkened");
            for (Node child : panel.getChildren()) {
                if (child instanceof Button btn) {
                    btn.getStyleClass().remove("icon-button-hover");
                }
            }
        });
        
        return panel;
    }
    
    private Button createIconButton(String iconName, String tooltip) {
        // Icons are read from the buttons folder on the classpath and scaled to 24 by 24 pixels.
        Image image = new Image(this.getClass().getResourceAsStream("/buttons/" + iconName));
        ImageView icon = new ImageView(image);
        icon.setFitHeight(24);
        icon.setFitWidth(24);
        icon.getStyleClass().add("icon-button-image");

        Button btn = new Button();
        btn.setGraphic(icon);
        btn.getStyleClass().add("icon-button");
        btn.setTooltip(new Tooltip(tooltip));
        
        return btn;
    }


    public void shutdown() {
        // player is only set in start, so it can be null here.
        if (player != null) {
            player.stop();
        }
        Platform.exit();
    }

    private void initWorkspace() {
        // Resolves this application's per-user data directory in the operating system's usual
        // location.
        ProjectDirectories projDirs = ProjectDirectories.from("su", "Obvaza", "AdsPlayer");
        homeDirectory = new HomeDirectory(Paths.get(projDirs.dataDir));

        String pass = "123";

        cryptoContext = new CryptoContext(
                CrossPlatformStorage.open(homeDirectory.getKeyStorageFile(), pass)
        );

        // Starts empty; the afterSync hook set in start rebuilds it.
        this.timeline = new Timeline();
    }

    private void initDefaultProperties() {
        DsProperties properties = homeDirectory.getProperties();

        // Supplies a default server host when none is stored yet.
        if (properties.getCsHost() == null) {
            properties.setCsHost("adserver");
        }
    }
}
