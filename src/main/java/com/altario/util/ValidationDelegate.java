package com.altario.util;

/** Told the text of a field that passed validation. */
public interface ValidationDelegate {
    void onValidated(String value);
}
