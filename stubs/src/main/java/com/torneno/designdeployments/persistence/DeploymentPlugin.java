/* Stand-in for the host's plugin of a deployment. */
package com.torneno.designdeployments.persistence;

import com.torneno.ix.Haul;

import java.util.Objects;

public class DeploymentPlugin {
    private final String key;
    private final String name;
    private final String jarFileName;
    private final String version;
    private final String targetVersion;
    private final Haul.ImportChangeStatus changeStatus;

    private DeploymentPlugin(String key, String name, String jarFileName, String version, String targetVersion,
                             Haul.ImportChangeStatus changeStatus) {
        this.key = key;
        this.name = name;
        this.jarFileName = jarFileName;
        this.version = version;
        this.targetVersion = targetVersion;
        this.changeStatus = changeStatus;
    }

    public String getKey() {
        return key;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public String getVersion() {
        return version;
    }

    public Haul.ImportChangeStatus getChangeStatus() {
        return changeStatus;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeploymentPlugin that && Objects.equals(key, that.key) && Objects.equals(version, that.version)
            && Objects.equals(jarFileName, that.jarFileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, version, jarFileName);
    }

    public static class DeploymentPluginBuilder {
        private String key;
        private String name;
        private String jarFileName;
        private String version;
        private String targetVersion;
        private Haul.ImportChangeStatus changeStatus;

        public DeploymentPluginBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public DeploymentPluginBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public DeploymentPluginBuilder setJarFileName(String jarFileName) {
            this.jarFileName = jarFileName;
            return this;
        }

        public DeploymentPluginBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public DeploymentPluginBuilder setTargetVersion(String targetVersion) {
            this.targetVersion = targetVersion;
            return this;
        }

        public DeploymentPluginBuilder setChangeStatus(Haul.ImportChangeStatus changeStatus) {
            this.changeStatus = changeStatus;
            return this;
        }

        public DeploymentPlugin build() {
            return new DeploymentPlugin(key, name, jarFileName, version, targetVersion, changeStatus);
        }
    }
}
