/*
 * Drives each AWS connector job through Runner against a RestStandIn that serves AwsRoutes over
 * HTTPS on port 443, with a new server and a freshly read definition for every test. A test edits
 * the definition map aws (its attributes, or its schemas through singleAccount) and then calls
 * Runner.run with a job name such as test, iterate, get or provision. It then checks the returned
 * JSON lines by substring. Because setUp rereads the file and builds a new AwsRoutes each time,
 * edits one test makes to aws don't reach the next.
 */
package eldevan.connector.aws;

import static host.Jobs.attributes;
import static host.Jobs.failure;
import static host.Jobs.line;
import static host.Jobs.requestsFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.aws.AwsRoutes;

/**
 * AWSConnectorSDK's jobs, run as the host runs them from stubs/apps/aws.json (the connector's keys in
 * the management account 111111111111, every account's IAM data through its
 * OrganizationAccountAccessRole, 444444444444 excluded) against the AWS stand-in (seeded from
 * stubs/data/aws). The SDK fixes the host names, so the stand-in serves them over TLS on 443 (the
 * pom runs *OverTlsTest with stubs/tls/hosts and the trust store).
 */
class AWSConnectorSDKOverTlsTest {

    /**
     * User ARNs in the management account, used both as identities for get and as search keys in
     * aggregated lines; BOB's ARN carries the IAM path eng/.
     */
    static final String ALICE = "arn:aws:iam::111111111111:user/alice";
    static final String BOB = "arn:aws:iam::111111111111:user/eng/bob";

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server instance.
     */
    RestStandIn server;
    /**
     * The parsed app definition; tests and singleAccount change this map in place, and every later
     * Runner.run call reads it as it stands at that moment.
     */
    Map<String, Object> aws;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // A fixed port 443 rather than a free port (the Mongo tests pass 0), because the SDK
        // builds the service host names itself and so reaches them on the default HTTPS port.
        server = RestStandIn.startHttps(443, new AwsRoutes());
        // Read anew for every test so that each test's edits to aws start from the file's
        // contents.
        aws = Runner.readJson("stubs/apps/aws.json");
    }

    @AfterEach
    void tearDown() {
        // Frees port 443 so that the next test's setUp can listen on it again.
        server.stop();
    }

    /** The definition with the connector's own keys only: one account, IAM object types only. */
    @SuppressWarnings("unchecked")
    Map<String, Object> singleAccount() {
        // Removing the role settings leaves the connector with its own keys in one account.
        // Dropping the Organizations object types (AWSAccount, OrganizationUnit, SCP) keeps test
        // and iterate to IAM data only.
        for (String name : List.of("roleName", "manageAllAccountsIAMData", "excludeAWSAccountIdList"))
            attributes(aws).remove(name);
        ((List<Map<String, Object>>) aws.get("schemas")).removeIf(
                s -> List.of("AWSAccount", "OrganizationUnit", "SCP").contains(s.get("objectType")));
        // Returns the same map it edited, so a caller may ignore the result, as the single-account
        // test does.
        return aws;
    }

    List<String> provision(String requests) throws Exception {
        // Writes the given request JSON into the temp directory through requestsFile and passes
        // that file's path to the provision job; callers read one result line per request, in
        // request order.
        return Runner.run(aws, "provision", requestsFile(tmp, requests));
    }

    String get(String objectType, String id) throws Exception {
        // Keeps only the first output line, since get prints one object; an unknown identity shows
        // up as ObjectNotFoundException thrown out of Runner.run, not as an empty list.
        return Runner.run(aws, "get", objectType, id).get(0);
    }

    @Test
    void checksTheConnection() throws Exception {
        // the management account through Organizations, then a role session in each other account
        assertEquals(List.of("test: ok"), Runner.run(aws, "test"));
        // A wrong access key id makes the connection test fail with InvalidConfigurationException,
        // and its message starts with the service's own error text.
        attributes(aws).put("kid", "AKIAWRONGKEY00000000");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(aws, "test"));
        assertTrue(e.getMessage().startsWith("Test Connection Failed: The security token included in the request is invalid."));
    }

    @Test
    void checksTheConnectionAndAggregatesWithTheKeysAloneWithoutARole() throws Exception {
        singleAccount();
        assertEquals(List.of("test: ok"), Runner.run(aws, "test"));
        List<String> users = Runner.run(aws, "iterate", "account");
        // Four users, all under 111111111111: with the role settings gone, no member account is
        // read.
        assertEquals(4, users.size());
        assertTrue(users.stream().allMatch(u -> u.contains("\"ARN\":\"arn:aws:iam::111111111111:user/")));
    }

    @Test
    void aggregatesTheAccountsOfEveryMemberAccount() throws Exception {
        // pages of two, account after account; 444444444444 is excluded
        List<String> users = Runner.run(aws, "iterate", "account");
        // Six users, against four from the management account alone in the single-account test.
        // The two member-account users checked below each appear exactly once, so moving from page
        // to page and from account to account repeats no one.
        assertEquals(6, users.size());
        assertEquals(1, users.stream().filter(u -> u.contains("arn:aws:iam::222222222222:user/carol")).count());
        assertEquals(1, users.stream().filter(u -> u.contains("arn:aws:iam::333333333333:user/erin")).count());
        // Matching the whole quoted ARN pair, not the bare ARN, picks the line whose own ARN this
        // is rather than any line that merely mentions it.
        String alice = line(users, "\"ARN\":\"" + ALICE + "\"");
        assertTrue(alice.contains("\"Groups\":[\"arn:aws:iam::111111111111:group/Admins\",\"arn:aws:iam::111111111111:group/eng/Developers\"]"));
        assertTrue(alice.contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]"));
        assertTrue(alice.contains("\"CustomerManagedPolicies\":[\"arn:aws:iam::111111111111:policy/S3ReadReports\"]"));
        // An inline policy id is the owner's ARN, then :InlinePolicy:, then the policy name; the
        // same form is passed to get in readsOneObject.
        assertTrue(alice.contains("\"InlinePolicies\":[\"" + ALICE + ":InlinePolicy:AllowBilling\"]"));
        assertTrue(alice.contains("\"ConsoleAccess\":\"Enabled\"") && alice.contains("\"SerialNumber\":\"arn:aws:iam::111111111111:mfa/alice\""));
        // bob's key is inactive but his SSH key is active; dave has neither password nor key
        assertTrue(line(users, BOB).contains("\"*disabled*\":false"));
        // It is true for a user with no password and no key at all.
        assertTrue(line(users, "user/dave").contains("\"*disabled*\":true"));
    }

    @Test
    void aggregatesGroupsRolesAndPolicies() throws Exception {
        List<String> groups = Runner.run(aws, "iterate", "group");
        assertEquals(3, groups.size());
        // Group inline policy ids follow the same ARN plus :InlinePolicy: plus name form as users'
        // ids.
        assertTrue(line(groups, "group/eng/Developers").contains("\"InlinePolicies\":[\"arn:aws:iam::111111111111:group/eng/Developers:InlinePolicy:DevLogs\"]"));
        assertTrue(line(groups, "group/Ops").contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/PowerUserAccess\"]"));
        List<String> roles = Runner.run(aws, "iterate", "Role");
        assertEquals(4, roles.size());
        // rights is written as the statement's effect, a colon, then its action.
        assertTrue(line(roles, "AuditReadOnly").contains("\"rights\":\"allow:sts:AssumeRole\""));
        // managed policies from the connector's own account, with the groups and roles they are attached to
        List<String> awsPolicies = Runner.run(aws, "iterate", "AWSManagedPolicy");
        // Managed policies are read from the connector's own account only, so this count doesn't
        // grow with the member accounts.
        assertEquals(4, awsPolicies.size());
        String admin = line(awsPolicies, "\"PolicyName\":\"AdministratorAccess\"");
        assertTrue(admin.contains("\"PolicyGroups\":[\"arn:aws:iam::111111111111:group/Admins\"]"));
        assertTrue(admin.contains("\"PolicyRoles\":[\"arn:aws:iam::111111111111:role/OrganizationAccountAccessRole\"]"));
        // The wildcard action appears as allow:*.
        assertTrue(admin.contains("\"rights\":\"allow:*\""));
        List<String> customerPolicies = Runner.run(aws, "iterate", "CustomerManagedPolicy");
        assertEquals(2, customerPolicies.size());
        assertTrue(line(customerPolicies, "DenyDeleteBuckets").contains("\"rights\":\"deny:s3:DeleteBucket\""));
        List<String> inline = Runner.run(aws, "iterate", "InlinePolicy");
        assertEquals(3, inline.size());
        assertTrue(line(inline, "AuditTrail").contains("\"rights\":\"allow:cloudtrail:LookupEvents\""));
    }

    @Test
    void aggregatesTheOrganization() throws Exception {
        List<String> accounts = Runner.run(aws, "iterate", "AWSAccount");
        assertEquals(4, accounts.size());
        // an account under the root names the root, one under a unit names the unit
        assertTrue(line(accounts, "\"AWSAccountId\":\"111111111111\"").contains("\"OrganizationUnit\":\"arn:aws:organizations::111111111111:root/o-exampleorg1/r-ab12\""));
        assertTrue(line(accounts, "\"AWSAccountId\":\"333333333333\"").contains("ou/o-exampleorg1/ou-ab12-platform\""));
        // the root first, then the units level by level
        List<String> units = Runner.run(aws, "iterate", "OrganizationUnit");
        assertEquals(4, units.size());
        // Order is part of the check: index 0 must be the root, so returning units in another
        // order fails here.
        assertTrue(units.get(0).contains("\"OUId\":\"r-ab12\""));
        // Index 3 is the deepest unit, Platform, and its Parent is the ARN of the Engineering
        // unit.
        assertTrue(units.get(3).contains("\"OUName\":\"Platform\"")
                && units.get(3).contains("\"Parent\":\"arn:aws:organizations::111111111111:ou/o-exampleorg1/ou-ab12-engineer\""));
        // A unit line carries the ids of the service control policies attached to it; the same p-
        // ids identify the SCP objects below.
        assertTrue(line(units, "Engineering").contains("p-denyregions1"));
        List<String> scps = Runner.run(aws, "iterate", "SCP");
        assertEquals(3, scps.size());
        assertTrue(line(scps, "p-denyleaving1").contains("\"rights\":\"deny:organizations:LeaveOrganization\""));
    }

    @Test
    void readsOneObject() throws Exception {
        // get takes the full user ARN, path and account included, as the identity.
        assertTrue(get("account", BOB).contains("\"AWS CodeCommit SSH Keys\":[{\"Status\":\"Active\""));
        assertTrue(get("account", "arn:aws:iam::222222222222:user/carol").contains("\"Groups\":[\"arn:aws:iam::222222222222:group/Ops\"]"));
        // An organization account is addressed by an ARN that ends in its twelve-digit account id.
        assertTrue(get("AWSAccount", "arn:aws:organizations::111111111111:account/o-exampleorg1/222222222222")
                .contains("\"AWSAccountName\":\"Example Development\""));
        // the root isn't a unit: Organizations refuses its id, and the connector reads the root instead
        assertTrue(get("OrganizationUnit", "arn:aws:organizations::111111111111:root/o-exampleorg1/r-ab12").contains("\"OUName\":\"Root\""));
        assertTrue(get("InlinePolicy", ALICE + ":InlinePolicy:AllowBilling").contains("aws-portal:ViewBilling"));
        // An unknown user and an unknown account id both end in ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> get("account", "arn:aws:iam::111111111111:user/nobody"));
        assertThrows(ObjectNotFoundException.class, () -> get("AWSAccount", "arn:aws:organizations::111111111111:account/o-exampleorg1/999999999999"));
    }

    @Test
    void provisionsAccountsAndASecondReadShowsTheChanges() throws Exception {
        // A stored plan file is passed straight to the provision job, so the provision helper that
        // writes a temp file isn't needed here.
        List<String> out = Runner.run(aws, "provision", "stubs/plans/aws-accounts.json");
        // Four requests give four result lines; the failure message prints all of them to show
        // which one did not commit.
        assertEquals(4, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());
        // the new user's access key is handed back once, with its secret
        assertTrue(line(out, "user/frank").contains("\"secretKey\":"));

        String frank = get("account", "arn:aws:iam::111111111111:user/frank");
        assertTrue(frank.contains("\"Groups\":[\"arn:aws:iam::111111111111:group/eng/Developers\"]"));
        // a password that must be reset brings the policy that lets the user change it
        assertTrue(frank.contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/IAMUserChangePassword\",\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]"));
        assertTrue(frank.contains("\"ConsoleAccess\":\"Enabled\"") && frank.contains("\"*disabled*\":false"));
        String bob = get("account", BOB);
        assertTrue(bob.contains("\"Groups\":[\"arn:aws:iam::111111111111:group/Admins\"]"));
        assertTrue(bob.contains("\"CustomerManagedPolicies\":[\"arn:aws:iam::111111111111:policy/S3ReadReports\"]"));
        String alice = get("account", ALICE);
        // After the plan the user has no managed or inline policies, and the attribute names
        // vanish from the line instead of showing empty lists.
        assertFalse(alice.contains("AWSManagedPolicies") || alice.contains("InlinePolicies"));
        // The plan deletes this user, so reading it afterwards must fail.
        assertThrows(ObjectNotFoundException.class, () -> get("account", "arn:aws:iam::111111111111:user/dave"));
    }

    @Test
    void createsNoAccessKeyWhenTheAttributeIsFalse() throws Exception {
        // AccessKey given as the string false must stop an access key from being made, so neither
        // the result nor a later read carries key data.
        String out = provision("{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"arn:aws:iam::111111111111:user/grace\","
                + " \"attributes\": [{\"name\": \"UserName\", \"value\": \"grace\"}, {\"name\": \"AccessKey\", \"value\": \"false\"}]}").get(0);
        assertTrue(out.contains("\"status\":\"Committed\"") && !out.contains("secretKey"), out);
        assertFalse(get("account", "arn:aws:iam::111111111111:user/grace").contains("AccessKeyId"));
    }

    @Test
    void disablesAndEnablesAnAccount() throws Exception {
        // The disable plan, read back through get, must show the console turned off and the SSH
        // key made inactive.
        Runner.run(aws, "provision", "stubs/plans/aws-disable.json");
        String bob = get("account", BOB);
        assertTrue(bob.contains("\"*disabled*\":true") && bob.contains("\"ConsoleAccess\":\"Disabled\""));
        assertTrue(bob.contains("\"AWS CodeCommit SSH Keys\":[{\"Status\":\"Inactive\""));
        Runner.run(aws, "provision", "stubs/plans/aws-enable.json");
        bob = get("account", BOB);
        assertTrue(bob.contains("\"*disabled*\":false"));
        // Enabling turns the existing access key back on with its original id rather than issuing
        // a new key.
        assertTrue(bob.contains("\"Access Keys\":[{\"Status\":\"Active\",\"AccessKeyId\":\"AKIABOBEXAMPLEKEY001\""));
    }

    @Test
    void provisionsGroupsAndPolicies() throws Exception {
        List<String> out = Runner.run(aws, "provision", "stubs/plans/aws-groups.json");
        assertEquals(4, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());
        List<String> groups = Runner.run(aws, "iterate", "group");
        assertEquals(3, groups.size());
        // The plan deletes the Admins group, so no aggregated line matches it any more.
        assertEquals("", line(groups, "group/Admins"));
        assertTrue(line(groups, "group/audit/Auditors").contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]"));
        String developers = line(groups, "group/eng/Developers");
        assertTrue(developers.contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/PowerUserAccess\"]"));
        // The plan detaches Developers' customer managed policy, and the attribute disappears
        // along with it.
        assertFalse(developers.contains("CustomerManagedPolicies"));
        assertTrue(get("CustomerManagedPolicy", "arn:aws:iam::111111111111:policy/ReadAuditLogs").contains("\"rights\":\"allow:s3:GetObject\""));
        // the deleted group's member lost it
        assertFalse(get("account", ALICE).contains("group/Admins"));
    }

    @Test
    void eachGroupRequestOfAPlanChangesOnlyItsOwnPolicies() throws Exception {
        // Two Modify requests in one plan act on groups in different accounts, and both name
        // PowerUserAccess. The add must reach only the first group and the remove only the second.
        provision("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"arn:aws:iam::111111111111:group/eng/Developers\","
                + " \"attributes\": [{\"name\": \"AWSManagedPolicies\", \"op\": \"Add\", \"value\": [\"arn:aws:iam::aws:policy/PowerUserAccess\"]}]},"
                + "{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"arn:aws:iam::222222222222:group/Ops\","
                + " \"attributes\": [{\"name\": \"AWSManagedPolicies\", \"op\": \"Remove\", \"value\": [\"arn:aws:iam::aws:policy/PowerUserAccess\"]}]}");
        assertTrue(get("group", "arn:aws:iam::111111111111:group/eng/Developers").contains("arn:aws:iam::aws:policy/PowerUserAccess"));
        assertFalse(get("group", "arn:aws:iam::222222222222:group/Ops").contains("AWSManagedPolicies"));
    }

    @Test
    void refusesRequestsAndSettingsItDoesNotHandle() throws Exception {
        // A rename through UserName is refused per request: the failure is reported in that
        // request's result line, not thrown out of the job.
        assertTrue(failure(provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \""
                + ALICE + "\", \"attributes\": [{\"name\": \"UserName\", \"value\": \"alicia\"}]}").get(0)).contains("InvalidRequestException"));
        // an entitlement must belong to the account of the user
        assertTrue(failure(provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \""
                + ALICE + "\", \"attributes\": [{\"name\": \"Groups\", \"op\": \"Add\", \"value\": [\"arn:aws:iam::222222222222:group/Ops\"]}]}").get(0)).contains("InvalidRequestException"));
        // Creating a Role isn't supported and likewise fails only its own request.
        assertTrue(failure(provision("{\"objectType\": \"Role\", \"op\": \"Create\", \"nativeIdentity\": "
                + "\"arn:aws:iam::111111111111:role/X\", \"attributes\": [{\"name\": \"RoleName\", \"value\": \"X\"}]}").get(0)).contains("InvalidRequestException"));
        // a role with neither all accounts nor a list of them
        attributes(aws).remove("manageAllAccountsIAMData");
        // excludeAWSAccountIdList is still set here, but with manageAllAccountsIAMData removed the
        // connection test rejects the configuration.
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(aws, "test"));
        // an account without the role: the connection test names it, an aggregation reports it when it ends
        attributes(aws).remove("excludeAWSAccountIdList");
        // The include list now chooses the accounts, and 555555555555 is the one the role can't
        // reach.
        attributes(aws).put("includeAWSAccountIdList", "111111111111,555555555555");
        assertTrue(assertThrows(InvalidConfigurationException.class, () -> Runner.run(aws, "test")).getMessage()
                .startsWith("Test connection failed for accounts [555555555555]"));
        // iterate still runs to its end and then throws a ConnectorException that names the failed
        // account.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(aws, "iterate", "group")).getMessage()
                .startsWith("Aggregation fails for following AWS Account Ids: [555555555555]"));
    }
}
