/* Stand-in for the host's DeploymentUserRetriever: the requesters that incoming deployment history rows recorded. */
package com.torneno.designdeployments.data;

import com.torneno.designdeployments.persistence.DeploymentHistoryView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DeploymentUserRetriever {
    public Map<String, String> getRequesterUsernamesFromIncomingDeploymentHistory(List<DeploymentHistoryView> views) {
        return requesterValues(views, DeploymentHistoryView.Requester::username);
    }

    public Map<String, String> getRequesterEmailsFromIncomingDeploymentHistory(List<DeploymentHistoryView> views) {
        return requesterValues(views, DeploymentHistoryView.Requester::email);
    }

    public Map<String, String> getRequesterDisplayNamesFromIncomingDeploymentHistory(List<DeploymentHistoryView> views) {
        return requesterValues(views, DeploymentHistoryView.Requester::displayName);
    }

    private static Map<String, String> requesterValues(List<DeploymentHistoryView> views,
                                                       Function<DeploymentHistoryView.Requester, String> value) {
        Map<String, String> values = new HashMap<>();
        views.forEach(v -> values.put(v.getUserUuid(), value.apply(v.getRequester())));
        return values;
    }
}
