/*
 * Stand-in for the host's export engine (EXTERNAL_EXPORT): builds the package zip of a package's objects, or of
 * applications and their objects, from the object store; for a package also its database scripts, its customization
 * file with a template of it, and a plugins zip; and stores the outgoing deployment.
 */
package com.torneno.designdeployments.core.observer;

import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.icf.RemoveSensitiveValuesFromIcf;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.object.action.export.EmptyDeploymentDuringExportException;
import com.torneno.object.action.export.InvalidUuidDuringExportException;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.standin.Host;
import com.torneno.suiteapi.knowledge.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class ExportEngine implements AsyncTaskObserver {
    private final DeploymentManager deploymentManager;
    private final ObjectStore objectStore;
    private final PackageService packageService;

    public ExportEngine(DeploymentManager deploymentManager, ObjectStore objectStore, PackageService packageService) {
        this.deploymentManager = deploymentManager;
        this.objectStore = objectStore;
        this.packageService = packageService;
    }

    @Override
    public boolean update(DeploymentAsyncTask task, TaskResultConsumer<Object> consumer) {
        if (task.getTaskType() != DeploymentAsyncTask.TaskType.EXTERNAL_EXPORT) {
            return false;
        }
        consumer.accept(export(task));
        return true;
    }

    private DeploymentAsyncTask export(DeploymentAsyncTask task) {
        List<? extends Value<?>> arguments = task.getArguments();
        String packageUuid = (String) arguments.get(0).getValue();
        String[] applicationUuids = (String[]) arguments.get(1).getValue();
        Package pkg = null;
        List<Host.Application> applications;
        List<String> objectUuids = new ArrayList<>();
        if (packageUuid != null) {
            pkg = packageService.getByUuid(packageUuid);
            if (pkg == null) {
                throw new InvalidUuidDuringExportException(InvalidUuidDuringExportException.UuidKind.PACKAGE, List.of(packageUuid));
            }
            if (pkg.getData().objectUuids.isEmpty()) {
                throw new EmptyDeploymentDuringExportException(packageUuid);
            }
            objectUuids.addAll(pkg.getData().objectUuids);
            applications = Host.current().application(pkg.getData().applicationUuid).stream().toList();
        } else {
            List<String> unknown = Arrays.stream(applicationUuids).filter(u -> Host.current().application(u).isEmpty()).toList();
            if (!unknown.isEmpty()) {
                throw new InvalidUuidDuringExportException(InvalidUuidDuringExportException.UuidKind.APPLICATION, unknown);
            }
            applications = Arrays.stream(applicationUuids).map(u -> Host.current().application(u).orElseThrow()).toList();
            applications.forEach(a -> {
                objectUuids.add(a.uuid);
                a.objects.forEach(o -> objectUuids.add(o.uuid));
            });
        }
        String name = arguments.get(2).isNull()
            ? pkg != null ? pkg.getData().name : applications.stream().map(a -> a.name).collect(Collectors.joining(", "))
            : (String) arguments.get(2).getValue();
        try {
            return exportObjects(task, name, (String) arguments.get(3).getValue(), pkg, applications, objectUuids);
        } catch (IOException e) {
            return ImportEngine.result(task, DeploymentAsyncTask.TaskStatus.FAILED,
                new JSONObject().put("success", false).put("error", e.getMessage()).toString());
        }
    }

    private DeploymentAsyncTask exportObjects(DeploymentAsyncTask task, String name, String description, Package pkg,
                                              List<Host.Application> applications, List<String> objectUuids) throws IOException {
        DeploymentDocumentManager documents = deploymentManager.getDeploymentDocumentManager();
        String uuid = UUID.randomUUID().toString();
        List<String> log = new ArrayList<>();
        log.add("Export " + name + " (" + uuid + ") from " + documents.getLocalEnvironmentName());
        List<ObjectStore.StoredObject> objects = objectUuids.stream().map(objectStore::get).filter(Objects::nonNull).toList();
        objects.forEach(o -> log.add("Object " + o.name() + " (" + o.type() + " " + o.uuid() + "): EXPORTED"));
        Deployment.DeploymentBuilder builder = new Deployment.DeploymentBuilder()
            .setUuid(uuid)
            .setName(name)
            .setDescription(description)
            .setType(Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM)
            .setVersionId(deploymentManager.getCurrentDeploymentVersionId())
            .setRemoteEnvId(Deployment.EXTERNAL_SYSTEM_ID)
            .setAuditUuid(uuid)
            .setRequesterUuid(SecurityContextProvider.current().getUserUuid())
            .setPatchFileDoc(documents.createDocument(name, "zip", zip(objects.stream().collect(Collectors.toMap(
                o -> o.type() + "/" + o.uuid() + ".xml", ObjectStore.StoredObject::content)))).getId());
        Document icf = null;
        if (pkg != null) {
            Host.PackageData data = pkg.getData();
            Set<DeploymentDbScript> dbScripts = new HashSet<>();
            for (int i = 0; i < data.dbScripts.size(); i++) {
                Host.DbScript script = data.dbScripts.get(i);
                dbScripts.add(new DeploymentDbScript.DeploymentDbScriptBuilder()
                    .setDataSourceUuid(data.dataSourceUuid)
                    .setOrderId((long) i + 1)
                    .setDocumentId(documents.createDocumentFromByteArray(script.fileName, script.sql.getBytes(StandardCharsets.UTF_8), false))
                    .build());
                log.add("Database script " + (i + 1) + " " + script.fileName + ": EXPORTED");
            }
            builder.setDeploymentDbScripts(dbScripts);
            if (pkg.getIcfDocumentId() != null) {
                Document packageIcf = documents.resolveDocument(pkg.getIcfDocumentId());
                icf = documents.createDocument(packageIcf.getName(), packageIcf.getExtension(), packageIcf.getContent());
                builder.setEnvConfigFileDoc(icf.getId());
                log.add("Customization file " + icf.getDisplayName() + ": EXPORTED");
            }
            if (!data.plugins.isEmpty()) {
                builder.setPluginJarsDocId(documents.createDocument(name + "-plugins", "zip", zip(data.plugins.stream().collect(
                    Collectors.toMap(p -> p.key + "-" + p.version + ".jar", ExportEngine::pluginJar)))).getId());
                data.plugins.forEach(p -> log.add("Plugin " + p.key + " " + p.version + ": EXPORTED"));
            }
        }
        Deployment deployment = builder.build();
        if (icf != null) {
            deployment.setIcfTemplateRefId(documents.createDocument(icf.getName() + "-template", icf.getExtension(),
                RemoveSensitiveValuesFromIcf.emptyValues(icf.getContent(), key -> true)).getId());
        }
        deployment.setApps(applications.stream().map(a -> new DeploymentHistoryView.App(a.uuid, a.name)).toList());
        deployment.setStatus(Deployment.Status.COMPLETED);
        log.add("Status: " + deployment.getStatus());
        deployment.setDeploymentLogDocId(documents.createDocument("deployment-log-" + uuid, "txt",
            (String.join("\n", log) + "\n").getBytes(StandardCharsets.UTF_8)).getId());
        deploymentManager.getDeploymentService().save(deployment);
        return ImportEngine.result(task, DeploymentAsyncTask.TaskStatus.COMPLETED,
            new JSONObject().put("success", true).put("deploymentUuid", uuid).toString());
    }

    private static byte[] pluginJar(Host.Plugin plugin) {
        String xml = "<appian-plugin name=\"" + StringEscapeUtils.escapeXml(plugin.name) + "\" key=\""
            + StringEscapeUtils.escapeXml(plugin.key) + "\">\n  <plugin-info>\n    <version>"
            + StringEscapeUtils.escapeXml(plugin.version) + "</version>\n  </plugin-info>\n</appian-plugin>\n";
        try {
            return zip(Map.of("appian-plugin.xml", xml.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
