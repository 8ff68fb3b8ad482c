/* Stand-in for the host's Query type: a dictionary of filters, {"filters": [{"field": ..., "value": ...}]}. */
package com.torneno.type.cdt;

import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;

public class Query {
    private final Dictionary query;

    public Query(TypedValue typedValue, ExtendedTypeService typeService) {
        this.query = (Dictionary) typedValue.getValue();
    }

    public Dictionary getDictionary() {
        return query;
    }
}
