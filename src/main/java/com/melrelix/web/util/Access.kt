package com.melrelix.web.util

import com.vaadin.flow.component.Component

/**
 * Runs [block] under the UI's lock: now when this thread holds it, else through `UI.access`. A detached
 * component runs it once attached (fields call this from their constructors, before all their parts exist).
 */
fun Component.access(block: () -> Unit) {
    val ui = ui.orElse(null)
    when {
        ui == null -> addAttachListener { event ->
            event.unregisterListener()
            block()
        }
        ui.session?.hasLock() != false -> block()
        else -> ui.access { block() }
    }
}
