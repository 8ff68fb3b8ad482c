/*
 * Stand-in for the host's import engine (EXTERNAL_DEPLOYMENT, EXTERNAL_INSPECT, QUERY_DOCUMENT_CACHE). Each object of
 * a package zip is failed (XML not well formed), skipped (the same bytes are already stored) or imported (stored).
 * Database scripts are recorded, not run. An inspection counts the same way without storing, and is kept under its
 * task id.
 */
package com.torneno.designdeployments.core.observer;

import com.torneno.applications.ImportDetails;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.Type;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.knowledge.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class ImportEngine implements AsyncTaskObserver {
    enum Outcome {
        IMPORTED,
        SKIPPED,
        FAILED
    }

    record Examined(IxPackageAccessor.PackageEntry entry, String name, Outcome outcome, String replacedName, String detail) {
        boolean isAdminSetting() {
            return Type.forName(entry.type()).isAdminConsoleSetting();
        }
    }

    private final DeploymentManager deploymentManager;
    private final ObjectStore objectStore;
    private final PluginConfigurationService pluginConfigurationService;
    private final SecurityEscalator securityEscalator;
    private final Map<String, String> inspections = new ConcurrentHashMap<>();

    public ImportEngine(DeploymentManager deploymentManager, ObjectStore objectStore,
                        PluginConfigurationService pluginConfigurationService, SecurityEscalator securityEscalator) {
        this.deploymentManager = deploymentManager;
        this.objectStore = objectStore;
        this.pluginConfigurationService = pluginConfigurationService;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public boolean update(DeploymentAsyncTask task, TaskResultConsumer<Object> consumer) {
        switch (task.getTaskType()) {
            case EXTERNAL_DEPLOYMENT -> deploy(task.getDeployment());
            case EXTERNAL_INSPECT -> consumer.accept(inspect(task));
            case QUERY_DOCUMENT_CACHE -> {
                String results = inspections.get(task.getTaskId());
                if (results == null) {
                    return false;
                }
                consumer.accept(result(task, DeploymentAsyncTask.TaskStatus.COMPLETED, results));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void deploy(Deployment deployment) {
        DeploymentService deploymentService = deploymentManager.getDeploymentService();
        DeploymentDocumentManager documents = deploymentManager.getDeploymentDocumentManager();
        deployment.setStatus(Deployment.Status.IN_PROGRESS);
        deploymentService.save(deployment);
        List<String> log = new ArrayList<>();
        log.add("Deployment " + deployment.getName() + " (" + deployment.getUuid() + ") to " + documents.getLocalEnvironmentName());
        try {
            List<Examined> objects = new ArrayList<>(examine(deployment.getPatchFileDoc()));
            objects.addAll(examine(deployment.getSecondaryPatchFileDoc()));
            for (Examined examined : objects) {
                IxPackageAccessor.PackageEntry entry = examined.entry();
                if (examined.outcome() == Outcome.IMPORTED) {
                    objectStore.put(new ObjectStore.StoredObject(entry.uuid(), entry.type(), examined.name(), entry.content()));
                }
                log.add("Object " + examined.name() + " (" + entry.type() + " " + entry.uuid() + "): " + examined.outcome()
                    + (examined.detail() == null ? "" : ": " + examined.detail()));
            }
            for (DeploymentPlugin plugin : deployment.getDeploymentPlugins()) {
                boolean unchanged = plugin.getChangeStatus() == Haul.ImportChangeStatus.NOT_CHANGED;
                if (!unchanged) {
                    pluginConfigurationService.enablePlugin(plugin.getKey(), plugin.getVersion());
                }
                log.add("Plugin " + plugin.getKey() + " " + plugin.getVersion() + " (" + plugin.getJarFileName() + "): "
                    + (unchanged ? "SKIPPED" : "DEPLOYED"));
            }
            deployment.getDeploymentDbScripts().stream()
                .sorted(Comparator.comparing(DeploymentDbScript::getOrderId))
                .forEach(script -> log.add("Database script " + script.getOrderId() + " "
                    + resolve(script.getDocumentId()).getDisplayName() + " on data source " + script.getDataSourceUuid()
                    + ": RECORDED, not run"));
            if (deployment.getEnvConfigDoc() != null) {
                log.add("Customization file " + resolve(deployment.getEnvConfigDoc()).getDisplayName() + ": APPLIED");
            }
            deploymentService.addEvent(new DeploymentEvent(deployment.getId(), DeploymentEvent.EventName.IMPORTED, details(objects)));
            deployment.setApps(objects.stream()
                .filter(e -> Type.APPLICATION.equals(e.entry().type()) && e.outcome() != Outcome.FAILED)
                .map(e -> new DeploymentHistoryView.App(e.entry().uuid(), e.name()))
                .toList());
            deployment.setStatus(objects.stream().anyMatch(e -> e.outcome() == Outcome.FAILED)
                ? Deployment.Status.COMPLETED_WITH_IMPORT_ERRORS : Deployment.Status.COMPLETED);
        } catch (IOException e) {
            log.add("The package cannot be read: " + e.getMessage());
            deployment.setStatus(Deployment.Status.FAILED);
        }
        log.add("Status: " + deployment.getStatus());
        deployment.setDeploymentLogDocId(documents.createDocument("deployment-log-" + deployment.getUuid(), "txt",
            (String.join("\n", log) + "\n").getBytes(StandardCharsets.UTF_8)).getId());
    }

    private DeploymentAsyncTask inspect(DeploymentAsyncTask task) {
        List<? extends Value<?>> arguments = task.getArguments();
        try {
            List<Examined> objects = new ArrayList<>(examine(documentId(arguments.get(0))));
            objects.addAll(examine(documentId(arguments.get(2))));
            ImportDetails details = details(objects);
            JSONObject value = new JSONObject()
                .put("numExpected", details.getNumExpected())
                .put("numImported", details.getNumImported())
                .put("numSkipped", details.getNumSkipped())
                .put("numFailed", details.getNumFailed())
                .put("numExpectedFromAdminPackages", details.getNumExpectedFromAdminPackages())
                .put("numImportedFromAdminPackages", details.getNumImportedFromAdminPackages())
                .put("numSkippedFromAdminPackages", details.getNumSkippedFromAdminPackages())
                .put("numFailedFromAdminPackages", details.getNumFailedFromAdminPackages())
                .put("primaryErrorResults", problems(objects, e -> e.outcome() == Outcome.FAILED))
                .put("warningResults", problems(objects, e -> e.replacedName() != null));
            String results = new JSONObject().put("value", value).toString();
            inspections.put(task.getTaskId(), results);
            return result(task, DeploymentAsyncTask.TaskStatus.COMPLETED, results);
        } catch (IOException e) {
            return result(task, DeploymentAsyncTask.TaskStatus.FAILED, new JSONObject()
                .put("failureType", ImportFacadeException.ImportFailure.UNREADABLE_PACKAGE.getKey())
                .put("error", "The package cannot be read: " + e.getMessage())
                .toString());
        }
    }

    private static JSONArray problems(List<Examined> objects, Predicate<Examined> isProblem) {
        JSONArray problems = new JSONArray();
        objects.stream().filter(isProblem).forEach(e -> problems.put(new JSONObject()
            .put("name", e.name())
            .put("uuid", e.entry().uuid())
            .put("details", e.detail())));
        return problems;
    }

    private static ImportDetails details(List<Examined> objects) {
        List<Examined> adminSettings = objects.stream().filter(Examined::isAdminSetting).toList();
        return new ImportDetails(objects.size(), count(objects, Outcome.IMPORTED) + count(objects, Outcome.SKIPPED),
            count(objects, Outcome.SKIPPED), count(objects, Outcome.FAILED),
            adminSettings.size(), count(adminSettings, Outcome.IMPORTED) + count(adminSettings, Outcome.SKIPPED),
            count(adminSettings, Outcome.SKIPPED), count(adminSettings, Outcome.FAILED));
    }

    private static int count(List<Examined> objects, Outcome outcome) {
        return (int) objects.stream().filter(e -> e.outcome() == outcome).count();
    }

    private List<Examined> examine(Long documentId) throws IOException {
        if (documentId == null) {
            return List.of();
        }
        Document document = resolve(documentId);
        if (document == null) {
            throw new IOException("There is no document " + documentId);
        }
        List<Examined> examined = new ArrayList<>();
        for (IxPackageAccessor.PackageEntry entry : IxPackageAccessor.INSTANCE.readEntries(document.getContent())) {
            String path = entry.type() + "/" + entry.uuid() + ".xml";
            String name;
            try {
                name = objectName(entry.content());
            } catch (Exception e) {
                examined.add(new Examined(entry, path, Outcome.FAILED, null, "The XML is not well formed: " + e.getMessage()));
                continue;
            }
            ObjectStore.StoredObject stored = objectStore.get(entry.uuid());
            if (stored != null && Arrays.equals(stored.content(), entry.content())) {
                examined.add(new Examined(entry, name, Outcome.SKIPPED, null, null));
            } else {
                String replacedName = stored == null ? null : stored.name();
                examined.add(new Examined(entry, name, Outcome.IMPORTED, replacedName,
                    stored == null ? null : "Replaces the " + stored.type() + " " + stored.name() + " on this environment"));
            }
        }
        return examined;
    }

    private static String objectName(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement().getAttribute("name");
    }

    private Document resolve(Long documentId) {
        return securityEscalator.runAsAdmin(() -> deploymentManager.getDeploymentDocumentManager().resolveDocument(documentId));
    }

    private static Long documentId(Value<?> value) {
        return value == null || value.isNull() ? null : ((Number) value.getValue()).longValue();
    }

    static DeploymentAsyncTask result(DeploymentAsyncTask task, DeploymentAsyncTask.TaskStatus status, String jsonResults) {
        return new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
            .withTaskType(task.getTaskType())
            .withTaskId(task.getTaskId())
            .withIssuedTime(task.getIssuedTime())
            .withTaskStatus(status)
            .withJsonResults(jsonResults)
            .build();
    }
}
