/*
 * Sets a component's tooltip as its title attribute; null text removes it.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component

/** Tooltips as the element's `title` attribute. */
object Tooltip {
    fun set(component: Component, text: String?) {
        if (text == null) clear(component) else component.element.setAttribute("title", text)
    }

    fun clear(component: Component) {
        component.element.removeAttribute("title")
    }
}
