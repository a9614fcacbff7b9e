/*
 * Reads, searches, authenticates against and changes entries of an LDAP directory over JNDI. Each
 * connector API operation takes a new request number for its logs and opens its own bound context
 * with connect(). Reads and authenticate close that context before returning, iterateObjects hands
 * it to an LDAPIterator that closes it on close(), and provision holds it in ldapCtx for the
 * create, modify and delete steps. Searches run under each search DN from getSearchBases, filtered
 * by the schema's type filter and, when iterating, by the host's Filter converted by toLdapFilter.
 * Memberships are kept on the group entries' member attribute.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector for LDAP directories, through JNDI. Accounts and groups are the entries of the
 * schema's native object class below the configured search DNs, identified by their DN. An
 * account's "groups" are the DNs of the groups whose member attribute holds the account's DN.
 * The directory connectors extend it for their servers' differences.
 */
public class LDAPConnector extends AbstractConnector {

    private static Log _log = LogFactory.getLog(LDAPConnector.class);

    public static final String CONNECTOR_TYPE = "LDAP";

    /** The schema attribute that stands for the entry's distinguished name. */
    public static final String ATTR_DN = "dn";

    /** The account attribute that holds the DNs of the account's groups. */
    private static final String ATTR_GROUPS = "groups";
    private static final String ATTR_PASSWORD = "password";
    /**
     * Create and modify write the schema's "password" requests to this LDAP attribute; modify
     * always replaces it, whatever operation the request carries.
     */
    private static final String ATTR_USER_PASSWORD = "userPassword";
    private static final String ATTR_OBJECT_CLASS = "objectClass";
    /**
     * Member attribute of groups when groupMemberAttribute is not set; it also matches the
     * multi-valued attribute of the default group schema.
     */
    private static final String DEFAULT_GROUP_MEMBER_ATTR = "uniqueMember";
    /**
     * The value isPagingSupported looks for among the root DSE's supportedControl values before a
     * search is paged.
     */
    private static final String PAGED_RESULTS_OID = "1.2.840.113556.1.4.319";
    /**
     * Used when neither setPageSize nor the pageSize application attribute gives a positive
     * number.
     */
    private static final int DEFAULT_PAGE_SIZE = 500;

    /**
     * Static, so request numbers keep increasing across all connector instances; incrementAndGet
     * keeps two concurrent calls from taking the same number.
     */
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();

    /** Number of the host call running now, for the logs. */
    protected Integer _requestID;
    /** The kind of directory this connector talks to, for the logs. */
    protected String serverType;
    /** The context of the provision() call running now; null outside it. */
    protected DirContext ldapCtx;

    /**
     * Read by connect() on every call, so once disableConnectionPooling sets it false, every later
     * context asks JNDI for an unpooled connection.
     */
    private boolean _connectionPooling = true;
    /**
     * Zero until setPageSize gives a positive value; getPageSize then falls back to the
     * configuration.
     */
    private int _pageSize;

    public LDAPConnector(Application application) {
        super(application);
        // Taken from getConnectorType() so a subclass that overrides it gets its own name here;
        // the override runs during this constructor, before the subclass's own fields are set.
        serverType = getConnectorType();
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Connector API
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<Schema>();

        // Accounts are inetOrgPerson entries, identified by DN and displayed by cn.
        Schema account = new Schema(OBJECT_TYPE_ACCOUNT, "inetOrgPerson");
        account.setIdentityAttribute(ATTR_DN);
        account.setDisplayAttribute("cn");
        account.addAttributeDefinition(ATTR_DN, "string", "Distinguished name");
        account.addAttributeDefinition("cn", "string", "Common name");
        account.addAttributeDefinition("uid", "string", "User id");
        account.addAttributeDefinition("givenName", "string", "First name");
        account.addAttributeDefinition("sn", "string", "Last name");
        account.addAttributeDefinition("mail", "string", "Email address");
        account.addAttributeDefinition("telephoneNumber", "string", "Telephone number");
        account.addMultiValuedAttributeDefinition(ATTR_OBJECT_CLASS, "string", "Object classes of the entry");
        // Not stored on the account entry: buildObject fills it by searching for the groups whose
        // member attribute holds the account's DN, and create and modify turn requests on it into
        // changes of those groups.
        AttributeDefinition groups = new AttributeDefinition(ATTR_GROUPS, "string", "DNs of the groups the account belongs to");
        groups.setMultiValued(true);
        groups.setEntitlement(true);
        account.addAttributeDefinition(groups);
        schemas.add(account);

        // Groups are groupOfUniqueNames entries whose uniqueMember values are member DNs, which
        // matches the default groupMemberAttribute.
        Schema group = new Schema(OBJECT_TYPE_GROUP, "groupOfUniqueNames");
        group.setIdentityAttribute(ATTR_DN);
        group.setDisplayAttribute("cn");
        group.addAttributeDefinition(ATTR_DN, "string", "Distinguished name");
        group.addAttributeDefinition("cn", "string", "Common name");
        group.addAttributeDefinition("description", "string", "Description");
        group.addAttributeDefinition("owner", "string", "DN of the owner");
        group.addMultiValuedAttributeDefinition(DEFAULT_GROUP_MEMBER_ATTR, "string", "DNs of the members");
        schemas.add(group);

        return schemas;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        // The connection helpers read these: host, port, useSSL, authorizationType, user and
        // password in getConnectionSettings and connect. searchDN, iterateSearchFilter and
        // groupMemberSearchDN feed the search helpers, authSearchAttributes feeds authenticate,
        // and pageSize feeds getPageSize.
        config.add(new AttributeDefinition("host", "string", "Host of the LDAP server", true, "localhost"));
        config.add(new AttributeDefinition("port", "string", "Port of the LDAP server", true, "389"));
        config.add(new AttributeDefinition("useSSL", "boolean", "Connect with LDAPS", false, "false"));
        config.add(new AttributeDefinition("authorizationType", "string", "JNDI authentication mechanism", false, "simple"));
        config.add(new AttributeDefinition("user", "string", "DN to bind as", false, "cn=Directory Manager"));
        config.add(new AttributeDefinition("password", "secret", "Password of the bind DN"));
        config.add(new AttributeDefinition("searchDN", "string", "Base DN of the searches", true, "dc=example,dc=com"));
        config.add(new AttributeDefinition("iterateSearchFilter", "string", "Filter of the account search"));
        config.add(new AttributeDefinition("groupMemberAttribute", "string", "Group attribute holding the member DNs", false, DEFAULT_GROUP_MEMBER_ATTR));
        config.add(new AttributeDefinition("groupMemberSearchDN", "string", "Base DN of the search for an account's groups"));
        config.add(new AttributeDefinition("authSearchAttributes", "string", "Account attributes a login name is looked up in"));
        config.add(new AttributeDefinition("pageSize", "int", "Entries per page of a paged search", false, String.valueOf(DEFAULT_PAGE_SIZE)));
        return config;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.AUTHENTICATE);
        features.add(Application.Feature.PASSWORD);
        features.add(Application.Feature.PROVISIONING);
        features.add(Application.Feature.SEARCH);
        return features;
    }

    /**
     * Binds with the configured user and reads the account search DN, so a wrong host, bind or
     * base fails here.
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        nextRequestID();
        // A wrong host, port or bind already fails inside connect(), before the search DN is read.
        LdapContext ctx = connect();
        String baseDN = null;
        try {
            baseDN = getBaseDN(getSchema(OBJECT_TYPE_ACCOUNT));
            // Reading only objectClass of the base entry shows that it exists and is readable
            // without fetching the whole entry.
            ctx.getAttributes(getCompositeName(baseDN), new String[] { ATTR_OBJECT_CLASS });
        } catch (NameNotFoundException e) {
            throw new ConnectionFailedException("Search DN '" + baseDN + "' does not exist: " + e.getMessage(), e);
        } catch (NamingException e) {
            throw new ConnectionFailedException("Failed to read search DN '" + baseDN + "': " + e.getMessage(), e);
        } finally {
            // Runs in every case, including when getBaseDN throws inside the try.
            closeContext(ctx);
        }
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException {
        nextRequestID();
        // A null options map is replaced by an empty one, so Util.getString and the iterator
        // always get a map.
        if (options == null)
            options = new HashMap<String, Object>();
        Schema schema = getSchema(objectType);
        LdapContext ctx = connect();
        // The iterator takes ownership of ctx from here on: it is closed when the caller closes
        // the iterator, or below when init fails.
        LDAPIterator it = new LDAPIterator(schema, ctx, filter, options);
        try {
            // A partitionCtx option limits the iteration to that one DN, searched with the
            // schema's type filter, instead of the configured search DNs.
            it.init(Util.getString(options, "partitionCtx"));
        } catch (ConnectorException e) {
            it.close();
            throw e;
        } catch (RuntimeException e) {
            it.close();
            throw e;
        }
        return it;
    }

    /** The object of the type whose DN is the identity. */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException {
        nextRequestID();
        Schema schema = getSchema(objectType);
        LdapContext ctx = connect();
        try {
            // The identity is the DN; readObject searches that entry alone with the schema's
            // native object class as filter, so an entry of another class is reported as not
            // found.
            return readObject(ctx, schema, identity);
        } finally {
            closeContext(ctx);
        }
    }

    /**
     * Runs each request of the plan on one connection (ldapCtx) and sets its result on it.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        nextRequestID();
        // Kept in the field so create, modify, delete and updateMemberships share one connection;
        // the finally sets it back to null, so those steps work only during this call.
        ldapCtx = connect();
        try {
            // Requests run in plan order. A failing request records STATUS_FAILED on its own
            // result and the loop goes on with the next one, because each step catches its own
            // exceptions.
            for (AbstractRequest req : plan.getAllRequests()) {
                ObjectOperation op = req.getOp();
                ProvisioningResult result;
                if (op == ObjectOperation.Create)
                    result = create(req);
                else if (op == ObjectOperation.Delete)
                    result = delete(req);
                else if (op == ObjectOperation.Enable)
                    result = enableObject(req);
                else if (op == ObjectOperation.Disable)
                    result = disableObject(req);
                else if (op == null || op == ObjectOperation.Modify)
                    result = modify(req);
                else
                    result = failed(op + " is not supported by " + getConnectorType() + ".");
                req.setResult(result);
            }
        } finally {
            closeContext(ldapCtx);
            ldapCtx = null;
        }
        // Outcomes are reported only on each request's result; the plan as a whole gets none.
        return null;
    }

    /**
     * Finds the one account whose authentication search attributes hold the user name, then
     * binds as it with the password.
     */
    @Override
    public ResourceObject authenticate(String username, String password)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        nextRequestID();
        // An empty password would make a simple bind anonymous, which the server accepts.
        if (Util.isNullOrEmpty(username) || Util.isNullOrEmpty(password))
            throw new AuthenticationFailedException("User name and password are required.");
        Schema schema = getSchema(OBJECT_TYPE_ACCOUNT);
        // Builds an OR over the authentication attributes with the name escaped, so characters
        // such as '*' or ')' match literally. With attributes cn and uid, the name j* gives
        // (|(cn=j\2a)(uid=j\2a)).
        StringBuilder or = new StringBuilder("(|");
        for (String attr : getAuthSearchAttrs())
            or.append("(").append(attr).append("=").append(escapeFilterValue(username)).append(")");
        or.append(")");
        LdapContext ctx = connect();
        try {
            List<SearchResult> found = new ArrayList<SearchResult>();
            SearchControls ctls = getSearchControls(OBJECT_TYPE_ACCOUNT, null);
            // Hits from every search base are collected before deciding, so uniqueness is checked
            // over all configured bases; each base's type filter is ANDed with the name test.
            for (String[] base : getSearchBases(schema)) {
                String filter = "(&" + base[1] + or + ")";
                NamingEnumeration<SearchResult> results = null;
                try {
                    results = ctx.search(getCompositeName(base[0]), filter, ctls);
                    while (hasMore(results))
                        found.add(results.next());
                } finally {
                    closeEnumeration(results);
                }
            }
            // No hit is reported as not found; more than one hit refuses the login instead of
            // picking one of the entries.
            if (found.isEmpty())
                throw new ObjectNotFoundException("No account found for '" + username + "'.");
            if (found.size() > 1)
                throw new AuthenticationFailedException("More than one account found for '" + username + "'.");
            SearchResult entry = found.get(0);
            String dn = entry.getNameInNamespace();
            try {
                // The password is checked by a second bind as the found DN, and that context is
                // closed at once. Only an AuthenticationException from it counts as a wrong
                // password.
                closeContext(new InitialLdapContext(getConnectionSettings(dn, password), null));
            } catch (AuthenticationException e) {
                throw new AuthenticationFailedException("Authentication failed for '" + username + "': " + e.getMessage(), e);
            }
            // The returned object is built on the connector's own context from the search result's
            // attributes, not through the user's bind.
            return buildObject(ctx, entry.getAttributes(), schema, dn);
        } catch (NamingException e) {
            throw new ConnectorException("Failed to authenticate '" + username + "': " + e.getMessage(), e);
        } finally {
            closeContext(ctx);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Provisioning steps
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Adds the entry named by the request's native identity. The attribute requests become its
     * attributes ("password" as userPassword), objectClass defaults to the schema's native
     * type, and the group requests add the new entry to those groups.
     */
    protected ProvisioningResult create(AbstractRequest req) {
        ProvisioningResult result = new ProvisioningResult();
        String dn = req.getNativeIdentity();
        try {
            // A request whose type has no schema fails here and is recorded on the result, like
            // any other failure below.
            Schema schema = requireSchema(req);
            if (Util.isNullOrEmpty(dn))
                throw new InvalidRequestException("No DN given for the new object.");
            // Attribute IDs are case-insensitive, so requests for "CN" and "cn" land on the same
            // attribute, as they do in LDAP.
            BasicAttributes attrs = new BasicAttributes(true);
            List<AttributeRequest> groupRequests = new ArrayList<AttributeRequest>();
            // dn requests are skipped because the DN comes from the native identity; the account's
            // group requests are set aside until the entry exists.
            for (AttributeRequest attrReq : safe(req.getAttributeRequests())) {
                String name = attrReq.getName();
                if (name == null || ATTR_DN.equalsIgnoreCase(name))
                    continue;
                if (isGroupAttribute(schema, name)) {
                    groupRequests.add(attrReq);
                    continue;
                }
                // Null and empty-string values are dropped, so a request left with no values adds
                // nothing.
                Collection<Object> values = toValues(attrReq.getValue());
                if (values.isEmpty())
                    continue;
                name = ATTR_PASSWORD.equals(name) ? ATTR_USER_PASSWORD : getEffectiveAttribute(schema, name);
                // Requests that map to the same LDAP attribute merge: two mail requests with a@x
                // and b@x give one mail attribute holding both values.
                Attribute attr = attrs.get(name);
                if (attr == null)
                    attrs.put(getBasicAttribute(name, values));
                else
                    for (Object value : values)
                        attr.add(value);
            }
            // An explicit objectClass request wins; otherwise the entry gets the schema's native
            // type, such as inetOrgPerson.
            if (attrs.get(ATTR_OBJECT_CLASS) == null && schema.getNativeObjectType() != null)
                attrs.put(getBasicAttribute(ATTR_OBJECT_CLASS, schema.getNativeObjectType()));
            // The entry must hold the values of its DN's first component.
            LdapName name = new LdapName(dn);
            // LdapName indexes from the right, so size()-1 is the leftmost RDN. For
            // cn=Ann,ou=People,dc=example,dc=com this yields cn=Ann, which is added only when no
            // cn request was given.
            NamingEnumeration<? extends Attribute> rdnAttrs = name.getRdn(name.size() - 1).toAttributes().getAll();
            while (rdnAttrs.hasMore()) {
                Attribute rdnAttr = rdnAttrs.next();
                if (attrs.get(rdnAttr.getID()) == null)
                    attrs.put(rdnAttr);
            }
            // createSubcontext returns a context on the new entry; it is closed at once because
            // only the entry itself is needed.
            closeContext(ldapCtx.createSubcontext(getCompositeName(dn), attrs));
            // Memberships are updated after the add, so the member values refer to an entry that
            // already exists.
            for (AttributeRequest groupReq : groupRequests)
                updateMemberships(dn, groupReq);
            // The entry is read back through the schema, so the result carries the values the
            // server stored, including the groups.
            result.setObject(readObject((LdapContext) ldapCtx, schema, dn));
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } catch (NameAlreadyBoundException e) {
            fail(result, "Object '" + dn + "' already exists: " + e.getMessage(), e);
        } catch (Exception e) {
            fail(result, "Failed to create '" + dn + "': " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Changes the entry: Set replaces an attribute's values, Add and Remove add and remove
     * them; "password" replaces userPassword; the group attribute changes the entry's
     * memberships; a Set of "dn" moves or renames the entry, last.
     */
    protected ProvisioningResult modify(AbstractRequest req) {
        ProvisioningResult result = new ProvisioningResult();
        String dn = req.getNativeIdentity();
        try {
            Schema schema = requireSchema(req);
            if (Util.isNullOrEmpty(dn))
                throw new InvalidRequestException("No DN given for the object to modify.");
            List<ModificationItem> mods = new ArrayList<ModificationItem>();
            List<AttributeRequest> groupRequests = new ArrayList<AttributeRequest>();
            String newDN = null;
            for (AttributeRequest attrReq : safe(req.getAttributeRequests())) {
                String name = attrReq.getName();
                if (name == null)
                    continue;
                // A dn request is only remembered here. The rename runs after all other changes,
                // which are all addressed by the old DN.
                if (ATTR_DN.equalsIgnoreCase(name)) {
                    newDN = Util.otos(attrReq.getValue());
                    continue;
                }
                if (isGroupAttribute(schema, name)) {
                    groupRequests.add(attrReq);
                    continue;
                }
                Operation op = attrReq.getOperation();
                // Password requests always replace userPassword. For other attributes, Add adds
                // values, Remove and Revoke remove them, and Set or any other operation replaces
                // them.
                int modOp = DirContext.REPLACE_ATTRIBUTE;
                if (ATTR_PASSWORD.equals(name))
                    name = ATTR_USER_PASSWORD;
                else {
                    name = getEffectiveAttribute(schema, name);
                    if (op == Operation.Add)
                        modOp = DirContext.ADD_ATTRIBUTE;
                    else if (op == Operation.Remove || op == Operation.Revoke)
                        modOp = DirContext.REMOVE_ATTRIBUTE;
                }
                // A null or empty value gives an attribute with no values, which JNDI applies to
                // the whole attribute: a replace clears it and a remove deletes it.
                mods.add(new ModificationItem(modOp, getBasicAttribute(name, attrReq.getValue())));
            }
            // All attribute changes go in one modifyAttributes call. The call is skipped when only
            // group or dn requests were given.
            if (!mods.isEmpty())
                ldapCtx.modifyAttributes(getCompositeName(dn), mods.toArray(new ModificationItem[mods.size()]));
            for (AttributeRequest groupReq : groupRequests)
                updateMemberships(dn, groupReq);
            // LdapName equality ignores case, so a dn request of CN=Ann,DC=x for cn=ann,dc=x is
            // not a rename.
            if (Util.isNotNullOrEmpty(newDN) && !new LdapName(newDN).equals(new LdapName(dn)))
                ldapCtx.rename(getCompositeName(dn), getCompositeName(newDN));
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } catch (NameNotFoundException e) {
            fail(result, "Object '" + dn + "' not found: " + e.getMessage(), e);
        } catch (Exception e) {
            fail(result, "Failed to modify '" + dn + "': " + e.getMessage(), e);
        }
        return result;
    }

    protected ProvisioningResult delete(AbstractRequest req) {
        ProvisioningResult result = new ProvisioningResult();
        String dn = req.getNativeIdentity();
        try {
            if (Util.isNullOrEmpty(dn))
                throw new InvalidRequestException("No DN given for the object to delete.");
            // No schema is looked up: any object type is deleted by its DN alone, and group
            // entries listing the DN are not changed here.
            ldapCtx.destroySubcontext(getCompositeName(dn));
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } catch (NameNotFoundException e) {
            fail(result, "Object '" + dn + "' not found: " + e.getMessage(), e);
        } catch (Exception e) {
            fail(result, "Failed to delete '" + dn + "': " + e.getMessage(), e);
        }
        return result;
    }

    /** A plain directory has no account state; the directories that have one override this. */
    protected ProvisioningResult enableObject(AbstractRequest req) {
        return failed("Enable is not supported by " + getConnectorType() + ".");
    }

    /** A plain directory has no account state; the directories that have one override this. */
    protected ProvisioningResult disableObject(AbstractRequest req) {
        return failed("Disable is not supported by " + getConnectorType() + ".");
    }

    /** The application's schema of the object type; account when the type is null. */
    protected Schema getSchema(AbstractRequest req, String type) {
        Application app = getApplication();
        // The request argument is not used here; only the type picks the schema.
        return (app != null) ? app.getSchema(type != null ? type : OBJECT_TYPE_ACCOUNT) : null;
    }

    /**
     * Puts one request per entitlement value into the map, keyed by the value; a request with
     * no value goes in under "".
     */
    protected void insertGroupEntitlements(Hashtable<String, AttributeRequest> entitlements, AttributeRequest req,
                                           String attrName, Object attrVal) {
        // Keys deduplicate: [cn=A, cn=B, cn=A] gives two entries, keyed cn=A and cn=B, and the
        // later cn=A request replaces the earlier one. Nulls never reach the key, because toValues
        // drops them.
        Collection<Object> values = toValues(attrVal);
        if (values.isEmpty())
            entitlements.put("", new AttributeRequest(attrName, req.getOperation(), null));
        for (Object value : values)
            entitlements.put(Util.otos(value), new AttributeRequest(attrName, req.getOperation(), value));
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Objects and searches
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * The object of the schema built from the entry's attributes: each schema attribute the
     * entry has (dn is the identity), a list when multi-valued, binary values in Base64. An
     * account schema with "groups" gets the DNs of its groups when the entry does not carry them.
     */
    protected ResourceObject buildObject(LdapContext context, Attributes attrs, Schema schema, String identity)
        throws ConnectorException {
        ResourceObject obj = new ResourceObject();
        obj.setObjectType(schema.getObjectType());
        obj.setIdentity(identity);
        branobex.object.Attributes<String, Object> values = new branobex.object.Attributes<String, Object>();
        try {
            for (AttributeDefinition def : schema.getAttributes()) {
                // The LDAP name is the definition's internal name when it has one, while the
                // object is keyed by the schema name.
                String name = def.getInternalOrName();
                if (ATTR_DN.equalsIgnoreCase(name)) {
                    values.put(def.getName(), identity);
                    continue;
                }
                Attribute attr = (attrs != null) ? attrs.get(name) : null;
                // An absent or valueless attribute leaves its key out of the object rather than
                // putting null there.
                if (attr == null || attr.size() == 0)
                    continue;
                List<Object> list = new ArrayList<Object>();
                NamingEnumeration<?> vals = attr.getAll();
                try {
                    while (vals.hasMore()) {
                        Object value = vals.next();
                        // Binary values arrive from JNDI as byte[] and become Base64 text; the two
                        // bytes 1 and 2 become "AQI=".
                        list.add(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value);
                    }
                } finally {
                    closeEnumeration(vals);
                }
                // A single-valued definition keeps only the first value the server returned.
                values.put(def.getName(), def.isMultiValued() ? list : list.get(0));
            }
            // The group search runs only when the entry's own attributes gave no groups. Each such
            // account read costs one more subtree search per group search DN.
            if (isAccount(schema) && schema.getAttributeDefinition(ATTR_GROUPS) != null && values.get(ATTR_GROUPS) == null) {
                List<String> groups = getGroupMemberships(context, identity);
                // An account in no groups gets no groups key, not an empty list.
                if (!groups.isEmpty())
                    values.put(ATTR_GROUPS, groups);
            }
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read '" + identity + "': " + e.getMessage(), e);
        }
        obj.setAttributes(values);
        // A list display value shows its first element. With no display attribute or value, the DN
        // is used as the display name.
        Object display = (schema.getDisplayAttribute() != null) ? values.get(schema.getDisplayAttribute()) : null;
        if (display instanceof List)
            display = ((List<?>) display).isEmpty() ? null : ((List<?>) display).get(0);
        obj.setDisplayName(display != null ? Util.otos(display) : identity);
        return obj;
    }

    /** The DN the schema's objects are searched under: the schema's searchDN, else the application's. */
    protected String getBaseDN(Schema schema) throws ConnectorException {
        return Util.otos(getSchemaConfig(schema, "searchDN", true));
    }

    /**
     * The DNs the groups of an account are searched under: groupMemberSearchDN, else the group
     * schema's search DN. A null DN searches from the root.
     */
    protected String[] getGroupMembershipSearchDn() throws ConnectorException {
        List<String> dns = getListAttribute("groupMemberSearchDN");
        if (!Util.isEmpty(dns))
            return dns.toArray(new String[dns.size()]);
        Schema groupSchema = getSchema(OBJECT_TYPE_GROUP, false);
        // The fallback always gives exactly one DN: the group schema's search DN, or without a
        // group schema the application's searchDN. getCompositeName turns null into the root.
        return new String[] { (groupSchema != null) ? getBaseDN(groupSchema) : getStringAttribute("searchDN") };
    }

    protected String buildDefaultFilterString(String nativeType) throws ConnectorException, GeneralException {
        // inetOrgPerson gives (objectClass=inetOrgPerson); an empty or missing native type gives
        // (objectClass=*), which matches every entry.
        return "(" + ATTR_OBJECT_CLASS + "=" + (Util.isNullOrEmpty(nativeType) ? "*" : nativeType) + ")";
    }

    /** True when the native type is the account schema's. */
    protected boolean isUserType(String nativeType) {
        Application app = getApplication();
        Schema account = (app != null) ? app.getSchema(OBJECT_TYPE_ACCOUNT) : null;
        // Compared ignoring case, as LDAP object class names are.
        return account != null && nativeType != null && nativeType.equalsIgnoreCase(account.getNativeObjectType());
    }

    /**
     * The account attributes authenticate looks the user name up in: authSearchAttributes,
     * else the account's display attribute and uid.
     */
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        List<String> attrs = getListAttribute("authSearchAttributes");
        List<String> result = new ArrayList<String>();
        if (!Util.isEmpty(attrs)) {
            result.addAll(attrs);
        } else {
            Schema account = getSchema(OBJECT_TYPE_ACCOUNT);
            if (account.getDisplayAttribute() != null)
                result.add(getEffectiveAttribute(account, account.getDisplayAttribute()));
            // uid is added unless the display attribute already maps to it, so it is not searched
            // twice.
            if (!result.contains("uid"))
                result.add("uid");
        }
        return result;
    }

    /**
     * Controls of a search for the object type: the schema's searchScope (subtree by default)
     * and, as the attributes to return, the options' attributeNames or the schema's attributes.
     */
    @SuppressWarnings("unchecked")
    public SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        // The false flag lets a missing schema pass as null. Without a schema or attributeNames no
        // returning attributes are set, and JNDI then asks for all user attributes.
        Schema schema = getSchema(objectType, false);
        SearchControls ctls = new SearchControls();
        // OBJECT or base and ONELEVEL or one are recognised, ignoring case; anything else,
        // including an unset scope, means subtree.
        ctls.setSearchScope(toScope(Util.otos(getSchemaConfig(schema, "searchScope", true))));
        List<String> names = (options != null) ? (List<String>) options.get("attributeNames") : null;
        if (names == null && schema != null)
            names = schema.getAttributeInternalOrNames();
        if (names != null) {
            List<String> returning = new ArrayList<String>();
            for (String name : names) {
                // dn is left out of the returned attributes because it is not stored on the entry:
                // the DN comes from the search result's name.
                if (name != null && !ATTR_DN.equalsIgnoreCase(name))
                    returning.add(name);
            }
            ctls.setReturningAttributes(returning.toArray(new String[returning.size()]));
        }
        return ctls;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Connection and JNDI helpers
    //
    ////////////////////////////////////////////////////////////////////////

    /** A new context bound as the configured user; the caller closes it. */
    public LdapContext connect() throws ConnectorException {
        String user = getStringAttribute("user");
        Hashtable<String, String> env = getConnectionSettings(user, getEncryptedAttribute("password"));
        // This is the Sun LDAP provider's pooling property, given as the string "true" or "false"
        // from the flag.
        env.put("com.sun.jndi.ldap.connect.pool", String.valueOf(_connectionPooling));
        try {
            return new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            throw new ConnectionFailedException("Failed to bind as '" + user + "' to " + env.get(Context.PROVIDER_URL)
                    + ": " + e.getMessage(), e);
        } catch (NamingException e) {
            throw new ConnectionFailedException("Failed to connect to " + env.get(Context.PROVIDER_URL) + ": " + e.getMessage(), e);
        }
    }

    /** The JNDI environment that binds as the user with the password (anonymous without a user). */
    public Hashtable<String, String> getConnectionSettings(String user, String password) throws ConnectorException {
        String host = getStringAttribute("host");
        if (Util.isNullOrEmpty(host))
            throw new InvalidConfigurationException("Required attribute 'host' is not set.");
        boolean useSSL = getBooleanAttribute("useSSL");
        String port = getStringAttribute("port");
        if (Util.isNullOrEmpty(port))
            port = useSSL ? "636" : "389";
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + host + ":" + port);
        if (useSSL)
            env.put("java.naming.ldap.factory.socket", LDAPCustomSSLSocketFactory.class.getName());
        if (Util.isNotNullOrEmpty(user)) {
            String authType = getStringAttribute("authorizationType");
            env.put(Context.SECURITY_AUTHENTICATION, Util.isNullOrEmpty(authType) ? "simple" : authType);
            env.put(Context.SECURITY_PRINCIPAL, user);
            // With a user but a null password, no credentials are put in the environment.
            if (password != null)
                env.put(Context.SECURITY_CREDENTIALS, password);
        } else {
            // Without a user the bind is anonymous; authenticate always passes a found DN, so it
            // never takes this branch.
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return env;
    }

    /** Contexts made after this call use connections of their own. */
    protected void disableConnectionPooling() {
        _connectionPooling = false;
    }

    public void closeContext(Context ctx) {
        if (ctx != null) {
            // Close failures are only logged, so cleanup in a finally block does not replace an
            // exception that is already on its way out.
            try {
                ctx.close();
            } catch (NamingException e) {
                _log.warn(_requestID + " Failed to close context: " + e.getMessage());
            }
        }
    }

    public void closeEnumeration(NamingEnumeration<?> e) {
        if (e != null) {
            try {
                e.close();
            } catch (NamingException ex) {
                _log.warn(_requestID + " Failed to close enumeration: " + ex.getMessage());
            }
        }
    }

    /** Whether the enumeration has more; a referral the server returns ends it. */
    public boolean hasMore(NamingEnumeration<?> e) throws NamingException {
        try {
            return e != null && e.hasMore();
        } catch (PartialResultException ex) {
            _log.debug(_requestID + " Referral ignored: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The DN as one component of a composite name, so JNDI reads no '/' in it as a separator;
     * an empty or null DN gives the empty name, the root.
     */
    public CompositeName getCompositeName(String dn) throws InvalidNameException {
        CompositeName name = new CompositeName();
        // A DN such as cn=a/b,dc=x stays one component, where a String name would be split in two
        // at the '/'.
        if (Util.isNotNullOrEmpty(dn))
            name.add(dn);
        return name;
    }

    /** An attribute with the value, or with each value of a collection. */
    public BasicAttribute getBasicAttribute(String name, Object value) {
        BasicAttribute attr = new BasicAttribute(name);
        // Nulls and empty strings are dropped, so a null value gives an attribute with no values.
        for (Object v : toValues(value))
            attr.add(v);
        return attr;
    }

    /** Whether the named attribute holds the value, ignoring case. */
    public boolean containsVal(Attributes attrs, String attrName, String value) throws NamingException {
        Attribute attr = (attrs != null) ? attrs.get(attrName) : null;
        if (attr != null) {
            NamingEnumeration<?> vals = attr.getAll();
            try {
                while (vals.hasMore()) {
                    Object v = vals.next();
                    // The check stops at the first match; the finally block closes the enumeration
                    // on that early return as well.
                    if (v != null && v.toString().equalsIgnoreCase(value))
                        return true;
                }
            } finally {
                closeEnumeration(vals);
            }
        }
        return false;
    }

    /** The value of the DN's component at the position, counted from 1 at the left. */
    public String getDNComponentValue(String dn, int position) throws InvalidNameException {
        LdapName name = new LdapName(dn);
        // LdapName counts from the right starting at 0, hence size()-position. For
        // cn=Ann,ou=People,dc=x, position 1 gives Ann and position 2 gives People; position 0, or
        // one beyond the number of components, is out of range.
        return Util.otos(name.getRdn(name.size() - position).getValue());
    }

    public Integer get_requestID() {
        return _requestID;
    }

    /** Entries per page of a paged search: the one set, else pageSize, else 500. */
    public int getPageSize() {
        if (_pageSize > 0)
            return _pageSize;
        int size = getIntAttribute("pageSize");
        // A non-positive or unset pageSize attribute also falls back to 500.
        return (size > 0) ? size : DEFAULT_PAGE_SIZE;
    }

    public void setPageSize(int pageSize) {
        _pageSize = pageSize;
    }

    /** Whether the server lists the simple paged results control in its root DSE. */
    public boolean isPagingSupported(LdapContext ctx) {
        try {
            // The empty name addresses the root DSE, and only supportedControl is requested from
            // it.
            Attributes rootDSE = ctx.getAttributes("", new String[] { "supportedControl" });
            return containsVal(rootDSE, "supportedControl", PAGED_RESULTS_OID);
        } catch (NamingException e) {
            // An unreadable root DSE means searching without paging rather than failing the
            // search.
            _log.warn(_requestID + " Cannot read the supported controls, searching without paging: " + e.getMessage());
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Private
    //
    ////////////////////////////////////////////////////////////////////////

    protected void nextRequestID() {
        // Each connector API operation starts by taking a new number, which its log lines then
        // carry.
        _requestID = REQUEST_IDS.incrementAndGet();
    }

    private Schema requireSchema(AbstractRequest req) throws SchemaNotDefinedException {
        // A request type of null means the account schema, as set by getSchema(req, type).
        Schema schema = getSchema(req, req.getType());
        if (schema == null)
            throw new SchemaNotDefinedException("Schema for object type '" + req.getType() + "' is not defined.");
        return schema;
    }

    /**
     * Used for requests refused before any directory call; unlike fail, nothing is logged.
     */
    private ProvisioningResult failed(String message) {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        result.addError(message);
        return result;
    }

    /**
     * The exception goes only to the log; the result keeps just the message text.
     */
    private void fail(ProvisioningResult result, String message, Exception e) {
        _log.error(_requestID + " " + message, e);
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        result.addError(message);
    }

    private static <T> List<T> safe(List<T> list) {
        // Lets the loops run over a null list as if it were an empty one.
        return (list != null) ? list : new ArrayList<T>();
    }

    /** The non-null values: each of a collection, or the one value; empty strings left out. */
    private static Collection<Object> toValues(Object value) {
        List<Object> values = new ArrayList<Object>();
        // Only one level is unpacked: ["a", "", null, "b"] gives [a, b], while a collection inside
        // the collection stays a single value.
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (v != null && !"".equals(v))
                    values.add(v);
            }
        } else if (value != null && !"".equals(value)) {
            values.add(value);
        }
        return values;
    }

    private boolean isGroupAttribute(Schema schema, String name) {
        // Only the account schema's "groups" attribute means membership; on a group schema the
        // attributes are written as they are.
        return isAccount(schema) && ATTR_GROUPS.equals(name);
    }

    private String getGroupMemberAttribute() {
        String attr = getStringAttribute("groupMemberAttribute");
        return Util.isNullOrEmpty(attr) ? DEFAULT_GROUP_MEMBER_ATTR : attr;
    }

    /** The object of the schema read from the entry with the DN. */
    private ResourceObject readObject(LdapContext ctx, Schema schema, String dn) throws ConnectorException {
        // An empty DN is refused before searching, because the empty name would address the root
        // DSE.
        if (Util.isNullOrEmpty(dn))
            throw new ObjectNotFoundException("No identity given.");
        NamingEnumeration<SearchResult> results = null;
        try {
            SearchControls ctls = getSearchControls(schema.getObjectType(), null);
            // Object scope reads only the entry at the DN; the objectClass filter makes an entry
            // of another class look missing.
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            results = ctx.search(getCompositeName(dn), "(" + ATTR_OBJECT_CLASS + "="
                    + (schema.getNativeObjectType() != null ? schema.getNativeObjectType() : "*") + ")", ctls);
            if (!hasMore(results))
                throw new ObjectNotFoundException("No " + schema.getObjectType() + " '" + dn + "' found.");
            SearchResult entry = results.next();
            // The identity is taken from the server's name for the entry, which can differ in case
            // or spacing from the DN given.
            return buildObject(ctx, entry.getAttributes(), schema, entry.getNameInNamespace());
        } catch (NameNotFoundException | InvalidNameException e) {
            throw new ObjectNotFoundException("No " + schema.getObjectType() + " '" + dn + "' found: " + e.getMessage(), e);
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read '" + dn + "': " + e.getMessage(), e);
        } finally {
            closeEnumeration(results);
        }
    }

    /** The DNs of the groups whose member attribute holds the DN. */
    private List<String> getGroupMemberships(LdapContext ctx, String dn) throws ConnectorException, NamingException {
        List<String> groups = new ArrayList<String>();
        Schema groupSchema = getSchema(OBJECT_TYPE_GROUP, false);
        // The DN is escaped so it matches literally. For the default group schema this gives
        // (&(objectClass=groupOfUniqueNames)(uniqueMember=cn=Ann,ou=People,dc=x)).
        String filter = "(" + getGroupMemberAttribute() + "=" + escapeFilterValue(dn) + ")";
        if (groupSchema != null && groupSchema.getNativeObjectType() != null)
            filter = "(&(" + ATTR_OBJECT_CLASS + "=" + groupSchema.getNativeObjectType() + ")" + filter + ")";
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // "1.1" asks for no attributes, since only the group names are used.
        ctls.setReturningAttributes(new String[] { "1.1" });
        for (String base : getGroupMembershipSearchDn()) {
            NamingEnumeration<SearchResult> results = null;
            try {
                results = ctx.search(getCompositeName(base), filter, ctls);
                while (hasMore(results)) {
                    String group = results.next().getNameInNamespace();
                    // A group found under two search DNs is listed once, compared as exact
                    // strings; the list keeps the order in which groups were found.
                    if (!groups.contains(group))
                        groups.add(group);
                }
            } finally {
                closeEnumeration(results);
            }
        }
        return groups;
    }

    /**
     * Adds the DN to the groups of an Add or Set request and removes it from those of a Remove;
     * a Set also removes it from the groups not listed. A DN that is already a member, or no
     * longer one, is left as it is.
     */
    private void updateMemberships(String dn, AttributeRequest groupReq) throws ConnectorException, NamingException {
        Hashtable<String, AttributeRequest> byGroup = new Hashtable<String, AttributeRequest>();
        insertGroupEntitlements(byGroup, groupReq, groupReq.getName(), groupReq.getValue());
        // A request without values was put in under "" and is dropped here. With no groups left,
        // Add and Remove change nothing, while Set removes every current membership.
        byGroup.remove("");
        Operation op = groupReq.getOperation();
        Set<String> add = new LinkedHashSet<String>();
        Set<String> remove = new LinkedHashSet<String>();
        if (op == Operation.Remove || op == Operation.Revoke) {
            remove.addAll(byGroup.keySet());
        } else {
            add.addAll(byGroup.keySet());
            // Set compares DNs as LdapNames, so CN=G1,DC=x keeps a membership in cn=g1,dc=x. With
            // current {G1, G2} and Set [G1, G3], G2 is removed and G1 and G3 are added; the add to
            // G1 then hits AttributeInUseException, which is only logged.
            if (op == Operation.Set) {
                for (String current : getGroupMemberships((LdapContext) ldapCtx, dn)) {
                    boolean keep = false;
                    for (String group : add)
                        keep |= new LdapName(group).equals(new LdapName(current));
                    if (!keep)
                        remove.add(current);
                }
            }
        }
        String memberAttr = getGroupMemberAttribute();
        // Each group gets its own modify. A failure other than the two tolerated ones stops the
        // loops and fails the request, with earlier group changes already applied.
        for (String group : remove) {
            try {
                ldapCtx.modifyAttributes(getCompositeName(group), new ModificationItem[] {
                    new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(memberAttr, dn)) });
            } catch (NoSuchAttributeException e) {
                _log.debug(_requestID + " '" + dn + "' is not a member of '" + group + "'.");
            }
        }
        for (String group : add) {
            try {
                ldapCtx.modifyAttributes(getCompositeName(group), new ModificationItem[] {
                    new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(memberAttr, dn)) });
            } catch (AttributeInUseException e) {
                _log.debug(_requestID + " '" + dn + "' is already a member of '" + group + "'.");
            }
        }
    }

    /**
     * Each search DN of the schema with its filter: the entries of the list named
     * "&lt;type&gt;.searchDNs", "&lt;type&gt;searchDNs" or (accounts) "searchDNs", each a DN or a
     * map with searchDN and iterateSearchFilter; else the schema's base DN with its filter.
     */
    @SuppressWarnings("unchecked")
    private List<String[]> getSearchBases(Schema schema) throws ConnectorException {
        String type = schema.getObjectType();
        // Three list names are tried in order and the first non-empty one wins; for type group
        // these are group.searchDNs, then groupsearchDNs. The bare searchDNs list is used only for
        // accounts.
        List<Object> searchDNs = getListAttribute(type + ".searchDNs");
        if (Util.isEmpty(searchDNs))
            searchDNs = getListAttribute(type + "searchDNs");
        if (Util.isEmpty(searchDNs) && isAccount(schema))
            searchDNs = getListAttribute("searchDNs");
        String typeFilter = getTypeFilter(schema);
        List<String[]> bases = new ArrayList<String[]>();
        if (!Util.isEmpty(searchDNs)) {
            for (Object entry : searchDNs) {
                if (entry instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) entry;
                    String filter = Util.otos(m.get("iterateSearchFilter"));
                    // A map entry without iterateSearchFilter uses the schema's type filter; a
                    // given filter without outer parentheses is wrapped.
                    bases.add(new String[] { Util.otos(m.get("searchDN")),
                                             Util.isNullOrEmpty(filter) ? typeFilter : wrap(filter) });
                } else if (entry != null) {
                    bases.add(new String[] { Util.otos(entry), typeFilter });
                }
            }
        } else {
            bases.add(new String[] { getBaseDN(schema), typeFilter });
        }
        // A search DN left null, from a map without searchDN or an unset base, becomes "", the
        // root.
        for (String[] base : bases) {
            if (base[0] == null)
                base[0] = "";
        }
        return bases;
    }

    /** The schema's iterateSearchFilter (the application's too for accounts), else its default filter. */
    private String getTypeFilter(Schema schema) throws ConnectorException {
        String filter = Util.otos(getSchemaConfig(schema, "iterateSearchFilter", isAccount(schema)));
        if (Util.isNotNullOrEmpty(filter))
            return wrap(filter);
        try {
            // A GeneralException from the overridable default builder is rewrapped, because
            // callers declare only ConnectorException.
            return buildDefaultFilterString(schema.getNativeObjectType());
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
    }

    private static String wrap(String filter) {
        // " uid=a " becomes (uid=a), and (uid=a) is kept as it is.
        filter = filter.trim();
        return filter.startsWith("(") ? filter : "(" + filter + ")";
    }

    private static int toScope(String scope) {
        if ("OBJECT".equalsIgnoreCase(scope) || "base".equalsIgnoreCase(scope))
            return SearchControls.OBJECT_SCOPE;
        if ("ONELEVEL".equalsIgnoreCase(scope) || "one".equalsIgnoreCase(scope))
            return SearchControls.ONELEVEL_SCOPE;
        return SearchControls.SUBTREE_SCOPE;
    }

    /** The value with the characters an LDAP filter gives meaning to escaped (RFC 4515). */
    private static String escapeFilterValue(Object value) {
        String s = Util.otos(value);
        StringBuilder sb = new StringBuilder();
        // A null value gives "". The text a*(b) becomes a\2a\28b\29, each special character
        // replaced by a backslash and its two hex digits.
        for (char c : (s == null ? "" : s).toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The host's filter as an LDAP filter over the schema's attribute names. */
    protected String toLdapFilter(Filter filter, Schema schema) throws ConnectorException {
        if (filter instanceof Filter.CompositeFilter) {
            Filter.CompositeFilter composite = (Filter.CompositeFilter) filter;
            StringBuilder sb = new StringBuilder("(");
            Filter.BooleanOperation op = composite.getOperation();
            // Any operation other than OR or NOT gives AND. NOT wraps all its children, so NOT
            // over a=1 gives (!(a=1)).
            sb.append(op == Filter.BooleanOperation.OR ? "|" : op == Filter.BooleanOperation.NOT ? "!" : "&");
            for (Filter child : safe(composite.getChildren()))
                sb.append(toLdapFilter(child, schema));
            return sb.append(")").toString();
        }
        // Anything that is not composite is treated as a leaf.
        Filter.LeafFilter leaf = (Filter.LeafFilter) filter;
        String attr = getEffectiveAttribute(schema, leaf.getProperty());
        Object value = leaf.getValue();
        String v = escapeFilterValue(value);
        switch (leaf.getOperation()) {
            case EQ: return "(" + attr + "=" + v + ")";
            case NE: return "(!(" + attr + "=" + v + "))";
            // LDAP filters have only <= and >=, so strict comparisons exclude equality: age LT 5
            // gives (&(age<=5)(!(age=5))).
            case LT: return "(&(" + attr + "<=" + v + ")(!(" + attr + "=" + v + ")))";
            case GT: return "(&(" + attr + ">=" + v + ")(!(" + attr + "=" + v + ")))";
            case LE: return "(" + attr + "<=" + v + ")";
            case GE: return "(" + attr + ">=" + v + ")";
            case ISNULL:
            // Null and empty both become the absence of any value for the attribute.
            case ISEMPTY: return "(!(" + attr + "=*))";
            case NOTNULL: return "(" + attr + "=*)";
            case LIKE: {
                Filter.MatchMode mode = (leaf.getMatchMode() != null) ? leaf.getMatchMode() : Filter.MatchMode.EXACT;
                // The value is escaped before MatchMode.toMatchString adds its '*' wildcards, so a
                // '*' in the value itself stays literal as \2a.
                return "(" + attr + "=" + mode.toMatchString(v, "*") + ")";
            }
            case IN:
            case CONTAINS_ALL: {
                StringBuilder sb = new StringBuilder(leaf.getOperation() == Filter.LogicalOperation.IN ? "(|" : "(&");
                // IN [a,b] on x gives (|(x=a)(x=b)) and CONTAINS_ALL gives the same terms under &;
                // an empty value list gives (|) or (&).
                for (Object item : toValues(value))
                    sb.append("(").append(attr).append("=").append(escapeFilterValue(item)).append(")");
                return sb.append(")").toString();
            }
            default:
                throw new ConnectorException("Filter operation " + leaf.getOperation() + " is not supported.");
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Iterators
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Iterates the objects of a schema over one container iterator per search DN, one
     * container after the other, on the context it was given; closing it closes that context.
     */
    public class LDAPIterator extends AbstractObjectIterator<ResourceObject> {

        protected LdapContext _ctx;
        protected Filter _filter;
        protected Map<String, Object> _options;
        /**
         * Containers not yet started; the top of the stack is read next.
         */
        protected Stack<ContainerIterator> _iterators = new Stack<ContainerIterator>();
        /**
         * The container being read; null before the first read, between containers and after
         * close.
         */
        protected ContainerIterator _currentIterator;

        public LDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> ops) {
            super(schema);
            _ctx = ctx;
            _filter = filter;
            _options = ops;
        }

        /**
         * Makes a container iterator for each search DN of the schema, or for the partition's
         * DN alone, each with its filter ANDed with the iterator's filter. None starts searching.
         */
        public void init(String partitionCtx) throws ConnectorException {
            List<String[]> bases = getSearchBases(_schema);
            if (partitionCtx != null) {
                // A partition replaces the configured bases entirely.
                String[] partition = new String[] { partitionCtx, getTypeFilter(_schema) };
                bases = new ArrayList<String[]>();
                bases.add(partition);
            }
            SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
            // The host filter is converted once and ANDed into every base's filter, for example
            // (&(objectClass=inetOrgPerson)(mail=a@x)).
            String extra = (_filter != null) ? toLdapFilter(_filter, _schema) : null;
            // Pushed last to first, so the stack hands them out in the configured order.
            for (int i = bases.size() - 1; i >= 0; i--) {
                String searchString = bases.get(i)[1];
                if (extra != null)
                    searchString = "(&" + searchString + extra + ")";
                _iterators.push(new ContainerIterator(_schema, _ctx, bases.get(i)[0], searchString, ctls));
            }
        }

        /**
         * The container iterator to read from: the current one while it has entries, else the
         * next one off the stack with its search started; null when none is left. A failing
         * search throws a RuntimeException with the server's message.
         */
        protected ContainerIterator getIterator() {
            if (_currentIterator != null && !_currentIterator.hasNext()) {
                // A finished container is closed at once, releasing its search context before the
                // next search starts.
                _currentIterator.close();
                _currentIterator = null;
            }
            if (_currentIterator == null && !_iterators.empty()) {
                _currentIterator = _iterators.pop();
                // Searches start lazily, one container at a time, so at most one container search
                // is open.
                _currentIterator.search();
            }
            return _currentIterator;
        }

        public Stack<ContainerIterator> getIterators() {
            return _iterators;
        }

        public boolean hasNext() {
            ContainerIterator it = getIterator();
            // Skips containers that find nothing, so an empty first search DN goes straight on to
            // the second.
            while (it != null && !it.hasNext())
                it = getIterator();
            return it != null;
        }

        public ResourceObject next() {
            if (!hasNext())
                throw new NoSuchElementException();
            // hasNext leaves _currentIterator on a container that has an entry, so reading from
            // the field here is valid.
            return _currentIterator.next();
        }

        @Override
        public void close() {
            if (_currentIterator != null)
                _currentIterator.close();
            _currentIterator = null;
            // Unstarted containers have no search context or results, so closing them only clears
            // fields; the context given at construction is closed last.
            while (!_iterators.empty())
                _iterators.pop().close();
            closeContext(_ctx);
        }
    }

    /**
     * The entries below one DN that match a filter, read in pages where the server supports
     * paging. The search starts at search(), from the DN and filter the fields hold then.
     */
    public class ContainerIterator {

        protected Schema _schema;
        protected LdapContext _ctx;
        public String _baseDn;
        /**
         * Read at search() and again on each page fetch in hasNext.
         */
        public String _searchString;
        protected SearchControls _ctls;
        /** The search DN settings this container was made from, where the connector keeps them. */
        protected SearchDNConfig _searchDNConfig;

        /** A context of its own, so the paging controls are not shared with other searches. */
        private LdapContext _searchCtx;
        private NamingEnumeration<SearchResult> _results;
        /**
         * Whether the search was started with paging; hasNext asks for further pages only then.
         */
        private boolean _paged;

        public ContainerIterator(Schema schema, LdapContext ctx, String baseDn, String searchString, SearchControls ctls) {
            _schema = schema;
            _ctx = ctx;
            _baseDn = baseDn;
            _searchString = searchString;
            _ctls = ctls;
        }

        public String getObjectType() {
            return (_schema != null) ? _schema.getObjectType() : null;
        }

        public SearchDNConfig getSearchDNConfig() {
            return _searchDNConfig;
        }

        public void setSearchDNConfig(SearchDNConfig searchDNConfig) {
            _searchDNConfig = searchDNConfig;
        }

        public void search() {
            try {
                // Each container reads the root DSE once, when its search starts.
                _paged = isPagingSupported(_ctx);
                // newInstance gives a context with the same environment and its own request
                // controls. The paged control is marked critical, so the server must apply paging
                // or fail the search.
                _searchCtx = _ctx.newInstance(_paged ? new Control[] {
                    new PagedResultsControl(getPageSize(), Control.CRITICAL) } : null);
                _results = _searchCtx.search(getCompositeName(_baseDn), _searchString, _ctls);
            } catch (Exception e) {
                // The half-made search context is closed, and the failure goes up unchecked
                // because the iterator methods cannot throw ConnectorException.
                close();
                throw new RuntimeException("Search of '" + _baseDn + "' with " + _searchString + " failed: " + e.getMessage(), e);
            }
        }

        /** Whether an entry is left, fetching the next page when this one is read. */
        public boolean hasNext() {
            try {
                // Loops past an empty follow-up page, fetching more pages until one has entries or
                // no cookie remains.
                while (_results != null) {
                    if (hasMore(_results))
                        return true;
                    closeEnumeration(_results);
                    _results = null;
                    // The cookie arrives as a response control after the last entry of a page; an
                    // absent or empty cookie means the last page has been read.
                    byte[] cookie = _paged ? getCookie() : null;
                    if (cookie != null && cookie.length > 0) {
                        // The same search is sent again with the cookie. With page size 500 and
                        // 1200 entries this gives pages of 500, 500 and 200, the last one ending
                        // with an empty cookie.
                        _searchCtx.setRequestControls(new Control[] {
                            new PagedResultsControl(getPageSize(), cookie, Control.CRITICAL) });
                        _results = _searchCtx.search(getCompositeName(_baseDn), _searchString, _ctls);
                    }
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException("Search of '" + _baseDn + "' with " + _searchString + " failed: " + e.getMessage(), e);
            }
        }

        public ResourceObject next() {
            if (!hasNext())
                throw new NoSuchElementException();
            try {
                SearchResult entry = _results.next();
                // Built on the connector's context, not the search context, so the group lookup in
                // buildObject does not change the paging controls.
                return buildObject(_ctx, entry.getAttributes(), _schema, entry.getNameInNamespace());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        public void close() {
            closeEnumeration(_results);
            _results = null;
            closeContext(_searchCtx);
            _searchCtx = null;
        }

        private byte[] getCookie() throws NamingException {
            // These are the response controls of the latest search on _searchCtx, which hold the
            // page cookie.
            Control[] controls = _searchCtx.getResponseControls();
            if (controls != null) {
                for (Control control : controls) {
                    if (control instanceof PagedResultsResponseControl)
                        return ((PagedResultsResponseControl) control).getCookie();
                }
            }
            return null;
        }
    }
}
