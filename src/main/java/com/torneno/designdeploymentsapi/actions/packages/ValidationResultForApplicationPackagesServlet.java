/*
 * Permission result for the application packages endpoint, recording whether the caller passed
 * and, when not, whether they were a service account. Both failure kinds answer 404 and differ
 * only in error code. Equality, hashing and the string form all cover both flags.
 */
package com.torneno.designdeploymentsapi.actions.packages;

import com.torneno.designdeploymentsapi.DeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResult;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Objects;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ValidationResultForApplicationPackagesServlet implements ValidationResult {

  private final boolean wasValidUser;

  private final boolean wasCurrentUserAServiceAccount;

  private ValidationResultForApplicationPackagesServlet(final boolean wasValidUser,
                                                        final boolean wasCurrentUserAServiceAccount){
    this.wasValidUser = wasValidUser;
    this.wasCurrentUserAServiceAccount = wasCurrentUserAServiceAccount;
  }
  /**
   * Valid results always have the service-account flag false, so all valid instances are equal to
   * each other.
   */
  public static ValidationResultForApplicationPackagesServlet createForValidUser(){
    return new ValidationResultForApplicationPackagesServlet(true, false);
  }

  /**
   * The flag only affects which error code updateHttpResponseWithErrorInformation writes.
   */
  public static ValidationResultForApplicationPackagesServlet createForInvalidUser(final boolean wasCurrentUserAServiceAccount){
    return new ValidationResultForApplicationPackagesServlet(false, wasCurrentUserAServiceAccount);
  }

  @Override
  public boolean wasValid() {
    return this.wasValidUser;
  }

  @Override
  public void updateHttpResponseWithErrorInformation(DeploymentServletAction deploymentServletAction,
                                                     HttpServletRequest request, HttpServletResponse response) {
    // Service accounts get the plain invalid-UUID code and regular accounts get the
    // regular-account variant. Called on a valid result, this would choose the regular-account
    // code, since the flag is false. The error arguments are an array holding a single null.
    deploymentServletAction.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_NOT_FOUND,
        this.wasCurrentUserAServiceAccount ?
            ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID :
            ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID_FOR_REGULAR_ACCOUNT, new Object[] {null});
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares exact runtime classes, then both flags.
    if (o == null || getClass() != o.getClass()) return false;
    ValidationResultForApplicationPackagesServlet that = (ValidationResultForApplicationPackagesServlet) o;
    return wasValidUser == that.wasValidUser && wasCurrentUserAServiceAccount == that.wasCurrentUserAServiceAccount;
  }

  @Override
  public int hashCode() {
    // Hashes the same two flags equals compares, so equal results hash alike.
    return Objects.hash(wasValidUser, wasCurrentUserAServiceAccount);
  }

  @Override
  public String toString() {
    // Produces, for example, ValidationResultForApplicationPackagesServlet[wasValidUser=false,
    // wasCurrentUserAServiceAccount=true].
    return new StringJoiner(", ", ValidationResultForApplicationPackagesServlet.class.getSimpleName() + "[", "]")
        .add("wasValidUser=" + wasValidUser)
        .add("wasCurrentUserAServiceAccount=" + wasCurrentUserAServiceAccount)
        .toString();
  }
}
