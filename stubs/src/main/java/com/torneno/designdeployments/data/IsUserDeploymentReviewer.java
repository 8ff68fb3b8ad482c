/* Stand-in for the host's IsUserDeploymentReviewer: administrators and members of the deployment reviewers group. */
package com.torneno.designdeployments.data;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;

public class IsUserDeploymentReviewer {
    public static final String DEPLOYMENT_REVIEWERS_GROUP = "SYSTEM_GROUP_DEPLOYMENT_REVIEWERS";

    public boolean canCurrentUserReviewDeployments() {
        SecurityContext context = SecurityContextProvider.current();
        return context.isAdmin() || context.getUser().groups.contains(DEPLOYMENT_REVIEWERS_GROUP);
    }
}
