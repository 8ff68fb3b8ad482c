/* Stand-in for the host's DeploymentAppUtils: all applications for deployment reviewers, else those the user may see. */
package com.torneno.designdeployments.util;

import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;

public final class DeploymentAppUtils {
    private DeploymentAppUtils() {
    }

    public static Application[] getAllAccessibleApplications(SecurityEscalator securityEscalator,
                                                             IsUserDeploymentReviewer isUserDeploymentReviewer,
                                                             ApplicationService applicationService) {
        if (isUserDeploymentReviewer.canCurrentUserReviewDeployments()) {
            return securityEscalator.runAsAdmin(applicationService::getApplicationsForCurrentUser);
        }
        return applicationService.getApplicationsForCurrentUser();
    }
}
