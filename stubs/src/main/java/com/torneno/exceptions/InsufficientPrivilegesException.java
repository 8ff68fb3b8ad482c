/* Stand-in for the host's InsufficientPrivilegesException. */
package com.torneno.exceptions;

public class InsufficientPrivilegesException extends RuntimeException {
    public InsufficientPrivilegesException(String message) {
        super(message);
    }
}
