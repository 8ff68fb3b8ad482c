/* Stand-in for the host's TypedValue: a value handed to the host's typed services. */
package com.torneno.suiteapi.type;

public class TypedValue {
    private final Object value;

    public TypedValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
