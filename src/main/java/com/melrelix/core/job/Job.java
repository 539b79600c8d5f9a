/*
 * A single mutable bean carries the fields of every job type (command, container image, mail, SQL,
 * trigger, URL), and the type decides which of them apply. String fields start empty, the mode
 * starts DISABLED, the type COMMAND and the time zone "UTC", while the URI, URLs, delay, confirm
 * flag and calendar start null. getPropertyTypes tells which property kinds a type offers.
 * isDuplicate compares every field, and canEnable, hasCalendar and hasSchedule derive yes/no
 * answers from the fields. Lists are held by reference, so changes made through a getter's list
 * show in the job.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A job as the scheduler stores it; one class holds the fields of every type. */
public class Job implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        /**
         * Each type carries a display label.
         */
        COMMAND("Command"), CONTAINER("Container"), MAIL("Mail"), SQL("SQL"), TRIGGER("Trigger"), URL("URL");

        private final String label;

        Type(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /** Internal types are run by the server itself; none of the types known here is internal. */
        public boolean isInternal() {
            return false;
        }
    }

    public enum Mode {
        ENABLED("Enabled"), DISABLED("Disabled");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum Action { START, KILL }

    private Name name;
    private String description = "";
    /**
     * A new job is disabled until its mode is set to ENABLED.
     */
    private Mode mode = Mode.DISABLED;
    private Type type = Type.COMMAND;
    private String user = "";
    private String host = "";
    private String command = "";
    private String input = "";
    private String image = "";
    private String email = "";
    private String subject = "";
    private String message = "";
    private URI uri;
    private String sql = "";
    private Period delay;
    private URL url;
    private List<Property> properties = new ArrayList<>();
    private URL output;
    /**
     * null means the job has no setting of its own, so JobConfirmValidator looks for one in the
     * groups above it; TRUE or FALSE overrides any group.
     */
    private Boolean confirm;
    /**
     * Held as a zone id string, the same kind of key TimeUtils.timeZones uses.
     */
    private String timeZone = "UTC";
    private Name calendar;
    /**
     * Times of day without a date; an empty list means no schedule for hasSchedule.
     */
    private List<LocalTime> schedules = new ArrayList<>();
    private List<Condition> conditions = new ArrayList<>();

    /** The property types a job of this type offers, the first being the one DEFAULT stands for. */
    public static List<Property.Type> getPropertyTypes(Type type) {
        // E.g. URL gives PARAMETER then VARIABLE, so DEFAULT stands for PARAMETER; MAIL, SQL and
        // TRIGGER get VARIABLE only, and a null type throws NullPointerException.
        return switch (type) {
            case COMMAND, CONTAINER -> List.of(Property.Type.ENVIRONMENT, Property.Type.VARIABLE);
            case URL -> List.of(Property.Type.PARAMETER, Property.Type.VARIABLE);
            default -> List.of(Property.Type.VARIABLE);
        };
    }

    /** True when {@code other} is of the same class with the same content in every field. */
    public boolean isDuplicate(Job other) {
        // URLs are compared as text, which avoids URL.equals and the host name lookup it may do;
        // String.valueOf turns null into "null", so two null URLs still match. Property and
        // condition lists must hold equal items in the same order, and a subclass instance never
        // matches a plain Job.
        return other != null && getClass() == other.getClass() && Objects.equals(name, other.name)
                && Objects.equals(description, other.description) && mode == other.mode && type == other.type
                && Objects.equals(user, other.user) && Objects.equals(host, other.host)
                && Objects.equals(command, other.command) && Objects.equals(input, other.input)
                && Objects.equals(image, other.image) && Objects.equals(email, other.email)
                && Objects.equals(subject, other.subject) && Objects.equals(message, other.message)
                && Objects.equals(uri, other.uri) && Objects.equals(sql, other.sql)
                && Objects.equals(delay, other.delay) && Objects.equals(String.valueOf(url), String.valueOf(other.url))
                && Objects.equals(properties, other.properties)
                && Objects.equals(String.valueOf(output), String.valueOf(other.output))
                && Objects.equals(confirm, other.confirm) && Objects.equals(timeZone, other.timeZone)
                && Objects.equals(calendar, other.calendar) && Objects.equals(schedules, other.schedules)
                && Objects.equals(conditions, other.conditions);
    }

    public boolean canEnable() {
        // Since isInternal is false for every type, this is true for any job with a type; a null
        // type throws NullPointerException.
        return !type.isInternal();
    }

    public boolean hasCalendar() {
        return calendar != null;
    }

    public boolean hasSchedule() {
        // Checks for null as well, since setSchedules stores whatever list it is given.
        return schedules != null && !schedules.isEmpty();
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Period getDelay() {
        return delay;
    }

    public void setDelay(Period delay) {
        this.delay = delay;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /**
     * Stores the given list itself, so later changes by the caller show in the job.
     */
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public URL getOutput() {
        return output;
    }

    public void setOutput(URL output) {
        this.output = output;
    }

    public Boolean getConfirm() {
        return confirm;
    }

    public void setConfirm(Boolean confirm) {
        this.confirm = confirm;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Name getCalendar() {
        return calendar;
    }

    public void setCalendar(Name calendar) {
        this.calendar = calendar;
    }

    public List<LocalTime> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<LocalTime> schedules) {
        this.schedules = schedules;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
