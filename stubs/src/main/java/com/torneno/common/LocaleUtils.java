/* Stand-in for the host's LocaleUtils: the locale of the Accept-Language header. */
package com.torneno.common;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static Locale getLocaleFromHeader(HttpServletRequest request) {
        String header = request.getHeader("Accept-Language");
        if (header == null || header.isBlank()) {
            return null;
        }
        return Locale.forLanguageTag(header.split("[,;]")[0].trim());
    }
}
