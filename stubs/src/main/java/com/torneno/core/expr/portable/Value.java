/* Stand-in for the host's expression Value: a value and its type. */
package com.torneno.core.expr.portable;

import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;

public final class Value<T> implements Serializable {
    private final transient T value;

    Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public int intValue() {
        return ((Number) value).intValue();
    }

    public boolean booleanValue() {
        return (Boolean) value;
    }

    public TypedValue toTypedValue() {
        return new TypedValue(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : String.valueOf(value);
    }
}
