package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Span

object Spacer {
    /** A narrow gap between inline parts of a field. */
    fun thin(): Component = Span().apply {
        addClassName("bc-spacer-thin")
        style["display"] = "inline-block"
        style["width"] = "var(--lumo-space-xs)"
    }
}
