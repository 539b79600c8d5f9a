/*
 * Turns a trimmed path into a File and back. Blank text maps to null and a null file to empty
 * text, so conversion never fails.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File

class FileConverter : Converter<String, File?> {
    override fun convertToModel(value: String?, context: ValueContext?): Result<File?> =
        Result.ok(if (value.isNullOrBlank()) null else File(value.trim()))

    override fun convertToPresentation(value: File?, context: ValueContext?) = value?.path ?: ""
}
