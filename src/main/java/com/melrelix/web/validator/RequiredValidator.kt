/*
 * Binder validator that rejects null, empty or whitespace-only strings with its message.
 */
package com.melrelix.web.validator

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext

/**
 * Blank text is an error while [active].
 */
open class RequiredValidator(private val message: String = Intl.format("Required")) : Validator<String?> {
    /**
     * Read on every apply, so turning it off lets any value pass from the next validation on.
     */
    var active = true

    override fun apply(value: String?, context: ValueContext?): ValidationResult =
        if (!active || !value.isNullOrBlank()) ValidationResult.ok() else ValidationResult.error(message)
}
