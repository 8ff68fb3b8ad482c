/* Stand-in for the host's AppianBindings: the named values of a UI's state. */
package com.torneno.core.expr.bind;

import com.torneno.core.data.Dictionary;

public class AppianBindings {
    private final Dictionary bindings;

    public AppianBindings(Dictionary bindings) {
        this.bindings = bindings;
    }

    public Object get(String name) {
        return bindings.getValue(name);
    }
}
