/*
 * Routes version-2 deployment requests to one registered single action, chosen by a request header
 * and defaulting to import when the header is blank. Validation and execution each resolve the
 * action the same way and delegate to it. When no action matches, validation answers 400 and
 * execution answers 500. Any exception from the delegated action becomes an error response.
 */
package com.torneno.designdeploymentsapi.actions.deployments.v2;

import com.torneno.designdeploymentsapi.AbstractDeploymentGateway;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.DeploymentActionType;
import com.torneno.designdeploymentsapi.DeploymentServletAction;
import com.torneno.designdeploymentsapi.SingleDeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResult;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;

public class DeploymentGatewayV2 extends AbstractDeploymentGateway {

  /**
   * Only import and export can be chosen through this gateway; no other action type is reachable
   * by header.
   */
  static final Set<DeploymentActionType> ACTION_TYPES = Stream.of(DeploymentActionType.IMPORT, DeploymentActionType.EXPORT)
      .collect(Collectors.toCollection(HashSet::new));

  /**
   * Built from ACTION_TYPES at class load; Collectors.toMap would throw there if two types shared
   * an action name. Lookups match the header value exactly, so a value in a different case finds
   * nothing.
   */
  private static final Map<String, DeploymentActionType> ACTION_NAME_TO_TYPE =
      ACTION_TYPES.stream().collect(Collectors.toMap(DeploymentActionType::getActionName, Function.identity()));

  public DeploymentGatewayV2(Set<SingleDeploymentServletAction> supportedDeploymentActions) {
    super(supportedDeploymentActions);
  }
  @Override
  public ValidationResult validateUserPermissions(HttpServletRequest request, String pathToActionKey) {
    SingleDeploymentServletAction deploymentServletAction = getSingleDeploymentServletAction(request);
    // Reached for an unknown header value or a type with no registered action. The anonymous
    // result reports invalid and writes a 400 with the generic deployment error.
    if (deploymentServletAction == null) {
      return new ValidationResult() {
        @Override
        public boolean wasValid() {
          return false;
        }

        @Override
        public void updateHttpResponseWithErrorInformation(DeploymentServletAction gateway, HttpServletRequest request,
            HttpServletResponse response) {
          gateway.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_BAD_REQUEST,
              ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR);
        }
      };
    }
    return deploymentServletAction.validateUserPermissions(request, pathToActionKey);
  }

  @Override
  public void execute(HttpServletRequest request, HttpServletResponse response, String pathToActionKey,
      List<FileItem> fileItems)
      throws IOException {
    try {
      SingleDeploymentServletAction deploymentServletAction = getSingleDeploymentServletAction(request);

      // Same lookup as in validation, but this branch answers 500 instead of 400.
      if (deploymentServletAction == null) {
        updateResponseWithErrorCode(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR);
        return;
      }
      deploymentServletAction.execute(request, response, pathToActionKey, fileItems);
    } catch (Exception error) {
      updateResponseWithException(request, response, error);
    }
  }

  private SingleDeploymentServletAction getSingleDeploymentServletAction(HttpServletRequest request) {
    String actionTypeHeaderParam = request.getHeader(ParameterConstants.ACTION_TYPE_PARAM);
    // Default when the header is missing or blank, so clients that send no header get import.
    DeploymentActionType actionType = DeploymentActionType.IMPORT;
    if (StringUtils.isNotBlank(actionTypeHeaderParam)) {
      // A non-blank value that is not an exact action name leaves actionType null, and that null
      // is passed on to the lookup.
      actionType = ACTION_NAME_TO_TYPE.get(actionTypeHeaderParam);
    }

    return getSupportedActionByType(actionType);
  }

  @Override
  public AbstractDeploymentServletVersion getDeploymentServletVersion() {
    return DeploymentServletVersionV2.getDeploymentServletVersion();
  }

  @Override
  public Pattern getActionPathPattern() {
    return  getDeploymentServletVersion().getDeploymentBasePattern();
  }
}
