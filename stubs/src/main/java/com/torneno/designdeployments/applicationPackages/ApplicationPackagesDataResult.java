/* Stand-in for the host's list of an application's packages. */
package com.torneno.designdeployments.applicationPackages;

import java.util.List;

public class ApplicationPackagesDataResult {
    private final List<PackageDataResult> packageDataResults;

    public ApplicationPackagesDataResult(List<PackageDataResult> packageDataResults) {
        this.packageDataResults = packageDataResults;
    }

    public List<PackageDataResult> getPackageDataResults() {
        return packageDataResults;
    }
}
