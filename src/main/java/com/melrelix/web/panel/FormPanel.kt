package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.component.ListField
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.NativeLabel
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.data.binder.Binder

/**
 * A titled form of [FormItem]s over a bean of type [T], read-only until Edit is pressed; Save hands
 * the edited copy to [valueChanged], Cancel reads the presented bean back. [emptyText] shows while
 * nothing is loaded.
 */
abstract class FormPanel<T : Any>(title: String, icon: Icon, emptyText: String, val binder: Binder<T>) : Div() {

    /** A form row: its component, the views it shows in, its binding and whether editing enables it. */
    inner class FormItem(val component: Component, label: String, val views: List<Any>) : FormLayout.FormItem(component) {
        var canEnable = true
        private var boundTo: Binder.Binding<T, *>? = null
        val binding get() = boundTo

        init {
            if (label.isNotEmpty()) addToLabel(NativeLabel(label))
        }

        fun setBinding(binding: Binder.Binding<T, *>) {
            boundTo = binding
        }
    }

    private var nameData: NameData? = null
    private val items = mutableListOf<FormItem>()
    private val empty = Span(emptyText)
    private val form = FormLayout()
    private val footer = HorizontalLayout()
    private val content = Div(form, footer)
    private var update = false
    private var editable = false
    private var editing = false
    private var setValueCount = 0
    private var controlsVisible = true
    private var canEdit = true
    private val editButton = Button(Intl.format("Edit")) { startEditing() }
    private val saveButton = Button(Intl.format("Save")) { save() }
    private val cancelButton = Button(Intl.format("Cancel")) { cancel() }

    /** The presented bean, null until [setValue]. */
    var value: T? = null
        private set

    /** The key field's text as presented by the last [setValue] or Save. */
    var keyValue: Any? = null
        private set

    var keyField: FormItem? = null

    /**
     * A new bean of the value's class holding the fields' current values, valid or not; null when
     * nothing is loaded or a field holds a value the bean refuses (e.g. a cleared select). The
     * binder's validators are left as found, also when the write fails.
     */
    val draftValue: T?
        get() = value?.let {
            val validatorsDisabled = binder.isValidatorsDisabled
            runCatching { it.javaClass.getDeclaredConstructor().newInstance().also { draft -> binder.writeBeanAsDraft(draft, true) } }
                .getOrNull().also { binder.isValidatorsDisabled = validatorsDisabled }
        }

    init {
        addClassName("bc-form-panel")
        style.set("overflow", "auto").set("padding", "var(--lumo-space-s)")
        add(Div(icon.asComponent(), Span(title)).apply { addClassName("bc-panel-title") }, empty, content)
        form.setResponsiveSteps(FormLayout.ResponsiveStep("0", 1))
        footer.setWidthFull()
        editButton.setId("form-edit")
        saveButton.setId("form-save")
        saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        cancelButton.setId("form-cancel")
        footer.add(editButton, saveButton, cancelButton)
        content.isVisible = false
        binder.addValueChangeListener { updateControls() }
        binder.addStatusChangeListener { updateControls() }
        updateButtons()
    }

    open fun getData(): NameData? = nameData

    open fun setData(value: NameData?) {
        nameData = value
    }

    /**
     * Presents [value]; [update] when it is stored already. An editable new value opens for editing
     * at once, anything else ends editing.
     */
    open fun setValue(value: T, update: Boolean, editable: Boolean) {
        setValueCount++
        this.update = update
        this.editable = editable
        items.forEach { (it.component as? ListField<*, *>)?.editable = editable }
        binder.readBean(value)
        this.value = value
        keyValue = keyText()
        empty.isVisible = false
        content.isVisible = true
        if (editable && !update) startEditing() else endEditing()
    }

    fun isUpdate() = update

    fun keyChanged() = isUpdate() && keyText() != keyValue

    /** Validates the shown items, marking their errors. */
    open fun validate() {
        shownBindings().forEach { it.validate() }
    }

    /** Whether every shown item is valid; marks nothing. */
    open fun isValid() = shownBindings().none { it.validate(false).isError }

    /** Called when editing starts (true) or ends (false). */
    open fun stateChanged(active: Boolean) {}

    /** Stores [value]; true when it succeeded. */
    abstract fun valueChanged(value: T): Boolean

    fun addFormItem(component: Component, label: String, vararg views: Any): FormItem =
        FormItem(component, label, views.toList()).also {
            items.add(it)
            form.add(it)
        }

    /** Shows the items that name no view or any of [views]. */
    fun show(vararg views: Any?) {
        items.forEach { item -> item.isVisible = item.views.isEmpty() || item.views.any { it in views } }
    }

    fun addFooterItem(component: Component) {
        footer.addComponentAtIndex(footer.componentCount - 3, component)
    }

    fun showControls(visible: Boolean, canEdit: Boolean) {
        controlsVisible = visible
        this.canEdit = canEdit
        updateButtons()
    }

    /** Save is on only while editing a valid, changed form; values and validation both update it. */
    fun updateControls() {
        saveButton.isEnabled = editing && isValid() && binder.hasChanges()
    }

    /** Items with canEnable become editable or read-only; the panel itself stays enabled. */
    override fun setEnabled(enabled: Boolean) {
        items.filter { it.canEnable }.forEach { (it.component as? HasValue<*, *>)?.isReadOnly = !enabled }
    }

    private fun shownBindings() = items.filter { it.isVisible }.mapNotNull { it.binding }

    private fun keyText() = (keyField?.component as? HasValue<*, *>)?.value

    private fun updateButtons() {
        editButton.isVisible = controlsVisible && !editing
        editButton.isEnabled = canEdit && editable
        saveButton.isVisible = controlsVisible && editing
        cancelButton.isVisible = controlsVisible && editing
    }

    private fun startEditing() {
        editing = true
        setEnabled(true)
        stateChanged(true)
        updateButtons()
        updateControls()
    }

    private fun endEditing() {
        editing = false
        setEnabled(false)
        stateChanged(false)
        updateButtons()
        updateControls()
    }

    private fun save() {
        val bean = draftValue ?: return
        val count = setValueCount
        if (valueChanged(bean) && count == setValueCount) {
            binder.readBean(bean)
            value = bean
            update = true
            keyValue = keyText()
            endEditing()
        }
    }

    private fun cancel() {
        value?.also { binder.readBean(it) }
        endEditing()
    }
}
