package com.melrelix.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a config key constant whose value is a String that must fully match the regex. */
public final class StringConfig {
    private StringConfig() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Annotation {
        String defaultValue();

        String regex() default ".*";
    }
}
