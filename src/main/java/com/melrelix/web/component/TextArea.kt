package com.melrelix.web.component

/** Vaadin's text area; with [isOneRow] it starts one row high and grows with its text. */
open class TextArea : com.vaadin.flow.component.textfield.TextArea() {
    var isOneRow = false
        set(value) {
            field = value
            minRows = if (value) 1 else 2
        }
}
