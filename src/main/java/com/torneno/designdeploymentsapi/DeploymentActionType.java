/*
 * Lists the four deployment action kinds, each paired with a lowercase name that getActionName
 * returns.
 */
package com.torneno.designdeploymentsapi;

public enum DeploymentActionType {
  IMPORT("import"),
  INSPECT("inspect"),
  EXPORT("export"),
  QUERY_DEPLOYMENT("query");

  private final String actionName;

  DeploymentActionType(final String name) {
    actionName = name;
  }

  public String getActionName() {
    return actionName;
  }
}
