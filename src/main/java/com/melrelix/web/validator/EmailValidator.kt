/*
 * Accepts text with exactly one @ and at least one character on each side, with no whitespace.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext

/**
 * Text that is not an address (`name@domain`) gives [message] while [active].
 */
class EmailValidator(private val message: String) : Validator<String?> {
    var active = true

    override fun apply(value: String?, context: ValueContext?): ValidationResult =
        if (!active || ADDRESS.matches(value.orEmpty())) ValidationResult.ok() else ValidationResult.error(message)

    private companion object {
        // "a@b" passes; "a@b@c" and "a b@c" fail.
        val ADDRESS = Regex("^[^@\\s]+@[^@\\s]+$")
    }
}
