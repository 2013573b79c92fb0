/*
 * Collects host, port and device name for a server connection, and keeps the connect button
 * enabled only while all three fields pass their validators. Pressing it locks both buttons and
 * runs the exchange service's connect off the FX thread. It then shows a short fading status popup
 * and restores the buttons. Only on success does it store the port and close the dialog.
 */
package su.obvaza.ads.desktop.player;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import su.obvaza.adsync.app.model.HomeDirectory;
import su.obvaza.adsync.app.service.DeviceType;
import su.obvaza.adsync.app.service.ExchangeService;

public class ConnectionDialog extends Stage {
    /**
     * Property key for the port of the last successful connection; the field falls back to 8024
     * when it is unset.
     */
    private static final String REST_PORT_PROP = "restPort";

    public ConnectionDialog(HomeDirectory homeDirectory, ExchangeService exchangeService) {
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.TRANSPARENT);
        setTitle("Подключение к серверу");

        VBox root = new VBox(15);
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().add("connection-dialog");
        root.setPadding(new Insets(25, 30, 25, 30));

        Label titleLabel = new Label("Подключение к серверу");
        titleLabel.getStyleClass().add("dialog-title");

        // The host comes from the stored properties, which FxApp fills with a default when none is
        // set.
        var hostField = new InputField("Хост", homeDirectory.getProperties().getCsHost());
        var portField = new InputField("Порт", homeDirectory.getProperties().getProperty(REST_PORT_PROP, "8024"));
        var nameField = new InputField("Имя", "Desktop Player");

        hostField.addValidator(new HostValidator());
        portField.addValidator(new PortValidator());
        nameField.addValidator(new AlphaNumericSpacesValidator());

        var cancelBtn = new Button("Отмена");
        cancelBtn.getStyleClass().add("dialog-button-secondary");
        cancelBtn.setOnAction(e -> close());

        var connectBtn = new Button("Подключиться");
        connectBtn.getStyleClass().add("dialog-button-primary");
        connectBtn.setOnAction(e -> {
            var deviceId = homeDirectory.getProperties().getDeviceId();
            var host = hostField.getValue();
            // The button is only enabled while every field validates, so parsing depends on the
            // port validator rejecting non-numeric text; otherwise this line throws on the FX
            // thread.
            var port = Integer.parseInt(portField.getValue());
            var name = nameField.getValue();

            cancelBtn.setDisable(true);
            connectBtn.setDisable(true);

            // Pinning the minimum width to the current width keeps the button from resizing when
            // its label changes to the progress text.
            var originalWidth = connectBtn.getWidth();
            connectBtn.setMinWidth(originalWidth);
            connectBtn.setText("Соединение...");
            
            // connect runs on the common fork-join pool so the window keeps responding;
            // whenComplete then runs on a pool thread, which is why every UI change below goes
            // through Platform.runLater.
            CompletableFuture.supplyAsync(() -> exchangeService.connect(deviceId, host, port, name, DeviceType.DESKTOP))
                    .whenComplete((result, ex) -> {
                        // A thrown connect leaves no result and counts as a failure.
                        if (ex == null && result.isRight()) {
                            // Only a successful connect saves the port, so the next dialog opens
                            // with it prefilled.
                            homeDirectory.getProperties().setProperty(REST_PORT_PROP, String.valueOf(port));

                            // On success the Right holds the device identifier returned by
                            // connect, shown under the status text.
                            String newDeviceId = result.getRight().get();
                            Label statusLabel = new Label();
                            statusLabel.getStyleClass().add("status-label");
                            statusLabel.setText("Подключено");
                            statusLabel.setStyle("-fx-text-fill: #4caf50; -fx-font-weight: bold;");

                            Label deviceIdLabel = new Label(newDeviceId);
                            deviceIdLabel.getStyleClass().add("field-label");

                            VBox messageContainer = new VBox(10, statusLabel, deviceIdLabel);
                            Platform.runLater(() -> new FadeMessage(messageContainer).play());

                        } else {
                            // A thrown exception has no Left to read, so it is reported as an
                            // unknown error; otherwise the error carried in the Left is shown.
                            ExchangeService.ConnectionError connectionError = ex != null
                                    ? new ExchangeService.ConnectionError.UnknownError()
                                    : result.getLeft().get();

                            Label statusLabel = new Label();
                            statusLabel.getStyleClass().add("status-label");
                            statusLabel.setText(connectionError.ruMsg());
                            statusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
                            Platform.runLater(() -> new FadeMessage(statusLabel).play());
                        }

                        if (ex != null) {
                            System.err.println(ex);
                        }

                        // Buttons are restored on every outcome, so after a failure the user can
                        // edit the fields and retry.
                        Platform.runLater(() -> {
                            connectBtn.setText("Подключиться");
                            connectBtn.setDisable(false);
                            cancelBtn.setDisable(false);
                        });

                        if (ex == null && result.isRight()) {
                            // Queued after the button reset and the status popup, so both run
                            // before the dialog closes.
                            Platform.runLater(this::close);
                        }
                    });
        });

        var accessor = new ButtonAccessor(connectBtn);
        accessor.dependsOn(hostField)
                .dependsOn(portField)
                .dependsOn(nameField);
        // Checks the stored values too, before any field is edited.
        accessor.validate();

        HBox buttonBox = new HBox(15, connectBtn, cancelBtn);
        buttonBox.setAlignment(Pos.CENTER);
        // The extra top margin separates the buttons from the name field.
        VBox.setMargin(buttonBox, new Insets(20, 0, 0, 0));

        root.getChildren().addAll(titleLabel, hostField, portField, nameField, buttonBox);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());
        setScene(scene);

    }
}
