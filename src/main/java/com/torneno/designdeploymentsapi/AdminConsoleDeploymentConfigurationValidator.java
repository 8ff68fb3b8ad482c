package com.torneno.designdeploymentsapi;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;

/**
 * This validates checks against the External Deployment configuration settings to validate
 * admin console settings from a single place.
 */
public class AdminConsoleDeploymentConfigurationValidator {
  /**
   * Holds no state of its own beyond its two collaborators; every answer is read from them when
   * asked.
   */
  private final SecurityContextProvider securityContextProvider;
  private final DesignDeploymentConfiguration designDeploymentConfiguration;

  public AdminConsoleDeploymentConfigurationValidator(SecurityContextProvider securityContextProvider,
      DesignDeploymentConfiguration designDeploymentConfiguration) {
    this.securityContextProvider = securityContextProvider;
    this.designDeploymentConfiguration = designDeploymentConfiguration;
  }

  /**
   * Validates whether the current user is the authenticate as user.
   * @return the validation results on the authenticate as setting.
   */
  public ValidationResultForAuthenticateAsSetting validateCurrentUserIsAuthenticateAsUser() {
    // The security context is fetched on each call rather than kept, so the check applies to
    // whoever is calling now.
    SecurityContext securityContext = securityContextProvider.get();
    String currentUserUuid = securityContext.getUserUuid();
    String authenticateAsUserUuid = designDeploymentConfiguration.getAuthenticateAsUserUuid();
    // The comparison is exact and case-sensitive; currentUserUuid must be non-null, while a null
    // configured UUID simply yields false.
    boolean isAuthenticateAsUser = currentUserUuid.equals(authenticateAsUserUuid);
    return new ValidationResultForAuthenticateAsSetting(isAuthenticateAsUser);
  }

  /**
   * Indicates whether incoming external deployments are supported.
   * @return True if incoming external deployments are supported, false otherwise.
   */
  public boolean doesAllowIncomingExternalDeployments() {
    return designDeploymentConfiguration.isAllowIncomingExternalDeployments();
  }

  /**
   * Indicates whether outgoing external deployments are supported.
   * @return True if outgoing external deployments are supported, false otherwise.
   */
  public boolean doesAllowOutgoingExternalDeployments() {
    return designDeploymentConfiguration.isAllowOutgoingExternalDeployments();
  }

  /**
   * Indicates whether deploying Admin Console settings are allowed.
   * @return True if deploying admin console settings are allowed, false otherwise.
   */
  public boolean doesAllowAdminConsoleSettings() {
    return designDeploymentConfiguration.isAllowAdminConsoleSettings();
  }

  /**
   * Indicates whether package SQL script execution is supported.
   * @return True if package SQL script execution is supported, false otherwise.
   */
  public boolean doesAllowDbScripts() {
    return designDeploymentConfiguration.shouldExecuteDatabaseScripts();
  }

  /**
   * Indicates whether applications that include plugins can be deployed using this endpoint.
   * @return True if the feature is enabled, false otherwise.
   */
  public boolean doesAllowPlugins() {
    return designDeploymentConfiguration.shouldAllowPluginDeployments();
  }
}
