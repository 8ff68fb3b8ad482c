/* Stand-in for the host's summary of one package of an application. */
package com.torneno.designdeployments.applicationPackages;

public class PackageDataResult {
    private final String uuid;
    private final String name;
    private final String description;
    private final int objectCount;
    private final String projMgmtUrl;
    private final int dbScriptCount;
    private final int pluginCount;
    private final boolean hasCustomizationFile;
    private final Long createdTimestamp;
    private final Long lastModifiedTimestamp;
    private final String dataSourceUuid;

    public PackageDataResult(String uuid, String name, String description, int objectCount, String projMgmtUrl,
                             int dbScriptCount, int pluginCount, boolean hasCustomizationFile, Long createdTimestamp,
                             Long lastModifiedTimestamp, String dataSourceUuid) {
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.objectCount = objectCount;
        this.projMgmtUrl = projMgmtUrl;
        this.dbScriptCount = dbScriptCount;
        this.pluginCount = pluginCount;
        this.hasCustomizationFile = hasCustomizationFile;
        this.createdTimestamp = createdTimestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.dataSourceUuid = dataSourceUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public String getProjMgmtUrl() {
        return projMgmtUrl;
    }

    public int getDbScriptCount() {
        return dbScriptCount;
    }

    public int getPluginCount() {
        return pluginCount;
    }

    public boolean getHasCustomizationFile() {
        return hasCustomizationFile;
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public Long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public String getDataSourceUuid() {
        return dataSourceUuid;
    }
}
