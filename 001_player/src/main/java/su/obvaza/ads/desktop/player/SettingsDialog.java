/*
 * Builds a modal, frameless settings window that edits the server host and port stored in the home
 * directory's properties and shows read-only connection information. The host and port fields
 * start from the stored values and carry validators. Saving writes both values back, restarts the
 * exchange service and closes the window; cancelling only closes it. The connection status, device
 * identifier and channel state are read once while the window is built and are not refreshed while
 * it stays open.
 */
package su.obvaza.ads.desktop.player;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import su.obvaza.adsync.app.exchange.CommunicationChannel;
import su.obvaza.adsync.app.model.HomeDirectory;
import su.obvaza.adsync.app.service.ExchangeService;

public class SettingsDialog extends Stage {

    private final HomeDirectory homeDirectory;
    private final ExchangeService exchangeService;

    public SettingsDialog(HomeDirectory homeDirectory, ExchangeService exchangeService) {
        this.homeDirectory = homeDirectory;
        this.exchangeService = exchangeService;

        // APPLICATION_MODAL blocks input to the application's other windows until this one closes.
        // TRANSPARENT removes the platform frame, and together with the transparent scene fill
        // below it lets the styled root set the visible shape.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.TRANSPARENT);

        this.setTitle("Настройки");

        VBox root = new VBox(15);
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().add("connection-dialog");
        root.setPadding(new Insets(25, 30, 25, 30));

        Label titleLabel = new Label("Настройки");
        titleLabel.getStyleClass().add("dialog-title");

        Label serverSection = new Label("Сервер");
        serverSection.getStyleClass().add("section-label");

        InputField hostField = new InputField("Хост", getCurrentHost());
        // Validators are added right after construction, so the stored values are checked before
        // the dialog is shown, and an unacceptable stored value starts out marked invalid.
        hostField.addValidator(new HostValidator());

        InputField portField = new InputField("Порт", getCurrentPort());
        portField.addValidator(new PortValidator());

        Label statusSection = new Label("Состояние подключения");
        statusSection.getStyleClass().add("section-label");

        Label statusLabel = new Label();
        statusLabel.getStyleClass().add("status-label");
        updateStatusLabel(statusLabel);

        Label deviceIdLabel = new Label("Идентификатор оборудования");
        deviceIdLabel.getStyleClass().add("field-label");

        TextField deviceIdField = new TextField(getCurrentDeviceId());
        // The device identifier is shown but cannot be edited, and saving never writes it.
        deviceIdField.setEditable(false);
        deviceIdField.getStyleClass().add("dialog-field-readonly");

        VBox statusBox = new VBox(8, statusLabel, deviceIdLabel, deviceIdField);
        statusBox.setAlignment(Pos.CENTER_LEFT);

        Label exchangeSection = new Label("Состояние канала обмена");
        exchangeSection.getStyleClass().add("section-label");

        Label exchangeLabel = new Label();
        exchangeLabel.getStyleClass().add("status-label");
        updateExchangeLabel(exchangeLabel);

        VBox exchangeBox = new VBox(8, exchangeLabel);
        exchangeBox.setAlignment(Pos.CENTER_LEFT);

        Button saveBtn = new Button("Сохранить");
        saveBtn.getStyleClass().add("dialog-button-primary");
        saveBtn.setOnAction(e -> {
            String host = hostField.getValue();
            String portStr = portField.getValue();

            // Both values are stored trimmed, and the port is kept as text; the service is
            // restarted only after both properties have been written.
            homeDirectory.getProperties().setCsHost(host);
            homeDirectory.getProperties().setSyncPort(portStr);
            exchangeService.restart();

            close();
        });

        Button cancelBtn = new Button("Отмена");
        cancelBtn.getStyleClass().add("dialog-button-secondary");
        cancelBtn.setOnAction(e -> close());

        HBox buttonBox = new HBox(15, saveBtn, cancelBtn);
        buttonBox.setAlignment(Pos.CENTER);

        VBox versionContainer = new VBox(2);
        versionContainer.setAlignment(Pos.BOTTOM_CENTER);

        Label versionLabel = new Label("Версия: " + System.getProperty("app.version", "DEV"));
        versionLabel.getStyleClass().add("field-label");
        versionLabel.setAlignment(Pos.CENTER);

        // Without app.buildDate set, today's date is shown in ISO yyyy-MM-dd form, so a run
        // without that property reports the current day as its build.
        Label buildDateLabel = new Label("Сборка: "
                + System.getProperty("app.buildDate",LocalDate.now().format(DateTimeFormatter.ISO_DATE)));
        buildDateLabel.getStyleClass().add("field-label");
        buildDateLabel.setAlignment(Pos.CENTER);

        versionContainer.getChildren().addAll(versionLabel, buildDateLabel);

        Region spacer = new Region();
        // The spacer takes all extra height, which pushes the version block to the bottom when the
        // window is taller than its content.
        VBox.setVgrow(spacer, Priority.ALWAYS);

        root.getChildren().addAll(
                titleLabel,
                serverSection, hostField, portField,
                statusSection, statusBox,
                exchangeSection, exchangeBox,
                buttonBox,
                spacer,
                versionContainer
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // style.css must sit at the classpath root; otherwise getResource returns null,
        // toExternalForm throws, and the dialog cannot be built.
        scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());

        new ButtonAccessor(saveBtn)
                .dependsOn(hostField)
                .dependsOn(portField);

        setScene(scene);
    }

    /**
     * Reports "connected" whenever a non-blank device identifier is stored; no network check is
     * made here.
     */
    private void updateStatusLabel(Label label) {
        boolean connected = isConnected();
        if (connected) {
            label.setText("Подключено");
            label.setStyle("-fx-text-fill: #4caf50; -fx-font-weight: bold;");
        } else {
            label.setText("Не подключено");
            label.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
        }
    }


    /**
     * Green means an active channel, orange means the server is being searched for, and red means
     * the connection was rejected. Any other state falls to the default branch and is shown in red
     * as exchange disabled.
     */
    private void updateExchangeLabel(Label label) {
        CommunicationChannel.ConnectionState state = exchangeService.connectionState();
        switch (state) {
            case ACTIVE -> {
                label.setText("Установлено подключение");
                label.setStyle("-fx-text-fill: #4caf50; -fx-font-weight: bold;");
            }
            case REJECTED -> {
                label.setText("Сервер отклонил подключение");
                label.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
            }
            case WAITING -> {
                label.setText("Поиск сервера");
                label.setStyle("-fx-text-fill: #ff9800; -fx-font-weight: bold;");
            }
            default -> {
                label.setText("Обмен отключен");
                label.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
            }
        }
    }

    /**
     * Whitespace-only identifiers count as missing, the same test getCurrentDeviceId uses, so the
     * status label and the identifier field agree.
     */
    private boolean isConnected() {
        String deviceId = homeDirectory.getProperties().getDeviceId();
        return deviceId != null && !deviceId.trim().isEmpty();
    }

    private String getCurrentHost() {
        return homeDirectory.getProperties().getCsHost();
    }

    private String getCurrentPort() {
        return homeDirectory.getProperties().getSyncPort();
    }

    private String getCurrentDeviceId() {
        String deviceId = homeDirectory.getProperties().getDeviceId();
        return (deviceId != null && !deviceId.trim().isEmpty()) ? deviceId : "NO DEVICE ID";
    }
}
