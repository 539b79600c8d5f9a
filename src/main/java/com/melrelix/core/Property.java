/*
 * A mutable bean for one named value of a job or group, with a type, a secret flag and the name of
 * the group it comes from. Its nested Type enum gives each kind a display label, a short tag and a
 * description. The copy constructor carries over every field, and setGroup returns the object so
 * it can be chained after construction. Equality covers all five fields, which Job.isDuplicate
 * relies on through list equality.
 */
package com.melrelix.core;

import java.io.Serializable;
import java.util.Objects;

/** A named value of a job or group; {@code group} names the group it is inherited from. */
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT is the only type with an empty tag; Job.getPropertyTypes decides which real type it
     * stands for per job type.
     */
    public enum Type {
        DEFAULT("Default", "", "The first type offered"),
        VARIABLE("Variable", "VAR", "A variable that job fields reference as ${name}"),
        ENVIRONMENT("Environment", "ENV", "An environment variable of the command"),
        PARAMETER("Parameter", "PAR", "A parameter of the request"),
        SYSTEM("System", "SYS", "A default for a job field"),
        UNSET("Unset", "UNSET", "Removes an inherited property");

        private final String label;
        private final String tag;
        private final String description;

        Type(String label, String tag, String description) {
            this.label = label;
            this.tag = tag;
            this.description = description;
        }

        public String getLabel() {
            return label;
        }

        public String getTag() {
            return tag;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * A new Property starts with empty name and value, type DEFAULT, not secret and a null group.
     */
    private String name = "";
    private String value = "";
    private Type type = Type.DEFAULT;
    private boolean secret;
    private String group;

    public Property() {
    }

    /**
     * The four-argument constructor takes no group, so it is copied separately; passing null
     * throws NullPointerException.
     */
    public Property(Property other) {
        this(other.name, other.value, other.type, other.secret);
        group = other.group;
    }

    public Property(String name, String value, Type type, boolean secret) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.secret = secret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Returns this so calls like new Property(p).setGroup(g) can be chained.
     */
    public Property setGroup(String group) {
        this.group = group;
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // The group is part of equality, so the same name, value and type coming from two
        // different groups are not equal.
        return other instanceof Property p && secret == p.secret && Objects.equals(name, p.name)
                && Objects.equals(value, p.value) && type == p.type && Objects.equals(group, p.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, type, secret, group);
    }
}
