/* Stand-in for the host's LocaleFormatter: fills a message pattern's arguments for a locale. */
package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

public class LocaleFormatter {
    private final Locale locale;

    public LocaleFormatter(Locale locale) {
        this.locale = locale;
    }

    public String format(String pattern, Object... args) {
        return new MessageFormat(pattern, locale).format(args);
    }
}
