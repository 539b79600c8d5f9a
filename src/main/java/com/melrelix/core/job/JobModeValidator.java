/*
 * Works out a job's effective mode from the shared job and group-mode maps, with one validator
 * cached per Hazelcast instance. getMode returns DISABLED together with the nearest group set to
 * DISABLED, if any group above the job is; otherwise it returns the job's own mode and no group.
 * The constructor registers entry listeners on both maps. A job change notifies the registered
 * consumers with that job's name, and a group-mode change notifies them once for each job under
 * that group. groupsAbove is also used by JobConfirmValidator for its upward walk.
 */
package com.melrelix.core.job;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.melrelix.core.Name;
import com.melrelix.core.Structures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Works out a job's effective mode: a DISABLED group above the job overrides the job's own mode. */
public class JobModeValidator {
    private static final Map<HazelcastInstance, JobModeValidator> instances = new ConcurrentHashMap<>();

    /** An effective mode and the group that sets it ({@code null} when it is the job's own). */
    public static class JobMode {
        private final Job.Mode mode;
        private final Name group;

        JobMode(Job.Mode mode, Name group) {
            this.mode = mode;
            this.group = group;
        }

        public Job.Mode getMode() {
            return mode;
        }

        public Name getGroup() {
            return group;
        }
    }

    private final IMap<Name, Job> jobs;
    private final IMap<Name, Job.Mode> groupModes;
    /**
     * Iteration in fire works on a snapshot, so listeners added while events are delivered cause
     * no ConcurrentModificationException.
     */
    private final List<Consumer<Name>> listeners = new CopyOnWriteArrayList<>();

    private JobModeValidator(HazelcastInstance hazelcast) {
        jobs = hazelcast.getMap(Structures.JOBS);
        groupModes = hazelcast.getMap(Structures.GROUP_MODES);
        // Any added, updated or removed job fires the listeners with that job's name; the true
        // flag asks for values in the events.
        jobs.addEntryListener(new Listener<Job>(event -> fire(event.getKey())), true);
        groupModes.addEntryListener(new Listener<Job.Mode>(event -> {
            // The trailing slash keeps a change to /a from matching job /ab; ROOT already ends in
            // a slash and so matches every job.
            String prefix = event.getKey().equals(Name.ROOT) ? "/" : event.getKey() + "/";
            // Each group event scans every job key in the map to find the jobs under that group.
            jobs.keySet().stream().filter(name -> name.toString().startsWith(prefix)).forEach(this::fire);
        }), true);
    }

    public static JobModeValidator getInstance(HazelcastInstance hazelcast) {
        return instances.computeIfAbsent(hazelcast, JobModeValidator::new);
    }

    /** The effective mode of the job, or null when there is no such job. */
    public JobMode getMode(Name name) {
        Job job = jobs.get(name);
        if (job == null) {
            return null;
        }
        List<Name> groups = groupsAbove(name);
        Map<Name, Job.Mode> modes = groupModes.getAll(new HashSet<>(groups));
        for (Name group : groups) {
            // Only DISABLED overrides; an ENABLED entry or no entry moves on upward, so the
            // nearest disabled group is reported. E.g. /a DISABLED and /a/b ENABLED make /a/b/c
            // disabled by /a.
            if (modes.get(group) == Job.Mode.DISABLED) {
                return new JobMode(Job.Mode.DISABLED, group);
            }
        }
        // A null group means the mode is the job's own.
        return new JobMode(job.getMode(), null);
    }

    /** The listener gets the name of each job whose mode may have changed. */
    public void addActionListener(Consumer<Name> listener) {
        listeners.add(listener);
    }

    /** The groups above the name, from the nearest up to ROOT. */
    static List<Name> groupsAbove(Name name) {
        List<Name> groups = new ArrayList<>();
        Name group = name;
        do {
            group = group.getGroup();
            groups.add(group);
        } while (!group.equals(Name.ROOT));
        return groups;
    }

    private void fire(Name name) {
        // Runs on the Hazelcast event thread that delivered the entry event.
        listeners.forEach(listener -> listener.accept(name));
    }

    /**
     * Routes added, updated and removed events alike to one action.
     */
    private static class Listener<V> implements EntryAddedListener<Name, V>, EntryUpdatedListener<Name, V>,
            EntryRemovedListener<Name, V> {
        private final Consumer<EntryEvent<Name, V>> action;

        Listener(Consumer<EntryEvent<Name, V>> action) {
            this.action = action;
        }

        @Override
        public void entryAdded(EntryEvent<Name, V> event) {
            action.accept(event);
        }

        @Override
        public void entryUpdated(EntryEvent<Name, V> event) {
            action.accept(event);
        }

        @Override
        public void entryRemoved(EntryEvent<Name, V> event) {
            action.accept(event);
        }
    }
}
