/* Stand-in for the host's SecurityContextProvider: the current request's user, set by the sign-in filter. */
package com.torneno.security.auth;

public class SecurityContextProvider {
    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<>();

    public SecurityContext get() {
        return CURRENT.get();
    }

    public static SecurityContext current() {
        return CURRENT.get();
    }

    public static void set(SecurityContext securityContext) {
        if (securityContext == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(securityContext);
        }
    }
}
