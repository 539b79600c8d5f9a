/*
 * Converts a File to a URL through File.toURI, which makes the path absolute, and back. Null
 * passes through in both directions.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File
import java.net.URL

/**
 * A file path to its `file:` URL and back.
 */
class FileToURLConverter : Converter<File?, URL?> {
    override fun convertToModel(value: File?, context: ValueContext?): Result<URL?> =
        Result.ok(value?.toURI()?.toURL())

    /**
     * File(URI) accepts only hierarchical file: URIs and throws for any other URL.
     */
    override fun convertToPresentation(value: URL?, context: ValueContext?): File? = value?.let { File(it.toURI()) }
}
