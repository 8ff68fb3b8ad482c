/* Stand-in for the host's GlobalIdMap: the object uuids of a package, by type. */
package com.torneno.ix;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GlobalIdMap {
    private final Map<Type<?, ?, ?>, Set<?>> uuidsByType = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public void add(Type<?, ?, ?> type, String uuid) {
        ((Set<String>) uuidsByType.computeIfAbsent(type, t -> new LinkedHashSet<String>())).add(uuid);
    }

    public Iterator<Map.Entry<Type<?, ?, ?>, Set<?>>> iteratorOverNonEmptyCollections() {
        return uuidsByType.entrySet().stream().filter(e -> !e.getValue().isEmpty()).iterator();
    }
}
