/* Stand-in for the host's Deployment entity, kept in memory by the DeploymentService. */
package com.torneno.designdeployments.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Deployment {
    /** The remote environment id of deployments to or from an external system. */
    public static final Long EXTERNAL_SYSTEM_ID = -1L;

    public enum Type {
        INCOMING,
        OUTGOING,
        INCOMING_CMD_LINE,
        INCOMING_MANUAL,
        OUTGOING_MANUAL,
        INCOMING_MANUAL_ADMIN_SETTINGS,
        OUTGOING_MANUAL_ADMIN_SETTINGS,
        INCOMING_FROM_EXTERNAL_SYSTEM,
        OUTGOING_FROM_EXTERNAL_SYSTEM;

        public boolean isIncoming() {
            return name().startsWith("INCOMING");
        }

        public boolean isExternal() {
            return this == INCOMING_FROM_EXTERNAL_SYSTEM || this == OUTGOING_FROM_EXTERNAL_SYSTEM;
        }

        public boolean isManual() {
            return name().contains("MANUAL") || this == INCOMING_CMD_LINE;
        }
    }

    public enum Status {
        COMPLETED,
        COMPLETED_WITH_IMPORT_ERRORS,
        COMPLETED_WITH_PUBLISH_ERRORS,
        COMPLETED_WITH_EXPORT_ERRORS,
        FAILED,
        IN_PROGRESS,
        PENDING_REVIEW,
        REJECTED,
        UNAVAILABLE,
        REVERTED,
        REVERTED_WITH_ERRORS
    }

    private Long id;
    private String uuid;
    private String name;
    private String description;
    private Long patchFileDoc;
    private Long secondaryPatchFileDoc;
    private Set<DeploymentPlugin> deploymentPlugins;
    private Long pluginJarsDocId;
    private Type type;
    private Long versionId;
    private Long remoteEnvId;
    private Set<DeploymentDbScript> deploymentDbScripts;
    private Long envConfigFileDoc;
    private String auditUuid;
    private String requesterUuid;
    private Status status = Status.IN_PROGRESS;
    private Long deploymentLogDocId;
    private Long icfTemplateRefId;
    private long createdTs = System.currentTimeMillis();
    private List<DeploymentHistoryView.App> apps = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Long getPatchFileDoc() {
        return patchFileDoc;
    }

    public Long getSecondaryPatchFileDoc() {
        return secondaryPatchFileDoc;
    }

    public Set<DeploymentPlugin> getDeploymentPlugins() {
        return deploymentPlugins == null ? Collections.emptySet() : deploymentPlugins;
    }

    public Long getPluginJarsDocId() {
        return pluginJarsDocId;
    }

    public Type getType() {
        return type;
    }

    public Long getRemoteEnvId() {
        return remoteEnvId;
    }

    public Set<DeploymentDbScript> getDeploymentDbScripts() {
        return deploymentDbScripts == null ? Collections.emptySet() : deploymentDbScripts;
    }

    public Long getEnvConfigDoc() {
        return envConfigFileDoc;
    }

    public String getAuditUuid() {
        return auditUuid;
    }

    public String getRequesterUuid() {
        return requesterUuid;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isComplete() {
        return status.name().startsWith("COMPLETED");
    }

    public boolean getHasExportErrors() {
        return status == Status.COMPLETED_WITH_EXPORT_ERRORS;
    }

    public Long getDeploymentLogDocId() {
        return deploymentLogDocId;
    }

    public void setDeploymentLogDocId(Long deploymentLogDocId) {
        this.deploymentLogDocId = deploymentLogDocId;
    }

    public Long getIcfTemplateRefId() {
        return icfTemplateRefId;
    }

    public void setIcfTemplateRefId(Long icfTemplateRefId) {
        this.icfTemplateRefId = icfTemplateRefId;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public List<DeploymentHistoryView.App> getApps() {
        return apps;
    }

    public void setApps(List<DeploymentHistoryView.App> apps) {
        this.apps = apps;
    }

    @Override
    public String toString() {
        return "Deployment{uuid=" + uuid + ", name=" + name + ", type=" + type + ", status=" + status + '}';
    }

    public static class DeploymentBuilder {
        private final Deployment deployment = new Deployment();

        public DeploymentBuilder setId(Long id) {
            deployment.id = id;
            return this;
        }

        public DeploymentBuilder setUuid(String uuid) {
            deployment.uuid = uuid;
            return this;
        }

        public DeploymentBuilder setName(String name) {
            deployment.name = name;
            return this;
        }

        public DeploymentBuilder setDescription(String description) {
            deployment.description = description;
            return this;
        }

        public DeploymentBuilder setPatchFileDoc(Long patchFileDoc) {
            deployment.patchFileDoc = patchFileDoc;
            return this;
        }

        public DeploymentBuilder setSecondaryPatchFileDoc(Long secondaryPatchFileDoc) {
            deployment.secondaryPatchFileDoc = secondaryPatchFileDoc;
            return this;
        }

        public DeploymentBuilder setDeploymentPlugins(Set<DeploymentPlugin> deploymentPlugins) {
            deployment.deploymentPlugins = deploymentPlugins;
            return this;
        }

        public DeploymentBuilder setPluginJarsDocId(Long pluginJarsDocId) {
            deployment.pluginJarsDocId = pluginJarsDocId;
            return this;
        }

        public DeploymentBuilder setType(Type type) {
            deployment.type = type;
            return this;
        }

        public DeploymentBuilder setVersionId(Long versionId) {
            deployment.versionId = versionId;
            return this;
        }

        public DeploymentBuilder setRemoteEnvId(Long remoteEnvId) {
            deployment.remoteEnvId = remoteEnvId;
            return this;
        }

        public DeploymentBuilder setDeploymentDbScripts(Set<DeploymentDbScript> deploymentDbScripts) {
            deployment.deploymentDbScripts = deploymentDbScripts;
            return this;
        }

        public DeploymentBuilder setEnvConfigFileDoc(Long envConfigFileDoc) {
            deployment.envConfigFileDoc = envConfigFileDoc;
            return this;
        }

        public DeploymentBuilder setAuditUuid(String auditUuid) {
            deployment.auditUuid = auditUuid;
            return this;
        }

        public DeploymentBuilder setRequesterUuid(String requesterUuid) {
            deployment.requesterUuid = requesterUuid;
            return this;
        }

        public Deployment build() {
            return deployment;
        }
    }
}
