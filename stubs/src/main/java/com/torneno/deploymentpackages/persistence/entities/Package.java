/* Stand-in for the host's deployment package entity, from the host data's packages. */
package com.torneno.deploymentpackages.persistence.entities;

import com.torneno.standin.Host;

import java.util.List;

public class Package {
    private final Host.PackageData data;
    private final Long icfDocumentId;

    public Package(Host.PackageData data, Long icfDocumentId) {
        this.data = data;
        this.icfDocumentId = icfDocumentId;
    }

    public Host.PackageData getData() {
        return data;
    }

    public List<Host.DbScript> getPackageDbScripts() {
        return data.dbScripts;
    }

    public List<Host.Plugin> getPackagePlugins() {
        return data.plugins;
    }

    public Long getIcfDocumentId() {
        return icfDocumentId;
    }
}
