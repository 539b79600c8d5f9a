/*
 * Checks each ${...} reference in a file path against the properties currently in a
 * PropertiesField.
 */
package com.melrelix.web.validator

import com.melrelix.core.Property
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import java.io.File

/**
 * A `${name}` in the path that no property of [propertyField] defines (UNSET ones do not) is an error.
 */
class FileValidator(val propertyField: PropertiesField) : Validator<File?> {
    var active = true

    override fun apply(value: File?, context: ValueContext?): ValidationResult {
        if (!active || value == null) return ValidationResult.ok()
        // Read on each call, so edits in the properties field change the result without rebinding.
        val defined = propertyField.value.filter { it.value.type != Property.Type.UNSET }.map { it.value.name }.toSet()
        // Only the first unknown name is reported: "/data/${dir}/${x}" with only dir defined gives
        // an error naming x.
        return VARIABLE.findAll(value.path).map { it.groupValues[1] }.firstOrNull { it !in defined }
            ?.let { ValidationResult.error(Intl.format("Unknown property %1\$s", it)) } ?: ValidationResult.ok()
    }

    private companion object {
        /**
         * A reference needs at least one character that is not a closing brace, so "${}" is not
         * matched.
         */
        val VARIABLE = Regex("\\$\\{([^}]+)}")
    }
}
