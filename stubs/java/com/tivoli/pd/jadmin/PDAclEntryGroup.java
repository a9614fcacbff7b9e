// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): a group's entry in
// an ACL, the group's id and permission letters.
package com.tivoli.pd.jadmin;

public class PDAclEntryGroup {

    final String id;
    private String permission;

    PDAclEntryGroup(String id, String permission) {
        this.id = id;
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
