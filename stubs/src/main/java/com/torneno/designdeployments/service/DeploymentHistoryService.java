/*
 * Stand-in for the host's DeploymentHistoryService: the host data's deployment history and the deployments made on
 * this environment, filtered by the criteria (type, status, name, incoming) and the visible applications, sorted and
 * paged.
 */
package com.torneno.designdeployments.service;

import com.torneno.common.query.Criteria;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.standin.Host;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public class DeploymentHistoryService {
    private static final Map<String, Function<DeploymentHistoryView, String>> FILTER_FIELDS = Map.of(
        "type", v -> v.getType().name(),
        "status", v -> v.getStatus().name(),
        "name", DeploymentHistoryView::getName,
        "incoming", v -> String.valueOf(v.getType().isIncoming()));
    private static final Map<String, Function<DeploymentHistoryView, Comparable>> SORT_FIELDS = Map.of(
        "uuid", DeploymentHistoryView::getUuid,
        "name", DeploymentHistoryView::getName,
        "type", DeploymentHistoryView::getType,
        "status", DeploymentHistoryView::getStatus,
        "createdTs", DeploymentHistoryView::getCreatedTsMs,
        "reviewedTs", DeploymentHistoryView::getReviewedTsInMilliseconds);

    public static class Page {
        private final List<DeploymentHistoryView> data;

        public Page(List<DeploymentHistoryView> data) {
            this.data = data;
        }

        public List<DeploymentHistoryView> getData() {
            return data;
        }
    }

    private final DeploymentService deploymentService;

    public DeploymentHistoryService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public Page queryDeploymentHistory(Criteria criteria, PagingInfo pagingInfo, Set<String> visibleAppUuids,
                                       boolean includeReviewers, boolean includeRequesters) {
        Stream<DeploymentHistoryView> views = Stream.concat(
            Host.current().deploymentHistory.stream().map(DeploymentHistoryService::toView),
            deploymentService.getAll().stream().map(DeploymentHistoryService::toView));
        for (Criteria.Filter filter : criteria.getFilters()) {
            Function<DeploymentHistoryView, String> field = FILTER_FIELDS.get(filter.field());
            if (field == null) {
                throw new IllegalArgumentException("Cannot filter the deployment history by " + filter.field());
            }
            views = views.filter(v -> filter.value().equals(field.apply(v)));
        }
        return new Page(views
            .filter(v -> v.getApps().isEmpty() || v.getApps().stream().anyMatch(a -> visibleAppUuids.contains(a.appUuid())))
            .sorted(comparator(pagingInfo.getSort()))
            .skip(pagingInfo.getStartIndex())
            .limit(pagingInfo.getBatchSize())
            .toList());
    }

    @SuppressWarnings("unchecked")
    private static Comparator<DeploymentHistoryView> comparator(List<SortInfo> sort) {
        Comparator<DeploymentHistoryView> comparator = (a, b) -> 0;
        for (SortInfo sortInfo : sort) {
            Function<DeploymentHistoryView, Comparable> field = SORT_FIELDS.get(sortInfo.getField());
            if (field == null) {
                throw new IllegalArgumentException("Cannot sort the deployment history by " + sortInfo.getField());
            }
            Comparator<Comparable> order = Comparator.nullsLast(Comparator.naturalOrder());
            Comparator<DeploymentHistoryView> byField = Comparator.comparing(field, sortInfo.isAscending() ? order : order.reversed());
            comparator = comparator.thenComparing(byField);
        }
        return comparator;
    }

    private static DeploymentHistoryView toView(Host.HistoryEntry entry) {
        return new DeploymentHistoryView(entry.uuid, entry.auditUuid, entry.name, Deployment.Type.valueOf(entry.type),
            Deployment.Status.valueOf(entry.status), entry.remoteEnvId,
            new DeploymentHistoryView.Requester(entry.requesterUuid, entry.requesterUsername, entry.requesterDisplayName,
                entry.requesterEmail),
            entry.reviewerUuid, entry.createdTs, entry.reviewedTs,
            entry.apps.stream().map(a -> new DeploymentHistoryView.App(a.appUuid, a.appName)).toList());
    }

    private static DeploymentHistoryView toView(Deployment deployment) {
        return new DeploymentHistoryView(deployment.getUuid(), deployment.getAuditUuid(), deployment.getName(),
            deployment.getType(), deployment.getStatus(), deployment.getRemoteEnvId(),
            new DeploymentHistoryView.Requester(deployment.getRequesterUuid(), null, null, null),
            null, deployment.getCreatedTs(), null, deployment.getApps());
    }
}
