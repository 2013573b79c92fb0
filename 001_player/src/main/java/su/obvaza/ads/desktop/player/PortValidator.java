/*
 * Accepts only text that Integer.parseInt reads as a whole number from 1 to 65535 inclusive, so
 * "0", "70000", "", " 80" and null are rejected and "+80" passes.
 */
package su.obvaza.ads.desktop.player;

public class PortValidator implements InputField.PropertyValidator {
    @Override
    public boolean validate(String value) {
        try {
            int port = Integer.parseInt(value);
            if (port < 1 || port > 65535) {
                return false;
            }
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public String errorMessage() {
        return "Должно быть числом от 1 до 65535";
    }
}
