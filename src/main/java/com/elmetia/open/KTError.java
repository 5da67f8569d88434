/*
 * A plain mutable error value with public fields and no checks on them.
 */
package com.elmetia.open;

/**
 * A failure handed to the game and to listeners: a code (the server's, or a local one such as
 * 11101 for "not logged in") and texts to show.
 */
public class KTError {
    public int code;
    public String description;
    public String failureReason;
    public String recoverySuggestion;
    public String context;

    public KTError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * This form leaves code at 0 and context null.
     */
    public KTError(String description, String failureReason, String recoverySuggestion) {
        this.description = description;
        this.failureReason = failureReason;
        this.recoverySuggestion = recoverySuggestion;
    }

    @Override
    public String toString() {
        // Only code and description appear, e.g. "KTError -1: Network error"; the other texts are
        // left out.
        return "KTError " + code + ": " + description;
    }
}
