/*
 * Stand-in for the host platform's stored data (settings, feature toggles, users and groups, applications,
 * packages, plugins, connected environments, deployment history). Read once at start from the host data file:
 * the file named by the system property torneno.host.data, else host.json on the classpath.
 */
package com.torneno.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class Host {
    public static final String HOST_DATA_PROPERTY = "torneno.host.data";

    private static volatile Host current;

    public Settings settings = new Settings();
    public Map<String, Boolean> featureToggles = new HashMap<>();
    public List<User> users = new ArrayList<>();
    public List<Application> applications = new ArrayList<>();
    public List<PackageData> packages = new ArrayList<>();
    public List<Plugin> plugins = new ArrayList<>();
    public List<ConnectedEnvironment> connectedEnvironments = new ArrayList<>();
    public List<HistoryEntry> deploymentHistory = new ArrayList<>();

    public static class Settings {
        public String localEnvironmentName;
        public String authenticateAsUserUuid;
        public boolean deploymentEndpointEnabled;
        public boolean allowIncomingExternalDeployments;
        public boolean allowOutgoingExternalDeployments;
        public boolean allowAdminConsoleSettings;
        public boolean executeDatabaseScripts;
        public boolean allowPluginDeployments;
        public int maxUploadFileSize;
        public int maxIncomingExternalDeployments;
        public int maxOutgoingExternalDeployments;
        public String locale = "en";
        public String timeZone = "UTC";
    }

    public static class User {
        public String uuid;
        public String username;
        public String displayName;
        public String email;
        public String apiKey;
        public boolean admin;
        public List<String> groups = new ArrayList<>();
    }

    public static class HostObject {
        public String uuid;
        public String type;
        public String name;
    }

    public static class Application {
        public String uuid;
        public String name;
        /** Usernames or group names of those who may see the application. */
        public List<String> viewers = new ArrayList<>();
        public List<HostObject> objects = new ArrayList<>();
    }

    public static class DbScript {
        public String fileName;
        public String sql;
    }

    public static class Plugin {
        public String key;
        public String name;
        public String version;
    }

    public static class PackageData {
        public String uuid;
        public String applicationUuid;
        public String name;
        public String description;
        public String ticketLink;
        public List<String> objectUuids = new ArrayList<>();
        public String dataSourceUuid;
        public List<DbScript> dbScripts = new ArrayList<>();
        public List<Plugin> plugins = new ArrayList<>();
        public String customizationFile;
        public Long createdTimestamp;
        public Long lastModifiedTimestamp;
    }

    public static class ConnectedEnvironment {
        public Long id;
        public String name;
    }

    public static class HistoryApp {
        public String appUuid;
        public String appName;
    }

    public static class HistoryEntry {
        public String uuid;
        public String auditUuid;
        public String name;
        public String type;
        public String status;
        public Long remoteEnvId;
        public String requesterUuid;
        public String requesterUsername;
        public String requesterDisplayName;
        public String requesterEmail;
        public String reviewerUuid;
        public Long createdTs;
        public Long reviewedTs;
        public List<HistoryApp> apps = new ArrayList<>();
    }

    /** Reads the host data file anew; called when the web application starts. */
    public static Host load() {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String path = System.getProperty(HOST_DATA_PROPERTY);
        try {
            if (path != null && !path.isEmpty()) {
                current = mapper.readValue(new File(path), Host.class);
            } else {
                try (InputStream in = Host.class.getResourceAsStream("/host.json")) {
                    current = mapper.readValue(in, Host.class);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the host data file", e);
        }
        return current;
    }

    public static Host current() {
        Host host = current;
        return host != null ? host : load();
    }

    public Optional<User> userByUuid(String uuid) {
        return users.stream().filter(u -> u.uuid.equals(uuid)).findFirst();
    }

    public Optional<User> userByUsername(String username) {
        return users.stream().filter(u -> u.username.equals(username)).findFirst();
    }

    public Optional<Application> application(String uuid) {
        return applications.stream().filter(a -> a.uuid.equals(uuid)).findFirst();
    }

    /** Whether the user is an administrator, or is named, or is in a group named, in the viewers of the application. */
    public boolean maySee(User user, Application application) {
        return user.admin || application.viewers.contains(user.username)
            || application.viewers.stream().anyMatch(user.groups::contains);
    }
}
