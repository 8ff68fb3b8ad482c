/*
 * Derives, from a version number and a local path, a base URL of the form /v{n}/{path}/ and a
 * regex compiled from that URL. Equality and hashing use only the version and the URL, not the
 * pattern.
 */
package com.torneno.designdeploymentsapi;

import java.util.Objects;
import java.util.regex.Pattern;

public abstract class AbstractDeploymentServletVersion {
  private final int deploymentsVersion;
  private final Pattern deploymentBasePattern;
  private final String deploymentBaseUrl;

  protected AbstractDeploymentServletVersion(final int deploymentsVersion, final String localPath) {
    this.deploymentsVersion = deploymentsVersion;
    // For example, version 2 with path "deployments" gives "/v2/deployments/".
    this.deploymentBaseUrl = "/v" + deploymentsVersion + '/' + localPath + '/';
    // Anchoring with ^ and $ makes the pattern match only the exact base URL. The local path is
    // not quoted, so any regex metacharacters in it keep their special meaning.
    this.deploymentBasePattern = Pattern.compile('^' + deploymentBaseUrl + '$');
  }

  public final int getDeploymentsVersion() {
    return deploymentsVersion;
  }

  public final Pattern getDeploymentBasePattern() {
    return deploymentBasePattern;
  }

  public final String getDeploymentBaseUrl() {
    return deploymentBaseUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes rather than using instanceof keeps instances of two different subclasses
    // unequal, even when their values match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final AbstractDeploymentServletVersion that = (AbstractDeploymentServletVersion)o;
    return deploymentsVersion == that.deploymentsVersion && Objects.equals(deploymentBaseUrl, that.deploymentBaseUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(deploymentsVersion, deploymentBaseUrl);
  }
}
