// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;

import targets.ibmi.IBMiSystem;

/**
 * The objects a user owns. The stand-in system holds user profiles only: a profile whose OWNER
 * is *USRPRF owns itself, else the profile named by OWNER owns it.
 */
public class UserObjectsOwnedList {
    private final AS400 system;
    private final String user;

    public UserObjectsOwnedList(AS400 system, String user) {
        this.system = system;
        this.user = user == null ? null : user.toUpperCase();
    }

    public UserObjectsOwnedList(AS400 system, String user, int selectionFileSystem, int selectionObjectRelation) {
        this(system, user);
    }

    public void setSelectionObjectRelation(int relation) {
    }

    public UserObjectsOwnedListEntry[] getObjectList() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        system.validateSignon();
        List<UserObjectsOwnedListEntry> out = new ArrayList<>();
        for (IBMiSystem.Profile p : system.host().all()) {
            String owner = p.get("OWNER", "*USRPRF");
            if ("*USRPRF".equals(owner) ? p.name().equals(user) : owner.equals(user))
                out.add(new UserObjectsOwnedListEntry("QSYS", p.name(), "*USRPRF"));
        }
        return out.toArray(new UserObjectsOwnedListEntry[0]);
    }
}
