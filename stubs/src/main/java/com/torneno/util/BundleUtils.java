/* Stand-in for the host's BundleUtils: opens a resource bundle and reads its texts. */
package com.torneno.util;

import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleUtils {
    private BundleUtils() {
    }

    public static ResourceBundle getBundle(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale);
    }

    public static String getText(ResourceBundle bundle, String key) {
        return bundle.getString(key);
    }
}
