/*
 * Holds a fixed set of permissions copied in at construction. Callers read it through a view that
 * cannot be modified.
 */
package com.melrelix.core.security;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The permissions of the signed-in user on a name. */
public class ACL implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Permission {
        READ("Read"), EXECUTE("Execute"), ENABLE("Enable"), WRITE("Write"), CREATE("Create"), DELETE("Delete");

        private final String label;

        Permission(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * An EnumSet iterates in declaration order, READ first, whatever order the given set had.
     */
    private final EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);

    public ACL(Set<Permission> permissions) {
        this.permissions.addAll(permissions);
    }

    public Set<Permission> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }
}
