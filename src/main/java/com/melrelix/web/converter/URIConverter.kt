/*
 * Parses trimmed text into a URI and back. Blank text gives null, and text that does not parse
 * gives an error result with a localized message.
 */
package com.melrelix.web.converter

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.URI
import java.net.URISyntaxException

class URIConverter : Converter<String, URI?> {
    override fun convertToModel(value: String?, context: ValueContext?): Result<URI?> =
        if (value.isNullOrBlank()) Result.ok(null)
        else try {
            // For example, "a b" fails on the space, while a relative path such as "jobs/run"
            // parses.
            Result.ok(URI(value.trim()))
        } catch (e: URISyntaxException) {
            Result.error(Intl.format("Invalid URL"))
        }

    override fun convertToPresentation(value: URI?, context: ValueContext?) = value?.toString() ?: ""
}
