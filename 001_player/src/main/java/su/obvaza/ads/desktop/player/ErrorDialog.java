/*
 * Builds a modal, borderless error window with a title, a wrapping message and a single continue
 * button that closes it; the caller decides how to show it.
 */
package su.obvaza.ads.desktop.player;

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

public class ErrorDialog extends Stage {

    public ErrorDialog(String title, String message) {
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.TRANSPARENT);
        setTitle(title);

        VBox root = new VBox(15);
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().add("connection-dialog");
        root.setPadding(new Insets(25, 30, 25, 30));

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("dialog-title");

        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px;");
        // With this limit, the label wraps long messages onto more lines instead of widening the
        // window past 400 pixels.
        messageLabel.setMaxWidth(400);

        Button okBtn = new Button("Продолжить");
        okBtn.getStyleClass().add("dialog-button-primary");
        okBtn.setOnAction(e -> close());

        HBox buttonBox = new HBox(15, okBtn);
        buttonBox.setAlignment(Pos.CENTER);

        root.getChildren().addAll(titleLabel, messageLabel, buttonBox);

        Scene scene = new Scene(root);
        // A transparent fill plus the transparent stage style means only the stylesheet-styled
        // VBox is visible.
        scene.setFill(Color.TRANSPARENT);
        // getResource returns null when the stylesheet is missing from the classpath, so
        // construction then fails with a NullPointerException.
        scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());
        setScene(scene);
    }
}
