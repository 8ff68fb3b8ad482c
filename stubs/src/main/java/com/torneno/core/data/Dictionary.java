/* Stand-in for the host's Dictionary: keys holding Values. */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface Dictionary {
    /** The value of the key, null when the key is absent. */
    Value<?> get(String key);

    /** The value of the key, a null value when the key is absent. */
    Value<?> getValue(String key);
}
