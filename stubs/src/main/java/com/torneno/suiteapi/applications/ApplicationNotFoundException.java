/* Stand-in for the host's ApplicationNotFoundException. */
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ApplicationNotFoundException extends AppianException {
    public ApplicationNotFoundException(String uuid) {
        super(ErrorCode.APPLICATION_NOT_FOUND, uuid);
    }
}
