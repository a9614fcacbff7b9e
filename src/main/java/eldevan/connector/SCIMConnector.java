package eldevan.connector;
import com.unboundid.scim.sdk.PageParameters;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMService;
import com.unboundid.scim.sdk.UnauthorizedException;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;

/**
 * Connector for Systems for Cross-domain Identity Management (SCIM)
 *
 */
public class SCIMConnector extends AbstractConnector

{
    /** This logger. */
    private static ConnectorLogger log = connector.common.logging.ConnectorLogger.getLogger(SCIMConnector.class);

    private String generatedToken;
    private boolean isRegenerateFlow;
    public static final String CONFIG_HOST = "host";
    public static final String CONFIG_USER = "user";
    public static final String CONFIG_PASSWORD = "password";
    public static final String HTTPS_PROXYHOST = "https.proxyHost";
    public static final String HTTPS_PROXYPORT = "https.proxyPort";
    public static final String HTTPS_NO_PROXY_HOSTS = "https.nonProxyHosts";
    public static final String HTTPS_PROXYUSER = "https.proxyUser";
    public static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";

    public static final String HTTP_PROXYHOST = "http.proxyHost";
    public static final String HTTP_PROXYPORT = "http.proxyPort";
    public static final String HTTP_NO_PROXY_HOSTS = "http.nonProxyHosts";
    public static final String HTTP_PROXYUSER = "http.proxyUser";
    public static final String HTTP_PROXYPASSWORD = "http.proxyPassword";

    public static final String CONFIG_OAUTH_BEARER_TOKEN  = "oauthBearerToken";
    public static final String OAUTH_ACCESS_TOKEN  = "access_token";
    public static final String CONFIG_AUTH_TYPE = "authType";
    public static final String AUTH_TYPE_BASIC = "basic";
    public static final String AUTH_TYPE_OAUTH_V1 = "oauthV1";
    public static final String AUTH_TYPE_OAUTH_V2 = "oauth2";
    public static final String AUTH_TYPE_OAUTH_API_TOKEN = "apiToken";
    public static final String CONFIG_OAUTH_TOKEN_INFO = "oauthTokenInfo";
    public static final String CONFIG_CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_JSON = "json";
    public static final String CONTENT_TYPE_XML = "xml";
    public static final String CONFIG_PAGE_SIZE = "pageSize";

    public static final String ATT_GROUPS = "groups";
    public static final String ATT_ACTIVE = "active";
    public static final String ATT_ID = "id";
    public static final String ATT_PASSWORD = "password";
    private static final String ATT_ADDRESSES = "addresses";
    private static final String ATT_EMAILS = "emails";
    private static final String ATT_PHNOS = "phoneNumbers";
    private static final String ATT_IMS = "ims";
    private static final String ATT_PHOTOS = "photos";
    private static final String ATT_ROLES = "roles";
    private static final String ATT_ENTITLEMENTS = "entitlements";
    public static final String ATT_MEMBERS = "members";
    public static final String ATT_MEMBER_GROUPS = "memberGroups";
    public static final String SUB_ATT_VALUE = "value";
    public static final String SUB_ATT_DISPLAY = "display";
    public static final String SUB_ATT_TYPE = "type";
    public static final String SUB_ATT_PRIMARY = "primary";
    public static final String SUB_ATT_OPERATION = "operation";
    public static final String GROUP_TYPE_DIRECT = "direct";
    public static final String GROUP_TYPE_INDIRECT = "indirect";
    public static final String MEMBER_TYPE_USER = "User";
    public static final String MEMBER_TYPE_GROUP = "Group";


    private static final String QUERY_ACCOUT_SCHEMA_ATTR = "queryAccountSchemaAttributes";
    private static final String QUERY_GROUP_SCHEMA_ATTR = "queryGroupSchemaAttributes";
    private static final String SKIP_SCHEMA_ATTR = "skipSchemaAttributes";
    private static final String EXTENSION_SCHEMA_ATTR = "extensionSchemaAttributes";
    private static final String SCHEM_ATTR_MAPPING = "scimAttrMapping";
    private static final String ENABLE_COMPLEX_ATTR_SUPPORT = "enableComplexAttributeSupport";
    private static final String ENABLE_DEFAULT_CONNECTOR_PROVIDER = "enableDefaultConnectorProvider";
    private static final String DOT = ".";
    private static final String SECONDARY = "secondary";
    private static final String DELETE = "delete";
    private static final java.lang.String DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss aa z";
    private static final java.lang.String UTC_TIMEZONE = "UTC";
    private static final String HTTP_PATCH_SUPPORT = "HttpPatchSupport";

    private Map<String,Object> complexAttributeProvisioningMap;
    private Map<String,Object> complexValuesToRemMap;

    /**
     * Both maps are created here, so they are never null after construction.
     */
    public SCIMConnector() {
        complexAttributeProvisioningMap = new HashMap<>();
        complexValuesToRemMap = new HashMap<>();
    }

    /**
     * Returns the object types handled by the connector.
     *
     * @return A list of object types; <b>NOT NULL</b>
     */
    @Override
    public List<String> getSupportedObjectTypes() {
        // A new list is built on each call, so a caller changing it does not affect later calls.
        List<String> ret = new ArrayList<>();
        ret.add("account");
        ret.add("group");
        return ret;
    }

    /**
     * Returns the features the connector supports.
     *
     * @param objectType
     *            Type for which the features are requested.
     * @return A list of connector Features; <b>NOT NULL</b>
     */
    @Override
    public List<Feature> getSupportedFeatures(final String objectType) {
        // The same feature list is returned for every object type, since objectType is not
        // consulted.
        List<Feature> ret = new ArrayList<>();
        ret.add(Feature.GET);
        ret.add(Feature.ITERATE);
        ret.add(Feature.CREATE);
        ret.add(Feature.UPDATE);
        ret.add(Feature.DELETE);
        ret.add(Feature.ENABLE);
        ret.add(Feature.SET_PASSWORD);
        ret.add(Feature.DISCOVER_SCHEMA);
        return ret;
    }

    /**
     * Tests the connection by reading the service provider configuration,
     * falling back to a group query when that endpoint is not found.
     *
     * @throws ConnectorException if the test fails
     */
    @Override
    public void testConnection() throws ConnectorException
    {
        // Tags log output for this call as a test-configuration operation until the finally block
        // clears it.
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

        SCIMService svc = createService();
        try {
            svc.getServiceProviderConfig();
        }
        catch (UnauthorizedException ue) {
            log.error(() ->"Exception while getServiceProviderConfig..,Token may expired:"+ue.getMessage(), ue);
            regenerateAccessToken(ue);
            // After the token is regenerated, the whole test runs again from the start, with a new
            // service from createService and a fresh logging operation.
            testConnection();
        }
        catch (SCIMException e) {
            // Only a 404 from the service provider configuration falls back to a group query. Any
            // other status fails the test below.
            if (e.getStatusCode() == 404) {
                try {
                    SCIMEndpoint groupEndPoint = svc.getGroupEndpoint();
                    PageParameters pageParams = null;
                    // The configured page size only decides whether paging is sent at all. A value
                    // of 100 still asks for one group, since this is only a reachability probe. A
                    // missing, zero or negative value sends no paging parameters.
                    int pageSize = getInt(CONFIG_PAGE_SIZE, -1);
                    if (pageSize <= 0) {
                        pageParams = null;
                    } else {
                        // Start index 1 and count 1: a single result from the first position.
                        pageParams = new PageParameters(1, 1);
                    }

                    // The group query succeeding is enough to pass the test. The results are not
                    // inspected.
                    queryResource(groupEndPoint, null ,pageParams);
                }
                catch (UnauthorizedException ue) {
                    regenerateAccessToken(ue);
                    // An unauthorized reply to the fallback query also triggers token regeneration
                    // and a full rerun, without logging first.
                    testConnection();
                }
                catch (SCIMException ex) {
                    // Only the SCIM message text is carried into the ConnectorException.
                    throw new ConnectorException("Test connection failed. " + ex.getMessage());
                }
            }
            else {
                throw new ConnectorException("Test connection failed. " + e.getMessage());
            }
        } finally {
            // Runs on every path, including after a nested rerun has already cleared the context,
            // so no test-configuration tag outlives this call.
            LoggerUtil.clearMDCData();
        }
    }
}
