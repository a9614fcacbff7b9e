// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): a user of the
// policy server (its registry names, description, single sign-on, account and password validity and
// groups), read when the object is made, and the calls that list, create, import, change and delete
// users. Each call goes to the policy server stand-in through the context.
package com.tivoli.pd.jadmin;

import static com.tivoli.pd.jutil.PolicyServerLink.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRgyUserName;

public class PDUser {

    private final String id;
    private final String rgyName;
    private final String firstName;
    private final String lastName;
    private String description;
    private boolean ssoUser;
    private boolean accountValid;
    private boolean passwordValid;
    private final ArrayList<String> groups = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PDUser(PDContext ctxt, String id, PDMessages msgs) throws PDException {
        Map<String, Object> u = (Map<String, Object>) ctxt.send("user.get", body("id", id), msgs);
        this.id = (String) u.get("id");
        rgyName = (String) u.get("dn");
        firstName = (String) u.get("cn");
        lastName = (String) u.get("sn");
        description = (String) u.get("description");
        ssoUser = Boolean.TRUE.equals(u.get("ssoUser"));
        accountValid = Boolean.TRUE.equals(u.get("accountValid"));
        passwordValid = Boolean.TRUE.equals(u.get("passwordValid"));
        groups.addAll((List<String>) u.get("groups"));
    }

    public String getId() {
        return id;
    }

    public String getRgyName() {
        return rgyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSSOUser() {
        return ssoUser;
    }

    public boolean isAccountValid() {
        return accountValid;
    }

    public boolean isPasswordValid() {
        return passwordValid;
    }

    /** The ids of the groups that hold the user. */
    public ArrayList<String> getGroups() {
        return groups;
    }

    public void setDescription(PDContext ctxt, String description, PDMessages msgs) throws PDException {
        setDescription(ctxt, id, description, msgs);
        this.description = description;
    }

    public void setSSOUser(PDContext ctxt, boolean ssoUser, PDMessages msgs) throws PDException {
        ctxt.send("user.set", body("id", id, "ssoUser", ssoUser), msgs);
        this.ssoUser = ssoUser;
    }

    public void setAccountValid(PDContext ctxt, boolean valid, PDMessages msgs) throws PDException {
        setAccountValid(ctxt, id, valid, msgs);
        accountValid = valid;
    }

    public void setPasswordValid(PDContext ctxt, boolean valid, PDMessages msgs) throws PDException {
        setPasswordValid(ctxt, id, valid, msgs);
        passwordValid = valid;
    }

    /** Sets the registry password; the server's password policy applies. */
    public void setPassword(PDContext ctxt, char[] password, PDMessages msgs) throws PDException {
        ctxt.send("user.set", body("id", id, "password", new String(password)), msgs);
    }

    /** The ids that match the pattern ("*": any characters; with byDn the DNs), at most maxReturn (0: all). */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> listUsers(PDContext ctxt, String pattern, int maxReturn, boolean byDn, PDMessages msgs)
            throws PDException {
        return new ArrayList<>((List<String>) ctxt.send("user.list", body("pattern", pattern, "max", maxReturn, "byDn", byDn), msgs));
    }

    /**
     * Creates the registry entry with the password and the policy server's user; groups (may be null)
     * get the user. The password policy applies unless noPwdPolicy.
     */
    public static void createUser(PDContext ctxt, String id, PDRgyUserName rgyName, String description, char[] password,
            ArrayList<String> groups, boolean ssoUser, boolean noPwdPolicy, PDMessages msgs) throws PDException {
        ctxt.send("user.create", body("id", id, "dn", rgyName.getRgyName(), "cn", rgyName.getFirstName(), "sn",
                rgyName.getLastName(), "description", description, "password", password == null ? null : new String(password),
                "groups", groups, "ssoUser", ssoUser, "noPolicy", noPwdPolicy), msgs);
    }

    /** Makes an existing registry entry (named by its DN) a user of the policy server. */
    public static void importUser(PDContext ctxt, String id, PDRgyUserName rgyName, ArrayList<String> groups, boolean ssoUser,
            PDMessages msgs) throws PDException {
        ctxt.send("user.import", body("id", id, "dn", rgyName.getRgyName(), "groups", groups, "ssoUser", ssoUser), msgs);
    }

    /** Deletes the user; with deleteFromRgy its registry entry too, else that entry stays. */
    public static void deleteUser(PDContext ctxt, String id, boolean deleteFromRgy, PDMessages msgs) throws PDException {
        ctxt.send("user.delete", body("id", id, "registry", deleteFromRgy), msgs);
    }

    public static void setAccountValid(PDContext ctxt, String id, boolean valid, PDMessages msgs) throws PDException {
        ctxt.send("user.set", body("id", id, "accountValid", valid), msgs);
    }

    public static void setPasswordValid(PDContext ctxt, String id, boolean valid, PDMessages msgs) throws PDException {
        ctxt.send("user.set", body("id", id, "passwordValid", valid), msgs);
    }

    public static void setDescription(PDContext ctxt, String id, String description, PDMessages msgs) throws PDException {
        ctxt.send("user.set", body("id", id, "description", description), msgs);
    }
}
