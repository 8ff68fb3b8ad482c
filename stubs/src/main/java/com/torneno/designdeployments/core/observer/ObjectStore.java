/*
 * Stand-in for the host's design objects: uuid to type, name and XML bytes. Filled at start from the host data's
 * applications (each application and its objects) and by imports.
 */
package com.torneno.designdeployments.core.observer;

import com.torneno.ix.Type;
import com.torneno.standin.Host;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;

public class ObjectStore {
    public record StoredObject(String uuid, String type, String name, byte[] content) {
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    public ObjectStore() {
        for (Host.Application application : Host.current().applications) {
            putNew(application.uuid, Type.APPLICATION, application.name);
            application.objects.forEach(o -> putNew(o.uuid, o.type, o.name));
        }
    }

    private void putNew(String uuid, String type, String name) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + type + " uuid=\"" + uuid + "\" name=\""
            + StringEscapeUtils.escapeXml(name) + "\"/>\n";
        put(new StoredObject(uuid, type, name, xml.getBytes(StandardCharsets.UTF_8)));
    }

    public StoredObject get(String uuid) {
        return objects.get(uuid);
    }

    public void put(StoredObject object) {
        objects.put(object.uuid(), object);
    }
}
