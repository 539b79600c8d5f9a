/*
 * Tags components with a drag type and records on the UI which type is being dragged. createSource
 * stores the source's type on the component, copies it to the UI when a drag starts and clears it
 * when the drag ends; isActive compares that UI value with the target's type.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.ComponentUtil
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.dnd.DropTarget

/** Typed drag and drop: the UI remembers the type being dragged, so a target accepts only its own type. */
object DragDrop {
    enum class Type { JOB, GROUP, CALENDER, PROPERTY }

    /**
     * Keys under which ComponentUtil stores the types on components and the UI.
     */
    private const val SOURCE = "bc-drag-source-type"
    private const val TARGET = "bc-drop-target-type"
    private const val DRAGGED = "bc-dragged-type"

    fun <T : Component> createSource(component: T, type: Type): DragSource<T> {
        ComponentUtil.setData(component, SOURCE, type)
        return DragSource.create(component).apply {
            addDragStartListener { event ->
                event.component.ui.ifPresent { ComponentUtil.setData(it, DRAGGED, ComponentUtil.getData(event.component, SOURCE)) }
            }
            addDragEndListener { event -> event.component.ui.ifPresent { ComponentUtil.setData(it, DRAGGED, null) } }
        }
    }

    fun <T : Component> createTarget(component: T, type: Type): DropTarget<T> {
        ComponentUtil.setData(component, TARGET, type)
        return DropTarget.create(component)
    }

    /** True while a drag of the target's type is under way. */
    fun isActive(target: DropTarget<*>): Boolean {
        val component = target.dropTargetComponent
        // A detached target has no UI and so is never active.
        val dragged = component.ui.map { ComponentUtil.getData(it, DRAGGED) }.orElse(null)
        return dragged != null && dragged == ComponentUtil.getData(component, TARGET)
    }

    /**
     * Null when the drop carries no drag data.
     */
    fun getValue(event: DropEvent<*>): Any? = event.dragData.orElse(null)
}
