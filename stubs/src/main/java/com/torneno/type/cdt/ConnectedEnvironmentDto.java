/* Stand-in for the host's connected environment. */
package com.torneno.type.cdt;

public class ConnectedEnvironmentDto {
    private final Long id;
    private final String name;

    public ConnectedEnvironmentDto(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
