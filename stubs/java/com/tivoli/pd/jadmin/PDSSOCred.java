// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): a user's single
// sign-on credentials, one per resource (a "Web Resource" or a "Resource Group" that the policy server
// holds) with the user name and password to send there. Each call goes to the policy server stand-in
// through the context; the passwords stay on the server.
package com.tivoli.pd.jadmin;

import static com.tivoli.pd.jutil.PolicyServerLink.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

public class PDSSOCred {

    /** An empty password, for a credential set without one. */
    public static final char[] PDSSOCRED_EMPTYPASSWORD = new char[0];

    private PDSSOCred() {
    }

    /** One credential as listed: resource, its type and the user name there. */
    public static class CredInfo {
        private final String resourceName;
        private final String resourceType;
        private final String resourceUser;

        CredInfo(String resourceName, String resourceType, String resourceUser) {
            this.resourceName = resourceName;
            this.resourceType = resourceType;
            this.resourceUser = resourceUser;
        }

        public String getResourceName() {
            return resourceName;
        }

        public String getResourceType() {
            return resourceType;
        }

        public String getResourceUser() {
            return resourceUser;
        }
    }

    /** The user's credentials. */
    @SuppressWarnings("unchecked")
    public static ArrayList<CredInfo> listAndShowSSOCreds(PDContext ctxt, String user, PDMessages msgs) throws PDException {
        ArrayList<CredInfo> out = new ArrayList<>();
        for (Object o : (List<Object>) ctxt.send("sso.list", body("id", user), msgs)) {
            Map<String, Object> c = (Map<String, Object>) o;
            out.add(new CredInfo((String) c.get("resource"), (String) c.get("type"), (String) c.get("resourceUser")));
        }
        return out;
    }

    /** A new credential; the resource must exist with that type, and the user must have none for it. */
    public static void createSSOCred(PDContext ctxt, String resourceName, String resourceType, String user, String resourceUser,
            char[] password, PDMessages msgs) throws PDException {
        ctxt.send("sso.create", body("id", user, "resource", resourceName, "type", resourceType, "resourceUser", resourceUser,
                "password", new String(password)), msgs);
    }

    /** Changes the user name and password of an existing credential. */
    public static void setSSOCred(PDContext ctxt, String user, String resourceName, String resourceType, String resourceUser,
            char[] password, PDMessages msgs) throws PDException {
        ctxt.send("sso.set", body("id", user, "resource", resourceName, "type", resourceType, "resourceUser", resourceUser,
                "password", new String(password)), msgs);
    }

    public static void deleteSSOCred(PDContext ctxt, String resourceName, String resourceType, String user, PDMessages msgs)
            throws PDException {
        ctxt.send("sso.delete", body("id", user, "resource", resourceName, "type", resourceType), msgs);
    }
}
