/*
 * Builds one ExportHistoryContext per HTTP request from collaborators it is given once and keeps
 * for its lifetime. The constructor turns the type service and the bindings encryption helper into
 * two functions. One decrypts the request's bindings and the other turns a query Value into a
 * Query. createExportContext passes these to the context constructor along with the request, and
 * all parsing and lookups happen there.
 */
package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.common.query.QueryCdtToBeanConverter;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.sail.BindingsEncryptionHelper;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.Query;

import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

public class ExportHistoryContextFactory {

    private final QueryCdtToBeanConverter<TypedValue> queryCdtToBeanConverter;
    private final Function<String, AppianBindings> appianBindingsDecrypter;
    private final Function<Value, Query> queryValToQueryConverter;
    private final SecurityEscalator securityEscalator;
    private final IsUserDeploymentReviewer isUserDeploymentReviewer;
    private final ApplicationService applicationService;

    public ExportHistoryContextFactory(
            ExtendedTypeService typeService,
            QueryCdtToBeanConverter<TypedValue> queryCdtToBeanConverter,
            SecurityEscalator securityEscalator,
            IsUserDeploymentReviewer isUserDeploymentReviewer,
            ApplicationService applicationService
    ) {
        this.queryCdtToBeanConverter = queryCdtToBeanConverter;
        // Every request is decrypted with the same fixed salt string, so bindings produced with a
        // different salt will not decode here.
        this.appianBindingsDecrypter = encryptedAppianBindings -> BindingsEncryptionHelper
                .fromEncryptedSerializedState(encryptedAppianBindings, "SaltForExportDeployments");
        // typeService is captured only by this lambda and is not stored as a field.
        this.queryValToQueryConverter = queryVal -> new Query(queryVal.toTypedValue(), typeService);
        this.securityEscalator = securityEscalator;
        this.isUserDeploymentReviewer = isUserDeploymentReviewer;
        this.applicationService = applicationService;
    }

    /**
     * A new context is built on every call and nothing is cached. Failures raised while parsing
     * the bindings or fetching applications reach the caller from here.
     */
    public ExportHistoryContext createExportContext(HttpServletRequest request) {
        return new ExportHistoryContext(
                request,
                queryCdtToBeanConverter,
                appianBindingsDecrypter,
                queryValToQueryConverter,
                securityEscalator,
                isUserDeploymentReviewer,
                applicationService
        );
    }
}
