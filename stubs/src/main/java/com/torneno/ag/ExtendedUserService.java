/* Stand-in for the host's ExtendedUserService: the users of the host data. */
package com.torneno.ag;

import com.torneno.standin.Host;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.Arrays;

public class ExtendedUserService {
    /** Result code of a user that was found. */
    public static final int FOUND = 1;
    public static final int NOT_FOUND = 0;

    public ResultList getUsersListFromUuidsSafe(String[] uuids) {
        UserProfile[] profiles = new UserProfile[uuids.length];
        Integer[] codes = new Integer[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            Host.User user = Host.current().userByUuid(uuids[i]).orElse(null);
            profiles[i] = user == null ? null : new UserProfile(user.uuid, user.username, user.email);
            codes[i] = user == null ? NOT_FOUND : FOUND;
        }
        return new ResultList(profiles, codes);
    }

    public String[] getUserDisplayNamesByUuids(String[] uuids) {
        return Arrays.stream(uuids)
            .map(uuid -> Host.current().userByUuid(uuid).map(u -> u.displayName).orElse(null))
            .toArray(String[]::new);
    }
}
