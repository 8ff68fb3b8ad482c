/* Stand-in for the host's ImportDetails: the counts of an import; the totals include the admin settings package's. */
package com.torneno.applications;

public class ImportDetails {
    private final int numExpected;
    private final int numImported;
    private final int numSkipped;
    private final int numFailed;
    private final int numExpectedFromAdminPackages;
    private final int numImportedFromAdminPackages;
    private final int numSkippedFromAdminPackages;
    private final int numFailedFromAdminPackages;

    public ImportDetails(int numExpected, int numImported, int numSkipped, int numFailed,
                         int numExpectedFromAdminPackages, int numImportedFromAdminPackages,
                         int numSkippedFromAdminPackages, int numFailedFromAdminPackages) {
        this.numExpected = numExpected;
        this.numImported = numImported;
        this.numSkipped = numSkipped;
        this.numFailed = numFailed;
        this.numExpectedFromAdminPackages = numExpectedFromAdminPackages;
        this.numImportedFromAdminPackages = numImportedFromAdminPackages;
        this.numSkippedFromAdminPackages = numSkippedFromAdminPackages;
        this.numFailedFromAdminPackages = numFailedFromAdminPackages;
    }

    public int getNumExpected() {
        return numExpected;
    }

    public int getNumImported() {
        return numImported;
    }

    public int getNumSkipped() {
        return numSkipped;
    }

    public int getNumFailed() {
        return numFailed;
    }

    public int getNumExpectedFromAdminPackages() {
        return numExpectedFromAdminPackages;
    }

    public int getNumImportedFromAdminPackages() {
        return numImportedFromAdminPackages;
    }

    public int getNumSkippedFromAdminPackages() {
        return numSkippedFromAdminPackages;
    }

    public int getNumFailedFromAdminPackages() {
        return numFailedFromAdminPackages;
    }
}
