/* Stand-in for the host's ImmutableSet. */
package com.torneno.core.expr.portable.collections;

import java.util.Set;

public final class ImmutableSet {
    private ImmutableSet() {
    }

    @SafeVarargs
    public static <T> Set<T> ofArray(T... elements) {
        return Set.of(elements);
    }
}
