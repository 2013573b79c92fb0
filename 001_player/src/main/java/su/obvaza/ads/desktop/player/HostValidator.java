/*
 * Accepts an input field value only if it is a dotted IPv4 address or a host name, and refuses
 * null or blank input before either pattern runs.
 */
package su.obvaza.ads.desktop.player;

/**
 * Accepts a host name (letters, digits and hyphens in dot-separated labels) or an IPv4 address.
 */
public class HostValidator implements InputField.PropertyValidator {
    private static final String IPV4_PATTERN = "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$";
    /**
     * The lookahead demands at least one letter, so an all-digit string such as 10.1.2 can pass
     * only as IPv4, where it fails. Each label has 1 to 63 characters and cannot begin or end with
     * a hyphen.
     */
    private static final String HOST_PATTERN = "^(?=.*[a-zA-Z])([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";

    @Override
    public boolean validate(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        return value.matches(IPV4_PATTERN) || value.matches(HOST_PATTERN);
    }

    @Override
    public String errorMessage() {
        return "Имя хоста или IPv4-адрес";
    }
}
