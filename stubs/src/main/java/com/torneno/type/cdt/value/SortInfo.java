/* Stand-in for the host's SortInfo type value: a record with field and ascending. */
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;

public class SortInfo {
    private final Record record;

    public SortInfo(Value<?> value) {
        this.record = (Record) value.getValue();
    }

    public String getField() {
        return record.get("field").toString();
    }

    public boolean isAscending() {
        return record.get("ascending").booleanValue();
    }
}
