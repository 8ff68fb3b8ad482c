/* Stand-in for the host's AppianStorageException: a document's content cannot be read. */
package com.torneno.suiteapi.common.exceptions;

public class AppianStorageException extends AppianRuntimeException {
    public AppianStorageException(AppianException appianException) {
        super(appianException);
    }
}
