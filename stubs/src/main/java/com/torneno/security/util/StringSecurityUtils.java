/* Stand-in for the host's StringSecurityUtils: escapes markup before text is logged. */
package com.torneno.security.util;

public final class StringSecurityUtils {
    private StringSecurityUtils() {
    }

    public static String cleanHtml(String text) {
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
