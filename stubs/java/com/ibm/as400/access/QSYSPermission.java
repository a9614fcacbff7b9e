// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

/** A user authority to a library object: *ALL, *CHANGE, *USE, *EXCLUDE. */
public class QSYSPermission extends UserPermission {
    private final String objectAuthority;

    QSYSPermission(String userProfileName, String objectAuthority) {
        super(userProfileName);
        this.objectAuthority = objectAuthority;
    }

    public String getObjectAuthority() {
        return objectAuthority;
    }
}
