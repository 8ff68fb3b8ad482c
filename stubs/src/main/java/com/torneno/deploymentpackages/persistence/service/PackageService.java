/* Stand-in for the host's PackageService: the packages of the host data; their customization files are host documents. */
package com.torneno.deploymentpackages.persistence.service;

import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.standin.Host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackageService {
    private final Map<String, Package> packages = new LinkedHashMap<>();

    public PackageService(DeploymentDocumentManager deploymentDocumentManager) {
        for (Host.PackageData data : Host.current().packages) {
            Long icfDocumentId = data.customizationFile == null ? null : deploymentDocumentManager.createDocumentFromByteArray(
                data.name + ".properties", data.customizationFile.getBytes(StandardCharsets.UTF_8), true);
            packages.put(data.uuid, new Package(data, icfDocumentId));
        }
    }

    public Package getByUuid(String uuid) {
        return packages.get(uuid);
    }

    public List<Package> getByApplicationUuid(String applicationUuid) {
        return packages.values().stream().filter(p -> applicationUuid.equals(p.getData().applicationUuid)).toList();
    }
}
