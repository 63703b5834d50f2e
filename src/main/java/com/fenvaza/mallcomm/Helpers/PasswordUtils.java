/*
 * Checks password rules and builds random strings from the same character set. isStrongPassword
 * passes a password that is 8 to 32 characters long and has at least one lowercase letter, one
 * uppercase letter, one digit and one character from SPECIAL_CHARS. PasswordStrength counts the
 * same four classes, so a form can report each rule on its own.
 */
package com.fenvaza.mallcomm.Helpers;

import java.security.SecureRandom;
import java.util.Locale;

public class PasswordUtils {

    public static class PasswordStrength {
        int length;
        int lowerCount = 0;
        int upperCount = 0;
        int digitCount = 0;
        int specialCount = 0;

        /**
         * The counters are reset first so one instance can be reused as the user types. Each
         * character counts only in the first class it matches, checked in the order lower, upper,
         * digit, special. Other characters, such as a space, count toward length only.
         */
        public void analyze(final String pass) {
            length = pass.length();
            lowerCount = 0;
            upperCount = 0;
            digitCount = 0;
            specialCount = 0;
            for (int i = 0; i < pass.length(); i++) {
                char character = pass.charAt(i);
                if (Character.isLowerCase(character)) {
                    lowerCount++;
                } else if (Character.isUpperCase(character)) {
                    upperCount++;
                } else if (Character.isDigit(character)) {
                    digitCount++;
                } else if (isSpecialChar(character)) {
                    specialCount++;
                }
            }
        }

        public boolean hasLower() {
            return lowerCount > 0;
        }

        public boolean hasDigit() {
            return digitCount > 0;
        }

        public boolean hasSpecial() {
            return specialCount > 0;
        }

        public boolean hasUpper() {
            return upperCount > 0;
        }

        /**
         * Uses the same inclusive bounds as isStrongPassword.
         */
        public boolean isLengthValid() {
            return (length >= 8) && (length <= 32);
        }
    }

    private static String LOWERCASE = "abcdefghijklmnopqrstuvxwyz";
    private static String DIGITS = "01234567890";
    private static String SPECIAL_CHARS = "~!@#$%^&*_-+=`|\\(){}[]:;\"'<>,.?/";

    public static String randomString(int size) {
        // Picks characters uniformly by index from the joined alphabet using SecureRandom. A size
        // of 0 or less returns an empty string.
        String alphanum = LOWERCASE + LOWERCASE.toUpperCase(Locale.UK) + DIGITS + SPECIAL_CHARS;
        int len = alphanum.length();
        SecureRandom rnd = new SecureRandom();

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size; i++) {
            result.append(alphanum.charAt(rnd.nextInt(len)));
        }
        return result.toString();
    }

    /**
     * Adds each int to 'a', so {0, 2, 25} becomes "acz".
     */
    public static String intsToString(int[] chars) {
        StringBuilder res = new StringBuilder();
        for(int i = 0; i < chars.length; i++) {
            res.append((char)('a' + chars[i]));
        }
        return res.toString();
    }

    public static boolean isStrongPassword(final String pass) {
        if (pass == null) return false;

        if (pass.length() < 8) {
            return false;
        }
        if (pass.length() > 32) {
            return false;
        }

        boolean hasL = false;
        boolean hasU = false;
        boolean hasD = false;
        boolean hasS = false;
        // Character.isLowerCase, isUpperCase and isDigit accept any Unicode letter or digit, so
        // 'é' counts as lowercase.
        for (int i = 0; i < pass.length(); i++) {
            char character = pass.charAt(i);
            if (Character.isLowerCase(character)) {
                hasL = true;
            } else if (Character.isUpperCase(character)) {
                hasU = true;
            } else if (Character.isDigit(character)) {
                hasD = true;
            } else if (isSpecialChar(character)) {
                hasS = true;
            }
        }

        if (!hasL) {
            // String not has lower characters
            return false;
        }
        if (!hasU) {
            // String not has upper characters
            return false;
        }
        if (!hasD) {
            // String not has digit characters
            return false;
        }
        if (!hasS) {
            // String not has special characters
            return false;
        }

        // For example, "Abcdefg1!" has length 9 and all four classes, so it passes; "abcdefg1!"
        // fails because it has no uppercase letter.
        return true;
    }

    /**
     * Scans SPECIAL_CHARS in order; the backslash and double quote are escaped in its literal.
     */
    public static boolean isSpecialChar(char ch) {
        for (int i = 0; i < SPECIAL_CHARS.length(); i++) {
            if (SPECIAL_CHARS.charAt(i) == ch) return true;
        }
        return false;
    }

}
