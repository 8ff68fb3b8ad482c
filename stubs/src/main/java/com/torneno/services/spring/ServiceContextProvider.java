/* Stand-in for the host's ServiceContextProvider: the locale and time zone of the host settings. */
package com.torneno.services.spring;

import com.torneno.standin.Host;

import java.util.Locale;
import java.util.TimeZone;

public class ServiceContextProvider {
    public static class ServiceContext {
        private final Locale locale;
        private final TimeZone timeZone;

        public ServiceContext(Locale locale, TimeZone timeZone) {
            this.locale = locale;
            this.timeZone = timeZone;
        }

        public Locale getLocale() {
            return locale;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }

    public ServiceContext get() {
        Host.Settings settings = Host.current().settings;
        return new ServiceContext(Locale.forLanguageTag(settings.locale), TimeZone.getTimeZone(settings.timeZone));
    }
}
