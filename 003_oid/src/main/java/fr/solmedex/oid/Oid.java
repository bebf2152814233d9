/*
 * Wraps a dotted identifier string with an optional display name; identity rests on the string
 * alone, so equals, hashCode and toString all use it. getParent cuts the string at its last dot
 * and resolves the result through the Oids registry, so it only finds parents that registry holds.
 */
package fr.solmedex.oid;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

public class Oid {

    public static final String SEPARATOR = ".";

    private final String value;
    private final String displayName;

    @JsonIgnore
    public String val() {
        return getValue();
    }

    @JsonIgnore
    public String name() {
        return getDisplayName();
    }

    public static Oid from(final String value, final String displayName) {
        if (value == null) {
            throw new IllegalArgumentException("Un oid ne peut avoir une valeur nulle");
        }

        return new Oid(value, displayName);
    }

    /**
     * Skips the null check of the two-argument factory and leaves the display name null.
     */
    public static Oid from(final String value) {
        return new Oid(value, null);
    }

    /**
     * Joins with the separator, so "1.2" and "5" give "1.2.5"; the result is not registered in
     * Oids.
     */
    public static Oid concat(final String parent, final String valeur) {
        return from(parent + SEPARATOR + valeur);
    }

    public Optional<Oid> getParent() {
        return Oids.getParentValue(value).flatMap(Oids::get);
    }

    @Override
    public boolean equals(final Object obj) {
        // An Oid whose value is null equals nothing, not even itself.
        return obj != null && obj instanceof Oid && (getValue() != null && getValue().equals(((Oid) obj).getValue()));
    }

    @Override
    public int hashCode() {
        return getValue() != null ? getValue().hashCode() : 0;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Oid(final String value, final String displayName) {
        this.value = value;
        this.displayName = displayName;
    }
}
