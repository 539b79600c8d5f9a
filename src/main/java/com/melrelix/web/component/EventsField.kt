/*
 * Edits a job's conditions as rows of EventField, each a job name and a result or state to wait
 * for. EventsField validates the rows against the NameData the caller sets. It marks each bad row
 * itself and returns an empty error, so the row marks carry the message. EventField builds a
 * Condition only when the name parses, so a bad name leaves a null value that validation reports
 * as a missing name.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/** The conditions a job waits for; as a validator, each row must name a known job or a wildcard. */
class EventsField : ListField<Condition, EventField>() {
    /**
     * While unset, the known-job check never fails, because null compared with false is not equal.
     */
    var data: NameData? = null

    init {
        addClassName("bc-events")
    }

    override fun newField(editable: Boolean) = EventField()

    override fun apply(value: List<Condition>?, context: ValueContext?): ValidationResult {
        var valid = true
        entries.forEach { entry ->
            val field = entry.field
            // The trailing empty row is not an entry yet and is left unmarked.
            if (entry == newEntry && field.isEmpty) return@forEach
            val job = field.value?.job
            val error = when {
                job == null -> Intl.format("Enter a job name")
                // Wildcards pass without lookup. A name that data does not know gives "Unknown
                // job" followed by that name.
                !job.isWildcard && data?.isJob(job) == false -> Intl.format("Unknown job %1\$s", job)
                else -> ""
            }
            field.errorMessage = error
            field.isInvalid = error.isNotEmpty()
            if (error.isNotEmpty()) valid = false
        }
        return if (valid) ValidationResult.ok() else ValidationResult.error("")
    }
}

/** One condition: a job name and the result or state waited for. Its value is null while the name is not valid. */
class EventField : BaseField<Condition>() {
    private val nameField = TextField().apply {
        placeholder = Intl.format("Job")
        addClassName("bc-event-job")
        // Only user edits recompute the value; values set from code through setPresentationValue
        // do not.
        addValueChangeListener { if (it.isFromClient) updateValue() }
    }
    private val choiceField = Select<Enum<*>>().apply {
        addClassName("bc-event-choice")
        setItems(choices)
        setItemLabelGenerator {
            when (it) {
                is Status.Result -> Intl.format("Result: %1\$s", it.label)
                is Status.State -> Intl.format("State: %1\$s", it.label)
                else -> it.name
            }
        }
        value = Status.Result.SUCCESS
        addValueChangeListener { if (it.isFromClient) updateValue() }
    }

    init {
        addClassName("bc-event")
        add(Div(nameField, choiceField).apply { addClassName("bc-flex-horizontal") })
    }

    override fun getIdPrefix() = "event-field"

    override fun isEmpty() = nameField.isEmpty

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        nameField.isReadOnly = readOnly
        choiceField.isReadOnly = readOnly
    }

    override fun setPresentationValue(value: Condition?) {
        nameField.value = value?.job?.toString() ?: ""
        // A null condition shows an empty name with SUCCESS chosen, the same as a new row.
        choiceField.value = value?.let { if (it.type == Condition.Type.RESULT) it.result else it.state } ?: Status.Result.SUCCESS
    }

    override fun generateModelValue(): Condition? {
        // When the text does not parse to a Name, the whole value is null.
        val job = Name.parse(nameField.value, null) ?: return null
        return when (val choice = choiceField.value) {
            is Status.Result -> Condition(job, choice)
            is Status.State -> Condition(job, choice)
            else -> null
        }
    }

    private companion object {
        /**
         * UNKNOWN is left out of both enums so it cannot be picked. Results come before states in
         * the list.
         */
        val choices: List<Enum<*>> = Status.Result.values().filter { it != Status.Result.UNKNOWN } +
            Status.State.values().filter { it != Status.State.UNKNOWN }
    }
}
