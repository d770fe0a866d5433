/*
 * Lists the languages the app can be switched to, each pairing a language code with the name shown
 * for it.
 */
package com.altario.CircularData.p2g.data.enums;

/** Languages the app can be switched to. */
public enum LanguageEnum {
    ENGLISH("en", "English"),
    SPANISH("es", "Español");

    private final String languageCode;
    private final String displayName;

    LanguageEnum(String languageCode, String displayName) {
        this.languageCode = languageCode;
        this.displayName = displayName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the display name, so anything that renders the value through toString shows Español
     * rather than SPANISH.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
