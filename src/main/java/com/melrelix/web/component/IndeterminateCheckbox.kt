/*
 * Wraps a Checkbox so that its indeterminate flag stands for a null model value. A client click
 * computes the next value from the current one and shows it. The value is then read back from the
 * checkbox through generateModelValue.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Span

/** A checkbox whose null value shows as indeterminate; clicks cycle null → true → false → null. */
class IndeterminateCheckbox : CustomField<Boolean?>(null) {
    private val checkbox = Checkbox()

    var isIndeterminate: Boolean
        get() = checkbox.isIndeterminate
        set(value) {
            checkbox.isIndeterminate = value
            // Setting the flag from code also pushes the new model value, marked as not coming
            // from the client.
            setModelValue(generateModelValue(), false)
        }

    init {
        add(checkbox)
        checkbox.addValueChangeListener { event ->
            if (event.isFromClient) {
                setPresentationValue(
                    when (value) {
                        null -> true
                        true -> false
                        false -> null
                    }
                )
                updateValue()
            }
        }
    }

    /** The checkbox's own label. */
    override fun setLabel(label: String?) {
        checkbox.label = label
    }

    fun setLabelAsHtml(html: String) {
        checkbox.setLabelComponent(Span().apply { element.setProperty("innerHTML", html) })
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        checkbox.isReadOnly = readOnly
    }

    override fun setPresentationValue(value: Boolean?) {
        checkbox.isIndeterminate = value == null
        checkbox.value = value ?: false
    }

    override fun generateModelValue(): Boolean? = if (checkbox.isIndeterminate) null else checkbox.value
}
