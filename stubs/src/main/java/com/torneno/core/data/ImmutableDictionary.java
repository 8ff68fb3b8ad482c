/* Stand-in for the host's ImmutableDictionary. */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public final class ImmutableDictionary implements Dictionary, Record {
    private final Map<String, Value<?>> entries;

    public ImmutableDictionary(Map<String, Value<?>> entries) {
        this.entries = Map.copyOf(entries);
    }

    @Override
    public Value<?> get(String key) {
        return entries.get(key);
    }

    @Override
    public Value<?> getValue(String key) {
        Value<?> value = entries.get(key);
        return value != null ? value : Type.STRING.valueOf(null);
    }
}
