package com.melrelix.web.view

import com.melrelix.core.Name
import com.melrelix.web.component.JobFlowElk
import com.melrelix.web.data.Connection
import com.melrelix.web.data.NameData
import com.melrelix.web.panel.JobOutputPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.splitlayout.SplitLayout
import com.vaadin.flow.component.tabs.TabSheet
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route

/**
 * The start page: the job panel on the left, the job flow and the output of a run on the right.
 * `?job=/group/name` selects that name.
 */
@Route("")
@PageTitle("Jobs")
class DesktopView : SplitLayout(), BeforeEnterObserver {

    private val data: NameData
    private val tabs = TabSheet()

    init {
        val ui = UI.getCurrent()
        ui.page.addStyleSheet("css/styles.css")
        // The job panel reads the modifiers while it is built.
        ui.session.setAttribute(Modifiers::class.java, Modifiers(ui))
        data = NameData(Connection())
        val jobPanel = JobPanel()
        val outputPanel = JobOutputPanel()
        val flow = JobFlowElk()
        jobPanel.setData(data)
        jobPanel.setDesktopView(this)
        jobPanel.setJobOutputPanel(outputPanel)
        flow.data = data
        tabs.add(Intl.format("Job flow"), flow)
        tabs.add(Intl.format("Output"), outputPanel)
        tabs.setSizeFull()
        jobPanel.setHeightFull()
        addToPrimary(jobPanel)
        addToSecondary(tabs)
        setSizeFull()
        addDetachListener { data.close() }
    }

    /** Brings [panel] forward on the right side. */
    fun selectPanel(panel: Component) {
        tabs.getTab(panel)?.also { tabs.selectedTab = it }
    }

    override fun beforeEnter(event: BeforeEnterEvent) {
        event.location.queryParameters.getSingleParameter("job").ifPresent { text ->
            Name.parse(text, null)?.also { data.select(it) }
        }
    }
}
