/*
 * Combines a digit-only text box and a unit dropdown into one PeriodBean value, and serves as its
 * own unit-label generator and validator. The units offered span the lowest to the highest of the
 * min, max and default units. Each edit of the number revalidates, sets the error state, refreshes
 * the unit labels when their plural form may change, and then calls updateValue, which builds the
 * model value through generateModelValue.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.web.data.PeriodBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.melrelix.web.util.access
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class PeriodField(
  minUnit: Period.Unit = Period.Unit.SECOND,
  maxUnit: Period.Unit = Period.Unit.HOUR,
  defaultValue: PeriodBean = PeriodBean(null, Period.Unit.SECOND)
): CustomField<PeriodBean>(defaultValue), ItemLabelGenerator<Period.Unit>,
  Validator<PeriodBean> {
  var minValue: Int = 0
    set(value) {
      // Negative values are stored as 0.
      field = 0.coerceAtLeast(value)
    }
  var maxValue: Int = Int.MAX_VALUE
    set(value) {
      // Clamped to at least the current minValue, so with minValue 5, setting 3 stores 5.
      field = minValue.coerceAtLeast(value)
    }
  var defaultValue: PeriodBean = defaultValue
  private val units = mutableListOf<Period.Unit>()
  private val valueField: TextField
  private val unitField: Select<Period.Unit>
  private val content: Div
  var validationEnabled = false

  init {
    addClassName("bc-period")
    validationEnabled = true
    // Sorting the three units lets first and last bound the range by enum order, e.g. SECOND,
    // HOUR, SECOND sorts to SECOND..HOUR.
    val unitList = mutableListOf(minUnit, maxUnit, defaultValue.unit)
    unitList.sort()

    Period.Unit.values().forEach { unit ->
      if (unit <= unitList.last() && unit >= unitList.first()) {
        units.add(unit)
      }
    }

    valueField = TextField().apply {
      valueChangeMode = ValueChangeMode.LAZY
      setAllowedCharPattern("[0-9]")
      placeholder = Intl.format("n")
      value = defaultValue.value?.toString() ?: ""
      element.classList.add("bc-period-value")
      element.classList.add("bc-first")
      addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
      addValueChangeListener { event ->
        if (event.isFromClient) validationEnabled = true
        // validate reads the current text and unit through generateModelValue.
        val result = validate()
        // The invalid flags follow the result, so a valid value clears an earlier error.
        isInvalid = result.isError
        this@PeriodField.errorMessage = if (result.isError) result.errorMessage else ""
        this@PeriodField.isInvalid = result.isError
        // Labels are regenerated unless both the old and the new count are above 1, e.g. 5 to 7
        // skips, while 5 to 1 and 0 to 3 refresh, because a plural label may change there.
        val old = event.oldValue.toIntOrNull() ?: 0
        if (old > 1) {
          val newValue = event.value.toIntOrNull() ?: 0
          if (newValue <= 1) {
            // Setting the generator again makes the Select re-render its item labels.
            unitField.setItemLabelGenerator(this@PeriodField)
          }
        } else {
          unitField.setItemLabelGenerator(this@PeriodField)
        }
        updateValue()
      }
    }

    unitField = Select<Period.Unit>().apply {
      addClassName("bc-period-unit")
      addClassName("bc-last")
      setItemLabelGenerator(this@PeriodField)
      setItems(units)
      value = defaultValue.unit
      addValueChangeListener { updateValue() }
    }

    content = Div().apply {
      add(valueField, Spacer.thin(), unitField)
    }

    add(content)
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    valueField.isEnabled = enabled
    unitField.isEnabled = enabled
  }

  override fun setReadOnly(readOnly: Boolean) {
    super.setReadOnly(readOnly)
    // Read-only keeps the text box visible but locks it, and disables the unit dropdown.
    access {
      valueField.setReadOnly(readOnly)
      unitField.isEnabled = !readOnly
    }
  }

  /**
   * Always provide a default value
   */
  override fun getEmptyValue(): PeriodBean {
    // An empty value has no number but keeps the default unit.
    return PeriodBean(null, defaultValue.unit)
  }

  /**
   * Generate Unit label with plural suffixes (if necessary)
   */
  override fun apply(item: Period.Unit): String {
    // Blank or non-numeric text counts as 0, which takes the plural form, so only exactly 1 gives
    // the bare label.
    val value = valueField.value?.toIntOrNull() ?: 0
    val label =
      if (value != 1) "${item.label}s"
      else item.label
    return Intl.format(label)
  }

  /**
   * Determine the validation result via min and max value parameters
   */
  override fun apply(value: PeriodBean?, context: ValueContext?): ValidationResult {
    // When disabled, every value passes.
    if (!validationEnabled) return ValidationResult.ok()
    // A null bean or a null period gives an error with an empty message; otherwise the period
    // value must lie within minValue..maxValue inclusive.
    return value?.period?.let {
      when {
        it.value < minValue -> ValidationResult.error("Must be at least $minValue")
        it.value > maxValue -> ValidationResult.error("Must be at most $maxValue")
        else -> ValidationResult.ok()
      }
    } ?: ValidationResult.error("")
  }

  /**
   * Returns validation result whether the component has any valid value inside
   */
  fun validate() = apply(generateModelValue(), ValueContext(this))

  override fun clear() {
    super.clear()
    valueField.isInvalid = false
  }

  /**
   * Set default value if null is passed
   */
  override fun setPresentationValue(value: PeriodBean?) {
    // Falls back from the given number to the default number, then to empty text.
    valueField.value = value?.value?.toString() ?: defaultValue.value?.toString() ?: ""
    unitField.value = value?.unit ?: defaultValue.unit
  }

  /**
   * Generate model value from the value and unit fields
   */
  override fun generateModelValue(): PeriodBean {
    val value = valueField.value?.toIntOrNull()
    val unit = unitField.value
    // minValue and maxValue go into the bean along with the number and unit.
    return PeriodBean(value, unit, minValue, maxValue)
  }
}
