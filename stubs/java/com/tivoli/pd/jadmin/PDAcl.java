// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): an ACL of the policy
// server with its user and group entries, read when the object is made, and the calls that set and
// remove entries. Each call goes to the policy server stand-in through the context.
package com.tivoli.pd.jadmin;

import static com.tivoli.pd.jutil.PolicyServerLink.body;

import java.util.HashMap;
import java.util.Map;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

public class PDAcl {

    private final String id;
    private final HashMap<String, PDAclEntryUser> users = new HashMap<>();
    private final HashMap<String, PDAclEntryGroup> groups = new HashMap<>();

    @SuppressWarnings("unchecked")
    public PDAcl(PDContext ctxt, String id, PDMessages msgs) throws PDException {
        Map<String, Object> a = (Map<String, Object>) ctxt.send("acl.get", body("id", id), msgs);
        this.id = (String) a.get("id");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) a.get("users")).entrySet())
            users.put(e.getKey(), new PDAclEntryUser(e.getKey(), (String) e.getValue()));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) a.get("groups")).entrySet())
            groups.put(e.getKey(), new PDAclEntryGroup(e.getKey(), (String) e.getValue()));
    }

    /** The user entries by user id. */
    public HashMap<String, PDAclEntryUser> getPDAclEntriesUser() {
        return users;
    }

    /** The group entries by group id. */
    public HashMap<String, PDAclEntryGroup> getPDAclEntriesGroup() {
        return groups;
    }

    /** Writes the entry's permissions into the ACL (adds the entry when the user has none). */
    public static void setPDAclEntryUser(PDContext ctxt, String aclId, PDAclEntryUser entry, PDMessages msgs) throws PDException {
        ctxt.send("acl.setEntry", body("id", aclId, "kind", "users", "entry", entry.id, "permission", entry.getPermission()), msgs);
    }

    public void setPDAclEntryGroup(PDContext ctxt, PDAclEntryGroup entry, PDMessages msgs) throws PDException {
        ctxt.send("acl.setEntry", body("id", id, "kind", "groups", "entry", entry.id, "permission", entry.getPermission()), msgs);
        groups.put(entry.id, entry);
    }

    public void removePDAclEntryUser(PDContext ctxt, String userId, PDMessages msgs) throws PDException {
        ctxt.send("acl.removeEntry", body("id", id, "kind", "users", "entry", userId), msgs);
        users.remove(userId);
    }

    public void removePDAclEntryGroup(PDContext ctxt, String groupId, PDMessages msgs) throws PDException {
        ctxt.send("acl.removeEntry", body("id", id, "kind", "groups", "entry", groupId), msgs);
        groups.remove(groupId);
    }
}
