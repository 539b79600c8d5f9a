/*
 * Edits one PropertyBean through a type menu, a name field, a value field, a public/private prefix
 * icon and a reset icon. setPresentationValue stores the incoming bean as initValue and pushes its
 * type, name, secret flag and value into the widgets. generateModelValue rebuilds a Property from
 * the widgets plus the type, secret and group fields, and copies it into the current value. The
 * type, secret and group fields are shared by the menu and icon callbacks and model generation, so
 * those callbacks must update them before the model value is regenerated. effectiveType resolves
 * DEFAULT to the first offered type and controls whether the parent row is visible.
 */
package com.melrelix.web.component

import com.melrelix.core.Property
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class PropertyField(var editable: Boolean) : BaseField<PropertyBean>(), ListField.HasActions, ListField.CanHide {
    private var parent: Component? = null
    /**
     * Binds the name field as required and the value field to the matching NameValueBean
     * properties.
     */
    private val binder = Binder<NameValueBean>(NameValueBean::class.java)
    private var initValue = PropertyBean()
    /**
     * Starts as the first type other than DEFAULT and SYSTEM; setTypes replaces it with the first
     * entry of the offered list.
     */
    private var defaultType = defaultTypes.first()
    var type = initValue.value.type
    private var secret = initValue.value.isSecret
    private var group = initValue.value.group

    private val content = Div()
    private val typeWrapper: Div
    private val typeField: MenuBar
    private val types: MutableList<Property.Type>
    private val typeMenu: MenuItem
    private val typeSubMenu: SubMenu
    /**
     * The type actually shown: equals type unless type is DEFAULT, in which case it is
     * defaultType.
     */
    private var effectiveType: Property.Type

    private val nameWrapper: Div
    private val nameField: TextField
    private val nameDragSource: DragSource<TextField>

    private val valueWrapper: Div
    private val valueField: TextField

    private val publicIcon: Span
    private val privateIcon: Span
    private val defaultIcon: Span

    init {
        element.classList.add("bc-property")
        setWidthFull()

        add(content)

        // Type field
        typeWrapper = Div()
        typeField = MenuBar().apply {
            addThemeName("bc-select")
            addClassName("bc-first")
        }
        typeWrapper.add(typeField)
        content.add(typeWrapper)

        types = mutableListOf()
        typeMenu = typeField.addItem("")
        typeSubMenu = typeMenu.subMenu
        // Called with every type, so it fills the menu and resolves defaultType before
        // effectiveType is computed below.
        setTypes(Property.Type.values().asList())
        effectiveType = if (type != Property.Type.DEFAULT) type else types.first()

        // Name field
        nameWrapper = Div()
        nameWrapper.addClassName("bc-name-wrapper")

        nameField = TextField().apply {
            placeholder = Intl.format("Name")
            addClassNames("bc-property", "bc-name")
            valueChangeMode = ValueChangeMode.LAZY

            addValueChangeListener { updateNameDrag() }

            binder.forField(this)
                .asRequired()
                .bind("name")
        }
        nameWrapper.add(nameField)
        content.add(nameWrapper)
        // Dragging starts disabled; updateNameDrag enables it and swaps dragData for a Property
        // once the conditions hold.
        nameDragSource = DragDrop.createSource(nameField, DragDrop.Type.PROPERTY).apply {
            isDraggable = false
            dragData = this@PropertyField
        }


        // Value field
        valueWrapper = Div()
        valueWrapper.addClassName("bc-value-wrapper")
        valueWrapper.addClassName("bc-flex-horizontal")
        valueField = TextField().apply {
            placeholder = Intl.format("Value")
            addClassNames("bc-property", "bc-value")
            binder.forField(this).bind("value")
        }
        valueWrapper.add(valueField)
        content.add(valueWrapper)

        publicIcon = Icon.PUBLIC.asComponent()
        Tooltip.set(publicIcon, Intl.format("Public property"))
        publicIcon.element.apply {
            classList.add("bc-button")
            // The public icon is shown while the property is not secret, so clicking it switches
            // to secret; read-only fields ignore the click.
            addEventListener("click") {
                if (!isReadOnly) {
                    access {
                        secret(true)
                        updateValue()
                    }
                }
            }
        }

        privateIcon = Icon.SECRET.asComponent()
        Tooltip.set(privateIcon, Intl.format("Private property"))
        privateIcon.element.apply {
            classList.add("bc-button")
            addEventListener("click") {
                if (!isReadOnly) {
                    access {
                        secret(false)
                        updateValue()
                    }
                }
            }
        }

        defaultIcon = Icon.INHERIT.asComponent().apply {
            element.apply {
                classList.add("bc-button")
                classList.add("bc-action-icon")
                classList.add("bc-action-default")
                addEventListener("click") {
                    // Sets a copy of the presented bean, built around a new Property from its
                    // value, with reset applied, discarding the override.
                    setValue(initValue.copy(Property(initValue.value)).reset())
                }
            }
            Tooltip.set(this, Intl.format("Delete override"))
        }
    }

    /**
     * The prefix shows the current state: privateIcon while secret, publicIcon otherwise, and
     * clicking either flips the state.
     */
    private fun secret(secret: Boolean) {
        this.secret = secret
        access {
            valueField.setPrefixComponent(if (secret) privateIcon else publicIcon)
        }
    }

    /**
     * An empty list falls back to defaultTypes. The DEFAULT entry is labelled with defaultType's
     * label, and each entry's click applies that type and updates the value.
     */
    fun setTypes(newTypes: List<Property.Type>) {
        types.clear()
        types.addAll(newTypes.ifEmpty { defaultTypes })
        defaultType = types.first()
        typeSubMenu.removeAll()
        types.forEach { type ->
            typeSubMenu.addItem(if (type == Property.Type.DEFAULT) defaultType.label else type.label) {
                access {
                    applyType(type)
                    updateValue()
                }
            }
        }
        // Reapplies the current type so the menu label, tooltip and row visibility follow the new
        // list.
        applyType(type)
    }

    private fun applyType(type: Property.Type) {
        this.type = type
        // For example, with types [VARIABLE, …] and type DEFAULT, effectiveType becomes VARIABLE
        // and the menu text is VARIABLE's tag.
        effectiveType = if (type != Property.Type.DEFAULT) type else defaultType
        access {
            typeMenu.element.text = effectiveType.tag
            val unset = type == Property.Type.UNSET
            element.classList.set("bc-unset", unset)
            nameField.element.classList.set("bc-unset", unset)
            valueField.element.classList.set("bc-unset", unset)
            Tooltip.set(typeWrapper, effectiveType.description)
            updateNameDrag()
            // Hides the parent row when the effective type is not among the offered types; nothing
            // happens until setParent has run.
            parent?.setVisible(types.contains(effectiveType))
        }
    }

    /**
     * A null bean counts as not default, so every style is removed and the reset icon is hidden.
     */
    private fun updatePresentation(value: PropertyBean?) {
        val default = value?.isDefault ?: false
        content.classNames.set("bc-default", default)
        nameField.classNames.set("bc-default", value?.hasDefault ?: false)
        valueField.classNames.set("bc-default", default)
        // The reset icon only shows for writable fields whose bean differs from its inherited
        // default.
        defaultIcon.isVisible = !isReadOnly && (value?.isNotDefault ?: false)
    }

    private fun updateNameDrag() {
        val property = Property(nameField.value, valueField.value, type, secret)
        // Only named VARIABLE properties on writable fields can be dragged; an empty name or any
        // other type disables the drag source.
        val draggable = !isReadOnly && property.type == Property.Type.VARIABLE && property.name.isNotEmpty()
        if (draggable) {
            nameDragSource.dragData = property
            nameDragSource.isDraggable = true
        } else {
            nameDragSource.isDraggable = false
        }
    }

    private fun updateValueField() {
        // A secret shows SECRET_MASK when the field is read-only or not editable, or when it is an
        // unrevealed default; for example, editable, writable and not default shows the real text.
        if (secret) {
            valueField.value = if (isReadOnly || !editable || (value.isDefault && !value.showDefaultSecret)) {
                SECRET_MASK
            } else {
                value.value.value
            }
            // A read-only but editable field reveals the real secret in the tooltip unless it is
            // an unrevealed default.
            if (isReadOnly && editable && (!value.isDefault || value.showDefaultSecret)) {
                Tooltip.set(valueWrapper, value.value.value)
            } else {
                Tooltip.clear(valueWrapper)
            }
            // Refreshes the drag payload so it carries the value just placed in the field.
            updateNameDrag()
        } else {
            valueField.value = value.value.value
        }
    }

    override fun getIdPrefix() = "property-field"

    override fun isEmpty() = nameField.isEmpty && valueField.isEmpty

    override fun getErrorMessage() = nameField.errorMessage

    override fun setErrorMessage(errorMessage: String?) {
        nameField.errorMessage = errorMessage
        // A null or blank message clears the invalid flag.
        nameField.isInvalid = errorMessage != null && errorMessage.isNotBlank()
    }

    override fun isInvalid() = nameField.isInvalid

    override fun setInvalid(invalid: Boolean) {
        nameField.isInvalid = invalid
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        access {
            typeMenu.isEnabled = !readOnly
            // Inherited properties keep their name locked even when the field is writable.
            nameField.isReadOnly = readOnly || value.hasDefault
            valueField.isReadOnly = readOnly

            updateNameDrag()
            updateValueField()
        }
    }

    /**
     * Inherited properties cannot be deleted; their only action is the reset icon.
     */
    override fun canDelete() = !value.hasDefault

    override fun getActionButtons(): List<Component> = if (value.hasDefault) listOf(defaultIcon) else emptyList()

    override fun setParent(parent: Component) {
        this.parent = parent
    }

    /**
     * Validation only mirrors the name field's invalid flag; the value argument is not inspected.
     */
    override fun apply(value: PropertyBean?, context: ValueContext?) = if (!isInvalid)
        ValidationResult.ok()
    else
        ValidationResult.error(errorMessage)

    override fun setPresentationValue(newPresentationValue: PropertyBean?) {
        // A null value is presented as an empty PropertyBean.
        initValue = newPresentationValue ?: PropertyBean()
        updatePresentation(initValue)

        // Fills the menu with every type if no items exist yet.
        if (typeSubMenu.items.isEmpty())
            setTypes(Property.Type.values().toList())

        initValue.value.let { property ->
            group = property.group
            // the value field must know whether to mask before it is filled
            secret = property.isSecret
            applyType(property.type)
            nameField.apply {
                value = property.name
                isReadOnly = this@PropertyField.isReadOnly || initValue.hasDefault
            }
            if (initValue.hasDefault)
                // Names the group of the inherited default, or an empty group if there is no
                // default.
                Tooltip.set(nameWrapper, Intl.format("Inherited from %1\$s", initValue.default?.group ?: ""))

            updateNameDrag()
            updateValueField()

            // Runs after the value field is filled to put the matching prefix icon in place.
            secret(property.isSecret)
        }
    }

    override fun generateModelValue(): PropertyBean {
        val value = value
        // The group has no input of its own, so it is carried over from the presented property. A
        // masked value keeps the presented one.
        val text = if (valueField.value == SECRET_MASK) value.value.value else valueField.value
        val property = Property(nameField.value, text, type, secret).setGroup(group)
        // The copy is restyled at once so default markers and the reset icon match the edited
        // state.
        return value.copy(property).also { updatePresentation(it) }
    }
    companion object {
        const val SECRET_MASK = "*************"

        /**
         * Every type except DEFAULT and SYSTEM; used as the fallback list and for the initial
         * defaultType.
         */
        private val defaultTypes = mutableListOf<Property.Type>().apply {
            addAll(Property.Type.values())
            remove(Property.Type.DEFAULT)
            remove(Property.Type.SYSTEM)
        }
    }

    /**
     * Target type of the binder, holding only the name and value text.
     */
    data class NameValueBean(
        var name: String = "",
        var value: String = ""
    )
}
