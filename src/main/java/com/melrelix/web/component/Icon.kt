/*
 * Maps app icons to Vaadin icons and wraps each in a span with CSS classes. For example, START
 * gives the classes bc-icon and bc-icon-start.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.icon.VaadinIcon

enum class Icon(private val icon: VaadinIcon) {
    JOB(VaadinIcon.COG),
    PUBLIC(VaadinIcon.UNLOCK),
    SECRET(VaadinIcon.LOCK),
    INHERIT(VaadinIcon.ARROW_BACKWARD),
    START(VaadinIcon.PLAY),
    FORWARD(VaadinIcon.FORWARD),
    STOP(VaadinIcon.STOP);

    fun asComponent() = Span(icon.create()).apply { addClassNames("bc-icon", "bc-icon-" + name.lowercase()) }
}
