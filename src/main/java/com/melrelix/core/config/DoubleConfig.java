package com.melrelix.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a config key constant whose value is a Double. */
public final class DoubleConfig {
    private DoubleConfig() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Annotation {
        double defaultValue();

        double minValue() default -Double.MAX_VALUE;
    }
}
