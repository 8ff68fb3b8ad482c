/* Stand-in for the host's security context: the user a request runs as, and whether it runs as an administrator. */
package com.torneno.security.auth;

import com.torneno.standin.Host;

public class SecurityContext {
    private final Host.User user;
    private final boolean admin;

    public SecurityContext(Host.User user, boolean admin) {
        this.user = user;
        this.admin = admin;
    }

    public String getUserUuid() {
        return user.uuid;
    }

    public String getName() {
        return user.username;
    }

    public UserRef getUserRef() {
        return new UserRef(user.username);
    }

    public boolean isAdmin() {
        return admin || user.admin;
    }

    public Host.User getUser() {
        return user;
    }

    public static class UserRef {
        private final String username;

        public UserRef(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }
}
