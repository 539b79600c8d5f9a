/*
 * Checks the job flow defaults that WebConfigs.init registers, their override by system
 * properties, and the fall-back to the defaults on bad values.
 */
package com.melrelix.web

import com.melrelix.core.Configs
import com.melrelix.web.WebConfigs.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class WebConfigsTest {
    @Test fun defaultsAndChecks() {
        WebConfigs.init()
        val keys = listOf(JOB_FLOW_SPACING_NODE, JOB_FLOW_LAYOUT_DIRECTION)
        try {
            assertEquals(40.0, Configs.get<Double>(JOB_FLOW_SPACING_NODE))
            assertEquals(7.5, Configs.get<Double>(JOB_FLOW_ARROW_SIZE))
            assertEquals("down", Configs.get<String>(JOB_FLOW_LAYOUT_DIRECTION))
            System.setProperty(JOB_FLOW_SPACING_NODE, "12.5")
            System.setProperty(JOB_FLOW_LAYOUT_DIRECTION, "left")
            assertEquals(12.5, Configs.get<Double>(JOB_FLOW_SPACING_NODE))
            assertEquals("left", Configs.get<String>(JOB_FLOW_LAYOUT_DIRECTION))
            // -5 spacing and an unknown direction are not accepted, so both reads return the
            // defaults rather than failing.
            System.setProperty(JOB_FLOW_SPACING_NODE, "-5")
            System.setProperty(JOB_FLOW_LAYOUT_DIRECTION, "diagonal")
            assertEquals(40.0, Configs.get<Double>(JOB_FLOW_SPACING_NODE))
            assertEquals("down", Configs.get<String>(JOB_FLOW_LAYOUT_DIRECTION))
        } finally {
            // Clears the overrides so other tests in the same JVM see the defaults.
            keys.forEach { System.clearProperty(it) }
        }
    }
}
