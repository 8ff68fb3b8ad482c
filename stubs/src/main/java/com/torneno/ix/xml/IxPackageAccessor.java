/*
 * Stand-in for the host's package reader. A package zip holds one XML file per object at <type>/<uuid>.xml;
 * other entries are not objects. A file that is not a zip cannot be read.
 */
package com.torneno.ix.xml;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public enum IxPackageAccessor {
    INSTANCE;

    private static final Pattern OBJECT_ENTRY = Pattern.compile("^([^/]+)/([^/]+)\\.xml$");

    public record PackageEntry(String type, String uuid, byte[] content) {
    }

    public GlobalIdMap getGlobalIdMap(File file) {
        try {
            GlobalIdMap globalIdMap = new GlobalIdMap();
            readEntries(Files.readAllBytes(file.toPath())).forEach(e -> globalIdMap.add(Type.forName(e.type()), e.uuid()));
            return globalIdMap;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<PackageEntry> readEntries(byte[] zip) throws IOException {
        if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
            throw new ZipException("Not a zip file");
        }
        List<PackageEntry> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Matcher matcher = OBJECT_ENTRY.matcher(entry.getName());
                if (!entry.isDirectory() && matcher.matches()) {
                    entries.add(new PackageEntry(matcher.group(1), matcher.group(2), in.readAllBytes()));
                }
            }
        }
        return entries;
    }
}
