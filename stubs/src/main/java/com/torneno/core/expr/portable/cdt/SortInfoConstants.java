/* Stand-in for the host's SortInfo type constants. */
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class SortInfoConstants {
    public static final QName QNAME = new QName("http://www.torneno.com/ae/types/2009", "SortInfo");

    private SortInfoConstants() {
    }
}
