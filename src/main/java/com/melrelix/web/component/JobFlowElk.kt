/*
 * Shows a job dependency graph around one selected job in a Vaadin Div and keeps it in step with
 * shared Hazelcast maps. Selecting a job builds a Network of Node and Edge objects by walking each
 * job's conditions and listeners. Network sends the nodes to client-side script, which reports
 * their rendered sizes back through handleEvent. ELK's layered algorithm then computes positions
 * on the server, and the positioned nodes, SVG edge paths and arrow heads go back to the client.
 * All script passes through one queue that is flushed only while the component is enabled, visible
 * and attached. Map listeners are added when data is set and removed on detach, and job changes
 * rebuild the graph only when they touch a job already shown.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.web.WebConfigs
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Geometry
import com.melrelix.web.util.access
import com.melrelix.web.util.addProperties
import com.melrelix.web.util.getPoint
import com.melrelix.web.util.getRectangle
import com.melrelix.web.util.getString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.hazelcast.map.IMap
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.map.listener.EntryRemovedListener
import com.hazelcast.map.listener.EntryUpdatedListener
import com.hazelcast.map.listener.MapListener
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.DetachEvent
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.shared.Registration
import elemental.json.JsonValue
import org.apache.logging.log4j.Logger
import org.eclipse.elk.alg.layered.options.LayeredMetaDataProvider
import org.eclipse.elk.core.RecursiveGraphLayoutEngine
import org.eclipse.elk.core.data.LayoutMetaDataService
import org.eclipse.elk.core.options.CoreOptions
import org.eclipse.elk.core.util.BasicProgressMonitor
import org.eclipse.elk.core.util.Maybe
import org.eclipse.elk.graph.json.ElkGraphJson
import org.eclipse.elk.graph.json.JsonImporter
import java.util.concurrent.atomic.AtomicLong
import elemental.json.JsonObject as ElementalJsonObject

class JobFlowElk : Div() {

    /**
     * Layout and drawing settings are read once from Configs in init, so later config changes do
     * not reach an existing component.
     */
    private val arrowSize : Double
    private val edgeRadius : Double
    private val edgeSpacing : Double
    private val nodeSpacing : Double
    private val edgeLayerSpacing : Double
    private val nodeLayerSpacing : Double
    private var layoutDirection : String

    /**
     * Both hold the same generated string: networkId is the JavaScript variable every script call
     * goes through, and containerId is the element id that execute checks for before running
     * anything.
     */
    private val networkId : String
    private val containerId : String
    /**
     * One engine per component, reused by every layoutNetwork call.
     */
    private val layoutEngine : RecursiveGraphLayoutEngine

    /**
     * Every assignment removes the previous listeners and registers fresh ones. Job events only use
     * the key, so values are not sent. Status events need the value, so includeValue is true.
     */
    var data : NameData? = null
        set(nameData) {
            // Removing first means that assigning the same NameData again, as onAttach does,
            // leaves one set of listeners rather than two.
            removeListeners()
            field = nameData
            if (nameData != null) {
                // A selection made elsewhere through NameData drives selectJob, which rebuilds the
                // graph around that job when it is not already shown.
                listeners.add(nameData.addSelectListener { selectJob(it.name) })
                // Hazelcast calls these listeners off the UI thread, so they run through access().
                nameData.jobs.listen(EntryAddedListener<Name, Job> { access { jobAdded(it.key) } }, false)
                nameData.jobs.listen(EntryRemovedListener<Name, Job> { access { jobDeleted(it.key) } }, false)
                nameData.jobs.listen(EntryUpdatedListener<Name, Job> { access { jobUpdated(it.key) } }, false)
                nameData.jobStatuses.listen(EntryUpdatedListener<Name, Status> {
                    access { network.updateNode(it.key, it.value) }
                }, true)
                // Node reads job modes through this validator when it is built.
                jobModeValidator = JobModeValidator.getInstance(nameData.connection.hazelcast)
            } else {
                jobModeValidator = null
            }
        }
    private var jobModeValidator : JobModeValidator? = null
    private val listeners = mutableListOf<Registration>()

    /**
     * Wrapping the listener id in a Registration lets removeListeners undo map listeners and the
     * select listener in the same way.
     */
    private fun <K, V> IMap<K, V>.listen(listener: MapListener, includeValue: Boolean) {
        val id = addEntryListener(listener, includeValue)
        listeners.add(Registration { removeEntryListener(id) })
    }

    private fun removeListeners() {
        listeners.forEach { it.remove() }
        listeners.clear()
    }

    private val network : Network

    init {
        setSizeFull()

        // UI.getCurrent() must return a UI here, so the component can only be built on a thread
        // that has one, such as while a request is handled.
        UI.getCurrent().page.addJavaScript("js/JobFlowElk.js")

        arrowSize = Configs.get(WebConfigs.JOB_FLOW_ARROW_SIZE)
        edgeRadius = Configs.get(WebConfigs.JOB_FLOW_EDGE_RADIUS)
        edgeSpacing = Configs.get(WebConfigs.JOB_FLOW_SPACING_EDGE)
        nodeSpacing = Configs.get(WebConfigs.JOB_FLOW_SPACING_NODE)
        edgeLayerSpacing = Configs.get(WebConfigs.JOB_FLOW_SPACING_EDGE_LAYER)
        nodeLayerSpacing = Configs.get(WebConfigs.JOB_FLOW_SPACING_NODE_LAYER)
        layoutDirection = Configs.get(WebConfigs.JOB_FLOW_LAYOUT_DIRECTION)

        networkId = "bc_${nextId()}"
        containerId = networkId

        // execute looks this id up with document.getElementById before it runs any script.
        setId(containerId)

        layoutEngine = RecursiveGraphLayoutEngine()

        // Built after networkId and containerId are assigned, because Network's own init puts both
        // into networkInit.
        network = Network()

    }

    /**
     * Queues a viewport reset, which reaches the client on the next flush if the component is not
     * active.
     */
    fun showAll() {
        network.showAll()
    }

    /**
     * A new job is drawn only when one of its conditions or listeners names a job already shown.
     * For example, with A and B shown, adding C with a condition on B reloads, while adding D with
     * no link to A or B does nothing.
     */
    private fun jobAdded(jobName : Name) {
        if (network.hasNode(jobName)) {
            return
        }
        var jobIsConnectedToNetwork = false
        data?.jobs?.get(jobName)?.let { job ->
            for (connectedJobName in getConnectedJobs(job)) {
                if (network.hasNode(connectedJobName)) {
                    jobIsConnectedToNetwork = true
                    break
                }
            }
            if (jobIsConnectedToNetwork) {
                reloadNetwork(jobName)
            }
        }
    }

    /**
     * Deleting a job that is not shown cannot change the graph, so only shown jobs cause a reload.
     */
    private fun jobDeleted(jobName: Name) {
        if (network.hasNode(jobName)) {
            reloadNetwork(jobName)
        }
    }

    /**
     * Unlike jobAdded, it is enough here that the job itself is shown, since its node and edges
     * are built from the job. If it is not shown, a link from it to a shown job also triggers a
     * reload.
     */
    private fun jobUpdated(jobName : Name) {
        data?.jobs?.get(jobName)?.let { job ->
            var jobIsConnectedToNetwork = network.hasNode(jobName)
            if (!jobIsConnectedToNetwork) {
                for (connectedJobName in getConnectedJobs(job)) {
                    if (network.hasNode(connectedJobName)) {
                        jobIsConnectedToNetwork = true
                        break
                    }
                }
            }
            if (jobIsConnectedToNetwork) {
                reloadNetwork(jobName)
            }
        }
    }

    /**
     * The graph is rebuilt around the current selection, falling back to the changed job only when
     * nothing is selected. clear empties nodesByName, so selectJob sees the node as missing and
     * rebuilds it rather than just selecting it. If that job no longer passes selectJob's checks,
     * the graph stays empty.
     */
    private fun reloadNetwork(jobName: Name?) {
        val selectedNode = network.selectedNode ?: jobName
        network.clear()
        selectJob(selectedNode)
    }

    private fun selectJob(selectedJobName: Name?) {
        // A name is accepted when there is no data at all, or when data reports it as a job the
        // user can read. A null name, a non-job or an unreadable job deselects instead.
        if (selectedJobName != null && (data == null || data?.isJob(selectedJobName) == true) && (data == null || data!!.canRead(selectedJobName))) {
            // A job that is already shown is only re-selected, which keeps the current layout.
            // Otherwise the graph is replaced by one built around this job.
            if (!network.hasNode(selectedJobName)) {
                data?.let { nameData ->
                    nameData.jobs?.let { jobs ->
                        jobs[selectedJobName]?.let { job ->
                            network.clear()
                            addJob(job)
                            // refresh only sends the nodes. Layout follows when the client answers
                            // with nodesCreated.
                            network.refresh()
                        }
                    }
                }
            }
            // This is queued after createNetwork, so the client gets the nodes before it is asked
            // to select one.
            network.selectNode(selectedJobName)
        } else {
            network.deselectNode()
            // An empty graph is still sent, so the client receives an empty node list rather than
            // nothing.
            if (network.isEmpty()) {
                network.refresh()
            }
        }
    }

    /**
     * The recursion ends because addNode returns false for a name already present, so cyclic
     * conditions are visited once. A job's neighbours are followed only if it is readable. A
     * neighbour with no Job entry, or one the user cannot read, becomes a name-only node.
     */
    private fun addJob(job: Job?) {
        job ?: return
        val jobName = job.name ?: return
        if (network.addNode(job)) {
            // With no data, or with an unreadable job, only the job's own node and its condition
            // edges are added.
            if (data != null && data!!.canRead(jobName)) {
                for (connectedJobName in getConnectedJobs(job)) {
                    data?.let { nameData ->
                        nameData.jobs?.let { jobs ->
                            jobs[connectedJobName]?.takeIf { nameData.canRead(connectedJobName) }?.let { connectedJob ->
                                addJob(connectedJob)
                            } ?: network.addNode(connectedJobName)
                        }
                    } ?: network.addNode(connectedJobName)
                }
            }
        }
    }

    /**
     * Collects neighbours in both directions: the jobs named by this job's conditions, which are
     * its edge sources, and the names data.jobListeners holds under this job's name. The set keeps
     * a name reached both ways only once.
     */
    private fun getConnectedJobs(job : Job) : Set<Name> {
        val jobNames : MutableSet<Name> = mutableSetOf()
        for (condition in job.conditions) {
            jobNames.add(condition.job)
        }
        data?.let {
            jobNames.addAll(it.jobListeners[job.name])
        }
        return jobNames
    }

    /**
     * Called from the client script. Network.handleEvent handles the event names it sends, and any
     * other name is ignored.
     */
    @ClientCallable
    fun handleEvent(event : String, params : ElementalJsonObject) {
        network.handleEvent(event, params)
    }

    /**
     * The network flushes queued script only while the component is enabled, visible and attached.
     * Each of these overrides recomputes that from the current state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        network.active = enabled && isVisible && isAttached
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        network.active = visible && isEnabled && isAttached
    }

    override fun onAttach(attachEvent: AttachEvent) {
        super.onAttach(attachEvent)
        // Listeners removed at detach are registered again.
        if (listeners.isEmpty()) data = data
        // Turning active on here flushes any script queued while the component was detached or
        // hidden.
        network.active = isEnabled && isVisible
    }

    override fun onDetach(detachEvent: DetachEvent) {
        super.onDetach(detachEvent)
        // active is not reset, but ui is empty while detached, so execute keeps script queued
        // until attach.
        removeListeners()
    }

    /**
     * Base for everything sent to ELK and the client. id is a fresh generated string for each
     * instance, so a rebuilt node gets a new id. asJson is the ELK input, and asDisplayJson turns
     * ELK output into what the client draws.
     */
    private abstract class NetworkObject {
        val id = "bc_${nextId()}"
        abstract fun asJson() : JsonObject
        abstract fun asDisplayJson(graphJson : JsonObject = asJson()) : JsonObject
        override fun toString(): String {
            return asJson().toString()
        }
        override fun hashCode(): Int {
            return id.hashCode()
        }
        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other !is NetworkObject)
                return false
            return this.asJson() == other.asJson()
        }
    }

    /**
     * An edge runs from the job named in the condition to jobName, the job that holds the
     * condition, so arrows point at the dependent job. Equality and order come from the condition
     * and jobName, so a node's edge set keeps one edge per distinct condition.
     */
    private inner class Edge(val jobName : Name, val condition: Condition) : NetworkObject(), Comparable<Edge?> {
        override fun asJson() : JsonObject {
            val json = JsonObject()
            // ELK sources and targets are job name strings, matching the id that Node.asJson gives
            // each node.
            json.addProperty("id", this.id)
            val sources = JsonArray()
            sources.add(condition.job.toString())
            json.add("sources", sources)
            val targets = JsonArray()
            targets.add(jobName.toString())
            json.add("targets", targets)
            return json
        }
        override fun asDisplayJson(graphJson : JsonObject) : JsonObject {
            val json = JsonObject()
            // The display JSON carries the generated id, while source and target stay job names.
            json.addProperty("id", this.id)
            json.addProperty("source", condition.job.toString())
            json.addProperty("target", jobName.toString())
            json.addProperty("type", condition.type.toString().lowercase())
            condition.result?.let {
                json.addProperty("result", it.toString().lowercase())
            }
            condition.state?.let {
                json.addProperty("state", it.toString().lowercase())
            }
            val geometryPoints = mutableListOf<Geometry.Point>()
            // After layout, ELK writes sections with start, bend and end points, and only the
            // first section is drawn. Before layout there are no sections, so path stays empty and
            // no arrow is added.
            if (graphJson.has("sections")) {
                graphJson.getAsJsonArray("sections").first().asJsonObject.let { section ->
                    section.getAsJsonObject("startPoint").let { startPoint ->
                        geometryPoints.add(startPoint.getPoint(5))
                    }
                    section.getAsJsonArray("bendPoints")?.let {
                        for (bendPoint in it) {
                            geometryPoints.add(bendPoint.asJsonObject.getPoint(5))
                        }
                    }
                    section.getAsJsonObject("endPoint").let { endPoint ->
                        geometryPoints.add(endPoint.getPoint(5))
                    }
                }
            }
            val svg = mutableListOf<String>()
            if (geometryPoints.size == 0) {
                // nothing to do
            } else if (geometryPoints.size == 1) {
                // A single point cannot form a line, so no path is drawn and the ELK output is
                // logged.
                logger.error("insufficient number of points on edge between ${condition.job} and $jobName")
                logger.error(graphJson)
            } else if (geometryPoints.size == 2) {
                geometryPoints[0].let { start ->
                    geometryPoints[1].let { end ->
                        svg.add("M ${start.x} ${start.y} L ${end.x} ${end.y}")
                    }
                }
            } else {
                // Each bend gets a rounded corner. The line into the bend is cut back by
                // edgeRadius, the line out of it starts edgeRadius later, and a quadratic curve
                // with the bend as its control point joins the two cut points. For points P0, P1,
                // P2 the path is M P0, L to the cut before P1, Q P1 to the cut after P1, then L
                // P2.
                var end = geometryPoints[0]
                var start = end
                var curveStart : Geometry.Point? = null
                var curveEnd : Geometry.Point? = null
                svg.add("M ${start.x} ${start.y}")
                for (i in 1 until geometryPoints.size) {
                    end = geometryPoints[i]
                    val line = Geometry.Line(start.copy(), end.copy())
                    // curveEnd is set only when moveStart actually moved the point. Otherwise the
                    // corner falls back to a straight line.
                    if (curveStart != null) {
                        line.moveStart(edgeRadius)
                        curveEnd = if (line.start != start)
                            line.start
                        else
                            null
                    }
                    // draw one edge
                    if (curveStart != null && curveEnd != null) {
                        svg.add("L ${curveStart.x} ${curveStart.y}")
                        svg.add("Q ${start.x} ${start.y} ${curveEnd.x} ${curveEnd.y}")
                    } else if (i > 1) {
                        // A bend without both cut points is drawn as a sharp corner. The check i >
                        // 1 skips P0, which the opening M already covers.
                        svg.add("L ${start.x} ${start.y}")
                    }
                    // setup for next edge
                    if (i + 1 < geometryPoints.size) {
                        // The last point has no corner after it, so only inner points set up
                        // curveStart.
                        line.moveEnd(-edgeRadius)
                        curveStart = if (line.end != end)
                            line.end
                        else
                            null
                    }
                    start = end
                }
                // Closes the path at the final point, which never gets a curve.
                svg.add("L ${end.x} ${end.y}")
            }
            json.addProperty("path", svg.joinToString(" "))
            // The arrow head sits on the last segment. removeLast takes the end point out of
            // geometryPoints, so last() gives the point before it. The path string is already
            // built, so this does not change it.
            if (geometryPoints.size > 1) {
                val end = geometryPoints.removeLast()
                val start = geometryPoints.last()
                val arrowStart = end.copy()
                val arrowEnd = end.copy()
                val xDelta = Math.abs(start.x - end.x)
                val yDelta = Math.abs(start.y - end.y)
                // The segment counts as vertical when it moves more in y than in x. Both arm
                // points are pulled back arrowSize against the direction of travel and spread
                // arrowSize to each side. For example, from (100, 0) to (100, 50) with arrowSize
                // 4, the arrow is M 96 46 L 100 50 L 104 46.
                if (xDelta < yDelta) {
                    // vertical
                    arrowStart.x -= arrowSize
                    arrowEnd.x += arrowSize
                    if (start.y < end.y) {
                        // down
                        arrowStart.y -= arrowSize
                        arrowEnd.y -= arrowSize
                    } else {
                        // up
                        arrowStart.y += arrowSize
                        arrowEnd.y += arrowSize
                    }
                } else {
                    // horizontal
                    arrowStart.y -= arrowSize
                    arrowEnd.y += arrowSize
                    if (start.x < end.x) {
                        // right
                        arrowStart.x -= arrowSize
                        arrowEnd.x -= arrowSize
                    } else {
                        // left
                        arrowStart.x += arrowSize
                        arrowEnd.x += arrowSize
                    }
                }
                // svg is reused for the arrow only after the path string has been stored.
                svg.clear()
                svg.add("M ${arrowStart.x} ${arrowStart.y}")
                svg.add("L ${end.x} ${end.y}")
                svg.add("L ${arrowEnd.x} ${arrowEnd.y}")
                json.addProperty("arrow", svg.joinToString(" "))
            }
            return json
        }
        override fun hashCode(): Int {
            return "$jobName ${condition}".hashCode()
        }
        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other !is Edge)
                return false
            return this.compareTo(other) == 0
        }
        /**
         * Orders by condition first, then by target job. A null other sorts before every edge.
         */
        override fun compareTo(other: Edge?): Int {
            if (other == null)
                return 1
            condition.compareTo(other.condition).let {
                if (it != 0)
                    return it
            }
            return jobName.compareTo(other.jobName)
        }
    }

    /**
     * A node is built either from a Job, with its mode, status, calendar and schedule flags and
     * one edge per condition, or from a name alone, for neighbours with no readable Job. Equality,
     * hash and order go by jobName, so they agree with nodesByName.
     */
    private inner class Node : NetworkObject, Comparable<Node?> {
        val jobName : Name
        val label : String
        var exists = true
        var mode: Job.Mode? = null
        var status : Status? = null
        var hasCalendar = false
        var hasSchedule = false
        val edges = mutableSetOf<Edge>()
        /**
         * These start at zero and are set from the sizes the client reports in nodesCreated,
         * before ELK lays the graph out.
         */
        var width: Number = 0f
        var height: Number = 0f
        constructor(job: Job) : super() {
            jobName = job.name
            label = jobName.name
            // With no validator, or no mode for this name, the node shows as disabled.
            mode = jobModeValidator?.getMode(jobName)?.mode ?: Job.Mode.DISABLED
            status = data?.getStatus(jobName)
            if (job.hasCalendar()) {
                hasCalendar = true
            }
            if (job.hasSchedule()) {
                hasSchedule = true
            }
            for (condition in job.conditions) {
                edges.add(Edge(jobName, condition))
            }
        }
        constructor(jobName: Name) : super() {
            this.jobName = jobName
            // A plain name shows just its name. A wildcard shows its full toString when it is the
            // root group. Otherwise it shows its group and name joined by '/', with the group
            // written in full only when that group is the root group.
            label = if (!jobName.isWildcard())
                jobName.name
            else if (jobName.isRootGroup())
                jobName.toString()
            else {
                jobName.group.let { group ->
                    if (group.isRootGroup())
                        "${group}/${jobName.name}"
                    else
                        "${group.name}/${jobName.name}"
                }
            }
            // A name-only node is marked as missing unless data knows the job or the name is a
            // wildcard.
            exists = (data?.isJob(jobName) == true) || jobName.isWildcard()
        }
        fun setSize(width: Number, height: Number) {
            this.width = width
            this.height = height
        }
        override fun asJson(): JsonObject {
            val json = JsonObject()
            // ELK matches nodes and edges by id, so id holds the job name and the generated id
            // goes under _id, where Network.asDisplayJson finds the node again.
            json.addProperty("_id", this.id)
            json.addProperty("id", jobName.toString())
            json.addProperty("width", width)
            json.addProperty("height", height)
            return json
        }
        override fun asDisplayJson(graphJson : JsonObject) : JsonObject {
            val json = JsonObject()
            json.addProperty("id", this.id)
            json.addProperty("name", jobName.toString())
            json.addProperty("label", label)
            json.addProperty("exists", exists)
            json.addProperty("mode", mode.toString().lowercase())
            // A missing status shows as UNKNOWN for both state and result.
            val state = status?.state ?: Status.State.UNKNOWN
            json.addProperty("isActive", state.isActive())
            json.addProperty("state", state.toString().lowercase())
            val result = status?.result ?: Status.Result.UNKNOWN
            json.addProperty("result", result.toString().lowercase())
            json.addProperty("hasCalendar", hasCalendar)
            json.addProperty("hasSchedule", hasSchedule)
            // Position and size come from graphJson, which is this node's own ELK JSON after
            // layout.
            graphJson.getRectangle(5).let { rectangle ->
                json.addProperty("x", rectangle.x)
                json.addProperty("y", rectangle.y)
                json.addProperty("width", rectangle.width)
                json.addProperty("height", rectangle.height)
            }
            return json
        }
        override fun hashCode(): Int {
            return jobName.hashCode()
        }
        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other !is Node)
                return false
            return this.compareTo(other) == 0
        }
        override fun compareTo(other: Node?): Int {
            // A null other is compared against Name.ROOT.
            return jobName.compareTo(other?.jobName ?: Name.ROOT)
        }
    }

    /**
     * Holds the model in three maps: nodes by generated id, used for client events and ELK output;
     * nodesByName, for lookups by job; and edges by generated id. Script for the client collects
     * in javascriptQueue until execute can send it.
     */
    private inner class Network : NetworkObject() {

        val nodes = mutableMapOf<String, Node>()
        val nodesByName = mutableMapOf<Name, Node>()
        val edges = mutableMapOf<String, Edge>()
        var selectedNode : Name? = null
        /**
         * Set after a batch runs without error in the browser. Until then, clear must keep
         * networkInit queued.
         */
        private var inited = false
        var active = false
            set(value) {
                field = value
                // Turning active on sends whatever is waiting in the queue.
                if (value)
                    execute()
            }

        /**
         * Keeps the importer from the last toElk call, so transferLayout can write ELK's results
         * back into the same JSON objects.
         */
        private val importerMaybe = Maybe<JsonImporter>()
        private val networkInit : String
        private val javascriptQueue = ArrayDeque<String>()

        init {
            // Registers the core and layered option metadata, so the engine can resolve the
            // layered algorithm and the spacing options named in asJson.
            LayoutMetaDataService.getInstance().registerLayoutMetaDataProviders(CoreOptions(), LayeredMetaDataProvider())
            networkInit = "${networkId} = new BCjobFlowElk('${containerId}');"
            // The constructor call is the first script queued, ahead of every call that uses
            // networkId.
            javascriptQueue.add(networkInit)
        }

        fun clear() {
            // Pending script for the old graph is dropped. networkInit is put back unless a batch
            // has already run.
            synchronized(javascriptQueue) {
                javascriptQueue.clear()
                if (!inited)
                    javascriptQueue.add(networkInit)
            }
            nodes.clear()
            nodesByName.clear()
            edges.clear()
            selectedNode = null
            if (active)
                // Clearing the model queues no script of its own. Only what is left in the queue
                // is flushed here.
                execute()
        }

        fun isEmpty() : Boolean {
            return nodes.isEmpty()
        }

        fun hasNode(jobName : Name) : Boolean {
            return nodesByName.containsKey(jobName)
        }

        /**
         * Returns true only when the node is new, which is what ends addJob's recursion.
         */
        fun addNode(job : Job) : Boolean {
            val hasNode = nodesByName.containsKey(job.name)
            if (!hasNode) {
                addNode(Node(job))
            }
            return !hasNode
        }

        fun addNode(jobName : Name): Boolean {
            val hasNode = nodesByName.containsKey(jobName)
            if (!hasNode) {
                addNode(Node(jobName))
            }
            return !hasNode
        }

        /**
         * A node's edges enter the edge map with it, keyed by each edge's generated id.
         */
        private fun addNode(node : Node) {
            this.nodes[node.id] = node
            this.nodesByName[node.jobName] = node
            for (edge in node.edges) {
                this.edges[edge.id] = edge
            }
        }

        /**
         * Queues deletion of the node's element and its edges' elements on the client, by their
         * generated ids.
         */
        fun removeNode(jobName : Name?) : Boolean {
            val node = jobName?.let { nodesByName.remove(it) }
            if (node != null) {
                val objectsToRemoveJson = JsonArray()
                nodes.remove(node.id)
                objectsToRemoveJson.add(node.id)
                for (edge in node.edges) {
                    objectsToRemoveJson.add(edge.id)
                }
                execute("${networkId}.deleteElements(${objectsToRemoveJson});")
            }
            return node != null
        }

        /**
         * Only shown jobs are updated. The status goes out in display JSON built from the node's
         * own asJson, which has no layout position.
         */
        fun updateNode(jobName : Name, status: Status) {
            nodesByName[jobName]?.let { node ->
                node.status = status
                execute("${networkId}.updateNodeStatus(${node.asDisplayJson()});")
            }
        }

        fun selectNode(jobName : Name?) {
            if (jobName == null) {
                deselectNode()
            } else if (jobName != this.selectedNode) {
                this.selectedNode = jobName
                nodesByName[jobName]?.let { node ->
                    execute("${networkId}.selectNode('${node.id}');")
                }
            }
        }

        fun deselectNode() {
            if (this.selectedNode != null) {
                this.selectedNode = null
                execute("${networkId}.selectNode('');")
            }
        }

        fun refresh() {
            createNetwork()
        }

        fun createNetwork() {
            // This JSON has no layout yet: nodes carry their stored sizes but no positions, so the
            // client can render and measure them.
            val graphJson = asDisplayJson()
            execute("${networkId}.createNetwork(${graphJson.getAsJsonArray("nodes")});")
        }

        fun layoutNetwork() {
            val graphJson = asJson()
            // toElk builds an ELK graph from the JSON. transferLayout then writes the computed
            // positions and edge sections back into graphJson, which asDisplayJson reads.
            val graph = ElkGraphJson.forGraph(graphJson).rememberImporter(importerMaybe).toElk()
            layoutEngine.layout(graph, BasicProgressMonitor())
            importerMaybe.get().transferLayout(graph)
            val displayJson = asDisplayJson(graphJson)
            execute("${networkId}.layoutNetwork(${displayJson.get("nodes")}, ${displayJson.get("edges")});")
        }

        fun showAll() {
            execute("${networkId}.resetViewport();")
        }

        fun handleEvent(event : String, params : ElementalJsonObject) {
            when (event) {
                "nodesCreated" -> {
                    if (params.hasKey("nodes")) {
                        // The client reports each node by the generated id it was given, with its
                        // rendered width and height. Unknown ids are skipped.
                        val createdNodes = params.getArray("nodes")
                        for (i in 0 until createdNodes.length()) {
                            val node : ElementalJsonObject = createdNodes.getObject(i)
                            node.getString("id")?.let {
                                this.nodes[it]?.setSize(node.getNumber("width"), node.getNumber("height"))
                            }
                        }
                        // Layout runs only after the sizes arrive, so ELK spaces the nodes by
                        // their rendered size.
                        layoutNetwork()
                    }
                }
                "selectNode" -> {
                    // A missing or unknown id clears selectedNode without notifying data.
                    val selectedJobName : Name? = if (params.hasKey("id")) {
                        this.nodes[params.getString("id")]?.jobName
                    } else
                        null
                    this.selectedNode = selectedJobName
                    selectedJobName?.let { this@JobFlowElk.data?.select(selectedJobName) }
                }
            }
        }

        override fun asJson(): JsonObject {
            val json = JsonObject()
            json.addProperty("id", this.id)
            val layoutOptions = JsonObject()
            layoutOptions.addProperty("elk.algorithm", "layered")
            layoutOptions.addProperty("elk.direction", layoutDirection.uppercase())
            layoutOptions.addProperty("spacing.edgeNode", edgeSpacing)
            layoutOptions.addProperty("spacing.edgeNodeBetweenLayers", edgeLayerSpacing)
            layoutOptions.addProperty("spacing.nodeNode", nodeSpacing)
            layoutOptions.addProperty("spacing.nodeNodeBetweenLayers", nodeLayerSpacing)
            layoutOptions.addProperty("considerModelOrder.strategy", "PREFER_NODES")
            json.add("layoutOptions", layoutOptions)
            val nodesJson = JsonArray()
            // Sorting makes the model order independent of insertion order, and considerModelOrder
            // asks ELK to prefer that order, so the same set of jobs tends to lay out the same
            // way.
            for (child in nodes.values.sorted()) {
                nodesJson.add(child.asJson())
            }
            json.add("children", nodesJson)
            val linksJson = JsonArray()
            for (link in edges.values.sorted()) {
                linksJson.add(link.asJson())
            }
            json.add("edges", linksJson)
            return json
        }

        override fun asDisplayJson(graphJson: JsonObject): JsonObject {
            val json = JsonObject()
            val size = JsonObject()
            // After layout, the root carries the overall position and size, and these are copied
            // in as the graph's size.
            size.addProperties(graphJson, "x", "y", "width", "height")
            json.add("size", size)
            var jsonArray = JsonArray()
            for (child in graphJson.getAsJsonArray("children")) {
                val node = child.asJsonObject
                // Nodes are found by _id, because id holds the job name for ELK.
                nodes[node.getString("_id")]?.let { jobFlowNode ->
                    jsonArray.add(jobFlowNode.asDisplayJson(node))
                }
            }
            json.add("nodes", jsonArray)
            jsonArray = JsonArray()
            for (link in graphJson.getAsJsonArray("edges")) {
                val edge = link.asJsonObject
                // An edge in the ELK output with no entry in the map is printed and left out.
                edges[edge.getString("id")].let { jobFlowEdge ->
                    if (jobFlowEdge != null)
                        jsonArray.add(jobFlowEdge.asDisplayJson(edge))
                    else
                        println("could not find edge: ${edge.getString("id")}")
                }
            }
            json.add("edges", jsonArray)
            return json
        }

        /**
         * Queues the script, then sends the whole queue as one batch, but only when active and
         * attached to a UI. Otherwise the script waits for a later call. Calling this with no
         * argument just flushes the queue.
         */
        private fun execute(javascript : String? = null) {
            synchronized(javascriptQueue) {
                if (javascript != null) {
                    javascriptQueue.add(javascript)
                }
                if (active && !javascriptQueue.isEmpty()) {
                    if (this@JobFlowElk.ui.isPresent) {
                        val js = javascriptQueue.toList()
                        javascriptQueue.clear()
                        this@Network.execute(js)
                    }
                }
            }
        }

        private fun execute(javascript: List<String>) {
            // The wrapper returns 1 when the container element is not in the page yet and 0 after
            // running every statement. It returns 2 if a statement throws, after logging the error
            // in the browser console.
            val js = "if (document.getElementById('%1\$s') == null) { return 1; } try { %2\$s; return 0; } catch (e) { console.error(e); return 2; }".format(containerId, javascript.joinToString("\n"))
            Localise.logDebug(logger, "executing: %1\$s", js)
            this@JobFlowElk.access {
                element.executeJs(js).then { result : JsonValue ->
                    when (result.asNumber().toInt()) {
                        0 -> {
                            // Marks the client object as created, so later clear calls stop
                            // re-queuing networkInit.
                            inited = true
                        }
                        1 -> {
                            Localise.logDebug(logger, "container %1\$s does not exist yet", containerId)
                            // The batch goes back to the front, ahead of anything queued since,
                            // and is sent with the next execute call. Nothing retries it on its
                            // own.
                            synchronized(javascriptQueue) { javascriptQueue.addAll(0, javascript) }
                        }
                        2 -> {
                            // A batch that threw is logged and not sent again.
                            Localise.logError(logger, "unexpected exception executing - %1\$s", js)
                        }
                        else -> {
                            Localise.logError(logger, "unexpected result (%1\$s) executing - %2\$s", result, js)
                        }
                    }
                }
            }
        }

    }

    companion object {
        private val ids = AtomicLong(System.nanoTime())

        fun nextId(): String {
            // This is the hex of a counter that starts at System.nanoTime, so no two ids are the
            // same, and callers prefix it with "bc_" so it starts with a letter, which suits both
            // DOM ids and JavaScript names.
            return ids.incrementAndGet().toString(16)
        }

        private val logger: Logger = LogUtils.getLogger(JobFlowElk::class.java)

        init {
            // Runs when the class loads, before any instance reads WebConfigs keys in init.
            WebConfigs.init()
        }
    }

}
