// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.UnknownHostException;

import targets.ibmi.IBMiSystem;

public class AS400 {
    private final String systemName;
    private String userId;
    private String password;
    private boolean guiAvailable = true;
    private boolean signedOn;

    public AS400(String systemName, String userId, String password) {
        this.systemName = systemName;
        this.userId = userId == null ? null : userId.toUpperCase();
        this.password = password;
    }

    public AS400(String systemName, String userId, String password, String proxyServer) {
        this(systemName, userId, password);
    }

    IBMiSystem host() throws IOException {
        if (!IBMiSystem.answers(systemName))
            throw new UnknownHostException(systemName);
        return IBMiSystem.get();
    }

    String getUserId() {
        return userId;
    }

    public boolean isGuiAvailable() {
        return guiAvailable;
    }

    public void setGuiAvailable(boolean guiAvailable) throws PropertyVetoException {
        this.guiAvailable = guiAvailable;
    }

    /** Signs on with the user and password given to the constructor. */
    public void validateSignon() throws AS400SecurityException, IOException {
        if (signedOn)
            return;
        check(host().signOn(userId, password));
        signedOn = true;
    }

    /** Checks another user and password on the same system; throws when they do not sign on. */
    public boolean authenticate(String user, String password) throws AS400SecurityException, IOException {
        check(host().signOn(user, password));
        return true;
    }

    /** Changes the signed-on user password. */
    public void changePassword(String oldPassword, String newPassword) throws AS400SecurityException, IOException {
        check(host().changePassword(userId, oldPassword, newPassword));
        password = newPassword;
        signedOn = true;
    }

    public boolean isConnectionAlive() {
        return signedOn;
    }

    public void disconnectAllServices() {
        signedOn = false;
    }

    private static void check(String why) throws AS400SecurityException {
        if (why == null)
            return;
        int rc = why.startsWith("CPF2204") ? AS400SecurityException.USERID_UNKNOWN
                : why.startsWith("CPF22E3") ? AS400SecurityException.USERID_DISABLED
                : why.startsWith("CPF22E4") ? AS400SecurityException.PASSWORD_EXPIRED
                : AS400SecurityException.PASSWORD_INCORRECT;
        throw new AS400SecurityException(rc, why);
    }
}
