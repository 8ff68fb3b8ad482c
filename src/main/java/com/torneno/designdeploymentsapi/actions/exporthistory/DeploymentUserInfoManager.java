/*
 * Resolves the user UUIDs found in deployment history rows into UserInfo records for reviewers and
 * requesters, with one map per role kept for the life of the instance. Each lookup collects the
 * distinct non-null UUIDs, takes the cached ones from the role's map and fetches the rest.
 * Reviewers and requesters of outgoing deployments come from the local user service. Requesters of
 * incoming deployments come from the incoming deployment history. Fetched entries are cached until
 * a map holds 1000 entries; after that they are returned but not stored. Missing fields fall back
 * to the not-available translation.
 */
package com.torneno.designdeploymentsapi.actions.exporthistory;

import com.torneno.ag.ExtendedUserService;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.personalization.UserProfile;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DeploymentUserInfoManager {

    private final DeploymentUserRetriever deploymentUserRetriever;
    private final ExtendedUserService extendedUserService;
    /**
     * Both caps each cache's size and sets the initial capacity of both maps.
     */
    private static final int CACHE_SIZE = 1000;
    private String notAvailableTranslation;
    /**
     * Keyed by user UUID, filled only by lookups and never evicted or cleared.
     */
    private Map<String, UserInfo> reviewersCache;
    private Map<String, UserInfo> requestersCache;

    public DeploymentUserInfoManager(DeploymentUserRetriever deploymentUserRetriever,
                                     ExtendedUserService extendedUserService,
                                     String notAvailableTranslation,
                                     String externalSystemTranslation) {
        this.deploymentUserRetriever = deploymentUserRetriever;
        this.extendedUserService = extendedUserService;
        // Must run before setRequestersCache, because the seeded external entry reads
        // notAvailableTranslation.
        setNotAvailableTranslation(notAvailableTranslation);
        setRequestersCache(new HashMap<>(CACHE_SIZE), externalSystemTranslation);
        setReviewersCache(new HashMap<>(CACHE_SIZE));
    }

    public enum UserProfileType {REQUESTER, REVIEWER}

    public Map<String, UserInfo> getReviewerUuidToInfoMap(List<DeploymentHistoryView> deploymentHistoryViews) {
        // Passes true for isIncoming, but the reviewer branch ignores that flag.
        return getMapOfUserUuidToUserInfo(deploymentHistoryViews, getReviewersCache(), UserProfileType.REVIEWER, true);
    }

    public Map<String, UserInfo> getRequesterUuidToInfoMap(List<DeploymentHistoryView> deploymentHistoryViews, boolean isIncoming) {
        return getMapOfUserUuidToUserInfo(deploymentHistoryViews, getRequestersCache(), UserProfileType.REQUESTER, isIncoming);
    }

    Map<String, UserInfo> getMapOfUserUuidToUserInfo(List<DeploymentHistoryView> deploymentHistoryViews,
                                                     Map<String, UserInfo> cachedUuidToInfoMap,
                                                     UserProfileType userType,
                                                     boolean isIncoming) {

        // Reviewers are read from the reviewer UUID and requesters from the user UUID. Nulls are
        // dropped and the set removes duplicates, so each UUID is resolved at most once per call.
        Set<String> populatedUniqueUserUuids = deploymentHistoryViews.stream()
                .map(historyView -> userType.equals(UserProfileType.REVIEWER) ? historyView.getReviewerUuid() : historyView.getUserUuid())
                .filter(Objects::nonNull).collect(Collectors.toSet());

        // partitioningBy always creates both the true and the false key, so the get calls below
        // never return null, even for empty input.
        Map<Boolean, List<String>> uuidsByCacheStatus = populatedUniqueUserUuids.stream().collect(
                Collectors.partitioningBy(cachedUuidToInfoMap::containsKey)
        );

        Map<String, UserInfo> uuidToInfoMapResult = new HashMap<>();

        // Populate uuidToInfoMapResult from cachedUuidToInfoMap
        for (String cachedUserUuid : uuidsByCacheStatus.get(true)) {
            uuidToInfoMapResult.put(cachedUserUuid, cachedUuidToInfoMap.get(cachedUserUuid));
        }

        if (userType.equals(UserProfileType.REVIEWER)) {
            fetchAndPopulateLocalUserUuidToInfoMapAndCache(cachedUuidToInfoMap, uuidsByCacheStatus.get(false), uuidToInfoMapResult);
        } else if (userType.equals(UserProfileType.REQUESTER)) {
            // Requesters of incoming deployments are resolved from the deployment history,
            // requesters of outgoing deployments from the local users
            if (isIncoming) {
                // Only the history rows whose requester is not cached are passed on, so the
                // history queries skip users already resolved.
                fetchAndPopulateRequesterUuidToInfoMapAndCache(cachedUuidToInfoMap, uuidsByCacheStatus.get(false),
                        uuidToInfoMapResult, filterHistoryViewsByNonCachedUuids(deploymentHistoryViews, uuidsByCacheStatus.get(false)));
            } else {
                fetchAndPopulateLocalUserUuidToInfoMapAndCache(cachedUuidToInfoMap, uuidsByCacheStatus.get(false), uuidToInfoMapResult);
            }

        }

        return uuidToInfoMapResult;
    }

    void fetchAndPopulateLocalUserUuidToInfoMapAndCache(Map<String, UserInfo> cachedUuidToUserInfoMap, List<String> nonCachedUserUuids,
                                                        Map<String, UserInfo> userUuidToInfoMapResult) {
        // The results, result codes and display names are read by the same index as this array, so
        // the i-th entry of each is assumed to belong to nonCachedUuids[i].
        String[] nonCachedUuids = nonCachedUserUuids.toArray(String[]::new);

        ResultList usersResultList = extendedUserService.getUsersListFromUuidsSafe(nonCachedUuids);
        String[] userDisplayNames = extendedUserService.getUserDisplayNamesByUuids(nonCachedUuids);

        UserProfile[] userResults = (UserProfile[]) usersResultList.getResults();
        Integer[] userResultCodes = usersResultList.getResultCodes();
        for (int i=0; i<userResults.length; i++) {
            String userUuid = nonCachedUuids[i];

            UserInfo userInfo;
            // result code 1: the user was found
            if (userResultCodes[i].intValue() == 1) {
                UserProfile userProfile = userResults[i];
                userInfo = new UserInfo(userDisplayNames[i], userProfile.getUsername(),
                        userProfile.getUuid(), userProfile.getEmail(), notAvailableTranslation);
            } else {
                // A user who is not found keeps the looked-up UUID. All other fields become the
                // not-available text.
                userInfo = new UserInfo(userUuid, notAvailableTranslation);
            }
            userUuidToInfoMapResult.put(userUuid, userInfo);
            putInCacheIfWithinLimit(cachedUuidToUserInfoMap, userUuid, userInfo);
        }
    }

    void fetchAndPopulateRequesterUuidToInfoMapAndCache(Map<String, UserInfo> cachedUuidToUserInfoMap,
                                                        List<String> nonCachedUserUuids,
                                                        Map<String, UserInfo> userUuidToInfoMapResult,
                                                        List<DeploymentHistoryView> deploymentHistoryViewsToQuery) {

        // When every row was filtered out, nothing is queried or added. A UUID missing from the
        // returned maps gets null values, and createUserInfo turns those into the UUID-only
        // fallback.
        if (!deploymentHistoryViewsToQuery.isEmpty()) {
            Map<String, String> uuidToUsernameMap = deploymentUserRetriever.getRequesterUsernamesFromIncomingDeploymentHistory(
                    deploymentHistoryViewsToQuery);
            Map<String, String> uuidToEmailMap = deploymentUserRetriever.getRequesterEmailsFromIncomingDeploymentHistory(
                    deploymentHistoryViewsToQuery);
            Map<String, String> uuidToDisplayNameMap = deploymentUserRetriever.getRequesterDisplayNamesFromIncomingDeploymentHistory(
                    deploymentHistoryViewsToQuery);

            for (String userUuid : nonCachedUserUuids) {
                String username = uuidToUsernameMap.get(userUuid);
                String email = uuidToEmailMap.get(userUuid);
                String displayName = uuidToDisplayNameMap.get(userUuid);
                UserInfo userInfo = createUserInfo(userUuid, username, email, displayName);
                userUuidToInfoMapResult.put(userUuid, userInfo);
                putInCacheIfWithinLimit(cachedUuidToUserInfoMap, userUuid, userInfo);
            }
        }
    }

    /**
     * Uses three tiers. With username, email and display name all present it builds a full record.
     * With only a display name it keeps that name and the UUID. Otherwise it keeps the UUID alone.
     * For example, a username and display name with an empty email fall into the second tier, so
     * the username is dropped as well.
     */
    private UserInfo createUserInfo(String userUuid, String username, String email,
                                    String displayName) {
        UserInfo userInfo;
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(email) && !Strings.isNullOrEmpty(displayName)) {
            userInfo = new UserInfo(displayName, username, userUuid, email, notAvailableTranslation);
        } else if (!Strings.isNullOrEmpty(displayName)) {
            userInfo = new UserInfo(displayName, notAvailableTranslation, userUuid,
                    notAvailableTranslation, notAvailableTranslation);
        } else {
            userInfo = new UserInfo(userUuid, notAvailableTranslation);
        }
        return userInfo;
    }

    static List<DeploymentHistoryView> filterHistoryViewsByNonCachedUuids(List<DeploymentHistoryView> historyViews,
                                                                          List<String> nonCachedUuids) {
        // Matches on getUserUuid, the requester, because this filter is used only for requester
        // lookups.
        return historyViews.stream()
                .filter(historyObject -> nonCachedUuids.contains(historyObject.getUserUuid()))
                .collect(Collectors.toList());
    }

    private void putInCacheIfWithinLimit(Map<String, UserInfo> cacheToUpdate, String userUuid, UserInfo userInfo) {
        // Don't cache once the cache has hit capacity
        if (cacheToUpdate.size() < CACHE_SIZE) {
            cacheToUpdate.put(userUuid, userInfo);
        }
    }

    /**
     * Each name, UUID and email field that is null or empty is replaced by
     * notAvailableTranslation, which itself is stored as given.
     */
    public record UserInfo(String displayName,
                           String userName,
                           String userUuid,
                           String emailAddress,
                           String notAvailableTranslation) {

        public UserInfo(String displayName, String userName, String userUuid, String emailAddress,
                        String notAvailableTranslation) {
            this.displayName = Strings.isNullOrEmpty(displayName) ? notAvailableTranslation : displayName;
            this.userName = Strings.isNullOrEmpty(userName) ? notAvailableTranslation : userName;
            this.userUuid = Strings.isNullOrEmpty(userUuid) ? notAvailableTranslation : userUuid;
            this.emailAddress = Strings.isNullOrEmpty(emailAddress) ? notAvailableTranslation : emailAddress;
            this.notAvailableTranslation = notAvailableTranslation;
        }

        /**
         * Every field holds the not-available text.
         */
        public UserInfo(String notAvailableTranslation) {
            this(notAvailableTranslation, notAvailableTranslation, notAvailableTranslation, notAvailableTranslation, notAvailableTranslation);
        }
        /**
         * Keeps the UUID, but the main constructor still replaces a null or empty UUID with the
         * not-available text.
         */
        public UserInfo(String uuid ,String notAvailableTranslation) {
            this(notAvailableTranslation, notAvailableTranslation, uuid, notAvailableTranslation, notAvailableTranslation);
        }
    }

    private void setNotAvailableTranslation(String translation) {
        this.notAvailableTranslation = translation;
    }

    private void setRequestersCache(Map<String, UserInfo> requesters, String externalSystemTranslation) {
        // History rows whose requester UUID is "EXTERNAL REQUEST" are served from this cache entry
        // without any lookup. Display name, username and email all show the external system text.
        requesters.put("EXTERNAL REQUEST", new UserInfo(externalSystemTranslation, externalSystemTranslation, "EXTERNAL REQUEST",
                externalSystemTranslation, this.notAvailableTranslation));
        requestersCache = requesters;
    }

    private void setReviewersCache(Map<String, UserInfo> reviewers) {
        this.reviewersCache = reviewers;
    }

    private Map<String, UserInfo> getRequestersCache() {
        return requestersCache;
    }

    private Map<String, UserInfo> getReviewersCache() {
        return reviewersCache;
    }
}
