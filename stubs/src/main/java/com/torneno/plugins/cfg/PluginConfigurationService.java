/* Stand-in for the host's PluginConfigurationService: the plugins enabled on this environment, updated by deployments. */
package com.torneno.plugins.cfg;

import com.torneno.standin.Host;
import com.torneno.type.cdt.PluginInfo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PluginConfigurationService {
    private final Map<String, String> enabledVersions = new TreeMap<>();

    public PluginConfigurationService() {
        Host.current().plugins.forEach(p -> enabledVersions.put(p.key, p.version));
    }

    public synchronized List<PluginInfo> getEnabledPluginsInfo() {
        return enabledVersions.entrySet().stream().map(e -> new PluginInfo(e.getKey(), e.getValue())).toList();
    }

    public synchronized void enablePlugin(String key, String version) {
        enabledVersions.put(key, version);
    }
}
