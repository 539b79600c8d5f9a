// Stand-in for the scheduler server (it runs jobs on other machines and is not rebuilt here): a Hazelcast
// member on 127.0.0.1 that seeds demo jobs and settings, keeps listeners/history current and answers commands.
package com.melrelix.stub

import com.hazelcast.config.Config
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.Structures
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.core.job.Status.State
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.*
import com.melrelix.messaging.message.Result
import java.io.Serializable
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object SchedulerStub {
    private lateinit var hz: HazelcastInstance
    private lateinit var timer: ScheduledExecutorService
    private val runIds = AtomicLong()
    private val jobs get() = hz.getMap<Name, Job>(Structures.JOBS)
    private val statuses get() = hz.getMap<Name, Status>(Structures.JOB_STATUSES)
    private val listeners get() = hz.getMultiMap<Name, Name>(Structures.JOB_LISTENERS)
    private val history get() = hz.getMap<Name, ArrayList<Status>>(Structures.JOB_HISTORY)

    fun start(port: Int = Integer.getInteger("melrelix.stub.port", 5701)): HazelcastInstance {
        val config = Config().apply {
            clusterName = "dev"
            setProperty("hazelcast.socket.bind.any", "false")
            setProperty("hazelcast.phone.home.enabled", "false")
            networkConfig.apply {
                setPort(port).isPortAutoIncrement = false
                join.multicastConfig.isEnabled = false
                join.autoDetectionConfig.isEnabled = false
                join.tcpIpConfig.isEnabled = false
                interfaces.setEnabled(true).addInterface("127.0.0.1")
            }
        }
        hz = Hazelcast.newHazelcastInstance(config)
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-runs").apply { isDaemon = true } }
        seed()
        val commands = hz.getQueue<Request>(Structures.COMMANDS)
        thread(isDaemon = true, name = "stub-commands") {
            while (true) {
                val request = runCatching { commands.take() }.getOrNull() ?: break
                val result = runCatching { handle(request.message) }.getOrElse { Result(false, it.toString()) }
                runCatching { hz.getQueue<Reply>(Structures.REPLIES + request.id).offer(Reply(result)) }
            }
        }
        return hz
    }

    fun stop() {
        timer.shutdownNow()
        hz.shutdown()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Scheduler stand-in running on 127.0.0.1:${hz.cluster.localMember.address.port}")
        Thread.currentThread().join()
    }

    private fun seed() {
        val demo = Name.parse("/demo")
        hz.getMap<Name, ArrayList<Property>>(Structures.GROUP_PROPERTIES)[demo] = arrayListOf(
            Property("GREETING", "hello", Property.Type.VARIABLE, false),
            Property("TOKEN", "s3cret", Property.Type.VARIABLE, true),
            Property("user", "ops", Property.Type.SYSTEM, false),
            Property("host", "localhost", Property.Type.SYSTEM, false))
        hz.getMap<Name, Boolean>(Structures.GROUP_CONFIRMS)[demo] = true
        hz.getMap<Name, Job.Mode>(Structures.GROUP_MODES)[Name.parse("/frozen")] = Job.Mode.DISABLED
        val acls = hz.getMap<Name, HashMap<String, HashSet<ACL.Permission>>>(Structures.ACLS)
        for ((group, permissions) in listOf("/demo" to ACL.Permission.values(), "/frozen" to ACL.Permission.values(),
                "/readonly" to arrayOf(ACL.Permission.READ))) {
            acls[Name.parse(group)] = hashMapOf("admin" to hashSetOf(*permissions))
        }
        hz.getMap<String, ArrayList<String>>(Structures.HOST_ACLS)["admin"] = arrayListOf("ops@*")
        val workdays = Name.parse("/calendars/workdays")
        hz.getMap<Name, String>(Structures.CALENDARS)[workdays] = "Monday to Friday"

        val build = Name.parse("/demo/build")
        val day = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        put(Status(build, runIds.incrementAndGet(), State.STOPPED, Status.Result.FAILURE, "Exit code 2", day - 3_600_000, -1))
        put(Status(build, runIds.incrementAndGet(), State.STOPPED, Status.Result.SUCCESS, "", day, -1))
        store(job("/demo/build", "make", Job.Mode.ENABLED).apply {
            schedules = arrayListOf(LocalTime.of(2, 0))
            calendar = workdays
        })
        store(job("/demo/test", "make test", Job.Mode.DISABLED, build))
        store(job("/demo/deploy", "make deploy", Job.Mode.DISABLED, Name.parse("/demo/test")))
        store(job("/frozen/nightly", "backup", Job.Mode.ENABLED))
        store(job("/readonly/report", "report", Job.Mode.ENABLED))
    }

    private fun job(name: String, command: String, mode: Job.Mode, after: Name? = null) = Job().apply {
        this.name = Name.parse(name)
        this.command = command
        this.mode = mode
        user = "ops"
        host = "localhost"
        if (after != null) conditions = arrayListOf(Condition(after, Status.Result.SUCCESS))
    }

    private fun handle(message: Serializable): Result = when (message) {
        is JobCommand -> {
            val name = message.name
            val exists = jobs.containsKey(name)
            val action = message.action
            if (exists == (action == JobCommand.Action.CREATE)) Result(false, if (exists) "Job $name exists" else "No job $name")
            else {
                if (action == JobCommand.Action.DELETE) delete(name) else store(message.job)
                Result(true, "Job $name ${action.name.lowercase()}d")
            }
        }
        is JobControl -> control(message)
        else -> Result(false, "Unknown message ${message.javaClass.simpleName}")
    }

    @Synchronized
    private fun control(control: JobControl): Result {
        val name = control.name
        val job = jobs[name] ?: return Result(false, "No job $name")
        val status = statuses[name]
        if (control.mode != null) {
            job.mode = control.mode
            store(job)
            return Result(true, "Job $name mode set to ${control.mode.label}")
        }
        if (control.action == Job.Action.KILL) {
            if (status?.isActive != true) return Result(false, "Job $name is not running")
            put(Status(name, status.id, State.KILLING, Status.Result.UNKNOWN, "", status.startTimestamp, -1))
            put(Status(name, status.id, State.STOPPED, Status.Result.KILLED, "Killed", status.startTimestamp, next(job)))
            return Result(true, "Job $name killed")
        }
        if (status?.isActive == true) return Result(false, "Job $name is already running")
        if (disabled(job) && !control.isForce) return Result(false, "Job $name is disabled")
        val id = runIds.incrementAndGet()
        val started = System.currentTimeMillis()
        put(Status(name, id, State.STARTING, Status.Result.UNKNOWN, "", started, -1))
        put(Status(name, id, State.RUNNING, Status.Result.UNKNOWN, "", started, -1))
        timer.schedule({ finish(name, id) }, 3, TimeUnit.SECONDS)
        return Result(true, "Job $name started, run $id")
    }

    @Synchronized
    private fun finish(name: Name, id: Long) {
        val status = statuses[name]
        val job = jobs[name]
        if (job != null && status?.id == id && status.state == State.RUNNING) {
            put(Status(name, id, State.STOPPED, Status.Result.SUCCESS, "", status.startTimestamp, next(job)))
        }
    }

    @Synchronized
    private fun store(job: Job) {
        removeListeners(job.name)
        job.conditions.forEach { listeners.put(it.job, job.name) }
        jobs[job.name] = job
        if (statuses[job.name]?.isActive != true) {
            val state = if (disabled(job)) State.DISABLED else if (job.hasSchedule()) State.SCHEDULED else State.WAITING
            // The job's status stays that of its last run, in the state the new settings give.
            val last = statuses[job.name]
            statuses[job.name] = Status(job.name, last?.id ?: 0, state, last?.result ?: Status.Result.UNKNOWN,
                last?.message ?: "", last?.startTimestamp ?: 0, next(job))
        }
    }

    @Synchronized
    private fun delete(name: Name) {
        removeListeners(name)
        jobs.remove(name)
        statuses.remove(name)
        history.remove(name)
    }

    private fun removeListeners(name: Name) =
        listeners.entrySet().filter { it.value == name }.forEach { listeners.remove(it.key, it.value) }

    /** A run's status; the history keeps one entry per run (the latest), the last 20 runs. */
    @Synchronized
    private fun put(status: Status) {
        statuses[status.name] = status
        val runs = history[status.name] ?: ArrayList()
        val i = runs.indexOfFirst { it.id == status.id }
        if (i >= 0) runs[i] = status else runs.add(status)
        while (runs.size > 20) runs.removeAt(0)
        history[status.name] = runs
    }

    /** The stored job's effective mode, by the same rule as the web front end. */
    private fun disabled(job: Job) = JobModeValidator.getInstance(hz).getMode(job.name)?.mode == Job.Mode.DISABLED

    private fun next(job: Job): Long {
        if (!job.hasSchedule() || disabled(job)) return -1
        val now = ZonedDateTime.now(TimeZone.getTimeZone(job.timeZone).toZoneId())
        return job.schedules.minOf { time ->
            now.with(time).let { if (it.isAfter(now)) it else it.plusDays(1) }.toInstant().toEpochMilli()
        }
    }
}
