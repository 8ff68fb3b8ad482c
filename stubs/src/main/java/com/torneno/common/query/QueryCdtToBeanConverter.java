/* Stand-in for the host's QueryCdtToBeanConverter: reads the filters of a Query into Criteria. */
package com.torneno.common.query;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.Query;

import java.util.Arrays;
import java.util.List;

public class QueryCdtToBeanConverter<T> {
    public TypedValueQuery convert(Query query) {
        Value<?> filters = query.getDictionary().getValue("filters");
        List<Criteria.Filter> criteria = filters.getValue() instanceof ImmutableDictionary[] dictionaries
            ? Arrays.stream(dictionaries)
                .map(d -> new Criteria.Filter(d.getValue("field").toString(), d.getValue("value").toString()))
                .toList()
            : List.of();
        return new TypedValueQuery(new Criteria(criteria));
    }
}
