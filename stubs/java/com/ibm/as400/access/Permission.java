// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.util.Collections;
import java.util.Enumeration;

import targets.ibmi.IBMiSystem;

/**
 * The authorities to an object named by its path (/QSYS.LIB/NAME.TYPE). The stand-in system holds
 * user profiles only; a profile owner has *ALL authority to it and nobody else is authorized.
 */
public class Permission {
    private final String owner;

    public Permission(AS400 system, String path) throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        system.validateSignon();
        String p = path.trim().toUpperCase();
        int slash = p.lastIndexOf(47);
        String obj = p.substring(slash + 1);
        IBMiSystem.Profile prof = obj.endsWith(".USRPRF")
                ? system.host().find(obj.substring(0, obj.length() - 7)) : null;
        if (prof == null)
            throw new ObjectDoesNotExistException("CPF9801 Object " + path + " not found.");
        String o = prof.get("OWNER", "*USRPRF");
        this.owner = "*USRPRF".equals(o) ? prof.name() : o;
    }

    public Enumeration getAuthorizedUsers() {
        return Collections.enumeration(Collections.singletonList(owner));
    }

    public UserPermission getUserPermission(String user) {
        return owner.equalsIgnoreCase(user == null ? "" : user.trim()) ? new QSYSPermission(owner, "*ALL") : null;
    }
}
