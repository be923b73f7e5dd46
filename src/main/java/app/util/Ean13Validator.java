/*
 * Checks whether a string is a well-formed EAN-13 number by recomputing the check digit from the
 * first twelve digits and comparing it with the thirteenth.
 */
package app.util;

public class Ean13Validator {

    public static boolean isValidEan13(String code) {

        // Rejects anything that is not exactly 13 ASCII digits before doing any arithmetic. A null
        // code throws a NullPointerException here rather than returning false.
        if ((!code.matches("[0-9]+")) || (code.length() != 13))
            return false;

        String codeMinusCheckDigit = code.substring(0, 12);
        int distilledCheckDigit = computeEan13CheckDigit(codeMinusCheckDigit);

        String chkStr = Integer.toString(distilledCheckDigit);

        return chkStr.equals(code.substring(12));
    }

    /**
     * Weights digits at even 0-based indices by 1 and odd ones by 3, then takes the distance up to
     * the next multiple of 10. For example, 400638133393 gives 20 + 3*23 = 89, and 89 % 10 = 9, so
     * the check digit is 1 and 4006381333931 is valid.
     */
    private static int computeEan13CheckDigit(String code) {
        int evenPositionSum = 0;
        int oddPositionSum = 0;

        for (int i = 0; i < code.length(); i++) {
            if (i % 2 == 0)
                evenPositionSum += Character.getNumericValue(code.charAt(i));
            else
                oddPositionSum += Character.getNumericValue(code.charAt(i));
        }

        int checkDigit = (evenPositionSum + (3 * oddPositionSum)) % 10;
        // A sum already divisible by 10 gives 0 rather than 10, which keeps the result to one
        // digit for the string comparison.
        return (checkDigit != 0) ? 10 - checkDigit : 0;
    }
}
