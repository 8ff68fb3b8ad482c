/* Stand-in for the host's AppianRuntimeException: an unchecked wrapper of an AppianException. */
package com.torneno.suiteapi.common.exceptions;

public class AppianRuntimeException extends RuntimeException {
    private final AppianException appianException;

    public AppianRuntimeException(AppianException appianException) {
        super(appianException.getMessage(), appianException);
        this.appianException = appianException;
    }

    public AppianException toAppianException() {
        return appianException;
    }
}
