/*
 * Parses trimmed text into a URL and back. Blank text gives null, and malformed text gives an
 * error result with a localized message.
 */
package com.melrelix.web.converter

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.MalformedURLException
import java.net.URL

/**
 * Text to [URL]; the lenient URL parser keeps `${name}` property references in the text.
 */
class URLConverter : Converter<String, URL?> {
    override fun convertToModel(value: String?, context: ValueContext?): Result<URL?> =
        if (value.isNullOrBlank()) Result.ok(null)
        else try {
            // The URL constructor needs a known protocol, so "jobs/run" with no scheme fails.
            // Characters such as braces are not checked, so references written in them pass.
            Result.ok(URL(value.trim()))
        } catch (e: MalformedURLException) {
            Result.error(Intl.format("Invalid URL"))
        }

    override fun convertToPresentation(value: URL?, context: ValueContext?) = value?.toString() ?: ""
}
