package com.melrelix.web.util

import com.vaadin.flow.component.UI

/** State of the Alt key in a UI, fed by its keydown and keyup events. */
class Modifiers(ui: UI) {
    var isAltKey = false
        private set
    private val listeners = mutableListOf<() -> Unit>()

    init {
        listOf("keydown", "keyup").forEach { type ->
            ui.element.addEventListener(type) { event ->
                val alt = event.eventData.getBoolean("event.altKey")
                if (alt != isAltKey) {
                    isAltKey = alt
                    listeners.forEach { it() }
                }
            }.setFilter("event.key === 'Alt'").addEventData("event.altKey")
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }
}
