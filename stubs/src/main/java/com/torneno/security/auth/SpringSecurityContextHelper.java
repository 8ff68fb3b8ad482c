/* Stand-in for the host's SpringSecurityContextHelper: runs a callable as an administrator, then puts the previous user back. */
package com.torneno.security.auth;

import java.util.concurrent.Callable;

public final class SpringSecurityContextHelper {
    private SpringSecurityContextHelper() {
    }

    public static Object runAsAdminWithException(Callable<?> callable) throws Exception {
        SecurityContext previous = SecurityContextProvider.current();
        SecurityContextProvider.set(new SecurityContext(previous.getUser(), true));
        try {
            return callable.call();
        } finally {
            SecurityContextProvider.set(previous);
        }
    }
}
