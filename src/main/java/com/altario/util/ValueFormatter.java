package com.altario.util;

/** Formats values for display. */
public class ValueFormatter {

    /** Ten digits become "(123) 456-7890"; any other text is returned unchanged. */
    public static String formatPhoneNumber(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() != 10) {
            return text;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
