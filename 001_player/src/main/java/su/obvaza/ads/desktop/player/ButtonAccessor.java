/*
 * Keeps one button disabled while any field registered through dependsOn fails validation,
 * rechecking every field on each text change.
 */
package su.obvaza.ads.desktop.player;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.Button;

public class ButtonAccessor {
    private final List<InputField> inputFields = new LinkedList<>();
    private final Button btn;

    public ButtonAccessor dependsOn(InputField f) {
        inputFields.add(f);

        f.addTextChangeListener((observableValue, s, inputText) -> validate());

        return this;
    }

    /**
     * With no fields registered, anyMatch returns false, so the button is enabled.
     */
    public void validate() {
        var result = inputFields.parallelStream().anyMatch(
                field -> !field.isValid()
        );

        btn.setDisable(result);
    }

    public ButtonAccessor(Button btn) {
        this.btn = btn;
    }
}
