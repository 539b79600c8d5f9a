package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI

/**
 * A missing URI or one not of the `jdbc:` scheme gives [message] while [active].
 */
class JDBCURIValidator(private val message: String) : Validator<URI?> {
    var active = true

    override fun apply(value: URI?, context: ValueContext?): ValidationResult =
        if (!active || value?.scheme.equals("jdbc", ignoreCase = true)) ValidationResult.ok()
        else ValidationResult.error(message)
}
