/*
 * Gives one UI typed access to the cluster's shared maps and answers questions about jobs,
 * calendars, statuses, inherited properties and permissions by reading those maps on each call.
 * Property and ACL lookups walk from a name up through its groups to Name.ROOT, so a nearer
 * group's entry wins. The selection is held here and sent to select listeners only when it
 * changes. Map changes reach update listeners through one pair of Hazelcast entry listeners,
 * registered by the first addUpdateListener call and removed by close.
 */
package com.melrelix.web.data

import com.hazelcast.core.EntryEvent
import com.hazelcast.map.IMap
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.map.listener.EntryRemovedListener
import com.hazelcast.map.listener.EntryUpdatedListener
import com.hazelcast.multimap.MultiMap
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.Structures
import com.melrelix.core.job.Job
import com.melrelix.core.job.Status
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.Reply
import com.vaadin.flow.shared.Registration
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shared data of one UI: the server's maps, the user's permissions, the selection and update
 * notifications.
 */
class NameData(val connection: Connection) {
    /**
     * select(Name) only ever picks CALENDAR or JOB; GROUP has to be passed in a Selected.
     */
    enum class Type { JOB, CALENDAR, GROUP }
    enum class UpdateType { UPDATE, STATUS }
    /**
     * Being a data class, two Selected values are equal when name and type match, which is how
     * select skips repeats.
     */
    data class Selected(val name: Name?, val type: Type)

    fun interface SelectListener {
        fun nameSelected(selected: Selected)
    }

    interface UpdateListener {
        fun nameUpdated(name: Name, type: UpdateType)
    }

    private val hazelcast = connection.hazelcast
    /**
     * The maps are looked up once here; this class keeps no copy of their contents.
     */
    val jobs: IMap<Name, Job> = hazelcast.getMap(Structures.JOBS)
    val jobStatuses: IMap<Name, Status> = hazelcast.getMap(Structures.JOB_STATUSES)
    val jobListeners: MultiMap<Name, Name> = hazelcast.getMultiMap(Structures.JOB_LISTENERS)
    private val history: IMap<Name, ArrayList<Status>> = hazelcast.getMap(Structures.JOB_HISTORY)
    private val groupProperties: IMap<Name, ArrayList<Property>> = hazelcast.getMap(Structures.GROUP_PROPERTIES)
    /**
     * Per name, a map from user to that user's permissions; getACL reads only the entry for
     * connection.user.
     */
    private val acls: IMap<Name, HashMap<String, HashSet<ACL.Permission>>> = hazelcast.getMap(Structures.ACLS)
    /**
     * Keyed by user; each entry is a "user@host" text that hostEntries splits.
     */
    private val hostAcls: IMap<String, ArrayList<String>> = hazelcast.getMap(Structures.HOST_ACLS)
    private val calendars: IMap<Name, String> = hazelcast.getMap(Structures.CALENDARS)

    /**
     * Copy-on-write lists, so updated can iterate on Hazelcast threads while the UI thread adds
     * listeners.
     */
    private val selectListeners = CopyOnWriteArrayList<SelectListener>()
    private val updateListeners = CopyOnWriteArrayList<UpdateListener>()
    private var selected: Selected? = null
    /**
     * Both ids are non-null exactly while the entry listeners are registered; the first
     * addUpdateListener sets them and close clears them.
     */
    private var jobsListenerId: UUID? = null
    private var statusesListenerId: UUID? = null

    fun isJob(name: Name?) = name != null && jobs.containsKey(name)

    fun isCalendar(name: Name?) = name != null && calendars.containsKey(name)

    fun getStatus(name: Name?): Status? = name?.let { jobStatuses[it] }

    /**
     * A null name and a name with no recorded history both give an empty list.
     */
    fun getHistory(name: Name?): List<Status> = name?.let { history[it] } ?: emptyList()

    /**
     * The properties inherited by [name] from its groups, nearest first; a nearer group hides the
     * same name further up.
     */
    fun getProperties(name: Name?): List<Property> {
        // Insertion order keeps the nearest group's properties first, and putIfAbsent keeps the
        // first definition of each name.
        val properties = LinkedHashMap<String, Property>()
        // The walk starts at the name's group, not at the name itself.
        var group = name?.group ?: return emptyList()
        while (true) {
            // Each kept property is a copy tagged with its group; if a group and ROOT both define
            // a name, only the group's copy survives.
            groupProperties[group]?.forEach { properties.putIfAbsent(it.name, Property(it).setGroup(group.toString())) }
            // ROOT is tested after its properties are read, so they are included; the loop ends
            // only when the group chain reaches ROOT.
            if (group == Name.ROOT) return properties.values.toList()
            group = group.group
        }
    }

    /**
     * The user's permissions from the nearest ACL at or above [name] that names the user.
     */
    fun getACL(name: Name?): ACL {
        // Unlike getProperties, the walk starts at the name itself.
        var current = name ?: return ACL(emptySet())
        while (true) {
            // The first level with an entry for the user decides alone: an entry granting only
            // READ hides a WRITE granted at ROOT.
            acls[current]?.get(connection.user)?.also { return ACL(it) }
            if (current == Name.ROOT) return ACL(emptySet())
            current = current.group
        }
    }

    /**
     * Each check walks the ACL chain again; a null name has no permissions.
     */
    private fun can(name: Name?, permission: ACL.Permission) = permission in getACL(name).permissions
    fun canRead(name: Name?) = can(name, ACL.Permission.READ)
    fun canWrite(name: Name?) = can(name, ACL.Permission.WRITE)
    fun canExecute(name: Name?) = can(name, ACL.Permission.EXECUTE)
    fun canCreate(name: Name?) = can(name, ACL.Permission.CREATE)
    fun canDelete(name: Name?) = can(name, ACL.Permission.DELETE)

    /** The user's host ACL entries as (user, host) pairs. */
    private fun hostEntries() = hostAcls[connection.user].orEmpty().map { it.substringBefore('@') to it.substringAfter('@', "") }
    /**
     * Only a pattern of exactly "*" is a wildcard. An entry without '@' has an empty host part,
     * which matches only an empty host.
     */
    private fun matches(pattern: String, value: String) = pattern == "*" || pattern == value
    fun canExecuteAs(user: String, host: String) = hostEntries().any { matches(it.first, user) && matches(it.second, host) }
    fun canExecuteAs(user: String) = hostEntries().any { matches(it.first, user) }
    fun canExecuteOn(host: String) = hostEntries().any { matches(it.second, host) }

    fun executeCommand(message: Serializable): Reply = connection.execute(message)

    /**
     * Any name not in the calendars map is treated as a job, groups included.
     */
    fun select(name: Name) = select(Selected(name, if (isCalendar(name)) Type.CALENDAR else Type.JOB))

    /**
     * Notifies the select listeners when [selected] differs from the current selection, or always with [force].
     */
    fun select(selected: Selected, force: Boolean = false) {
        // The force flag re-sends the same selection.
        if (force || selected != this.selected) {
            this.selected = selected
            selectListeners.forEach { it.nameSelected(selected) }
        }
    }

    fun addSelectListener(listener: SelectListener): Registration {
        selectListeners.add(listener)
        // Adding one listener twice gives two entries; each removal removes one of them.
        return Registration { selectListeners.remove(listener) }
    }

    /**
     * Job map changes are reported as UPDATE, status map changes as STATUS, on Hazelcast's threads.
     */
    @Synchronized
    fun addUpdateListener(listener: UpdateListener) {
        // The listener is added before the check, so it receives events from the first registered
        // listener. Synchronized so that two first calls cannot register twice.
        updateListeners.add(listener)
        if (jobsListenerId == null) {
            // false asks for events without values; only the key is used.
            jobsListenerId = jobs.addEntryListener(object : EntryAddedListener<Name, Job>,
                EntryUpdatedListener<Name, Job>, EntryRemovedListener<Name, Job> {
                override fun entryAdded(event: EntryEvent<Name, Job>) = updated(event.key, UpdateType.UPDATE)
                override fun entryUpdated(event: EntryEvent<Name, Job>) = updated(event.key, UpdateType.UPDATE)
                override fun entryRemoved(event: EntryEvent<Name, Job>) = updated(event.key, UpdateType.UPDATE)
            }, false)
            // Removals from the status map are not reported.
            statusesListenerId = jobStatuses.addEntryListener(object : EntryAddedListener<Name, Status>,
                EntryUpdatedListener<Name, Status> {
                override fun entryAdded(event: EntryEvent<Name, Status>) = updated(event.key, UpdateType.STATUS)
                override fun entryUpdated(event: EntryEvent<Name, Status>) = updated(event.key, UpdateType.STATUS)
            }, false)
        }
    }

    private fun updated(name: Name, type: UpdateType) = updateListeners.forEach { it.nameUpdated(name, type) }

    /**
     * Removes the Hazelcast listeners of this data.
     */
    @Synchronized
    fun close() {
        // A second call does nothing; a later addUpdateListener registers new listeners.
        jobsListenerId?.also { jobs.removeEntryListener(it) }
        statusesListenerId?.also { jobStatuses.removeEntryListener(it) }
        jobsListenerId = null
        statusesListenerId = null
    }
}
