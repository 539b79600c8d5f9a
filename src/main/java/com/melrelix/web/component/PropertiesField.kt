/*
 * Holds a list of PropertyField rows whose selectable property types come from the chosen job
 * type, with UNSET added. New rows start with the type most recently chosen in any row. Validation
 * marks rows with blank names and flags repeated names, skipping the untouched new-entry row.
 */
package com.melrelix.web.component

import com.melrelix.core.Property
import com.melrelix.core.job.Job
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class PropertiesField: ListField<PropertyBean, PropertyField>() {
  private var lastType = Property.Type.DEFAULT
  private val types = mutableListOf<Property.Type>()

  init {
    addClassName("bc-property-list")
  }

  fun setJobType(jobType: Job.Type?) {
    types.clear()
    // With a null job type, no types are allowed.
    jobType?.let {
      types.addAll(Job.getPropertyTypes(jobType))
      types.add(Property.Type.UNSET)
      // The remembered type drops back to DEFAULT once the new job type no longer allows it.
      if (lastType !in types) lastType = Property.Type.DEFAULT
    }
    newEntry?.field?.let {
      if (it.type !in types) it.type = Property.Type.DEFAULT
    }
    access {
      entries.forEach {
        it.field.setTypes(types)
      }
    }
  }

  override fun newField(editable: Boolean): PropertyField {
    val bean = PropertyBean().also {
      // New rows inherit the last chosen type.
      it.value.type = lastType
    }
    return PropertyField(editable).apply {
      setTypes(types)
      value = bean
      addValueChangeListener { event ->
        event.value?.let { lastType = it.value.type }
      }
    }
  }

  override fun isEmpty(): Boolean {
    entries.forEach {
      val type = it.field.type
      // The list is non-empty as soon as one row has DEFAULT or an allowed type.
      if (type == Property.Type.DEFAULT || type in types) {
        return false
      }
    }
    return true
  }

  override fun isValid(field: PropertyField): Boolean {
    return !field.value?.value?.name.isNullOrEmpty()
  }

  override fun apply(properties: List<PropertyBean>?, context: ValueContext?): ValidationResult {
    val errors = mutableSetOf<Error>()
    val names = mutableSetOf<String>()
    entries.forEach { entry ->
      if (entry == newEntry && newEntry?.field?.isEmpty() == true) {
        return@forEach
      }
      val field = entry.field
      val name = field.value.value.name
      if (name.isNullOrBlank()) {
        access {
          field.isInvalid = true
        }
        errors.add(Error.INVALID)
        return@forEach
      }
      // Only the second and later rows with the same name get the duplicate message.
      if (!names.add(name)) {
        errors.add(Error.DUPLICATE)
        access {
          field.errorMessage = Intl.format("Duplicate property")
        }
      }
    }
    // Any error gives an empty message, since each row shows its own.
    return if (errors.isEmpty()) ValidationResult.ok() else ValidationResult.error("")
  }
}
