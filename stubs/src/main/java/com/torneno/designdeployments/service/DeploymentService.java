/* Stand-in for the host's DeploymentService: keeps deployments and their events in memory. */
package com.torneno.designdeployments.service;

import com.torneno.ag.constant.Constants;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.knowledge.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DeploymentService {
    private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();
    private final List<DeploymentEvent> events = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final DeploymentDocumentManager deploymentDocumentManager;
    private final IsUserDeploymentReviewer isUserDeploymentReviewer;

    public DeploymentService(DeploymentDocumentManager deploymentDocumentManager,
                             IsUserDeploymentReviewer isUserDeploymentReviewer) {
        this.deploymentDocumentManager = deploymentDocumentManager;
        this.isUserDeploymentReviewer = isUserDeploymentReviewer;
    }

    public void save(Deployment deployment) {
        if (deployment.getId() == null) {
            deployment.setId(nextId.getAndIncrement());
        }
        deployments.put(deployment.getUuid(), deployment);
    }

    /** The deployment, or null when there is none with that uuid. */
    public Deployment get(String uuid) {
        return deployments.get(uuid);
    }

    public List<Deployment> getAll() {
        return new ArrayList<>(deployments.values());
    }

    /** Viewers are administrators, designers and deployment reviewers. */
    public void checkSufficientPrivileges(Deployment deployment, DeploymentServiceSecurity.Role role) {
        SecurityContext context = SecurityContextProvider.current();
        if (!context.isAdmin() && !context.getUser().groups.contains(Constants.UUID_GROUP_ROLE_DESIGNERS)
            && !isUserDeploymentReviewer.canCurrentUserReviewDeployments()) {
            throw new InsufficientPrivilegesException(
                context.getName() + " may not " + role + " the deployment " + deployment.getUuid());
        }
    }

    public void addEvent(DeploymentEvent event) {
        events.add(event);
    }

    public DeploymentEvent getDeploymentEventByName(Long deploymentId, DeploymentEvent.EventName eventName) {
        return events.stream()
            .filter(e -> e.getDeploymentId().equals(deploymentId) && e.getEventName() == eventName)
            .findFirst()
            .orElse(null);
    }

    /** The customization file of the deployment and its bytes, null when it has none. */
    public IcfDocumentAndData getDecryptedIcf(String deploymentUuid) {
        Deployment deployment = get(deploymentUuid);
        Document icfDoc = deployment == null ? null : deploymentDocumentManager.resolveDocument(deployment.getEnvConfigDoc());
        return icfDoc == null ? null : new IcfDocumentAndData(icfDoc, icfDoc.getContent());
    }
}
