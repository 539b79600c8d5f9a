package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;

import java.io.Serializable;

/** Asks the server to start or kill a job (action), or to set its mode. */
public class JobControl implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Name name;
    private final Job.Action action;
    private final boolean force;
    private final Job.Mode mode;

    public JobControl(Name name, Job.Action action) {
        this(name, action, false);
    }

    /** With {@code force}, a start runs the job whatever its conditions. */
    public JobControl(Name name, Job.Action action, boolean force) {
        this.name = name;
        this.action = action;
        this.force = force;
        this.mode = null;
    }

    public JobControl(Name name, Job.Mode mode) {
        this.name = name;
        this.action = null;
        this.force = false;
        this.mode = mode;
    }

    public Name getName() {
        return name;
    }

    /** Null for a mode change. */
    public Job.Action getAction() {
        return action;
    }

    public boolean isForce() {
        return force;
    }

    /** Null for an action. */
    public Job.Mode getMode() {
        return mode;
    }
}
