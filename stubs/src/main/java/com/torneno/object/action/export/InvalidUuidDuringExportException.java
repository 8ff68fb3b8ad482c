/* Stand-in for the host's export error for uuids that name nothing. */
package com.torneno.object.action.export;

import java.util.List;

public class InvalidUuidDuringExportException extends RuntimeException {
    public enum UuidKind {
        PACKAGE,
        APPLICATION
    }

    private final UuidKind uuidKind;
    private final List<String> invalidUuids;

    public InvalidUuidDuringExportException(UuidKind uuidKind, List<String> invalidUuids) {
        super("Unknown " + uuidKind + " uuids: " + invalidUuids);
        this.uuidKind = uuidKind;
        this.invalidUuids = invalidUuids;
    }

    public UuidKind getUuidKind() {
        return uuidKind;
    }

    public List<String> getInvalidUuids() {
        return invalidUuids;
    }
}
