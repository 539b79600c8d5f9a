package com.melrelix.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a config key constant whose value is a Boolean. */
public final class BooleanConfig {
    private BooleanConfig() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Annotation {
        boolean defaultValue();
    }
}
