/* Stand-in for the host's HttpMethod type. */
package com.torneno.core.expr.portable.cdt;

public enum HttpMethod {
    GET,
    POST
}
