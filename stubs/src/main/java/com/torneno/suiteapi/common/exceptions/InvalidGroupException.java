/* Stand-in for the host's InvalidGroupException. */
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends AppianException {
    public InvalidGroupException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
