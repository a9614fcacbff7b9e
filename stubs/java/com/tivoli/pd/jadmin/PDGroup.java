// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): a group of the
// policy server (registry name, description), read when the object is made, and the calls that list,
// create, change, fill and delete groups. Each call goes to the policy server stand-in through the
// context.
package com.tivoli.pd.jadmin;

import static com.tivoli.pd.jutil.PolicyServerLink.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRgyGroupName;

public class PDGroup {

    private final String id;
    private final String rgyName;
    private String description;

    @SuppressWarnings("unchecked")
    public PDGroup(PDContext ctxt, String id, PDMessages msgs) throws PDException {
        Map<String, Object> g = (Map<String, Object>) ctxt.send("group.get", body("id", id), msgs);
        this.id = (String) g.get("id");
        rgyName = (String) g.get("dn");
        description = (String) g.get("description");
    }

    public String getId() {
        return id;
    }

    public String getRgyName() {
        return rgyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(PDContext ctxt, String description, PDMessages msgs) throws PDException {
        setDescription(ctxt, id, description, msgs);
        this.description = description;
    }

    /** Adds the users (ids) to the group; each must be a user. */
    public void addMembers(PDContext ctxt, ArrayList<String> users, PDMessages msgs) throws PDException {
        ctxt.send("group.members", body("id", id, "users", users, "add", true), msgs);
    }

    public void removeMembers(PDContext ctxt, ArrayList<String> users, PDMessages msgs) throws PDException {
        ctxt.send("group.members", body("id", id, "users", users, "add", false), msgs);
    }

    /** The ids that match the pattern ("*": any characters; with byDn the DNs), at most maxReturn (0: all). */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> listGroups(PDContext ctxt, String pattern, int maxReturn, boolean byDn, PDMessages msgs)
            throws PDException {
        return new ArrayList<>((List<String>) ctxt.send("group.list", body("pattern", pattern, "max", maxReturn, "byDn", byDn), msgs));
    }

    /** Creates the registry entry and the policy server's group, in the container (may be null). */
    public static void createGroup(PDContext ctxt, String id, PDRgyGroupName rgyName, String description, String container,
            PDMessages msgs) throws PDException {
        ctxt.send("group.create", body("id", id, "dn", rgyName.getRgyName(), "description", description, "container", container), msgs);
    }

    public static void setDescription(PDContext ctxt, String id, String description, PDMessages msgs) throws PDException {
        ctxt.send("group.set", body("id", id, "description", description), msgs);
    }

    /** Deletes the group; with deleteFromRgy its registry entry too. */
    public static void deleteGroup(PDContext ctxt, String id, boolean deleteFromRgy, PDMessages msgs) throws PDException {
        ctxt.send("group.delete", body("id", id, "registry", deleteFromRgy), msgs);
    }
}
