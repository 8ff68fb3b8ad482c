/* Stand-in for the host's ConnectedEnvironmentsAdminService: the connected environments of the host data. */
package com.torneno.connectedenvironments;

import com.torneno.standin.Host;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.List;

public class ConnectedEnvironmentsAdminService {
    public List<ConnectedEnvironmentDto> getAllEnvironments() {
        return Host.current().connectedEnvironments.stream()
            .map(e -> new ConnectedEnvironmentDto(e.id, e.name))
            .toList();
    }
}
