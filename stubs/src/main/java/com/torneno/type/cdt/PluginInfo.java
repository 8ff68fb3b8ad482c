/* Stand-in for the host's PluginInfo: an enabled plugin's key and version. */
package com.torneno.type.cdt;

public class PluginInfo {
    private final String key;
    private final String version;

    public PluginInfo(String key, String version) {
        this.key = key;
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }
}
