package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Status
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.grid.Grid

/** The runs of a job, newest first; selecting one tells the listeners. */
class JobStatusesField : Grid<Status>() {
    fun interface Listener {
        fun statusSelected(status: Status, fromClient: Boolean)
    }

    var data: NameData? = null
    val listeners = mutableListOf<Listener>()
    private val statuses = mutableListOf<Status>()

    init {
        addClassName("bc-job-statuses")
        addColumn { it.id }.setHeader(Intl.format("Run")).setAutoWidth(true)
        addColumn { Intl.format(it.startTimestamp) }.setHeader(Intl.format("Started")).setAutoWidth(true)
        addColumn { it.state?.label }.setHeader(Intl.format("State")).setAutoWidth(true)
        addColumn { it.result?.label }.setHeader(Intl.format("Result")).setAutoWidth(true)
        addColumn { it.message }.setHeader(Intl.format("Message"))
        setItems(statuses)
        addSelectionListener { event ->
            event.firstSelectedItem.ifPresent { status -> listeners.forEach { it.statusSelected(status, event.isFromClient) } }
        }
    }

    /** Loads the job's history and selects its latest run. */
    fun setJobName(name: Name?) {
        statuses.clear()
        data?.let { statuses.addAll(it.getHistory(name).asReversed()) }
        dataProvider.refreshAll()
        statuses.firstOrNull()?.let { select(it) } ?: deselectAll()
    }

    /** Adds a new run at the top, or replaces the run of the same id (keeping it selected). */
    fun addStatus(status: Status) {
        val index = statuses.indexOfFirst { it.id == status.id }
        if (index < 0) {
            statuses.add(0, status)
            dataProvider.refreshAll()
        } else {
            val old = statuses.set(index, status)
            dataProvider.refreshAll()
            if (selectedItems.contains(old)) select(status)
        }
    }
}
