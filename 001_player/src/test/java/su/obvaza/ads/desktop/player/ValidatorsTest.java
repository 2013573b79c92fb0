/*
 * Checks the three field validators against lists of values that each one must accept or refuse,
 * including blank, out-of-range, malformed and non-Latin input.
 */
package su.obvaza.ads.desktop.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

    @Test
    void fieldsAcceptOnlyWellFormedValues() {
        check(new HostValidator(), List.of("localhost", "adserver", "10.1.2.3", "ads-1.example.org"),
                List.of("", " ", "10.1.2", "256.1.1.1", "ad server", "-ads", "ads..org", "ads/1"));
        check(new PortValidator(), List.of("1", "8024", "65535"), List.of("", "0", "65536", "80a", " 80"));
        check(new AlphaNumericSpacesValidator(), List.of("Hall 1", "player"), List.of("", "   ", "Зал 1", "Hall_1"));
    }

    /**
     * Each value is also the assertion message, so a failure names the value that was misjudged.
     */
    private static void check(InputField.PropertyValidator validator, List<String> accepted, List<String> rejected) {
        accepted.forEach(value -> assertTrue(validator.validate(value), value));
        rejected.forEach(value -> assertFalse(validator.validate(value), value));
    }
}
