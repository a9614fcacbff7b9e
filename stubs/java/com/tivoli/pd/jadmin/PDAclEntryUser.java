// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): a user's entry in an
// ACL, the user's id and permission letters.
package com.tivoli.pd.jadmin;

public class PDAclEntryUser {

    final String id;
    private String permission;

    PDAclEntryUser(String id, String permission) {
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
