package com.melrelix.core.job;

public final class VariableFormatter {
    private VariableFormatter() {
    }

    /** Replaces {@code text[start, end)} with the reference {@code ${name}}. */
    public static String insert(String text, String name, int start, int end) {
        return text.substring(0, start) + "${" + name + "}" + text.substring(end);
    }
}
