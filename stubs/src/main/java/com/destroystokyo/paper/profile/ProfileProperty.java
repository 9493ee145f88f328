/*
 * Holds a name, value and optional signature, rejects a null name or value, and compares all three
 * fields.
 */
package com.destroystokyo.paper.profile;

import java.util.Objects;

/**
 * Stand-in for the server API type of this name, not the real one: a named, optionally signed profile value.
 */
public final class ProfileProperty {

    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name);
        this.value = Objects.requireNonNull(value);
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSigned() {
        return signature != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty other && name.equals(other.name) && value.equals(other.value)
                && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
