/* Stand-in for the host's MembershipCheck: whether a user is in the service accounts group. */
package com.torneno.apikey.access;

import com.torneno.standin.Host;

public class MembershipCheck {
    public static final String SERVICE_ACCOUNTS_GROUP = "SYSTEM_GROUP_SERVICE_ACCOUNTS";

    public boolean isInServiceAccountGroup(String username) {
        return Host.current().userByUsername(username).map(u -> u.groups.contains(SERVICE_ACCOUNTS_GROUP)).orElse(false);
    }
}
