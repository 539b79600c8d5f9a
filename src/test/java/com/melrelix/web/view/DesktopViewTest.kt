/*
 * Drives the whole desktop view in a mocked Vaadin UI against the test server. Tests navigate with
 * a job query parameter, work the job panel form through Karibu, and check the outcome through a
 * separate NameData that reads jobs and sends commands. JavaScript sent to the job flow is
 * captured as text by a handler registered per test, and until pumps client roundtrips while
 * Hazelcast listener threads deliver their updates.
 */
package com.melrelix.web.view

import com.github.mvysny.kaributesting.v10.*
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.hazelcast.collection.ItemEvent
import com.hazelcast.collection.ItemListener
import com.melrelix.core.Name
import com.melrelix.core.Structures
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.Status
import com.melrelix.core.n
import com.melrelix.core.security.ACL.Permission.*
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.messaging.message.Request
import com.melrelix.web.TestServer
import com.melrelix.web.component.*
import com.melrelix.web.data.Connection
import com.melrelix.web.data.NameData
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.panel.JobPanel
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation
import com.vaadin.flow.component.tabs.TabSheet
import com.vaadin.flow.router.QueryParameters
import elemental.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CopyOnWriteArrayList

class DesktopViewTest {
    private val scripts = CopyOnWriteArrayList<String>()
    /**
     * Keeps only the JavaScript expression text of each pending call.
     */
    private val recorder: (PendingJavaScriptInvocation) -> Unit = { scripts.add(it.invocation.expression) }

    @BeforeEach fun setUp() {
        TestServer.setupUi()
        pendingJavascriptInvocationHandlers.add(recorder)
    }

    @AfterEach fun tearDown() {
        // Removed again so handlers from finished tests do not pile up in the shared list.
        pendingJavascriptInvocationHandlers.remove(recorder)
        MockVaadin.tearDown()
    }

    /**
     * Looked up anew on each use, since every test gets a fresh UI.
     */
    private val panel get() = _get<JobPanel>()
    /**
     * Lazy, so it is built inside a test, after setUp has started the test server.
     */
    private val data by lazy { NameData(Connection()) }
    /**
     * Navigates to the root route, where DesktopView reads the job parameter and selects that
     * name.
     */
    private fun open(name: Any) = UI.getCurrent().navigate("", QueryParameters.of("job", "$name"))
    private fun text(id: String) = _get<TextField> { this.id = id }
    private fun button(id: String) = _get<Button> { this.id = id }
    private fun shown(id: String) = _find<Button> { this.id = id }.isNotEmpty()
    /**
     * The time suffix keeps job names apart across tests sharing one server.
     */
    private fun newName(tag: String) = n("/demo/desk-$tag-${System.nanoTime()}")

    /** Lets the Hazelcast listener threads reach the UI, for up to 10 s. */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each pass processes pending UI work so pushed updates and scripts show up, then
            // retries every 50 ms until the deadline fails the test.
            MockVaadin.clientRoundtrip()
            if (check()) return
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(50)
        }
    }

    /**
     * Creates a job with a fixed command and user and host, each name in after becoming a SUCCESS
     * condition, and fails the test if the command is refused.
     */
    private fun create(name: Name, mode: Job.Mode = Job.Mode.DISABLED, vararg after: Name): Name {
        val job = Job().apply {
            this.name = name; command = "sleep 9"; user = "ops"; host = "localhost"; this.mode = mode
            conditions = after.mapTo(arrayListOf()) { Condition(it, Status.Result.SUCCESS) }
        }
        assertTrue(data.executeCommand(JobCommand(job, JobCommand.Action.CREATE)).result.wasSuccess())
        return name
    }

    /** The arguments of the last script that called [function] of the job flow. */
    private fun args(function: String): List<List<JsonObject>> =
        JsonParser.parseString("[" + scripts.last { "$function(" in it }.substringAfter("$function(").substringBefore(");") + "]")
            .asJsonArray.map { arg -> (arg as JsonArray).map { it.asJsonObject } }

    @Test fun openJob() {
        // Opening an existing job fills the form from its stored values.
        open("/demo/build")
        assertEquals("make", text("job-panel-command").value)
        assertEquals(UserHostBean("ops", "localhost"), _get<UserHostField>().value)
        assertEquals("/calendars/workdays", text("job-panel-calendar").value)
        assertTrue(_get<JobModeField>().isEnabled)
        open("/demo/test")
        assertEquals(listOf(n("/demo/build")), _get<EventsField>().value.map { it.job })
        // Fields stay read-only until Edit; Cancel leaves edit mode again.
        text("job-panel-command")._expectReadOnly()
        button("form-edit")._click()
        text("job-panel-command")._expectNotReadOnly()
        button("form-cancel")._click()
        // Text that is no name is ignored, so the previous job stays selected.
        open("not a name")
        assertEquals("/demo/test", text("job-panel-name").value)
        open("/readonly/report")
        assertEquals("report", text("job-panel-command").value)
        text("job-panel-command")._expectReadOnly()
        // On a job without write rights Edit and the mode field are disabled.
        button("form-edit")._expectDisabled()
        _get<JobModeField>()._expectDisabled()
    }

    @Test fun createJob() {
        val name = newName("new")
        // An unknown name opens an empty form for a new job with that name.
        open(name)
        assertEquals("$name", text("job-panel-name").value)
        val save = button("form-save")
        save._expectDisabled()
        text("job-panel-command")._setValue("echo \${GREETING}")
        _get<TextArea> { id = "job-panel-input" }._setValue("line")
        save._expectEnabled()
        val host = _get<TextField> { classes = "bc-user-host-host" }
        // Blur runs the host validation: an empty host turns Save off.
        host._setValue(""); host._blur()
        save._expectDisabled()
        host._setValue("h2"); host._blur()
        save._click()
        // The user ops was filled in from the /demo default.
        val job = data.jobs[name]!!
        assertEquals(listOf("ops", "h2", "echo \${GREETING}", "line"), listOf(job.user, job.host, job.command, job.input))
        // After saving, the panel treats the job as existing.
        assertTrue(panel.isUpdate())
        assertEquals("$name", text("job-panel-name").value)
        // The job flow is redrawn with the new job once the change comes back through Hazelcast.
        until { scripts.any { "createNetwork" in it && "\"$name\"" in it } }
    }

    @Test fun invalidInputKeepsSaveOff() {
        open(newName("bad"))
        // A new job starts as DISABLED.
        assertEquals(Job.Mode.DISABLED, _get<JobModeField>()._get<RadioButtonGroup<Job.Mode>>().value)
        val save = button("form-save")
        text("job-panel-command")._setValue("true")
        save._expectEnabled()
        // Each bad value turns Save off and a good one turns it on again: an unknown calendar, a
        // user without rights, a malformed address.
        for ((value, ok) in listOf("/calendars/nope" to false, "/calendars/workdays" to true)) {
            text("job-panel-calendar").apply { _setValue(value); _blur() }
            assertEquals(ok, save.isEnabled, value)
        }
        for ((value, ok) in listOf("root" to false, "ops" to true)) {
            _get<TextField> { classes = "bc-user-host-user" }.apply { _setValue(value); _blur() }
            assertEquals(ok, save.isEnabled, value)
        }
        // Subject and message are filled first, so the address alone decides Save.
        _get<Select<Job.Type>> { id = "job-panel-type" }._setValue(Job.Type.MAIL)
        text("job-panel-subject")._setValue("hello")
        _get<TextArea> { id = "job-panel-message" }._setValue("text")
        for ((value, ok) in listOf("nobody" to false, "ops@example.org" to true)) {
            text("job-panel-email").apply { _setValue(value); _blur() }
            assertEquals(ok, save.isEnabled, value)
        }
    }

    @Test fun updateAndRename() {
        val name = create(newName("upd"))
        open(name)
        button("form-edit")._click()
        text("job-panel-description")._setValue("nightly")
        val rows = { _get<PropertiesField>().entries.map { it.field } }
        fun set(row: PropertyField, name: String?, value: String) {
            name?.also { row._get<TextField> { classes = "bc-name" }._setValue(it) }
            row._get<TextField> { classes = "bc-value" }._setValue(value)
            row._fireDomEvent("change")
        }
        // Inherited GREETING and TOKEN rows, then the empty row for a new entry.
        assertEquals(listOf("GREETING", "TOKEN", ""), rows().map { it.value.value.name })
        set(rows()[0], null, "hi")
        set(rows()[2], "COLOR", "red")
        set(rows()[3], "COLOR", "blue")
        // Filling row 2 made row 3 the new empty row; two COLOR rows block Save.
        button("form-save")._expectDisabled()
        set(rows()[3], "SIZE", "9")
        button("form-save")._click()
        data.jobs[name]!!.also { job ->
            assertEquals("nightly", job.description)
            // TOKEN was left at its inherited value, so it is not stored.
            assertEquals(listOf("GREETING=hi", "COLOR=red", "SIZE=9"), job.properties.map { "${it.name}=${it.value}" })
        }

        button("form-edit")._click()
        // The name of an existing job blocks Save.
        text("job-panel-name")._setValue("/demo/build")
        button("form-save")._expectDisabled()
        val renamed = newName("ren")
        text("job-panel-name")._setValue("$renamed")
        button("form-save")._click()
        // Renaming moves the job: the old name is gone and its data sits under the new one.
        assertFalse(data.isJob(name))
        assertEquals("nightly", data.jobs[renamed]!!.description)
        assertEquals("$renamed", text("job-panel-name").value)
        assertTrue(panel.isUpdate())
    }

    @Test fun changeMode() {
        val name = create(newName("mode"))
        open(name)
        val mode = _get<JobModeField>()
        val modes = mode._get<RadioButtonGroup<Job.Mode>>()
        // The radio group is read-only until the mode button unlocks it, so Karibu refuses the
        // value and nothing is saved.
        assertThrows<IllegalStateException> { modes._setValue(Job.Mode.ENABLED) }
        assertEquals(Job.Mode.DISABLED, data.jobs[name]!!.mode)
        for (next in listOf(Job.Mode.ENABLED, Job.Mode.DISABLED)) {
            // Each change is saved at once and locks the group again.
            mode._get<Button>()._click()
            modes._setValue(next)
            modes._expectReadOnly()
            assertEquals(next, data.jobs[name]!!.mode)
            // Edit is enabled only while the job is disabled; the state arrives through a
            // listener, hence the wait.
            until { button("form-edit").isEnabled == (next == Job.Mode.DISABLED) }
        }
        // No helper text when the job's own mode decides; an inherited mode names its group.
        assertEquals("", mode.helperText)
        open("/frozen/nightly")
        assertEquals("Effective mode is <b>Disabled</b> set at <b>/frozen</b>", mode.helperText)
    }

    @Test fun startAndKill() {
        val name = create(newName("run"), Job.Mode.ENABLED)
        val sent = CopyOnWriteArrayList<String>()
        val queue = data.connection.hazelcast.getQueue<Request>(Structures.COMMANDS)
        // With values included, each queued request can be read to record its JobControl messages.
        val listener = queue.addItemListener(object : ItemListener<Request> {
            override fun itemAdded(event: ItemEvent<Request>) {
                (event.item.message as? JobControl)?.also { sent.add("${it.name} ${it.action} ${it.isForce}") }
            }
            override fun itemRemoved(event: ItemEvent<Request>) {}
        }, true)
        try {
            open(name)
            panel.views.selectedTab = panel.statusView
            assertTrue(shown("job-panel-start") && !shown("job-panel-stop"))
            button("job-panel-start")._click()
            // Cancelling the dialog sends nothing, as the final list of two messages shows.
            button("confirm-dialog-cancel")._click()
            MockVaadin.clientRoundtrip()
            // Alt-click sends a forced start.
            button("job-panel-start")._fireDomClickEvent(altKey = true)
            button("confirm-dialog-confirm")._click()
            until { shown("job-panel-stop") && !shown("job-panel-start") }
            assertEquals("Running", text("job-panel-state").value)
            // Stop sends a kill without force, and the run ends as KILLED.
            button("job-panel-stop")._click()
            button("confirm-dialog-confirm")._click()
            until { shown("job-panel-start") && !shown("job-panel-stop") && text("job-panel-state").value == "Stopped" }
            assertEquals(Status.Result.KILLED, data.getStatus(name)!!.result)
            until { sent.size >= 2 }
            assertEquals(listOf("$name START true", "$name KILL false"), sent)
        } finally {
            // Removes the listener so it does not outlive the test.
            queue.removeItemListener(listener)
        }
    }

    @Test fun statusView() {
        open("/demo/build")
        panel.views.selectedTab = panel.statusView
        // The status tab of a scheduled job shows when it runs next.
        assertTrue(text("job-panel-state").value.startsWith("Scheduled for "))
        val access = _get<CheckboxGroup<*>> { id = "job-panel-access" }
        assertTrue(access.value.containsAll(listOf(READ, EXECUTE, ENABLE, WRITE)))
        assertTrue(shown("job-panel-start"))
        val history = _get<JobStatusesField>()
        val runs = (0 until history._size()).map { history._get(it) }
        assertTrue(runs.map { it.result }.containsAll(listOf(Status.Result.SUCCESS, Status.Result.FAILURE)))
        // Choosing a failed run switches to the Output tab, index 1, and shows its result and
        // output.
        history._select(runs.first { it.result == Status.Result.FAILURE })
        assertEquals(1, _get<TabSheet>().selectedIndex)
        assertEquals("Failure", _get<Span> { id = "output-panel-result" }.text)
        assertEquals("Exit code 2", _get<com.vaadin.flow.component.html.Pre>().text)
        open("/readonly/report")
        // With only READ, start and stop are both hidden.
        assertEquals(setOf(READ), access.value)
        assertFalse(shown("job-panel-start") || shown("job-panel-stop"))
    }

    @Test fun jobFlow() {
        // A chain first, then second, then third, each waiting for the previous one to succeed.
        val first = create(newName("f1"), Job.Mode.ENABLED)
        val second = create(newName("f2"), Job.Mode.DISABLED, first)
        val third = create(newName("f3"), Job.Mode.DISABLED, second)
        // A job the user cannot read is drawn by name alone, without its links to jobs not drawn.
        val hidden = create(n("/hidden/desk-${System.nanoTime()}"), Job.Mode.DISABLED, first, n("/demo/build"))
        open(second)
        // Opening second draws its whole chain, with third and hidden included.
        until { scripts.any { "createNetwork" in it && "\"$third\"" in it && "\"$hidden\"" in it } }
        val nodes = args("createNetwork")[0]
        assertEquals(listOf(first, second, third, hidden).map { "$it" }.toSet(), nodes.map { it["name"].asString }.toSet())
        val ids = nodes.associate { it["name"].asString to it["id"].asString }
        val flow = _get<JobFlowElk>()
        // Plays the client reporting measured node sizes, which triggers the layout call.
        flow.handleEvent("nodesCreated", Json.createObject().apply {
            put("nodes", Json.createArray().also { array ->
                nodes.forEachIndexed { i, node ->
                    array.set(i, Json.createObject().apply { put("id", node["id"].asString); put("width", 90.0); put("height", 30.0) })
                }
            })
        })
        MockVaadin.clientRoundtrip()
        val (laid, edges) = args("layoutNetwork")
        // Four distinct positions, and each node keeps the width of 90 it reported.
        assertEquals(4, laid.map { it["x"].asDouble to it["y"].asDouble }.toSet().size)
        assertEquals(listOf(90.0), laid.map { it["width"].asDouble }.distinct())
        // Only the chain's links are drawn; hidden's conditions are left out.
        assertEquals(setOf("$first>$second", "$second>$third"), edges.map { "${it["source"].asString}>${it["target"].asString}" }.toSet())
        // Paths and arrows are SVG path strings, the arrow drawn with two line segments.
        edges.forEach { assertTrue(it["path"].asString.startsWith("M ") && it["arrow"].asString.matches(Regex("M .* L .* L .*"))) }

        data.executeCommand(JobControl(first, Job.Action.START))
        // A start reaches the flow as a running state on that node.
        until { scripts.any { "updateNodeStatus(" in it && "\"$first\"" in it && "\"state\":\"running\"" in it } }
        // An unknown node id leaves the selection as it was.
        flow.handleEvent("selectNode", Json.createObject().apply { put("id", "bc_none") })
        assertEquals("$second", text("job-panel-name").value)
        // Clicking a node selects that job in the panel.
        flow.handleEvent("selectNode", Json.createObject().apply { put("id", ids["$first"]) })
        assertEquals("$first", text("job-panel-name").value)
        // Other data: the view's selections no longer reach the flow.
        flow.data = NameData(Connection())
        scripts.clear()
        open(third)
        MockVaadin.clientRoundtrip()
        assertEquals(emptyList<String>(), scripts.filter { "selectNode(" in it })
    }
}
