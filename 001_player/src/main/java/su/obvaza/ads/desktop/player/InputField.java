/*
 * Wraps a titled text field that checks its text against registered validators and reports the
 * result in two ways. Every text change, focus change and validator addition runs
 * validateFieldInstant, which sets the error style class, the valid flag and the last error
 * message at once. validateFieldWithTooltip then shows the failing validator's message in a
 * tooltip below the field, but only while the field has focus. While the user types, the tooltip
 * check waits for a 300 ms pause that restarts on each keystroke.
 */
package su.obvaza.ads.desktop.player;

import java.util.LinkedList;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class InputField extends HBox {

    private final TextField valueField;
    /**
     * Checked in insertion order; the first validator that rejects the text supplies the error
     * message, and later ones are not consulted.
     */
    private final LinkedList<PropertyValidator> validators = new LinkedList<>();
    private final Tooltip errorTooltip;
    private boolean isFocused = false;
    /**
     * Only a rejecting validator sets this to false, so a field with no validators always reports
     * valid.
     */
    private boolean valid = true;
    private final PauseTransition validationPause = new PauseTransition(Duration.millis(300));
    private String lastErrorMessage = "";

    public InputField(String title, String value) {
        VBox valueContainer = new VBox(4);
        valueContainer.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("field-label");

        valueField = new TextField(value);
        valueField.getStyleClass().add("dialog-field");

        errorTooltip = new Tooltip();
        errorTooltip.getStyleClass().add("error-tooltip");
        errorTooltip.setShowDelay(Duration.millis(50));
        errorTooltip.setHideDelay(Duration.millis(50));

        valueField.textProperty().addListener((obs, oldVal, newVal) -> {
            validateFieldInstant(newVal);
            errorTooltip.hide();
            validationPause.stop();
            // The handler is replaced and the pause restarted on every change, so typing "8",
            // "80", "808" quickly leads to one tooltip check, for "808", 300 ms after the last
            // keystroke.
            validationPause.setOnFinished(e -> validateFieldWithTooltip(newVal));
            validationPause.play();
        });

        valueField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            isFocused = newVal;
            // Both branches cancel any pending tooltip check and revalidate. On losing focus the
            // tooltip is hidden first, and with isFocused already false validateFieldWithTooltip
            // cannot reopen it.
            if (!newVal) {
                errorTooltip.hide();
                validationPause.stop();
                validateFieldInstant(valueField.getText());
                validateFieldWithTooltip(valueField.getText());
            } else {
                validationPause.stop();
                validateFieldInstant(valueField.getText());
                validateFieldWithTooltip(valueField.getText());
            }
        });

        valueContainer.getChildren().addAll(valueField);

        this.setSpacing(10);
        this.getChildren().addAll(titleLabel, valueContainer);
        this.setAlignment(Pos.CENTER_LEFT);
    }

    private void validateFieldInstant(String value) {
        for (InputField.PropertyValidator validator : validators) {
            if (!validator.validate(value)) {
                // Removing before adding keeps a single copy of the error class, since a style
                // class list can hold duplicates.
                valueField.getStyleClass().remove("dialog-field-error");
                valueField.getStyleClass().add("dialog-field-error");
                lastErrorMessage = validator.errorMessage();
                valid = false;
                return;
            }
        }

        // Если все валидаторы пройдены
        valueField.getStyleClass().remove("dialog-field-error");
        valid = true;
        lastErrorMessage = "";
    }

    private void validateFieldWithTooltip(String value) {
        for (InputField.PropertyValidator validator : validators) {
            if (!validator.validate(value)) {
                // Если поле в фокусе, показываем тултип с ошибкой
                if (isFocused) {
                    errorTooltip.setText(validator.errorMessage());
                    showTooltip();
                }
                return;
            }
        }

        // Если все валидаторы пройдены, скрываем тултип
        errorTooltip.hide();
    }

    private void showTooltip() {
        try {
            // A field that is not yet in a scene with a window gets no tooltip, as when
            // addValidator runs from a dialog's constructor.
            if (valueField.getScene() == null || valueField.getScene().getWindow() == null) {
                return;
            }
            // Screen position is the window's origin, plus the scene's offset inside the window,
            // plus the field's position within the scene; y also adds the field's height and 5
            // pixels so the tooltip sits just below it.
            double x = valueField.getScene().getWindow().getX() +
                    valueField.localToScene(valueField.getBoundsInLocal()).getMinX() +
                    valueField.getScene().getX();
            double y = valueField.getScene().getWindow().getY() +
                    valueField.localToScene(valueField.getBoundsInLocal()).getMinY() +
                    valueField.getScene().getY() +
                    valueField.getHeight() + 5;
            errorTooltip.show(valueField, x, y);
        } catch (Exception e) {
        }
    }

    /**
     * Validates at once, so a field created with unacceptable initial text is marked invalid
     * before any edit; the tooltip stays hidden unless the field is focused.
     */
    public void addValidator(InputField.PropertyValidator validator) {
        validators.add(validator);
        // Выполняем валидацию сразу после добавления валидатора
        validationPause.stop();
        validateFieldInstant(valueField.getText());
        validateFieldWithTooltip(valueField.getText());
    }

    public boolean isValid() {
        return valid;
    }

    public void addTextChangeListener(ChangeListener<String> listener) {
        valueField.textProperty().addListener(listener);
    }

    /**
     * Validators see the raw text, but this returns it trimmed, so " 80" fails PortValidator while
     * the value read here is "80".
     */
    public String getValue() {
        return valueField.getText().trim();
    }

    public String getErrorMessage() {
        return lastErrorMessage;
    }


    public interface PropertyValidator {
        boolean validate(String value);
        String errorMessage();
    }

}
