/*
 * Shows one Status: a placeholder text until setValue is first called, then a single-column form
 * of read-only rows for job, run, state, result, start time and message. Each row is a span with
 * an element id prefixed output-panel-; the message is a pre block.
 */
package com.melrelix.web.panel

import com.melrelix.core.job.Status
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Pre
import com.vaadin.flow.component.html.Span

/**
 * Shows one run of a job, chosen in the job panel's history.
 */
class JobOutputPanel : Div() {

    private val empty = Span(Intl.format("Choose a run in the job's history to see it here."))
    private val details = FormLayout()
    /**
     * Rows are added as fields initialize, so declaration order sets row order, and details must
     * be declared above these fields.
     */
    private val jobField = addRow("job", "Job")
    private val runField = addRow("run", "Run")
    private val stateField = addRow("state", "State")
    private val resultField = addRow("result", "Result")
    private val startField = addRow("start", "Started")
    private val messageField = Pre().apply { setId("output-panel-message") }

    init {
        setId("output-panel")
        style.set("overflow", "auto").set("padding", "var(--lumo-space-s)")
        details.setResponsiveSteps(FormLayout.ResponsiveStep("0", 1))
        // Added in init after the field rows, so the message row comes last.
        details.addFormItem(messageField, Intl.format("Message"))
        details.isVisible = false
        add(Div(Span(Intl.format("Output"))).apply { addClassName("bc-panel-title") }, empty, details)
    }

    fun setValue(status: Status) {
        // A missing name, state, result or message shows as empty text.
        jobField.text = status.name?.toString() ?: ""
        runField.text = status.id.toString()
        stateField.text = status.state?.label ?: ""
        resultField.text = status.result?.label ?: ""
        // The start time is shown in UTC.
        startField.text = Intl.format(status.startTimestamp)
        messageField.text = status.message ?: ""
        empty.isVisible = false
        details.isVisible = true
    }

    private fun addRow(id: String, label: String) =
        Span().apply { setId("output-panel-$id") }.also { details.addFormItem(it, Intl.format(label)) }
}
