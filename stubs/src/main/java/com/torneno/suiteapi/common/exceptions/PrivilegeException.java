/* Stand-in for the host's PrivilegeException. */
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends AppianException {
    public PrivilegeException(Object... args) {
        super(ErrorCode.PRIVILEGE_DENIED, args);
    }
}
