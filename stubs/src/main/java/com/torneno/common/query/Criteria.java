/* Stand-in for the host's query Criteria: equality filters on fields. */
package com.torneno.common.query;

import java.util.List;

public class Criteria {
    public record Filter(String field, String value) {
    }

    private final List<Filter> filters;

    public Criteria(List<Filter> filters) {
        this.filters = filters;
    }

    public List<Filter> getFilters() {
        return filters;
    }
}
