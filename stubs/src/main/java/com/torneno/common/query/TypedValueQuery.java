/* Stand-in for the host's TypedValueQuery. */
package com.torneno.common.query;

public class TypedValueQuery {
    private final Criteria criteria;

    public TypedValueQuery(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
