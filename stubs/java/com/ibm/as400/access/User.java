// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.io.IOException;
import java.util.List;

import targets.ibmi.IBMiSystem;

/**
 * A user profile as read from the system. The connectors call its getters by reflection, named
 * after their schema attributes, so each getter below reads one profile parameter.
 */
public class User {
    final AS400 system;
    final String name;
    private IBMiSystem.Profile profile;

    public User(AS400 system, String name) {
        this.system = system;
        this.name = name == null ? null : name.trim().toUpperCase();
    }

    User(AS400 system, IBMiSystem.Profile profile) {
        this(system, profile.name());
        this.profile = profile;
    }

    /** Reads the profile from the system; false when there is no profile of that name. */
    public boolean exists() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
            IOException, ObjectDoesNotExistException {
        system.validateSignon();
        profile = system.host().find(name);
        return profile != null;
    }

    IBMiSystem.Profile p() {
        if (profile == null) {
            try {
                profile = system.host().find(name);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (profile == null)
                throw new IllegalStateException("CPF2204 User profile " + name + " not found.");
        }
        return profile;
    }

    private static String[] array(List<String> values) {
        return values.toArray(new String[0]);
    }

    private static long number(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public String getUserProfileName() {
        return p().name();
    }

    public String getStatus() {
        return p().get("STATUS", "*ENABLED");
    }

    public boolean isPasswordSetExpire() {
        return "*YES".equals(p().get("PWDEXP", "*NO"));
    }

    public String getUserClassName() {
        return p().get("USRCLS", "*USER");
    }

    public String getDescription() {
        return p().get("TEXT", "");
    }

    public String[] getSpecialAuthority() {
        return array(p().list("SPCAUT"));
    }

    public String getGroupProfileName() {
        return p().get("GRPPRF", "*NONE");
    }

    public String[] getSupplementalGroups() {
        return array(p().list("SUPGRPPRF"));
    }

    public long getUserID() {
        return number(p().get("UID", "0"));
    }

    public long getGroupID() {
        return number(p().get("GID", "0"));
    }

    public String getHomeDirectory() {
        return p().get("HOMEDIR", "/home/" + name);
    }

    public String getInitialProgram() {
        return p().get("INLPGM", "*NONE");
    }

    public String getInitialMenu() {
        return p().get("INLMNU", "MAIN");
    }

    public String getLimitCapabilities() {
        return p().get("LMTCPB", "*NO");
    }

    public String getCurrentLibraryName() {
        return p().get("CURLIB", "*CRTDFT");
    }

    public String getOwner() {
        return p().get("OWNER", "*USRPRF");
    }

    public String toString() {
        return name;
    }
}
