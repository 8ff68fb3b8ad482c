/* Stand-in for the host's AppianException: an error with an ErrorCode and its message arguments. */
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class AppianException extends Exception {
    private final ErrorCode errorCode;
    private final Object[] errorCodeArguments;

    public AppianException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), cause);
        this.errorCode = errorCode;
        this.errorCodeArguments = new Object[0];
    }

    public AppianException(ErrorCode errorCode, Object... errorCodeArguments) {
        super(errorCode.getMessage(new LocaleFormatter(Locale.ENGLISH), errorCodeArguments));
        this.errorCode = errorCode;
        this.errorCodeArguments = errorCodeArguments;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getErrorCodeArguments() {
        return errorCodeArguments;
    }
}
