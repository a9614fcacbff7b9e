/*
 * Holds request templates for two directory APIs as Java string constants. Each template is JSON
 * member text that names an operation and gives its URL path and its placeholder variables, and
 * some also give an expand target or a request-body mapping. The values in Operations equal the
 * leading keys of the template strings, and RequestTemplate names the fields used inside those
 * templates. MSGraphv1DOT0 targets graph.microsoft.com with paths starting /<apiVersion>, while
 * AzureADGraph1DOT6 targets graph.windows.net with paths starting /<Domain>. Every field is a
 * compile-time constant, so there is no mutable state.
 */
package branobex.connector.azuread.request;

/**
 * Constant String file to maintain {request-templates} JSON inputs as Single Source Of Truth whenever required for all the Operations. It also contains
 * various Constants used while creating RequestBody and Mandatory fields
 */
public class EndpointJsonConstants {

    /**
     * Public no-arg constructor with nothing to set up. The classes below are inner, not static
     * nested, classes. Constructing one of them would need an instance of this class as its
     * enclosing object, as in outer.new Operations(). Reading their constants needs no instance at
     * all.
     */
    public EndpointJsonConstants() {
    }

    /**
     * Names of the JSON fields inside the template strings, at four levels. BASE_URL sits at the
     * root beside the operation entries. ENDPOINT_URL, REQUEST_VARIABLES, EXPAND_API and
     * REQUEST_MAPPING sit inside an operation entry. TYPE, KEY_MAPPINGS, DEFAULT_VALUES,
     * COMPLEX_ATTRIBUTES and MANDATORY_ATTRS sit inside requestMapping. NAME, ATTR_OBJECT and
     * again REQUEST_VARIABLES sit inside each complexAttributes element. The templates spell these
     * keys out as literal text rather than referring to these constants, so a renamed constant
     * must be matched by edits to the strings.
     */
    public class RequestTemplate {

        /**
         * Constructor with no state. Every field of this class is a static final String set from a
         * literal. The compiler therefore copies the values into any class that reads them, and a
         * changed value reaches those callers only after they are recompiled.
         */
        public RequestTemplate() {
        }

        /**
         * This is the base URL for API calls
         */
        public final static String BASE_URL = "base";
        /**
         * This is the End Point URL appended to Base URL of API
         */
        public final static String ENDPOINT_URL = "url";
        /**
         * Map that should have details of Request Mapping such as Type,keyMappings and Complex Attributes
         */
        public final static String REQUEST_MAPPING = "requestMapping";
        /**
         * Comma seperated Variables
         */
        public final static String REQUEST_VARIABLES = "variables";
        /**
         * Related object to expand in the API response
         */
        public final static String EXPAND_API = "expandAPI";
        /**
         * Type of the Request Mapping
         */
        public final static String TYPE = "type";
        /**
         * Key Mappings to be used while transforming RequestBody
         */
        public final static String KEY_MAPPINGS = "keyMappings";
        /**
         * Default Values to use while preparing RequestBody
         */
        public final static String DEFAULT_VALUES = "defaultValues";
        /**
         * Complex Attributes List in which object should contain "attrObj" as key
         */
        public final static String COMPLEX_ATTRIBUTES = "complexAttributes";
        /**
         * Name of the Complex Attribute
         */
        public final static String NAME = "name";
        /**
         * Complex attribute as String. It contains placeholders to be replaced from its variables
         */
        public final static String ATTR_OBJECT = "attrObj";
        /**
         * Mandatory Attributes List contains attributes should come in requestBody with non-null values.
         */
        public final static String MANDATORY_ATTRS = "mandatoryAttributes";
    }

    /**
     * Holds Operations name as string in template
     */
    public class Operations {

        /**
         * Constructor with no state. Each constant below equals, character for character and
         * including case, the quoted key that opens the matching template in MSGraphv1DOT0, and in
         * AzureADGraph1DOT6 where that class has one. For example, GET_ACCOUNT is getAccount, and
         * both classes open a template with "getAccount" : {.
         */
        public Operations() {
        }

        /**
         * Only MSGraphv1DOT0 has a template under this name. Its URL
         * /<apiVersion>/users/<Identity>/memberOf adds $top=999, the OData page-size option, so
         * one response page can hold up to 999 entries. AzureADGraph1DOT6 defines nothing for it.
         */
        public final static String GROUP_MEMBERSHIP = "groupMembership";
        /**
         * Both classes point this at subscribedSkus. The MSGraphv1DOT0 entry has no variables key,
         * and <apiVersion> is the only placeholder in its path. The AzureADGraph1DOT6 entry lists
         * Domain for its /<Domain> prefix.
         */
        public final static String POPULATE_LICENSE = "populateLicense";
        /**
         * In both classes this uses a user's appRoleAssignments collection, the same path used by
         * APP_ROLE_ASSIGNMENTS and ADD_SERVICEPRINCIPAL. The template text carries no HTTP method,
         * so the URL alone does not tell these operations apart.
         */
        public final static String SERVICE_PRINCIPAL_MEMBERSHIP = "servicePrincipalMembership";
        /**
         * Both classes address a single user: /<apiVersion>/users/<Identity> in one and
         * /<Domain>/users/<Identity>?api-version=1.6 in the other. UPDATE_ACCOUNT and
         * CHANGE_PASSWORD use the same path. In MSGraphv1DOT0, UPDATE_MANAGER_REQUEST_URL and
         * ADD_ROLE_REQ_BODY use it as well.
         */
        public final static String DELETE_ACCOUNT = "deleteAccount";
        /**
         * In MSGraphv1DOT0 the URL selects only accountEnabled. The AzureADGraph1DOT6 URL has no
         * $select and addresses the whole user object.
         */
        public final static String ENABLE_DISABLE = "enableDisable";
        /**
         * MSGraphv1DOT0 pages service principals with $top=<PageSize> and expands owners.
         * AzureADGraph1DOT6 has no page-size placeholder and spells its expandAPI value owner, in
         * the singular. Code that reads expandAPI therefore gets a different string from each
         * class.
         */
        public final static String SERVICE_PRINCIPAL_AGGREGATION = "servicePrincipalAggregation";
        /**
         * Both classes expand manager. The MSGraphv1DOT0 URL limits fields through
         * $select=<schemaAttributes>; filling schemaAttributes with id,displayName gives
         * /<apiVersion>/users?$select=id,displayName. The AzureADGraph1DOT6 URL lists the users of
         * <Domain> with no select.
         */
        public final static String ACCOUNT_AGGREGATION = "accountAggregation";
        /**
         * Only MSGraphv1DOT0 defines this, paging groups by $top=<PageSize> and expanding owners.
         * Its string begins with a space and ends at the closing brace with no trailing line
         * break, unlike many of its neighbours. Whitespace between JSON members is insignificant,
         * so joining it with the others still parses.
         */
        public final static String GROUP_AGGREGATION = "groupAggregation";
        /**
         * The constant's name differs from its value: the template it keys is assignLicense. Both
         * classes define that template at users/<Identity>/assignLicense, so adding and removing
         * licences share one URL. The MSGraphv1DOT0 entry lists Domain among its variables
         * although its path has no <Domain> placeholder.
         */
        public final static String ADD_REMOVE_LICENSE = "assignLicense";
        /**
         * Addresses the manager reference of a user. MSGraphv1DOT0 uses
         * /<apiVersion>/users/<Identity>/manager/$ref, and AzureADGraph1DOT6 uses
         * /<Domain>/users/<Identity>/$links/manager?api-version=1.6. The two APIs expose the link
         * under different path shapes.
         */
        public final static String UPDATE_MANAGER = "updateManager";
        /**
         * Paired by name with UPDATE_MANAGER, but resolves to a plain user path:
         * /<apiVersion>/users/<Identity> or /<Domain>/users/<Identity>. The AzureADGraph1DOT6
         * entry carries no api-version query, unlike most entries in that class.
         */
        public final static String UPDATE_MANAGER_REQUEST_URL = "updateManagerRequestURL";
        /**
         * Both templates build a startswith filter and expand manager. For example, Filter
         * userPrincipalName and Identity jo give $filter=startswith(userPrincipalName,'jo'). Like
         * <apiVersion>, the <Filter> placeholder is not named in variables, which list Identity,
         * plus Domain in AzureADGraph1DOT6.
         */
        public final static String GET_USER_WITH_FILTER = "getUserWithFilter";
        /**
         * Both classes read one user with manager expanded. Only the MSGraphv1DOT0 entry narrows
         * the returned fields, with $select=<schemaAttributes>, and so also needs schemaAttributes
         * as a variable.
         */
        public final static String GET_ACCOUNT = "getAccount";
        /**
         * Only MSGraphv1DOT0 has this: one group at /<apiVersion>/groups/<Identity> with owners
         * expanded. DELETE_GROUP and UPDATE_GROUP use the same path without the expansion.
         */
        public final static String GET_GROUP_OBJECT = "getGroupObject";
        /**
         * Both templates point at the user object itself, not at a password-specific sub-path.
         * Neither carries a requestMapping, so the template supplies only the URL and its
         * variables.
         */
        public final static String CHANGE_PASSWORD = "changePassword";
        /**
         * Addresses a directory role's member links: members/$ref under
         * /<apiVersion>/directoryRoles/<RoleId> in MSGraphv1DOT0, and $links/members in
         * AzureADGraph1DOT6. Only RoleId, plus Domain in AzureADGraph1DOT6, appears as a variable.
         * The member does not appear in this path; ADD_ROLE_REQ_BODY resolves to the user path
         * /users/<Identity>.
         */
        public final static String ADD_ROLE = "addRole";
        /**
         * Lists the directoryRoles collection with no role id in the path. The MSGraphv1DOT0
         * template has no variables key at all. The AzureADGraph1DOT6 template lists only Domain.
         */
        public final static String GET_ROLE = "getRole";
        /**
         * Unlike ADD_ROLE, this puts the member in the path, so it needs both Identity and RoleId.
         * In MSGraphv1DOT0, filling RoleId r1 and Identity u1 gives
         * /<apiVersion>/directoryRoles/r1/members/u1/$ref. AzureADGraph1DOT6 uses
         * $links/members/<Identity> instead.
         */
        public final static String REMOVE_ROLE = "removeRole";
        /**
         * Resolves to a bare user path, /<apiVersion>/users/<Identity> or
         * /<Domain>/users/<Identity>, with no api-version query in either class. It is paired by
         * name with ADD_ROLE, whose own path does not include the member.
         */
        public final static String ADD_ROLE_REQ_BODY = "addRoleReqBody";
        /**
         * Both classes use the user's appRoleAssignments collection, the same path as
         * SERVICE_PRINCIPAL_MEMBERSHIP and APP_ROLE_ASSIGNMENTS. REMOVE_SERVICEPRINCIPAL extends
         * this path with an assignment id.
         */
        public final static String ADD_SERVICEPRINCIPAL = "addServicePrincipal";
        /**
         * Extends the appRoleAssignments path with <RoleAssignmentId>. For example, Identity u1
         * and RoleAssignmentId a9 give /<apiVersion>/users/u1/appRoleAssignments/a9. The
         * assignment id, not a service principal id, picks the entry.
         */
        public final static String REMOVE_SERVICEPRINCIPAL = "removeServicePrincipal";
        /**
         * Both classes fetch a single service principal by <ServicePrincipalId>. The URL has no
         * $select, so the whole object is addressed.
         */
        public final static String GET_APPROLES_SERVICEPRINCIPAL = "getAppRolesServicePrincipal";
        /**
         * Has the same URL as SERVICE_PRINCIPAL_MEMBERSHIP in each class. In MSGraphv1DOT0 its
         * variables list only Identity; in AzureADGraph1DOT6 they list Domain and Identity. These
         * match the placeholders each path uses besides <apiVersion>.
         */
        public final static String APP_ROLE_ASSIGNMENTS = "appRoleAssignments";
        /**
         * In MSGraphv1DOT0 the template carries a requestMapping of type AllowAny. Its keyMappings
         * pair names such as mobile with mobilePhone, its defaultValues set accountEnabled and
         * forceChangePasswordNextSignIn to true, and its complexAttributes build passwordProfile
         * and businessPhones. For example, telephoneNumber 555 fills attrObj as
         * {"businessPhones":["555"]}. AzureADGraph1DOT6 gives only the URL and Domain.
         */
        public final static String CREATE_MEMBER_USER = "createMemberUser";
        /**
         * The MSGraphv1DOT0 mapping lists signInNameType, signInNameValue and b2cPassword as
         * mandatoryAttributes. It builds identities from signInNameType, Domain and
         * signInNameValue. For example, userName, d1 and jo give
         * {"identities":[{"signInType":"userName","issuer":"d1","issuerAssignedId":"jo"}]}.
         * AzureADGraph1DOT6 gives only the URL and Domain.
         */
        public final static String CREATE_LOCAL_USER = "createLocalUser";
        /**
         * Both classes point this at the single user. Unlike the two create operations, it carries
         * no requestMapping, so its template supplies no key mappings, default values or mandatory
         * attributes.
         */
        public final static String UPDATE_ACCOUNT = "updateAccount";
        /**
         * Only MSGraphv1DOT0 has this: users/delta with the token fixed to latest and no
         * variables. That asks for a delta link taken from the current state rather than for the
         * existing users.
         */
        public final static String FETCH_ACCOUNT_DELTA_LINK = "fetchAccountDeltaLink";
        /**
         * MSGraphv1DOT0 puts <accountDeltaToken> where the fetch entry has latest.
         * AzureADGraph1DOT6 instead queries /<Domain>/directoryObjects with deltaLink=<deltaLink>,
         * so the two classes need differently named variables for this operation.
         */
        public final static String ACCOUNT_DELTA = "accountDelta";
        /**
         * Only MSGraphv1DOT0 has this: groups/delta with $select=members and the token fixed to
         * latest. The tracked changes are limited to the members property of groups.
         */
        public final static String FETCH_GROUP_MEMBERSHIP_DELTA_LINK = "fetchGroupMembershipDeltaLink";
        /**
         * Uses the same groups/delta path with $select=members as the fetch entry, but with
         * <groupMembershipDeltaToken> in place of latest. For example, token t5 gives
         * /<apiVersion>/groups/delta?$select=members&$deltatoken=t5.
         */
        public final static String GROUP_MEMBERSHIP_DELTA = "groupMembershipDelta";
        /**
         * Only MSGraphv1DOT0 has this. It matches the membership variant except that it has no
         * $select, so group changes are not limited to one property.
         */
        public final static String FETCH_GROUP_DELTA_LINK = "fetchGroupDeltaLink";
        /**
         * MSGraphv1DOT0 fills <groupDeltaToken> into groups/delta. AzureADGraph1DOT6 uses
         * /<Domain>/groups with deltaLink=<deltaLink>, the same variable name its ACCOUNT_DELTA
         * entry uses.
         */
        public final static String GROUP_DELTA = "groupDelta";
        /**
         * Only MSGraphv1DOT0 defines this, at /<apiVersion>/groups/<Identity>. Here Identity fills
         * a group path, though the same variable name fills user paths elsewhere.
         */
        public final static String DELETE_GROUP= "deleteGroup";
        /**
         * In MSGraphv1DOT0 this has the same path and variable as DELETE_GROUP, and as
         * GET_GROUP_OBJECT without the owners expansion. AzureADGraph1DOT6 has no entry under this
         * name.
         */
        public final static String UPDATE_GROUP = "updateGroup";
        /**
         * Only MSGraphv1DOT0 has this: the owners collection of one group at
         * /<apiVersion>/groups/<Identity>/owners. This is a request of its own, apart from the
         * owners expansion that GROUP_AGGREGATION and GET_GROUP_OBJECT declare.
         */
        public final static String GET_GROUP_OWNERS = "getGroupOwners";
        /**
         * Only MSGraphv1DOT0 has this: the team sub-resource of a group at
         * /<apiVersion>/groups/<Identity>/team. Like the other templates, it carries no HTTP
         * method or body.
         */
        public final static String ACTIVATE_TEAMS = "activateTeams";
    }


    /**
     * Holds JSON strings for Microsoft Graph v1.0
     */
    public class MSGraphv1DOT0 {

        /**
         * Constructor with no state. Every Operations name has a template here. Each template is a
         * "name" : { ... } member rather than a complete JSON value, so it parses only when joined
         * by commas to its siblings, such as base, inside an enclosing object. Every path begins
         * with /<apiVersion>, a placeholder that no variables list names.
         */
        public MSGraphv1DOT0() {
        }

        /**
         *  {@link RequestTemplate#BASE_URL}
         */
        public final static String base = "\"base\" : \"https://graph.microsoft.com\"\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES}
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#ACCOUNT_AGGREGATION}
         * {@link RequestTemplate#EXPAND_API}
         */

        public final static String accountAggregation = "\"accountAggregation\" : {\r\n"
                + "                                       \"variables\" : \"schemaAttributes\",\r\n"
                + "                                       \"url\" : \"/<apiVersion>/users?$select=<schemaAttributes>\",\r\n"
                + "                                        \"expandAPI\" : \"manager\"\r\n"
                + "                                        }\r\n";

        /**
         * Reads one user by <Identity>, with fields limited to <schemaAttributes> and manager
         * expanded. Filling Identity u1 and schemaAttributes id,mail gives
         * /<apiVersion>/users/u1?$select=id,mail. Both names appear in variables, comma-separated,
         * Identity first.
         */
        public final static String getAccount = "\"getAccount\" : {\r\n" + "                                       \"variables\" : \"Identity,schemaAttributes\",\r\n" +
                "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=<schemaAttributes>\",\r\n" +
                "                                        \"expandAPI\" : \"manager\"\r\n" + "                                        }\r\n";

        /**
         * Lists only Identity as a variable; $select=accountEnabled is fixed text, so only the
         * enabled flag is requested. For example, Identity u1 gives
         * /<apiVersion>/users/u1?$select=accountEnabled.
         */
        public final static String enableDisable = "\"enableDisable\" : {\r\n" + "                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=accountEnabled\"\r\n" + "                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES}
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#DELETE_ACCOUNT}
         */
        public final static String deleteAccount = "\"deleteAccount\" : {\r\n                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n" + "                                        }\r\n";
        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#POPULATE_LICENSE}
         */
        public final static String populateLicense = "\"populateLicense\" : {\r\n                                       \"url\" : \"/<apiVersion>/subscribedSkus\"\r\n                                       }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#SERVICE_PRINCIPAL_MEMBERSHIP}
         */
        public final static String servicePrincipalMembership = "\"servicePrincipalMembership\" : {\r\n                                               \"variables\" : \"Identity\",\r\n                                                \"url\" : \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n                                            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GROUP_MEMBERSHIP}
         */

        public final static String groupMembership = "\"groupMembership\" : {\r\n                                               \"variables\" : \"Identity\",\r\n                                                \"url\" : \"/<apiVersion>/users/<Identity>/memberOf?$top=999\"\r\n                                            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#SERVICE_PRINCIPAL_AGGREGATION} {@link RequestTemplate#EXPAND_API}
         */
        public final static String servicePrincipalAggregation = "\"servicePrincipalAggregation\" : { \r\n                                           \"variables\" : \"PageSize\", \r\n" +
                "                                            \"url\" : \"/<apiVersion>/servicePrincipals?$top=<PageSize>\" ,\r\n" +
                "                                            \"expandAPI\" : \"owners\"\r\n                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#GROUP_AGGREGATION}
         */
        public final static String groupAggregation =
                " \"groupAggregation\" : { \r\n                                            \"variables\" : \"PageSize\", \r\n" +
                        "                                            \"url\" : \"/<apiVersion>/groups?$top=<PageSize>\",\r\n" +
                        "                                            \"expandAPI\" : \"owners\"\r\n" +
                        "                                        }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_REMOVE_LICENSE}
         */

        public final static String assignLicense = "\"assignLicense\" : {\r\n                                       \"variables\" : \"Domain,Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/users/<Identity>/assignLicense\"\r\n" + "                                        }\r\n";
        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#UPDATE_MANAGER}
         */
        public final static String updateManager = "\"updateManager\" : {\r\n" + "                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/users/<Identity>/manager/$ref\"\r\n" + "                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#UPDATE_MANAGER_REQUEST_URL}
         */
        public final static String updateManagerRequestURL = "\"updateManagerRequestURL\" : {\r\n                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n" + "                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GET_USER_WITH_FILTER} {@link RequestTemplate#EXPAND_API}
         */
        public final static String getUserWithFilter = "\"getUserWithFilter\" : {\r\n" + "                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/users?$filter=startswith(<Filter>,\'<Identity>\')\",\r\n" +
                "                                        \"expandAPI\" : \"manager\"\r\n" + "                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GET_GROUP_OBJECT} {@link RequestTemplate#EXPAND_API}
         */
        public final static String getGroupObject = "\"getGroupObject\" : {\r\n" + "                                    \"variables\" : \"Identity\",\r\n" +
                "                                     \"url\" : \"/<apiVersion>/groups/<Identity>\",\r\n" +
                "                                      \"expandAPI\" : \"owners\"\r\n" + "                                     }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#CHANGE_PASSWORD}
         */

        public final static String changePassword = "\"changePassword\":{\r\n                                          \"variables\":\"Identity\",\r\n" +
                "                                          \"url\":\"/<apiVersion>/users/<Identity>\"\r\n" + "                               }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_ROLE}
         */
        public final static String addRole = "\"addRole\" : {\r\n                            \"variables\" : \"RoleId\",\r\n" +
                "                            \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/$ref\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#REMOVE_ROLE}
         */
        public final static String removeRole = "\"removeRole\" : {\r\n                                \"variables\" : \"Identity,RoleId\",\r\n" +
                "                                \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/<Identity>/$ref\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#GET_ROLE}
         */
        public final static String getRole = "\"getRole\" : {\r\n                            \"url\" : \"/<apiVersion>/directoryRoles\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_ROLE_REQ_BODY}
         */
        public final static String addRoleReqBody = "\"addRoleReqBody\":{\r\n                           \"variables\":\"Identity\",\r\n" +
                "                           \"url\":\"/<apiVersion>/users/<Identity>\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_SERVICEPRINCIPAL}
         */
        public final static String addServicePrincipal = "\"addServicePrincipal\":{\r\n                           \"variables\":\"Identity\",\r\n" +
                "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n             }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#REMOVE_SERVICEPRINCIPAL}
         */
        public final static String removeServicePrincipal =
                "\"removeServicePrincipal\":{\r\n                           \"variables\":\"Identity,RoleAssignmentId\",\r\n" +
                        "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>\"\r\n              }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GET_APPROLES_SERVICEPRINCIPAL}
         */
        public final static String getAppRolesServicePrincipal =
                "\"getAppRolesServicePrincipal\":{\r\n                           \"variables\":\"ServicePrincipalId\",\r\n" +
                        "                           \"url\":\"/<apiVersion>/servicePrincipals/<ServicePrincipalId>\"\r\n              }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#APP_ROLE_ASSIGNMENTS}
         */
        public final static String appRoleAssignments = "\"appRoleAssignments\" : {\r\n                                        \"variables\" : \"Identity\",\r\n" +
                "                                        \"url\": \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n" + "                                        }\r\n";


        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#CREATE_LOCAL_USER} {@link RequestTemplate#REQUEST_MAPPING}
         * {@link RequestTemplate#TYPE} {@link RequestTemplate#KEY_MAPPINGS}
         * {@link RequestTemplate#COMPLEX_ATTRIBUTES} {@link RequestTemplate#NAME} {@link RequestTemplate#ATTR_OBJECT}
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#MANDATORY_ATTRS}
         */
        public final static String createLocalUser = "\"createLocalUser\" : {\r\n" +
                "                                        \"url\": \"/<apiVersion>/users\",\r\n" + "                                        \"requestMapping\" : {\r\n" +
                "                                                    \"type\" : \"AllowAny\",\r\n" + "                                                    \"keyMappings\" : {\r\n" +
                "                                                        \"enableLocalAccount\" : \"accountEnabled\",\r\n" +
                "                                                        \"localAccountDisplayName\" : \"displayName\"\r\n" +
                "                                                    },\r\n" +
                "                                                    \"mandatoryAttributes\": [\"signInNameType\",\"signInNameValue\" , \"b2cPassword\" ],"
                + "                                                    \"complexAttributes\" : [\r\n" +
                "                                                            {\r\n" +
                "                                                                \"variables\" : \"signInNameType,signInNameValue,Domain\",\r\n" +
                "                                                                \"name\" : \"identities\",\r\n" +
                "                                                                \"attrObj\" : \"{\\\"identities\\\":[{\\\"signInType\\\":\\\"<signInNameType>\\\",\\\"issuer\\\":\\\"<Domain>\\\",\\\"issuerAssignedId\\\":\\\"<signInNameValue>\\\"}]}\"\r\n" +
                "                \r\n" +
                "                                                            },\r\n" +
                "                \r\n" +
                "                                                            {\r\n" +
                "                                                                \"variables\" : \"b2cPassword,b2cForceChangePasswordNextLogin\",\r\n" +
                "                                                                \"name\" : \"passwordProfile\",\r\n" +
                "                                                                \"attrObj\" : \"{\\\"passwordProfile\\\":{\\\"password\\\":\\\"<b2cPassword>\\\",\\\"forceChangePasswordNextSignIn\\\":\\\"<b2cForceChangePasswordNextLogin>\\\"}}\"\r\n"
                + "                                                            }\r\n" + "                                                        ] \r\n" +
                "                                                    }\r\n" + "                                    }";

        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#CREATE_MEMBER_USER} {@link RequestTemplate#REQUEST_MAPPING}
         * {@link RequestTemplate#TYPE} {@link RequestTemplate#KEY_MAPPINGS} {@link RequestTemplate#DEFAULT_VALUES}
         * {@link RequestTemplate#COMPLEX_ATTRIBUTES} {@link RequestTemplate#NAME} {@link RequestTemplate#ATTR_OBJECT}
         * {@link RequestTemplate#REQUEST_VARIABLES}. It contains various Values needs to be appended to create POST request for
         * Creating member user
         */
        public final static String createMemberUser =
                "\"createMemberUser\" : {\r\n                                        \"url\": \"/<apiVersion>/users\",\r\n" +
                        "                                        \"requestMapping\" : {\r\n                                                    \"type\" : \"AllowAny\",\r\n" +
                        "                                                    \"keyMappings\" : {\r\n" +
                        "                                                        \"immutableID\" : \"onPremisesImmutableId\",\r\n" +
                        "                                                        \"physicalDeliveryOfficeName\" : \"officeLocation\",\r\n" +
                        "                                                        \"mobile\" : \"mobilePhone\",\r\n" +
                        "                                                        \"facsimileTelephoneNumber\" : \"faxNumber\",\r\n" +
                        "                                                        \"forceChangePasswordNextLogin\" : " +
                        "\"forceChangePasswordNextSignIn\"\r\n" + "                                                    },\r\n" +
                        "                                                    \"defaultValues\" : {\r\n" +
                        "                                                        \"accountEnabled\" : true,\r\n" +
                        "                                                        \"forceChangePasswordNextSignIn\" : true\r\n" +
                        "                                                    },\r\n" +
                        "                                                    \"complexAttributes\" : [\r\n                                                            {\r\n" +
                        "                                                                \"variables\" : \"password,forceChangePasswordNextSignIn," +
                        "forceChangePasswordNextSignInWithMfa\",\r\n" +
                        "                                                                \"name\" : \"passwordProfile\",\r\n" +
                        "                                                                \"attrObj\" : " +
                        "\"{\\\"passwordProfile\\\":{\\\"password\\\":\\\"<password>\\\",\\\"forceChangePasswordNextSignInWithMfa\\\":\\\"<forceChangePasswordNextSignInWithMfa>\\\",\\\"forceChangePasswordNextSignIn\\\":\\\"<forceChangePasswordNextSignIn>\\\"}}\"\r\n" +
                        "                                                            },\r\n" +
                        "                                                            {\r\n" +
                        "                                                                \"variables\" : \"telephoneNumber\",\r\n" +
                        "                                                                \"name\" : \"businessPhones\",\r\n" +
                        "                                                                \"attrObj\" : \"{\\\"businessPhones\\\":[\\\"<telephoneNumber>\\\"]}\"\r\n" +
                        "                                                            }\r\n" +
                        "                                                        ] \r\n" +
                        "                                                    }\r\n" +
                        "                                    }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#UPDATE_ACCOUNT}.
         */
        public final static String updateAccount = "\"updateAccount\" : {\r\n" +
                "                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\": \"/<apiVersion>/users/<Identity>\"\r\n" +
                "                                        }\r\n";

        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#FETCH_ACCOUNT_DELTA_LINK}.
         */
        public final static String fetchAccountDeltaLink = "\"fetchAccountDeltaLink\" : {\r\n" +
                "                                             \"url\" : \"/<apiVersion>/users/delta?$deltaToken=latest\"\r\n" +
                "                                           }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ACCOUNT_DELTA}.
         */
        public final static String accountDelta = "\"accountDelta\" : {\r\n" +
                "                                   \"variables\" : \"accountDeltaToken\",\r\n" +
                "                                   \"url\" : \"/<apiVersion>/users/delta?$deltaToken=<accountDeltaToken>\"\r\n" +
                "                                   }";

        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#FETCH_GROUP_MEMBERSHIP_DELTA_LINK}.
         */
        public final static String fetchGroupMembershipDeltaLink = "\"fetchGroupMembershipDeltaLink\" : {\r\n" +
                "                                                  \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=latest\"\r\n" +
                "                                                   }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GROUP_MEMBERSHIP_DELTA}.
         */
        public final static String groupMembershipDelta = "\"groupMembershipDelta\" : {\r\n" +
                "                                            \"variables\" : \"groupMembershipDeltaToken\",\r\n" +
                "                                            \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=<groupMembershipDeltaToken>\"\r\n" +
                "                                         }";

        /**
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#FETCH_GROUP_DELTA_LINK}.
         */
        public final static String fetchGroupDeltaLink = "\"fetchGroupDeltaLink\" : {\r\n" +
                "                                         \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=latest\"\r\n" +
                "                                        }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}{@link Operations#GROUP_DELTA}.
         */
        public final static String groupDelta = "\"groupDelta\" : {\r\n" +
                "                                    \"variables\" : \"groupDeltaToken\",\r\n" +
                "                                    \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=<groupDeltaToken>\"\r\n" +
                "                                }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#DELETE_GROUP}
         */
        public final static String deleteGroup = "\"deleteGroup\" : {\r\n                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n                                        }\r\n";
        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#UPDATE_GROUP}
         */
        public final static String updateGroup = "\"updateGroup\" : {\r\n                                       \"variables\" : \"Identity\",\r\n" +
                "                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n                                        }\r\n";
        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#GET_GROUP_OWNERS}
         */
        public final static String getGroupOwners = "\"getGroupOwners\" : {\r\n" + "                                    \"variables\" : \"Identity\",\r\n" +
                "                                     \"url\" : \"/<apiVersion>/groups/<Identity>/owners\"\r\n                                     }\r\n";
        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}{@link Operations#ACTIVATE_TEAMS}
         */
        public final static String activateTeams = "\"activateTeams\" : {\r\n" + "                                    \"variables\" : \"Identity\",\r\n" +
                "                                     \"url\" : \"/<apiVersion>/groups/<Identity>/team\"\r\n                                     }\r\n";
    }

    /**
     * Templates for the API at graph.windows.net. Every operation entry lists Domain in its
     * variables and starts its path with /<Domain>. All but updateManagerRequestURL and
     * addRoleReqBody end their query with api-version=1.6. Operations names with no entry here are
     * groupMembership, groupAggregation, getGroupObject, the three fetch delta-link names,
     * groupMembershipDelta, deleteGroup, updateGroup, getGroupOwners and activateTeams. Here
     * createLocalUser and createMemberUser carry no requestMapping.
     */
    public class AzureADGraph1DOT6 {

        public AzureADGraph1DOT6() {
        }

        /**
         *  {@link RequestTemplate#BASE_URL}
         */
        public final static String base = "\"base\" : \"https://graph.windows.net\"\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#APP_ROLE_ASSIGNMENTS}
         */
        public final static String appRoleAssignments = "\"appRoleAssignments\" : {\r\n                                        \"variables\" : \"Domain,Identity\",\r\n" +
                "                                        \"url\": \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n" +
                "                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#ACCOUNT_AGGREGATION}
         * {@link RequestTemplate#EXPAND_API}
         */
        public final static String accountAggregation =
                "\"accountAggregation\" : {\r\n" + "                                        \"variables\" : \"Domain\",\r\n" +
                        "                                        \"url\": \"/<Domain>/users?api-version=1.6\",\r\n" +
                        "                                        \"expandAPI\" : \"manager\"\r\n" +
                        "                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES}
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#ENABLE_DISABLE}
         */
        public final static String enableDisable = "\"enableDisable\" : {\r\n                                        \"variables\" : \"Domain,Identity\",\r\n" +
                "                                        \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n" +
                "                                         }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES}
         * {@link RequestTemplate#ENDPOINT_URL} {@link Operations#DELETE_ACCOUNT}
         */
        public final static String deleteAccount =
                "\"deleteAccount\" : {\r\n                                        \"variables\" : \"Domain,Identity\",\r\n" +
                        "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#CREATE_LOCAL_USER}
         */
        public final static String createLocalUser = "\"createLocalUser\" : {\r\n                                        \"variables\" : \"Domain\",\r\n" +
                "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#POPULATE_LICENSE}
         */
        public final static String populateLicense = "\"populateLicense\" : {\r\n                                       \"variables\" : \"Domain\",\r\n" +
                "                                       \"url\" : \"/<Domain>/subscribedSkus?api-version=1.6\"\r\n                                       }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#SERVICE_PRINCIPAL_MEMBERSHIP}
         */
        public final static String servicePrincipalMembership = "\"servicePrincipalMembership\" : {\r\n                                               \"variables\" : \"Domain,Identity\",\r\n" +
                "                                                \"url\" : \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n                                            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#SERVICE_PRINCIPAL_AGGREGATION} {@link RequestTemplate#EXPAND_API}
         */
        public final static String servicePrincipalAggregation = "\"servicePrincipalAggregation\" : { \r\n                                            \"variables\" : \"Domain\", \r\n" +
                "                                            \"url\" : \"/<Domain>/servicePrincipals?api-version=1.6\", \r\n" +
                "                                            \"expandAPI\" : \"owner\"\r\n                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_REMOVE_LICENSE}
         */
        public final static String assignLicense = "\"assignLicense\" : {\r\n                                       \"variables\" : \"Domain,Identity\",\r\n" +
                "                                       \"url\" : \"/<Domain>/users/<Identity>/assignLicense?api-version=1.6\"\r\n                                        }\r\n";
        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#UPDATE_MANAGER}
         */
        public final static String updateManager = "\"updateManager\" : {\r\n                                       \"variables\" : \"Domain,Identity\",\r\n" +
                "                                       \"url\" : \"/<Domain>/users/<Identity>/$links/manager?api-version=1.6\"\r\n                                        }\r\n";
        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#UPDATE_MANAGER_REQUEST_URL}
         */
        public final static String updateManagerRequestURL = "\"updateManagerRequestURL\" : {\r\n                                       \"variables\" : \"Domain,Identity\",\r\n" +
                "                                       \"url\" : \"/<Domain>/users/<Identity>\"\r\n                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#GET_ACCOUNT}
         * {@link RequestTemplate#EXPAND_API}
         */
        public final static String getAccount = "\"getAccount\" : {\r\n                               \"variables\" : \"Domain,Identity\",\r\n" +
                "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\",\r\n" +
                "                               \"expandAPI\" : \"manager\"\r\n                               }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL} {@link Operations#GET_USER_WITH_FILTER}
         * {@link RequestTemplate#EXPAND_API}
         */
        public final static String getUserWithFilter = "\"getUserWithFilter\" : {\r\n                                       \"variables\" : \"Domain,Identity\",\r\n" +
                "                                       \"url\" : \"/<Domain>/users?$filter=startswith(<Filter>,\'<Identity>\')&api-version=1.6\",\r\n" +
                "                                        \"expandAPI\" : \"manager\"\r\n                                        }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_ROLE}
         */
        public final static String addRole = "\"addRole\" : {\r\n" + "                                \"variables\" : \"Domain,RoleId\",\r\n" +
                "                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members?api-version=1.6\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#CHANGE_PASSWORD}
         */
        public final static String changePassword = "\"changePassword\" : {\r\n                                        \"variables\" : \"Domain,Identity\",\r\n" +
                "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n                                    }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#REMOVE_ROLE}
         */
        public final static String removeRole = "\"removeRole\" : {\r\n                                \"variables\" : \"Domain,Identity,RoleId\",\r\n" +
                "                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members/<Identity>?api-version=1.6\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GET_ROLE}
         */
        public final static String getRole = "\"getRole\" : {\r\n" + "                            \"variables\" : \"Domain\",\r\n" +
                "                            \"url\" : \"/<Domain>/directoryRoles?api-version=1.6\"\r\n            }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_ROLE_REQ_BODY}
         */
        public final static String addRoleReqBody = "\"addRoleReqBody\" : {\r\n" + "                           \"variables\" : \"Domain,Identity\",\r\n" +
                "                           \"url\":\"/<Domain>/users/<Identity>\"\r\n                }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ADD_SERVICEPRINCIPAL}
         */
        public final static String addServicePrincipal = "\"addServicePrincipal\":{\r\n                       \"variables\":\"Domain,Identity\",\r\n" +
                "                       \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n                }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#REMOVE_SERVICEPRINCIPAL}
         */
        public final static String removeServicePrincipal =
                "\"removeServicePrincipal\":{\r\n                        \"variables\":\"Domain,Identity,RoleAssignmentId\",\r\n" +
                        "                        \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>?api-version=1.6\"\r\n               }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GET_APPROLES_SERVICEPRINCIPAL}
         */
        public final static String getAppRolesServicePrincipal =
                "\"getAppRolesServicePrincipal\":{\r\n                        \"variables\":\"Domain,ServicePrincipalId\",\r\n" +
                        "                        \"url\":\"/<Domain>/servicePrincipals/<ServicePrincipalId>?api-version=1.6\"\r\n              }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#CREATE_MEMBER_USER}
         */
        public final static String createMemberUser = "\"createMemberUser\" : {\r\n                                        \"variables\" : \"Domain\",\r\n" +
                "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n                                        }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#UPDATE_ACCOUNT}
         */
        public final static String updateAccount = "\"updateAccount\" : {\r\n                               \"variables\" : \"Domain,Identity\",\r\n" +
                "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n                               }\r\n";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#ACCOUNT_DELTA}.
         */
        public final static String accountDelta = "\"accountDelta\" : {\r\n                                   \"variables\" : \"Domain,deltaLink\",\r\n" +
                "                                   \"url\" : \"/<Domain>/directoryObjects?deltaLink=<deltaLink>&api-version=1.6\"\r\n                                  }";

        /**
         * {@link RequestTemplate#REQUEST_VARIABLES} {@link RequestTemplate#ENDPOINT_URL}
         * {@link Operations#GROUP_DELTA}.
         */
        public final static String groupDelta = "\"groupDelta\" : {\r\n                                    \"variables\" : \"Domain,deltaLink\",\r\n" +
                "                                    \"url\" : \"/<Domain>/groups?deltaLink=<deltaLink>&api-version=1.6\"\r\n                                }";

    }
}
