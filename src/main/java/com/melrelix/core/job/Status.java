/*
 * A mutable bean for one run of a job: its name, run id, state, result, message, start time and
 * next planned execution. The State enum marks STARTING, RUNNING, STOPPING and KILLING as active
 * and the rest as inactive. isActive and isInactive read that flag from the current state,
 * treating a null state as inactive. Result is kept apart from State, so a run can be in a state
 * while its result is still UNKNOWN. The constructor takes every field, and the setters allow each
 * to change afterwards.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;

import java.io.Serializable;

/** The status of one run of a job; {@code nextExecution} is -1 when none is planned. */
public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State {
        /**
         * These five states are inactive: nothing is running.
         */
        UNKNOWN("Unknown"), DISABLED("Disabled"), BYPASS("Bypass"), WAITING("Waiting"), SCHEDULED("Scheduled"),
        /**
         * These four are active, covering the run from start until it stops or is killed.
         */
        STARTING("Starting", true), RUNNING("Running", true), STOPPING("Stopping", true), KILLING("Killing", true),
        STOPPED("Stopped");

        private final String label;
        private final boolean active;

        State(String label) {
            // States given only a label default to inactive.
            this(label, false);
        }

        State(String label, boolean active) {
            this.label = label;
            this.active = active;
        }

        public String getLabel() {
            return label;
        }

        public boolean isActive() {
            return active;
        }
    }

    public enum Result {
        UNKNOWN("Unknown"), SUCCESS("Success"), FAILURE("Failure"), KILLED("Killed");

        private final String label;

        Result(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private Name name;
    private long id;
    private State state;
    private Result result;
    private String message;
    private long startTimestamp;
    private long nextExecution;

    /**
     * Stores every argument as given; a null state or result is accepted.
     */
    public Status(Name name, long id, State state, Result result, String message, long startTimestamp,
                  long nextExecution) {
        this.name = name;
        this.id = id;
        this.state = state;
        this.result = result;
        this.message = message;
        this.startTimestamp = startTimestamp;
        this.nextExecution = nextExecution;
    }

    public boolean isActive() {
        // A null state counts as not active.
        return state != null && state.isActive();
    }

    public boolean isInactive() {
        // The exact negation of isActive, so a null state is inactive.
        return !isActive();
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getNextExecution() {
        return nextExecution;
    }

    public void setNextExecution(long nextExecution) {
        this.nextExecution = nextExecution;
    }
}
