/* Stand-in for the host's ApplicationService: the applications of the host data, as the current user may see them. */
package com.torneno.suiteapi.applications;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.standin.Host;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public class ApplicationService {
    public Application getApplicationByUuid(String uuid) throws ApplicationNotFoundException, PrivilegeException {
        Host.Application application = Host.current().application(uuid)
            .orElseThrow(() -> new ApplicationNotFoundException(uuid));
        if (!maySee(application)) {
            throw new PrivilegeException(uuid);
        }
        return new Application(application.uuid, application.name);
    }

    /** The applications the current user may see. */
    public Application[] getApplicationsForCurrentUser() {
        return Host.current().applications.stream()
            .filter(ApplicationService::maySee)
            .map(a -> new Application(a.uuid, a.name))
            .toArray(Application[]::new);
    }

    private static boolean maySee(Host.Application application) {
        SecurityContext context = SecurityContextProvider.current();
        return context.isAdmin() || Host.current().maySee(context.getUser(), application);
    }
}
