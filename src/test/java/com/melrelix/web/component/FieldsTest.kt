/*
 * Drives the custom field components through Karibu in a mocked UI: each test attaches a field,
 * types into its inner components with _setValue and change or click DOM events, then reads back
 * the field's bean value, invalid flag and error text.
 */
package com.melrelix.web.component

import com.github.mvysny.kaributesting.v10.*
import com.melrelix.core.Configs
import com.melrelix.core.Period
import com.melrelix.core.Property
import com.melrelix.core.Property.Type.*
import com.melrelix.core.job.Job
import com.melrelix.web.TestServer
import com.melrelix.web.data.*
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValueContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalTime
import org.junit.jupiter.api.Assertions.*

class FieldsTest {
    @BeforeEach fun setUp() = TestServer.setupUi()
    @AfterEach fun tearDown() = MockVaadin.tearDown()

    private fun <T : Component> attach(c: T) = c.also { UI.getCurrent().add(it) }
    // Validates the current value the way a binder would, through the field's own apply.
    private fun <T> BaseField<T>.check() = apply(value, ValueContext(this))

    @Test fun timeField() {
        val f = attach(TimeField())
        // The three inner text fields, in order hours, minutes, seconds.
        val (h, m, s) = f._find<TextField>()
        h._setValue("7"); m._setValue("30"); s._setValue("05")
        assertEquals("07", h.value)
        assertEquals(LocalTime.of(7, 30, 5), f.value.time)
        assertFalse(f.check().isError)
        // An hour of 24 marks the hour box invalid and leaves the time null.
        h._setValue("24")
        assertTrue(h.isInvalid)
        assertNull(f.value.time)
        f.clear()
        assertTrue(f.check().isError)
        f.value = TimeBean(5, null, null)
        assertEquals(listOf("05", "", ""), listOf(h, m, s).map { it.value })
    }

    @Test fun periodField() {
        // Units go up to DAY and the number must lie within 2 to 10.
        val f = attach(PeriodField(maxUnit = Period.Unit.DAY)).apply { minValue = 2; maxValue = 10 }
        val number = f._get<TextField>()
        val labels = { f._get<Select<*>>().element.getChild(0).children.map { it.text }.toList() }
        number._setValue("1")
        assertEquals(listOf("second", "minute", "hour", "day"), labels())
        assertTrue(f.isInvalid); assertEquals("Must be at least 2", f.errorMessage)
        number._setValue("11")
        assertEquals("seconds", labels()[0])
        assertEquals("Must be at most 10", f.errorMessage)
        number._setValue("5")
        // A value in range clears the error on both the field and its number box.
        assertFalse(f.isInvalid); assertFalse(number.isInvalid); assertEquals("", f.errorMessage)
        assertEquals(listOf("seconds", "minutes", "hours", "days"), labels())
        assertEquals(5, f.value.period?.value)
    }

    @Test fun propertyField() {
        val inherited = Property("TOKEN", "s3cret", VARIABLE, true).setGroup("/demo")
        val f = attach(PropertyField(true))
        // The bean holds a copy as its own value and the inherited property as its default.
        f.value = PropertyBean(Property(inherited), inherited)
        f.isReadOnly = true
        val value = f._get<TextField> { classes = "bc-value" }
        // Read-only shows the mask in place of the secret value.
        assertEquals(PropertyField.SECRET_MASK, value.value)
        f.isReadOnly = false
        value._setValue("mine")
        // The change event writes the typed text back into the bean, which then differs from its
        // default.
        f._fireDomEvent("change")
        assertEquals("mine", f.value.value.value)
        assertTrue(f.value.isNotDefault)
        // The only action button resets the value to the inherited property.
        f.getActionButtons().single()._fireDomEvent("click")
        assertEquals(inherited, f.value.value)
        assertTrue(f.value.isDefault)
        // The masked secret keeps its value when the field is read back.
        f._get<Span> { classes = "bc-icon-secret" }._fireDomEvent("click")
        assertEquals("s3cret", f.value.value.value)

        f.value = PropertyBean(Property("A", "1", VARIABLE, false))
        // On an editable field the icons toggle the secret flag both ways; read-only ignores the
        // click.
        f._get<Span> { classes = "bc-icon-public" }._fireDomEvent("click")
        assertTrue(f.value.value.isSecret)
        f._get<Span> { classes = "bc-icon-secret" }._fireDomEvent("click")
        assertFalse(f.value.value.isSecret)
        f.isReadOnly = true
        f._get<Span> { classes = "bc-icon-public" }._fireDomEvent("click")
        assertFalse(f.value.value.isSecret)
        // The name stays locked on a read-only field, and for an override on an editable one.
        val name = f._get<TextField> { classes = "bc-name" }
        f.value = PropertyBean(Property("B", "2", VARIABLE, false))
        name._expectReadOnly()
        f.isReadOnly = false
        f.value = PropertyBean(Property("TOKEN", "x", VARIABLE, true).setGroup("/demo"), inherited)
        name._expectReadOnly()
    }

    @Test fun propertiesField() {
        val f = attach(PropertiesField())
        f.value = listOf("A", "B", "C").map { PropertyBean(Property(it, "1", VARIABLE, false)) }
        // For COMMAND the type menu offers the two types Job.getPropertyTypes gives for it, plus
        // UNSET.
        f.setJobType(Job.Type.COMMAND)
        val rows = f.entries.map { it.field }
        assertEquals(listOf(ENVIRONMENT, VARIABLE, UNSET).map { it.label },
            rows[0]._get<MenuBar>().items[0].subMenu.items.map { it.text })
        assertFalse(f.check().isError)
        fun rename(row: PropertyField, name: String) {
            row._get<TextField> { classes = "bc-name" }._setValue(name)
            row._fireDomEvent("change")
        }
        rename(rows[1], "A")
        rename(rows[2], " ")
        // Only the later duplicate is flagged, the first A row stays valid, and the blank-named
        // row is invalid too.
        assertTrue(f.check().isError)
        assertFalse(rows[0].isInvalid)
        assertEquals("Duplicate property", rows[1].errorMessage)
        assertTrue(rows[1].isInvalid)
        assertTrue(rows[2].isInvalid)
    }

    @Test fun userHostField() {
        // Turns on the host existence check; it is cleared in finally so other tests run without
        // it.
        System.setProperty(Configs.CONFIG_CHECK_HOSTS_EXIST, "true")
        try {
            val f = attach(UserHostField(NameData(Connection())))
            val message = { f._get<Span> { classes = "bc-error-message" }.text }
            // The .invalid top-level domain is reserved and never resolves, so the host is
            // unknown.
            f.value = UserHostBean("ops", "no-such-host.invalid")
            assertTrue(f.check().isError)
            assertEquals("Unknown host no-such-host.invalid", message())
            // root may not run jobs here; the hint links the host ACL page in a new tab.
            f.value = UserHostBean("root", "localhost")
            assertTrue(f.check().isError)
            assertEquals("Insufficient permissions to execute jobs as root on localhost", message())
            assertTrue(f._get<Span> { classes = "bc-error-hint" }.element.getProperty("innerHTML").contains("href=\"/docs/commands/host/acl.html\" target=\"_blank\""))
            // ops may run on both hosts, and no error field is left showing.
            for (host in listOf("localhost", "echo")) {
                f.value = UserHostBean("ops", host)
                assertFalse(f.check().isError)
                f._expectNone<ErrorField>()
            }
        } finally {
            System.clearProperty(Configs.CONFIG_CHECK_HOSTS_EXIST)
        }
    }
}
