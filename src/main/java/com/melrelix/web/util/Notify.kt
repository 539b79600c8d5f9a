/*
 * Opens an error notification at the top center with a bold title above the text, closing after
 * 5000 milliseconds.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.notification.Notification
import com.vaadin.flow.component.notification.NotificationVariant

object Notify {
    fun error(title: String, text: String) {
        Notification(Div(Span(title).apply { style["font-weight"] = "bold" }, Div(text))).apply {
            addThemeVariants(NotificationVariant.LUMO_ERROR)
            duration = 5000
            position = Notification.Position.TOP_CENTER
            open()
        }
    }
}
