package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.QueryCdtToBeanConverter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.util.DeploymentAppUtils;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.Query;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses query parameters to determine how to apply filtering to the exported data rows.
 * The state encapsulated by an instance of this class is immutable.
 */
public class ExportHistoryContext {

    /**
     * Expected name of the query parameter containing a map of {@link AppianBindings}
     * that contain all the fields we need. It must be decrypted before use.
     */
    static final String APPIAN_BINDINGS_REQUEST_PARAM = "encryptedAppianBindings";

    /**
     * Key that must exist in the decrypted {@link AppianBindings} property.
     * This determines whether we are exporting Incoming or Outgoing deployments.
     * The value associated with this key must be a boolean.
     */
    static final String IS_INCOMING = "isIncoming";

    /**
     * Key that must exist in the decrypted {@link AppianBindings} property.
     * This determines which rows to include in the download.
     * It is converted to the {@link Query} CDT and translated using
     * {@link QueryCdtToBeanConverter} to a {@link TypedValueQuery}, from which
     * {@link TypedValueQuery#getCriteria()} is called.
     */
    static final String QUERY_BINDING = "query";

    /**
     * Key that must exist in the decrypted {@link AppianBindings} property.
     * Holds the array of application UUIDs that are visible for the export.
     */
    static final String VISIBLE_APP_UUIDS_BINDING = "visibleAppUuids";

    /**
     * Key that must exist in the decrypted {@link AppianBindings} property.
     * This determines sorting performed on the export data.
     */
    static final String SORT = "sort";

    /**
     * Key that must exist in the decrypted {@link AppianBindings} property.
     * This determines how many deployments to return.
     */
    static final String DEPLOYMENT_COUNT = "deploymentCount";

    /**
     * Parsed query parameters that define which deployments to include in the export.
     */
    private final boolean isIncoming;
    private final Criteria filterCriteria;
    private final Set<String> visibleAppUuids;
    private final Map<String, String> appUuidToCurrentAppNameMap;
    private final List<SortInfo> sort;
    private final int deploymentCount;

    /**
     * Whether the current user may review deployments, and can therefore see the names of deleted applications.
     */
    private final boolean isCurrentUserAllowedToSeeDeletedAppNames;

    /**
     * Everything is parsed eagerly here. A missing or mistyped binding, or a failed lookup, makes
     * construction throw, so no partly filled context is ever returned.
     */
    ExportHistoryContext(
            HttpServletRequest request,
            QueryCdtToBeanConverter<TypedValue> queryCdtToBeanConverter,
            Function<String, AppianBindings> appianBindingsDecrypter,
            Function<Value, Query> queryValToQueryConverter,
            SecurityEscalator securityEscalator,
            IsUserDeploymentReviewer isUserDeploymentReviewer,
            ApplicationService applicationService
    ) {
        // All values below come from this single decrypted parameter. No other request parameter
        // is read.
        final String encryptedAppianBindings = request.getParameter(APPIAN_BINDINGS_REQUEST_PARAM);
        final AppianBindings appianBindings = appianBindingsDecrypter.apply(encryptedAppianBindings);

        /* Read whether the export is for Incoming deployments */
        this.isIncoming = ((Value) appianBindings.get(IS_INCOMING)).booleanValue();

        /* Create the filter from the context */
        final Value queryVal = (Value) appianBindings.get(QUERY_BINDING);
        // Conversion failures surface as IllegalStateException and abort construction.
        this.filterCriteria = convertQueryToCriteria(queryVal, queryCdtToBeanConverter, queryValToQueryConverter);

        /* Create the set of Visible App UUIDs */
        final String[] visibleAppUuidsArray = (String[]) ((Value) appianBindings.get(VISIBLE_APP_UUIDS_BINDING)).getValue();
        // Duplicate UUIDs collapse into one entry, and the array order is not kept.
        this.visibleAppUuids = Arrays.stream(visibleAppUuidsArray).collect(Collectors.toSet());

        /* Create a map from the accessible App UUIDs to the name of the application */
        this.appUuidToCurrentAppNameMap = createAppUuidToCurrentAppNameMap(securityEscalator, isUserDeploymentReviewer, applicationService);

        /* Create the List of SortInfo, which specifies how to sort the rows */
        this.sort = createSortInfoFromValue((com.torneno.core.data.Record[]) ((Value) appianBindings.get(SORT)).getValue());

        /* Get isCurrentUserAllowedToSeeDeletedAppNames */
        this.isCurrentUserAllowedToSeeDeletedAppNames = checkWhetherCurrentUserCanSeeDeletedAppNames(isUserDeploymentReviewer);

        /* Read the deploymentCount */
        this.deploymentCount = ((Value) appianBindings.get(DEPLOYMENT_COUNT)).intValue();
    }

    boolean isIncoming() {
        return isIncoming;
    }

    Criteria getFilterCriteria() {
        return filterCriteria;
    }

    Set<String> getVisibleAppUuids() {
        return visibleAppUuids;
    }

    Map<String, String> getAppUuidToCurrentAppNameMap() {
        return appUuidToCurrentAppNameMap;
    }

    List<SortInfo> getSort() {
        return sort;
    }

    boolean isCurrentUserAllowedToSeeDeletedAppNames() {
        return isCurrentUserAllowedToSeeDeletedAppNames;
    }

    int getDeploymentCount() {
        return deploymentCount;
    }

    /**
     * Convert the query value from the bindings into a Criteria object.
     */
    private Criteria convertQueryToCriteria(
            Value queryVal,
            QueryCdtToBeanConverter<TypedValue> queryCdtToBeanConverter,
            Function<Value, Query> queryValToQueryConverter
    ) {
        try {
            // There are two steps: the binding Value becomes a Query CDT, then a TypedValueQuery.
            // Only its criteria are kept; the rest of the query is dropped.
            final TypedValueQuery query = queryCdtToBeanConverter.convert(queryValToQueryConverter.apply(queryVal));
            return query.getCriteria();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to convert the filter to a Criteria", e);
        }
    }

    private Map<String, String> createAppUuidToCurrentAppNameMap(
            SecurityEscalator securityEscalator,
            IsUserDeploymentReviewer isUserDeploymentReviewer,
            ApplicationService applicationService) {
        final Application[] apps;
        try {
            // DeploymentAppUtils decides which applications count as accessible, given the
            // escalator and the reviewer check.
            apps = DeploymentAppUtils.getAllAccessibleApplications(securityEscalator, isUserDeploymentReviewer, applicationService);
        } catch (Exception e) {
            throw new RuntimeException("Exception found while fetching all applications: " + e.getMessage(), e);
        }
        // Collectors.toMap throws IllegalStateException if two applications share a UUID, and
        // NullPointerException if a name is null. A UUID absent from the map belongs to an
        // application not returned by the lookup above.
        return Arrays.stream(apps)
                .collect(Collectors.toMap(app -> app.getUuid(), app -> app.getName()));
    }

    private List<SortInfo> createSortInfoFromValue(com.torneno.core.data.Record[] sortInfoRecords) {
        // Each record is read through the SortInfo CDT type before its field and direction are
        // copied.
        final Type sortInfoCdtType = Type.getType(SortInfoConstants.QNAME);
        // The list keeps the order of the bound records and cannot be modified.
        return Arrays.stream(sortInfoRecords)
                .map(sortInfoRecord -> {
                    final com.torneno.type.cdt.value.SortInfo sortInfoCdt =
                            new com.torneno.type.cdt.value.SortInfo(sortInfoCdtType.valueOf(sortInfoRecord));
                    return new SortInfo(sortInfoCdt.getField(), sortInfoCdt.isAscending());
                })
                .toList();
    }

    private boolean checkWhetherCurrentUserCanSeeDeletedAppNames(IsUserDeploymentReviewer isUserDeploymentReviewer) {
        try {
            // This is checked once, when the context is built. The result is not refreshed while
            // the export runs.
            return isUserDeploymentReviewer.canCurrentUserReviewDeployments();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to check whether the current user has access", e);
        }
    }
}
