/* Stand-in for the host's SecurityEscalator: runs its argument as an administrator, then puts the previous user back. */
package com.torneno.security.auth;

import java.util.function.Supplier;

public class SecurityEscalator {
    public <T> T runAsAdmin(Supplier<T> supplier) {
        SecurityContext previous = SecurityContextProvider.current();
        SecurityContextProvider.set(new SecurityContext(previous.getUser(), true));
        try {
            return supplier.get();
        } finally {
            SecurityContextProvider.set(previous);
        }
    }
}
