// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): the value of one field of an
// entry. Only text values (or none) travel here, as the connector writes and reads text only.
package com.bmc.arsys.api;

import java.util.Objects;

public class Value {

    private final String value;

    /** No value: a field the entry leaves unset. */
    public Value() {
        this(null);
    }

    public Value(String value) {
        this.value = value;
    }

    /** The text, or null when the field has no value. */
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && Objects.equals(value, ((Value) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
