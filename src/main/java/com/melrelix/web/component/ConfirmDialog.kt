/*
 * Builds a dialog with Cancel and OK buttons in its footer. Both buttons close it, but only OK
 * sets isConfirmed, so any other close leaves it false for a close listener to read.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dialog.Dialog

/** A dialog asking to confirm an action; [isConfirmed] tells how it was closed. */
class ConfirmDialog(title: String) : Dialog() {
    var isConfirmed = false
        private set
    val confirmButton = Button(Intl.format("OK")) {
        isConfirmed = true
        close()
    }.apply {
        setId("confirm-dialog-confirm")
        addThemeVariants(ButtonVariant.LUMO_PRIMARY)
    }

    init {
        headerTitle = title
        footer.add(Button(Intl.format("Cancel")) { close() }.apply { setId("confirm-dialog-cancel") }, confirmButton)
    }
}
