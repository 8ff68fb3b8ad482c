/* Stand-in for the host's asynchronous deployment task: what is asked, and what came of it. */
package com.torneno.designdeployments.core;

import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;

import java.util.List;

public class DeploymentAsyncTask {
    public enum TaskStatus {
        REQUESTED,
        COMPLETED,
        FAILED
    }

    public enum TaskType {
        EXTERNAL_DEPLOYMENT,
        EXTERNAL_EXPORT,
        EXTERNAL_INSPECT,
        QUERY_DOCUMENT_CACHE,
        APPLICATION_PACKAGES
    }

    private TaskStatus taskStatus;
    private TaskType taskType;
    private String taskId;
    private long issuedTime;
    private Deployment deployment;
    private List<? extends Value<?>> arguments = List.of();
    private String jsonResults;

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getIssuedTime() {
        return issuedTime;
    }

    public Deployment getDeployment() {
        return deployment;
    }

    public List<? extends Value<?>> getArguments() {
        return arguments;
    }

    public String getJsonResults() {
        return jsonResults;
    }

    public static class DeploymentAsyncTaskBuilder {
        private final DeploymentAsyncTask task = new DeploymentAsyncTask();

        public DeploymentAsyncTaskBuilder withTaskStatus(TaskStatus taskStatus) {
            task.taskStatus = taskStatus;
            return this;
        }

        public DeploymentAsyncTaskBuilder withTaskType(TaskType taskType) {
            task.taskType = taskType;
            return this;
        }

        public DeploymentAsyncTaskBuilder withTaskId(String taskId) {
            task.taskId = taskId;
            return this;
        }

        public DeploymentAsyncTaskBuilder withIssuedTime(long issuedTime) {
            task.issuedTime = issuedTime;
            return this;
        }

        public DeploymentAsyncTaskBuilder withDeployment(Deployment deployment) {
            task.deployment = deployment;
            return this;
        }

        public DeploymentAsyncTaskBuilder withArguments(List<? extends Value<?>> arguments) {
            task.arguments = arguments;
            return this;
        }

        public DeploymentAsyncTaskBuilder withJsonResults(String jsonResults) {
            task.jsonResults = jsonResults;
            return this;
        }

        public DeploymentAsyncTask build() {
            return task;
        }
    }
}
