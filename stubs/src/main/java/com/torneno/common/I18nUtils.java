/* Stand-in for the host's I18nUtils: the host's texts exist in English only. */
package com.torneno.common;

import java.util.Locale;

public final class I18nUtils {
    private I18nUtils() {
    }

    public static Locale getPrimaryIfInvalid(Locale locale) {
        return locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) ? locale : Locale.ENGLISH;
    }
}
