/*
 * Supplies the request settings for each directory operation from an embedded JSON catalogue,
 * keyed first by API family ("azureADGraph" or "msGraph") and then by operation name. The static
 * initializer builds the AspectJ join-point descriptors, obtains the tracing aspect, fills in the
 * JSON key names and the catalogue text, and then reports the initialization to the aspect.
 * getRequestDetails parses the catalogue on each call, picks the family and the operation,
 * substitutes only the <apiVersion> placeholder, and copies the URL parts, variable list, request
 * mapping and expansion name into a new RequestDetails. getRequestDetails and the constructor both
 * report entry, exit or failure to the same aspect and rethrow any failure unchanged.
 */
package branobex.connector.azuread.request;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorTracingAspect;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * All lookup state is static, so callers use getRequestDetails directly; an instance holds no
 * fields, and creating one only produces constructor trace events.
 */
public class EndpointProvider {

    /**
     * Key names used to read the parsed catalogue: "base" sits at family level, and the other four
     * sit inside each operation object. They are assigned in the static block, not at declaration,
     * so getRequestDetails depends on that block having finished.
     */
    private static String BASE_URL;
    private static String ENDPOINT_URL;
    private static String REQUEST_MAPPING;
    private static String REQUEST_VARIABLES;
    private static String EXPAND_API;
    /**
     * Package-private, so other classes in this package can read or replace it. getRequestDetails
     * reads this field and parses it again on every call, so a replacement takes effect on the
     * next lookup.
     */
    static String endpointJSON;
	/**
	 * Single aspect instance created once during static initialization; every trace call in this
	 * class goes through it, and the ajc$ accessor at the end returns it.
	 */
	private static transient ConnectorTracingAspect tracingAspect;
    /**
     * Join-point descriptors for class initialization, construction and getRequestDetails. They
     * are filled by initJoinPoints before any trace call uses them.
     */
    private static JoinPoint.StaticPart staticInitPoint;
    private static JoinPoint.StaticPart constructorPoint;
    private static JoinPoint.StaticPart methodPoint;

	static {
        // The descriptors must exist before the aspect is created and before either initLogger
        // call below, because those calls receive staticInitPoint.
        initJoinPoints();
        // The aspect instance is created for this class by its fully qualified name. It must be
        // ready before the try block, because the failure path in the catch also calls it.
        tracingAspect = ConnectorTracingAspect
                .ajc$createAspectInstance(
                        "branobex.connector.azuread.request.EndpointProvider");
		// Only constant assignments happen here. The try lets a failure still be reported to the
		// aspect before it propagates out of class initialization.
		try {
            BASE_URL = "base";
            ENDPOINT_URL = "url";
            REQUEST_MAPPING = "requestMapping";
            REQUEST_VARIABLES="variables";
            EXPAND_API="expandAPI";
    		// Catalogue layout: each family object has a "base" host and one object per operation.
    		// Each operation object has a "url" and may also have "variables" (a comma-separated
    		// placeholder list), "expandAPI" and "requestMapping". Angle-bracket tokens such as
    		// <Domain>, <Identity> or <RoleId> are left for later substitution. azureADGraph paths
    		// begin with <Domain> and carry a fixed api-version query parameter. msGraph paths
    		// begin with <apiVersion>, which is the only token getRequestDetails fills in itself.
    		// In msGraph, only createMemberUser and createLocalUser have a requestMapping, holding
    		// keyMappings, defaultValues or mandatoryAttributes, and complexAttributes. Each
    		// complexAttributes entry is an escaped JSON template string with its own
    		// placeholders.
    		endpointJSON="{\r\n"
    				+ "\r\n" + 
    				"    \"azureADGraph\" :  {\r\n" + 
    				"\"base\" : \"https://graph.windows.net\"\r\n" + 
    				",\"appRoleAssignments\" : {\r\n" + 
    				"                                        \"variables\" : \"Domain,Identity\",\r\n" + 
    				"                                        \"url\": \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n" + 
    				"                                        }\r\n" + 
    				",\"accountAggregation\" : {\r\n" + 
    				"                                        \"variables\" : \"Domain\",\r\n" + 
    				"                                        \"url\": \"/<Domain>/users?api-version=1.6\",\r\n" + 
    				"                                        \"expandAPI\" : \"manager\"\r\n" + 
    				"                                        }\r\n" + 
    				",\"enableDisable\" : {\r\n" + 
    				"                                        \"variables\" : \"Domain,Identity\",\r\n" + 
    				"                                        \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n" + 
    				"                                         }\r\n" + 
    				",\"deleteAccount\" : {\r\n" + 
    				"                                        \"variables\" : \"Domain,Identity\",\r\n" + 
    				"                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n" + 
    				"                                        }\r\n" + 
    				",\"populateLicense\" : {\r\n" + 
    				"                                       \"variables\" : \"Domain\",\r\n" + 
    				"                                       \"url\" : \"/<Domain>/subscribedSkus?api-version=1.6\"\r\n" + 
    				"                                       }\r\n" + 
    				",\"servicePrincipalMembership\" : {\r\n" + 
    				"                                               \"variables\" : \"Domain,Identity\",\r\n" + 
    				"                                                \"url\" : \"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n" + 
    				"                                            }\r\n" + 
    				",\"servicePrincipalAggregation\" : { \r\n" + 
    				"                                            \"variables\" : \"Domain\", \r\n" + 
    				"                                            \"url\" : \"/<Domain>/servicePrincipals?api-version=1.6\", \r\n" + 
    				"                                            \"expandAPI\" : \"owner\"\r\n" + 
    				"                                        }\r\n" + 
    				",\"createMemberUser\" : {\r\n" + 
    				"                                        \"variables\" : \"Domain\",\r\n" + 
    				"                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n" + 
    				"                                        },"
    				+ "\"assignLicense\" : {\r\n" + 
                    "                                       \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                                       \"url\" : \"/<Domain>/users/<Identity>/assignLicense?api-version=1.6\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"updateManager\" : {\r\n" + 
                    "                                       \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                                       \"url\" : \"/<Domain>/users/<Identity>/$links/manager?api-version=1.6\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"updateManagerRequestURL\" : {\r\n" + 
                    "                                       \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                                       \"url\" : \"/<Domain>/users/<Identity>\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"getAccount\" : {\r\n" + 
                    "                               \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\",\r\n" + 
                    "                               \"expandAPI\" : \"manager\"\r\n" + 
                    "                               }\r\n" + 
                    ",\"getUserWithFilter\" : {\r\n" + 
                    "                                       \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                                       \"url\" : \"/<Domain>/users?$filter=startswith(<Filter>,'<Identity>')&api-version=1.6\",\r\n" + 
                    "                                        \"expandAPI\" : \"manager\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"changePassword\" : {\r\n" + 
                    "                                        \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                                        \"url\" : \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n" + 
                    "                                    }\r\n" + 
                    ",\"addRole\" : {\r\n" + 
                    "                                \"variables\" : \"Domain,RoleId\",\r\n" + 
                    "                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members?api-version=1.6\"\r\n" + 
                    "            }\r\n" + 
                    ",\"removeRole\" : {\r\n" + 
                    "                                \"variables\" : \"Domain,Identity,RoleId\",\r\n" + 
                    "                                \"url\" : \"/<Domain>/directoryRoles/<RoleId>/$links/members/<Identity>?api-version=1.6\"\r\n" + 
                    "            }\r\n" + 
                    ",\"getRole\" : {\r\n" + 
                    "                            \"variables\" : \"Domain\",\r\n" + 
                    "                            \"url\" : \"/<Domain>/directoryRoles?api-version=1.6\"\r\n" + 
                    "            }\r\n" + 
                    ",\"addRoleReqBody\" : {\r\n" + 
                    "                           \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                           \"url\":\"/<Domain>/users/<Identity>\"\r\n" + 
                    "                }\r\n" + 
                    ",\"addServicePrincipal\":{\r\n" + 
                    "                       \"variables\":\"Domain,Identity\",\r\n" + 
                    "                       \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments?api-version=1.6\"\r\n" + 
                    "                }\r\n" + 
                    ",\"removeServicePrincipal\":{\r\n" + 
                    "                        \"variables\":\"Domain,Identity,RoleAssignmentId\",\r\n" + 
                    "                        \"url\":\"/<Domain>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>?api-version=1.6\"\r\n" + 
                    "               }\r\n" + 
                    ",\"getAppRolesServicePrincipal\":{\r\n" + 
                    "                        \"variables\":\"Domain,ServicePrincipalId\",\r\n" + 
                    "                        \"url\":\"/<Domain>/servicePrincipals/<ServicePrincipalId>?api-version=1.6\"\r\n" + 
                    "              }\r\n"+
                    ",\"createLocalUser\" : {\r\n" + 
                    "                                        \"variables\" : \"Domain\",\r\n" + 
                    "                                        \"url\": \"/<Domain>/users?api-version=1.6\"\r\n" + 
                    "                                        }\r\n"+
                    ",\"updateAccount\" : {\r\n" + 
                    "                               \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                               \"url\": \"/<Domain>/users/<Identity>?api-version=1.6\"\r\n" + 
                    "                               }\r\n" +
                    ",\"accountDelta\" : {\r\n" + 
                    "                                   \"variables\" : \"Domain,deltaLink\",\r\n" + 
                    "                                   \"url\" : \"/<Domain>/directoryObjects?deltaLink=<deltaLink>&api-version=1.6\"\r\n" + 
                    "                                  },"+
            "\"groupDelta\" : {\r\n" + 
                    "                                    \"variables\" : \"Domain,deltaLink\",\r\n" + 
                    "                                    \"url\" : \"/<Domain>/groups?deltaLink=<deltaLink>&api-version=1.6\"\r\n" + 
                    "                                }" + 
                    "    } ,\r\n" + 
                    "    \r\n" + 
                    "    \"msGraph\" :  {\r\n" + 
                    "\"base\" : \"https://graph.microsoft.com\"\r\n" + 
                    ",\"appRoleAssignments\" : {\r\n" + 
                    "                                        \"variables\" : \"Identity\",\r\n" + 
                    "                                        \"url\": \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"accountAggregation\" : {\r\n" + 
                    "                                       \"variables\" : \"schemaAttributes\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/users?$select=<schemaAttributes>\",\r\n" + 
                    "                                        \"expandAPI\" : \"manager\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"getAccount\" : {\r\n" + 
                             "                                       \"variables\" : \"Identity,schemaAttributes\",\r\n" + 
                                     "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=<schemaAttributes>\",\r\n" + 
                                             "                                        \"expandAPI\" : \"manager\"\r\n" + 
                                                     "                                        }\r\n" + 
                    ",\"enableDisable\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=accountEnabled\"\r\n" + 
                    "                                        }\r\n" +
                    ",\"deleteAccount\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"populateLicense\" : {\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/subscribedSkus\"\r\n" + 
                    "                                       }\r\n" +  
                    ",\"servicePrincipalMembership\" : {\r\n" + 
                    "                                               \"variables\" : \"Identity\",\r\n" + 
                    "                                                \"url\" : \"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n" + 
                    "                                            }\r\n" + 
                    ",\"groupMembership\" : {\r\n" + 
                    "                                               \"variables\" : \"Identity\",\r\n" + 
                    "                                                \"url\" : \"/<apiVersion>/users/<Identity>/memberOf?$top=999\"\r\n" + 
                    "                                            }\r\n" + 
                    ",\"servicePrincipalAggregation\" : { \r\n" + 
                    "                                           \"variables\" : \"PageSize\", \r\n" + 
                    "                                            \"url\" : \"/<apiVersion>/servicePrincipals?$top=<PageSize>\" ,\r\n" + 
                    "                                            \"expandAPI\" : \"owners\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"createMemberUser\" : {\r\n" + 
                    "                                        \"url\": \"/<apiVersion>/users\",\r\n" + 
                    "                                        \"requestMapping\" : {\r\n" + 
                    "                                                    \"type\" : \"AllowAny\",\r\n" + 
                    "                                                    \"keyMappings\" : {\r\n" + 
                    "                                                        \"immutableID\" : \"onPremisesImmutableId\",\r\n" + 
                    "                                                        \"physicalDeliveryOfficeName\" : \"officeLocation\",\r\n" + 
                    "                                                        \"mobile\" : \"mobilePhone\",\r\n" + 
                    "                                                        \"facsimileTelephoneNumber\" : \"faxNumber\",\r\n" + 
                    "                                                        \"forceChangePasswordNextLogin\" : \"forceChangePasswordNextSignIn\"\r\n" + 
                    "                                                    },\r\n" + 
                    "                                                    \"defaultValues\" : {\r\n" + 
                    "                                                        \"accountEnabled\" : true,\r\n" + 
                    "                                                        \"forceChangePasswordNextSignIn\" : true\r\n" + 
                    "                                                    },\r\n" + 
                    "                                                    \"complexAttributes\" : [\r\n" + 
                    "                                                            {\r\n" + 
                    "                                                                \"variables\" : \"password,forceChangePasswordNextSignIn,forceChangePasswordNextSignInWithMfa\",\r\n" + 
                    "                                                                \"name\" : \"passwordProfile\",\r\n" + 
                    "                                                                \"attrObj\" : \"{\\\"passwordProfile\\\":{\\\"password\\\":\\\"<password>\\\",\\\"forceChangePasswordNextSignInWithMfa\\\":\\\"<forceChangePasswordNextSignInWithMfa>\\\",\\\"forceChangePasswordNextSignIn\\\":\\\"<forceChangePasswordNextSignIn>\\\"}}\"\r\n" + 
                    "                                                            },\r\n" + 
                    "                                                            {\r\n" + 
                    "                                                                \"variables\" : \"telephoneNumber\",\r\n" + 
                    "                                                                \"name\" : \"businessPhones\",\r\n" + 
                    "                                                                \"attrObj\" : \"{\\\"businessPhones\\\":[\\\"<telephoneNumber>\\\"]}\"\r\n" + 
                    "                                                            }\r\n" + 
                    "                                                        ] \r\n" + 
                    "                                                    }\r\n" + 
                    "                                    },"+
                    "\"assignLicense\" : {\r\n" + 
                    "                                       \"variables\" : \"Domain,Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/users/<Identity>/assignLicense\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"updateManager\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/users/<Identity>/manager/$ref\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"updateManagerRequestURL\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/users/<Identity>\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"getAccount\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity,schemaAttributes\",\r\n" + 
                    "                                       \"url\": \"/<apiVersion>/users/<Identity>?$select=<schemaAttributes>\",\r\n" + 
                    "                                        \"expandAPI\" : \"manager\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"getUserWithFilter\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/users?$filter=startswith(<Filter>,'<Identity>')\",\r\n" + 
                    "                                        \"expandAPI\" : \"manager\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"getGroupObject\" : {\r\n" + 
                    "                                    \"variables\" : \"Identity\",\r\n" + 
                    "                                     \"url\" : \"/<apiVersion>/groups/<Identity>\",\r\n" + 
                    "                                      \"expandAPI\" : \"owners\"\r\n" + 
                    "                                     }\r\n"+
                    ", \"groupAggregation\" : { \r\n" + 
                    "                                            \"variables\" : \"PageSize\", \r\n" + 
                    "                                            \"url\" : \"/<apiVersion>/groups?$top=<PageSize>\",\r\n" + 
                    "                                            \"expandAPI\" : \"owners\"\r\n" + 
                    "                                        }"+
                    ",\"changePassword\":{\r\n" + 
                    "                                          \"variables\":\"Identity\",\r\n" + 
                    "                                          \"url\":\"/<apiVersion>/users/<Identity>\"\r\n" + 
                    "                               }\r\n" + 
                    ",\"addRole\" : {\r\n" + 
                    "                            \"variables\" : \"RoleId\",\r\n" + 
                    "                            \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/$ref\"\r\n" + 
                    "            }\r\n" + 
                    ",\"removeRole\" : {\r\n" + 
                    "                                \"variables\" : \"Identity,RoleId\",\r\n" + 
                    "                                \"url\" : \"/<apiVersion>/directoryRoles/<RoleId>/members/<Identity>/$ref\"\r\n" + 
                    "            }\r\n" + 
                    ",\"getRole\" : {\r\n" + 
                    "                            \"url\" : \"/<apiVersion>/directoryRoles\"\r\n" + 
                    "            }\r\n" + 
                    ",\"addRoleReqBody\":{\r\n" + 
                    "                           \"variables\":\"Identity\",\r\n" + 
                    "                           \"url\":\"/<apiVersion>/users/<Identity>\"\r\n" + 
                    "            }\r\n" + 
                    ",\"addServicePrincipal\":{\r\n" + 
                    "                           \"variables\":\"Identity\",\r\n" + 
                    "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments\"\r\n" + 
                    "             }\r\n" + 
                    ",\"removeServicePrincipal\":{\r\n" + 
                    "                           \"variables\":\"Identity,RoleAssignmentId\",\r\n" + 
                    "                           \"url\":\"/<apiVersion>/users/<Identity>/appRoleAssignments/<RoleAssignmentId>\"\r\n" + 
                    "              }\r\n" + 
                    ",\"getAppRolesServicePrincipal\":{\r\n" + 
                    "                           \"variables\":\"ServicePrincipalId\",\r\n" + 
                    "                           \"url\":\"/<apiVersion>/servicePrincipals/<ServicePrincipalId>\"\r\n" + 
                    "              }\r\n"+
                    ",\"createLocalUser\" : {\r\n" + 
                    "                                        \"url\": \"/<apiVersion>/users\",\r\n" + 
                    "                                        \"requestMapping\" : {\r\n" + 
                    "                                                    \"type\" : \"AllowAny\",\r\n" + 
                    "                                                    \"keyMappings\" : {\r\n" + 
                    "                                                        \"enableLocalAccount\" : \"accountEnabled\",\r\n" + 
                    "                                                        \"localAccountDisplayName\" : \"displayName\"\r\n" + 
                    "                                                    },\r\n" + 
                    "                                                    \"mandatoryAttributes\": [\"signInNameType\",\"signInNameValue\" , \"b2cPassword\" ],"+
                    "                                                    \"complexAttributes\" : [\r\n" + 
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
                    "                                                                \"attrObj\" : \"{\\\"passwordProfile\\\":{\\\"password\\\":\\\"<b2cPassword>\\\",\\\"forceChangePasswordNextSignIn\\\":\\\"<b2cForceChangePasswordNextLogin>\\\"}}\"\r\n" + 
                    "                                                            }\r\n" + 
                    "                                                        ] \r\n" + 
                    "                                                    }\r\n" + 
                    "                                    },"+
                    "\"updateAccount\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\": \"/<apiVersion>/users/<Identity>\"\r\n" + 
                    "                                        }\r\n" +
                    ",\"fetchAccountDeltaLink\" : {\r\n" + 
                    "                                             \"url\" : \"/<apiVersion>/users/delta?$deltaToken=latest\"\r\n" + 
                    "                                           },"+
                    "\"accountDelta\" : {\r\n" + 
                    "                                   \"variables\" : \"accountDeltaToken\",\r\n" + 
                    "                                   \"url\" : \"/<apiVersion>/users/delta?$deltaToken=<accountDeltaToken>\"\r\n" + 
                    "                                   },"+
                    "\"fetchGroupMembershipDeltaLink\" : {\r\n" + 
                    "                                                  \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=latest\"\r\n" + 
                    "                                                   },"+
                    "\"groupMembershipDelta\" : {\r\n" + 
                    "                                            \"variables\" : \"groupMembershipDeltaToken\",\r\n" + 
                    "                                            \"url\" : \"/<apiVersion>/groups/delta?$select=members&$deltatoken=<groupMembershipDeltaToken>\"\r\n" + 
                    "                                         },"+
                    "\"fetchGroupDeltaLink\" : {\r\n" + 
                    "                                         \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=latest\"\r\n" + 
                    "                                        },"+
                    "\"groupDelta\" : {\r\n" + 
                    "                                    \"variables\" : \"groupDeltaToken\",\r\n" + 
                    "                                    \"url\" : \"/<apiVersion>/groups/delta?$deltatoken=<groupDeltaToken>\"\r\n" + 
                    "                                },"+
                    "\"deleteGroup\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"updateGroup\" : {\r\n" + 
                    "                                       \"variables\" : \"Identity\",\r\n" + 
                    "                                       \"url\" : \"/<apiVersion>/groups/<Identity>\"\r\n" + 
                    "                                        }\r\n" + 
                    ",\"getGroupOwners\" : {\r\n" + 
                    "                                    \"variables\" : \"Identity\",\r\n" + 
                    "                                     \"url\" : \"/<apiVersion>/groups/<Identity>/owners\"\r\n" + 
                    "                                     }\r\n" + 
                    ",\"activateTeams\" : {\r\n" + 
                    "                                    \"variables\" : \"Identity\",\r\n" + 
                    "                                     \"url\" : \"/<apiVersion>/groups/<Identity>/team\"\r\n" + 
                    "                                     }\r\n" + 
                        "        }\r\n" + 
                        "    }";

        }catch(Throwable e) {
            // An ExceptionInInitializerError is rethrown as it is, without the initLogger call
            // that other failures get below.
            if (e instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) e;
            }
            // The aspect is told about the initialization even on failure, and the original
            // Throwable is then rethrown unchanged.
            tracingAspect.initLogger(staticInitPoint);
            throw e;
		}
        // Normal path. This runs once the catalogue and key names are assigned, so the aspect sees
        // initialization complete in both the success and failure cases.
        tracingAspect.initLogger(staticInitPoint);
	}
    
	
    
    /*
     *   Get request details for request
     */
    
    public static RequestDetails getRequestDetails(final String api, final String apiVersion, final String operation) {
        // The method is static, so the join point is built with null for both the this and target
        // objects. The three arguments are recorded in call order so the aspect can log them.
        JoinPoint jp = Factory.makeJP(methodPoint, null, null, new Object[] { api, apiVersion, operation });
        try {
            // Entry is traced before any parsing, so a lookup that fails later still shows a
            // matching entry and throw pair in the trace.
            tracingAspect.traceMethodEntry(jp);
            // A new RequestDetails is built for each call, and each setter below fills one field
            // from the chosen operation object.
            final RequestDetails reqDetails = new RequestDetails();
            // The catalogue text is parsed again on each call, not cached. The results are treated
            // as nested maps, and the casts are unchecked.
            final Map<String,Object> requestJson = (Map<String,Object>)JsonUtil.parseJson(EndpointProvider.endpointJSON);
            // Yields null for an unknown family name, which then fails with a NullPointerException
            // on the next lookup at the base URL line.
            final Map<String,Object> apiData = (Map<String,Object>)requestJson.get(api);
            // apiVersion is stored as given, even for azureADGraph, whose paths never contain the
            // <apiVersion> token.
            reqDetails.setApiVersion(apiVersion);
            // The base host comes from the family object, not the operation, so all operations in
            // one family share it.
            reqDetails.setBaseUrl((String)apiData.get(EndpointProvider.BASE_URL));
            // A missing operation name makes apiData.get(operation) null, which throws a
            // NullPointerException here. A non-string "url" value would throw a
            // ClassCastException.
            String endpointUrl = (String)((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.ENDPOINT_URL);
            // String.replace swaps every occurrence, and it throws a NullPointerException when
            // apiVersion is null, whatever the family. Example: ("msGraph", "x", "deleteAccount")
            // gives "/x/users/<Identity>". ("azureADGraph", "x", "deleteAccount") keeps
            // "/<Domain>/users/<Identity>?api-version=1.6" unchanged, because that path has no
            // <apiVersion> token.
            endpointUrl = endpointUrl.replace("<apiVersion>", apiVersion);
            reqDetails.setEndpoint(endpointUrl);
            // The comma-separated list, such as "Domain,Identity", is passed through unsplit. It
            // is null for operations that lack the key, such as msGraph populateLicense, getRole
            // and the fetch...DeltaLink entries.
            reqDetails.setVariables((((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.REQUEST_VARIABLES) != null) ? ((String)((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.REQUEST_VARIABLES)) : null);
            // The nested mapping object is passed through whole, or null when absent. In msGraph
            // only createMemberUser and createLocalUser define one, so every other operation
            // yields null here.
            reqDetails.setRequestMapping((((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.REQUEST_MAPPING) != null) ? ((Map<String,Object>)((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.REQUEST_MAPPING)) : null);
            // Name of a related object to expand, such as "manager", "owner" or "owners", copied
            // as a plain string. It is null when the operation defines none.
            reqDetails.setExpandAPI((((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.EXPAND_API) != null) ? ((String)((Map<String,Object>)apiData.get(operation)).get(EndpointProvider.EXPAND_API)) : null);
            // Exit is traced together with the finished RequestDetails, so the aspect can log the
            // resolved endpoint before the caller gets it.
            tracingAspect.traceMethodExit(jp, reqDetails);
            return reqDetails;
        } catch (Throwable e) {
            // Any failure, including the NullPointerException or ClassCastException cases above,
            // is reported to the aspect first and then rethrown unchanged.
            tracingAspect.traceMethodThrow(jp, e);
            throw e;
        }
    }

    // Traces constructor entry, exit and failures through the tracing aspect
    public EndpointProvider() {
        // The join point is built from the constructorPoint descriptor, so it depends on the
        // static initializer having already run initJoinPoints.
        JoinPoint jp = Factory.makeJP(constructorPoint, this, this);
        try {
            tracingAspect.traceConstructorEntry(jp);
            // Exit follows entry directly, because construction sets no state of its own.
            tracingAspect.traceConstructorExit(jp);
        } catch (Throwable e) {
            tracingAspect.traceConstructorThrow(jp, e);
            throw e;
        }
    }

    /**
     * Fills the three static descriptor fields through an AspectJ Factory tied to this class and
     * file name. The signature builders receive fixed strings and numbers as given. The fully
     * qualified class name passed to each one must stay in step with the package declaration if
     * the class moves.
     */
    private static void initJoinPoints() {
        Factory jf = new Factory(
                "EndpointProvider.java", EndpointProvider.class);

        // The descriptor for class initialization is the one passed to initLogger on both the
        // success and failure paths of the static block.
        staticInitPoint = jf.makeSJP("staticinitialization",
                jf
                        .makeInitializerSig("8",
                                "branobex.connector.azuread.request.EndpointProvider"),
                15);

        // The descriptor for the no-argument constructor has empty parameter, name and exception
        // lists, matching the public EndpointProvider().
        constructorPoint = jf
                .makeSJP("constructor-execution",
                        jf
                                .makeConstructorSig("1",
                                        "branobex.connector.azuread.request.EndpointProvider",
                                        "", "", ""),
                        13);

        // The descriptor records the three String parameters and their names, api, apiVersion and
        // operation, in call order, plus the RequestDetails return type. These must stay in step
        // with getRequestDetails if its signature changes.
        methodPoint = jf.makeSJP("method-execution",
                jf
                        .makeMethodSig("9",
                                "getRequestDetails",
                                "branobex.connector.azuread.request.EndpointProvider",
                                "java.lang.String:java.lang.String:java.lang.String",
                                "api:apiVersion:operation", "",
                                "branobex.connector.azuread.request.RequestDetails"),
                30);
    }

    /**
     * Returns the single aspect instance created during static initialization. It returns null
     * only if called before that block has assigned it.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return tracingAspect;
    }

}
