/*
 * Config keys are String constants whose field carries a Boolean, Double or String config
 * annotation. addConfigs scans a class's public static final String fields and maps each
 * constant's value to its annotation in a shared map. get looks that annotation up, reads the
 * system property of the same key, converts it by the annotation's kind and falls back to the
 * annotation's default when the property is unset or rejected. The static block registers this
 * class's own keys at class initialisation, while any other class must pass itself to addConfigs
 * before get is called with its keys.
 */
package com.melrelix.core;

import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.DoubleConfig;
import com.melrelix.core.config.StringConfig;
import org.apache.logging.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of config keys: annotated {@code public static final String} constants whose values are
 * read from the Java system properties of the same key.
 */
public final class Configs {
    private static final Logger logger = LogUtils.getLogger(Configs.class);
    /**
     * Maps each key's text to its annotation and is shared by addConfigs and get; registering the
     * same key again replaces the earlier annotation.
     */
    private static final Map<String, Annotation> configs = new ConcurrentHashMap<>();

    @BooleanConfig.Annotation(defaultValue = false)
    public static final String CONFIG_CHECK_HOSTS_EXIST = "melrelix.check.hosts.exist";

    static {
        // Runs once when the class initialises, so CONFIG_CHECK_HOSTS_EXIST is known to get
        // without any explicit call.
        addConfigs(Configs.class);
    }

    private Configs() {
    }

    public static void addConfigs(Class<?> type) {
        // getFields returns only public fields, inherited ones included, so a non-public constant
        // is never registered.
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            // Static is needed because the value is read with field.get(null), and String because
            // that value is cast to String to become the key.
            if (!Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers) || field.getType() != String.class) {
                continue;
            }
            for (Annotation annotation : field.getAnnotations()) {
                if (annotation instanceof DoubleConfig.Annotation || annotation instanceof StringConfig.Annotation
                        || annotation instanceof BooleanConfig.Annotation) {
                    try {
                        // The constant's value, not the field's name, becomes the key; a field
                        // with two of these annotations ends up mapped to the later one.
                        configs.put((String) field.get(null), annotation);
                    } catch (IllegalAccessException e) {
                        // Rethrown unchecked so that callers of addConfigs and the static
                        // initialiser need not handle reflection failures.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** The system property of the key converted to its type, or the default when unset or rejected. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        // An unregistered key throws instead of quietly yielding a default.
        Annotation annotation = configs.get(key);
        if (annotation == null) {
            throw new IllegalArgumentException("Unknown config key: " + key);
        }
        // null when the property is unset; value then stays null and the default is used without
        // any log entry.
        String text = System.getProperty(key);
        Object dflt;
        Object value = null;
        if (annotation instanceof DoubleConfig.Annotation config) {
            dflt = config.defaultValue();
            if (text != null) {
                try {
                    double number = Double.parseDouble(text.trim());
                    // A number below minValue is treated as invalid, e.g. minValue 1 and text
                    // "0.5" falls back to the default; NaN compares false and is rejected too.
                    value = number >= config.minValue() ? number : null;
                } catch (NumberFormatException e) {
                    value = null;
                }
            }
        } else if (annotation instanceof StringConfig.Annotation config) {
            dflt = config.defaultValue();
            // matches requires the whole text to fit the regex, and unlike numbers and booleans
            // the text is not trimmed first.
            value = text != null && text.matches(config.regex()) ? text : null;
        } else {
            dflt = ((BooleanConfig.Annotation) annotation).defaultValue();
            // parseBoolean never fails: any text other than "true" in any case gives false, so a
            // set boolean property is never logged as invalid.
            value = text != null ? Boolean.parseBoolean(text.trim()) : null;
        }
        if (value == null) {
            // Logs only when a property was set but rejected, never for an unset one.
            if (text != null) {
                Localise.logError(logger, "invalid value '%1$s' for config %2$s, using default %3$s", text, key, dflt);
            }
            value = dflt;
        }
        // Unchecked cast: the caller's T must be Double, String or Boolean to match the
        // annotation, or a ClassCastException occurs where the result is used.
        return (T) value;
    }
}
