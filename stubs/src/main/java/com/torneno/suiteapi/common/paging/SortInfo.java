/* Stand-in for the host's SortInfo: a field to sort by and its direction. */
package com.torneno.suiteapi.common.paging;

public class SortInfo {
    private final String field;
    private final boolean ascending;

    public SortInfo(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public String getField() {
        return field;
    }

    public boolean isAscending() {
        return ascending;
    }
}
