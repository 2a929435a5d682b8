/*
 * isValid checks tax numbers, isValidOrEmpty also accepts blank input, and watch attaches a live
 * check to an EditText.
 */
package si.valrinia.POS_local.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Slovenian tax number validation: eight digits, the last one a modulo 11 check digit.
 */

public final class DavcnaStevilka {

    public static final String ERROR = "Nepravilna davčna številka.";

    private static final int LENGTH = 8;
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2};

    private DavcnaStevilka() {}

    public static boolean isValid(String number) {
        if (number == null) return false;
        String digits = number.trim();
        if (digits.length() != LENGTH) return false;
        for (int i = 0; i < LENGTH; i++) {
            if (!Character.isDigit(digits.charAt(i))) return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (digits.charAt(i) - '0') * WEIGHTS[i];
        }
        // Example: 1234567 weighted 8 down to 2 sums to 112, and 112 mod 11 is 2; 11 minus 2 gives
        // check digit 9, so 12345679 passes. A remainder of 0 is always rejected, and a remainder
        // of 1 yields 10, which maps to 0.
        int checksum = sum % 11;
        if (checksum == 0) return false;
        checksum = 11 - checksum;
        if (checksum == 10) checksum = 0;
        return checksum == digits.charAt(LENGTH - 1) - '0';
    }

    public static boolean isValidOrEmpty(String number) {
        return number == null || number.trim().isEmpty() || isValid(number);
    }

    public static void watch(final EditText field) {
        if (field == null) return;
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Fewer than eight characters counts as still typing and clears any error; longer
                // input fails the length check and shows ERROR.
                if (text.length() < LENGTH) {
                    field.setError(null);
                    return;
                }
                field.setError(isValid(text) ? null : ERROR);
            }
        });
    }
}
