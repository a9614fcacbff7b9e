// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

/** One object a user owns; the owner holds every data right on it. */
public class UserObjectsOwnedListEntry {
    private final String library;
    private final String name;
    private final String type;

    UserObjectsOwnedListEntry(String library, String name, String type) {
        this.library = library;
        this.name = name;
        this.type = type;
    }

    public String getLibraryName() { return library; }
    public String getObjectName() { return name; }
    public String getObjectType() { return type; }
    public boolean getDataAdd() { return true; }
    public boolean getDataDelete() { return true; }
    public boolean getDataExecute() { return true; }
    public boolean getDataRead() { return true; }
    public boolean getDataUpdate() { return true; }
}
