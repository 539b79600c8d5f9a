/*
 * Checks the data layer against the test server: ACL queries, group property inheritance, how
 * JobBean merges own and inherited properties and fills defaults, per-type form validity, and a
 * refused command. One NameData is shared by the tests of an instance.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.Property
import com.melrelix.core.Property.Type.*
import com.melrelix.core.Structures
import com.melrelix.core.job.Job
import com.melrelix.core.job.URLJob
import com.melrelix.core.n
import com.melrelix.messaging.message.JobCommand
import com.melrelix.web.TestServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.URL

class DataTest {
    private val data = TestServer.start().let { NameData(Connection()) }

    @Test
    fun permissions() {
        for (name in listOf(n("/demo/build"), n("/demo/a/b/c"))) {
            // Under /demo every right holds, in nested groups as well.
            assertTrue(listOf(data::canRead, data::canWrite, data::canExecute, data::canCreate, data::canDelete).all { it(name) })
        }
        val report = n("/readonly/report")
        assertTrue(data.canRead(report))
        assertFalse(data.canWrite(report) || data.canExecute(report) || data.canCreate(report) || data.canDelete(report))
        // A name with no ACL, or null, gives an empty permission set.
        assertEquals(emptySet<Any>(), data.getACL(n("/other/x")).permissions)
        assertEquals(emptySet<Any>(), data.getACL(null).permissions)
        // Another user gets nothing on the same job.
        assertFalse(NameData(Connection(user = "guest")).canRead(n("/demo/build")))
        // ops may execute on any host and without a host given; root never.
        assertTrue(data.canExecuteAs("ops", "any") && data.canExecuteAs("ops") && data.canExecuteOn("h1"))
        assertFalse(data.canExecuteAs("root", "h1") || data.canExecuteAs("root"))
    }

    @Test
    fun inheritedProperties() {
        data.connection.hazelcast.getMap<Name, ArrayList<Property>>(Structures.GROUP_PROPERTIES).putAll(mapOf(
            n("/rules-p") to arrayListOf(Property("A", "top", VARIABLE, false), Property("B", "top", VARIABLE, false)),
            n("/rules-p/sub") to arrayListOf(Property("A", "near", VARIABLE, false))))
        // The nearest group wins per name: A comes from /rules-p/sub, B from /rules-p, each tagged
        // with the group it came from.
        assertEquals(listOf("A near /rules-p/sub", "B top /rules-p"),
            data.getProperties(n("/rules-p/sub/j")).map { "${it.name} ${it.value} ${it.group}" })
        assertEquals(emptyList<Property>(), data.getProperties(null))
    }

    @Test
    fun beanProperties() {
        val own = listOf(Property("GREETING", "hi", VARIABLE, false), Property("TOKEN", "", UNSET, false),
            Property("NEW", "1", DEFAULT, false))
        val bean = JobBean(n("/demo/rules-b"))
        // Beans follow the order of the own list; GREETING keeps the inherited value "hello" as
        // its default.
        val beans = bean.getProperties(own, data)
        assertEquals(listOf("GREETING", "TOKEN", "NEW"), beans.map { it.value.name })
        assertEquals(listOf(true, true, false), beans.map { it.isNotDefault })
        assertEquals("hello", beans[0].default?.value)
        // With no own list the bean shows only inherited defaults, none of SYSTEM type, and the
        // job stores no properties.
        bean.setProperties(data = data)
        assertTrue(bean.properties.all { it.isDefault } && bean.properties.none { it.value.type == SYSTEM })
        assertEquals(emptyList<Property>(), bean.job.properties)
        bean.setProperties(own, data)
        assertEquals(own, bean.job.properties)
        bean.userHost.user = "me"
        // setDefaults keeps a user already set and fills in host localhost.
        bean.setDefaults()
        assertEquals(UserHostBean("me", "localhost"), bean.userHost)
        // The default user comes from the group: ops under /demo, empty where the group gives
        // none.
        for ((name, user) in listOf("/demo/x" to "ops", "/rules-none/x" to "")) {
            val other = JobBean(n(name)).apply { setProperties(data = data); setDefaults() }
            assertEquals(user, other.userHost.user)
        }
        val stored = data.jobs[n("/demo/build")]!!
        // Loading a stored job into a bean and back yields a duplicate, so nothing is lost.
        assertTrue(JobBean(stored, data).job.isDuplicate(stored))
    }

    @Test
    fun beanValidity() {
        // Each type needs its own fields, and changing the type rechecks the bean against them.
        val bean = JobBean(type = Job.Type.URL)
        bean.method = URLJob.Method.POST
        assertEquals(URLJob.Method.POST, (bean.job as URLJob).method)
        assertFalse(bean.isValid())
        bean.url = URL("http://h/")
        assertTrue(bean.isValid())
        bean.type = Job.Type.TRIGGER
        assertFalse(bean.isValid())
        bean.delay = PeriodBean(5, Period.Unit.MINUTE)
        assertTrue(bean.isValid())
        bean.type = Job.Type.SQL
        bean.uri = URI("jdbc:x:y")
        assertFalse(bean.isValid())
        bean.sql = "select 1"
        assertTrue(bean.isValid())
        bean.type = Job.Type.MAIL
        bean.email = "a@b.c"
        assertFalse(bean.isValid())
        bean.subject = "s"
        assertTrue(bean.isValid())
        bean.type = Job.Type.CONTAINER
        bean.command = "run"
        assertFalse(bean.isValid())
        bean.image = "alpine"
        assertTrue(bean.isValid())
        bean.type = Job.Type.COMMAND
        // A blank host counts as missing.
        bean.userHost = UserHostBean("u", " ")
        assertFalse(bean.isValid())
        bean.userHost.host = "h"
        assertTrue(bean.isValid())
    }

    @Test
    fun commandReplies() {
        val name = n("/demo/rules-missing")
        // Updating a job that does not exist is refused with a message naming it, and no job is
        // created.
        val refused = data.executeCommand(JobCommand(name, JobCommand.Action.UPDATE)).result
        assertFalse(refused.wasSuccess())
        assertTrue(refused.message.contains("$name"))
        assertFalse(data.isJob(name))
    }
}
