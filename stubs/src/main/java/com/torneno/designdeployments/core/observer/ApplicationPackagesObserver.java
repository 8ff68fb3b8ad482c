/* Stand-in for the host's APPLICATION_PACKAGES task: the packages of an application, from the host data. */
package com.torneno.designdeployments.core.observer;

import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.applicationPackages.ApplicationPackagesDataResult;
import com.torneno.designdeployments.applicationPackages.PackageDataResult;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.standin.Host;

public class ApplicationPackagesObserver implements AsyncTaskObserver {
    private final PackageService packageService;

    public ApplicationPackagesObserver(PackageService packageService) {
        this.packageService = packageService;
    }

    @Override
    public boolean update(DeploymentAsyncTask task, TaskResultConsumer<Object> consumer) {
        if (task.getTaskType() != DeploymentAsyncTask.TaskType.APPLICATION_PACKAGES) {
            return false;
        }
        String applicationUuid = (String) task.getArguments().get(0).getValue();
        consumer.accept(new ApplicationPackagesDataResult(packageService.getByApplicationUuid(applicationUuid).stream()
            .map(p -> {
                Host.PackageData data = p.getData();
                return new PackageDataResult(data.uuid, data.name, data.description, data.objectUuids.size(), data.ticketLink,
                    data.dbScripts.size(), data.plugins.size(), data.customizationFile != null, data.createdTimestamp,
                    data.lastModifiedTimestamp, data.dataSourceUuid);
            })
            .toList()));
        return true;
    }
}
