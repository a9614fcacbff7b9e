// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import targets.ibmi.IBMiSystem;

/**
 * The profiles that match a selection (*ALL, *USER, *GROUP, *MEMBER), group information (*NONE,
 * *NOGROUP: profiles in no group, or a group name: its members) and a profile name (*ALL, a
 * name, or a generic name ending in *). Group profiles come back as UserGroup objects.
 */
public class UserList {
    private final AS400 system;
    private final String selection;
    private final String groupInfo;
    private final String profile;

    public UserList(AS400 system, String selection, String groupInfo, String profile) {
        this.system = system;
        this.selection = selection == null ? "*ALL" : selection;
        this.groupInfo = groupInfo == null ? "*NONE" : groupInfo.toUpperCase();
        this.profile = profile == null ? "*ALL" : profile.toUpperCase();
    }

    public UserList(AS400 system, String selection, String groupInfo) {
        this(system, selection, groupInfo, "*ALL");
    }

    public Enumeration getUsers() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
            IOException, ObjectDoesNotExistException {
        system.validateSignon();
        IBMiSystem host = system.host();
        if (!"*NONE".equals(groupInfo) && !"*NOGROUP".equals(groupInfo) && host.find(groupInfo) == null)
            throw new ObjectDoesNotExistException("CPF2204 User profile " + groupInfo + " not found.");
        List<User> out = new ArrayList<>();
        for (IBMiSystem.Profile p : host.all()) {
            boolean group = host.isGroup(p);
            boolean inGroup = !"*NONE".equals(p.get("GRPPRF", "*NONE")) || !p.list("SUPGRPPRF").isEmpty();
            if ("*USER".equals(selection) && group || "*GROUP".equals(selection) && !group)
                continue;
            if ("*NOGROUP".equals(groupInfo) && inGroup)
                continue;
            if (!"*NONE".equals(groupInfo) && !"*NOGROUP".equals(groupInfo)
                    && !host.members(groupInfo).contains(p.name()))
                continue;
            if ("*MEMBER".equals(selection) && !inGroup)
                continue;
            if (!"*ALL".equals(profile) && !(profile.endsWith("*")
                    ? p.name().startsWith(profile.substring(0, profile.length() - 1)) : p.name().equals(profile)))
                continue;
            out.add(group ? new UserGroup(system, p) : new User(system, p));
        }
        return Collections.enumeration(out);
    }

    public void close() {
    }
}
