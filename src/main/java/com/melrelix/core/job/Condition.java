/*
 * A condition names another job and either a Result it must reach or a State it must be in. Each
 * constructor fixes the type and leaves the other of result and state null. Instances are
 * immutable and sort by job name, then type, then result, then state.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/** What a job waits for: a result or a state of another job. */
public class Condition implements Serializable, Comparable<Condition> {
    private static final long serialVersionUID = 1L;
    /**
     * nullsFirst is needed because a RESULT condition has a null state and a STATE condition a
     * null result; the job itself must be non-null or the comparison throws. For the same job,
     * RESULT sorts before STATE by enum order.
     */
    private static final Comparator<Condition> ORDER = Comparator.comparing(Condition::getJob)
            .thenComparing(Condition::getType)
            .thenComparing(Condition::getResult, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(Condition::getState, Comparator.nullsFirst(Comparator.naturalOrder()));

    public enum Type { RESULT, STATE }

    private final Name job;
    private final Type type;
    private final Status.Result result;
    private final Status.State state;

    public Condition(Name job, Status.Result result) {
        this.job = job;
        this.type = Type.RESULT;
        this.result = result;
        this.state = null;
    }

    public Condition(Name job, Status.State state) {
        this.job = job;
        this.type = Type.STATE;
        this.result = null;
        this.state = state;
    }

    public Name getJob() {
        return job;
    }

    public Type getType() {
        return type;
    }

    public Status.Result getResult() {
        return result;
    }

    public Status.State getState() {
        return state;
    }

    @Override
    public int compareTo(Condition other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object other) {
        // Enums are compared with == since each constant is a single instance.
        return other instanceof Condition c && Objects.equals(job, c.job) && type == c.type && result == c.result
                && state == c.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(job, type, result, state);
    }

    @Override
    public String toString() {
        // Prints only the field that applies to the type, e.g. "/g/job RESULT SUCCESS".
        return job + " " + type + " " + (type == Type.RESULT ? result : state);
    }
}
