/*
 * Serves GET requests to /v2/applications/{appUuid}/packages/ and returns the application's
 * packages as JSON, newest-modified first. validateUserPermissions accepts a caller who passes the
 * validator's authenticate-as check, or whose application lookup succeeds. execute checks the
 * packages feature toggle, then takes the UUID from the path. It builds an APPLICATION_PACKAGES
 * async task and hands it to the task agent, whose observers deliver the result through a consumer
 * into an AtomicReference. The package count is recorded as a product metric. Every request past
 * the toggle is timed, and any non-200 response increments the error counter.
 */
package com.torneno.designdeploymentsapi.actions.packages;

import com.torneno.apikey.access.MembershipCheck;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.core.expr.portable.Type;
import com.torneno.designdeployments.applicationPackages.ApplicationPackagesDataResult;
import com.torneno.designdeployments.applicationPackages.PackageDataResult;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeployments.monitoring.DeploymentApiPackagesMetricsHolderV2;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.designdeploymentsapi.AbstractDeploymentServletVersion;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.DeploymentActionMetricsCollector;
import com.torneno.designdeploymentsapi.DeploymentEndpointValidationException;
import com.torneno.designdeploymentsapi.DeploymentServletAction;
import com.torneno.designdeploymentsapi.ValidationResult;
import com.torneno.designdeploymentsapi.actions.DeploymentServletFeatureToggleSpringConfig;
import com.torneno.designdeploymentsapi.actions.deployments.v2.DeploymentServletVersionV2;
import com.torneno.designdeploymentsapi.utils.ParameterConstants;
import com.torneno.features.FeatureToggleClient;
import com.torneno.jsonrpc.JSONArray;
import com.torneno.jsonrpc.JSONObject;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import io.prometheus.client.Histogram;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.springframework.http.HttpMethod;

public class ApplicationPackagesServletActionV2 implements DeploymentServletAction, DeploymentActionMetricsCollector
{

	/**
	 * Anchored, with a required trailing slash and one non-empty, slash-free UUID segment.
	 * /v2/applications/abc/packages/ yields appUuid "abc", while /v2/applications/abc/packages
	 * does not match.
	 */
	private static final Pattern ACTION_PATH_PATTERN = Pattern.compile("^/v2/applications/(?<appUuid>[^/]+)/packages/$");

	/**
	 * Only GET is accepted.
	 */
	private static final Set<String> ACTION_METHODS = Collections.singleton(HttpMethod.GET.name());

	private final transient FeatureToggleClient featureToggleClient;

	private final transient DeploymentDocumentManager deploymentDocumentManager;
	private final transient AsyncTaskAgent asyncTaskAgent;
	private final transient ProductMetricsRecorder productMetricsRecorder;
	private final transient AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator;
	private final transient SecurityContextProvider securityContextProvider;
	private final transient SecurityEscalator securityEscalator;
	private final transient DesignDeploymentConfiguration designDeploymentConfiguration;

	private final transient ApplicationService applicationService;
	private final transient MembershipCheck membershipCheck;
	/**
	 * Static packages V2 holder shared by all instances. execute times requests on its latency
	 * histogram and bumps its error counter.
	 */
	private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiPackagesMetricsHolderV2.getInstance();

	/**
	 * Receives the size of the raw result list for each lookup that produced a result.
	 */
	static final String PACKAGE_COUNT_METRIC = "packagesApi.requested.packageCount";
	/**
	 * Recorded in handleRequest when the caller passes the authenticate-as check.
	 */
	static final String PACKAGE_AUTHENTICATE_AS_METRIC =
			"packagesApi.requested.authenticateAsServiceAccount";
	/**
	 * Recorded in handleRequest for every other caller.
	 */
	static final String PACKAGE_OTHER_ACCOUNT_METRIC = "packagesApi.requested.otherAccount";

	public ApplicationPackagesServletActionV2(FeatureToggleClient featureToggleClient, DeploymentDocumentManager deploymentDocumentManager,
			AsyncTaskAgent asyncTaskAgent,
			ProductMetricsRecorder productMetricsRecorder,
			AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator,
			SecurityContextProvider securityContextProvider, SecurityEscalator securityEscalator,
			DesignDeploymentConfiguration designDeploymentConfiguration, ApplicationService applicationService,
			MembershipCheck membershipCheck)
	{
		this.featureToggleClient = featureToggleClient;
		this.deploymentDocumentManager = deploymentDocumentManager;
		this.asyncTaskAgent = asyncTaskAgent;
		this.productMetricsRecorder = productMetricsRecorder;
		this.adminConsoleDeploymentConfigurationValidator = adminConsoleDeploymentConfigurationValidator;
		this.securityContextProvider = securityContextProvider;
		this.securityEscalator = securityEscalator;
		this.designDeploymentConfiguration = designDeploymentConfiguration;
		this.applicationService = applicationService;
		this.membershipCheck = membershipCheck;
	}

	@Override
	public Pattern getActionPathPattern()
	{
		return ACTION_PATH_PATTERN;
	}

	@Override
	public Set<String> getSupportedMethods()
	{
		return ACTION_METHODS;
	}

	@Override
	public ValidationResult validateUserPermissions(HttpServletRequest request, String pathToActionKey)

	{
		ValidationResult validationResult = null;

		// Checks run in order and stop at the first valid result. The outcome is therefore either
		// that passing result or the second check's failure, and a failure from the first check is
		// discarded. The application lookup in the second check runs only when the first check
		// fails.
		for (UserValidationCheck userCheck : new UserValidationCheck[]{this::validateWhetherCurrentUserIsTheAuthenticateAsUser,
				this::validateWhetherCurrentUserCanSeeTheApplication})
		{
			validationResult = userCheck.apply(pathToActionKey);

			if (validationResult.wasValid())
			{
				break;
			}
		}

		return validationResult;
	}

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String pathToActionKey,
			List<FileItem> fileItems)

	{
		// With the toggle off, the response is 403, with the local environment name as the error
		// argument. This returns before the timer starts, so neither latency nor errors are
		// recorded.
		if (!isPackagesEndpointEnabled())
		{
			this.updateResponseWithErrorCode(request, response, HttpServletResponse.SC_FORBIDDEN,
					ErrorCode.EXTERNAL_DEPLOYMENT_NOT_ENABLED, this.deploymentDocumentManager.getLocalEnvironmentName());
			return;
		}

		// Extracted outside the try, so an IllegalStateException from here leaves execute without
		// touching the timer or the error counter.
		final String appUuid = extractAppUuidFromUrl(pathToActionKey);
		final Histogram.Timer packagesTimer = getMetricsHolder().getLatencyHistogram().startTimer();
		try
		{
			// For the authenticate-as caller, this can throw a 404 validation exception when the
			// UUID does not resolve to a visible application.
			DeploymentAsyncTask appPackagesAsyncTask = handleRequest(appUuid);
			ApplicationPackagesDataResult applicationPackagesDataResult = getApplicationPackagesDataResult(
					appPackagesAsyncTask);

			// Recorded before sorting and JSON building, using the size of the unsorted result
			// list.
			productMetricsRecorder.recordProductMetricsDataWithMetric(PACKAGE_COUNT_METRIC,
					applicationPackagesDataResult.getPackageDataResults().size());

			JSONObject responseJson = createPackagesJsonResult(applicationPackagesDataResult);
			writeJsonToSuccessfulResponse(request, response, HttpServletResponse.SC_OK, responseJson);
		} catch (DeploymentEndpointValidationException e)
		{
			// Validation exceptions carry their own HTTP status and error code, for example 404
			// with the invalid-UUID code from handleRequest.
			updateResponseWithValidationException(request, response, e);
			return;
		} catch (Exception error)
		{
			// Any other failure, including a null result reaching size(), falls through to the
			// generic exception response.
			updateResponseWithException(request, response, error);
			return;
		} finally
		{
			// The finally block runs on every path, including the returns in both catch blocks, so
			// each request past the toggle is observed. Any final status other than exactly 200,
			// including a 404 validation response, increments the error counter.
			packagesTimer.observeDuration();
			if (HttpServletResponse.SC_OK != response.getStatus())
			{
				getMetricsHolder().getErrorCounter().inc();
			}
		}

	}

	private String extractAppUuidFromUrl(String pathToActionKey)
	{
		// Regex already verified earlier that it matches in getActionPathPattern() above.
		Matcher matcher = ACTION_PATH_PATTERN.matcher(pathToActionKey);
		// A mismatch here is reported as an illegal state, not a client error, so it surfaces as a
		// raw exception.
		if (!matcher.matches())
		{
			throw new IllegalStateException(
					"Pattern failed to match URL even though it matched earlier and let this method be called: \""
							+ pathToActionKey
							+ "\"");
		}
		return matcher.group("appUuid");
	}

	/**
	 * Records exactly one of the two caller metrics. Only for the authenticate-as caller does it
	 * verify that the UUID resolves before any task is built, throwing 404 with the invalid-UUID
	 * code if not. It then returns a REQUESTED APPLICATION_PACKAGES task with a fresh request id,
	 * the UUID as its single string argument and the current time in milliseconds.
	 */
	private DeploymentAsyncTask handleRequest(String appUuid) throws DeploymentEndpointValidationException
	{
		boolean isSpecialAuthenticateAsUser = adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser()
				.wasValid();

		if (isSpecialAuthenticateAsUser)
		{
			productMetricsRecorder.recordProductMetric(PACKAGE_AUTHENTICATE_AS_METRIC);
			if (!isAppUuidValid(appUuid))
			{
				throw new DeploymentEndpointValidationException(HttpServletResponse.SC_NOT_FOUND,
						ErrorCode.EXTERNAL_DEPLOYMENT_INVALID_APPLICATION_UUID);
			}
		} else
		{
			productMetricsRecorder.recordProductMetric(PACKAGE_OTHER_ACCOUNT_METRIC);
		}

		return new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
				.withTaskStatus(DeploymentAsyncTask.TaskStatus.REQUESTED)
				.withTaskType(DeploymentAsyncTask.TaskType.APPLICATION_PACKAGES)
				.withTaskId(DeploymentUtil.generateRequestId())
				.withArguments(Collections.singletonList(Type.STRING.valueOf(appUuid)))
				.withIssuedTime(System.currentTimeMillis()).build();
	}

	/**
	 * The consumer stores whatever result the observers deliver, and the reference is read only
	 * after notifyTaskObservers returns. If the consumer was never called by then, this returns
	 * null. A false return from the agent becomes a 500 with the generic error code.
	 */
	ApplicationPackagesDataResult getApplicationPackagesDataResult(DeploymentAsyncTask appPackagesAsyncTask)
			throws DeploymentEndpointValidationException
	{
		final AtomicReference<ApplicationPackagesDataResult> completedTaskHolder = new AtomicReference<>();

		AsyncTaskObserver.TaskResultConsumer<ApplicationPackagesDataResult> taskConsumer = completedTaskHolder::set;
		if (!asyncTaskAgent.notifyTaskObservers(appPackagesAsyncTask, taskConsumer))
		{
			throw new DeploymentEndpointValidationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorCode.EXTERNAL_DEPLOYMENT_GENERIC_ERROR);
		}

		return completedTaskHolder.get();
	}

	JSONObject createPackagesJsonResult(ApplicationPackagesDataResult applicationPackagesDataResult)
	{
		JSONObject responseJson = new JSONObject();

		// Sorted by last-modified timestamp, descending, so a package at 200 comes before one at
		// 100. The stream is ordered and its sort is stable, so equal timestamps keep their
		// incoming order.
		List<PackageDataResult> sortedPackages = applicationPackagesDataResult.getPackageDataResults().stream()
				.sorted(Comparator.comparing(PackageDataResult::getLastModifiedTimestamp).reversed())
				.collect(Collectors.toList());

		// The total equals the number of entries written to the packages array, for example 3
		// packages give a count of 3.
		responseJson.put(ParameterConstants.JSON_PACKAGE_TOTAL_PACKAGE_COUNT, sortedPackages.size());

		JSONArray packagesListJson = new JSONArray();
		sortedPackages.forEach(pkgDataResult ->
		{
			// Each package becomes one object with eleven fields. The project-management URL goes
			// under the ticket-link key.
			JSONObject packageData = new JSONObject()
					.put(ParameterConstants.JSON_PACKAGE_UUID, pkgDataResult.getUuid())
					.put(ParameterConstants.JSON_PACKAGE_NAME, pkgDataResult.getName())
					.put(ParameterConstants.JSON_PACKAGE_DESCRIPTION, pkgDataResult.getDescription())
					.put(ParameterConstants.JSON_PACKAGE_OBJECT_COUNT, pkgDataResult.getObjectCount())
					.put(ParameterConstants.JSON_PACKAGE_TICKET_LINK, pkgDataResult.getProjMgmtUrl())
					.put(ParameterConstants.JSON_PACKAGE_DB_SCRIPT_COUNT, pkgDataResult.getDbScriptCount())
					.put(ParameterConstants.JSON_PACKAGE_PLUGIN_COUNT, pkgDataResult.getPluginCount())
					.put(ParameterConstants.JSON_PACKAGE_HAS_CUSTOMIZATION_FILE, pkgDataResult.getHasCustomizationFile())
					.put(ParameterConstants.JSON_PACKAGE_CREATED_TIMESTAMP, pkgDataResult.getCreatedTimestamp())
					.put(ParameterConstants.JSON_PACKAGE_LAST_MODIFIED_TIMESTAMP, pkgDataResult.getLastModifiedTimestamp())
					.put(ParameterConstants.JSON_PACKAGE_DATASOURCE_UUID, pkgDataResult.getDataSourceUuid());
			packagesListJson.put(packageData);
		});

		// put returns the same object, so the response holds both the count and the packages
		// array.
		return responseJson.put(ParameterConstants.JSON_PACKAGE_PACKAGES, packagesListJson);
	}

	@Override
	public AbstractDeploymentServletVersion getDeploymentServletVersion()
	{
		// Reports the deployments V2 version descriptor, not an inspections one.
		return DeploymentServletVersionV2.getDeploymentServletVersion();
	}

	boolean isPackagesEndpointEnabled()
	{
		return this.featureToggleClient.isFeatureEnabled(DeploymentServletFeatureToggleSpringConfig.PACKAGES_ENDPOINT_TOGGLE);
	}

	@Override
	public DeploymentApiMetricsHolder getMetricsHolder()
	{
		return metricsHolder;
	}

	/**
	 * The configured authenticate-as UUID goes through String.valueOf before comparison, so a null
	 * setting becomes the text "null". When it equals the caller's UUID, the lookup runs under the
	 * escalator's admin mode. Otherwise it runs with the caller's own privileges, so an
	 * application they may not see counts as invalid.
	 */
	boolean isAppUuidValid(String applicationUuid)
	{
		final SecurityContext securityContext = securityContextProvider.get();
		final String authenticateAsUser = String.valueOf(designDeploymentConfiguration.getAuthenticateAsUserUuid());

		if (authenticateAsUser.equals(securityContext.getUserUuid())) // a special user should be elevated to admin
		{
			return securityEscalator.runAsAdmin(() -> isAppUuidValidInternal(applicationUuid));
		} else
		{
			return isAppUuidValidInternal(applicationUuid);
		}
	}

	/**
	 * Valid means getApplicationByUuid returned without a privilege or not-found exception. The
	 * returned application is discarded, and any other exception propagates to the caller.
	 */
	private boolean isAppUuidValidInternal(String applicationUuid)
	{

		try
		{
			applicationService.getApplicationByUuid(applicationUuid);
			return true;
		} catch (PrivilegeException | ApplicationNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The path is ignored. The parameter exists only so this method fits the UserValidationCheck
	 * shape and can sit in the check array.
	 */
	private ValidationResult validateWhetherCurrentUserIsTheAuthenticateAsUser(
			String pathToActionKey)
	{
		return adminConsoleDeploymentConfigurationValidator.validateCurrentUserIsAuthenticateAsUser();
	}

	private ValidationResult validateWhetherCurrentUserCanSeeTheApplication(String pathToActionKey)
	{
		final String appUuid = extractAppUuidFromUrl(pathToActionKey);
		final boolean isAppUuidValid = isAppUuidValid(appUuid);
		if (!isAppUuidValid) {
			// On failure, checks whether the caller's name is in the service-account group so the
			// result picks the matching 404 error code.
			final boolean isServiceAccount = membershipCheck.isInServiceAccountGroup(securityContextProvider.get().getName());
			return ValidationResultForApplicationPackagesServlet.createForInvalidUser(isServiceAccount);
		}

		return ValidationResultForApplicationPackagesServlet.createForValidUser();
	}

	/**
	 * Named alias for Function, so that method references can fill a typed array. Arrays of a
	 * parameterised Function type cannot be created directly.
	 */
	private interface UserValidationCheck extends Function<String, ValidationResult>
	{

	}
}
