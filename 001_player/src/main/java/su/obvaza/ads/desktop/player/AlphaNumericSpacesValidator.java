/*
 * Accepts a value only when it is non-blank and made solely of ASCII Latin letters, digits and
 * spaces.
 */
package su.obvaza.ads.desktop.player;

public class AlphaNumericSpacesValidator implements InputField.PropertyValidator {
    private static final String PATTERN = "^[a-zA-Z0-9 ]+$";

    @Override
    public boolean validate(String value) {
        // Null and all-space input fail here, before the pattern is tried.
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        return value.matches(PATTERN);
    }

    @Override
    public String errorMessage() {
        return "Только английские буквы, цифры, пробел";
    }
}
