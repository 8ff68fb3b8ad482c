/* Stand-in for the host's Application. */
package com.torneno.suiteapi.applications;

public class Application {
    private final String uuid;
    private final String name;

    public Application(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
