/*
 * Holds an immutable amount of time as an int count and a unit, equal to another Period when both
 * count and unit match.
 */
package com.melrelix.core;

import java.io.Serializable;
import java.util.Objects;

/** A length of time as a number of units. */
public class Period implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Unit {
        /**
         * Each unit carries a lowercase label for display.
         */
        SECOND("second"), MINUTE("minute"), HOUR("hour"), DAY("day");

        private final String label;

        Unit(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private final int value;
    private final Unit unit;

    /**
     * Any int is accepted, zero and negatives included, and unit may be null; equals and hashCode
     * handle a null unit.
     */
    public Period(int value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Period p && value == p.value && unit == p.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, unit);
    }
}
