/* Stand-in for the host's IX object type: the folder name of an object in a package zip. */
package com.torneno.ix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Type<H, I, K> {
    public static final String APPLICATION = "application";
    public static final String ADMIN_SETTING = "adminSetting";
    private static final Map<String, Type<?, ?, ?>> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type<?, ?, ?> forName(String name) {
        return TYPES.computeIfAbsent(name, Type::new);
    }

    public boolean isAdminConsoleSetting() {
        return ADMIN_SETTING.equals(name);
    }
}
