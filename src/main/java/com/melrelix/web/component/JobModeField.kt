/*
 * Shows the job modes as radio buttons next to a lock button that makes them read-only. A client
 * pick updates the value and relocks at once, so every change needs a fresh unlock.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.icon.VaadinIcon

/** The job mode as a choice behind a lock: the user opens the lock, changes the mode, and it locks again. */
class JobModeField : CustomField<Job.Mode>(Job.Mode.DISABLED) {
    private val modes = RadioButtonGroup<Job.Mode>().apply {
        setItems(*Job.Mode.values())
        setItemLabelGenerator { it.label }
    }
    private val lock = Button().apply {
        addClassName("bc-mode-lock")
        addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE)
        // The click goes through the isLocked setter, which keeps the read-only state, icon and
        // tooltip in step.
        addClickListener { isLocked = !isLocked }
    }

    var isLocked = false
        set(value) {
            field = value
            modes.isReadOnly = value
            lock.icon = (if (value) VaadinIcon.LOCK else VaadinIcon.UNLOCK).create()
            Tooltip.set(lock, Intl.format(if (value) "Unlock to change the mode" else "Lock the mode"))
        }

    init {
        addClassName("bc-job-mode")
        add(Div(modes, lock).apply { addClassName("bc-flex-horizontal") })
        // Starts locked through the setter, so the icon and tooltip are in place from the first
        // render.
        isLocked = true
        // Shows the default value DISABLED passed to the superclass.
        setPresentationValue(value)
        modes.addValueChangeListener { event ->
            if (event.isFromClient) {
                updateValue()
                isLocked = true
            }
        }
    }

    private var helperHtml: String? = null

    /** The helper text is HTML: it names the group that sets the effective mode. */
    override fun getHelperText() = helperHtml

    override fun setHelperText(helperText: String?) {
        helperHtml = helperText
        // A new span with innerHTML lets the helper render HTML; null shows as empty.
        helperComponent = Span().apply { element.setProperty("innerHTML", helperText ?: "") }
    }

    override fun setPresentationValue(value: Job.Mode?) {
        modes.value = value
    }

    override fun generateModelValue(): Job.Mode? = modes.value
}
