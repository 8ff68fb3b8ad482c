/* Stand-in for the host's ExtendedGroupService: the groups named in the host data's users. */
package com.torneno.ag;

import com.torneno.standin.Host;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.List;

public class ExtendedGroupService {
    public static class Group {
        private final Long id;

        public Group(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }

    private static List<String> groupUuids() {
        return Host.current().users.stream().flatMap(u -> u.groups.stream()).distinct().toList();
    }

    public Group getGroup(String uuid) {
        return new Group((long) groupUuids().indexOf(uuid));
    }

    public boolean isUserMember(String username, Long groupId) throws InvalidGroupException, PrivilegeException {
        List<String> groups = groupUuids();
        if (groupId == null || groupId < 0 || groupId >= groups.size()) {
            throw new InvalidGroupException(ErrorCode.GROUP_NOT_FOUND, groupId);
        }
        String group = groups.get(groupId.intValue());
        return Host.current().userByUsername(username).map(u -> u.groups.contains(group)).orElse(false);
    }
}
