package com.melrelix.web.converter

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter

/**
 * Text to [Name]; bad or empty text gives null so that the name validator reports it.
 */
class NameConverter : Converter<String, Name?> {
    var data: NameData? = null

    override fun convertToModel(value: String?, context: ValueContext?): Result<Name?> =
        Result.ok(Name.parse(value.orEmpty(), null))

    override fun convertToPresentation(value: Name?, context: ValueContext?) = value?.toString() ?: ""
}
