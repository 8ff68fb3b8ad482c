/* Stand-in for the host's group constants. */
package com.torneno.ag.constant;

public final class Constants {
    public static final String UUID_GROUP_ROLE_DESIGNERS = "SYSTEM_GROUP_DESIGNERS";

    private Constants() {
    }
}
