package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;

import java.io.Serializable;

/** Asks the server to create, update or delete a job. */
public class JobCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Action { CREATE, UPDATE, DELETE }

    private final Job job;
    private final Name name;
    private final Action action;

    public JobCommand(Job job, Action action) {
        this.job = job;
        this.name = job.getName();
        this.action = action;
    }

    public JobCommand(Name name, Action action) {
        this.job = null;
        this.name = name;
        this.action = action;
    }

    /** The job, null for the form that names only the job. */
    public Job getJob() {
        return job;
    }

    public Name getName() {
        return name;
    }

    public Action getAction() {
        return action;
    }
}
