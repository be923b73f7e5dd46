/*
 * Checks Ean13Validator.isValidEan13 on a valid thirteen-digit code, the same code with its last
 * digit changed, a twelve-digit code and a code holding a letter.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Ean13ValidatorTest {

    @Test
    public void acceptsAValidCodeAndRefusesAWrongCheckDigit() {
        assertTrue(Ean13Validator.isValidEan13("4006381333931"));
        assertFalse(Ean13Validator.isValidEan13("4006381333932"));
        assertFalse(Ean13Validator.isValidEan13("400638133393"));
        assertFalse(Ean13Validator.isValidEan13("40063813339a1"));
    }
}
