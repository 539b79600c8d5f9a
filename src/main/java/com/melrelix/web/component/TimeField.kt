/*
 * Edits a time of day as three two-digit boxes for hour, minute and second, joined by colon
 * separators. Each box checks its own text on every change, marks itself invalid when the text is
 * empty or above its limit, and then calls updateValue. generateModelValue turns the three boxes
 * into a TimeBean. The class also serves as a Validator that accepts a bean only when its time is
 * non-null.
 */
package com.melrelix.web.component

import com.melrelix.web.data.TimeBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class TimeField : BaseField<TimeBean>(), Validator<TimeBean> {
    init {
        element.classList.add("bc-time")
    }

    private val hourField: TextField = getNumberField(Type.HOUR)
    private val minuteField: TextField = getNumberField(Type.MINUTE)
    private val secondField: TextField = getNumberField(Type.SECOND)
    private val content: Div = Div()

    /**
     * Properties are initialised in declaration order, so the three boxes already exist when this
     * block lays them out as hour:minute:second.
     */
    init {
        content.add(hourField)
        content.add(getNumberSeparator())
        content.add(minuteField)
        content.add(getNumberSeparator())
        content.add(secondField)

        add(content)
    }

    /**
     * maxValue is the inclusive upper bound the change listener checks, so hours run from 0 to 23
     * and minutes and seconds from 0 to 59.
     */
    enum class Type(val placeHolder: String, val className: String, val maxValue: Int) {
        HOUR(Intl.format("hh"), "bc-hour", 23),
        MINUTE(Intl.format("mm"), "bc-minute", 59),
        SECOND(Intl.format("ss"), "bc-second", 59),
    }

    private fun getNumberField(type: Type) = TextField().apply {
        valueChangeMode = ValueChangeMode.LAZY
        maxLength = 2
        setAllowedCharPattern("[0-9]")
        placeholder = type.placeHolder
        addClassName(type.className)
        addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)

        addValueChangeListener {
            var valid = true
            val value = it.value ?: ""
            when (value.length) {
                0 -> {
                    valid = false
                }
                // A single digit such as 7 is rewritten to 07. That assignment fires this listener
                // again with two characters, and that second pass does the range check, so this
                // pass returns early.
                1 -> {
                    this.value = "0$value"
                    return@addValueChangeListener
                }
                2 -> {
                    try {
                        // For example, 24 in the hour box exceeds 23 and is marked invalid, while
                        // 23 passes.
                        if (value.toInt() > type.maxValue) {
                            valid = false
                        }
                    } catch (e: NumberFormatException) {
                        valid = false
                    }
                }
                else -> {
                    valid = false
                }
            }
            // updateValue runs even for invalid input, so the model still follows what was typed.
            isInvalid = !valid
            updateValue()
        }
    }

    private fun getNumberSeparator(): Span {
        val span = Span()
        span.addClassName("bc-separator")
        span.add(":")
        return span
    }

    override fun apply(value: TimeBean?, context: ValueContext?): ValidationResult {
        return if (value?.time != null) {
            ValidationResult.ok()
        } else {
            ValidationResult.error("")
        }
    }

    override fun setPresentationValue(value: TimeBean?) {
        if (value != null) {
            // Padding hands the listener two characters, so it validates the value instead of
            // rewriting it. A missing part stays empty.
            hourField.value = value.hour?.toString()?.padStart(2, '0') ?: ""
            minuteField.value = value.minute?.toString()?.padStart(2, '0') ?: ""
            secondField.value = value.second?.toString()?.padStart(2, '0') ?: ""
        } else {
            hourField.clear()
            minuteField.clear()
            secondField.clear()
        }
    }

    override fun generateModelValue(): TimeBean {
        // An empty box yields a null part, and the range is not checked again here.
        return TimeBean(
            hour = hourField.value.toIntOrNull(),
            minute = minuteField.value.toIntOrNull(),
            second = secondField.value.toIntOrNull()
        )
    }
}
