/* Stand-in for the host's AuthorizationException. */
package com.torneno.security.authz;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class AuthorizationException extends AppianException {
    public AuthorizationException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
