// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

/** One user authority to an object. */
public class UserPermission {
    private final String userProfileName;

    UserPermission(String userProfileName) {
        this.userProfileName = userProfileName;
    }

    public String getUserProfileName() {
        return userProfileName;
    }
}
