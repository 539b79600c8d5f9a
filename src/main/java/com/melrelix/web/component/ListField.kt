package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.icon.VaadinIcon

/**
 * A list of values, one row per value, each edited by a field from [newField]. While not read-only a
 * trailing empty row ([newEntry]) takes new input and becomes an entry once [isValid].
 */
abstract class ListField<T, F : BaseField<T>> : BaseField<List<T>>(emptyList()) {
    /** A row field with buttons of its own; a field that cannot be deleted gets no delete button. */
    interface HasActions {
        fun canDelete(): Boolean
        fun getActionButtons(): List<Component>
    }

    /** A field that may hide its row. */
    interface CanHide {
        fun setParent(parent: Component)
    }

    /** Kinds of row errors a list's validator reports (PropertiesField). */
    enum class Error { INVALID, DUPLICATE }

    inner class Entry(val field: F) {
        internal val row = Div().apply { addClassName("bc-list-row") }
        internal val delete = Button(VaadinIcon.CLOSE_SMALL.create()) { deleteEntry(this) }.apply {
            addClassName("bc-list-delete")
            addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE)
            element.setAttribute("aria-label", Intl.format("Delete"))
        }
    }

    private val rows = Div().apply { addClassName("bc-list-rows") }
    private val entryList = mutableListOf<Entry>()
    private var rowCount = 0

    /** The rows, with the trailing [newEntry] while not read-only. */
    val entries: List<Entry> get() = entryList
    var newEntry: Entry? = null

    /** Passed to [newField]. */
    var editable = true

    init {
        addClassName("bc-list")
        add(rows)
        // Rows are made only once the subclass is built, as its newField may use its own state.
        addAttachListener { if (entryList.isEmpty() && !isReadOnly) addNewEntry() }
    }

    abstract fun newField(editable: Boolean): F

    /** Whether the new entry's field holds enough to become an entry. */
    open fun isValid(field: F): Boolean = !field.isEmpty

    private fun addEntry(value: T?, isNew: Boolean): Entry {
        val entry = Entry(newField(editable))
        val field = entry.field
        id.ifPresent { field.setId("$it-${field.getIdPrefix()}-${rowCount++}") }
        (field as? CanHide)?.setParent(entry.row)
        if (!isNew) field.value = value
        field.isReadOnly = isReadOnly
        entry.row.add(field)
        (field as? HasActions)?.getActionButtons()?.forEach { entry.row.add(it) }
        entry.row.add(entry.delete)
        entryList.add(entry)
        rows.add(entry.row)
        if (isNew) newEntry = entry
        updateRow(entry)
        field.addValueChangeListener {
            if (entry == newEntry && isValid(field)) {
                newEntry = null
                updateRow(entry)
                addNewEntry()
            }
            updateValue()
        }
        return entry
    }

    private fun addNewEntry() {
        addEntry(null, true)
    }

    private fun removeRow(entry: Entry) {
        entryList.remove(entry)
        rows.remove(entry.row)
        if (entry == newEntry) newEntry = null
    }

    private fun deleteEntry(entry: Entry) {
        removeRow(entry)
        updateValue()
    }

    private fun updateRow(entry: Entry) {
        entry.delete.isVisible = !isReadOnly && entry != newEntry && ((entry.field as? HasActions)?.canDelete() ?: true)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        entryList.forEach { it.field.isReadOnly = readOnly }
        if (readOnly) newEntry?.let { removeRow(it) } else if (newEntry == null) addNewEntry()
        entryList.forEach { updateRow(it) }
    }

    override fun setPresentationValue(value: List<T>?) {
        entryList.clear()
        rows.removeAll()
        newEntry = null
        rowCount = 0
        value?.forEach { addEntry(it, false) }
        if (!isReadOnly) addNewEntry()
    }

    /** The rows' values, less an empty new entry. */
    override fun generateModelValue(): List<T> =
        entryList.filter { it != newEntry || !it.field.isEmpty }.map { it.field.value }
}
