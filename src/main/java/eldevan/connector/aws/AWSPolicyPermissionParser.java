package eldevan.connector.aws;

import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import eldevan.Permission;

/**
 * The AWSPolicyPermissionParser parses a policy and creates a list of Permission objects.
 *
 */
public class AWSPolicyPermissionParser {

    /** The policy to parse into a list of permissions. */
    private Policy policy;

    /** The list of all permissions parsed from the policy. */
    private List<Permission> all;


    /**
     * The AWSPolicyPermissionParser parses a policy and creates a list of Permission objects.
     *
     * @param policy The organizations policy whose JSON content is parsed
     * @throws UnsupportedEncodingException if the policy cannot be decoded and parsed by the Amazon policy class
     */
    public AWSPolicyPermissionParser(com.amazonaws.services.organizations.model.Policy policy)
        throws UnsupportedEncodingException {
        // The list must exist before parse() runs, because parse() only appends to it.
        this.all = new ArrayList<Permission>();

        // We have the json from our aws policy.  Let's see if the JSON will decode and parse it
        // properly.
        try {
            this.policy = Policy.fromJson(policy.getContent());
        } catch (IllegalArgumentException ex) {
            throw new UnsupportedEncodingException(
                    "Policy did not decode so it could be parsed by com.amazonaws.auth.policy.Policy.fromJson");
        }

        // now parse it.
        this.parse();
    }

    /**
     * The AWSPolicyPermissionParser parses a policy and creates a list of Permission objects.
     *
     * @param policy The JSON string from the policy to parse
     * @throws UnsupportedEncodingException if the policy cannot be decoded and parsed by the Amazon policy class
     */
    public AWSPolicyPermissionParser(String policy)
            throws UnsupportedEncodingException {
        // The list must exist before parse() runs, because parse() only appends to it.
        this.all = new ArrayList<Permission>();

        // We have the json from our aws policy.  Let's see if the JSON will decode and parse it
        // properly.
        try {
            this.policy = Policy.fromJson(policy);
        } catch (IllegalArgumentException ex) {
            throw new UnsupportedEncodingException(
                    "Policy did not decode so it could be parsed by com.amazonaws.auth.policy.Policy.fromJson");
        }

        // now parse it.
        this.parse();
    }

    /**
     * Parse our stored policy and store the targets and the rights from the action statements.
     *
     * @throws UnsupportedEncodingException if the policy cannot be parsed by the Amazon policy class
     */
    public void parse() throws UnsupportedEncodingException {
        // This appends to the existing list without clearing it, so calling parse() again on the
        // same parser adds every permission a second time.
        try {
            // Let's parse it.
            for (Statement statement : this.policy.getStatements()) {

                // Iterate through the resources if our principals are empty.
                // If we have principals let's create a valid permission object based on them
                if (!statement.getPrincipals().isEmpty()){
                    // We have some principals to add
                    for (Principal principal: statement.getPrincipals()) {
                        // We have some actions to add for each principal
                        for (Action a : statement.getActions()) {
                            // One permission is made per principal and action pair. For example, 2
                            // principals and 3 actions give 6 permissions, and a statement with no
                            // actions gives none.
                            Permission p = new Permission();

                            // We must have a target
                            p.setTarget(principal.getProvider() + "/" + principal.getId());
                            // For example, provider "AWS", id "123" and an allowed action
                            // "s3:GetObject" give target "AWS/123" and rights
                            // "allow:s3:GetObject".
                            p.setRights(getRightsString(statement, a));

                            // If we have a condition let's annotate that there is one.
                            if (!statement.getConditions().isEmpty())
                                p.setAnnotation("Has dynamic conditions");

                            // now add it to the all list of permissions.
                            this.all.add(p);
                        }
                    }
                }

                // Otherwise we just have resources
                else {
                    // We have some resources so let's create some permissions for them
                    for (Resource resource : statement.getResources()) {
                        // We have some actions
                        for (Action a : statement.getActions()) {
                            // Resources are used only when the statement has no principals. When
                            // principals are present, the resources are ignored.
                            Permission p = new Permission();

                            // We must have a target
                            p.setTarget(resource.getId());
                            p.setRights(getRightsString(statement, a));

                            // If we have a condition let's annotate that there is one.
                            if (!statement.getConditions().isEmpty())
                                p.setAnnotation("Has dynamic conditions");

                            // now add it to the all list of permissions.
                            this.all.add(p);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception thrown while walking the statements surfaces here as
            // UnsupportedEncodingException with this fixed message, and the original exception is
            // not attached as its cause.
            throw new UnsupportedEncodingException(
                    "Policy did not decode so it could be parsed by com.amazonaws.auth.policy.Policy.fromJson");
        }
    }

    /**
     * Returns the string created based on the statement effect and the action asked for.
     *
     * @param statement the statement to check for an action including allow or deny
     * @param action the action to add in like "allow:copy"
     * @return the string containing the action including the effect  like "allow:copy" or "deny:copy"
     */
    private String getRightsString(Statement statement, Action action) {

        // If the effect is neither Allow nor Deny, the empty string is returned as the rights.
        String rightsString = "";
        if (statement.getEffect().equals(Statement.Effect.Allow)) {
            rightsString = "allow:" + action.getActionName();
        } else if (statement.getEffect().equals(Statement.Effect.Deny)) {
            rightsString = "deny:" + action.getActionName();
        }
        return rightsString;
    }

    /**
     * @return the list of all permissions in the policy.
     */
    public List<Permission> getAll() {
        // This is the live list rather than a copy, so changes made by the caller are seen by this
        // parser.
        return this.all;
    }
}
