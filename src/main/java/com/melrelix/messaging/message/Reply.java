/*
 * Wraps one Result as the answer sent back for a Request; the result is fixed once built.
 */
package com.melrelix.messaging.message;

import java.io.Serializable;

/** The server's answer to a Request. */
public class Reply implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Result result;

    public Reply(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
