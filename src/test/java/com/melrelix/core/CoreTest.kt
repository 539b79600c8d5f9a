/*
 * Checks core model rules with plain assertions: name parsing, the property types allowed per job
 * type, duplicate detection of jobs, URL body building, variable insertion and the ordering of
 * conditions. The last two tests start the shared test server, read effective modes and confirm
 * settings through Hazelcast-backed validators, and write group entries straight into Hazelcast
 * maps to watch inheritance from the nearest group.
 */
package com.melrelix.core

import com.melrelix.core.Property.Type.*
import com.melrelix.core.job.*
import com.melrelix.core.job.Job.Mode.*
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.web.TestServer
import com.melrelix.web.data.Connection
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/**
 * Strict parse: bad text throws IllegalArgumentException; other test files import it as a short
 * way to write names.
 */
fun n(text: String): Name = Name.parse(text)

class CoreTest {
    @Test
    fun nameRules() {
        val name = n("/a/b")
        assertEquals("/a/b b /a", "$name ${name.name} ${name.group}")
        assertFalse(name.isRootGroup)
        assertTrue(n("/a").isRootGroup)
        assertEquals(Name.ROOT, n("/").group)
        assertTrue(n("/a/*").isWildcard)
        assertFalse(n("/a/b*").isWildcard)
        for (bad in listOf("", "a/b", "/a//b", "/a/", "/a b", "/a/\tb")) assertThrows<IllegalArgumentException>(bad) { n(bad) }
        // The two-argument form returns its fallback instead of throwing: "/x y" has a space, so
        // name comes back; empty text with a null fallback gives null.
        assertEquals(name, Name.parse("/x y", name))
        assertNull(Name.parse("", null))
    }

    @Test
    fun jobRules() {
        assertEquals(listOf(ENVIRONMENT, VARIABLE), Job.getPropertyTypes(Job.Type.COMMAND))
        assertEquals(listOf(ENVIRONMENT, VARIABLE), Job.getPropertyTypes(Job.Type.CONTAINER))
        assertEquals(listOf(PARAMETER, VARIABLE), Job.getPropertyTypes(Job.Type.URL))
        for (t in listOf(Job.Type.MAIL, Job.Type.SQL, Job.Type.TRIGGER)) assertEquals(listOf(VARIABLE), Job.getPropertyTypes(t))
        fun job() = Job().apply { name = n("/a/j"); properties = arrayListOf(Property("X", "1", VARIABLE, false)) }
        // Jobs with equal name, properties and conditions are duplicates; a null other never is.
        assertTrue(job().isDuplicate(job()))
        assertFalse(job().isDuplicate(null))
        assertFalse(job().isDuplicate(job().apply { properties[0].value = "2" }))
        assertFalse(job().isDuplicate(job().apply { conditions = listOf(Condition(n("/a/b"), Status.Result.SUCCESS)) }))
        assertFalse(URLJob().isDuplicate(URLJob().apply { method = URLJob.Method.POST }))
        // A plain Job whose type is URL is still no duplicate of a default URLJob.
        assertFalse(Job().apply { type = Job.Type.URL }.isDuplicate(URLJob()))
    }

    @Test
    fun urlContent() {
        val job = URLJob().apply {
            setProperty(Property("a", "1 2", DEFAULT, false))
            setProperty(Property("b", "x&y", PARAMETER, false))
            setProperty(Property("v", "no", VARIABLE, false))
        }
        // Until the method is set to POST the body is empty, though parameters exist.
        assertEquals("", job.effectiveContent)
        job.method = URLJob.Method.POST
        // POST form-encodes the DEFAULT and PARAMETER properties, "1 2" to "1+2" and "&" to "%26";
        // the VARIABLE v is left out.
        assertEquals("a=1+2&b=x%26y", job.effectiveContent)
        // Setting a property with an existing name replaces it, so the count stays 3; the order is
        // then checked as a set.
        job.setProperty(Property("b", "z", PARAMETER, false))
        assertEquals(3, job.properties.size)
        assertEquals(setOf("a=1+2", "b=z"), job.effectiveContent.split("&").toSet())
        job.method = URLJob.Method.PUT
        job.content = "raw"
        assertEquals("raw", job.effectiveContent)
        // The range is end-exclusive: positions 5 until 8 of "echo abc!" are "abc", replaced by
        // the reference; equal start and end insert without removing anything.
        assertEquals("echo \${X}!", VariableFormatter.insert("echo abc!", "X", 5, 8))
        assertEquals("a\${X}b", VariableFormatter.insert("ab", "X", 1, 1))
    }

    @Test
    fun conditionsAndStates() {
        val success = Condition(n("/a"), Status.Result.SUCCESS)
        val failure = Condition(n("/a"), Status.Result.FAILURE)
        val running = Condition(n("/a"), Status.State.RUNNING)
        val other = Condition(n("/b"), Status.Result.SUCCESS)
        // Sorting is by job name first, then a result before a state, SUCCESS before FAILURE.
        assertEquals(listOf(success, failure, running, other), listOf(other, running, failure, success).sorted())
        assertEquals(success, Condition(n("/a"), Status.Result.SUCCESS))
        assertEquals(success.hashCode(), Condition(n("/a"), Status.Result.SUCCESS).hashCode())
        assertEquals(listOf("STARTING", "RUNNING", "STOPPING", "KILLING"), Status.State.values().filter { it.isActive }.map { it.name })
        assertTrue(Status(n("/a"), 1, null, null, "", 0, -1).isInactive)
    }

    @Test
    fun modeValidator() {
        // Starts the test server at most once per run; later calls do nothing.
        TestServer.start()
        val connection = Connection()
        val modes = JobModeValidator.getInstance(connection.hazelcast)
        // getMode gives the effective mode and the group it comes from, with a null group when the
        // job's own mode decides.
        modes.getMode(n("/frozen/nightly")).also { assertEquals(DISABLED to n("/frozen"), it.mode to it.group) }
        modes.getMode(n("/demo/build")).also { assertEquals(ENABLED to null, it.mode to it.group) }
        assertNull(modes.getMode(n("/demo/rules-none")))
        val changed = LinkedBlockingQueue<Name>()
        modes.addActionListener { changed.add(it) }
        val name = n("/rules-m/j")
        // poll gives null after 10 s, which ends the sequence, so a missing event makes heard
        // false instead of hanging.
        fun heard() = generateSequence { changed.poll(10, SECONDS) }.any { it == name }
        assertTrue(connection.execute(JobCommand(Job().apply { this.name = name; mode = ENABLED }, JobCommand.Action.CREATE)).result.wasSuccess())
        assertTrue(heard())
        connection.execute(JobControl(name, DISABLED))
        assertTrue(heard())
        modes.getMode(name).also { assertEquals(DISABLED to null, it.mode to it.group) }
        // A group mode written straight into the map now decides, reported with /rules-m as its
        // source.
        connection.hazelcast.getMap<Name, Job.Mode>(Structures.GROUP_MODES)[n("/rules-m")] = DISABLED
        assertTrue(heard())
        modes.getMode(name).also { assertEquals(DISABLED to n("/rules-m"), it.mode to it.group) }
    }

    @Test
    fun confirmValidator() {
        TestServer.start()
        val hz = Connection().hazelcast
        val confirms = JobConfirmValidator.getInstance(hz)
        val job = Job().apply { name = n("/demo/rules-c"); confirm = false }
        // An explicit false on the job turns confirmation off; null falls back to the /demo group,
        // which asks for it.
        assertFalse(confirms.getJobConfirm(job).isConfirm)
        job.confirm = null
        assertTrue(confirms.getJobConfirm(job).isConfirm)
        assertTrue(confirms.getJobConfirmMessage(job.name).contains("/demo"))
        assertFalse(confirms.getJobConfirm(Job().apply { name = n("/readonly/report") }).isConfirm)
        assertEquals("", confirms.getJobConfirmMessage(n("/readonly/report")))
        // A nearer group's false wins over /demo, and the message then names the nearer group.
        hz.getMap<Name, Boolean>(Structures.GROUP_CONFIRMS)[n("/demo/rules-sub")] = false
        assertFalse(confirms.getJobConfirm(Job().apply { name = n("/demo/rules-sub/j") }).isConfirm)
        assertTrue(confirms.getJobConfirmMessage(n("/demo/rules-sub/j")).contains("/demo/rules-sub"))
    }
}
