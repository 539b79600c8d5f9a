package com.melrelix.web.component

import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext

/** A custom field that is its own validator (passing by default). */
abstract class BaseField<T>(defaultValue: T? = null) : CustomField<T>(defaultValue), Validator<T> {
    override fun apply(value: T?, context: ValueContext?): ValidationResult = ValidationResult.ok()

    /** Prefix of the ids that a [ListField] gives its rows' fields. */
    open fun getIdPrefix() = "field"
}
