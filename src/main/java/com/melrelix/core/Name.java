package com.melrelix.core;

import java.io.Serializable;

/** A hierarchical job or group name such as {@code /group/sub/job}; {@code *} as last part is a wildcard. */
public final class Name implements Serializable, Comparable<Name> {
    private static final long serialVersionUID = 1L;
    public static final Name ROOT = new Name("/");

    private final String path;

    private Name(String path) {
        this.path = path;
    }

    public static Name parse(String text) {
        if (text == null || !text.startsWith("/")) {
            throw new IllegalArgumentException("Invalid name: " + text);
        }
        if (text.equals("/")) {
            return ROOT;
        }
        for (String part : text.substring(1).split("/", -1)) {
            if (part.isEmpty() || part.chars().anyMatch(Character::isWhitespace)) {
                throw new IllegalArgumentException("Invalid name: " + text);
            }
        }
        return new Name(text);
    }

    /** The parsed name, or {@code dflt} when the text is empty or invalid. */
    public static Name parse(String text, Name dflt) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return dflt;
        }
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Name getGroup() {
        int i = path.lastIndexOf('/');
        return i <= 0 ? ROOT : new Name(path.substring(0, i));
    }

    public boolean isWildcard() {
        return getName().equals("*");
    }

    /** True when the name sits directly under ROOT. */
    public boolean isRootGroup() {
        return getGroup().equals(ROOT);
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Name name && path.equals(name.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public int compareTo(Name other) {
        return path.compareTo(other.path);
    }
}
