package com.melrelix.web.validator

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext

/**
 * Checks a job name (not a wildcard, not another existing job than [self]) or a calendar name
 * (an existing calendar).
 */
class NameValidator(val type: NameData.Type = NameData.Type.JOB, val allowEmpty: Boolean = false) : Validator<Name?> {
    var active = true
    var data: NameData? = null
    var self: Name? = null

    override fun apply(value: Name?, context: ValueContext?): ValidationResult {
        if (!active) return ValidationResult.ok()
        // A null name from text that does not parse is an error even when empty is allowed.
        val text = context?.hasValue?.orElse(null)?.value as? String
        val error = if (value == null && !text.isNullOrBlank()) Intl.format("Invalid name %1\$s", text) else getError(value)
        return error?.let { ValidationResult.error(it) } ?: ValidationResult.ok()
    }

    /** Whether [name] passes, regardless of [active]. */
    fun isValid(name: Name?) = getError(name) == null

    private fun getError(name: Name?): String? = when {
        name == null -> if (allowEmpty) null else Intl.format("Name required")
        type == NameData.Type.JOB && name.isWildcard -> Intl.format("A job name cannot be a wildcard")
        type == NameData.Type.JOB && name != self && data?.isJob(name) == true -> Intl.format("Job %1\$s already exists", name)
        type == NameData.Type.CALENDAR && data?.isCalendar(name) == false -> Intl.format("Unknown calendar %1\$s", name)
        else -> null
    }
}
