/*
 * Checks web-side validators, converters, the line geometry helper and list fields against test
 * server data, each test inside a fresh mocked Vaadin UI.
 */
package com.melrelix.web

import com.github.mvysny.kaributesting.v10.MockVaadin
import com.google.gson.JsonParser
import com.melrelix.core.Property
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.core.n
import com.melrelix.web.component.*
import com.melrelix.web.converter.*
import com.melrelix.web.data.*
import com.melrelix.web.validator.*
import com.melrelix.web.util.Geometry.Line
import com.melrelix.web.util.Geometry.Point
import com.melrelix.web.util.getPoint
import com.vaadin.flow.component.UI
import com.vaadin.flow.data.binder.ValueContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.time.LocalTime

class RulesTest {
    private val data = TestServer.start().let { NameData(Connection()) }

    @BeforeEach
    fun setUp() = TestServer.setupUi()

    @AfterEach
    fun tearDown() = MockVaadin.tearDown()

    @Test
    fun nameValidator() {
        val job = NameValidator().apply { data = this@RulesTest.data }
        // By default wildcards, names of existing jobs and null are all refused.
        assertFalse(job.isValid(n("/demo/*")) || job.isValid(n("/demo/build")) || job.isValid(null))
        assertTrue(job.isValid(n("/demo/rules-new")))
        // The name in self passes though it exists, so a job keeps its own name.
        job.self = n("/demo/build")
        assertTrue(job.isValid(n("/demo/build")))
        job.active = false
        assertFalse(job.apply(n("/demo/*"), null).isError)
        // Here null is accepted and only calendars the test server knows pass.
        val calendar = NameValidator(NameData.Type.CALENDAR, true).apply { data = this@RulesTest.data }
        assertTrue(calendar.isValid(null) && calendar.isValid(n("/calendars/workdays")))
        assertFalse(calendar.isValid(n("/calendars/none")))
        val text = TextField().apply { value = "bad name" }
        // A null value fails when the context's field holds text that is no name, so a bad entry
        // isn't taken for an empty one.
        assertTrue(calendar.apply(null, ValueContext(text, text)).isError)
    }

    @Test
    fun fileAndConverters() {
        val properties = PropertiesField().apply {
            value = listOf(PropertyBean(Property("X", "1", Property.Type.VARIABLE, false)),
                PropertyBean(Property("Y", "", Property.Type.UNSET, false)))
        }
        // Each ${...} in the path must name a set property: X passes, UNSET Y and unknown Z fail.
        val file = FileValidator(properties)
        assertFalse(file.apply(File("/tmp/\${X}/out"), null).isError)
        assertTrue(file.apply(File("/tmp/\${Y}"), null).isError)
        assertTrue(file.apply(File("/tmp/\${X}/\${Z}"), null).isError)
        fun <T> com.vaadin.flow.data.binder.Result<T>.get() = getOrThrow<AssertionError> { AssertionError(it) }
        assertTrue(URIConverter().convertToModel("a b", null).isError)
        // Blank text converts to null, not an error; the URL converter keeps ${X} literally.
        assertNull(URIConverter().convertToModel(" ", null).get())
        assertTrue(URLConverter().convertToModel("nope", null).isError)
        assertNull(URLConverter().convertToModel("", null).get())
        assertEquals("http://h/\${X}/a", URLConverter().convertToModel("http://h/\${X}/a", null).get().toString())
    }

    @Test
    fun geometry() {
        // Both moves shift a point along the unit direction from start to end, (0.6, 0.8) here: +5
        // takes start to (3, 4), -2.5 pulls end from (6, 8) to (4.5, 6), -1.25 puts start back at
        // (2.25, 3).
        val line = Line(Point(0.0, 0.0), Point(6.0, 8.0))
        line.moveStart(5.0)
        assertEquals(Point(3.0, 4.0), line.start)
        line.moveEnd(-2.5)
        assertEquals(Point(4.5, 6.0), line.end)
        // This pull of 1.5 would leave 1.0 of the 2.5 length, and the end stays where it was.
        line.moveEnd(-1.5)
        assertEquals(Point(4.5, 6.0), line.end)
        line.moveStart(-1.25)
        assertEquals(Point(2.25, 3.0), line.start)
        val json = JsonParser.parseString("""{"x": 1.23456, "y": 2.5}""").asJsonObject
        // Coordinates are rounded to the given number of decimals; missing ones read as 0.
        assertEquals(Point(1.235, 2.5), json.getPoint(3))
        assertEquals(Point(0.0, 0.0), JsonParser.parseString("{}").asJsonObject.getPoint(5))
    }

    @Test
    fun listFields() {
        val schedules = SchedulesField()
        UI.getCurrent().add(schedules)
        // The field keeps a trailing empty entry: an out-of-range hour leaves it the new entry,
        // while a valid time turns it into a value and a fresh entry appears.
        val first = schedules.newEntry!!
        first.field.value = TimeBean(25, 0, 0)
        assertSame(first, schedules.newEntry)
        first.field.value = TimeBean(2, 30, 0)
        assertNotSame(first, schedules.newEntry)
        assertEquals(listOf(LocalTime.of(2, 30)), schedules.value.map { it.time })
        // In read-only mode the empty trailing entry is no longer listed.
        schedules.isReadOnly = true
        assertEquals(listOf(first), schedules.entries)
        val events = EventsField().apply { data = this@RulesTest.data }
        UI.getCurrent().add(events)
        // A condition on an unknown job is kept in the value, but validation fails and marks that
        // row invalid.
        events.newEntry!!.field.value = Condition(n("/demo/rules-nojob"), Status.Result.SUCCESS)
        assertEquals(1, events.value.size)
        assertTrue(events.apply(events.value, null).isError)
        assertTrue(events.entries[0].field.isInvalid)
        events.entries[0].field.value = Condition(n("/demo/build"), Status.State.RUNNING)
        events.newEntry!!.field.value = Condition(n("/other/*"), Status.Result.FAILURE)
        assertFalse(events.apply(events.value, null).isError)
        assertEquals(listOf(n("/demo/build"), n("/other/*")), events.value.map { it.job })
    }
}
