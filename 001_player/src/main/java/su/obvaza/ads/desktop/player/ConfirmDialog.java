/*
 * Builds a modal, borderless confirmation window with a title, a wrapping message and continue and
 * cancel buttons; ask shows it, blocks until it closes and reports whether continue was chosen.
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

public class ConfirmDialog extends Stage {
    private final Button okBtn;
    private final Button cancelBtn;

    public ConfirmDialog(String title, String message) {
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
        // Wrapping only takes effect once the label has a width limit, so long messages grow
        // downward instead of widening the dialog.
        messageLabel.setMaxWidth(400);
        
        okBtn = new Button("Продолжить");
        okBtn.getStyleClass().add("dialog-button-primary");

        cancelBtn = new Button("Отмена");
        cancelBtn.getStyleClass().add("dialog-button-secondary");

        HBox buttonBox = new HBox(15, okBtn, cancelBtn);
        buttonBox.setAlignment(Pos.CENTER);

        root.getChildren().addAll(titleLabel, messageLabel, buttonBox);

        Scene scene = new Scene(root);
        // Together with the transparent stage style, only the VBox styled by the stylesheet is
        // drawn, with no window frame or background.
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());
        setScene(scene);
    }
    
    public boolean ask() {
        // A one-element array lets the button handler set the answer, since lambdas can only
        // capture effectively final locals.
        boolean[] result = {false};

        okBtn.setOnAction(e -> {
            result[0] = true;
            close();
        });
        // Cancel, or closing the window any other way, leaves the answer false.
        cancelBtn.setOnAction(e -> close());
        
        showAndWait();
        return result[0];
    }
}
