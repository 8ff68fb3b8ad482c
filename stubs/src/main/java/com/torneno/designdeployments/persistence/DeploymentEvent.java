/* Stand-in for the host's deployment event, holding the details of an import. */
package com.torneno.designdeployments.persistence;

import com.torneno.applications.ImportDetails;

public class DeploymentEvent {
    public enum EventName {
        IMPORTED
    }

    private final Long deploymentId;
    private final EventName eventName;
    private final ImportDetails importDetails;

    public DeploymentEvent(Long deploymentId, EventName eventName, ImportDetails importDetails) {
        this.deploymentId = deploymentId;
        this.eventName = eventName;
        this.importDetails = importDetails;
    }

    public Long getDeploymentId() {
        return deploymentId;
    }

    public EventName getEventName() {
        return eventName;
    }

    public ImportDetails getImportDetails() {
        return importDetails;
    }
}
