/*
 * Validates a 12- or 16-digit number with the Verhoeff scheme using two fixed lookup tables.
 * isValid strips spaces, rejects any other length or any non-digit, and folds each digit, taken
 * from the right, into a running value that must end at 0.
 */
package app.core;

/**
 * Checks the Verhoeff check digit that ends every Aadhaar number (12 digits) and virtual ID
 * (16 digits).
 */
public class AadhaarValidator {

    /**
     * The row is the running check value and the column is the permuted digit. Both stay within 0
     * to 9, so lookups stay in range.
     */
    public static final int[][] MULTIPLICATION = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
            {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
            {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
            {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
            {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}
    };

    /**
     * Eight rows, one for each digit position modulo 8.
     */
    public static final int[][] PERMUTATION = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
            {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 6, 8, 7, 0},
            {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
            {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}
    };

    public static boolean isValid(String number) {
        if (number == null) {
            return false;
        }
        // Only spaces are removed, so 1234 5678 9012 goes on as 12 digits, while a hyphen fails
        // the digit test below.
        String digits = number.replace(" ", "");
        if (digits.length() != 12 && digits.length() != 16) {
            return false;
        }
        int check = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(digits.length() - 1 - i);
            if (c < '0' || c > '9') {
                return false;
            }
            // Position i counts from the rightmost digit, so the check digit itself uses row 0. In
            // a 16-digit number, positions 8 to 15 reuse rows 0 to 7.
            check = MULTIPLICATION[check][PERMUTATION[i % 8][c - '0']];
        }
        return check == 0;
    }
}
