/*
 * Version-1 query action that splits a deployment's import counts into two JSON groups: ordinary
 * objects and admin settings. Both groups are read from the same ImportDetails. Objects take each
 * total minus its admin-package part, and admin settings take that part alone, so the two groups
 * add up to the totals.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v1;

import com.torneno.applications.ImportDetails;
import com.torneno.designdeployments.icf.RemoveSensitiveValuesFromIcf;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.actions.deployments.AbstractQueryDeploymentServletAction;
import com.torneno.features.FeatureToggleClient;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.security.auth.SecurityEscalator;

public class QueryDeploymentServletActionV1 extends AbstractQueryDeploymentServletAction {
  public QueryDeploymentServletActionV1(final DeploymentManager deploymentManager, final FeatureToggleClient featureToggleClient,
      final AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator, RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf, final SecurityEscalator securityEscalator) {
    super(
        deploymentManager, DeploymentServletVersionV1.getDeploymentServletVersion(), featureToggleClient, adminConsoleDeploymentConfigurationValidator, removeSensitiveValuesFromIcf, securityEscalator);
  }

  @Override
  protected JSONObject getObjectsJson(ImportDetails importDetails) {

    // Without import details, both groups report four zeros instead of failing.
    if (importDetails == null) {
      return getJson(0, 0, 0, 0);
    }

    // Subtracts the admin-package share from each total, passed in the order expected, imported,
    // skipped, failed. For example, 10 expected with 3 from admin packages gives 7 here and 3 in
    // the admin settings group.
    return getJson(importDetails.getNumExpected() - importDetails.getNumExpectedFromAdminPackages(),
        importDetails.getNumImported() - importDetails.getNumImportedFromAdminPackages(),
        importDetails.getNumSkipped() - importDetails.getNumSkippedFromAdminPackages(),
        importDetails.getNumFailed() - importDetails.getNumFailedFromAdminPackages());
  }

  @Override
  protected JSONObject getAdminSettingsJson(ImportDetails importDetails) {

    if (importDetails == null) {
      return getJson(0, 0, 0, 0);
    }

    return getJson(importDetails.getNumExpectedFromAdminPackages(),
        importDetails.getNumImportedFromAdminPackages(),
        importDetails.getNumSkippedFromAdminPackages(),
        importDetails.getNumFailedFromAdminPackages());
  }

  @Override
  public boolean isServletActionDeprecated() {
    // Always true here, marking the version-1 query action deprecated.
    return true;
  }

}
