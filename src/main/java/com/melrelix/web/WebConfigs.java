/*
 * Declares the web module's settings as string key constants, each with an annotation giving its
 * value type, its default and, for some, a lower bound or pattern; init passes this class to
 * Configs.
 */
package com.melrelix.web;

import com.melrelix.core.Configs;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.DoubleConfig;
import com.melrelix.core.config.StringConfig;

public class WebConfigs {
    /**
     * Each double setting here has minValue 0, so negative sizes and spacings fall outside the
     * declared range.
     */
    @DoubleConfig.Annotation(defaultValue = 7.5, minValue = 0)
    public static final String JOB_FLOW_ARROW_SIZE = "melrelix.web.job.flow.arrow.size";
    @DoubleConfig.Annotation(defaultValue = 10, minValue = 0)
    public static final String JOB_FLOW_EDGE_RADIUS = "melrelix.web.job.flow.edge.radius";
    /**
     * The regex lists four direction words, and the default down is one of them.
     */
    @StringConfig.Annotation(defaultValue = "down", regex = "(down|up|left|right)")
    public static final String JOB_FLOW_LAYOUT_DIRECTION = "melrelix.web.job.flow.direction";
    @DoubleConfig.Annotation(defaultValue = 40, minValue = 0)
    public static final String JOB_FLOW_SPACING_NODE = "melrelix.web.job.flow.spacing.node";
    /**
     * The defaults pair a node spacing of 40 with a larger layer spacing of 60, and set both edge
     * spacings to 20.
     */
    @DoubleConfig.Annotation(defaultValue = 60, minValue = 0)
    public static final String JOB_FLOW_SPACING_NODE_LAYER = "melrelix.web.job.flow.spacing.node.layer";
    @DoubleConfig.Annotation(defaultValue = 20, minValue = 0)
    public static final String JOB_FLOW_SPACING_EDGE = "melrelix.web.job.flow.spacing.edge";
    @DoubleConfig.Annotation(defaultValue = 20, minValue = 0)
    public static final String JOB_FLOW_SPACING_EDGE_LAYER = "melrelix.web.job.flow.spacing.edge.layer";
    /**
     * Whether a new job focuses the name field.
     */
    @BooleanConfig.Annotation(defaultValue = true)
    public static final String WEB_FOCUS = "melrelix.web.focus";
    /**
     * The address of the scheduler server, host:port.
     */
    @StringConfig.Annotation(defaultValue = "127.0.0.1:5701")
    public static final String WEB_SERVER = "melrelix.web.server";
    /**
     * The signed-in user; the sign-in service is not part of this program.
     */
    @StringConfig.Annotation(defaultValue = "admin")
    public static final String WEB_USER = "melrelix.web.user";

    public static void init() {
        // The class object is passed rather than an instance, since every key here is static.
        Configs.addConfigs(WebConfigs.class);
    }
}
