/*
 * Builds, once at construction, an enum-keyed map from each supported single action's type to that
 * action, then answers type lookups from that map. Every gateway reports POST as its only
 * supported HTTP method.
 */
package com.torneno.designdeploymentsapi;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpMethod;

/**
 * A POST-only deployment action that keeps the supported {@link SingleDeploymentServletAction}s, looked up by their
 * {@link DeploymentActionType}.
 */
public abstract class AbstractDeploymentGateway implements DeploymentServletAction {
  /**
   * A single shared one-element set holding "POST", so every subclass returns the same set from
   * getSupportedMethods.
   */
  public static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.POST.name());
  private final Map<DeploymentActionType, SingleDeploymentServletAction> supportedDeploymentActionMap;

  protected AbstractDeploymentGateway(Set<SingleDeploymentServletAction> supportedDeploymentActions) {
    Map<DeploymentActionType, SingleDeploymentServletAction> deploymentActionMap = new EnumMap<>(DeploymentActionType.class);
    for(SingleDeploymentServletAction deploymentAction : supportedDeploymentActions) {
      // If two actions report the same type, the one iterated later replaces the earlier, so only
      // one action is kept per type.
      deploymentActionMap.put(deploymentAction.getDeploymentActionType(), deploymentAction);
    }

    supportedDeploymentActionMap = deploymentActionMap;
  }

  public final SingleDeploymentServletAction getSupportedActionByType(final DeploymentActionType deploymentActionType) {
    // Returns null for a type that no supplied action registered.
    return supportedDeploymentActionMap.get(deploymentActionType);
  }

  @Override
  public Set<String> getSupportedMethods() {
    return ACTION_METHODS;
  }
}
