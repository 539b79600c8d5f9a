/*
 * Carries a job's editable fields in the types the form binds, and converts to and from Job. The
 * secondary constructor copies a Job and calls setProperties. setProperties splits the inherited
 * properties of the job's name into editable rows and SYSTEM defaults. The job getter builds a new
 * Job from the fields on each read. setDefaults fills a blank user and host from those defaults,
 * and isValid checks the fields each type needs.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.Property
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.URLJob
import java.net.URI
import java.net.URL
import java.util.TimeZone

/**
 * The job form's bean; the Binder binds its properties by name.
 */
class JobBean(
    var name: Name? = null,
    var mode: Job.Mode = Job.Mode.DISABLED,
    var type: Job.Type = Job.Type.COMMAND
) {
    var description = ""
    var userHost = UserHostBean()
    var command = ""
    var input = ""
    var image = ""
    var email = ""
    var subject = ""
    var message = ""
    var sql = ""
    var content = ""
    var uri: URI? = null
    var url: URL? = null
    var output: URL? = null
    /**
     * Starts with no value, so isValid fails for TRIGGER until a value makes the period non-null.
     */
    var delay = PeriodBean(null, Period.Unit.SECOND)
    var method = URLJob.Method.GET
    var properties: List<PropertyBean> = emptyList()
    var confirm: Boolean? = null
    var timeZone: TimeZone = TimeUtils.timeZoneUTC
    var calendar: Name? = null
    var schedules: List<TimeBean> = emptyList()
    var events: List<Condition> = emptyList()

    /** The inherited SYSTEM properties (defaults for job fields), by name. */
    private var systemDefaults = emptyMap<String, String>()

    constructor(job: Job, data: NameData) : this(job.name, job.mode, job.type) {
        description = job.description
        userHost = UserHostBean(job.user, job.host)
        command = job.command
        input = job.input
        image = job.image
        email = job.email
        subject = job.subject
        message = job.message
        sql = job.sql
        uri = job.uri
        url = job.url
        output = job.output
        // A null delay keeps the empty default instead of replacing it.
        job.delay?.also { delay = PeriodBean(it.value, it.unit) }
        (job as? URLJob)?.also {
            method = it.method
            content = it.content
        }
        confirm = job.confirm
        // Ids not found in TimeUtils.timeZones fall back to UTC.
        timeZone = TimeUtils.timeZones[job.timeZone] ?: TimeUtils.timeZoneUTC
        calendar = job.calendar
        schedules = job.schedules.orEmpty().map { TimeBean(it.hour, it.minute, it.second) }
        events = job.conditions.orEmpty().toList()
        // Runs last, after name is set, because the inherited properties are looked up by name.
        setProperties(job.properties.orEmpty(), data)
    }

    /** The job built from the fields, with only its own (non-default) properties. */
    val job: Job
        get() = (if (type == Job.Type.URL) URLJob().also {
            it.method = method
            it.content = content
        } else Job()).also { job ->
            job.name = name
            job.description = description
            job.mode = mode
            job.type = type
            job.user = userHost.user
            job.host = userHost.host
            job.command = command
            job.input = input
            job.image = image
            job.email = email
            job.subject = subject
            job.message = message
            job.sql = sql
            job.uri = uri
            job.url = url
            job.output = output
            job.delay = delay.period
            // Rows still marked default are left out, and each kept property is copied with its
            // group set to null.
            job.properties = ArrayList(properties.filter { !it.isDefault }.map { Property(it.value).setGroup(null) })
            job.confirm = confirm
            job.timeZone = timeZone.id
            job.calendar = calendar
            // Schedule rows without a time are dropped.
            job.schedules = ArrayList(schedules.mapNotNull { it.time })
            job.conditions = ArrayList(events)
        }

    /**
     * The inherited properties of [name] (SYSTEM ones left out), each replaced by an own property
     * of the same name, followed by the own properties that override nothing.
     */
    fun getProperties(properties: List<Property>, data: NameData): List<PropertyBean> {
        // A LinkedHashMap keeps own properties in their given order; with duplicate names the last
        // one wins.
        val own = properties.associateByTo(LinkedHashMap()) { it.name }
        // remove consumes each matched own property, so own.values keeps only the unmatched ones.
        // For example, inherited a and b with own b and c give the rows a (inherited), b (own),
        // then c.
        return data.getProperties(name).filter { it.type != Property.Type.SYSTEM }
            .map { PropertyBean(Property(own.remove(it.name) ?: it), it) } +
            own.values.map { PropertyBean(Property(it)) }
    }

    fun setProperties(properties: List<Property> = emptyList(), data: NameData) {
        this.properties = getProperties(properties, data)
        // Keeps SYSTEM values by name for setDefaults; a later duplicate name replaces an earlier
        // one.
        systemDefaults = data.getProperties(name).filter { it.type == Property.Type.SYSTEM }.associate { it.name to it.value }
    }

    /** Blank user and host take the inherited SYSTEM properties "user" and "host". */
    fun setDefaults() {
        // Only blank fields change, so a value the user typed is kept.
        if (userHost.user.isBlank()) userHost.user = systemDefaults["user"] ?: ""
        if (userHost.host.isBlank()) userHost.host = systemDefaults["host"] ?: ""
    }

    /** Whether the fields that the type requires are filled. */
    fun isValid() = when (type) {
        // Whitespace-only text counts as empty. The when covers every Job.Type with no else, so a
        // new type needs a branch here to compile.
        Job.Type.COMMAND -> userHost.user.isNotBlank() && userHost.host.isNotBlank() && command.isNotBlank()
        Job.Type.CONTAINER -> command.isNotBlank() && image.isNotBlank()
        Job.Type.MAIL -> email.isNotBlank() && subject.isNotBlank()
        Job.Type.SQL -> uri != null && sql.isNotBlank()
        Job.Type.TRIGGER -> delay.period != null
        Job.Type.URL -> url != null
    }
}
