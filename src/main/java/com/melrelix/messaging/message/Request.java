package com.melrelix.messaging.message;

import java.io.Serializable;

/** A message on the command queue; the reply goes to the queue {@code Structures.REPLIES + id}. */
public class Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final Serializable message;

    public Request(String id, Serializable message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public Serializable getMessage() {
        return message;
    }
}
