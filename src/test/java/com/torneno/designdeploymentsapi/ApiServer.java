/*
 * Starts the web application from its webapp directory in an embedded Jetty server on a free
 * loopback port. Before startup it writes the bundled host data, after a caller's change, to a
 * temp file and publishes that path through a system property. Tests then send requests through
 * one shared HttpClient, relative to base or to absolute URLs the API returns, and read status,
 * headers and raw bytes back as a Response. Because the host data path is a JVM-wide property,
 * close puts back the path in force when the instance was built and calls Host.load. The class
 * also builds multipart and form bodies, zips and minimal design-object XML.
 */
package com.torneno.designdeploymentsapi;

import com.torneno.standin.Host;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/**
 * The web application as web.xml wires it (host stand-in, Spring context, filters, servlet), served by Jetty on a
 * free loopback port, with the default host data or a changed copy of it; and the HTTP calls the tests make.
 */
final class ApiServer implements AutoCloseable {
    /**
     * API keys sent in the key header. Each key's rights come from the host data: the tests expect
     * the first to deploy, the designer only to query, and the last two to be refused.
     */
    static final String SERVICE_ACCOUNT = "svc-deployer-key";
    static final String DESIGNER = "designer-key";
    static final String BUSINESS_USER = "business-user-key";
    static final String OTHER_SERVICE_ACCOUNT = "svc-reporting-key";

    /**
     * Static, so every server instance and test class shares one client; it holds no per-server
     * state because each request carries its full URL.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private final Server server;
    /**
     * Field initializers run before the constructor body, so this captures the property before the
     * constructor overwrites it with this server's temp file.
     */
    private final String previousHostFile = System.getProperty(Host.HOST_DATA_PROPERTY);
    /**
     * Prefix ending in the deployment-management path, with the port Jetty actually bound. request
     * appends relative paths to it, and tests build expected URLs from it.
     */
    final String base;

    /**
     * The body stays as raw bytes so binary downloads can be compared exactly. text and json
     * decode it as UTF-8 on each call, and header gives null when the header is absent.
     */
    record Response(int status, HttpHeaders headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            return new JSONObject(text());
        }

        String header(String name) {
            return headers.firstValue(name).orElse(null);
        }
    }

    /** A multipart part: a form field when fileName is null, else a file. */
    record Part(String name, String fileName, byte[] content) {
        static Part field(String name, String value) {
            return new Part(name, null, value.getBytes(StandardCharsets.UTF_8));
        }

        static Part file(String fileName, byte[] content) {
            // The file name doubles as the form field name, so the part name matches the file name
            // the json field refers to.
            return new Part(fileName, fileName, content);
        }

        static Part file(String fileName, String content) {
            return file(fileName, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private ApiServer(Consumer<ObjectNode> hostDataChange) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode hostData;
        try (InputStream in = Host.class.getResourceAsStream("/host.json")) {
            // The cast requires the resource's top level to be a JSON object; the settings and
            // featureToggles helpers also need those keys to hold objects.
            hostData = (ObjectNode) mapper.readTree(in);
        }
        // The change is applied before the data is written, so the webapp sees it from its first
        // load.
        hostDataChange.accept(hostData);
        Path hostFile = Files.createTempFile("host", ".json");
        mapper.writeValue(hostFile.toFile(), hostData);
        // This must happen before server.start, because the webapp reads the host data while it
        // starts.
        System.setProperty(Host.HOST_DATA_PROPERTY, hostFile.toString());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port; getLocalPort below reads the port actually bound,
        // which is only known after start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/suite");
        // Parent-first class loading makes the webapp load classes, Host included, from the test
        // class path before its own.
        webApp.setParentLoaderPriority(true);
        // A startup failure then makes start throw instead of leaving an unavailable context, so a
        // broken setup fails the test at once.
        webApp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webApp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/suite/deployment-management";
    }

    static ApiServer start() throws Exception {
        return new ApiServer(hostData -> { });
    }

    /** Starts with one host setting changed. */
    static ApiServer withSetting(String setting, Object value) throws Exception {
        // putPOJO accepts any value, so the same helper sets booleans such as false and numbers
        // such as 0.
        return new ApiServer(hostData -> ((ObjectNode) hostData.get("settings")).putPOJO(setting, value));
    }

    static ApiServer withFeatureToggle(String toggle, boolean value) throws Exception {
        return new ApiServer(hostData -> ((ObjectNode) hostData.get("featureToggles")).put(toggle, value));
    }

    /** Stops the server, and gives the host data back to a server started before this one. */
    @Override
    public void close() throws Exception {
        // The server stops before the property is restored, so no request is served with another
        // server's host data.
        server.stop();
        if (previousHostFile == null) {
            System.clearProperty(Host.HOST_DATA_PROPERTY);
        } else {
            System.setProperty(Host.HOST_DATA_PROPERTY, previousHostFile);
        }
        // Host.load runs after the property has been restored or cleared.
        Host.load();
    }

    Response get(String urlOrPath, String apiKey) throws Exception {
        return send(request(urlOrPath, apiKey).GET());
    }

    /**
     * headers holds name and value pairs in turn, as HttpRequest.Builder.headers requires. The
     * length check keeps an empty array from being passed to it.
     */
    Response post(String path, String apiKey, String contentType, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder request = request(path, apiKey).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // A null content type sends no Content-Type header.
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return send(request);
    }

    Response multipart(String path, String apiKey, Part... parts) throws Exception {
        return multipart(path, apiKey, new String[0], parts);
    }

    Response multipart(String path, String apiKey, String[] headers, Part... parts) throws Exception {
        // The boundary is fixed, so no part's bytes may contain it.
        String boundary = "----api-test-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Part part : parts) {
            // Field parts get only a name; file parts also get a filename and an octet-stream
            // type. For example, field("json", "{}") writes the delimiter, a Content-Disposition
            // with name="json", a blank line, {} and CRLF.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name() + "\""
                + (part.fileName() == null ? "" : "; filename=\"" + part.fileName() + "\"\r\nContent-Type: application/octet-stream")
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(part.content());
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter, with the trailing two dashes, ends the body after the last part;
        // with no parts the body is only this line.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post(path, apiKey, "multipart/form-data; boundary=" + boundary, body.toByteArray(), headers);
    }

    Response form(String path, String apiKey, String field, String value) throws Exception {
        // Only the value is URL-encoded, so the field name must already be form-safe.
        return post(path, apiKey, "application/x-www-form-urlencoded",
            (field + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    private HttpRequest.Builder request(String urlOrPath, String apiKey) {
        // Absolute URLs, such as the status URLs the API returns, are used as they are; anything
        // else is appended to base. Any text starting with "http" counts as absolute.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(urlOrPath.startsWith("http") ? urlOrPath : base + urlOrPath));
        return apiKey == null ? request : request.header("Appian-API-Key", apiKey);
    }

    private static Response send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // The whole body is read into memory, which fits the small zips and workbooks these tests
        // fetch.
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new Response(response.statusCode(), response.headers(), response.body());
    }

    /** A zip of the given entries, in their order. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are written in the map's iteration order: a LinkedHashMap keeps insertion
            // order, while Map.of fixes no order.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The XML of a design object, as a package zip holds it. */
    static byte[] object(String type, String uuid, String name) {
        // uuid, name and type are inserted unescaped, so they must not contain quotes or angle
        // brackets.
        return ("<" + type + " uuid=\"" + uuid + "\" name=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8);
    }
}
