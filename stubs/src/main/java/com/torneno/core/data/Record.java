/* Stand-in for the host's Record: named fields holding Values. */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface Record {
    Value<?> get(String field);
}
