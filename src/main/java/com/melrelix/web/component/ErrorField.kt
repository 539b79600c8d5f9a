/*
 * Shows an error text and an HTML hint in two spans, and hides itself while both are empty. Each
 * setter stores its part and then recomputes visibility.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

/** An error message with an HTML hint below a field; hidden while both are empty. */
class ErrorField : Div() {
    private val message = Span().apply { addClassName("bc-error-message") }
    private val hint = Span().apply { addClassName("bc-error-hint") }
    /**
     * Visibility is judged from this stored copy rather than from the span's innerHTML property.
     */
    private var hintHtml = ""

    init {
        addClassName("bc-error")
        add(message, hint)
        isVisible = false
    }

    fun setMessage(text: String) {
        message.text = text
        update()
    }

    fun setHint(html: String = "") {
        hintHtml = html
        hint.element.setProperty("innerHTML", html)
        update()
    }

    private fun update() {
        isVisible = message.text.isNotEmpty() || hintHtml.isNotEmpty()
    }
}
