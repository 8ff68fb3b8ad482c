/* Stand-in for the host's Haul: how an imported item compares with what the environment has. */
package com.torneno.ix;

public final class Haul {
    public enum ImportChangeStatus {
        NEW,
        CHANGED,
        NOT_CHANGED
    }

    private Haul() {
    }
}
