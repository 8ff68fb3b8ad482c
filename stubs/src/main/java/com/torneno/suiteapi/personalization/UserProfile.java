/* Stand-in for the host's UserProfile. */
package com.torneno.suiteapi.personalization;

public class UserProfile {
    private final String uuid;
    private final String username;
    private final String email;

    public UserProfile(String uuid, String username, String email) {
        this.uuid = uuid;
        this.username = username;
        this.email = email;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
