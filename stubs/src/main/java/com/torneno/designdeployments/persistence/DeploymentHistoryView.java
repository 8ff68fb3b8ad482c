/* Stand-in for the host's deployment history row: a deployment as the history lists it, with its requester. */
package com.torneno.designdeployments.persistence;

import java.util.List;

public class DeploymentHistoryView {
    public record App(String appUuid, String appName) {
        public String getAppUuid() {
            return appUuid;
        }

        public String getAppName() {
            return appName;
        }
    }

    public record Requester(String uuid, String username, String displayName, String email) {
    }

    private final String uuid;
    private final String auditUuid;
    private final String name;
    private final Deployment.Type type;
    private final Deployment.Status status;
    private final Long remoteEnvId;
    private final Requester requester;
    private final String reviewerUuid;
    private final Long createdTsMs;
    private final Long reviewedTsInMilliseconds;
    private final List<App> apps;

    public DeploymentHistoryView(String uuid, String auditUuid, String name, Deployment.Type type, Deployment.Status status,
                                 Long remoteEnvId, Requester requester, String reviewerUuid, Long createdTsMs,
                                 Long reviewedTsInMilliseconds, List<App> apps) {
        this.uuid = uuid;
        this.auditUuid = auditUuid;
        this.name = name;
        this.type = type;
        this.status = status;
        this.remoteEnvId = remoteEnvId;
        this.requester = requester;
        this.reviewerUuid = reviewerUuid;
        this.createdTsMs = createdTsMs;
        this.reviewedTsInMilliseconds = reviewedTsInMilliseconds;
        this.apps = apps;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAuditUuid() {
        return auditUuid;
    }

    public String getName() {
        return name;
    }

    public Deployment.Type getType() {
        return type;
    }

    public Deployment.Status getStatus() {
        return status;
    }

    public Long getRemoteEnvId() {
        return remoteEnvId;
    }

    public String getUserUuid() {
        return requester.uuid();
    }

    public Requester getRequester() {
        return requester;
    }

    public String getReviewerUuid() {
        return reviewerUuid;
    }

    public Long getCreatedTsMs() {
        return createdTsMs;
    }

    public Long getReviewedTsInMilliseconds() {
        return reviewedTsInMilliseconds;
    }

    public List<App> getApps() {
        return apps;
    }
}
