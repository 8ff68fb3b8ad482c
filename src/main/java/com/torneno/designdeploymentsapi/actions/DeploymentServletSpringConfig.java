/*
 * Wires the deployment servlet's Spring context by importing the service, security, data, plugin
 * and feature toggle configurations, then declaring the versioned servlet actions for deploying,
 * querying, inspecting, exporting history and handling application packages. Each action is built
 * from beans that those imported configurations supply, received as @Bean method parameters that
 * Spring resolves by type. The validator, localization handler and export history context factory
 * declared here are also consumed by other beans in this class, so Spring creates them first
 * whatever order the methods appear in. Collaboration settings are not injected; the methods that
 * need them read them from ConfigurationFactory when the bean is created.
 */
package com.torneno.designdeploymentsapi.actions;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.apikey.ApiKeySpringConfig;
import com.torneno.apikey.access.MembershipCheck;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.common.query.QueryCdtToBeanConverter;
import com.torneno.common.query.QueryCommonSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.actions.DesignDeploymentsActionSpringConfig;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.icf.DesignDeploymentsIcfSpringConfig;
import com.torneno.designdeployments.icf.RemoveSensitiveValuesFromIcf;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.designdeploymentsapi.AdminConsoleDeploymentConfigurationValidator;
import com.torneno.designdeploymentsapi.SingleDeploymentServletAction;
import com.torneno.designdeploymentsapi.actions.deployments.v1.DeployDeploymentServletActionV1;
import com.torneno.designdeploymentsapi.actions.deployments.v1.QueryDeploymentServletActionV1;
import com.torneno.designdeploymentsapi.actions.deployments.v2.DeployDeploymentServletActionV2;
import com.torneno.designdeploymentsapi.actions.deployments.v2.DeploymentGatewayV2;
import com.torneno.designdeploymentsapi.actions.deployments.v2.ExportServletActionV2;
import com.torneno.designdeploymentsapi.actions.deployments.v2.QueryDeploymentServletActionV2;
import com.torneno.designdeploymentsapi.actions.exporthistory.ExportHistoryContextFactory;
import com.torneno.designdeploymentsapi.actions.exporthistory.ExportLocalizationHandler;
import com.torneno.designdeploymentsapi.actions.exporthistory.ExportToExcelDeploymentServletActionV2;
import com.torneno.designdeploymentsapi.actions.inspections.v1.InspectionServletActionV1;
import com.torneno.designdeploymentsapi.actions.inspections.v1.QueryInspectionServletActionV1;
import com.torneno.designdeploymentsapi.actions.inspections.v2.InspectionServletActionV2;
import com.torneno.designdeploymentsapi.actions.inspections.v2.QueryInspectionServletActionV2;
import com.torneno.designdeploymentsapi.actions.packages.ApplicationPackagesServletActionV2;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.object.action.ImportDeploymentHelper;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.spring.AppianCoreServicesSpringConfig;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations supply every parameter type the bean methods below ask for that this
 * class does not declare itself; removing one makes context startup fail with an unsatisfied
 * dependency. EngFeatureTogglesSpringConfig is listed here and also imported by
 * DeploymentServletFeatureToggleSpringConfig, and Spring processes a repeated configuration class
 * only once.
 */
@Configuration
@Import({AgSpringConfig.class, AppianCoreServicesSpringConfig.class, AppianLegacyServicesSpringConfig.class,
        AppianSharedSpringConfig.class, ApiKeySpringConfig.class,
        ConnectedEnvironmentsServiceSpringConfig.class, DeploymentPackagesServiceSpringConfig.class,
        DeploymentServletFeatureToggleSpringConfig.class, DeployPluginSpringConfig.class,
        DesignDeploymentsActionSpringConfig.class, DesignDeploymentsDataSpringConfig.class,
        DesignDeploymentsDocSpringConfig.class, DesignDeploymentsIcfSpringConfig.class,
        DesignDeploymentsManagerSpringConfig.class, DesignDeploymentsObserverSpringConfig.class,
        DesignDeploymentsServiceSpringConfig.class, EngFeatureTogglesSpringConfig.class,
        QueryCommonSpringConfig.class, SecurityContextHelperSpringConfig.class, SecuritySpringConfig.class,
        SuiteSpringConfig.class})
public class DeploymentServletSpringConfig {

    // Builds the version 1 deploy action as its own bean, unlike the version 2 deploy action,
    // which is reachable only through the gateway below.
    @Bean
    DeployDeploymentServletActionV1 deployDeploymentServletActionV1(DeploymentManager deploymentManager,
                                                                    AsyncTaskAgent asyncTaskAgent,
                                                                    FeatureToggleClient featureToggleClient,
                                                                    PluginConfigurationService pluginConfigurationService,
                                                                    ImportDeploymentHelper importDeploymentHelper,
                                                                    AdminConsoleDeploymentConfigurationValidator
                                                                        adminConsoleDeploymentConfigurationValidator) {
        // CollaborationConfiguration is fetched through the static factory rather than passed in
        // as a bean, so it is read once when this bean is created and is not part of the
        // dependency graph Spring tracks.
        CollaborationConfiguration collaborationConfiguration = ConfigurationFactory.
                getConfiguration(CollaborationConfiguration.class);
        return new DeployDeploymentServletActionV1(deploymentManager, asyncTaskAgent, collaborationConfiguration,
                featureToggleClient, pluginConfigurationService, importDeploymentHelper,
                adminConsoleDeploymentConfigurationValidator);
    }

    // Exposes one gateway bean in place of separate version 2 deploy and export beans; the two
    // actions are created inside this method, so the container does not manage them and they
    // cannot be injected elsewhere.
    @Bean
    DeploymentGatewayV2 deploymentGatewayV2(DeploymentManager deploymentManager, AsyncTaskAgent asyncTaskAgent,
                                                                    FeatureToggleClient featureToggleClient,
                                                                    PluginConfigurationService pluginConfigurationService,
                                                                    ImportDeploymentHelper importDeploymentHelper,
                                                                    AdminConsoleDeploymentConfigurationValidator
                                                                        adminConsoleDeploymentConfigurationValidator,
                                                                    PackageService packageService,
                                                                    SecurityEscalator securityEscalator) {
        CollaborationConfiguration collaborationConfiguration = ConfigurationFactory.
            getConfiguration(CollaborationConfiguration.class);
        // Takes the same constructor arguments in the same order as the version 1 deploy action,
        // so both versions share the deployment manager, task agent and validator instances.
        DeployDeploymentServletActionV2 deployDeploymentServletActionV2 = new DeployDeploymentServletActionV2(deploymentManager,
            asyncTaskAgent, collaborationConfiguration,
            featureToggleClient, pluginConfigurationService, importDeploymentHelper,
            adminConsoleDeploymentConfigurationValidator);
        // The argument order differs from the deploy action, with the task agent before the
        // deployment manager, and it adds the package service and security escalator that only
        // export needs.
        ExportServletActionV2 exportServletActionV2 = new ExportServletActionV2(asyncTaskAgent, deploymentManager,
            featureToggleClient, adminConsoleDeploymentConfigurationValidator, packageService, securityEscalator);

        // Collects both actions into a mutable HashSet, so iteration order is not the order listed
        // here and membership depends on each action's equals and hashCode.
        Set<SingleDeploymentServletAction> supportedDeploymentActions = Stream.of(deployDeploymentServletActionV2, exportServletActionV2).collect(Collectors.toCollection(HashSet::new));

        // The gateway receives only these two actions; a new version 2 deployment action must be
        // added to the stream above to be reachable through it.
        return new DeploymentGatewayV2(supportedDeploymentActions);
    }

    // The version 1 and version 2 query actions take the same five dependencies, including the ICF
    // sensitive-value remover and the security escalator, and neither needs the task agent or
    // collaboration settings.
    @Bean
    QueryDeploymentServletActionV1 queryDeploymentServletActionV1(DeploymentManager deploymentManager,
            FeatureToggleClient featureToggleClient, AdminConsoleDeploymentConfigurationValidator
            adminConsoleDeploymentConfigurationValidator, RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf,
            SecurityEscalator securityEscalator) {
        return new QueryDeploymentServletActionV1(deploymentManager, featureToggleClient,
            adminConsoleDeploymentConfigurationValidator, removeSensitiveValuesFromIcf, securityEscalator);
    }

    // Built exactly like the version 1 query action apart from the class, so a dependency change
    // to one normally needs the same change here.
    @Bean
    QueryDeploymentServletActionV2 queryDeploymentServletActionV2(DeploymentManager deploymentManager,
            FeatureToggleClient featureToggleClient, AdminConsoleDeploymentConfigurationValidator
            adminConsoleDeploymentConfigurationValidator,
            RemoveSensitiveValuesFromIcf removeSensitiveValuesFromIcf, SecurityEscalator securityEscalator) {
        return new QueryDeploymentServletActionV2(deploymentManager, featureToggleClient,
                adminConsoleDeploymentConfigurationValidator,
                removeSensitiveValuesFromIcf, securityEscalator);
    }

    // Inspection actions work from the deployment document manager rather than the deployment
    // manager, and read collaboration settings the same way the deploy actions do.
    @Bean
    InspectionServletActionV1 inspectionServletActionV1(DeploymentDocumentManager deploymentDocumentManager, AsyncTaskAgent asyncTaskAgent,
                                                        FeatureToggleClient featureToggleClient, AdminConsoleDeploymentConfigurationValidator
        adminConsoleDeploymentConfigurationValidator) {
        // Read separately from the other bean methods, so each action gets whatever the factory
        // returns at its own creation time.
        CollaborationConfiguration collaborationConfiguration = ConfigurationFactory.
                getConfiguration(CollaborationConfiguration.class);
        return new InspectionServletActionV1(deploymentDocumentManager, asyncTaskAgent, collaborationConfiguration,
                featureToggleClient, adminConsoleDeploymentConfigurationValidator);
    }

    // Same inputs and construction as the version 1 inspection action, with the collaboration
    // settings again fetched from the factory.
    @Bean
    InspectionServletActionV2 inspectionServletActionV2(DeploymentDocumentManager deploymentDocumentManager, AsyncTaskAgent asyncTaskAgent,
                                                        FeatureToggleClient featureToggleClient, AdminConsoleDeploymentConfigurationValidator
        adminConsoleDeploymentConfigurationValidator) {
        CollaborationConfiguration collaborationConfiguration = ConfigurationFactory.
            getConfiguration(CollaborationConfiguration.class);
        return new InspectionServletActionV2(deploymentDocumentManager, asyncTaskAgent, collaborationConfiguration,
                featureToggleClient, adminConsoleDeploymentConfigurationValidator);
    }

    // Query inspection actions need the task agent but not the collaboration settings, unlike the
    // inspection actions above.
    @Bean
    QueryInspectionServletActionV1 queryInspectionServletActionV1(DeploymentDocumentManager deploymentDocumentManager,
            AsyncTaskAgent asyncTaskAgent, FeatureToggleClient featureToggleClient, AdminConsoleDeploymentConfigurationValidator
                                                                                                      adminConsoleDeploymentConfigurationValidator) {
        return new QueryInspectionServletActionV1(deploymentDocumentManager, asyncTaskAgent, featureToggleClient,
                adminConsoleDeploymentConfigurationValidator);
    }

    // Mirrors the version 1 query inspection bean argument for argument.
    @Bean
    QueryInspectionServletActionV2 queryInspectionServletActionV2(DeploymentDocumentManager deploymentDocumentManager,
                                                                  AsyncTaskAgent asyncTaskAgent, FeatureToggleClient featureToggleClient, AdminConsoleDeploymentConfigurationValidator
        adminConsoleDeploymentConfigurationValidator) {
        return new QueryInspectionServletActionV2(deploymentDocumentManager, asyncTaskAgent, featureToggleClient,
                adminConsoleDeploymentConfigurationValidator);
    }

    // Takes the widest set of dependencies in this class; unlike the collaboration settings,
    // DesignDeploymentConfiguration arrives as an injected bean, and MembershipCheck comes from
    // the API key configuration imported above.
    @Bean
    ApplicationPackagesServletActionV2 applicationPackagesServletActionV2(FeatureToggleClient featureToggleClient,
        DeploymentDocumentManager deploymentDocumentManager, AsyncTaskAgent asyncTaskAgent,
        ProductMetricsRecorder productMetricsRecorder,
        AdminConsoleDeploymentConfigurationValidator adminConsoleDeploymentConfigurationValidator,
        SecurityContextProvider securityContextProvider, SecurityEscalator securityEscalator,
        DesignDeploymentConfiguration designDeploymentConfiguration, ApplicationService applicationService,
        MembershipCheck membershipCheck) {
        // Arguments are positional, so their order must match the constructor's parameter order
        // exactly; several share a type only with none of their neighbours, but swapping two of
        // the same type would still compile.
        return new ApplicationPackagesServletActionV2(featureToggleClient, deploymentDocumentManager, asyncTaskAgent,
            productMetricsRecorder, adminConsoleDeploymentConfigurationValidator, securityContextProvider,
            securityEscalator, designDeploymentConfiguration, applicationService, membershipCheck);
    }

    // The one validator bean that every action bean above receives as a parameter. Injection is by
    // type, so the method name, which differs from the class name, only sets the bean's name.
    @Bean
    AdminConsoleDeploymentConfigurationValidator adminConsoleAuthenticateAsUserValidator(SecurityContextProvider
            securityContextProvider, DesignDeploymentConfiguration designDeploymentConfiguration) {
        return new AdminConsoleDeploymentConfigurationValidator(securityContextProvider, designDeploymentConfiguration);
    }

    // Consumed only by the export to Excel action in this class; it needs nothing but the service
    // context provider.
    @Bean
    ExportLocalizationHandler exportLocalizationHandler(ServiceContextProvider serviceContextProvider) {
        return new ExportLocalizationHandler(serviceContextProvider);
    }

    // The generic converter parameter is matched on its TypedValue type argument as well as its
    // raw type, so a converter bean with a different type argument would not satisfy it.
    @Bean
    ExportHistoryContextFactory exportHistoryContextFactory(ExtendedTypeService typeService,
                                                            QueryCdtToBeanConverter<TypedValue> queryCdtToBeanConverter,
                                                            SecurityEscalator securityEscalator,
                                                            IsUserDeploymentReviewer isUserDeploymentReviewer,
                                                            ApplicationService applicationService) {
        return new ExportHistoryContextFactory(typeService, queryCdtToBeanConverter, securityEscalator,
                isUserDeploymentReviewer, applicationService);
    }

    // Combines deployment history, connected environment, user and group services with the two
    // export helpers declared above; Spring creates those helpers before this bean because it
    // names them as parameters.
    @Bean
    ExportToExcelDeploymentServletActionV2 exportToExcelDeploymentServletActionV2(DeploymentHistoryService deploymentHistoryService,
                                                                                  ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService,
                                                                                  SecurityContextProvider securityContextProvider,
                                                                                  ExtendedGroupService extendedGroupService,
                                                                                  FeatureToggleClient featureToggleClient,
                                                                                  SecurityEscalator securityEscalator,
                                                                                  ExportHistoryContextFactory exportHistoryContextFactory,
                                                                                  ExportLocalizationHandler exportLocalizationHandler,
                                                                                  DeploymentUserRetriever deploymentUserRetriever,
                                                                                  ExtendedUserService extendedUserService) {
        // Ten positional arguments; their order must follow the constructor exactly, and the two
        // export helpers are passed as the seventh and eighth.
        return new ExportToExcelDeploymentServletActionV2(deploymentHistoryService, connectedEnvironmentsAdminService,
                securityContextProvider, extendedGroupService, featureToggleClient, securityEscalator,
                exportHistoryContextFactory, exportLocalizationHandler, deploymentUserRetriever, extendedUserService);
    }
}
