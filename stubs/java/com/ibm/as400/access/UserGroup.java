// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import targets.ibmi.IBMiSystem;

/** A group profile: a user profile that other profiles name as their group. */
public class UserGroup extends User {
    public UserGroup(AS400 system, String name) {
        super(system, name);
    }

    UserGroup(AS400 system, IBMiSystem.Profile profile) {
        super(system, profile);
    }

    /** The names of the profiles whose group or supplemental groups name this one. */
    public String[] getMembers() throws java.io.IOException {
        return system.host().members(p().name()).toArray(new String[0]);
    }
}
