// Stand-in for AWS Organizations (part of the AWS stand-in, targets.rest.aws.AwsRoutes): the JSON 1.1
// actions that the AWS connector's calls make, over the organization's root, accounts, organizational
// units, service control policies and their targets in the Store. Only the master account may call.
package targets.rest.aws;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.Store;
import targets.rest.aws.AwsRoutes.AwsError;
import targets.rest.aws.AwsRoutes.Caller;

/** One Organizations call: {@link #run} answers the JSON object of the action's output. */
class Organizations {

    final Store store;
    final Caller caller;
    final Map<String, Object> org;
    final String master;
    Map<String, Object> in;

    Organizations(Store store, Caller caller) {
        this.store = store;
        this.caller = caller;
        List<Map<String, Object>> orgs = store.list("org_organization");
        this.org = orgs.isEmpty() ? null : orgs.get(0);
        this.master = org == null ? null : (String) org.get("MasterAccountId");
    }

    Map<String, Object> run(String action, Map<String, Object> input) throws AwsError {
        this.in = input;
        if (org == null)
            throw error("AWSOrganizationsNotInUseException", "Your account is not a member of an organization.");
        // Every action is refused to any account but the master here, whereas Organizations itself
        // lets any member account of the organization call DescribeOrganization.
        if (!master.equals(caller.account))
            throw error("AccessDeniedException", "You don't have permissions to access this resource.");
        Map<String, Object> out = new LinkedHashMap<>();
        switch (action) {
        case "DescribeOrganization":
            out.put("Organization", organization());
            return out;
        case "ListRoots":
            return page("Roots", roots());
        case "ListAccounts": {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> a : store.list("org_accounts"))
                all.add(account(a));
            return page("Accounts", all);
        }
        case "DescribeAccount": {
            String id = text("AccountId");
            if (!id.matches("\\d{12}"))
                throw error("InvalidInputException", "You provided a value that does not match the required pattern.");
            Map<String, Object> a = store.get("org_accounts", id);
            if (a == null)
                throw error("AccountNotFoundException", "You specified an account that doesn't exist.");
            out.put("Account", account(a));
            return out;
        }
        case "ListParents": {
            String child = text("ChildId");
            Map<String, Object> c = child.matches("\\d{12}") ? store.get("org_accounts", child) : store.get("org_units", child);
            if (c == null)
                throw error("ChildNotFoundException", "We can't find an organizational unit (OU) or AWS account with the ChildId that you specified.");
            String parent = (String) c.get("ParentId");
            return page("Parents", List.of(entry("Id", parent, "Type", parent.startsWith("r-") ? "ROOT" : "ORGANIZATIONAL_UNIT")));
        }
        case "DescribeOrganizationalUnit": {
            String id = text("OrganizationalUnitId");
            if (!id.matches("ou-[0-9a-z]{4,32}-[a-z0-9]{8,32}"))
                throw error("InvalidInputException", "You provided a value that does not match the required pattern.");
            Map<String, Object> ou = store.get("org_units", id);
            if (ou == null)
                throw error("OrganizationalUnitNotFoundException",
                        "We can't find an organizational unit (OU) with the OrganizationalUnitId that you specified.");
            out.put("OrganizationalUnit", unit(ou));
            return out;
        }
        case "ListOrganizationalUnitsForParent": {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> ou : children("org_units"))
                all.add(unit(ou));
            return page("OrganizationalUnits", all);
        }
        case "ListAccountsForParent": {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> a : children("org_accounts"))
                all.add(account(a));
            return page("Accounts", all);
        }
        case "ListChildren": {
            String type = text("ChildType");
            List<Map<String, Object>> all = new ArrayList<>();
            // Any ChildType other than ACCOUNT lists OUs in this stub, whereas Organizations
            // rejects a ChildType that is neither ACCOUNT nor ORGANIZATIONAL_UNIT.
            for (Map<String, Object> c : children(type.equals("ACCOUNT") ? "org_accounts" : "org_units"))
                all.add(entry("Id", c.get("Id"), "Type", type));
            return page("Children", all);
        }
        case "ListPolicies": {
            String filter = text("Filter");
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> pol : store.list("org_policies"))
                if (filter.equals(pol.get("Type")))
                    all.add(summary(pol));
            return page("Policies", all);
        }
        case "ListPoliciesForTarget": {
            String target = text("TargetId");
            String filter = text("Filter");
            if (targetArn(target) == null)
                throw error("TargetNotFoundException", "We can't find a root, OU, account, or policy with the TargetId that you specified.");
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> t : store.list("org_policy_targets")) {
                Map<String, Object> pol = store.get("org_policies", (String) t.get("PolicyId"));
                if (target.equals(t.get("TargetId")) && pol != null && filter.equals(pol.get("Type")))
                    all.add(summary(pol));
            }
            return page("Policies", all);
        }
        case "ListTargetsForPolicy": {
            Map<String, Object> pol = policy();
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> t : store.list("org_policy_targets"))
                if (pol.get("Id").equals(t.get("PolicyId"))) {
                    String id = (String) t.get("TargetId");
                    Map<String, Object> target = id.startsWith("r-") ? store.get("org_roots", id)
                            : id.startsWith("ou-") ? store.get("org_units", id) : store.get("org_accounts", id);
                    all.add(entry("TargetId", id, "Arn", targetArn(id), "Name", target == null ? null : target.get("Name"), "Type",
                            id.startsWith("r-") ? "ROOT" : id.startsWith("ou-") ? "ORGANIZATIONAL_UNIT" : "ACCOUNT"));
                }
            return page("Targets", all);
        }
        case "DescribePolicy": {
            Map<String, Object> pol = policy();
            out.put("Policy", entry("PolicySummary", summary(pol), "Content", pol.get("Content")));
            return out;
        }
        default:
            throw error("UnknownOperationException", "The action or operation requested is invalid: " + action);
        }
    }

    // ---- the organization's records as Organizations answers them

    Map<String, Object> organization() {
        Map<String, Object> masterAccount = store.get("org_accounts", master);
        return entry("Id", org.get("Id"), "Arn", "arn:aws:organizations::" + master + ":organization/" + org.get("Id"),
                "FeatureSet", org.getOrDefault("FeatureSet", "ALL"), "MasterAccountArn", account(masterAccount).get("Arn"),
                "MasterAccountId", master, "MasterAccountEmail", masterAccount.get("Email"));
    }

    List<Map<String, Object>> roots() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Each root always reports service control policies as enabled, whatever the store holds,
        // whereas Organizations lists the policy types actually enabled on that root.
        for (Map<String, Object> r : store.list("org_roots"))
            out.add(entry("Id", r.get("Id"), "Arn", targetArn((String) r.get("Id")), "Name", r.get("Name"), "PolicyTypes",
                    List.of(entry("Type", "SERVICE_CONTROL_POLICY", "Status", "ENABLED"))));
        return out;
    }

    Map<String, Object> account(Map<String, Object> a) {
        return entry("Id", a.get("Id"), "Arn", targetArn((String) a.get("Id")), "Email", a.get("Email"), "Name", a.get("Name"),
                "Status", a.get("Status"), "JoinedMethod", a.get("JoinedMethod"),
                "JoinedTimestamp", a.get("JoinedTimestamp") == null ? null : Instant.parse((String) a.get("JoinedTimestamp")).getEpochSecond());
    }

    Map<String, Object> unit(Map<String, Object> ou) {
        return entry("Id", ou.get("Id"), "Arn", targetArn((String) ou.get("Id")), "Name", ou.get("Name"));
    }

    Map<String, Object> summary(Map<String, Object> pol) {
        boolean aws = Boolean.TRUE.equals(pol.get("AwsManaged"));
        String arn = aws ? "arn:aws:organizations::aws:policy/" + pol.get("Type").toString().toLowerCase() + "/" + pol.get("Id")
                : "arn:aws:organizations::" + master + ":policy/" + org.get("Id") + "/" + pol.get("Type").toString().toLowerCase() + "/" + pol.get("Id");
        return entry("Id", pol.get("Id"), "Arn", arn, "Name", pol.get("Name"), "Description", pol.get("Description"),
                "Type", pol.get("Type"), "AwsManaged", aws);
    }

    /** The ARN of a root, OU or account, or null when there is none with that id. */
    String targetArn(String id) {
        String base = "arn:aws:organizations::" + master + ":";
        if (id.startsWith("r-"))
            return store.get("org_roots", id) == null ? null : base + "root/" + org.get("Id") + "/" + id;
        if (id.startsWith("ou-"))
            return store.get("org_units", id) == null ? null : base + "ou/" + org.get("Id") + "/" + id;
        return store.get("org_accounts", id) == null ? null : base + "account/" + org.get("Id") + "/" + id;
    }

    /** The accounts or OUs whose parent is the ParentId of the call. */
    List<Map<String, Object>> children(String table) throws AwsError {
        String parent = text("ParentId");
        if (store.get("org_roots", parent) == null && store.get("org_units", parent) == null)
            throw error("ParentNotFoundException", "We can't find a root or OU with the ParentId that you specified.");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : store.list(table))
            if (parent.equals(c.get("ParentId")))
                out.add(c);
        return out;
    }

    Map<String, Object> policy() throws AwsError {
        Map<String, Object> pol = store.get("org_policies", text("PolicyId"));
        if (pol == null)
            throw error("PolicyNotFoundException", "We can't find a policy with the PolicyId that you specified.");
        return pol;
    }

    // ---- paging, input

    /** NextToken: the index of the next entry; MaxResults: 20 unless given. */
    Map<String, Object> page(String name, List<Map<String, Object>> all) throws AwsError {
        int from;
        try {
            // The token here is just the decimal index of the next entry, so a first page of 20
            // out of 45 entries gives NextToken 20, then 40; Organizations hands out opaque tokens
            // instead.
            from = in.get("NextToken") == null ? 0 : Integer.parseInt(in.get("NextToken").toString());
        } catch (NumberFormatException e) {
            throw error("InvalidInputException", "You specified an invalid value for nextToken.");
        }
        // MaxResults is used as given with no range check, unlike Organizations, which accepts
        // only values from 1 to 20 for these list actions.
        int max = in.get("MaxResults") == null ? 20 : ((Number) in.get("MaxResults")).intValue();
        int to = Math.min(all.size(), from + max);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(name, all.subList(Math.min(from, to), to));
        if (to < all.size())
            out.put("NextToken", String.valueOf(to));
        return out;
    }

    String text(String name) throws AwsError {
        Object v = in.get(name);
        if (v == null || v.toString().isEmpty())
            throw error("InvalidInputException", "You provided a value that does not match the required pattern: " + name + " is missing.");
        return v.toString();
    }

    static AwsError error(String code, String message) {
        return new AwsError(400, code, message);
    }

    /** An answer object without its null values. */
    static Map<String, Object> entry(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            if (pairs[i + 1] != null)
                m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}
