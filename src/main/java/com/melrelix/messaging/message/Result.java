/*
 * Carries whether an operation succeeded and a message for it. Both are fixed at construction and
 * read through plain getters.
 */
package com.melrelix.messaging.message;

import java.io.Serializable;

public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String message;

    public Result(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean wasSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
