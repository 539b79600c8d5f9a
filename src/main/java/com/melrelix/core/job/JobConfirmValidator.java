/*
 * Works out whether a job asks for confirmation. One validator is cached per Hazelcast instance
 * and reads the shared map of group confirm settings. getJobConfirm takes the job's own setting
 * when set; otherwise it takes the nearest group above the job that has an entry, and false when
 * none has one. getJobConfirmMessage names that same inherited setting and group as HTML. Both go
 * through getInherited, which walks the groups from nearest up to ROOT.
 */
package com.melrelix.core.job;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.melrelix.core.Name;
import com.melrelix.core.Structures;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Works out whether starting or killing a job asks for confirmation: the job's own setting, else its nearest group's. */
public class JobConfirmValidator {
    /**
     * computeIfAbsent creates at most one validator per Hazelcast instance, and it is kept for the
     * life of the map.
     */
    private static final Map<HazelcastInstance, JobConfirmValidator> instances = new ConcurrentHashMap<>();

    public static class JobConfirm {
        private final boolean confirm;

        JobConfirm(boolean confirm) {
            this.confirm = confirm;
        }

        public boolean isConfirm() {
            return confirm;
        }
    }

    private final IMap<Name, Boolean> groupConfirms;

    private JobConfirmValidator(HazelcastInstance hazelcast) {
        groupConfirms = hazelcast.getMap(Structures.GROUP_CONFIRMS);
    }

    public static JobConfirmValidator getInstance(HazelcastInstance hazelcast) {
        return instances.computeIfAbsent(hazelcast, JobConfirmValidator::new);
    }

    public JobConfirm getJobConfirm(Job job) {
        if (job.getConfirm() != null) {
            return new JobConfirm(job.getConfirm());
        }
        Map.Entry<Name, Boolean> inherited = getInherited(job.getName());
        // E.g. job /a/b/c with no own setting and a map holding only /a → true: the groups are
        // /a/b, /a and /; /a/b has no entry and /a gives true.
        return new JobConfirm(inherited != null && inherited.getValue());
    }

    /** HTML naming the inherited confirm setting and its group, "" when no group sets one. */
    public String getJobConfirmMessage(Name name) {
        Map.Entry<Name, Boolean> inherited = getInherited(name);
        // E.g. "Inherits <b>confirm</b> (<b>on</b>) from <b>/a</b>".
        return inherited == null ? "" : String.format("Inherits <b>confirm</b> (<b>%1$s</b>) from <b>%2$s</b>",
                inherited.getValue() ? "on" : "off", inherited.getKey());
    }

    private Map.Entry<Name, Boolean> getInherited(Name name) {
        List<Name> groups = JobModeValidator.groupsAbove(name);
        // Fetches every group's entry in one getAll call; the loop then walks the list, not the
        // result map, so the nearest group wins.
        Map<Name, Boolean> confirms = groupConfirms.getAll(new HashSet<>(groups));
        for (Name group : groups) {
            Boolean confirm = confirms.get(group);
            if (confirm != null) {
                return Map.entry(group, confirm);
            }
        }
        return null;
    }
}
