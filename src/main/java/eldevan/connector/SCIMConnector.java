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
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.data.GroupResource;
import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.ResourceNotFoundException;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMObject;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import connector.common.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.Result;
import com.unboundid.scim.sdk.ServerErrorException;
import com.unboundid.scim.schema.CoreSchema;
import com.unboundid.scim.data.AttributeValueResolver;
import com.unboundid.scim.data.Entry;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.OAuthToken;
import connector.common.JsonUtil;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.oauth2.TokenGeneratorFactory;
import java.net.URI;
import java.net.URISyntaxException;
import javax.ws.rs.core.MediaType;
import com.unboundid.scim.data.ServiceProviderConfig;
import java.io.IOException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import org.apache.commons.codec.binary.Base64;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.RequestEntityProcessing;
import com.unboundid.scim.marshal.json.JsonMarshaller;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;
import org.json.JSONObject;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;


/**
 * Connector for Systems for Cross-domain Identity Management (SCIM)
 *
 */
public class SCIMConnector extends AbstractConnector

{
    /** This logger. */
    private static ConnectorLogger log = connector.common.logging.ConnectorLogger.getLogger(SCIMConnector.class);

    /**
     * Access token last returned by getAccessToken. Once it is non-null, createService sends it as
     * a Bearer token for every authType other than basic and apiToken, because that check comes
     * before the oauth2 and oauthBearerToken branches.
     */
    private String generatedToken;
    /**
     * Configuration keys. Most methods below read the same names as string literals rather than
     * through these constants, so renaming a constant changes nothing they read.
     */
    public static final String CONFIG_HOST = "host";
    public static final String CONFIG_USER = "user";
    public static final String CONFIG_PASSWORD = "password";
    /**
     * System property names for the proxy. getSCIMService uses each https.* property when it is
     * set and useHttp is false, and the matching http.* property otherwise.
     */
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

    /**
     * A fixed token from configuration. createService reaches it only when authType is not basic,
     * apiToken or oauth2 and no token has been generated; with authType oauthV1 it is sent as an
     * OAuth token, otherwise as Bearer.
     */
    public static final String CONFIG_OAUTH_BEARER_TOKEN  = "oauthBearerToken";
    public static final String OAUTH_ACCESS_TOKEN  = "access_token";
    public static final String CONFIG_AUTH_TYPE = "authType";
    public static final String AUTH_TYPE_BASIC = "basic";
    public static final String AUTH_TYPE_OAUTH_V1 = "oauthV1";
    public static final String AUTH_TYPE_OAUTH_V2 = "oauth2";
    public static final String AUTH_TYPE_OAUTH_API_TOKEN = "apiToken";
    /**
     * Key under which getAccessToken keeps the token response as JSON, both in configuration and
     * in saved connector state.
     */
    public static final String CONFIG_OAUTH_TOKEN_INFO = "oauthTokenInfo";
    public static final String CONFIG_CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_JSON = "json";
    public static final String CONTENT_TYPE_XML = "xml";
    /**
     * Page size for iteration. Absent, zero or negative means one query without page parameters.
     */
    public static final String CONFIG_PAGE_SIZE = "pageSize";

    /**
     * Attribute names as they appear in SCIM resources and in the flattened maps. Derived keys add
     * suffixes such as "groups_objects" and "emails_primary", or use dotted forms such as
     * "emails.work.value".
     */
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
    /**
     * Sub-attribute names inside complex values. When flattening, primary is carried as a key
     * segment; in a PATCH payload, operation set to "delete" marks a value for removal.
     */
    public static final String SUB_ATT_VALUE = "value";
    public static final String SUB_ATT_DISPLAY = "display";
    public static final String SUB_ATT_TYPE = "type";
    public static final String SUB_ATT_PRIMARY = "primary";
    public static final String SUB_ATT_OPERATION = "operation";
    /**
     * Group membership types. userToMap keeps only groups typed direct, or untyped, in the plain
     * "groups" list.
     */
    public static final String GROUP_TYPE_DIRECT = "direct";
    public static final String GROUP_TYPE_INDIRECT = "indirect";
    /**
     * Member types inside a group's members. groupToMap and unmapGroupHierarchy compare them
     * case-sensitively.
     */
    public static final String MEMBER_TYPE_USER = "User";
    public static final String MEMBER_TYPE_GROUP = "Group";


    /**
     * Configuration keys for the requested-attribute lists used on reads and queries, the user
     * attributes read before a PUT, and the sub-attribute name mapping.
     */
    private static final String QUERY_ACCOUT_SCHEMA_ATTR = "queryAccountSchemaAttributes";
    private static final String QUERY_GROUP_SCHEMA_ATTR = "queryGroupSchemaAttributes";
    private static final String SKIP_SCHEMA_ATTR = "skipSchemaAttributes";
    private static final String EXTENSION_SCHEMA_ATTR = "extensionSchemaAttributes";
    private static final String SCHEM_ATTR_MAPPING = "scimAttrMapping";
    /**
     * When this flag is on, multi-valued attributes other than groups, roles and entitlements
     * appear only as flattened dotted keys, without the list forms.
     */
    private static final String ENABLE_COMPLEX_ATTR_SUPPORT = "enableComplexAttributeSupport";
    private static final String ENABLE_DEFAULT_CONNECTOR_PROVIDER = "enableDefaultConnectorProvider";
    private static final String DOT = ".";
    private static final String SECONDARY = "secondary";
    private static final String DELETE = "delete";
    /**
     * Pattern used to turn DATETIME values into strings, always in UTC: month/day/year, a 24-hour
     * clock time, an AM/PM marker and the zone name. readSimple writes the same pattern as a
     * literal.
     */
    private static final java.lang.String DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss aa z";
    private static final java.lang.String UTC_TIMEZONE = "UTC";
    /**
     * Key for the cached answer to whether the server accepts PATCH; see isHttpPatchSupported.
     */
    private static final String HTTP_PATCH_SUPPORT = "HttpPatchSupport";

    public SCIMConnector() {
        // Each instance gets its own maps. They hold request-building state, so concurrent
        // requests on one instance would overwrite each other's entries.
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
        // The list matches the two branches of getEndpoint; any other objectType makes getEndpoint
        // throw.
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
        // The same eight features are reported whatever objectType is passed.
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
        // Logging context is set first. The finally block clears it on every exit, including after
        // the recursive retries.
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

        SCIMService svc = createService();
        try {
            // Fetching the service provider configuration is the probe; its content is not used.
            svc.getServiceProviderConfig();
        }
        catch (UnauthorizedException ue) {
            log.error(() ->"Exception while getServiceProviderConfig..,Token may expired:"+ue.getMessage(), ue);
            // After the token is regenerated the whole test runs again. A second
            // UnauthorizedException on this instance makes regenerateAccessToken throw, which ends
            // the recursion.
            regenerateAccessToken(ue);
            testConnection();
        }
        catch (SCIMException e) {
            // A 404 means the server offers no service provider configuration, so a group query is
            // tried instead; any other status fails the test.
            if (e.getStatusCode() == 404) {
                try {
                    SCIMEndpoint groupEndPoint = svc.getGroupEndpoint();
                    PageParameters pageParams = null;
                    // With a positive pageSize the probe asks for one group starting at index 1,
                    // so the fallback reads as little as possible; otherwise it queries without
                    // paging.
                    int pageSize = getInt(CONFIG_PAGE_SIZE, -1);
                    if (pageSize <= 0) {
                        pageParams = null;
                    } else {
                        pageParams = new PageParameters(1, 1);
                    }

                    // Only whether the query throws matters; the returned groups are discarded.
                    queryResource(groupEndPoint, null ,pageParams);
                }
                catch (UnauthorizedException ue) {
                    regenerateAccessToken(ue);
                    testConnection();
                }
                catch (SCIMException ex) {
                    throw new ConnectorException("Test connection failed. " + ex.getMessage());
                }
            }
            else {
                throw new ConnectorException("Test connection failed. " + e.getMessage());
            }
        } finally {
            LoggerUtil.clearMDCData();
        }
    }

    /**
     * Schema discovery
     */
    public Schema discoverSchema() throws ConnectorException {
        // Reads every resource descriptor the server publishes and builds the connector schema
        // from the one that matches objectType: "User" for account and "Group" for group.
        Schema schema = null;

        // get schema for the resource of the correct type
        SCIMService svc = createService();
        SCIMEndpoint schemaEndpoint = svc.getResourceSchemaEndpoint();

        try {
            // No filter and no paging, so all descriptors are expected in a single response.
            Resources resources = queryResource(schemaEndpoint, null, null);
            Iterator it = resources.iterator();
            ResourceDescriptor rd = null;

            // find the descriptor for either user or group resource type
            while (it.hasNext() && rd == null) {
                // The loop stops at the first matching descriptor; names are compared
                // case-sensitively.
                ResourceDescriptor current = (ResourceDescriptor) it.next();
                if ("account".equals(getObjectType()) && "User".equals(current.getName())) {
                    rd = current;
                } else if ("group".equals(getObjectType()) && "Group".equals(current.getName())) {
                    rd = current;
                }
            }

            if (rd == null) {
                // Reached for any objectType other than account or group, or when the server
                // publishes no matching descriptor.
                throw new ConnectorException("Could not load schema for "+getObjectType());
            }

            schema = new Schema();
            // Items and reads are keyed by the SCIM "id" attribute.
            schema.setIdentityAttribute("id");
            schema.setObjectType(getObjectType());

            Collection<AttributeDescriptor> ads = rd.getAttributes();
            // Only top-level descriptors become schema attributes; sub-attributes of complex ones
            // are not listed separately. mapType may throw for a data type it does not handle,
            // which aborts discovery.
            for (AttributeDescriptor ad : ads) {
                Schema.Attribute attr = new Schema.Attribute();
                attr.setName(ad.getName());
                attr.setMulti(ad.isMultiValued());
                attr.setType(mapType(ad.getDataType()));
                schema.addAttribute(attr);
            }
        } catch (UnauthorizedException ue) {
            log.error(() -> {
                return  "Exception occured while discoverschema: " + ue.getMessage();
            }, ue);
            regenerateAccessToken(ue);
            // Retries discovery after the token is regenerated; the retried call builds its own
            // service.
            schema = discoverSchema();
        } catch (SCIMException e) {
            throw new ConnectorException(e);
        }

        return schema;
    }

    /**
     * Translates an SDK data type to the connector schema type; for example DECIMAL becomes LONG
     * and INTEGER becomes INT.
     */
    private static Schema.Type mapType(AttributeDescriptor.DataType dataType) {
        Schema.Type type = null;

        if (dataType != null) {
            switch (dataType) {
                case STRING:
                    type = Schema.Type.STRING;
                    break;
                case BOOLEAN:
                    type = Schema.Type.BOOLEAN;
                    break;
                case DATETIME:
                    type = Schema.Type.DATETIME;
                    break;
                case DECIMAL:
                    type = Schema.Type.LONG;
                    break;
                case INTEGER:
                    type = Schema.Type.INT;
                    break;
                case BINARY:
                    // BINARY and COMPLEX have no own schema type and are carried as strings.
                    type = Schema.Type.STRING;
                    break;
                case COMPLEX:
                    type = Schema.Type.STRING;
                    break;
                default:
                    // Any type not listed aborts schema discovery. A null data type instead yields
                    // a null schema type.
                    throw new ConnectorException("Unknown data type: " + dataType);
            }
        }

        return type;
    }

    /**
     * Reading
     */
    public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException {
        // Sets the logging context; it is cleared only on a normal return.
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        LoggerUtil.setNativeIdentity(id);

        Map<String, Object> map = null;
        BaseResource object = null;
        // Fails early with a ConnectorException when objectType is neither account nor group,
        // before any request is made.
        getEndpoint();
        try {
            String requestedAttributes[] = null;
            // Accounts are read with only the configured query attributes. Groups pass null and
            // get whatever the server returns by default.
            if ("account".equals(objectType)) {
                List attributeList = getQuerySchemaAttributes();
                requestedAttributes = (String[]) attributeList.toArray(new String[attributeList.size()]);
            }
            // A 404 surfaces as ResourceNotFoundException and is reported as
            // ObjectNotFoundException below.
            object = getResource(id, requestedAttributes);
            BaseResource effObject = object;
            log.debug(() -> {
                return logResource(effObject);
            });

            // The map holds only attributes listed in the current schema, flattened as described
            // in readAttributes.
            map = objectToMap(object);
        } catch (ResourceNotFoundException e) {
            // These specific catches must stay ahead of the SCIMException catch, which would
            // otherwise take them.
            throw new ObjectNotFoundException(e);
        } catch (UnauthorizedException ue) {
            regenerateAccessToken(ue);
            // Retries recursively after the token refresh; a second UnauthorizedException makes
            // regenerateAccessToken throw.
            map = read(id);
        } catch (SCIMException e) {
            BaseResource effObject1 = object;
            log.error(() -> {
                return  "Json Response: " + logResource(effObject1);
            });
            throw new ConnectorException(e);
        }

        LoggerUtil.clearMDCData();

        return map;
    }

    /**
     * Iterate
     */
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
        // Returns a lazy iterator: no SCIM query runs until hasNext or next is called, so the
        // logging context cleared below is absent during paging. The PagingIterator constructor
        // rejects a non-null filter.
        Iterator<Map<String, Object>> scimIterator = null;

        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        LoggerUtil.setObjectType("account");

        scimIterator = new PagingIterator(filter);

        LoggerUtil.clearMDCData();

        return scimIterator;
    }

    /**
     * Object mapping
     */
    protected Map<String, Object> objectToMap(BaseResource object) {
        // Dispatches on the runtime type. The SDK's user endpoint yields UserResource and its
        // group endpoint yields GroupResource; any other resource type, or null, throws.
        Map<String, Object> map;

        if (object instanceof UserResource) {
            map = userToMap((UserResource) object);
        } else if (object instanceof GroupResource) {
            map = groupToMap((GroupResource) object);
        } else {
            throw new ConnectorException("Unknown object type - "+object);
        }

        return map;
    }

    /**
     * Starts from the flattened schema attributes, then replaces "groups" with direct memberships
     * only and adds "*disabled*".
     */
    private Map<String, Object> userToMap(UserResource user) {
        // read the attributes defined in the schema
        Map<String, Object> map = readAttributes(user);

        // groups are stored as an array of objects
        List<Map<String, String>> fullGroups = (List<Map<String, String>>) map.get("groups_objects");
        // readMultiValued writes "groups_objects" whenever the schema lists groups and the user
        // has any, because groups keep their list forms regardless of the complex-support flag.
        if (fullGroups != null) {
            List<String> groups = new ArrayList<String>();

            for (Map<String, String> fullGroup : fullGroups) {
                String group = fullGroup.get("value");
                String type = fullGroup.get("type");

                // 'indirect' is set if user belongs to the group by function of a parent group
                boolean isDirect = type == null || "direct".equals(type);
                if (group != null && isDirect) {
                    groups.add(group);
                }
            }

            map.put("groups", groups);
        }

        // check for 'active' property only if it exist in the schema.
        boolean isActive = true;
        // The lookup uses the core 1.0 schema URN only; when the attribute is absent the user
        // counts as enabled.
        if (user.getScimObject().hasAttribute("urn:scim:schemas:core:1.0", "active")) {
            isActive = user.isActive();
        }

        // disabled is the inverse of active
        map.put("*disabled*", !isActive);

        return map;
    }

    /**
     * Adds "memberGroups", the ids of members whose type is exactly "Group", and omits the key
     * when there are none. "members_objects" exists only when readMultiValued kept the list forms,
     * which for members means complex support is off.
     */
    private Map<String, Object> groupToMap(GroupResource group) {
        // read the attributes defined in the schema
        Map<String, Object> map = readAttributes(group);

        List<Map<String, Object>> members = (List<Map<String, Object>>) map.get("members_objects");

        List<String> memberGroups = getValuesByType(members, "Group");
        if (!memberGroups.isEmpty()) {
            map.put("memberGroups", memberGroups);
        }

        return map;
    }

    /**
     * Collects the "value" of each entry whose "type" equals the given type exactly. A null list
     * gives an empty list, never null; values are cast to String.
     */
    private static List<String> getValuesByType(List<Map<String, Object>> objects, String type) {
        List<String> values = new ArrayList<>();
        if (objects != null) {
            for (Map<String, Object> current : objects) {
                if (type.equals(current.get("type"))) {
                    values.add((String) current.get("value"));
                }
            }
        }

        return values;
    }

    /**
     * Reads the values of the schema attributes from the given resource.
     *
     * @param object the resource to read
     * @return the attribute values by attribute name
     */
    private Map<String, Object> readAttributes(BaseResource object) {
        // Only attributes named in the connector schema are read; anything else on the resource is
        // ignored. A schema attribute may name a top-level attribute or, through findAttribute, a
        // sub-attribute of a complex one.
        Map<String, Object> map = new HashMap<>();

        Schema schema = getSchema();
        for (Schema.Attribute attr : schema.getAttributes()) {
            String attrName = attr.getName();

            SCIMAttribute scimAttr = findAttribute(object, attrName);
            if (scimAttr != null) {
                read(map, attrName, scimAttr);
            }
        }

        return map;
    }

    /**
     * Looks for the name as a top-level attribute under each schema URN the resource carries,
     * stopping at the first hit. Failing that, it treats the name as a sub-attribute of a complex
     * attribute, after passing it through the scimAttrMapping configuration.
     */
    private SCIMAttribute findAttribute(BaseResource object, String attrName) {
        SCIMAttribute attr = null;

        SCIMObject scimobject = object.getScimObject();
        final Set<String> schemas = scimobject.getSchemas();
        for (String scimSchema : schemas) {
            attr = scimobject.getAttribute(scimSchema, attrName);

            if (attr != null) {
                SCIMAttribute effAttr = attr;
                log.debug(() -> {
                    return  scimobject +
                            " has attribute " + effAttr +
                            "in scimSchema: " + scimSchema;
                });
                break;
            }
        }

        // check if the attribute name happens to be a sub-attribute of a complex attribute
        if (attr == null) {
            Collection<AttributeDescriptor> ads = object.getResourceDescriptor().getAttributes();
            for (AttributeDescriptor currentAd : ads) {
                if (AttributeDescriptor.DataType.COMPLEX.equals(currentAd.getDataType())) {
                    // Example: with scimAttrMapping {"name": {"first": "givenName"}}, the schema
                    // attribute "first" is looked up as the givenName sub-attribute of "name".
                    String subName = mapSubAttributeName(currentAd.getName(), attrName);
                    AttributeDescriptor subAd = findSubAttribute(currentAd, subName);
                    if (subAd != null) {
                        SCIMAttribute parentAttr = scimobject.getAttribute(currentAd.getSchema(), currentAd.getName());
                        if (parentAttr != null) {
                            // getValue takes the first value of the parent, so for a multi-valued
                            // complex parent only its first element is searched.
                            attr = parentAttr.getValue().getAttribute(subName);
                            if (attr != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return attr;
    }

    /**
     * Returns the configured replacement for subName under parentName, or subName itself when the
     * mapping, the parent entry or the name is missing.
     */
    private String mapSubAttributeName(String parentName, String subName) {
        String mapped = subName;

        Map<String, Object> map = (Map<String, Object>) config.getAttribute("scimAttrMapping");

        if (map != null) {
            Map<String, String> subattr = (Map<String, String>) map.get(parentName);
            if (subattr != null) {
                String value = subattr.get(subName);
                if (value != null) {
                    mapped = value;
                }
            }
        }

        return mapped;
    }

    /**
     * Writes one attribute into the flat map. An empty attribute adds nothing; a multi-valued one
     * adds list forms and dotted keys; a single complex value adds its sub-attributes directly;
     * anything else adds a converted scalar.
     */
    private void read(Map<String, Object> map, String attrName, SCIMAttribute attr) {
        AttributeDescriptor desc = attr.getAttributeDescriptor();
        AttributeDescriptor.DataType dataType = desc.getDataType();
        SCIMAttributeValue[] values = attr.getValues();

        if (values == null || values.length == 0) {
            // no attribute value
        } else {
            // Only the first value decides between complex and simple in the single-valued case.
            // Example: a single complex "name" with givenName and familyName adds the keys
            // "givenName" and "familyName", not "name", overwriting any keys of the same name.
            SCIMAttributeValue value = attr.getValue();

            if (desc.isMultiValued()) {
                // the attribute value is an array and it could be either simple or complex
                readMultiValued(map, attrName, attr);
            } else if (value.isComplex()) {
                // single-valued complex
                Map<String,Object>  complex = readComplex(value);
                // expand this object into individual attributes
                map.putAll(complex);
            } else {
                // single-valued simple
                map.put(attrName, readSimple(value, dataType));
            }
        }
    }

	/**
	 * Turns a multi-valued attribute into up to three plain forms: NAME_objects with every value
	 * as read, NAME with the value or display of each complex value, and NAME_primary. It also
	 * adds the dotted keys built by readComplexMultiValued.
	 */
	private void readMultiValued(Map<String, Object> map, String attrName, SCIMAttribute attr) {
		AttributeDescriptor desc = attr.getAttributeDescriptor();
		if (!desc.isMultiValued()) {
			throw new ConnectorException("Expected a multi-valued attribute: " + attr);
		}

		// Simple values are converted with the attribute's own data type; complex values go
		// through readComplex, which uses each sub-attribute's own type.
		AttributeDescriptor.DataType dataType = desc.getDataType();

		List<Object> fullObjects = new ArrayList<Object>();
		List<String> simpleValues = new ArrayList<String>();
		Object primary = null;

		log.debug(() -> "Attribute values:" + attr.getValues());
		for (SCIMAttributeValue v : attr.getValues()) {
			Object obj = readSimpleOrComplex(v, dataType);
			fullObjects.add(obj);

			// Only complex values carry value, display and primary
			if (obj instanceof Map) {
				Map<?, ?> objMap = (Map<?, ?>) obj;

				// A complex value without "value" falls back to "display"; one with neither adds
				// nothing to the plain list. Simple values never reach the plain list, only
				// NAME_objects.
				String value = (String) objMap.get("value");
				if (value == null) {
					value = (String) objMap.get("display");
				}
				if (value != null) {
					simpleValues.add(value);
				}
				final Object primaryObj = objMap.get("primary");
				log.debug(() -> "primaryObj: " + primaryObj);
				boolean primaryBool = false;

				// primary may arrive as a Boolean or as the string "true"; anything else counts as
				// not primary.
				if (primaryObj != null) {
					if (primaryObj instanceof Boolean) {
						primaryBool = (Boolean) primaryObj;
					} else if (primaryObj instanceof String) {
						primaryBool = "true".equals(primaryObj);
					}
				}
				if (primaryBool) {
					// If several values are marked primary, the last one wins. The primary form is
					// the value string when there is one, otherwise the whole map.
					primary = (value != null) ? value : obj;
				}
			}
		}

		// For complex and multi-valued support
		if (!attrName.equalsIgnoreCase("groups") && !attrName.equalsIgnoreCase("roles")
				&& !attrName.equalsIgnoreCase("entitlements")) {
			// Runs regardless of the complex-support flag, so the dotted keys are written for
			// every multi-valued attribute except the three named here.
			readComplexMultiValued(map, fullObjects, attrName);
		}

		// Example with the flag off and emails [{a, work, primary true}, {b, home}]:
		// emails_objects holds both maps, emails is [a, b], emails_primary is a, and the dotted
		// keys are emails.work.primary.value = a and emails.home.value = [b]. With the flag on,
		// only the dotted keys remain.
		if (!Util.otob(config.getAttribute("enableComplexAttributeSupport"))
				|| attrName.equalsIgnoreCase("groups") || attrName.equalsIgnoreCase("roles")
				|| attrName.equalsIgnoreCase("entitlements")) {
			map.put(attrName + "_objects", fullObjects);
			if (!simpleValues.isEmpty()) {
				map.put(attrName, simpleValues);
			}
			if (primary != null) {
				map.put(attrName + "_primary", primary);
			}
		}
	}

	/**
	 * Flattens complex values into keys of the form NAME[.type][.primary|.secondary].SUB. Values
	 * marked primary are stored as scalars; all others are appended to lists, so several values
	 * sharing a base name collect under one key.
	 */
	@SuppressWarnings("unchecked")
	private void readComplexMultiValued(final Map<String, Object> map, List<Object> fullObjects, String attrName) {
		List<Object> value = null;
		for (Object obj : fullObjects) {
			if (obj instanceof Map) {
				Map<String, Object> attrMap = (Map<String, Object>) obj;
				// The inferred type depends on the keys already in map, so the order of the
				// values, and any earlier writes, change the result.
				String attrType = getAttrType(attrMap, map, attrName);
				boolean isPrimary = false;
				log.debug(() -> "Attribute type is: " + attrType);
				String baseAttrName = attrName;
				// Attribute names without a type rule get a null type and no type segment, as in
				// members.value.
				if (Util.isNotNullOrEmpty(attrType)) {
					baseAttrName = attrName + "." + attrType;
				}
				// The segment appears only when the value has a primary sub-attribute: primary for
				// a true flag, secondary otherwise.
				if (attrMap.containsKey("primary")) {
					final String primary = Util.otos(attrMap.get("primary"));
					if (Util.otob(primary)) {
						baseAttrName = baseAttrName + "." + "primary";
						isPrimary = true;
					} else {
						baseAttrName = baseAttrName + "." + "secondary";
					}
				}
				final String effBaseAttrName = baseAttrName;
				log.debug(() -> "Base Attribute Name is: " + effBaseAttrName);
				for (Map.Entry<String, Object> innerAttrMap : attrMap.entrySet()) {
					// Type and primary are already encoded in the key, so they are not stored
					// again as entries of their own.
					if (!innerAttrMap.getKey().equalsIgnoreCase("primary")
							&& !innerAttrMap.getKey().equalsIgnoreCase("type")) {
						final String attributeKey = baseAttrName + "." + innerAttrMap.getKey();

						// A later primary value with the same base name overwrites the earlier
						// one.
						if (isPrimary) {
							map.put(attributeKey, innerAttrMap.getValue());
							log.debug(
									() -> "Adding value: "
											+ innerAttrMap.getValue()
											+ " for attribute "
											+ attributeKey);
						} else {
							if (map.containsKey(attributeKey)) {
								// Appends to the list left by earlier values with the same key.
								value = (List<Object>) map.get(attributeKey);
							} else {
								value = new ArrayList<Object>();
							}
							value.add(innerAttrMap.getValue());
							final List<Object> effValue = value;
							log.debug(
									() -> "Adding value: " + effValue + " for attribute " + attributeKey);

							map.put(attributeKey, value);
						}
					}
				}
				log.debug(() -> "Attribute value added in map: " + map);
			}
		}
	}

	/**
	 * Chooses the type rule by attribute name, ignoring case; other attributes get null.
	 */
	private String getAttrType(Map<String, Object> attrMap, final Map<String, Object> map, String attrName) {
		final String result;
		if (attrName.equalsIgnoreCase("addresses")) {
			result = getAddressAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("emails")) {
			result = getEmailsAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("phoneNumbers")) {
			result = getPhNoAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("ims")) {
			result = getImsAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("photos")) {
			result = getPhotosAttrType(attrMap, map, attrName);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * An explicit non-empty type wins. Otherwise the result is the first of home, work and other
	 * whose plain, primary and secondary formatted keys are not all present, and null once all
	 * nine exist.
	 */
	private static String getAddressAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
		final String result;
		String type = (Util.isNotNullOrEmpty(Util.otos(attrMap.get("type"))))
				? (String) attrMap.get("type") : null;
		if (Util.isNotNullOrEmpty(Util.otos(type))) {
			result = type;
		} else {
			// Example: with only addresses.home.formatted in the map the answer is still home, so
			// untyped addresses keep collecting under home until home's primary and secondary keys
			// exist too.
			if (map.containsKey(attrName + ".home.formatted")
					&& map.containsKey(attrName + ".home.primary.formatted")
					&& map.containsKey(attrName + ".home.secondary.formatted")) {
				if (map.containsKey(attrName + ".work.formatted")
						&& map.containsKey(attrName + ".work.primary.formatted")
						&& map.containsKey(attrName + ".work.secondary.formatted")) {
					if (map.containsKey(attrName + ".other.formatted")
							&& map.containsKey(attrName + ".other.primary.formatted")
							&& map.containsKey(attrName + ".other.secondary.formatted")) {
						result = null;
					} else {
						result = "other";
					}
				} else {
					result = "work";
				}
			} else {
				result = "home";
			}
		}
		return result;
	}

	/**
	 * Same rule as for addresses, keyed on the value sub-attribute. Example: two untyped,
	 * non-primary emails both come out as home and build the list emails.home.value = [first,
	 * second].
	 */
	protected String getEmailsAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
		final String result;
		String type = (Util.isNotNullOrEmpty(Util.otos(attrMap.get("type"))))
				? (String) attrMap.get("type") : null;
		if (Util.isNotNullOrEmpty(Util.otos(type))) {
			result = type;
		} else {
			if (map.containsKey(attrName + ".home.value")
					&& map.containsKey(attrName + ".home.primary.value")
					&& map.containsKey(attrName + ".home.secondary.value")) {
				if (map.containsKey(attrName + ".work.value")
						&& map.containsKey(attrName + ".work.primary.value")
						&& map.containsKey(attrName + ".work.secondary.value")) {
					if (map.containsKey(attrName + ".other.value")
							&& map.containsKey(attrName + ".other.primary.value")
							&& map.containsKey(attrName + ".other.secondary.value")) {
						result = null;
					} else {
						result = "other";
					}
				} else {
					result = "work";
				}
			} else {
				result = "home";
			}
		}
		return result;
	}

    // Get the phone type: the given type, else the first of home/work/mobile/fax/pager/other not yet fully set
    protected String getPhNoAttrType(Map<String,Object> phoneMap, Map<String,Object> fullMap, String key) {
    	// Only a non-empty type on the value stops the search. Otherwise, for example, all three
    	// home keys must exist before the search moves on to work.
    	if (Util.isNotNullOrEmpty(Util.otos(phoneMap.get("type")))) {
    		return (String) phoneMap.get("type");
    	}
    	// Check home
        if (!(fullMap.containsKey(key+".home.value") &&
        		fullMap.containsKey(key+".home.primary.value") &&
        		fullMap.containsKey(key+".home.secondary.value"))) {
        	return "home";
        }
        // Check work
        if (!(fullMap.containsKey(key+".work.value") &&
        		fullMap.containsKey(key+".work.primary.value") &&
        		fullMap.containsKey(key+".work.secondary.value"))) {
        	return "work";
        }
        // Check mobile
        if (!(fullMap.containsKey(key+".mobile.value") &&
        		fullMap.containsKey(key+".mobile.primary.value") &&
        		fullMap.containsKey(key+".mobile.secondary.value"))) {
        	return "mobile";
        }
        // Check fax
        if (!(fullMap.containsKey(key+".fax.value") &&
        		fullMap.containsKey(key+".fax.primary.value") &&
        		fullMap.containsKey(key+".fax.secondary.value"))) {
        	return "fax";
        }
        // Check pager
        if (!(fullMap.containsKey(key+".pager.value") &&
        		fullMap.containsKey(key+".pager.primary.value") &&
        		fullMap.containsKey(key+".pager.secondary.value"))) {
        	return "pager";
        }
        // Check other
        if (!(fullMap.containsKey(key+".other.value") &&
        		fullMap.containsKey(key+".other.primary.value") &&
        		fullMap.containsKey(key+".other.secondary.value"))) {
        	return "other";
        }
		return null;
    }
    
    // Get the IM type: the given type, else the first of aim/gtalk/icq/xmpp/msn/skype/qq/yahoo not yet set
    private static String getImsAttrType(Map<String,Object> phoneMap, Map<String,Object> fullMap, String key) {
    	// Unlike phone numbers, only the plain .value key marks a type as used. An untyped primary
    	// IM stored as ims.aim.primary.value therefore does not move the next untyped IM off aim.
    	if (Util.isNotNullOrEmpty(Util.otos(phoneMap.get("type")))) {
    		return (String) phoneMap.get("type");
    	}
    	// Check aim
        if (!fullMap.containsKey(key+".aim.value")) {
        	return "aim";
        }
        // Check gtalk
        if (!fullMap.containsKey(key+".gtalk.value")) {
        	return "gtalk";
        }
        // Check icq
        if (!fullMap.containsKey(key+".icq.value")) {
        	return "icq";
        }
        // Check xmpp
        if (!fullMap.containsKey(key+".xmpp.value")) {
        	return "xmpp";
        }
        // Check msn
        if (!fullMap.containsKey(key+".msn.value")) {
        	return "msn";
        }
        // Check skype
        if (!fullMap.containsKey(key+".skype.value")) {
        	return "skype";
        }
        // Check qq
        if (!fullMap.containsKey(key+".qq.value")) {
        	return "qq";
        }
        // Check yahoo
        if (!fullMap.containsKey(key+".yahoo.value")) {
        	return "yahoo";
        }
		return null;
    }
    
    // Get the photo type: the given type, else the first of photo/thumbnail not yet set
    private static String getPhotosAttrType(Map<String,Object> phoneMap, Map<String,Object> fullMap, String key) {
    	// After photo and thumbnail are both used the type is null, so a third untyped photo lands
    	// under photos.value.
    	if (Util.isNotNullOrEmpty(Util.otos(phoneMap.get("type")))) {
    		return (String) phoneMap.get("type");
    	}
    	// Check photo
        if (!fullMap.containsKey(key+".photo.value")) {
        	return "photo";
        }
        // Check thumbnail
        if (!fullMap.containsKey(key+".thumbnail.value")) {
        	return "thumbnail";
        }
		return null;
    }
    
    /**
     * Chooses by the value itself, not by the descriptor; dataType matters only for simple values.
     */
    private Object readSimpleOrComplex(SCIMAttributeValue scimAttrVal, AttributeDescriptor.DataType dataType) {
		Object val = null;
		if (scimAttrVal.isComplex()) {
			val = readComplex(scimAttrVal);
		}
		else {
			val = readSimple(scimAttrVal, dataType);
		}
    	return val;
    }
    
    /**
     * Returns the SDK's typed value: a String, Boolean, byte array or number, or for DATETIME a
     * formatted string. A COMPLEX data type reaching this method throws.
     */
    private static Object readSimple(SCIMAttributeValue scimAttrVal, AttributeDescriptor.DataType dataType) {
    	Object val = null;
	    switch (dataType) {
	   		case STRING: {
	   			val = scimAttrVal.getStringValue();
	   			break;
	   		}
	   		case BOOLEAN: {
	   			val = scimAttrVal.getBooleanValue();
	   			break;
	   		}
	   		case BINARY: {
	   			val = scimAttrVal.getBinaryValue();
	   			break;
	   		}
	   		case INTEGER: {
	   			val = scimAttrVal.getIntegerValue();
	   			break;
	   		}
	   		case DECIMAL: {
	   			val = scimAttrVal.getDecimalValue();
	   			break;
	   		}
	   		case DATETIME: {
	   			// A null date leaves the result null.
	   			if (scimAttrVal.getDateValue() != null) {
	   				// Creates a new formatter on each call, because SimpleDateFormat instances are
	   				// not thread-safe to share.
	   				DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa z");
	   				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	   				try {
			   			val = formatter.format(scimAttrVal.getDateValue());
	   				} catch (Exception e) {
	   					// If formatting fails, the raw Date is returned instead of a string.
	   					val = scimAttrVal.getDateValue();
	   				}
	   			}
	   			break;
	   		}
	    	default : {
	   			throw new ConnectorException("Unhandled data type: "+dataType);
	   		}
	    }
    	return val;
    }
    
    /**
     * Builds a nested map from sub-attribute name to value. A multi-valued sub-attribute goes
     * through readMultiValued, so it adds its list forms and dotted keys to this nested map
     * instead of a single entry.
     */
    private Map<String,Object> readComplex(SCIMAttributeValue scimAttrVal) {
    	if (!scimAttrVal.isComplex()) {
    		throw new ConnectorException("Expected a complex value: "+scimAttrVal);
    	}
    	Map<String,Object> map = new HashMap<String,Object>();
    	Map<String,SCIMAttribute> scimMap = scimAttrVal.getAttributes();
    	// Process each attribute of this complex attribute
        Object subval;
    	if (scimMap != null) {
    		for (SCIMAttribute attr : scimMap.values()) {
    			AttributeDescriptor desc = attr.getAttributeDescriptor();
		    	if (desc.isMultiValued()) {
		    		// Recurse
		   			readMultiValued(map, attr.getName(), attr);
		    	}
		    	else {
		    		// Single-valued sub-attributes are converted with their own data type.
		    		subval = readSimpleOrComplex(attr.getValue(), desc.getDataType());
			    	map.put(attr.getName(), subval);
		    	}
    		}
    	}
    	return map;
    }
    
    /**
     * Create a new object.
     * @param id
     *            The id of the object to create
     * @param items
     *            The list of Items
     * @return The results of the creation
     */
    public Result create(String id, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
    	// Entry point for creation: createOrUpdate posts a new resource. The logging context is
    	// cleared only when no exception escapes.
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opCreate);
        LoggerUtil.setNativeIdentity(id);
        result = createOrUpdate(id, items, true);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Update an object.
     * @param id
     *            The id of the object to update
     * @param items
     *            The list of Items
     * @return The results of the update
     * @throws ConnectorException
     *            if update operation fails object is not found
     */
    public Result update(String id, List<Item> items) throws ConnectorException, ObjectNotFoundException {
    	// Also reached from enable, disable, setPassword and modifyGroups. Each nested call
    	// overwrites their logging operation with the modify operation and clears the context on
    	// return.
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(id);
        result = createOrUpdate(id, items, false);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Delete an object.
     * A SCIM response with status code 204 is treated as success.
     *
     * @param id
     *            The id of the object to delete
     * @param options
     *             Map of key/value pairs
     * @return Result The result of the deletion
     * @throws ConnectorException
     *            if delete fails
     */
	public Result delete(String id, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	LoggerUtil.setOperation(LoggerUtil.opDelete);
        LoggerUtil.setNativeIdentity(id);
        // Committed is the default. Only a SCIMException other than status 204, or the result of
        // the retried call, replaces it.
        Result result = new Result(Result.Status.Committed);

        try {
            // Remove the object
        	deleteResource(id);
        } catch (UnauthorizedException ue) {
    		// Retries the delete after the token refresh; a second UnauthorizedException makes
    		// regenerateAccessToken throw.
    		regenerateAccessToken(ue);
    		result = delete(id, options);
    	} catch (SCIMException e) {
        	if (e.getStatusCode() != 204) {
        		// Gives either a Retry result for a refused connection or a thrown
        		// ConnectorException.
        		result = handleProvisionException(e);
        	}
        }
        LoggerUtil.clearMDCData();
        return result;
    }

    /**
     * Enable an object.
     *
     * @param id
     *            The id of the object to enable
     * @param options
     *             Map of key/value pairs
     * @return Result The result of the enable
     * @throws ConnectorException
     *            if enable fails
     */
    public Result enable(String id, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(id);
    	// Enables by setting active to true through update, so it follows the same PATCH or PUT
    	// choice as any update.
    	result = enableDisable(id, true);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Disable an object.
     *
     * @param id
     *            The id of the object to disable
     * @param options
     *             Map of key/value pairs
     * @return Result The result of the disable
     * @throws ConnectorException
     *            if disable fails
     */
    public Result disable(String id, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(id);
    	// Disables by setting active to false through the same update path.
    	result = enableDisable(id, false);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Enable or Disable an object by setting its 'active' attribute.
     * @param id
     *            The key of the object to enable/disable
     * @throws ConnectorException
     *            if enable/disable operation fails
     * @throws ObjectNotFoundException
     *             if the object not found
     */
    private Result enableDisable(String id, boolean enable) throws ConnectorException, ObjectNotFoundException {
        List<Item> items = new ArrayList<Item>(1);
        // The value is a Boolean, so createSimpleAttrVal can cast it for a single-valued BOOLEAN
        // descriptor.
        items.add(new Item("active",Item.Operation.Set, enable));
        return update(id, items);
    }

    /**
     * Set user's password
     * @param id
     *            User id
     * @param newPassword
     *            The new password
     * @return Result
     *            The results of the set operation
     * @throws ConnectorException
     *            if the update fails
     * @throws ObjectNotFoundException
     *             if the object is not found
     */
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opChangePassword);
        LoggerUtil.setNativeIdentity(id);
        List<Item> items = new ArrayList<Item>(1);
        // On the PATCH path the password is sent in the patch but kept out of the resource that
        // gets logged. On the PUT path it is written onto the read resource and masked by
        // logResource.
        items.add(new Item("password",Item.Operation.Set, newPassword));
        result = update(id, items);
        LoggerUtil.clearMDCData();
    	return result;
    }

	/**
	 * Splits items into "groups" items and the rest. The rest become one POST, PATCH or PUT
	 * against the current endpoint; group items are applied afterwards through modifyGroups,
	 * against the id the server returned.
	 */
	private Result createOrUpdate(String id, List<Item> items, boolean create) throws ConnectorException {
		Result result = null;
		List<Item> nonGroupItems = new ArrayList<Item>();
		List<Item> groupItems = new ArrayList<Item>();
		BaseResource resource = null;
		BaseResource returnedResource = null;
		SCIMEndpoint<BaseResource> endpoint;
		String userName = null;
		String objectId = id;
		 
		for (Item item : items) {  
			if ("groups".equals(item.getName())) {
				groupItems.add(item);
			} else {
				// userName is kept for the alias recovery, which searches by it after a failed
				// create.
				if(item.getName().equals("userName")) {
					userName = (String) item.getValue();
				} 
				nonGroupItems.add(item);
			}
		}
		
		// process non-group items first
		if (!nonGroupItems.isEmpty()) {
			endpoint = getEndpoint();
			try {
				// A create posts a resource built from the items. An update uses PATCH when the
				// server supports it; otherwise it reads the resource, applies the items and sends
				// it back with PUT.
				if (create) {
					
					log.debug(()-> { return new StringBuilder("Creating resource by HTTP POST method").append(id).append("nonGroupItems: ").append(nonGroupItems).append("create: ").append(create).toString(); });
					
					resource = requestToResource(id, nonGroupItems, create,endpoint);
					BaseResource effResource = resource;
					log.debug(()-> { return logResource(effResource); });
					returnedResource = createResource(resource);
				} else if (isHttpPatchSupported()) {
					// Must perform PATCH operation:
					resource = endpoint.newResource();
					returnedResource = doPatch(id, resource, endpoint, nonGroupItems);
				} else {
					log.debug(()-> { return new StringBuilder("Updating resource by HTTP PUT method:").append(id).append("nonGroupItems: ").append(nonGroupItems).append("create: ").append(create).toString(); });
					resource = requestToResource(id, nonGroupItems, create, endpoint);
					
					// This is special case for ping one where resource Id is not set on update 
					boolean pingHack = true;
					// The resource was read by the given id, so this triggers only when the
					// server's response carries no id.
					if (pingHack && resource.getId() == null) {
						String externalId = resource.getExternalId();
						log.warn(() -> new StringBuilder("Ping hack - using externalId as id: ").append(externalId).toString());
						resource.setId(externalId);
					}
					BaseResource effResource1 = resource;
					log.debug(()-> { return logResource(effResource1); });
					// PUT sends the whole read-and-modified resource to resource.getId().
					returnedResource = updateResourceByPut(resource);
				}
				// After a create this is the server-assigned id, which may differ from the id
				// passed in; group updates use it.
				objectId = returnedResource.getId();
				result = new Result(Result.Status.Committed);
				// The result reflects the server's response, not the request.
				result.setObject(objectToMap(returnedResource));
				
			} catch (UnauthorizedException ue) {
				regenerateAccessToken(ue);
				// The retried call processes all items again, groups included, so this frame drops
				// its own group items to avoid applying them twice.
				groupItems.clear();
				result = createOrUpdate(id, items, create);               
            } catch (SCIMException e) {
            	// All error handling for the request, including the alias recovery, happens in the
            	// alias handler, which returns a result or throws.
            	result = handleSalesForceAliasError(result, returnedResource, create, id, objectId, userName, e, resource);	
            }
		}  

		// A null result means only group items were given. A non-null result lets group changes go
		// ahead only when isSubmitted is true.
		boolean success = result == null || result.isSubmitted();
		if (success && !groupItems.isEmpty()) {
			// returnedResource is null when there were no other items, so a Set of groups first
			// reads the user.
			Result groupResult = modifyGroups(objectId, groupItems, returnedResource);

			// Holds the result of the last group update only.
			if (groupResult != null) {
				// don't keep around references to the object from the group result
				groupResult.setObject(null);

				// assign the group result to the items
				for (Item item : groupItems) {
					// Every group item receives that same Result; the returned result does not
					// include it.
					item.setResult(groupResult);
				}
			}
		}  
		return result;
	}
	
	/**
	 * SalesForce-specific error handling when we try to update a non-existent account.
	 * 
	 * @param e SCIMException to check.
	 * @param create True if create operation was requested.
	 * @throws ConnectorException
	 */
	private Result handleSalesForceAliasError(Result result, BaseResource returnedResource, boolean create, String id, String objectId, String userName,
			SCIMException e, BaseResource resource) {
		// Recovers from one server error on accounts: a message containing "alias is not defined".
		// On update it re-reads the account and reports it, or a disabled stub if it no longer
		// exists; on create it looks the account up by userName. Every other error goes to
		// handleProvisionException.
		SCIMEndpoint<BaseResource> endpoint = getEndpoint();
		try {
			if (e.getMessage() != null && "account".equals(objectType) && e.getMessage().contains("alias is not defined") &&
					!create) {

				// Invalid alias means the user doesn't exist. Try to read the account.
				try {
					List<String> modOptions = getQuerySchemaAttributes();
					String[] modOptionsArray = modOptions.toArray(new String[modOptions.size()]);
					// The items are not reapplied; the result only reports the account's current
					// state.
					returnedResource = getResource(id, modOptionsArray);
					objectId = returnedResource.getId();
					result = new Result(Result.Status.Committed);
					result.setObject(objectToMap(returnedResource));
				} catch (ResourceNotFoundException e1) {
					// When the account is not found, a stub with id, "*disabled*" true and active
					// false is reported as committed.
					Map<String, Object> ret = new HashMap<>();
					ret.put("id", id);
					ret.put("*disabled*", true);
					
					//Return activate false to achieve disable in salesforce
					ret.put("active", false);
					
					// I know all the attributes in this case, so create the object myself.
					result = new Result(Result.Status.Committed);
					result.setObject(ret);
				}
			} else if (e.getMessage() != null && "account".equals(objectType) && e.getMessage().contains("alias is not defined") &&
					create) {
				// Example: userName u1 gives the filter userName eq "u1".
				String filter = new StringBuilder("userName eq \"")
						.append(userName)
						.append("\"")
						.toString();
				Resources<?> resources = null;
				List<String> modOptions = getQuerySchemaAttributes();
				String[] modOptionsArray = modOptions.toArray(new String[modOptions.size()]);
				// Only the first match is used.
				resources = queryResource(endpoint, filter, null, modOptionsArray);
				if (resources != null) {
					Iterator<?> iter = resources.iterator(); 
					if (iter != null && iter.hasNext()) {
						returnedResource = (BaseResource) iter.next();
					}
				}
				if (returnedResource == null)
				{
					log.error(()-> { return new StringBuilder("Resource not found by userName: ").append(userName).toString(); }, e);
					// With no match, the original error is handled, which throws unless the
					// connection was refused.
					result = handleProvisionException(e);
				}
				
				if (returnedResource != null) {
					objectId = returnedResource.getId();
					result = new Result(Result.Status.Committed);
					result.setObject(objectToMap(returnedResource));
				}
			} else {
				log.error(()-> { return new StringBuilder("Problem creating or updating. Json Request: ").append(logResource(resource)).toString(); }, e);
				result = handleProvisionException(e);
			}
		} catch (UnauthorizedException ue) {
			// A token refresh during recovery reruns the whole recovery with the original error.
			regenerateAccessToken(ue);
			result = handleSalesForceAliasError(result, returnedResource, create, id, objectId, userName, e, resource);
		} catch (SCIMException se) {
			log.error(()-> { return new StringBuilder("Problem while get account: ").append(id).append(". ").append(se.getMessage()).append("\n Json request: ").append(logResource(resource)).toString(); }, se);
			result = handleProvisionException(se);
		}
		return result;
	}
	/**
	 * This method is used to handle SCIMException.
	 * @param e the exception raised by the SCIM call
	 * @return a Retry result when the server could not be connected
	 * @throws ConnectorException for every other error
	 */
	protected Result handleProvisionException(SCIMException e) throws ConnectorException {
		// Only a ServerErrorException whose text contains java.net.ConnectException, in any case,
		// becomes a Retry result carrying the exception. Every other error is thrown as a
		// ConnectorException, so null is never returned.
		Result result = null;
		if (e instanceof ServerErrorException) {
			String serverExApiStr = e.toString();
			if(serverExApiStr != null && serverExApiStr.toLowerCase().contains("java.net.connectexception")) {
				result = new Result();
				result.setStatus(Result.Status.Retry);  
				result.add(e);
			}
		} 
		if (result == null) {
			throw new ConnectorException(e);
		} else {
			return result;
		}
	}
	
	/**
	 * Builds the resource to POST or PUT. A create starts empty; an account update first reads the
	 * current user with the attributes from getAttributesToUpdate, and a group update reads the
	 * whole group. Each item is then applied to a map of values, which writeToResource copies onto
	 * the resource.
	 */
	private BaseResource requestToResource(String id, List<Item> items, boolean create, SCIMEndpoint<BaseResource> endpoint) throws UnauthorizedException, SCIMException {
		BaseResource resource = null;
		boolean isPatchSupported = false;
		
		if (isPatchSupported || create) {
			// Creates start from an empty resource
			resource = endpoint.newResource();
		} else if ("account".equals(objectType)) {
			List<String> modOptions = getAttributesToUpdate();
			String[] modOptionsArray = modOptions.toArray(new String[modOptions.size()]);
			resource = getResource(id, modOptionsArray);
		} else {
			resource = getResource(id, null);
		}      
		// With null items the resource is returned as read.
		if (items != null) {
			// Process items into a map
			Map<String, Object> valuesToSubmit = new HashMap<>();
			// Current values in flattened form. Add and Remove start from them when earlier items
			// have not already set the attribute.
			Map<String, Object> modResource = readAttributes(resource);
			complexValuesToRemMap.clear();
			for (Item item : items) {
				// memberGroups items become members items here.
				item = unmapGroupHierarchy(item, modResource);
				Object val = null;
				switch (item.getOperation()) {
					case Set:
						val = item.getValue();
						break;
					case Add:
						// Example: current roles_objects [{value r1}] and Add r2 give [{value r1},
						// r2]; duplicates are not filtered.
						List<Object> currentValues = readExistingValues(item.getName(), valuesToSubmit, modResource);
						val = addValues(currentValues, getAsList(item.getValue()));
						break;
					case Remove:
						// The complex attribute values to remove are collected in a map.
						List<Object> values = readExistingValues(item.getName(), valuesToSubmit, modResource);
						// This map is an instance field and is cleared before the items are
						// processed, so its entries do not carry over between calls.
						if(complexValuesToRemMap.containsKey(item.getName()) && !Util.isEmpty(values)) {
							// The recorded list is a copy of the existing values taken before
							// removeValues runs, because removeValues edits that list in place.
							List<Object> lstlValues = (List)complexValuesToRemMap.get(item.getName());
							lstlValues.addAll(values);
							complexValuesToRemMap.put(item.getName(), lstlValues);
						} else if(!Util.isEmpty(values)){
							List<Object> lstlValuesToRemove = new ArrayList<>();
							lstlValuesToRemove.addAll(values);
							complexValuesToRemMap.put(item.getName(), lstlValuesToRemove);
						}
						// Example: existing [{value r1}, {value r2}] and Remove r1 leave [{value
						// r2}].
						val = removeValues(values, getAsList(item.getValue()));
						break;
					default:
						throw new ConnectorException("Unhandled operation: " + item);
				}

				// Wraps or unwraps the value to match the schema: a single-valued attribute gets a
				// scalar, or null for an empty list.
				val = ensureCardinality(item.getName(), val);
				if (item.getName().equalsIgnoreCase("*password*")) {
					// The special password item is written as the plain password attribute
					valuesToSubmit.put("password", val);
				} else {
					// A later item with the same name replaces the earlier value. Add and Remove
					// read the earlier value back through readExistingValues, so they chain.
					valuesToSubmit.put(item.getName(), val);
				}
			}
			log.debug(()-> { return new StringBuilder("complexValuesToRemMap values ").append(complexValuesToRemMap).toString(); });
			// Convert map to object
			writeToResource(valuesToSubmit, resource);			
			
			// To handle complex attributes provisioning. 
			if (!Util.isEmpty(complexAttributeProvisioningMap)) {
				// writeToResource fills that map with dotted names such as emails.work.value that
				// match no descriptor directly; only those are written by the complex writer.
				writeComplexAttrsToResource(resource);
			}
		}
		return resource;
	}

	/**
	 * Complex attribute provisioning Map. Holds the complex attribute values to be
	 * provisioned, keyed by attribute name.
	 */
	private Map<String, Object>  complexAttributeProvisioningMap	= new HashMap<String, Object>();

	/**
	 * Complex values to be removed Map. Holds, per complex attribute, the values
	 * to be removed.
	 */
	private Map<String, Object>  complexValuesToRemMap			= new HashMap<String, Object>();


	/**
	 * Writes the complex attributes to the {@link BaseResource} passed. The values are
	 * grouped by complex attribute and set on the resource; entries without a value
	 * are removed from the resource instead.
	 * 
	 * @param resource the resource.
	 */
	@SuppressWarnings("unchecked")
	private void writeComplexAttrsToResource(BaseResource resource)
	{
		// Sorts pending dotted values into one bucket per multi-valued complex attribute by name
		// prefix, then writes each non-empty bucket as that attribute's full set of values.
		// Entries with a null value are removed instead, and entries with any other prefix are
		// dropped.
		Map eMApsGrpMap = new HashMap();
		Map adddrMapsGrpMap = new HashMap();
		Map photosMapsGrpMap = new HashMap();
		Map ImsMapsGrpMap = new HashMap();
		Map phNoMapsGrpMap = new HashMap();
		Map roleMapGrpMap = new HashMap();
		Map entitleMapGrpMap = new HashMap();
		Map ComplexMap = new HashMap();
		Map groupMapsGrpMap = new HashMap();
		Iterator iterator = complexAttributeProvisioningMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry pair = (Map.Entry) iterator.next();
			if (pair.getValue() != null)
			{
				// Example: emails.work.value goes to the emails bucket. The prefix test is a plain
				// startsWith, with no dot required.
				if (((String) pair.getKey()).startsWith("emails"))
				{
					eMApsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("addresses"))
				{
					adddrMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("photos"))
				{
					photosMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("ims"))
				{
					ImsMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("phoneNumbers"))
				{
					phNoMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("roles"))
				{
					roleMapGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("entitlements"))
				{
					entitleMapGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("groups"))
				{
					groupMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}


			}
			else
			{
				log.debug(() -> "Proceeding with removing " + (String) pair.getKey() + " from SCIMObject");
				// A null value arises, for example, when ensureCardinality turns an empty list
				// into null for a single-valued schema attribute.
				removeComplexAttributeValue((String) pair.getKey(), pair.getValue(), resource);
			}
		}
		// Every bucket is put, even when empty; setComplexAttributeValues skips the empty ones.
		ComplexMap.put("emails", eMApsGrpMap);
		ComplexMap.put("addresses", adddrMapsGrpMap);
		ComplexMap.put("photos", photosMapsGrpMap);
		ComplexMap.put("ims", ImsMapsGrpMap);
		ComplexMap.put("phoneNumbers", phNoMapsGrpMap);
		ComplexMap.put("roles", roleMapGrpMap);
		ComplexMap.put("entitlements", entitleMapGrpMap);
		ComplexMap.put("groups", groupMapsGrpMap);

		setComplexAttributeValues(ComplexMap, resource);
	}

	/**
	 * This method removes the complex values from the {@link SCIMObject} set in the
	 * {@linkplain BaseResource resource}.
	 * 
	 * @param attributeToRemove the complex attribute to be removed
	 * @param value the value of the attribute to be removed
	 * @param resource the {@link BaseResource} whose SCIMObject is changed
	 */
	private void removeComplexAttributeValue(String attributeToRemove, Object value, BaseResource resource)
	{
		// Rewrites the complex attribute named by the first segment of attributeToRemove. It keeps
		// only values whose value sub-attribute is not in the removal list recorded by
		// requestToResource, and does nothing when that list is empty or missing.
		SCIMObject scimObject = resource.getScimObject();
		ResourceDescriptor rd = resource.getResourceDescriptor();

		SCIMAttributeValue[] complexVal = null;
		AttributeDescriptor mainDescriptor = null;


		String attributeName = attributeToRemove;
		// Example: emails.work.value splits into emails, work and value; only emails is used.
		String[] subAdName = attributeName.split("\\.");

		int complexValCounter = 0;
		int attributeCounter = 0;

		List<String> lstlToRemove = (List<String>) complexValuesToRemMap.get(attributeToRemove);

		if (!Util.isEmpty(lstlToRemove))
		{
			for (final AttributeDescriptor ad : rd.getAttributes())
			{
				if (subAdName[0].equals(ad.getName()))
				{
					mainDescriptor = ad;
					break;
				}
			}



			// Requires a top-level descriptor named like the first segment.
			final SCIMAttribute attr = scimObject.getAttribute(mainDescriptor.getSchema(), mainDescriptor.getName());

			if (attr != null)
				complexVal = attr.getValues();

			// Kept values are packed to the front of an array sized for all current values, then
			// copied to an array of exact length. Example: three values with the second listed for
			// removal leave two.
			SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[complexVal.length];
			for (final SCIMAttributeValue scimAttrValue : complexVal)
			{
				// Each current value must carry a value sub-attribute.
				String scimValue = scimAttrValue.getAttribute("value").getValue().getStringValue();
				log.debug(() -> "Current Value :" + scimValue);

				// keep every value that is not listed for removal
				if (lstlToRemove != null && !lstlToRemove.contains(scimValue))
				{
					log.debug(() -> "Adding Value back :" + scimValue);
					scimMutliAttrArray[attributeCounter] = complexVal[complexValCounter];
					attributeCounter++;
				}

				complexValCounter++;
			}

			SCIMAttributeValue[] finalMutliAttrArray = new SCIMAttributeValue[attributeCounter];
			System.arraycopy(scimMutliAttrArray, 0, finalMutliAttrArray, 0, attributeCounter);

			final AttributeDescriptor effMainDescriptor = mainDescriptor;
			// When nothing is kept, the attribute is dropped altogether rather than set to an
			// empty array.
			if (attributeCounter == 0)
			{
				log.debug(() -> "No attributes found to be set, removing the complete schema for " + effMainDescriptor.getName());
				scimObject.removeAttribute(mainDescriptor.getSchema(), mainDescriptor.getName());
			}
			else
			{
				log.debug(() -> "Setting new values for schema: " + effMainDescriptor.getName());
				scimObject.setAttribute(SCIMAttribute.create(mainDescriptor, finalMutliAttrArray));
			}

		}
	}

	/**
	 * Gets the collection of attributes to update.
	 * 
	 * @return the attributes to update
	 */
	public List<String> getAttributesToUpdate()
	{
		// Returns the names requested when reading a user before a PUT: every attribute of the
		// SDK's core user descriptor, plus configured extension names, minus configured skipped
		// names.
		List<String> attributeList = new ArrayList<>();
		List<String> skipAttrList = (List<String>) config.getAttribute("skipSchemaAttributes");
		List<String> extensionAttrList = (List<String>) config.getAttribute("extensionSchemaAttributes");

		Collection<AttributeDescriptor> userAttributes = new ArrayList<AttributeDescriptor>();
		// Uses the SDK's built-in core user descriptor, not the schema the server publishes.
		userAttributes = CoreSchema.USER_DESCRIPTOR.getAttributes();

		for (AttributeDescriptor descriptor : userAttributes)
		{
			String name = descriptor.getName();
			attributeList.add(name);
		}

		if (extensionAttrList != null && extensionAttrList.size() > 0)
		{
			attributeList.addAll(extensionAttrList);
		}

		if (skipAttrList != null && skipAttrList.size() > 0)
		{
			if (attributeList != null)
			{
				// removeAll drops every occurrence, so a skipped name also removes a matching
				// extension name.
				attributeList.removeAll(skipAttrList);
			}
		}
		return attributeList;
	}

	/**
	 * Gets the collection of all the supported attributes of the object schema set on
	 * the connector.
	 * 
	 * @return List of supported schema attributes
	 */
	public List<String> getQuerySchemaAttributes()
	{
		// Returns the configured query attribute list for accounts or groups, or an empty list
		// when the setting is missing or not a List. A configured list is returned as the same
		// object, not a copy.
		Object attrs = null;
		List<String> schemaAttrs = new ArrayList<String>();

		if ("account".equals(objectType))
		{
			attrs = config.getAttribute("queryAccountSchemaAttributes");
		}
		else
		{
			attrs = config.getAttribute("queryGroupSchemaAttributes");
		}
		if (attrs != null && attrs instanceof List)
		{
			schemaAttrs = (List<String>) attrs;
		}
		final List<String> effSchemaAttrs = schemaAttrs;
		log.debug(() -> "Supported SCIM attributes: " + effSchemaAttrs);
		return schemaAttrs;
	}

	/**
	 * Converts SCIM group to group with hierarchy support. The group of groups
	 * should be defined as multi-value attribute with group's identifier, where
	 * groups should be transformed to group members list.
	 *
	 * @param item the attribute item to be parsed
	 * @param resource the resource containing the data
	 * @return the mapped {@link Item}
	 */
	@SuppressWarnings("unchecked")
	private Item unmapGroupHierarchy(Item item, Map<String, Object> resource)
	{
		// Translates memberGroups into members. A Set keeps the group's current User members from
		// members_objects and replaces its Group members with the given ids; Add and Remove pass
		// the value through unchanged under the members name.
		Item mapped = item;
		if ("memberGroups".equals(item.getName()))
		{
			if (Item.Operation.Set.equals(item.getOperation()))
			{
				List<Map<String, Object>> members = (List<Map<String, Object>>) resource.get("members_objects");
				List<String> userMembers = getValuesByType(members, "User");
				// Example: current members [{u1, User}, {g1, Group}] and Set memberGroups [g2]
				// give members [{u1, User}, {g2, Group}].
				List<String> groupMembers = getAsStringList(item.getValue());
				List<Object> allMembers = new ArrayList<>();
				if (userMembers != null)
					for (String user : userMembers)
						allMembers.add(toMultiValueEntry(user, "User"));
				if (groupMembers != null)
					for (String group : groupMembers)
						allMembers.add(toMultiValueEntry(group, "Group"));

				Item newItem = new Item("members", item.getOperation(), allMembers);

				mapped = newItem;
			}
			else
			{
				mapped = new Item("members", item.getOperation(), item.getValue());
			}
		}
		return mapped;
	}

	/**
	 * Uses the map shape setAttributeValues reads back, taking value and type from map elements.
	 */
	private static Map<String, Object> toMultiValueEntry(String value, String type)
	{
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("value", value);
		entry.put("type", type);
		return entry;
	}

	/**
	 * Reads existing values.
	 * 
	 * @param attrName the attribute name.
	 * @param readMap the resource map,
	 *            if any value of the attribute with the attributeName is found then is returned.
	 * @param resourceMap the resourceMap that is returned in case no value is found in the
	 *            readMap.
	 * @return list
	 */
	private List<Object> readExistingValues(String attrName, Map<String, Object> readMap,
			Map<String, Object> resourceMap)
	{
		// Lookup order: values built earlier in this request, first as NAME_objects then as NAME,
		// then the resource's current values in the same order. Returns null when none exist.
		Object val = readMap.get(attrName + "_objects");
		if (val == null)
			val = readMap.get(attrName);
		if (val == null)
		{
			log.debug(() -> "Reading the existing value(s) for the given attribute from resourceMap");
			val = resourceMap.get(attrName + "_objects");
			if (val == null)
			{
				val = resourceMap.get(attrName);
			}
		}
		return val != null ? getAsList(val) : null;
	}

	/**
	 * Always returns a new list with existing values first; null inputs count as empty.
	 */
	private static List<Object> addValues(List<Object> existing, List<Object> add)
	{
		List<Object> vals = new ArrayList<>();
		if (existing != null)
			vals.addAll(existing);
		if (add != null)
			vals.addAll(add);
		return vals;
	}

    /**
     * For each value to remove, deletes the first matching element: a map matches by its value
     * entry, a list if it contains the value, and anything else by equals. The input list is
     * edited in place and returned; null inputs return existing unchanged.
     */
    private static List<Object> removeValues(List<Object> existing, List<Object> remove) {
        if (existing != null && remove != null) {
            for (Object v : remove) {
                boolean removed = false;
                Iterator<Object> iter = existing.iterator();
                while (iter.hasNext() && !removed) {
                    Object o = iter.next();
                    if (o instanceof Map) {
                        Map<String, String> m = (Map<String, String>) o;
                        String mv = m.get("value");
                        if (null != mv && mv.equals(v)) {
                            iter.remove();
                            removed = true;
                        }
                    } else if (o instanceof List) {
                        List<String> lstlValues = (List<String>) o;
                        for (Object obj : lstlValues) {
                            String mv = (String) obj;
                            if (null != mv && mv.equals(v)) {
                                iter.remove();
                                removed = true;
                            }
                        }

                    } else if (null != o && o.equals(v)) {
                        iter.remove();
                        removed = true;
                    }

                }
            }
        }
        return existing;
    }

    /**
     * Ensures value matches cardinality of schema
     *
     * @param attrName attribute name
     * @param val      value either List or single value
     * @return value matching schema
     */
    private Object ensureCardinality(String attrName, Object val) {
        // Looks up the schema attribute with exactly this name; unknown names count as
        // single-valued.
        Object returnVal = val;
        boolean multi = false;

        // Find appropriate schema attr
        Schema schema = getSchema();
        if (null != schema) {
            Schema.Attribute attr = null;
            for (Schema.Attribute a : schema.getAttributes()) {
                if (attrName.equals(a.getName())) {
                    attr = a;
                    break;
                }
            }
            if (null != attr) {
                multi = attr.isMulti();
            }
        }

        if (multi) {
            if (!(val instanceof List)) {
                // Example: a multi-valued attribute given "a" becomes [a].
                returnVal = getAsList(val);
            }
        } else {
            if (val instanceof List) {
                List l = (List) val;
                // Example: for a single-valued attribute, [x] becomes x and [] becomes null; two
                // or more values stay a list, with only a warning.
                if (l.size() > 1) {
                    log.warn(() -> "Unexpected multiple values for single valued attribute - " + attrName);
                } else {
                    returnVal = (!l.isEmpty() ? l.get(0) : null);
                }
            }
        }
        return returnVal;
    }

    /**
     * Update the groups the member belongs to.
     * <p>
     * Ex. adding the member to the group.
     *
     * @param memberId   member id for request
     * @param groupItems items values
     * @return result of operation
     */
    private Result modifyGroups(String memberId, List<Item> groupItems, BaseResource userResource) throws ConnectorException {

        // Turns group items into member changes on each group. A Set becomes Adds and Removes,
        // items are grouped by group id, and each group gets one update with one members item per
        // change.
        Result result = null;
        // Convert to Add/Remove items if we need to convert Set Groups Item
        groupItems = convertSetToAddRemove(memberId, userResource, groupItems);

        // objectType steers getEndpoint, read and requestToResource, so it is switched to group
        // for the updates and restored in finally.
        String prevObjectType = objectType;

        this.setObjectType("group");

        try {
            Map<String, List<Item>> requestsByGroup = new HashMap<>();
            for (Item i : groupItems) {
                // An item value may be one group id or a list of them; each is cast to String.
                List<Object> groupIds = getAsList(i.getValue());
                for (Object groupId : groupIds) {
                    // Get current items for group
                    List<Item> itemsForGroup = requestsByGroup.get((String) groupId);
                    if (null == itemsForGroup) {
                        // First use this group so create new list and add to map
                        itemsForGroup = new ArrayList<>();
                        requestsByGroup.put((String) groupId, itemsForGroup);
                    }
                    // add new item to group update for this group
                    final Item groupItem = new Item("members", i.getOperation(), memberId);
                    itemsForGroup.add(groupItem);
                }
            }
            // invoke updates for each group
            for (Map.Entry<String, List<Item>> e : requestsByGroup.entrySet()) {
                String groupId = e.getKey();
                List<Item> itemsForGroup = e.getValue();
                log.debug(() -> "update group " + groupId + " for: " + itemsForGroup);
                // The nested update runs createOrUpdate for the group. Its item is named members,
                // so it never reaches modifyGroups again.
                result = update(groupId, itemsForGroup);
            }
        } catch (Exception e) {
            // Every exception, including ObjectNotFoundException from update, becomes a
            // ConnectorException.
            log.error(() -> "Exception for " + memberId + " in modifyGroups " + e.getMessage(), e);
            throw new ConnectorException("Exception in modifyGroups for " + memberId + " " + e.getMessage(), e);
        } finally {
            this.setObjectType(prevObjectType);
        }

        return result;
    }

    /**
     * Convert set attribute to list of add/remove attributes.
     *
     * @param memberId     the member id for the update request
     * @param userResource the user resource if available
     * @param groupItems   items for update
     * @return list with Set Groups item converted as needed to add/remove or just a pass through if expected parameters not present
     * @throws ConnectorException Unexpected error
     */
    private List<Item> convertSetToAddRemove(String memberId, BaseResource userResource, List<Item> groupItems) {
        // Only a list whose first item is a Set is converted, and then that Set must be the only
        // item; other lists pass through as given.
        List<Item> items = groupItems;

        if (!groupItems.isEmpty() && Item.Operation.Set.equals(groupItems.get(0).getOperation())) {
            // First check if we have Set operation
            if (1 != groupItems.size()) {
                throw new ConnectorException("Expected one Set item: " + groupItems);
            }

            // Set the group, so read user if we don't have
            Map<String, Object> user = null;

            // The current groups come from the resource the request just returned, or else from
            // reading the member as an account.
            if (null != userResource) {
                user = this.objectToMap(userResource);
            } else {
                String prevType = this.getObjectType();
                try {
                    // read dispatches on objectType, so it is forced to account for the member
                    // lookup and restored afterwards.
                    this.setObjectType("account");
                    user = this.read(memberId);
                } finally {
                    this.setObjectType(prevType);
                }
            }

            // The user's groups list holds only direct memberships, so indirect ones are never
            // removed here.
            List<String> current = (List<String>) user.get("groups");
            // The value for this item
            List<String> desired = this.getAsStringList(groupItems.get(0).getValue());

            // Ensure we have lists to work with (not null)
            current = null != current ? current : new ArrayList<>();
            desired = null != desired ? desired : new ArrayList<>();

            // Example: current [g1, g2] and desired [g2, g3] give Add g3 and Remove g1.
            List<String> toAdd = new ArrayList<>(desired);
            toAdd.removeAll(current);
            List<String> toRemove = new ArrayList<>(current);
            toRemove.removeAll(desired);

            // now package up list of items and return
            items = new ArrayList<>();
            for (String r : toAdd) {
                items.add(new Item("groups", Item.Operation.Add, r));
            }
            for (String r : toRemove) {
                items.add(new Item("groups", Item.Operation.Remove, r));
            }
        }
        return items;
    }

    /**
     * Copies each submitted value onto the resource. An exact top-level name is written as it is;
     * otherwise the first complex attribute with a matching, possibly mapped, sub-attribute gets
     * that sub-attribute. A name that only starts with a complex attribute's name, like
     * emails.work.value, is parked in complexAttributeProvisioningMap for the complex writer, and
     * names matching nothing are skipped.
     */
    private void writeToResource(Map<String, Object> toWrite, BaseResource resource) {
        SCIMObject scimObject = resource.getScimObject();
        ResourceDescriptor rd = resource.getResourceDescriptor();
        // Clear the ComplexAttributeProvisioning map
        this.complexAttributeProvisioningMap.clear();

        // The map was cleared just before, so values from an earlier request are not written
        // again.
        for (Map.Entry<String, Object> e : toWrite.entrySet()) {
            String attrName = e.getKey();
            Object value = e.getValue();

            AttributeDescriptor ad = null;
            AttributeDescriptor subAd = null;
            String[] subAdName = null; // subAttributeName

            for (AttributeDescriptor a : rd.getAttributes()) {
                if (attrName.equals(a.getName())) {
                    ad = a;
                    break;
                }
            }
            if (null == ad) {
                for (AttributeDescriptor a : rd.getAttributes()) {
                    if (AttributeDescriptor.DataType.COMPLEX.equals(a.getDataType())) {
                        String subName = mapSubAttributeName(a.getName(), attrName);
                        // Example: for complex emails and the name emails.work.value this gives
                        // [emails, work, value]; for complex name and the name givenName it is
                        // null.
                        subAdName = getSubName(a.getName(), attrName);
                        subAd = findSubAttribute(a, subName);
                        if (null != subAd) {
                            ad = a;
                            break;
                        } else if (!Util.isEmpty(subAdName)) {
                            this.complexAttributeProvisioningMap.put(attrName, value);
                            // Parks the entry with its value, which may be null. The search stops
                            // at the first complex attribute whose name is a prefix.
                            break;
                        }
                    }
                }
            }
            AttributeDescriptor effAd = ad;
            log.debug(() -> "Found attribute descriptor for " + attrName + " -> " + effAd);
            if (null != ad) {
                setAttributeValues(ad, subAd, value, scimObject);
            }
        }
    }

    /**
     * Return the sub-attribute name if part of ComplexType.
     *
     * @param parentName parent name
     * @param attrName   attribute name
     * @return array value for sub-attribute name, or null when not ComplexType of parent.
     */
    private static String[] getSubName(String parentName, String attrName) {
        // A plain prefix test: no dot is required after the parent name, and the whole name is
        // split on dots.
        String[] subAdName = null;
        if (attrName.startsWith(parentName)) {
            subAdName = attrName.split("\\.");
        }
        return subAdName;
    }

    /**
     * Find the sub attribute with the specified complex ad descriptor and name.
     *
     * @param complexAd   complex type to search
     * @param subAttrName search for sub-attribute name within complex type
     * @return found AttributeDescriptor or null if not found
     */
    private static AttributeDescriptor findSubAttribute(AttributeDescriptor complexAd, String subAttrName) {
        // Exact, case-sensitive match among the complex descriptor's sub-attributes; null when
        // none matches.
        AttributeDescriptor subAd = null;
        for (AttributeDescriptor a : complexAd.getSubAttributes()) {
            if (subAttrName.equals(a.getName())) {
                subAd = a;
                break;
            }
        }
        return subAd;
    }

    /**
     * Writes each bucket as the complete value set of its attribute, replacing what the resource
     * held. Addresses get their own builder because their sub-attributes are grouped per type.
     */
    private void setComplexAttributeValues(Map<String, Map<String, Object>> attrMap, BaseResource resource) {

        SCIMObject scimObject = resource.getScimObject();
        ResourceDescriptor rd = resource.getResourceDescriptor();

        String[] complexAttrs = {"emails",
                "phoneNumbers",
                "ims",
                "photos",
                "roles",
                "entitlements",
                "groups"
        };
        // We will update the SCIM Object for complex Address
        Map<String, Object> addressesMap = attrMap.get("addresses");
        if (!Util.isEmpty(addressesMap)) {
            updateSCIMObjectforAddresses("addresses", addressesMap, scimObject, rd);
        }
        // We will update the SCIM Object for rest of complex attribute
        for (String complexAttr : complexAttrs) {

            Map<String, Object> complexAttrMap = attrMap.get(complexAttr);
            if (!Util.isEmpty(complexAttrMap)) {
                updateSCIMObjectforComplexAttr(complexAttr, complexAttrMap, scimObject, rd);
            }
        }
    }

	/**
	 * Builds one complex address for each of the types home, work and other from keys
	 * addresses.TYPE.SUB, each with a type sub-attribute, and sets them as the whole addresses
	 * attribute. Keys with other types are dropped.
	 */
	@SuppressWarnings("unchecked")
	private void updateSCIMObjectforAddresses(String attr, Map<String, Object> map, SCIMObject scimObject, ResourceDescriptor rd) {
		Map<String, Map<String, Object>> allAddreses = new HashMap<String, Map<String,Object>>();
		Map<String, Object> homeAddr = new HashMap<String, Object>();
		Map<String, Object> workAddr = new HashMap<String, Object>();
		Map<String, Object> otherAddr = new HashMap<String, Object>();
		for (Map.Entry<String, Object> cur : map.entrySet()) {
			String name = cur.getKey();
			// address sub attribute values are received as attributes
			// named like addresses.home.<subattribute>
			String[] sub = name.split("\\.");
			if (cur.getKey().startsWith("addresses.home")) {
				// Only the third segment names the sub-attribute. Example:
				// addresses.home.streetAddress = s1 and addresses.home.locality = l1 give one
				// value {type home, streetAddress s1, locality l1}.
				homeAddr.put(sub[2], cur.getValue());
			} else if (cur.getKey().startsWith("addresses.work")) {
				workAddr.put(sub[2], cur.getValue());
			} else if (cur.getKey().startsWith("addresses.other")) {
				otherAddr.put(sub[2], cur.getValue());
			}
		}
		if(!(Util.isEmpty(homeAddr))) {
			allAddreses.put("addresses.home", homeAddr);
		}
		if(!(Util.isEmpty(workAddr))) {
			allAddreses.put("addresses.work", workAddr);
		}
		if(!(Util.isEmpty(otherAddr))) {
			allAddreses.put("addresses.other", otherAddr);
		}
		List<SCIMAttribute> lstlSubAttributes = null;
		AttributeDescriptor subDescriptor = null;
		AttributeDescriptor mainDescriptor = null;
		SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[allAddreses.size()];
		int counter = 0;
		for (AttributeDescriptor current : rd.getAttributes()) {
			if (attr.equals(current.getName())) {
				mainDescriptor = current;
				break;
			}				
		}
		for (Map.Entry<String, Map<String, Object>> curr : allAddreses.entrySet()) {
			String[] subType = curr.getKey().split("\\.");
			Map<String, Object> subAttrs = curr.getValue();
			lstlSubAttributes = new ArrayList<SCIMAttribute>();
			populateSubAttrList(mainDescriptor, subDescriptor, "type", subType[1], lstlSubAttributes);
			for (Map.Entry<String, Object> currSub : subAttrs.entrySet()) {
				// Each value is cast to String before conversion.
				populateSubAttrList(mainDescriptor, subDescriptor, currSub.getKey(), (String) currSub.getValue(), lstlSubAttributes);
			}
			scimMutliAttrArray[counter] = SCIMAttributeValue
					.createComplexValue(lstlSubAttributes);
			counter++;
		}
		// Replaces the attribute, so addresses not present in the map are no longer on the
		// resource.
		scimObject.setAttribute(SCIMAttribute.create(mainDescriptor,
				scimMutliAttrArray));
	}
	
	/**
	 * Makes one complex value per string: a String entry counts once and a List entry once per
	 * element. The first pass sizes the array and the second fills it, so both must treat the same
	 * value types; other types are skipped in both.
	 */
	@SuppressWarnings("unchecked")
	private void updateSCIMObjectforComplexAttr(String attr, Map<String, Object> map, SCIMObject scimObject, ResourceDescriptor rd) {
		AttributeDescriptor subDescriptor = null;
		AttributeDescriptor mainDescriptor = null;
		int counter = 0;
		int multiValueSize = 0;
		for (Map.Entry<String, Object> cur : map.entrySet()) {
			if (cur.getValue() instanceof String) {
				multiValueSize++;
			} else if (cur.getValue() instanceof List) {
				List<String> lstlValues = (List<String>) cur.getValue();
				multiValueSize = multiValueSize + lstlValues.size();
			}
		}
		// Example: {emails.work.value: a, emails.home.value: [b, c]} gives three values.
		SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[multiValueSize];
		for (AttributeDescriptor current : rd.getAttributes()) {
			if (attr.equals(current.getName())) {
				mainDescriptor = current;
				break;
			}				
		}
		
		for (Map.Entry<String, Object> curr : map.entrySet()) {
			if (curr.getValue() instanceof String) {
				createMultiValuedSCIMAttribute(curr.getKey(), mainDescriptor, subDescriptor, scimMutliAttrArray, counter, (String)curr.getValue(), false);
				counter++;
			} else if (curr.getValue() instanceof List) {
				List<String> lstlValues = (List<String>) curr.getValue();
				for(String value : lstlValues) {
					createMultiValuedSCIMAttribute(curr.getKey(), mainDescriptor, subDescriptor, scimMutliAttrArray, counter, value, false);
					counter++;
				}
			}			
		}		
		// The attribute is replaced by exactly these values.
		scimObject.setAttribute(SCIMAttribute.create(mainDescriptor,
			scimMutliAttrArray));
	}

	/**
	 * Reads type and primary from the dotted key and writes one complex value into the array slot
	 * at counter. Four or more segments give type, primary flag and sub-attribute; three give a
	 * primary flag or a type, then the sub-attribute; two give just the sub-attribute.
	 */
	private void createMultiValuedSCIMAttribute(String attr, AttributeDescriptor mainDescriptor, AttributeDescriptor subDescriptor,
			SCIMAttributeValue[] scimMutliAttrArray, int counter, String value, Boolean isRemove) {
		List<SCIMAttribute> lstlSubAttributes = new ArrayList<SCIMAttribute>();
		String[] subAdName = attr.split("\\.");
		log.debug(()-> "Adding " + value + " to lstlSubAttributes");
		// Example: emails.work.primary.value gives {type work, primary true, value};
		// emails.secondary.value gives {primary false, value}; roles.value gives {value}.
		if(subAdName.length > 3) {
			populateSubAttrList(mainDescriptor, subDescriptor, "type", subAdName[1], lstlSubAttributes);
			populateSubAttrList(mainDescriptor, subDescriptor, "primary", subAdName[2], lstlSubAttributes);
			populateSubAttrList(mainDescriptor, subDescriptor, subAdName[3], value, lstlSubAttributes);
		} else if(subAdName.length > 2) {	
			if(subAdName[1].equalsIgnoreCase("primary") || subAdName[1].equalsIgnoreCase("secondary")) {
				populateSubAttrList(mainDescriptor, subDescriptor, "primary", subAdName[1], lstlSubAttributes);
			} else {
				populateSubAttrList(mainDescriptor, subDescriptor, "type", subAdName[1], lstlSubAttributes);
			}
			populateSubAttrList(mainDescriptor, subDescriptor, subAdName[2], value, lstlSubAttributes);
		} else if(subAdName.length > 1) {
			populateSubAttrList(mainDescriptor, subDescriptor, subAdName[1], value, lstlSubAttributes);
		} 
		// A removal also carries operation delete.
		if(isRemove) {
			populateSubAttrList(mainDescriptor, subDescriptor, "operation", "delete", lstlSubAttributes);
		}
		scimMutliAttrArray[counter] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
		log.debug(()-> "Added MultiValuedSCIMAttribute  " + scimMutliAttrArray[counter]);
	}

	private void populateSubAttrList(AttributeDescriptor mainDescriptor,
			AttributeDescriptor subDescriptor, String descriptorName,
			String subAdValue, List<SCIMAttribute> lstlSubAttributes) {
		// Finds the named sub-attribute of the main descriptor; the subDescriptor passed in is
		// overwritten.
		subDescriptor = findSubAttribute(mainDescriptor, descriptorName);
		log.debug(()-> "Creating subAttribute for " + descriptorName
				+ " with value as " + subAdValue);
		// For primary the string is a label: "primary" means true, and anything else, such as
		// secondary, means false.
		if (descriptorName.equalsIgnoreCase("primary")) {
			if (subAdValue.equalsIgnoreCase("primary")) {
				lstlSubAttributes
						.add(SCIMAttribute
								.create(subDescriptor,
										createSimpleAttrVal(subDescriptor,
												true)));
			} else {
				lstlSubAttributes
				.add(SCIMAttribute
						.create(subDescriptor,
								createSimpleAttrVal(subDescriptor,
										false)));				
			}
		} else {
			// Other sub-attributes are converted from the string according to their data type.
			lstlSubAttributes.add(SCIMAttribute.create(subDescriptor,
				createSimpleAttrVal(subDescriptor, subAdValue)));
		}
		return;
	}
	
	/**
	 * Writes one value onto the SCIMObject. A sub-attribute of a complex attribute is replaced
	 * inside the complex value; a top-level attribute is replaced as a whole, or removed when the
	 * value is null.
	 */
	@SuppressWarnings("unchecked")
	private void setAttributeValues(AttributeDescriptor ad, AttributeDescriptor subAd, Object value,
			SCIMObject scimObject) {
		if (AttributeDescriptor.DataType.COMPLEX.equals(ad.getDataType())
				&& subAd != null) {
			// Need to update a sub-attribute
			Collection<SCIMAttribute> subs = null;
			SCIMAttribute attr = scimObject.getAttribute(ad.getSchema(), ad
					.getName());
			if (attr != null) {
				// Only the first value of the complex attribute is kept and edited.
				SCIMAttributeValue complexVal = attr.getValue();
				Map<String, SCIMAttribute> subMap = complexVal.getAttributes();
				subs = new ArrayList<SCIMAttribute>(subMap.values());
			}
			// Example: name {givenName A, familyName B} with givenName set to null becomes
			// {familyName B}; if nothing is left, the attribute is removed.
			subs = subs == null ? new ArrayList<SCIMAttribute>() : subs;
			removeSubAttribute(subAd, subs);
			if (value != null) {
				SCIMAttributeValue subAttrVal = createSimpleAttrVal(subAd,
						value);
				subs.add(SCIMAttribute.create(subAd,
						new SCIMAttributeValue[] { subAttrVal }));
			}
			if(!subs.isEmpty()) {
				SCIMAttributeValue subAttrs = SCIMAttributeValue.createComplexValue(subs);
				scimObject.setAttribute(SCIMAttribute.create(ad, new SCIMAttributeValue[] { subAttrs }));
			} else {
				scimObject.removeAttribute(ad.getSchema(), ad.getName());
			}
		} else {
			if (value == null) {
				scimObject.removeAttribute(ad.getSchema(), ad.getName());
			} else {
				SCIMAttributeValue[] attrVals = null;
				// Every element becomes a complex value with a value sub-attribute and, where the
				// descriptor has one, a type. Maps supply both; plain values get the default from
				// getMultivaluedType.
				if (ad.isMultiValued()) {
					List<Object> values = getAsList(value);
					attrVals = new SCIMAttributeValue[values.size()];
					for (int i = 0; i < attrVals.length; i++) {
						Object current = values.get(i);
						Object val = null;
						String type = null;
						if (current instanceof Map) {
							Map<String, Object> map = (Map<String, Object>) current;
							val = map.get("value");
							type = (String) map.get("type");
						} else {
							val = current;
							// Example: emails [a] gives [{value a, type work}].
							type = getMultivaluedType(ad);
						}
						// Each element is built from the "value" sub-attribute of ad, with its type
						// where ad has a "type" sub-attribute.
						subAd = findSubAttribute(ad, "value");
						List<SCIMAttribute> subs = new ArrayList<SCIMAttribute>();
						subs.add(SCIMAttribute.create(subAd, createSimpleAttrVal(subAd, val)));
						if (type != null && findSubAttribute(ad, "type") != null) {
							populateSubAttrList(ad, null, "type", type, subs);
						}
						attrVals[i] = SCIMAttributeValue.createComplexValue(subs);
					}
				} else {
					// A single-valued simple attribute holds one converted value.
					attrVals = new SCIMAttributeValue[1];
					attrVals[0] = createSimpleAttrVal(ad, value);
				}
				scimObject.setAttribute(SCIMAttribute.create(ad, attrVals));
			}
		}
	}

	/**
	 * Removes every entry that has the same name as subAd.
	 */
	private static void removeSubAttribute(AttributeDescriptor subAd, Collection<SCIMAttribute> subs) {
		if (subs != null) {
			Iterator<SCIMAttribute> it = subs.iterator();
			while (it.hasNext()) {
				SCIMAttribute attr = it.next();
				if (subAd.getName().equals(attr.getName())) {
					it.remove();
				}
			}
		}
	}

	// Default type of a multi-valued attribute value given without a type
	private static String getMultivaluedType(AttributeDescriptor ad) {
		String type = null;
		String attrName = ad.getName();
		// emails, phoneNumbers and addresses default to work, members defaults to User, and any
		// other attribute gets no type.
		if ("emails".equals(attrName) || "phoneNumbers".equals(attrName) || "addresses".equals(attrName)) {
			type = "work";
		} else if ("members".equals(ad.getName())) {
			type = "User";
		}
		return type;
	}

	/** whether current flow is due to regenerate call. */
	private boolean isRegenerateFlow = false;

	/**
	 * Creates the simple attr val.
	 *
	 * @param ad
	 *            the ad
	 * @param value
	 *            the value
	 * @return the SCIM attribute value
	 */
	private SCIMAttributeValue createSimpleAttrVal(AttributeDescriptor ad, Object value)
	{
		// Converts a Java value to an SDK value. For a multi-valued descriptor an SDK resolver is
		// used for STRING, BOOLEAN, DATETIME and BINARY; any other type yields null with a
		// warning.
		SCIMAttributeValue val = null;
		if (ad.isMultiValued())
		{
			AttributeValueResolver resolver = null;
			switch (ad.getDataType())
			{
				case STRING:
					resolver = Entry.STRINGS_RESOLVER;
					break;
				case BOOLEAN:
					resolver = Entry.BOOLEANS_RESOLVER;
					break;
				case DATETIME:
					resolver = Entry.DATES_RESOLVER;
					break;
				case BINARY:
					resolver = Entry.BINARIES_RESOLVER;
					break;
				default:
					log.warn(() -> {
						return "Unhandled data type for " + ad.getName() + " - " + ad.getDataType();
					});
					break;
			}

			try
			{
				if (resolver != null)
				{
					val = resolver.fromInstance(ad, value);
				}
			}
			catch (InvalidResourceException e)
			{
				throw new ConnectorException(e);
			}
		}
		else
		{
			// Single-valued values are cast to the type the data type expects: String, Boolean,
			// Date, a numeric string for DECIMAL and INTEGER, or a byte array. A value of any
			// other Java type fails the cast.
			switch (ad.getDataType())
			{
				case STRING:
					val = SCIMAttributeValue.createStringValue((String) value);
					break;
				case BOOLEAN:
					val = SCIMAttributeValue.createBooleanValue((Boolean) value);
					break;
				case DATETIME:
					val = SCIMAttributeValue.createDateValue((Date) value);
					break;
				case DECIMAL:
					// Example: INTEGER with "42" is parsed by createValue; the value must be a
					// String, not a number object.
					val = SCIMAttributeValue.createValue(ad.getDataType(), (String) value);
					break;
				case INTEGER:
					val = SCIMAttributeValue.createValue(ad.getDataType(), (String) value);
					break;
				case BINARY:
					val = SCIMAttributeValue.createBinaryValue((byte[]) value);
					break;
				// COMPLEX lands here and yields null.
				default:
					log.warn(() -> {
						return "Unhandled data type for " + ad.getName() + " - " + ad.getDataType();
					});
					break;
			}
		}

		return val;
	}

	/**
	 * Creates the SCIM service.
	 *
	 * @return the SCIM service
	 * @throws ConnectorException
	 *             the connector exception
	 */
	protected SCIMService createService() throws ConnectorException
	{
		// Builds a new SCIMService on each call. getEndpoint and the probes all call this, so
		// every request gets a fresh client.
		SCIMService svc = null;

		String host = getRequiredString("host");
		String authType = getString("authType");
		// authType defaults to basic.
		authType = (authType != null) ? authType : "basic";
		String oauthBearerToken = getString("oauthBearerToken");

		// Validate host.
		URI uri = null;
		try
		{
			// Only URI syntax is checked; an unreachable host fails later, on the first request.
			uri = new URI(host);
			URI loggedUri = uri;
			log.debug(() -> {
				return "SCIM url is: " + loggedUri;
			});
		}
		catch (URISyntaxException e)
		{
			log.error(() -> {
				return "Exception while getting uri: " + e.getMessage();
			}, e);
			throw new ConnectorException(e.getMessage(), e);
		}
		// Branch order matters: basic and apiToken ignore any generated token, while every other
		// type uses it once it is set.
		if ("basic".equals(authType))
		{
			String user = getRequiredString("user");
			String password = getRequiredString("password");

			svc = getSCIMService(uri, null, user, password);
		}
		else if ("apiToken".equals(authType))
		{
			// The apiToken value is read from a configuration key of that name.
			svc = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer, getString("apiToken")), null, null);
		}
		else if (this.generatedToken != null)
		{
			svc = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer, this.generatedToken), null, null);
		}
		else if ("oauth2".equals(authType))
		{
			// oauth2 without a generated token uses the stored token info, fetching a new token
			// only when none is stored.
			svc = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer, getAccessToken(false)), null, null);
		}
		else if (oauthBearerToken != null)
		{
			OAuthToken.Type tokenType = "oauthV1".equals(authType) ? OAuthToken.Type.OAuth : OAuthToken.Type.Bearer;
			svc = getSCIMService(uri, new OAuthToken(tokenType, oauthBearerToken), null, null);
		}
		else
		{
			throw new ConnectorException("Unknown auth type: " + authType);
		}

		// Validate content type and set.
		String contentType = getString("contentType");
		// Only xml changes the media types; anything else keeps the SDK defaults.
		if ("xml".equals(contentType))
		{
			svc.setAcceptType(MediaType.APPLICATION_XML_TYPE);
			svc.setContentType(MediaType.APPLICATION_XML_TYPE);
		}

		return svc;
	}

	/**
	 * If the regenerate call is for oauth2 flow then a new access
	 * token is generated. Else Exception is thrown.
	 *
	 * @param ue
	 *            the Unauthorized exception that occurred from previous call.
	 * @throws ConnectorException
	 *             the connector exception
	 */
	private void regenerateAccessToken(UnauthorizedException ue) throws ConnectorException
	{
		// Refreshes the token at most once per instance and only for oauth2. In every other case
		// it rethrows the failure, which is what ends the callers' recursive retries.
		log.debug(() -> {
			return "Starting token regeneration ";
		});
		String authType = getString("authType");

		if ("oauth2".equals(authType) && !this.isRegenerateFlow)
		{
			// Set before fetching, so a second 401, even after a successful refresh, ends in an
			// exception.
			this.isRegenerateFlow = true;
			getAccessToken(true);
			log.debug(() -> {
				return "Tokens regenerated";
			});
		}
		else
		{
			throw new ConnectorException(ue.getMessage(), ue);
		}

	}

	/**
	 * Gets the access token.
	 *
	 * @param enforce
	 *            the enforce
	 * @return the access token
	 * @throws ConnectorException
	 *             the connector exception
	 */
	@SensitiveTraceReturn
	@SuppressWarnings("unchecked")
	private String getAccessToken(boolean enforce) throws ConnectorException
	{
		// Reads the stored token info. When it is missing or enforce is true, it fetches a new
		// token with the full configuration and saves the JSON in connector state. Either way it
		// caches and returns the access_token entry, which is null if the response lacks one.
		Map<String, Object> accessToken;
		accessToken = (Map<String, Object>) JsonUtil.parseJson(config.getString("oauthTokenInfo"), HashMap.class);
		if (accessToken == null || enforce)
		{
			try
			{
				accessToken = TokenGeneratorFactory.getTokenInfo(config.getConfig());
			}
			catch (Exception e)
			{
				throw new ConnectorException("Token generation failed. " + e.getMessage(), e);
			}
			setConnectorState("oauthTokenInfo", JsonUtil.toJson(accessToken));
			saveConnectorState();
		}
		this.generatedToken = (String) accessToken.get("access_token");
		return this.generatedToken;
	}

	/**
	 * Gets the endpoint.
	 *
	 * @param <R>
	 *            the generic type
	 * @return the endpoint
	 * @throws ConnectorException
	 *             the connector exception
	 */
	@SuppressWarnings("unchecked")
	protected <R extends BaseResource> SCIMEndpoint<R> getEndpoint() throws ConnectorException
	{
		// Builds a new service and picks the user or group endpoint by objectType; the unchecked
		// cast lets callers choose the resource type.
		SCIMService svc = this.createService();
		SCIMEndpoint<R> ep;
		if ("account".equals(this.objectType))
		{
			ep = (SCIMEndpoint<R>) svc.getUserEndpoint();
		}
		else if ("group".equals(this.objectType))
		{
			ep = (SCIMEndpoint<R>) svc.getGroupEndpoint();
		}
		else
		{
			throw new ConnectorException("Unhandled object type - " + this.objectType);
		}
		return ep;
	}

	/**
	 * Do patch.
	 *
	 * @param id
	 *            the id
	 * @param resource
	 *            the resource
	 * @param endpoint
	 *            the endpoint
	 * @param items
	 *            the items
	 * @return the base resource
	 * @throws SCIMException
	 *             the SCIM exception
	 */
	@SuppressWarnings({ "unchecked" })
	private BaseResource doPatch(String id, BaseResource resource, SCIMEndpoint<BaseResource> endpoint,
			List<Item> items) throws SCIMException
	{
		// Applies the items in one PATCH request: changed attributes go in the update list and
		// single-valued removals in the remove list, as built by createPatchAttributes.
		log.debug(() -> {
			return "doPatch() for id: " + id;
		});
		final List<String> attributeToRemove;
		BaseResource value = null;
		Map<String, Object> patchAttributes = createPatchAttributes(items, resource);
		final List<SCIMAttribute> attributesToUpdate = (List<SCIMAttribute>) patchAttributes.get("attributesToUpdate");
		attributeToRemove = (List<String>) patchAttributes.get("attributesToRemove");
		// The removal names are only logged here.
		if (attributeToRemove != null && !attributeToRemove.isEmpty())
		{
			for (String attr : attributeToRemove)
			{
				log.debug(() -> {
					return "Attributes to be removed: " + attr;
				});
			}
		}
		SCIMObject scimObject = resource.getScimObject();
		// The resource receives the update attributes for the debug and error logs; the request
		// sends the lists, not the resource.
		if (attributesToUpdate != null && !attributesToUpdate.isEmpty())
		{
			for (SCIMAttribute attr : attributesToUpdate)
			{
				// The password attribute is not added to the resource here.
				if (attr != null && !attr.getName().equals("password"))
				{
					scimObject.addAttribute(attr);
					log.debug(() -> {
						return "Attributes to be updated:\n " + attr;
					});

				}
			}
		}
		log.debug(() -> {
			return this.logResource(resource);
		});

		try
		{
			// Sends PATCH to the id with both lists.
			value = updateResourceByPatch(id, attributesToUpdate, attributeToRemove);
		}
		catch (UnauthorizedException ue)
		{
			regenerateAccessToken(ue);
			// After a token refresh, the payload is rebuilt and sent again.
			value = doPatch(id, resource, getEndpoint(), items);
		}
		catch (SCIMException e)
		{
			// handle group special case
			if (e.getMessage() != null && "group".equals(this.objectType) && e.getMessage().contains(
					"REQUIRED_FIELD_MISSING"))
			{
				// Add the group's current displayName to the patch and retry.
				BaseResource found = getResource(id, new String[] { "displayName" });
				// Example: a group patch rejected for a missing field is retried once with the
				// group's current displayName appended; a second failure propagates.
				SCIMAttribute sa = findAttribute(found, "displayName");
				attributesToUpdate.add(sa);
				value = updateResourceByPatch(id, attributesToUpdate, attributeToRemove);
			}
			else
			{
				log.error(() -> {
					return "Json Patch request: " + this.logResource(resource);
				});
				// Rethrown to createOrUpdate, which passes it to the alias handler.
				throw e;
			}
		}
		return value;
	}

    /**
     * Builds the PATCH payload as a map holding attributesToUpdate, a List of SCIMAttribute, and
     * attributesToRemove, a List of names. Each item is matched first against top-level
     * descriptors, then as a sub-attribute of a complex attribute, then as a dotted name under
     * one.
     */
    private Map<String, Object> createPatchAttributes(List<Item> items, BaseResource resource) {
        Map<String, Object> patchAttrs = new HashMap<>();
        List<SCIMAttribute> attrToUpdate = new ArrayList<>();
        List<String> attrToDelete = new ArrayList<>();
        ResourceDescriptor rd = resource.getResourceDescriptor();
        Map<String, List<SCIMAttribute>> complexAttrMap = new HashMap<>();
        Map<String, Map<String, List<Object>>> setComplexMultivaluedMap = new HashMap<>();
        Map<String, Map<String, List<Object>>> remComplexMultivaluedMap = new HashMap<>();
        for (Item item : items) {
            Item.Operation operation = item.getOperation();
            AttributeDescriptor descriptor = null;
            AttributeDescriptor subDescriptor = null;
            for(AttributeDescriptor ad: rd.getAttributes()) {
                if (ad != null && ad.getName().equals(item.getName())) {
                    descriptor = ad;
                    // For a multi-valued top-level attribute, each item value becomes a complex
                    // value {value}, plus operation delete for a Remove, so removals travel in the
                    // update list.
                    if (descriptor.isMultiValued()) {
                        SCIMAttributeValue[] arrAttributeValue = null;
                        List<?> lstlAdValues = getAsList(item.getValue());
                        arrAttributeValue = new SCIMAttributeValue[lstlAdValues.size()];
                        for(int i=0; i<arrAttributeValue.length; i++) {
                            List<SCIMAttribute> lstlAttributes = new ArrayList<>();
                            Object obj = lstlAdValues.get(i);
                            subDescriptor = findSubAttribute(descriptor, "value");
                            SCIMAttribute attr = SCIMAttribute.create(subDescriptor,
                                    SCIMAttributeValue.createValue(subDescriptor.getDataType(), obj.toString()));
                            lstlAttributes.add(attr);
                            if (operation == Item.Operation.Remove) {
                                subDescriptor = findSubAttribute(descriptor, "operation");
                                SCIMAttribute subAttribute = SCIMAttribute.create(subDescriptor,
                                        SCIMAttributeValue.createValue(subDescriptor.getDataType(), "delete"));
                                lstlAttributes.add(subAttribute);
                            }
                            arrAttributeValue[i] = SCIMAttributeValue.createComplexValue(lstlAttributes);
                        }
                        SCIMAttribute attr = SCIMAttribute.create(descriptor, arrAttributeValue);
                        attrToUpdate.add(attr);
                        continue;
                    }
                    SCIMAttributeValue updatedAttributeValue = createSimpleAttrVal(descriptor, item.getValue());
                    SCIMAttribute attr = SCIMAttribute.create(descriptor, updatedAttributeValue);
                    // A single-valued Remove sends only the name; Set and Add send the new value.
                    if (operation == Item.Operation.Remove) {
                        attrToDelete.add(item.getName());
                    } else {
                        attrToUpdate.add(attr);
                    }
                    break;
                }
            }
            //Process for complex attributes
            if (descriptor == null) {
                for(AttributeDescriptor a : rd.getAttributes()) {
                    if (AttributeDescriptor.DataType.COMPLEX.equals(a.getDataType())) {
                        String subName = mapSubAttributeName(a.getName(), item.getName());
                        String[] arrSubAdName = getSubName(a.getName(), item.getName());
                        subDescriptor = findSubAttribute(a, subName);
                        // Sub-attribute items are gathered per parent, so Set givenName A and Set
                        // familyName B produce one name value {givenName A, familyName B}.
                        if (subDescriptor != null && !attrToUpdate.contains(a)) {
                            descriptor = a;
                            SCIMAttributeValue subAttrValue = createSimpleAttrVal(subDescriptor, item.getValue());
                            SCIMAttribute subAttribute = SCIMAttribute.create(subDescriptor, subAttrValue);
                            List<SCIMAttribute> lstAttributes = new ArrayList<>();
                            if (complexAttrMap.get(a.getName()) != null) {
                                lstAttributes = complexAttrMap.get(a.getName());
                            }
                            lstAttributes.add(subAttribute);
                            complexAttrMap.put(a.getName(), lstAttributes);
                            break;
                        }
                        //Checking for Array Schemas
                        if (!Util.isEmpty(arrSubAdName)) {
                            // Segregate remove & set/replace operation
                            if (item.getOperation() == Item.Operation.Remove) {
                                // Example: Remove emails.work.value a is stored as
                                // rem[emails][emails.work.value] = [a]. A list value is stored as
                                // one element holding the list.
                                Map<String, List<Object>> remAttrMap = null;
                                if (remComplexMultivaluedMap.containsKey(arrSubAdName[0])) {
                                    remAttrMap = remComplexMultivaluedMap.get(arrSubAdName[0]);
                                    if (remAttrMap.containsKey(item.getName())) {
                                        List<Object> loTemp = remAttrMap.get(item.getName());
                                        loTemp.add(item.getValue());
                                        remAttrMap.put(item.getName(), loTemp);
                                    } else {
                                        List<Object> loTemp = new ArrayList<>();
                                        loTemp.add(item.getValue());
                                        remAttrMap.put(item.getName(), loTemp);
                                    }
                                    remComplexMultivaluedMap.put(arrSubAdName[0], remAttrMap);
                                } else {
                                    List<Object> loTemp = new ArrayList<>();
                                    loTemp.add(item.getValue());
                                    remAttrMap = new HashMap<>();
                                    remAttrMap.put(item.getName(), loTemp);
                                    remComplexMultivaluedMap.put(arrSubAdName[0], remAttrMap);
                                }
                            } else {
                                Map<String,List<Object>> setAttrMap = null;
                                if(setComplexMultivaluedMap.containsKey(arrSubAdName[0])) {
                                    setAttrMap = setComplexMultivaluedMap.get(arrSubAdName[0]);
                                    if (setAttrMap.containsKey(item.getName())) {
                                        List<Object> loTemp = setAttrMap.get(item.getName());
                                        loTemp.add(item.getValue());
                                        setAttrMap.put(item.getName(), loTemp);
                                    } else {
                                        List<Object> loTemp = new ArrayList<>();
                                        loTemp.add(item.getValue());
                                        setAttrMap.put(item.getName(), loTemp);
                                    }
                                    setComplexMultivaluedMap.put(arrSubAdName[0], setAttrMap);
                                } else {
                                    List<Object> loTemp = new ArrayList<>();
                                    loTemp.add(item.getValue());
                                    setAttrMap = new HashMap<>();
                                    setAttrMap.put(item.getName(), loTemp);
                                    setComplexMultivaluedMap.put(arrSubAdName[0], setAttrMap);
                                }
                            }
                            // Only the first complex attribute whose name prefixes the item name
                            // takes the item.
                            break;
                        }
                    }
                }
            }
        }
        // Parents are added in the resource descriptor's attribute order.
        if (!complexAttrMap.isEmpty()) {
            for(AttributeDescriptor ad : rd.getAttributes()) {
                if (complexAttrMap.containsKey(ad.getName())) {
                    List<SCIMAttribute> lstAttributes = complexAttrMap.get(ad.getName());
                    SCIMAttributeValue value = SCIMAttributeValue.createComplexValue(lstAttributes);
                    SCIMAttribute attribute = SCIMAttribute.create(ad, value);
                    attrToUpdate.add(attribute);
                }
            }
        }
        if (!Util.isEmpty(setComplexMultivaluedMap) || !Util.isEmpty(remComplexMultivaluedMap)) {
            processMultiValuedComplexAttr(setComplexMultivaluedMap, remComplexMultivaluedMap, attrToUpdate, rd);
        }
        patchAttrs.put("attributesToUpdate", attrToUpdate);
        patchAttrs.put("attributesToRemove", attrToDelete);
        return patchAttrs;
    }

    private void processMultiValuedComplexAttr(Map<String, Map<String, List<Object>>> setComplexMultivaluedMap,
            Map<String, Map<String, List<Object>>> remComplexMultivaluedMap, List<SCIMAttribute> attrToUpdate,
            ResourceDescriptor resourceDescriptor) {
        // Handles the eight multi-valued complex attributes in this fixed order; set and remove
        // entries under other names are not sent.
        String[] multiValuedComplexAttrs =
            { "emails", "phoneNumbers", "ims", "photos", "addresses", "roles", "entitlements", "groups" };
        for (String locMultiAttrs : multiValuedComplexAttrs) {
            Map<String, List<Object>> setAttrMap = setComplexMultivaluedMap.get(locMultiAttrs);
            Map<String, List<Object>> remAttrMap = remComplexMultivaluedMap.get(locMultiAttrs);
            // Drop values that are both set and removed for the same sub-attribute
            if (!Util.isEmpty(remAttrMap) && !Util.isEmpty(setAttrMap)) {
                // A value both set and removed under the same key cancels out of both lists, and
                // emptied entries are dropped. Example: set [a, b] and remove [b, c] become set
                // [a] and remove [c].
                Iterator<Map.Entry<String, List<Object>>> iterator = setAttrMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<Object>> entry = iterator.next();
                    if (remAttrMap.containsKey(entry.getKey())) {
                        List<Object> lstlToSet = entry.getValue();
                        List<Object> lstlToRem = remAttrMap.get(entry.getKey());
                        List<Object> lstlTempSet = new ArrayList<>(entry.getValue());
                        lstlToSet.removeAll(lstlToRem);
                        lstlToRem.removeAll(lstlTempSet);
                        remAttrMap.put(entry.getKey(), lstlToRem);
                        if (Util.isEmpty(lstlToRem)) {
                            remAttrMap.remove(entry.getKey());
                        } else {
                            remAttrMap.put(entry.getKey(), lstlToRem);
                        }
                        if (Util.isEmpty(lstlToSet)) {
                            iterator.remove();
                        } else {
                            setAttrMap.put(entry.getKey(), lstlToSet);
                        }
                    }
                }
                setComplexMultivaluedMap.put(locMultiAttrs, setAttrMap);
                remComplexMultivaluedMap.put(locMultiAttrs, remAttrMap);
            }
        }
        log.debug(() -> "Attribute to set Map for patch: " + setComplexMultivaluedMap);
        log.debug(() -> "Attribute to remove Map for patch: " + remComplexMultivaluedMap);
        // Build a patch attribute for each multi-valued complex attribute
        for (String attrName : multiValuedComplexAttrs) {
            // Builds one attribute for each name that still has set or remove entries.
            if (!Util.isEmpty(setComplexMultivaluedMap.get(attrName))
                    || !Util.isEmpty(remComplexMultivaluedMap.get(attrName))) {
                // Addresses need their own handling
                if (attrName.equalsIgnoreCase("addresses")) {
                    SCIMAttribute addresses = createSCIMAddressesForPatch(attrName,
                            setComplexMultivaluedMap.get(attrName), remComplexMultivaluedMap.get(attrName),
                            resourceDescriptor);
                    attrToUpdate.add(addresses);
                } else {
                    // Convert the attribute map into SCIM Attribute format
                    SCIMAttribute attribute = createSCIMAttrbuteForPatch(attrName,
                            setComplexMultivaluedMap.get(attrName), remComplexMultivaluedMap.get(attrName),
                            resourceDescriptor);
                    attrToUpdate.add(attribute);
                }
            }
        }
    }

    private SCIMAttribute createSCIMAddressesForPatch(String attrName, Map<String,List<Object>> setValueMap,
                                                      Map<String,List<Object>> remValueMap, ResourceDescriptor rd) {
        // Builds one complex value per address type from the set entries, then one per type from
        // the removal entries, marked operation delete, all in a single array sized for both.
        AttributeDescriptor mainDescriptor = null;
        AttributeDescriptor subDescriptor = null;
        int addressesSize = 0;
        int counter = 0;
        int remAddressSize = 0;
        Map<String, Object> addressesMapSet = new HashMap<>();
        Map<String, Object> addressesMapRem = new HashMap<>();
        if (!Util.isEmpty(setValueMap)) {
            setAddressesMap(addressesMapSet, setValueMap);
        }
        if (!Util.isEmpty(remValueMap)) {
            setAddressesMap(addressesMapRem, remValueMap);
        }
        if (!Util.isEmpty(addressesMapSet)) {
            addressesSize = addressesMapSet.size();
        }
        if (!Util.isEmpty(addressesMapRem)) {
            remAddressSize = addressesMapRem.size();
        }
        SCIMAttributeValue[] addressesAttrVal = new SCIMAttributeValue[addressesSize+remAddressSize];
        for(AttributeDescriptor a : rd.getAttributes()) {
            if (attrName.equals(a.getName())) {
                mainDescriptor = a;
                break;
            }
        }
        // The returned index is where the removal values start.
        counter = setSCIMMultiAttrArray(addressesAttrVal, addressesMapSet, mainDescriptor, subDescriptor, counter, false);
        setSCIMMultiAttrArray(addressesAttrVal, addressesMapRem, mainDescriptor, subDescriptor, counter, true);
        return SCIMAttribute.create(mainDescriptor, addressesAttrVal);
    }

    private Integer setSCIMMultiAttrArray(SCIMAttributeValue[] addressesAttrVal, Map<String, Object> mapToSet,
                             AttributeDescriptor mainDescriptor, AttributeDescriptor subDescriptor,
                             Integer counter, Boolean isRemove) {
        // Each addresses.TYPE entry becomes one complex value with its type, the delete operation
        // for removals, and every collected sub-attribute value. Several values for one
        // sub-attribute become repeated sub-attributes in the same complex value. Returns the next
        // free slot.
        for(Map.Entry<String,Object> individualAddress: mapToSet.entrySet()) {
            String[] type = individualAddress.getKey().split("\\.");
            Map<String,Object> subAttrMap = (Map<String,Object>) individualAddress.getValue();
            List<SCIMAttribute>lstlSubAttributes = new ArrayList<>();
            // Example: addresses.work gives type work.
            populateSubAttrList(mainDescriptor, subDescriptor, "type", type[1], lstlSubAttributes);
            if (isRemove) {
                populateSubAttrList(mainDescriptor, subDescriptor, "operation", "delete", lstlSubAttributes);
            }

            for (Map.Entry<String, Object> subAttr : subAttrMap.entrySet()) {
                List<Object> lstlObjects = (List<Object>) subAttr.getValue();
                for (Object obj : lstlObjects) {
                    if (obj instanceof String) {
                        populateSubAttrList(mainDescriptor, subDescriptor, subAttr.getKey(), (String) obj, lstlSubAttributes);
                    } else if (obj instanceof List) {
                        List<String> lstlValues = (List<String>) obj;
                        for (String value : lstlValues) {
                            populateSubAttrList(mainDescriptor, subDescriptor, subAttr.getKey(), value, lstlSubAttributes);
                        }
                    }
                }
            }
            addressesAttrVal[counter] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
            counter++;
        }
        return counter;
    }

	/**
	 * Regroups addresses.TYPE.SUB keys into addresses.TYPE entries that map SUB to its list, for
	 * the types home, work and other only. Example: addresses.home.streetAddress [s1] becomes
	 * addresses.home mapped to {streetAddress: [s1]}.
	 */
	private void setAddressesMap(Map<String, Object> addressesMap, Map<String, List<Object>> provMap) {
		Map<String,Object> homeMap = new HashMap();
		Map<String,Object> workMap = new HashMap();
		Map<String,Object> otherMap = new HashMap();
		if (!Util.isEmpty(provMap)) {
			for (Map.Entry<String, List<Object>> entry: provMap.entrySet()) {
				String[] splittedAttributeNames=entry.getKey().split("\\.");
				if (entry.getKey().startsWith("addresses.home")){
					homeMap.put(splittedAttributeNames[2], entry.getValue());
				}
				else if (entry.getKey().startsWith("addresses.work")){
					workMap.put(splittedAttributeNames[2], entry.getValue());
				}
				else if (entry.getKey().startsWith("addresses.other")){
					otherMap.put(splittedAttributeNames[2], entry.getValue());
				}	
			}
			if(!Util.isEmpty(homeMap)) {
				addressesMap.put("addresses.home", homeMap);
			}
			if(!Util.isEmpty(workMap)) {
				addressesMap.put("addresses.work", workMap);
			}
			if(!Util.isEmpty(otherMap)) {
				addressesMap.put("addresses.other", otherMap);
			}
		}
	}

	/**
	 * Builds the PATCH attribute for one multi-valued complex attribute. Each set value becomes
	 * its own complex value with type and primary taken from its key, and each removal value
	 * becomes the same with operation delete.
	 */
	@SuppressWarnings("unchecked")
	private SCIMAttribute createSCIMAttrbuteForPatch(String attrName,
			Map<String, List<Object>> setValueMap,
			Map<String, List<Object>> remValueMap, ResourceDescriptor rd) {
		SCIMAttribute attribute;
		AttributeDescriptor attrDescriptor = null;
		AttributeDescriptor attrSubAttrDescriptor = null;
        int valueCount = 0;
		int remValueCount = 0;
		int addValueCount = 0;
        if (!Util.isEmpty(setValueMap)) {
            addValueCount = getActualValueCount(setValueMap);
        }
        if(!Util.isEmpty(remValueMap)) {
            remValueCount = getActualValueCount(remValueMap);
        }
        valueCount= addValueCount + remValueCount;
		// Sized by getActualValueCount, which counts exactly the String and List values the loops
		// below fill.
		SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[valueCount];
		Collection<AttributeDescriptor> attributeDescriptorList = rd.getAttributes();
		for (AttributeDescriptor currentAttrDescritor : attributeDescriptorList) {
			if (attrName.equals(currentAttrDescritor.getName())) {
				attrDescriptor = currentAttrDescritor;
				break;
			}
		}
		int counter = 0;
		
        // Example: set {emails.work.value: [a]} and remove {emails.home.value: [b]} give [{type
        // work, value a}, {type home, value b, operation delete}].
        if (!Util.isEmpty(setValueMap)) {
            for (Map.Entry<String, List<Object>> entry : setValueMap.entrySet()) {
                List<Object> lstlObjects = entry.getValue();
                for (Object value : lstlObjects) {
                    if (value instanceof String) {
                        createMultiValuedSCIMAttribute(entry.getKey(),
                                attrDescriptor, attrSubAttrDescriptor,
                                scimMutliAttrArray, counter,
                                (String) value, false);
                        counter++;
                    } else if (value instanceof List) {
                        List<String> lstlValues = (List<String>) value;
                        for (String scimValue : lstlValues) {
                            createMultiValuedSCIMAttribute(entry.getKey(),
                                    attrDescriptor, attrSubAttrDescriptor,
                                    scimMutliAttrArray, counter, scimValue, false);
                            counter++;
                        }
                    }
                }
            }
        }
        
        
        if (!Util.isEmpty(remValueMap)) {
            for (Map.Entry<String, List<Object>> entry : remValueMap.entrySet()) {
                List<Object> lstlObjects = entry.getValue();
                for (Object value : lstlObjects) {
                    if (value instanceof String) {
                        createMultiValuedSCIMAttribute(entry.getKey(),
                                attrDescriptor, attrSubAttrDescriptor,
                                scimMutliAttrArray, counter,
                                (String) value, true);
                        counter++;
                    } else if (value instanceof List) {
                        List<String> lstlValues = (List<String>) value;
                        for (String scimValue : lstlValues) {
                            createMultiValuedSCIMAttribute(entry.getKey(),
                                    attrDescriptor, attrSubAttrDescriptor,
                                    scimMutliAttrArray, counter, scimValue, true);
                            counter++;
                        }
                    }
                }
            }
        }
    

        attribute = SCIMAttribute.create(attrDescriptor, scimMutliAttrArray);
        return attribute;
	}
    
    /**
     * Counts values the way the fill loops use them: one per String, one per element of a nested
     * List, none for other types. Example: [[a, b], c] counts three.
     */
    @SuppressWarnings("unchecked")
    private int getActualValueCount(Map<String, List<Object>> map) {
		int valueCount = 0;
		if (!Util.isEmpty(map)) {
            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                List<Object> lstlObjects = entry.getValue();
                for (Object value : lstlObjects) {
                    if (value instanceof String) {
                        valueCount++;
                    } else if (value instanceof List) {
                        List<String> lstlValues = (List<String>) value;
                        valueCount += lstlValues.size();
                    }
                }
            }
        }
		
		return valueCount;
	}

    /**
     * Implementation to check against httpPatchSupport
     *
     * @return boolean result
     */
    public boolean isHttpPatchSupported() {

		// The answer is cached under HttpPatchSupport, and only the exact string true counts as
		// support. When nothing is stored, the server is asked once and the result is saved in
		// connector state.
		String httpPatchSupport=getString("HttpPatchSupport");
		if(Util.isNullOrEmpty(httpPatchSupport)) {
			boolean value=false;
			SCIMService scimService = createService();
	        try {
	            if (scimService != null) {
	                ServiceProviderConfig config = scimService.getServiceProviderConfig();
	                
                    // A server configuration with no patch section counts as no support.
                    if(config.getPatchConfig()!=null) {
                        value=config.getPatchConfig().isSupported();
                    }
	                setConnectorState("HttpPatchSupport", value);
	                saveConnectorState();
	                return value;
	            } else {
	                return false;
	            }
	        } catch (SCIMException e) {
	        	
	            //Assume no support if getServiceProviderConfig() failed.
	        	value=false;
	        	// Any SCIMException, including UnauthorizedException, is saved as no support,
	        	// without a token refresh.
	        	setConnectorState("HttpPatchSupport", value);
	            saveConnectorState();
	            return value;
	        }
		}
		else if(httpPatchSupport.equals("true")){
			return true;
		}
		else {
			return false;
		}
		
    }

    /**
     * Method to create SCIMService with the necessary configurations
     *
     * @param uri
     *        the URI for the SCIM service
     * @param oAuthToken
     *        the OAUTH token for authentication
     * @param username
     *        for basic authentication
     * @param password
     *        for basic authentication
     * @return the constructed SCIMService instance
     */
    private SCIMService getSCIMService(URI uri, OAuthToken oAuthToken, String username, String password) {

        // Builds the Jersey client configuration: connector provider, an Authorization header on
        // every request, an optional proxy, and buffered entities.
        boolean useHttp = this.config.getBoolean("useHttp");
        log.debug(() -> {
        	return "useHttp -->" + useHttp;
        	
        });
        // Each proxy setting is picked separately: the https.* property when it is set and useHttp
        // is false, else the http.* one. The scheme depends on https.proxyHost alone.
        String scheme = (Util.isNotNullOrEmpty(System.getProperty("https.proxyHost")) && !useHttp) ? "https" : "http";

        /** Apply any proxy settings */
        String proxyHost = (Util.isNotNullOrEmpty(System.getProperty("https.proxyHost")) && !useHttp)?System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost");
        String proxyPort = (Util.isNotNullOrEmpty(System.getProperty("https.proxyPort")) && !useHttp)?System.getProperty("https.proxyPort"): System.getProperty("http.proxyPort");
        Integer proxyPortNum=null;
        // An invalid port number fails the build; no port gives -1 in the proxy URI, meaning none.
        if(Util.isNotNullOrEmpty(proxyPort)) {
			try {
				proxyPortNum=Integer.parseInt(proxyPort);
			} catch (NumberFormatException e) {
				throw new ConnectorException("The port used for proxy setting is not in a valid format. "+e.getMessage(), e);
			}
		}
        String proxyUser = (Util.isNotNullOrEmpty(System.getProperty("https.proxyUser")) && !useHttp)?System.getProperty("https.proxyUser"): System.getProperty("http.proxyUser");
        String proxyPass = (Util.isNotNullOrEmpty(System.getProperty("https.proxyPassword")) && !useHttp)?System.getProperty("https.proxyPassword"): System.getProperty("http.proxyPassword");
        String noProxyHost =(Util.isNotNullOrEmpty(System.getProperty("https.nonProxyHosts")) && !useHttp)?System.getProperty("https.nonProxyHosts"):System.getProperty("http.nonProxyHosts");
        
        log.debug(() -> {
        	return "Retrieved parameters: username " + username + " scheme " + scheme + " proxyHost " + proxyHost;
        	
        });
        log.debug(() -> {
        	return  " proxyPort " + proxyPort + " proxyUser " + proxyUser + " noProxyHost " + noProxyHost;
        	
        });

        ClientConfig clientConfig = new ClientConfig();
        
        // The flag selects Jersey's default connector, with the workaround property that lets
        // HttpURLConnection send methods such as PATCH; otherwise the Apache connector is used.
        if(Util.otob(this.config.getAttribute("enableDefaultConnectorProvider"))) {
        	clientConfig.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        } else {
        	clientConfig.connectorProvider(new ApacheConnectorProvider());	
        }
        
		// A token is sent as its formatted Authorization value on every request.
		if (oAuthToken != null) {
			log.debug(() -> {
				return "Adding OAUTH header";
			});
			clientConfig.register(new ClientRequestFilter() {
				public void filter(ClientRequestContext clientRequestContext) throws IOException {
					clientRequestContext.getHeaders().add("Authorization", oAuthToken.getFormattedValue());
				}
			});

		} else {
			log.debug(() -> {
				return "Applying basic authentication";
			});
			// Basic authentication encodes user:password with Base64 in the platform's default
			// charset. Example: user u and password p give the header Basic dTpw.
			final String authorizationBasic = new String(Base64.encodeBase64((username + ":" + password).getBytes()));
			clientConfig.register(new ClientRequestFilter() {
				public void filter(ClientRequestContext clientRequestContext) throws IOException {
					clientRequestContext.getHeaders().add("Authorization", "Basic " + authorizationBasic);
				}
			});
		}

        if (Util.isNotNullOrEmpty(proxyHost)) {
        	// The proxy is used only when the target host matches none of the non-proxy entries.
        	if (checkNoProxyhost(noProxyHost, uri.getHost())) {
	            log.debug(() -> {
	            	return "Adding proxy host information";
	            });
	            URI proxyUri = null;
                try {
                    proxyUri = new URI(scheme, null, proxyHost, proxyPortNum != null ? proxyPortNum.intValue() : -1, null, null, null);
                } catch (URISyntaxException e) {
                    throw new ConnectorException("Error in creating proxy URI. " + e.getMessage(),e);
                }
				clientConfig.property("jersey.config.client.proxy.uri", proxyUri);
                if (Util.isNotNullOrEmpty(proxyUser)) {
                    log.debug(() -> {
                    	return "Adding proxy user information";
                        
                    });
					clientConfig.property("jersey.config.client.proxy.username", proxyUser);
                }
                if (Util.isNotNullOrEmpty(proxyPass)) {
                    log.debug(() -> {
                    	return "Adding proxy password information";
                        
                    });
					clientConfig.property("jersey.config.client.proxy.password", proxyPass);
                }
            }
        }
        // Buffered processing sends each request body with a known length instead of in chunks.
        clientConfig.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.BUFFERED);
        /** Create the service based on our config */
        return new SCIMService(uri, clientConfig);
    }

    /**
     * Returns false when the host matches a non-proxy entry and true otherwise, so true means the
     * proxy is used. Entries are separated by |, which is quoted because it is a regex operator.
     */
    private boolean checkNoProxyhost(String noProxyHost, String host) {
        List<String> noProxyHostList = null;
        if ( Util.isNotNullOrEmpty(noProxyHost) ) {
            String noProxyHostString = noProxyHost;
            String[] noProxyHostArray = noProxyHostString.split(Pattern.quote("|"));
            // convert String array to list
            log.debug(() -> "Creating no proxy host list");
            noProxyHostList = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArray)));
        }
        if ( !Util.isEmpty(noProxyHostList) ) {
            log.debug(() -> "Finding host match from no proxy host list");
            Iterator<String> iterator = noProxyHostList.listIterator();
            while ( iterator.hasNext() ) {
                String skipProxyStr = iterator.next();
                // Each entry is used as a regex. A star becomes a run of host name characters and each
                // dot of such an entry only a dot, so "*.corp" yields "[a-zA-Z0-9.-]*\.corp".
                if (skipProxyStr.contains("*")) {
                    // turn the wildcard into a regex matching host name characters
                    String checkProxyHost = skipProxyStr.replace(".", "\\.").replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
                    skipProxyStr = checkProxyHost;
                }
                // Entries without a star are used as regular expressions unchanged, so a dot in
                // them matches any character.
                Pattern pattern = Pattern.compile(skipProxyStr);
                Matcher matcher = pattern.matcher(host);
                // matches requires the whole host to match. Example: the entries localhost|*.corp
                // and the host x.corp give false.
                if ( matcher.matches() ) {
                    final String effSkipProxyStr = skipProxyStr;
                    log.debug(() -> "match found " + effSkipProxyStr);
                    return false;
                }
            }
        }
        // no entry of the no proxy host list matches the host = return true
        return true;
    }
    
    /**
     * Returns the resource as JSON with a top-level password replaced by *****. Returns null for a
     * null resource, an XML content type or any failure. Only the top-level password key is
     * masked.
     */
    private String logResource(BaseResource resource) {
        String resourceJson = null;
        try {
            final String contentType = getString("contentType");
            if (resource != null && (contentType == null || contentType.equalsIgnoreCase("json"))) {
                StreamingOutput output = new StreamingOutput() {
                    @Override
                    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                        try {
                            JsonMarshaller marshaller = new JsonMarshaller();
                                marshaller.marshal(resource, outputStream);
                            } catch (Exception e) {
                                log.error(() -> "Bad Request",e);
                        }
                    }
                };
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // Marshals with the SDK's JSON marshaller into memory, and the text is then parsed
                // with org.json. Marshalling errors are logged inside write.
                output.write(outStream);
                JSONObject json = new JSONObject(new String(outStream.toByteArray(), "UTF-8"));
                if (json != null) {
                    if (json.has("password")) {
                        json.remove("password");
                        json.put("password", "*****");
                    }
                    resourceJson = json.toString();
                }
                log.debug(() -> "Resource: \n" + json);
            }
        } catch (Exception e) {
            log.error(() -> "Unable to log resource", e);
        }
        return resourceJson;
    }
    
    /**
     * These protected wrappers make the per-object calls to the server, and subclasses can
     * override them. Each one builds a fresh endpoint for the current objectType.
     */
    protected BaseResource getResource(String id, String[] requestedAttributes)
            throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        return endpoint.get(id, null, requestedAttributes);
    }
    
    protected BaseResource createResource(BaseResource resource) throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        return endpoint.create(resource);
    }
    
    protected void deleteResource(String id) throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        endpoint.delete(id, null);
    }
    
    protected BaseResource updateResourceByPut(BaseResource resource) throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        // Sends a full replacement with PUT to the resource's own id.
        return endpoint.update(resource.getId(), null, resource, (String[]) null);
    }
    
    protected BaseResource updateResourceByPatch(String id, List<SCIMAttribute> attributesToUpdate, List<String> attributesToRemove)
            throws SCIMException {
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        // The SDK's update overload that takes attribute lists sends a PATCH.
        return endpoint.update(id, null, attributesToUpdate, attributesToRemove);
    }

    protected Resources<?> queryResource(SCIMEndpoint<?> endpoint, String filter, PageParameters pageParameters, String ... requestedAttributes)
            throws SCIMException {
        // No sort order is requested; page parameters may be null for an unpaged query.
        return endpoint.query(filter, null, pageParameters, requestedAttributes);
    }

	/**
	 * AspectJ static join point descriptors, each assigned once in ajc$preClinit.
	 */
	private static JoinPoint.StaticPart ajc$tjp_1;

	private static JoinPoint.StaticPart ajc$tjp_0;

	private static JoinPoint.StaticPart ajc$tjp_4;

	private static JoinPoint.StaticPart ajc$tjp_3;

	private static JoinPoint.StaticPart ajc$tjp_5;

	private static JoinPoint.StaticPart ajc$tjp_2;


	private static JoinPoint.StaticPart ajc$tjp_7;

	private static JoinPoint.StaticPart ajc$tjp_6;

	private static JoinPoint.StaticPart ajc$tjp_8;

	private static JoinPoint.StaticPart ajc$tjp_9;

	private static JoinPoint.StaticPart ajc$tjp_10;

	private static JoinPoint.StaticPart ajc$tjp_11;

	private static JoinPoint.StaticPart ajc$tjp_12;


	private static JoinPoint.StaticPart ajc$tjp_13;

	private static JoinPoint.StaticPart ajc$tjp_14;

	private static JoinPoint.StaticPart ajc$tjp_15;

	private static JoinPoint.StaticPart ajc$tjp_16;


	private static JoinPoint.StaticPart ajc$tjp_17;

	private static JoinPoint.StaticPart ajc$tjp_18;

	private static JoinPoint.StaticPart ajc$tjp_19;

	private static JoinPoint.StaticPart ajc$tjp_20;

	private static JoinPoint.StaticPart ajc$tjp_21;

	private static JoinPoint.StaticPart ajc$tjp_22;

	private static JoinPoint.StaticPart ajc$tjp_23;

	private static JoinPoint.StaticPart ajc$tjp_24;

	private static JoinPoint.StaticPart ajc$tjp_25;

	private static JoinPoint.StaticPart ajc$tjp_26;

	private static JoinPoint.StaticPart ajc$tjp_27;

	private static JoinPoint.StaticPart ajc$tjp_28;

	private static JoinPoint.StaticPart ajc$tjp_29;

	private static JoinPoint.StaticPart ajc$tjp_30;

	private static JoinPoint.StaticPart ajc$tjp_31;

	private static JoinPoint.StaticPart ajc$tjp_32;

	private static JoinPoint.StaticPart ajc$tjp_33;

	private static JoinPoint.StaticPart ajc$tjp_34;

	private static JoinPoint.StaticPart ajc$tjp_35;

	private static JoinPoint.StaticPart ajc$tjp_36;

	private static JoinPoint.StaticPart ajc$tjp_37;

	private static JoinPoint.StaticPart ajc$tjp_38;
	private static JoinPoint.StaticPart ajc$tjp_39;
	private static JoinPoint.StaticPart ajc$tjp_40;
	private static JoinPoint.StaticPart ajc$tjp_41;
	private static JoinPoint.StaticPart ajc$tjp_42;
	private static JoinPoint.StaticPart ajc$tjp_43;
	private static JoinPoint.StaticPart ajc$tjp_44;
	private static JoinPoint.StaticPart ajc$tjp_45;
	private static JoinPoint.StaticPart ajc$tjp_46;
	private static JoinPoint.StaticPart ajc$tjp_47;
	private static JoinPoint.StaticPart ajc$tjp_48;
	private static JoinPoint.StaticPart ajc$tjp_49;
	private static JoinPoint.StaticPart ajc$tjp_50;
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_55;
	private static JoinPoint.StaticPart ajc$tjp_56;
	private static JoinPoint.StaticPart ajc$tjp_57;
	private static JoinPoint.StaticPart ajc$tjp_58;
	private static JoinPoint.StaticPart ajc$tjp_59;
	private static JoinPoint.StaticPart ajc$tjp_60;
	private static JoinPoint.StaticPart ajc$tjp_61;
	private static JoinPoint.StaticPart ajc$tjp_62;
	private static JoinPoint.StaticPart ajc$tjp_63;
	private static JoinPoint.StaticPart ajc$tjp_64;
	private static JoinPoint.StaticPart ajc$tjp_65;
	private static JoinPoint.StaticPart ajc$tjp_66;
	private static JoinPoint.StaticPart ajc$tjp_67;
	private static JoinPoint.StaticPart ajc$tjp_68;
	private static JoinPoint.StaticPart ajc$tjp_69;
	private static JoinPoint.StaticPart ajc$tjp_70;
	private static JoinPoint.StaticPart ajc$tjp_71;
	private static JoinPoint.StaticPart ajc$tjp_72;
	private static JoinPoint.StaticPart ajc$tjp_73;
	private static JoinPoint.StaticPart ajc$tjp_74;
	private static JoinPoint.StaticPart ajc$tjp_75;
	private static JoinPoint.StaticPart ajc$tjp_76;
	private static JoinPoint.StaticPart ajc$tjp_77;
	private static JoinPoint.StaticPart ajc$tjp_78;
	private static JoinPoint.StaticPart ajc$tjp_79;
	private static JoinPoint.StaticPart ajc$tjp_80;
	private static JoinPoint.StaticPart ajc$tjp_81;
	private static JoinPoint.StaticPart ajc$tjp_82;
	private static JoinPoint.StaticPart ajc$tjp_83;
	private static JoinPoint.StaticPart ajc$tjp_84;
	private static JoinPoint.StaticPart ajc$tjp_85;
	private static JoinPoint.StaticPart ajc$tjp_86;
	private static JoinPoint.StaticPart ajc$tjp_87;
	private static JoinPoint.StaticPart ajc$tjp_88;
	private static JoinPoint.StaticPart ajc$tjp_89;
	private static JoinPoint.StaticPart ajc$tjp_90;
	private static JoinPoint.StaticPart ajc$tjp_91;
	private static JoinPoint.StaticPart ajc$tjp_92;
	private static JoinPoint.StaticPart ajc$tjp_93;
	private static JoinPoint.StaticPart ajc$tjp_94;
	private static JoinPoint.StaticPart ajc$tjp_95;
	private static JoinPoint.StaticPart ajc$tjp_96;
	private static JoinPoint.StaticPart ajc$tjp_97;
	private static JoinPoint.StaticPart ajc$tjp_98;
	private static JoinPoint.StaticPart ajc$tjp_99;
	private static JoinPoint.StaticPart ajc$tjp_100;
	private static JoinPoint.StaticPart ajc$tjp_101;
	private static JoinPoint.StaticPart ajc$tjp_102;
	private static JoinPoint.StaticPart ajc$tjp_103;
	private static JoinPoint.StaticPart ajc$tjp_104;
	private static JoinPoint.StaticPart ajc$tjp_105;
	private static JoinPoint.StaticPart ajc$tjp_106;
	private static JoinPoint.StaticPart ajc$tjp_107;
	private static JoinPoint.StaticPart ajc$tjp_108;
	private static JoinPoint.StaticPart ajc$tjp_109;
	private static JoinPoint.StaticPart ajc$tjp_110;
	private static JoinPoint.StaticPart ajc$tjp_111;
	private static JoinPoint.StaticPart ajc$tjp_112;
	private static JoinPoint.StaticPart ajc$tjp_113;
	private static JoinPoint.StaticPart ajc$tjp_114;
	private static JoinPoint.StaticPart ajc$tjp_115;
	private static JoinPoint.StaticPart ajc$tjp_116;
	private static JoinPoint.StaticPart ajc$tjp_117;
	private static JoinPoint.StaticPart ajc$tjp_118;
	private static JoinPoint.StaticPart ajc$tjp_119;
	private static JoinPoint.StaticPart ajc$tjp_120;
	private static JoinPoint.StaticPart ajc$tjp_121;
	private static JoinPoint.StaticPart ajc$tjp_122;
	private static JoinPoint.StaticPart ajc$tjp_123;
	private static JoinPoint.StaticPart ajc$tjp_124;
	private static JoinPoint.StaticPart ajc$tjp_125;
	private static JoinPoint.StaticPart ajc$tjp_126;
	private static JoinPoint.StaticPart ajc$tjp_127;
	private static JoinPoint.StaticPart ajc$tjp_128;
	private static JoinPoint.StaticPart ajc$tjp_129;
	private static JoinPoint.StaticPart ajc$tjp_130;
	private static JoinPoint.StaticPart ajc$tjp_131;
	private static JoinPoint.StaticPart ajc$tjp_132;
	private static JoinPoint.StaticPart ajc$tjp_133;
	private static JoinPoint.StaticPart ajc$tjp_134;
	private static JoinPoint.StaticPart ajc$tjp_135;
	private static JoinPoint.StaticPart ajc$tjp_136;
	private static JoinPoint.StaticPart ajc$tjp_137;
	private static JoinPoint.StaticPart ajc$tjp_138;
	private static JoinPoint.StaticPart ajc$tjp_139;
	private static JoinPoint.StaticPart ajc$tjp_140;
	private static JoinPoint.StaticPart ajc$tjp_141;
	private static JoinPoint.StaticPart ajc$tjp_142;
	private static JoinPoint.StaticPart ajc$tjp_143;
	private static JoinPoint.StaticPart ajc$tjp_144;
	private static JoinPoint.StaticPart ajc$tjp_145;
	private static JoinPoint.StaticPart ajc$tjp_146;
	private static JoinPoint.StaticPart ajc$tjp_147;

	/**
	 * Fills the static join point fields using a Factory bound to this class. Each makeSJP pairs a
	 * join point kind, such as method-execution, with a signature giving the declaring type,
	 * parameter types and names, declared exceptions and return type.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("SCIMConnector.java", SCIMConnector.class);
		// The staticinitialization join point of this class.
		ajc$tjp_0 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "eldevan.connector.SCIMConnector"), 100);
		// The constructor-execution join point of the no-argument constructor.
		ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1",
				"eldevan.connector.SCIMConnector", "", "", ""), 190);
		ajc$tjp_10 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "userToMap", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.UserResource", "user", "", "java.util.Map"), 427);
		ajc$tjp_100 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$13", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 1160);
		ajc$tjp_101 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$14", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean", "arg0:arg1:arg2", "", "java.lang.Object"), 1167);
		ajc$tjp_102 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$15", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1175);
		ajc$tjp_103 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$16", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 1180);
		ajc$tjp_104 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$17", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1283);
		ajc$tjp_105 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$18", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 1292);
		ajc$tjp_106 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$19",
				"eldevan.connector.SCIMConnector",
				"java.lang.String:com.unboundid.scim.sdk.SCIMException:com.unboundid.scim.data.BaseResource",
				"arg0:arg1:arg2", "", "java.lang.Object"), 1301);
		ajc$tjp_107 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$20", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 1414);
		ajc$tjp_108 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$21", "eldevan.connector.SCIMConnector",
						"java.util.Map$Entry", "arg0", "", "java.lang.Object"), 1466);
		ajc$tjp_109 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$22", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1534);
		ajc$tjp_11 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "groupToMap", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.GroupResource", "group", "", "java.util.Map"), 467);
		ajc$tjp_110 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$23", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1537);
		ajc$tjp_111 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$24", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 1549);
		ajc$tjp_112 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$25", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 1555);
		ajc$tjp_113 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$26", "eldevan.connector.SCIMConnector", "java.util.List",
						"arg0", "", "java.lang.Object"), 1616);
		ajc$tjp_114 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$27", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 1693);
		ajc$tjp_115 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$28", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 1800);
		ajc$tjp_116 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$29", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List", "arg0:arg1", "", "java.lang.Object"), 1853);
		ajc$tjp_117 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$30", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.Exception", "arg0:arg1", "", "java.lang.Object"), 1857);
		ajc$tjp_118 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$31", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.schema.AttributeDescriptor", "arg0:arg1", "",
						"java.lang.Object"), 1980);
		ajc$tjp_119 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$32", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 2185);
		ajc$tjp_12 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getValuesByType", "eldevan.connector.SCIMConnector",
						"java.util.List:java.lang.String", "objects:type", "", "java.util.List"), 487);
		ajc$tjp_120 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$33", "eldevan.connector.SCIMConnector",
						"[Lcom.unboundid.scim.sdk.SCIMAttributeValue;:int", "arg0:arg1", "", "java.lang.Object"),
				2208);
		ajc$tjp_121 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$34", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 2223);
		ajc$tjp_122 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$35", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 2374);
		ajc$tjp_123 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$36", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "arg0", "", "java.lang.Object"), 2395);
		ajc$tjp_124 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$37", "eldevan.connector.SCIMConnector", "java.net.URI",
						"arg0", "", "java.lang.Object"), 2423);
		ajc$tjp_125 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$38", "eldevan.connector.SCIMConnector",
						"java.net.URISyntaxException", "arg0", "", "java.lang.Object"), 2425);
		ajc$tjp_126 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$39", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 2465);
		ajc$tjp_127 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$40", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 2479);
		ajc$tjp_128 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$41", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 2541);
		ajc$tjp_129 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$42", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 2554);
		ajc$tjp_13 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readAttributes", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "", "java.util.Map"), 506);
		ajc$tjp_130 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$43", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttribute", "arg0", "", "java.lang.Object"), 2563);
		ajc$tjp_131 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$44", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 2569);
		ajc$tjp_132 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$45", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 2593);
		ajc$tjp_133 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$46", "eldevan.connector.SCIMConnector", "java.util.Map",
						"arg0", "", "java.lang.Object"), 2836);
		ajc$tjp_134 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$47", "eldevan.connector.SCIMConnector", "java.util.Map",
						"arg0", "", "java.lang.Object"), 2837);
		ajc$tjp_135 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$48", "eldevan.connector.SCIMConnector", "boolean", "arg0",
						"", "java.lang.Object"), 3249);
		ajc$tjp_136 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$49", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "",
						"java.lang.Object"), 3289);
		ajc$tjp_137 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$50", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String:java.lang.String", "arg0:arg1:arg2", "",
						"java.lang.Object"), 3290);
		ajc$tjp_138 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$51", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3303);
		ajc$tjp_139 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$52", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3315);
		ajc$tjp_14 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "findAttribute", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource:java.lang.String", "resource:attrName", "",
						"com.unboundid.scim.sdk.SCIMAttribute"), 523);
		ajc$tjp_140 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$53", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3333);
		ajc$tjp_141 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$54", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3346);
		ajc$tjp_142 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$55", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3352);
		ajc$tjp_143 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$56", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3380);
		ajc$tjp_144 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$57", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3388);
		ajc$tjp_145 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$58", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 3401);
		ajc$tjp_146 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$59", "eldevan.connector.SCIMConnector",
						"org.json.JSONObject", "arg0", "", "java.lang.Object"), 3452);
		ajc$tjp_147 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$60", "eldevan.connector.SCIMConnector", "", "", "",
						"java.lang.Object"), 3454);
		ajc$tjp_15 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "mapSubAttributeName", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "parentName:subName", "", "java.lang.String"), 583);
		ajc$tjp_16 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "read", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.lang.String:com.unboundid.scim.sdk.SCIMAttribute",
						"map:attrName:attr", "", "void"), 601);
		ajc$tjp_17 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readMultiValued", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.lang.String:com.unboundid.scim.sdk.SCIMAttribute",
						"map:attrName:attr", "", "void"), 634);
		ajc$tjp_18 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readComplexMultiValued", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.List:java.lang.String", "map:fullObjects:attrName", "", "void"),
				708);
		ajc$tjp_19 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "", "java.lang.String"),
				776);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSupportedObjectTypes", "eldevan.connector.SCIMConnector", "", "",
						"", "java.util.List"), 204);
		ajc$tjp_20 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getAddressAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 798);
		ajc$tjp_21 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getEmailsAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 825);
		ajc$tjp_22 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getPhNoAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 850);
		ajc$tjp_23 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getImsAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 887);
		ajc$tjp_24 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getPhotosAttrType", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.lang.String", "attrMap:map:attrName", "",
						"java.lang.String"), 918);
		ajc$tjp_25 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readSimpleOrComplex", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttributeValue:com.unboundid.scim.schema.AttributeDescriptor$DataType",
						"value:dataType", "", "java.lang.Object"), 936);
		ajc$tjp_26 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "readSimple", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttributeValue:com.unboundid.scim.schema.AttributeDescriptor$DataType",
						"value:dataType", "", "java.lang.Object"), 951);
		ajc$tjp_27 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readComplex", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttributeValue", "value", "", "java.util.Map"), 980);
		ajc$tjp_28 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "create", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List", "id:items",
						"eldevan.ConnectorException:eldevan.ObjectAlreadyExistsException",
						"eldevan.Result"), 1014);
		ajc$tjp_29 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "update", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List", "id:items",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1028);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSupportedFeatures", "eldevan.connector.SCIMConnector",
						"java.lang.String", "objectType", "", "java.util.List"), 214);
		ajc$tjp_30 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "delete", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map", "id:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1042);
		ajc$tjp_31 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "enable", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map", "id:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1069);
		ajc$tjp_32 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "disable", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map", "id:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1083);
		ajc$tjp_33 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "enableDisable", "eldevan.connector.SCIMConnector",
						"java.lang.String:boolean", "id:enable",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1096);
		ajc$tjp_34 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setPassword", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String:java.lang.String:java.util.Date:java.util.Map",
						"id:newPassword:currentPassword:expiration:options",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException",
						"eldevan.Result"), 1107);
		ajc$tjp_35 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createOrUpdate", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean", "id:items:create", "eldevan.ConnectorException",
						"eldevan.Result"), 1125);
		ajc$tjp_36 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "handleSalesForceAliasError", "eldevan.connector.SCIMConnector",
						"eldevan.Result:com.unboundid.scim.data.BaseResource:boolean:java.lang.String:java.lang.String:java.lang.String:com.unboundid.scim.sdk.SCIMException:com.unboundid.scim.data.BaseResource",
						"result:returnedResource:create:id:objectId:userName:e:resource", "", "eldevan.Result"),
				1237);
		ajc$tjp_37 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "handleProvisionException", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMException", "e", "eldevan.ConnectorException",
						"eldevan.Result"), 1311);
		ajc$tjp_38 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "requestToResource", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean:com.unboundid.scim.sdk.SCIMEndpoint",
						"id:items:create:endpoint",
						"com.unboundid.scim.sdk.UnauthorizedException:com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 1340);
		ajc$tjp_39 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "writeComplexAttrsToResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "", "void"), 1433);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "testConnection", "eldevan.connector.SCIMConnector", "", "",
						"eldevan.ConnectorException", "void"), 237);
		ajc$tjp_40 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "removeComplexAttributeValue", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.Object:com.unboundid.scim.data.BaseResource",
						"attributeToRemove:value:resource", "", "void"), 1491);
		ajc$tjp_41 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAttributesToUpdate", "eldevan.connector.SCIMConnector", "", "", "",
						"java.util.List"), 1565);
		ajc$tjp_42 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getQuerySchemaAttributes", "eldevan.connector.SCIMConnector", "", "",
						"", "java.util.List"), 1603);
		ajc$tjp_43 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "unmapGroupHierarchy", "eldevan.connector.SCIMConnector",
						"eldevan.Item:java.util.Map", "item:resource", "", "eldevan.Item"), 1626);
		ajc$tjp_44 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "toMultiValueEntry", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "value:type", "", "java.util.Map"), 1667);
		ajc$tjp_45 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "readExistingValues", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:java.util.Map", "attrName:readMap:resourceMap", "",
						"java.util.List"), 1681);
		ajc$tjp_46 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "addValues", "eldevan.connector.SCIMConnector",
						"java.util.List:java.util.List", "existing:add", "", "java.util.List"), 1706);
		ajc$tjp_47 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "removeValues", "eldevan.connector.SCIMConnector",
						"java.util.List:java.util.List", "existing:remove", "", "java.util.List"), 1725);
		ajc$tjp_48 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "ensureCardinality", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.Object", "attrName:val", "", "java.lang.Object"), 1767);
		ajc$tjp_49 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "modifyGroups", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:com.unboundid.scim.data.BaseResource",
						"memberId:groupItems:userResource", "eldevan.ConnectorException",
						"eldevan.Result"), 1815);
		// discoverSchema is public, takes no parameters and returns eldevan.Schema. Only
		// ConnectorException is listed as thrown.
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "discoverSchema",
				"eldevan.connector.SCIMConnector", "", "", "eldevan.ConnectorException",
				"eldevan.Schema"), 280);
		ajc$tjp_50 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "convertSetToAddRemove", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.data.BaseResource:java.util.List",
						"memberId:userResource:groupItems", "", "java.util.List"), 1875);
		ajc$tjp_51 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "writeToResource", "eldevan.connector.SCIMConnector",
						"java.util.Map:com.unboundid.scim.data.BaseResource", "toWrite:resource", "", "void"), 1937);
		ajc$tjp_52 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getSubName", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "parent:attrName", "", "[Ljava.lang.String;"), 1989);
		ajc$tjp_53 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "findSubAttribute", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:java.lang.String", "ad:subName", "",
						"com.unboundid.scim.schema.AttributeDescriptor"), 1999);
		ajc$tjp_54 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setComplexAttributeValues", "eldevan.connector.SCIMConnector",
						"java.util.Map:com.unboundid.scim.data.BaseResource", "attrMap:resource", "", "void"), 2012);
		ajc$tjp_55 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "updateSCIMObjectforAddresses", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:com.unboundid.scim.sdk.SCIMObject:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:valueMap:scimObject:rd", "", "void"), 2043);
		ajc$tjp_56 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "updateSCIMObjectforComplexAttr", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:com.unboundid.scim.sdk.SCIMObject:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:valueMap:scimObject:rd", "", "void"), 2115);
		ajc$tjp_57 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createMultiValuedSCIMAttribute", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:[Lcom.unboundid.scim.sdk.SCIMAttributeValue;:int:java.lang.String:java.lang.Boolean",
						"attrName:mainDescriptor:subDescriptor:scimMutliAttrArray:counter:value:isRemove", "", "void"),
				2176);
		ajc$tjp_58 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "populateSubAttrList", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:java.lang.String:java.lang.String:java.util.List",
						"mainDescriptor:subDescriptor:descriptorName:subAdValue:lstlSubAttributes", "", "void"),
				2218);
		ajc$tjp_59 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setAttributeValues", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:java.lang.Object:com.unboundid.scim.sdk.SCIMObject",
						"ad:subAd:value:scimObject", "", "void"), 2242);
		ajc$tjp_6 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "mapType", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor$DataType", "dataType", "",
						"eldevan.Schema$Type"), 333);
		ajc$tjp_60 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "removeSubAttribute", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:java.util.Collection", "subAd:subs", "", "void"),
				2323);
		ajc$tjp_61 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "getMultivaluedType", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor", "ad", "", "java.lang.String"), 2339);
		ajc$tjp_62 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createSimpleAttrVal", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.schema.AttributeDescriptor:java.lang.Object", "ad:value", "",
						"com.unboundid.scim.sdk.SCIMAttributeValue"), 2361);
		ajc$tjp_63 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "createService", "eldevan.connector.SCIMConnector", "", "",
						"eldevan.ConnectorException", "com.unboundid.scim.sdk.SCIMService"), 2411);
		ajc$tjp_64 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "regenerateAccessToken", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.UnauthorizedException", "ue", "eldevan.ConnectorException",
						"void"), 2463);
		ajc$tjp_65 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getAccessToken", "eldevan.connector.SCIMConnector", "boolean",
						"enForce", "eldevan.ConnectorException", "java.lang.String"), 2488);
		ajc$tjp_66 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getEndpoint", "eldevan.connector.SCIMConnector", "", "",
						"eldevan.ConnectorException", "com.unboundid.scim.sdk.SCIMEndpoint"), 2514);
		ajc$tjp_67 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "doPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:com.unboundid.scim.data.BaseResource:com.unboundid.scim.sdk.SCIMEndpoint:java.util.List",
						"id:resource:endpoint:items", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 2539);
		ajc$tjp_68 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createPatchAttributes", "eldevan.connector.SCIMConnector",
						"java.util.List:com.unboundid.scim.data.BaseResource", "items:resource", "",
						"java.util.Map"), 2605);
		ajc$tjp_69 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "processMultiValuedComplexAttr", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map:java.util.List:com.unboundid.scim.schema.ResourceDescriptor",
						"setComplexMultivaluedMap:remComplexMultivaluedMap:attributesToUpdate:rd", "", "void"), 2797);
		ajc$tjp_7 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "read", "eldevan.connector.SCIMConnector", "java.lang.String", "id",
						"eldevan.ConnectorException:eldevan.ObjectNotFoundException", "java.util.Map"),
				361);
		ajc$tjp_70 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createSCIMAddressesForPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:java.util.Map:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:setValueMap:remValueMap:rd", "", "com.unboundid.scim.sdk.SCIMAttribute"), 2860);
		ajc$tjp_71 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setSCIMMultiAttrArray", "eldevan.connector.SCIMConnector",
						"[Lcom.unboundid.scim.sdk.SCIMAttributeValue;:java.util.Map:com.unboundid.scim.schema.AttributeDescriptor:com.unboundid.scim.schema.AttributeDescriptor:java.lang.Integer:java.lang.Boolean",
						"scimMutliAttrArray:mapToSet:mainDescriptor:subDescriptor:count:isRemove", "",
						"java.lang.Integer"), 2908);
		ajc$tjp_72 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setAddressesMap", "eldevan.connector.SCIMConnector",
						"java.util.Map:java.util.Map", "mapToSet:currentMap", "", "void"), 2953);
		ajc$tjp_73 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createSCIMAttrbuteForPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.Map:java.util.Map:com.unboundid.scim.schema.ResourceDescriptor",
						"attrName:setValueMap:remValueMap:rd", "", "com.unboundid.scim.sdk.SCIMAttribute"), 2988);
		ajc$tjp_74 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getActualValueCount", "eldevan.connector.SCIMConnector",
						"java.util.Map", "map", "", "int"), 3066);
		ajc$tjp_75 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isHttpPatchSupported", "eldevan.connector.SCIMConnector", "", "", "",
						"boolean"), 3090);
		ajc$tjp_76 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getSCIMService", "eldevan.connector.SCIMConnector",
						"java.net.URI:com.unboundid.scim.sdk.OAuthToken:java.lang.String:java.lang.String",
						"uri:oAuthToken:username:password", "", "com.unboundid.scim.sdk.SCIMService"), 3247);
		ajc$tjp_77 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "checkNoProxyhost", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.lang.String", "noProxyHost:host", "", "boolean"), 3372);
		ajc$tjp_78 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "logResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "", "java.lang.String"), 3416);
		ajc$tjp_79 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "getResource", "eldevan.connector.SCIMConnector",
						"java.lang.String:[Ljava.lang.String;", "id:requestedAttributes",
						"com.unboundid.scim.sdk.SCIMException", "com.unboundid.scim.data.BaseResource"), 3471);
		ajc$tjp_8 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "iterate", "eldevan.connector.SCIMConnector", "eldevan.Filter",
						"filter", "eldevan.ConnectorException", "java.util.Iterator"), 400);
		ajc$tjp_80 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "createResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 3486);
		ajc$tjp_81 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "deleteResource", "eldevan.connector.SCIMConnector",
						"java.lang.String", "id", "com.unboundid.scim.sdk.SCIMException", "void"), 3499);
		ajc$tjp_82 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "updateResourceByPut", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "resource", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 3513);
		ajc$tjp_83 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "updateResourceByPatch", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:java.util.List",
						"id:attributesToUpdate:attributeToRemove", "com.unboundid.scim.sdk.SCIMException",
						"com.unboundid.scim.data.BaseResource"), 3534);
		ajc$tjp_84 = factory.makeSJP("method-execution",
				factory.makeMethodSig("84", "queryResource", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMEndpoint:java.lang.String:com.unboundid.scim.sdk.PageParameters:[Ljava.lang.String;",
						"endpoint:filter:pageParameters:requestedAttributes",
						"com.unboundid.scim.sdk.SCIMException", "com.unboundid.scim.sdk.Resources"), 3559);
		ajc$tjp_85 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1008", "$SWITCH_TABLE$com$unboundid$scim$schema$AttributeDescriptor$DataType",
						"eldevan.connector.SCIMConnector", "", "", "", "[I"), 98);
		ajc$tjp_86 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1008", "$SWITCH_TABLE$eldevan$Item$Operation",
						"eldevan.connector.SCIMConnector", "", "", "", "[I"), 98);
		ajc$tjp_87 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$0", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.UnauthorizedException", "arg0", "", "java.lang.Object"), 248);
		ajc$tjp_88 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.UnauthorizedException", "arg0", "", "java.lang.Object"), 320);
		ajc$tjp_89 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$2", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 380);
		ajc$tjp_9 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "objectToMap", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "object", "", "java.util.Map"), 413);
		ajc$tjp_90 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$3", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.data.BaseResource", "arg0", "", "java.lang.Object"), 390);
		ajc$tjp_91 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMObject:com.unboundid.scim.sdk.SCIMAttribute:java.lang.String",
						"arg0:arg1:arg2", "", "java.lang.Object"), 539);
		ajc$tjp_92 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$5", "eldevan.connector.SCIMConnector",
						"com.unboundid.scim.sdk.SCIMAttribute", "arg0", "", "java.lang.Object"), 647);
		ajc$tjp_93 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.SCIMConnector",
						"java.lang.Object", "arg0", "", "java.lang.Object"), 663);
		ajc$tjp_94 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 719);
		ajc$tjp_95 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.SCIMConnector",
						"java.lang.String", "arg0", "", "java.lang.Object"), 737);
		ajc$tjp_96 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$9", "eldevan.connector.SCIMConnector",
						"java.util.Map$Entry:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 750);
		ajc$tjp_97 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$10", "eldevan.connector.SCIMConnector",
						"java.util.List:java.lang.String", "arg0:arg1", "", "java.lang.Object"), 761);
		ajc$tjp_98 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.SCIMConnector", "java.util.Map",
						"arg0", "", "java.lang.Object"), 768);
		ajc$tjp_99 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$12", "eldevan.connector.SCIMConnector",
						"java.lang.String:java.util.List:boolean", "arg0:arg1:arg2", "", "java.lang.Object"), 1156);
	}

	/**
	 * Reads SCIM resources page by page and converts each one to a map.
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {

		/**
		 * Requested page size; zero or less means one query without page parameters.
		 */
		private int pageSize;
		/**
		 * 1-based SCIM startIndex of the next page.
		 */
		private int startIdx;
		/**
		 * True once no further page should be requested.
		 */
		private boolean exhausted;
		private SCIMEndpoint<BaseResource> endpoint;
		/**
		 * Iterator over the current page; null means the next getIterator call fetches a page.
		 */
		private Iterator<BaseResource> it;

		/**
		 * Filtering through the framework is rejected; server-side filtering comes only from
		 * configuration.
		 */
		public PagingIterator(Filter filter) throws ConnectorException {
			if(filter != null){
				throw new ConnectorException("Filtering currently not supported.");
			}
			pageSize = getInt("pageSize", -1);
			startIdx = 1;
			// Built once, and rebuilt after a token refresh.
			endpoint = getEndpoint();
		}

		private Iterator<BaseResource> getIterator() throws ConnectorException {
			// Fetches only when no page is open and more pages remain; otherwise returns the open
			// page, or null when done.
			if(!exhausted && it == null) {
				Resources<BaseResource> resources = null;
				PageParameters pageParams = null;

				if (pageSize > 0) {
					pageParams = new PageParameters(startIdx, pageSize);
					log.debug(() -> {return  new StringBuilder().append("Setting startIndex: ").append(startIdx).append(" and page size: ").append(pageSize).toString();});
				}

				try {
					List<String> attributeList=getQuerySchemaAttributes();

					String filter = null;

					// get filter string from configuration
					if("account".equals(objectType)){

						// accountFilterString and groupFilterString are trimmed; blank or missing
						// means no filter.
						filter = (Util.isNotNullOrEmpty(config.getString("accountFilterString"))) ? config.getString("accountFilterString").trim() : null;

					}else{
						filter = (Util.isNotNullOrEmpty(config.getString("groupFilterString"))) ? config.getString("groupFilterString").trim() : null;
					}

					resources = (Resources<BaseResource>) queryResource(endpoint, filter , pageParams,attributeList.toArray(new String[attributeList.size()]));

					it = resources.iterator();
					// Without paging, one query returns everything.
					exhausted = true;
					if (pageSize > 0) {
						// Example: pageSize 100 with 250 total. After the first page startIdx is
						// 101 and 100 < 250; after the second it is 201 and 200 < 250; after the
						// third it is 301 and 300 ≥ 250 marks the end. The count assumes each page
						// was full.
						startIdx += pageSize;
						long total = resources.getTotalResults();
						long numRetrieved = startIdx-1;
						exhausted = (numRetrieved >= total);
					}
				} catch (InvalidResourceException e) {
					log.error(() -> {return  new StringBuilder().append("Invalid response or no resource received. ").append(e.getMessage()).toString();});
					throw new ConnectorException(new StringBuilder().append("Invalid response or no resource received. ").append(e.getMessage()).toString(), e);
				}
				catch (UnauthorizedException ue) {
					log.error(() -> {return  new StringBuilder().append("Exception while getIterator()").append(ue.getMessage()).toString();},ue);
					// Refreshes the token, rebuilds the endpoint with it and fetches again; it is
					// still null, so the page is requested anew.
					regenerateAccessToken(ue);

					//Re-generate endpoint with the new token
					endpoint = getEndpoint();
					//Now use the new endpoint
					it = getIterator();
				}
				catch (SCIMException e) {
					throw new ConnectorException(e);
				}
			}
			return it;
		}

		@Override
		public boolean hasNext() {
			// Drops a finished page so getIterator fetches the next one; page requests happen in
			// hasNext.
			if( (it != null) && !it.hasNext())
				it = null;

			Iterator<BaseResource> it = getIterator();
			if( (it != null) && it.hasNext())
				return true;
			else
				return false;
		}

		@Override
		public Map<String, Object> next() {
			// get next resource and do the mapping
			BaseResource resource = getIterator().next();
			log.debug( () -> {return logResource(resource);} );
			return objectToMap(resource);

		}

		@Override
		public void remove() {
			// Removal through the iterator is not supported.
			throw new UnsupportedOperationException("Remove not supported.");

		}

	}
}
