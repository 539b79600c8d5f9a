/*
 * Holds the names under which shared Hazelcast structures are looked up, so every user asks for
 * the same string; JobModeValidator reads JOBS and GROUP_MODES, and JobConfirmValidator reads
 * GROUP_CONFIRMS.
 */
package com.melrelix.core;

/** Names of the Hazelcast structures shared with the scheduler server. */
public final class Structures {
    public static final String JOBS = "melrelix.jobs";
    public static final String JOB_STATUSES = "melrelix.job.statuses";
    public static final String JOB_LISTENERS = "melrelix.job.listeners";
    public static final String JOB_HISTORY = "melrelix.job.history";
    public static final String GROUP_MODES = "melrelix.group.modes";
    public static final String GROUP_CONFIRMS = "melrelix.group.confirms";
    public static final String GROUP_PROPERTIES = "melrelix.group.properties";
    public static final String ACLS = "melrelix.acls";
    public static final String HOST_ACLS = "melrelix.host.acls";
    public static final String CALENDARS = "melrelix.calendars";
    public static final String COMMANDS = "melrelix.commands";
    public static final String REPLIES = "melrelix.replies.";

    private Structures() {
    }
}
