package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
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
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.sun.jndi.ldap.ctl.DirSyncControl;
import com.sun.jndi.ldap.ctl.DirSyncResponseControl;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.Constants.BindType;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ExceptionHandler;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.MembershipStoreDestroyIterator;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.connector.activedirectory.ResourceForestUtil;
import branobex.connector.activedirectory.SPSASLContextManager;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.connector.activedirectory.SharedMailboxUtil;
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
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import eldevan.ConnectorServices;

/**
 * Connector for Active Directory over LDAP. The application names its domains (domainSettings:
 * domain DN, servers, port, bind user; or the single domain of the application's host, user and
 * searchDN), optionally its forests (forestSettings) and the search DNs of each object type
 * (searchDNs). Objects are read with paged searches below the search DNs, each on a context
 * bound to the domain of that DN; an account's memberOf comes from the directory, or from the
 * membership cache when memberships are preloaded, plus its foreign security principals'
 * groups in other forests. Delta aggregation runs DirSync from the cookies the last full
 * aggregation saved on the application ("deltaAggregation"). Provisioning creates, changes,
 * moves and deletes objects, changes group memberships (memberOf), enables and disables
 * accounts through userAccountControl, unlocks them through lockoutTime and sets passwords
 * through unicodePwd. Where the application has an IQService, it carries out what LDAP can't:
 * a user's Exchange mailbox (homeMDB), home directories, and the shared mailboxes.
 */
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

    public static final String CONNECTOR_TYPE = "Active Directory - Direct";

    public static final String ATTR_DN = "distinguishedName";
    public static final String ATTR_MEMBER = "member";
    public static final String ATTR_MEMBER_OF = "memberOf";
    public static final String ATTR_OBJECT_GUID = "objectguid";
    public static final String ATTR_OBJECT_SID = "objectSid";
    public static final String ATTR_SID_HISTORY = "sIDHistory";
    public static final String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";
    public static final String ATTR_USER_ACCOUNT_CONTROL = "userAccountControl";
    public static final String ATTR_LOCKOUT_TIME = "lockoutTime";
    public static final String ATTR_UNICODE_PWD = "unicodePwd";
    public static final String ATTR_IIQ_DISABLED = "IIQDisabled";
    public static final String ATTR_IIQ_LOCKED = "IIQLocked";
    public static final String ATTR_PASSWORD = "password";
    /** A Modify with this attribute moves the object below the DN it holds. */
    public static final String ATTR_NEW_PARENT = "AC_NewParent";
    /** A Modify with this attribute renames the object (its RDN, or its CN when no type is given). */
    public static final String ATTR_NEW_NAME = "AC_NewName";

    /** Account attributes that IQService carries out (the Exchange mailbox's database), not LDAP. */
    private static final String ATTR_HOME_MDB = "homeMDB";
    /** Account attributes whose changes IQService acts on too (it creates the home directory). */
    private static final String ATTR_HOME_DIRECTORY = "homeDirectory";

    /** userAccountControl flags. */
    private static final int UF_ACCOUNTDISABLE = 0x0002;
    private static final int UF_LOCKOUT = 0x0010;
    private static final int UF_PASSWD_NOTREQD = 0x0020;
    private static final int UF_NORMAL_ACCOUNT = 0x0200;

    /** The application attribute holding each domain's DirSync cookies. */
    public static final String DELTA_AGGREGATION = "deltaAggregation";
    public static final String USERS_COOKIE = "users_cookie";
    public static final String GROUPS_COOKIE = "groups_cookie";

    /** DirSync flags: object security (read what the bind may read), incremental member values. */
    private static final int DIRSYNC_OBJECT_SECURITY = 0x00000001;
    private static final int DIRSYNC_INCREMENTAL_VALUES = 0x80000000;

    /** Attributes JNDI must hand back as bytes. */
    private static final String BINARY_ATTRIBUTES = "objectGUID objectSid sIDHistory msExchMasterAccountSid";
    private static final String BINARY_ATTRIBUTES_PROPERTY = "java.naming.ldap.attributes.binary";

    /** The attributes an account search reads besides the schema's, for its state and groups. */
    private static final String[] ACCOUNT_STATE_ATTRIBUTES = { ATTR_USER_ACCOUNT_CONTROL, ATTR_LOCKOUT_TIME,
            "objectGUID", ATTR_OBJECT_SID, ATTR_SID_HISTORY };

    private ADApplicationConfig _adConfig;
    private ForestUtil _forestUtil;
    private ResourceForestUtil _resourceForestUtil;
    private RPCService _rpcService;
    /** Holds the IQService settings of the application (host, port, TLS, credentials). */
    private AbstractIQserviceConnector _iqservice;
    /** Contexts of the domains that group memberships are read from, by domain DN. */
    private Map<String, LdapContext> _membershipContextMap = new HashMap<String, LdapContext>();
    private LdapContext _membershipConnection;
    /** The container the running aggregation reads now. */
    private volatile LDAPConnector.ContainerIterator _currentContainerIterator;
    private boolean _deltaAgg;
    private boolean _partitioned;

    public ADLDAPConnector(Application application) {
        super(application);
        try {
            _adConfig = new ADApplicationConfig(application, this);
        } catch (GeneralException e) {
            throw new RuntimeException(e);
        }
        _forestUtil = new ForestUtil(this);
        _resourceForestUtil = new ResourceForestUtil(this);
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Connector API
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Binds to each domain and reads its root, then checks that each account and group search
     * DN exists.
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        nextRequestID();
        try {
            initConfig();
            for (DomainConfig domain : Util.safeIterable(_adConfig.getDomainList())) {
                LdapContext ctx = createContextForDN(domain.getDomainDN());
                try {
                    ctx.getAttributes(getCompositeName(domain.getDomainDN()), new String[] { "objectClass" });
                } finally {
                    closeContext(ctx);
                }
            }
            List<SearchDNConfig> searchDNs = new ArrayList<SearchDNConfig>();
            searchDNs.addAll(safe(_adConfig.getSearchDN()));
            searchDNs.addAll(safe(_adConfig.getGroupSearchDN()));
            for (SearchDNConfig searchDN : searchDNs) {
                LdapContext ctx = requireContext(searchDN.getSearchDN());
                try {
                    ctx.getAttributes(getCompositeName(searchDN.getSearchDN()), new String[] { "objectClass" });
                } catch (NameNotFoundException e) {
                    throw new ConnectorException("Invalid searchDN : " + searchDN.getSearchDN() + " does not exist", e);
                } finally {
                    closeContext(ctx);
                }
            }
            RPCService service = getService(false, true);
            if (service != null)
                processResponse(service.execute(new RpcRequest("ADConnector", "testConfiguration", getIQServiceArguments(service, null))));
        } catch (Exception e) {
            throw toConnectorException(e);
        }
    }

    /**
     * The objects of the type: a DirSync delta when the options ask for deltaAggregation, else
     * every object below the type's search DNs. A full aggregation of accounts or groups first
     * takes each domain's current DirSync cookie and saves it on the application once all
     * objects were read, for the next delta aggregation.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException {
        nextRequestID();
        if (options == null)
            options = new HashMap<String, Object>();
        try {
            initConfig();
            _deltaAgg = Util.otob(options.get(DELTA_AGGREGATION));
            _partitioned = Util.otoi(options.get("NumberOfPartitionThread")) > 0;
            Schema schema = getSchema(objectType);
            if ("sharedMailbox".equalsIgnoreCase(objectType))
                return new SharedMailboxUtil(this, getService(true, false)).getSharedMBIterator(objectType, schema, filter, options);
            if (_deltaAgg)
                return new DeltaIterator(schema, options);

            Map<String, HashMap<String, String>> cookies = null;
            if (isAccount(schema)) {
                cookies = _forestUtil.fetchCookiesFromActiveDirectory();
                _forestUtil.prefetchMemberships(options, 1);
            } else if (isGroup(schema)) {
                cookies = fetchCookies(schema);
            }
            ADIterator it = new ADIterator(schema, filter, options, cookies);
            try {
                it.init(Util.getString(options, "partitionCtx"));
            } catch (ConnectorException | RuntimeException e) {
                it.close();
                throw e;
            }
            if (_forestUtil.groupMembershipStore() != null)
                return new MembershipStoreDestroyIterator(it, _forestUtil);
            return it;
        } catch (Exception e) {
            throw toConnectorException(e);
        }
    }

    /** The object whose DN (or objectGUID, for a schema identified by it) is the identity. */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException {
        nextRequestID();
        try {
            initConfig();
            if ("sharedMailbox".equalsIgnoreCase(objectType))
                return new SharedMailboxUtil(this, getService(true, false)).getObject(identity, options);
            Schema schema = getSchema(objectType);
            String dn = resolveDN(identity);
            LdapContext ctx = (dn != null) ? createContextForDN(dn) : null;
            if (ctx == null)
                throw new ObjectNotFoundException("No " + objectType + " '" + identity + "' found.");
            try {
                ResourceObject obj = readObject(ctx, schema, dn);
                if (obj == null)
                    throw new ObjectNotFoundException("No " + objectType + " '" + identity + "' found.");
                return obj;
            } finally {
                closeContext(ctx);
            }
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw toConnectorException(e);
        }
    }

    /** Runs each request of the plan on a context of its object's domain and sets its result. */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        nextRequestID();
        try {
            initConfig();
        } catch (Exception e) {
            throw toConnectorException(e);
        }
        for (AbstractRequest req : safe(plan.getAllRequests()))
            req.setResult(provisionRequest(req));
        return null;
    }

    /**
     * Finds the one account whose sAMAccountName, userPrincipalName or DN (or an attribute of
     * authSearchAttributes) is the user name, then binds as it. The directory's answer tells a
     * wrong password from an expired or locked account.
     */
    @Override
    public ResourceObject authenticate(String username, String password)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        nextRequestID();
        if (Util.isNullOrEmpty(username) || Util.isNullOrEmpty(password))
            throw new AuthenticationFailedException("User name and password are required.");
        try {
            initConfig();
        } catch (Exception e) {
            throw toConnectorException(e);
        }
        Schema schema = getSchema(OBJECT_TYPE_ACCOUNT);
        String name = username.contains("\\") ? username.substring(username.indexOf('\\') + 1) : username;
        StringBuilder or = new StringBuilder("(|(sAMAccountName=").append(escapeDN(name)).append(")(userPrincipalName=")
                .append(escapeDN(username)).append(")");
        for (Object attr : Util.safeIterable(getListAttribute("authSearchAttributes")))
            or.append("(").append(attr).append("=").append(escapeDN(username)).append(")");
        if (username.contains("="))
            or.append("(distinguishedName=").append(escapeDN(username)).append(")");
        or.append(")");
        List<String> found = new ArrayList<String>();
        for (SearchDNConfig searchDN : getSearchDNConfigs(schema)) {
            LdapContext ctx = null;
            NamingEnumeration<SearchResult> results = null;
            try {
                ctx = requireContext(searchDN.getSearchDN());
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctls.setReturningAttributes(new String[] { "1.1" });
                results = ctx.search(getCompositeName(searchDN.getSearchDN()),
                        "(&" + getFilterString(schema, searchDN) + or + ")", ctls);
                while (hasMore(results)) {
                    String dn = results.next().getNameInNamespace();
                    if (!containsDN(found, dn))
                        found.add(dn);
                }
            } catch (NamingException e) {
                throw new ConnectorException("Failed to look up '" + username + "': " + e.getMessage(), e);
            } finally {
                closeEnumeration(results);
                closeContext(ctx);
            }
        }
        if (found.isEmpty())
            throw new ObjectNotFoundException("No account found for '" + username + "'.");
        if (found.size() > 1)
            throw new AuthenticationFailedException("More than one account found for '" + username + "'.");
        String dn = found.get(0);
        DomainConfig domain = getDomainConfig(dn);
        try {
            closeContext(bind(domain, dn, password));
        } catch (AuthenticationException e) {
            String code = getADErrorCode(e.getMessage());
            if ("532".equals(code) || "773".equals(code))
                throw new ExpiredPasswordException("The password of '" + username + "' has expired: " + e.getMessage(), e);
            if ("775".equals(code))
                throw new AuthenticationFailedException("The account '" + username + "' is locked: " + e.getMessage(), e);
            if ("533".equals(code))
                throw new AuthenticationFailedException("The account '" + username + "' is disabled: " + e.getMessage(), e);
            throw new AuthenticationFailedException("Authentication failed for '" + username + "': " + e.getMessage(), e);
        } catch (NamingException e) {
            throw new ConnectorException("Failed to authenticate '" + username + "': " + e.getMessage(), e);
        }
        LdapContext ctx = createContextForDN(dn);
        try {
            return readObject(ctx, schema, dn);
        } finally {
            closeContext(ctx);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Provisioning
    //
    ////////////////////////////////////////////////////////////////////////

    private ProvisioningResult provisionRequest(AbstractRequest req) {
        ProvisioningResult result = new ProvisioningResult();
        String type = (req.getType() != null) ? req.getType() : OBJECT_TYPE_ACCOUNT;
        String dn = req.getNativeIdentity();
        ObjectOperation op = req.getOp();
        LdapContext ctx = null;
        try {
            Schema schema = getSchema(type);
            if (Util.isNullOrEmpty(dn))
                throw new InvalidRequestException("No DN given for the " + type + ".");
            ctx = requireContext(dn);
            if (op == ObjectOperation.Create) {
                create(ctx, schema, req);
                result.setObject(readObject(ctx, schema, dn));
            } else if (op == ObjectOperation.Delete) {
                ctx.destroySubcontext(getCompositeName(dn));
            } else if (op == ObjectOperation.Enable || op == ObjectOperation.Disable) {
                setAccountDisabled(ctx, dn, op == ObjectOperation.Disable);
            } else if (op == ObjectOperation.Unlock) {
                unlock(ctx, dn);
            } else if (op == null || op == ObjectOperation.Modify) {
                modify(ctx, schema, req);
            } else {
                throw new ConnectorException(op + " is not supported by " + getConnectorType() + ".");
            }
            if (isAccount(schema))
                provisionThroughIQService(req, result);
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } catch (Exception e) {
            ConnectorException ce = ExceptionHandler.handleExceptionForProvision(e, type);
            String message = op + " of '" + dn + "' failed: " + e.getMessage()
                    + (ce.getPossibleSuggestion() != null ? " " + ce.getPossibleSuggestion().getLocalizedMessage() : "");
            _log.error(() -> _requestID + " " + message, e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(message);
        } finally {
            closeContext(ctx);
        }
        return result;
    }

    /**
     * Adds the entry: the schema's object class, the requested attributes, a password as
     * unicodePwd, and for an account userAccountControl (a normal account; disabled when asked
     * or when it has no password). The memberOf values are the groups it is then added to.
     */
    private void create(LdapContext ctx, Schema schema, AbstractRequest req) throws Exception {
        String dn = req.getNativeIdentity();
        BasicAttributes attrs = new BasicAttributes(true);
        List<AttributeRequest> groupRequests = new ArrayList<AttributeRequest>();
        boolean disabled = false;
        boolean hasPassword = false;
        for (AttributeRequest attrReq : safe(req.getAttributeRequests())) {
            String name = attrReq.getName();
            if (name == null || ATTR_DN.equalsIgnoreCase(name) || ATTR_IIQ_LOCKED.equalsIgnoreCase(name)
                    || ATTR_HOME_MDB.equalsIgnoreCase(name))
                continue;
            if (isGroupMembershipAttribute(schema, name)) {
                groupRequests.add(attrReq);
            } else if (ATTR_IIQ_DISABLED.equalsIgnoreCase(name)) {
                disabled = Util.otob(attrReq.getValue());
            } else if (ATTR_PASSWORD.equalsIgnoreCase(name)) {
                if (Util.isNotNullOrEmpty(Util.otos(attrReq.getValue()))) {
                    attrs.put(new BasicAttribute(ATTR_UNICODE_PWD, encodePassword(Util.otos(attrReq.getValue()))));
                    hasPassword = true;
                }
            } else {
                List<Object> values = toValues(attrReq.getValue());
                if (!values.isEmpty())
                    attrs.put(getBasicAttribute(getEffectiveAttribute(schema, name), values));
            }
        }
        if (attrs.get("objectClass") == null && schema.getNativeObjectType() != null)
            attrs.put(new BasicAttribute("objectClass", schema.getNativeObjectType()));
        if (isAccount(schema) && attrs.get(ATTR_USER_ACCOUNT_CONTROL) == null) {
            int uac = UF_NORMAL_ACCOUNT;
            if (disabled || !hasPassword)
                uac |= UF_ACCOUNTDISABLE;
            if (!hasPassword)
                uac |= UF_PASSWD_NOTREQD;
            attrs.put(new BasicAttribute(ATTR_USER_ACCOUNT_CONTROL, String.valueOf(uac)));
        }
        LdapName name = new LdapName(dn);
        Rdn rdn = name.getRdn(name.size() - 1);
        if (attrs.get(rdn.getType()) == null)
            attrs.put(new BasicAttribute(rdn.getType(), rdn.getValue()));
        closeContext(ctx.createSubcontext(getCompositeName(dn), attrs));
        for (AttributeRequest groupReq : groupRequests)
            updateMemberships(ctx, dn, groupReq);
    }

    /**
     * Changes the entry: attributes by their operation (Set replaces, Add and Remove add and
     * remove values), memberOf as group memberships, password as unicodePwd (a change of the
     * user's own password when the request carries currentPassword), IIQDisabled and IIQLocked as
     * the account's state, and last a move (AC_NewParent) or rename (AC_NewName, or a new
     * distinguishedName).
     */
    private void modify(LdapContext ctx, Schema schema, AbstractRequest req) throws Exception {
        String dn = req.getNativeIdentity();
        List<ModificationItem> mods = new ArrayList<ModificationItem>();
        List<AttributeRequest> groupRequests = new ArrayList<AttributeRequest>();
        Boolean disable = null;
        boolean unlock = false;
        String newParent = null;
        String newName = null;
        String newDN = null;
        for (AttributeRequest attrReq : safe(req.getAttributeRequests())) {
            String name = attrReq.getName();
            if (name == null || ATTR_HOME_MDB.equalsIgnoreCase(name))
                continue;
            Operation op = attrReq.getOperation();
            if (isGroupMembershipAttribute(schema, name)) {
                groupRequests.add(attrReq);
            } else if (ATTR_IIQ_DISABLED.equalsIgnoreCase(name)) {
                disable = Util.otob(attrReq.getValue());
            } else if (ATTR_IIQ_LOCKED.equalsIgnoreCase(name)) {
                unlock |= !Util.otob(attrReq.getValue());
            } else if (ATTR_NEW_PARENT.equalsIgnoreCase(name)) {
                newParent = Util.otos(attrReq.getValue());
            } else if (ATTR_NEW_NAME.equalsIgnoreCase(name)) {
                newName = Util.otos(attrReq.getValue());
            } else if (ATTR_DN.equalsIgnoreCase(name)) {
                newDN = Util.otos(attrReq.getValue());
            } else if (ATTR_PASSWORD.equalsIgnoreCase(name)) {
                String current = Util.otos(attrReq.get("currentPassword"));
                if (current == null && req.getArguments() != null)
                    current = Util.otos(req.getArguments().get("currentPassword"));
                String password = Util.otos(attrReq.getValue());
                if (current != null) {
                    mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(ATTR_UNICODE_PWD, encodePassword(current))));
                    mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(ATTR_UNICODE_PWD, encodePassword(password))));
                } else {
                    mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ATTR_UNICODE_PWD, encodePassword(password))));
                }
            } else {
                int modOp = DirContext.REPLACE_ATTRIBUTE;
                if (op == Operation.Add)
                    modOp = DirContext.ADD_ATTRIBUTE;
                else if (op == Operation.Remove || op == Operation.Revoke)
                    modOp = DirContext.REMOVE_ATTRIBUTE;
                mods.add(new ModificationItem(modOp, getBasicAttribute(getEffectiveAttribute(schema, name), toValues(attrReq.getValue()))));
            }
        }
        Name name = getCompositeName(dn);
        if (!mods.isEmpty())
            ctx.modifyAttributes(name, mods.toArray(new ModificationItem[mods.size()]));
        for (AttributeRequest groupReq : groupRequests)
            updateMemberships(ctx, dn, groupReq);
        if (disable != null)
            setAccountDisabled(ctx, dn, disable);
        if (unlock)
            unlock(ctx, dn);
        String target = getTargetDN(dn, newDN, newParent, newName);
        if (target != null && !new LdapName(target).equals(new LdapName(dn))) {
            try {
                ctx.rename(name, getCompositeName(target));
            } catch (NamingException e) {
                throw new ConnectorException("Move operation failed for '" + dn + "' to '" + target + "': " + e.getMessage(), e);
            }
        }
    }

    /** The DN the object moves to: the new DN, else its (new) RDN below its (new) parent; null for none. */
    private String getTargetDN(String dn, String newDN, String newParent, String newName) throws InvalidNameException {
        if (Util.isNotNullOrEmpty(newDN))
            return newDN;
        if (Util.isNullOrEmpty(newParent) && Util.isNullOrEmpty(newName))
            return null;
        LdapName current = new LdapName(dn);
        String rdn = current.getRdn(current.size() - 1).toString();
        if (Util.isNotNullOrEmpty(newName))
            rdn = newName.contains("=") ? newName : "CN=" + Rdn.escapeValue(newName);
        String parent = Util.isNotNullOrEmpty(newParent) ? newParent : current.getPrefix(current.size() - 1).toString();
        return rdn + "," + parent;
    }

    /**
     * Adds the DN to the member attribute of the groups an Add or Set request names, removes it
     * from those of a Remove, and for a Set from the groups it is in that are not named. Each
     * group is changed on a context of its own domain.
     */
    private void updateMemberships(LdapContext ctx, String dn, AttributeRequest groupReq) throws Exception {
        Operation op = groupReq.getOperation();
        Set<String> named = new LinkedHashSet<String>();
        for (Object value : toValues(groupReq.getValue()))
            named.add(resolveDN(Util.otos(value)));
        Set<String> add = new LinkedHashSet<String>();
        Set<String> remove = new LinkedHashSet<String>();
        if (op == Operation.Remove || op == Operation.Revoke) {
            remove.addAll(named);
        } else {
            add.addAll(named);
            if (op == Operation.Set) {
                Attributes attrs = ctx.getAttributes(getCompositeName(dn), new String[] { ATTR_MEMBER_OF });
                Attribute memberOf = (attrs != null) ? attrs.get(ATTR_MEMBER_OF) : null;
                for (Object current : toValues(memberOf != null ? list(memberOf) : null)) {
                    if (!containsDN(new ArrayList<String>(add), Util.otos(current)))
                        remove.add(Util.otos(current));
                }
            }
        }
        for (String group : remove)
            changeMember(group, dn, DirContext.REMOVE_ATTRIBUTE);
        for (String group : add)
            changeMember(group, dn, DirContext.ADD_ATTRIBUTE);
    }

    private void changeMember(String group, String member, int modOp) throws Exception {
        LdapContext groupCtx = requireContext(group);
        try {
            groupCtx.modifyAttributes(getCompositeName(group), new ModificationItem[] {
                new ModificationItem(modOp, new BasicAttribute(ATTR_MEMBER, member)) });
        } catch (AttributeInUseException e) {
            _log.debug(() -> _requestID + " '" + member + "' is already a member of '" + group + "'.");
        } catch (NoSuchAttributeException e) {
            _log.debug(() -> _requestID + " '" + member + "' is not a member of '" + group + "'.");
        } finally {
            closeContext(groupCtx);
        }
    }

    /**
     * Where the application has an IQService, hands it the account request when it enables or
     * disables a mailbox (homeMDB), names a home directory, or deletes the account; IQService's
     * messages become the result's warnings.
     */
    private void provisionThroughIQService(AbstractRequest req, ProvisioningResult result) throws Exception {
        boolean needed = req.getOp() == ObjectOperation.Delete;
        for (AttributeRequest attrReq : safe(req.getAttributeRequests()))
            needed |= ATTR_HOME_MDB.equalsIgnoreCase(attrReq.getName()) || ATTR_HOME_DIRECTORY.equalsIgnoreCase(attrReq.getName());
        RPCService service = needed ? getService(false, true) : null;
        if (service == null)
            return;
        Map<String, Object> args = getIQServiceArguments(service, req);
        RpcResponse response = service.execute(new RpcRequest("ADConnector", "provision", args));
        processResponse(response);
        for (String message : Util.safeIterable(response.getMessages()))
            result.addWarning(message);
    }

    /** The arguments of an IQService call: the application (its secrets encoded) and the request. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getIQServiceArguments(RPCService service, AbstractRequest req) throws Exception {
        Application copy = (Application) getConnectorServices().deepCopy(getApplication());
        Map<String, Object> app = ADUtil.removeSpacesFromAppDNAttributes(copy.getAttributes());
        new SharedMailboxUtil(this, service).encodePasswords(app);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("Application", new HashMap<String, Object>(app));
        if (req != null)
            args.put("Request", req);
        return args;
    }

    /** Sets or clears the disabled flag of the account's userAccountControl. */
    private void setAccountDisabled(LdapContext ctx, String dn, boolean disable) throws NamingException {
        Name name = getCompositeName(dn);
        Attributes attrs = ctx.getAttributes(name, new String[] { ATTR_USER_ACCOUNT_CONTROL });
        Attribute current = (attrs != null) ? attrs.get(ATTR_USER_ACCOUNT_CONTROL) : null;
        int uac = (current != null && current.get() != null) ? Integer.parseInt(current.get().toString().trim()) : UF_NORMAL_ACCOUNT;
        uac = disable ? (uac | UF_ACCOUNTDISABLE) : (uac & ~UF_ACCOUNTDISABLE);
        ctx.modifyAttributes(name, new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ATTR_USER_ACCOUNT_CONTROL, String.valueOf(uac))) });
    }

    /** A lockoutTime of 0 releases the account's lock. */
    private void unlock(LdapContext ctx, String dn) throws NamingException {
        ctx.modifyAttributes(getCompositeName(dn), new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ATTR_LOCKOUT_TIME, "0")) });
    }

    /** A password as unicodePwd takes it: in double quotes, UTF-16LE. */
    private static byte[] encodePassword(String password) {
        return ("\"" + (password != null ? password : "") + "\"").getBytes(StandardCharsets.UTF_16LE);
    }

    /** Whether the attribute of the schema holds the object's groups (memberOf of an account). */
    private boolean isGroupMembershipAttribute(Schema schema, String name) {
        return isAccount(schema) && ATTR_MEMBER_OF.equalsIgnoreCase(name);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Objects
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * The object of the schema built from the entry: its attributes (buildAttributes), the DN or
     * objectGUID as identity, the account state, memberOf from the membership cache when it is
     * preloaded for the domain, the groups of its foreign security principals in other forests,
     * and its shadow account's attributes when resource forests are configured.
     */
    @Override
    protected ResourceObject buildObject(LdapContext context, Attributes attrs, Schema schema, String identity)
        throws ConnectorException {
        String dn = new ExtendedDN(identity).getDn();
        branobex.object.Attributes<String, Object> values = buildAttributes(dn, schema, attrs);
        ResourceObject obj = new ResourceObject();
        obj.setObjectType(schema.getObjectType());
        obj.setAttributes(values);
        String guid = getGUID(attrs);
        obj.setUuid(guid);
        obj.setIdentity(ADUtil.isNativeIdentityGUID(schema) && guid != null ? guid : dn);
        if (isAccount(schema)) {
            try {
                resolveAccountStates(obj, getSingleLDAPAttrValue(attrs, ATTR_USER_ACCOUNT_CONTROL),
                        getSingleLDAPAttrValue(attrs, ATTR_LOCKOUT_TIME));
            } catch (NamingException e) {
                throw new ConnectorException("Failed to read the state of '" + dn + "': " + e.getMessage(), e);
            }
            addCachedMemberships(obj, dn, attrs, schema);
            if (_resourceForestUtil.isResourceForestConfigured())
                _resourceForestUtil.processShadowAccountAttibutes(dn, schema, obj);
        }
        if (ADUtil.isNativeIdentityGUID(getGroupSchema()))
            processROForDNTypeAttrs(obj);
        Object display = (schema.getDisplayAttribute() != null) ? values.get(schema.getDisplayAttribute()) : null;
        if (display instanceof List)
            display = ((List<?>) display).isEmpty() ? null : ((List<?>) display).get(0);
        obj.setDisplayName(display != null ? Util.otos(display) : dn);
        return obj;
    }

    private void addCachedMemberships(ResourceObject obj, String dn, Attributes attrs, Schema schema) throws ConnectorException {
        if (schema.getAttributeDefinition(ATTR_MEMBER_OF) == null)
            return;
        Set<String> groups = new LinkedHashSet<String>();
        for (Object g : Util.safeIterable(ADUtil.otol(obj.getAttribute(ATTR_MEMBER_OF))))
            groups.add(Util.otos(g));
        boolean changed = false;
        String domain = getDomainDNFromSearchDN(dn);
        if (_forestUtil.groupMembershipStore() != null && domain != null && _forestUtil.isGroupPreloadingEnabledFor(domain)) {
            groups.clear();
            for (String g : Util.safeIterable(_forestUtil.groupMembershipStore().getMembershipsForUser(ADUtil.removeSpacesFromDN(dn))))
                groups.add(g);
            changed = true;
        }
        if (_forestUtil.isForeignMembershipLoadingEnabled()) {
            List<String> sids = new ArrayList<String>();
            for (Object sid : Util.safeIterable(ADUtil.otol(toStringValues(attrs, ATTR_OBJECT_SID))))
                sids.add(Util.otos(sid));
            for (Object sid : Util.safeIterable(ADUtil.otol(toStringValues(attrs, ATTR_SID_HISTORY))))
                sids.add(Util.otos(sid));
            if (!sids.isEmpty()) {
                List<String> foreign = (_forestUtil.groupMembershipStore() != null) ? _forestUtil.getForeignMemberships(sids)
                        : _forestUtil.getFSPGroupMembership(sids, dn);
                for (String g : Util.safeIterable(foreign))
                    changed |= groups.add(Util.otos(g));
            }
        }
        if (changed)
            obj.setAttribute(ATTR_MEMBER_OF, groups.isEmpty() ? null : new ArrayList<String>(groups));
    }

    /**
     * The entry's values of the schema's attributes: distinguishedName from the DN, objectGUID
     * and SIDs in their text forms, other binary values in Base64, a list for a multi-valued
     * attribute (a ranged memberOf or member read in full).
     */
    public branobex.object.Attributes<String, Object> buildAttributes(String dn, Schema schema, Attributes attrs)
        throws ConnectorException {
        branobex.object.Attributes<String, Object> values = new branobex.object.Attributes<String, Object>();
        try {
            for (AttributeDefinition def : schema.getAttributes()) {
                String name = def.getInternalOrName();
                if (ATTR_DN.equalsIgnoreCase(name)) {
                    values.put(def.getName(), dn);
                    continue;
                }
                Attribute attr = (attrs != null) ? attrs.get(name) : null;
                List<Object> list = new ArrayList<Object>();
                if (attr == null && attrs != null && (ATTR_MEMBER_OF.equalsIgnoreCase(name) || ATTR_MEMBER.equalsIgnoreCase(name))) {
                    if (getRangedAttribute(attrs, name) != null)
                        list.addAll(retrieveAttrValUsingRanger(dn, name));
                } else if (attr != null) {
                    for (Object value : list(attr))
                        list.add(toText(name, value));
                }
                if (list.isEmpty())
                    continue;
                values.put(def.getName(), def.isMultiValued() ? list : list.get(0));
            }
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read '" + dn + "': " + e.getMessage(), e);
        }
        return values;
    }

    /** As buildAttributes. */
    public branobex.object.Attributes<String, Object> buildAttributesLDAPClass(String dn, Schema schema, Attributes attrs)
        throws ConnectorException {
        return buildAttributes(dn, schema, attrs);
    }

    /**
     * The entry's binary attributes in their text forms: objectguid as a GUID, objectSid,
     * sIDHistory and msExchMasterAccountSid as SIDs.
     */
    public branobex.object.Attributes<String, Object> processBinaryAttributes(Attributes attrs) {
        branobex.object.Attributes<String, Object> values = new branobex.object.Attributes<String, Object>();
        if (attrs == null)
            return values;
        try {
            for (String name : new String[] { ATTR_OBJECT_GUID, ATTR_OBJECT_SID, "msExchMasterAccountSid" }) {
                Attribute attr = attrs.get(name);
                if (attr != null && attr.get() != null)
                    values.put(name, toText(name, attr.get()));
            }
            Attribute history = attrs.get(ATTR_SID_HISTORY);
            if (history != null) {
                List<Object> sids = new ArrayList<Object>();
                for (Object value : list(history))
                    sids.add(toText(ATTR_SID_HISTORY, value));
                values.put(ATTR_SID_HISTORY, sids);
            }
        } catch (NamingException e) {
            _log.warn(() -> _requestID + " Failed to read binary attributes: " + e.getMessage());
        }
        return values;
    }

    /**
     * With groups identified by objectGUID, the extended DNs the directory returns become the
     * groups' GUIDs in memberOf, and plain DNs in other attributes.
     */
    public void processROForDNTypeAttrs(ResourceObject obj) {
        branobex.object.Attributes<String, Object> attrs = obj.getAttributes();
        if (attrs == null)
            return;
        for (String name : new ArrayList<String>(attrs.keySet())) {
            Object value = attrs.get(name);
            if (!ExtendedDN.isTypeExtendedDN(value))
                continue;
            boolean toGUID = ATTR_MEMBER_OF.equalsIgnoreCase(name);
            List<Object> converted = new ArrayList<Object>();
            for (Object v : Util.safeIterable(ADUtil.otol(value))) {
                ExtendedDN edn = new ExtendedDN(Util.otos(v));
                converted.add(toGUID && Util.isNotNullOrEmpty(edn.getObjectGUID()) ? edn.getObjectGUID() : edn.getDn());
            }
            attrs.put(name, (value instanceof List) ? converted : converted.get(0));
        }
    }

    /**
     * Sets IIQDisabled when the account's userAccountControl has the disabled flag, and IIQLocked
     * when it has the lockout flag or a lockout time is set. Clears neither.
     */
    public static void resolveAccountStates(ResourceObject obj, String userAccountControl, String lockoutTime) {
        if (obj == null)
            return;
        int flags = 0;
        if (Util.isNotNullOrEmpty(userAccountControl)) {
            try {
                flags = Integer.parseInt(userAccountControl.trim());
            } catch (NumberFormatException e) {
                _log.warn(() -> "Ignoring account flags that are not a number: " + userAccountControl);
            }
        }
        if ((flags & UF_ACCOUNTDISABLE) != 0)
            obj.put(ATTR_IIQ_DISABLED, Boolean.TRUE);
        boolean locked = (flags & UF_LOCKOUT) != 0;
        if (Util.isNotNullOrEmpty(lockoutTime)) {
            try {
                locked |= Long.parseLong(lockoutTime.trim()) > 0;
            } catch (NumberFormatException e) {
                _log.warn(() -> "Ignoring a lockout time that is not a number: " + lockoutTime);
            }
        }
        if (locked)
            obj.put(ATTR_IIQ_LOCKED, Boolean.TRUE);
    }

    /** The object of the schema at the DN; null when there is none there. */
    private ResourceObject readObject(LdapContext ctx, Schema schema, String dn) throws ConnectorException {
        NamingEnumeration<SearchResult> results = null;
        try {
            SearchControls ctls = getSearchControls(schema.getObjectType(), null);
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            results = ctx.search(getCompositeName(dn), getFilterString(schema, findSearchDNConfig(schema, dn)), ctls);
            if (!hasMore(results))
                return null;
            SearchResult entry = results.next();
            return buildObject(ctx, entry.getAttributes(), schema, entry.getNameInNamespace());
        } catch (NameNotFoundException | InvalidNameException e) {
            return null;
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read '" + dn + "': " + e.getMessage(), e);
        } finally {
            closeEnumeration(results);
        }
    }

    /**
     * The DN of the object an identity names: the DN itself, or, for an objectGUID ("{...}" or
     * "&lt;GUID=...&gt;"), the DN of the entry with that GUID in the configured domains.
     */
    private String resolveDN(String identity) throws ConnectorException {
        if (identity == null)
            return null;
        String id = identity.trim();
        if (!id.startsWith("{") && !id.toLowerCase().startsWith("<guid="))
            return new ExtendedDN(id).getDn();
        ExtendedDN edn = new ExtendedDN(id.startsWith("{") ? "<GUID=" + id + ">" : id);
        String filter = "(objectGUID=" + toFilterBytes(guidToBytes(edn.getObjectGUID())) + ")";
        for (DomainConfig domain : Util.safeIterable(_adConfig.getDomainList())) {
            LdapContext ctx = createContextForDN(domain.getDomainDN());
            NamingEnumeration<SearchResult> results = null;
            try {
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctls.setReturningAttributes(new String[] { "1.1" });
                results = ctx.search(getCompositeName(domain.getDomainDN()), filter, ctls);
                if (hasMore(results))
                    return results.next().getNameInNamespace();
            } catch (NamingException e) {
                throw new ConnectorException("Failed to look up '" + identity + "': " + e.getMessage(), e);
            } finally {
                closeEnumeration(results);
                closeContext(ctx);
            }
        }
        return null;
    }

    /** A GUID's text form ("{33221100-5544-7766-8899-aabbccddeeff}") as the 16 bytes it stands for. */
    private static byte[] guidToBytes(String guid) {
        String hex = guid.replaceAll("[{}\\-]", "");
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        byte[] ordered = b.clone();
        int[] order = { 3, 2, 1, 0, 5, 4, 7, 6 };
        for (int i = 0; i < order.length; i++)
            ordered[i] = b[order[i]];
        return ordered;
    }

    private static String toFilterBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append('\\').append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /** The text form of a value: GUIDs and SIDs of binary attributes, other bytes in Base64. */
    private Object toText(String name, Object value) {
        if (!(value instanceof byte[]))
            return value;
        byte[] bytes = (byte[]) value;
        if (ATTR_OBJECT_GUID.equalsIgnoreCase(name))
            return getObjectGUIDAsString(bytes);
        if (ATTR_OBJECT_SID.equalsIgnoreCase(name) || ATTR_SID_HISTORY.equalsIgnoreCase(name)
                || "msExchMasterAccountSid".equalsIgnoreCase(name))
            return SIDToString(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private Object toStringValues(Attributes attrs, String name) throws ConnectorException {
        Attribute attr = (attrs != null) ? attrs.get(name) : null;
        if (attr == null)
            return null;
        List<Object> values = new ArrayList<Object>();
        try {
            for (Object value : list(attr))
                values.add(toText(name, value));
        } catch (NamingException e) {
            throw new ConnectorException(e);
        }
        return values;
    }

    private String getGUID(Attributes attrs) throws ConnectorException {
        try {
            Attribute attr = (attrs != null) ? attrs.get(ATTR_OBJECT_GUID) : null;
            Object value = (attr != null) ? attr.get() : null;
            return (value instanceof byte[]) ? getObjectGUIDAsString((byte[]) value) : Util.otos(value);
        } catch (NamingException e) {
            throw new ConnectorException(e);
        }
    }

    /** A GUID's 16 bytes in its text form, "{33221100-5544-7766-8899-aabbccddeeff}". */
    public String getObjectGUIDAsString(byte[] guid) {
        if (guid == null || guid.length < 16)
            return null;
        int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
        StringBuilder sb = new StringBuilder("{");
        for (int i : order) {
            if (i < 0)
                sb.append('-');
            else
                sb.append(String.format("%02x", guid[i] & 0xFF));
        }
        return sb.append('}').toString();
    }

    public static String SIDToString(byte[] sid) {
        return ADUtil.SIDToString(sid);
    }

    /** The first value of the attribute as text; null when the entry has none. */
    public String getSingleLDAPAttrValue(Attributes attrs, String name) throws NamingException {
        Attribute attr = (attrs != null) ? attrs.get(name) : null;
        Object value = (attr != null && attr.size() > 0) ? attr.get() : null;
        return (value != null) ? Util.otos(toText(name, value)) : null;
    }

    /**
     * All values of a multi-valued attribute the directory hands out in ranges ("member;range=0-1499"):
     * the ranges read one after the other until the last ("...-*").
     */
    public List<Object> retrieveAttrValUsingRanger(String dn, String attrName) throws ConnectorException {
        List<Object> values = new ArrayList<Object>();
        LdapContext ctx = createContextForDN(dn);
        if (ctx == null)
            return values;
        try {
            int start = 0;
            while (true) {
                Attributes attrs = ctx.getAttributes(getCompositeName(dn), new String[] { attrName + ";range=" + start + "-*" });
                Attribute ranged = getRangedAttribute(attrs, attrName);
                if (ranged == null) {
                    Attribute plain = (attrs != null) ? attrs.get(attrName) : null;
                    if (plain != null)
                        values.addAll(list(plain));
                    break;
                }
                values.addAll(list(ranged));
                String id = ranged.getID();
                String end = id.substring(id.lastIndexOf('-') + 1);
                if ("*".equals(end))
                    break;
                start = Integer.parseInt(end) + 1;
            }
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read " + attrName + " of '" + dn + "': " + e.getMessage(), e);
        } finally {
            closeContext(ctx);
        }
        return values;
    }

    private static Attribute getRangedAttribute(Attributes attrs, String name) throws NamingException {
        if (attrs == null)
            return null;
        NamingEnumeration<String> ids = attrs.getIDs();
        while (ids.hasMore()) {
            String id = ids.next();
            if (id.toLowerCase().startsWith(name.toLowerCase() + ";range="))
                return attrs.get(id);
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Configuration, contexts and searches
    //
    ////////////////////////////////////////////////////////////////////////

    /** Reads the application's forests, domains and search DNs once. */
    private void initConfig() throws ConnectorException {
        _adConfig.init();
    }

    public ADApplicationConfig getADApplicationConfig() {
        return _adConfig;
    }

    public ForestUtil getUtility() {
        return _forestUtil;
    }

    public ResourceForestUtil getResourceForestUtility() {
        return _resourceForestUtil;
    }

    /**
     * The application as the host keeps it saved, which holds the latest state (cookies) when
     * this instance's copy is older; null when the host has none.
     */
    public Application getStoredApplication() {
        ConnectorServices services = getConnectorServices();
        Application app = getApplication();
        Object stored = (services != null && app != null) ? services.getObject(Application.class, app.getName()) : null;
        return (stored instanceof Application) ? (Application) stored : null;
    }

    /** The context of the first configured domain (the application's own connection otherwise). */
    @Override
    public LdapContext connect() throws ConnectorException {
        List<DomainConfig> domains = _adConfig.getDomainList();
        if (!Util.isEmpty(domains)) {
            LdapContext ctx = createContextForDN(domains.get(0).getDomainDN());
            if (ctx != null)
                return ctx;
        }
        return super.connect();
    }

    /** A context bound to the domain the DN lies in; null when no configured domain holds it. */
    public LdapContext createContextForDN(String dn) throws ConnectorException {
        return createContextForDN(dn, _rpcService);
    }

    /**
     * A context bound to the domain the DN lies in, as the domain's user, to the first of its
     * servers that answers (to the domain's DNS name when it is serverless); null when no
     * configured domain holds the DN. A domain configured for Kerberos binds by SASL.
     */
    public LdapContext createContextForDN(String dn, RPCService rpcService) throws ConnectorException {
        DomainConfig domain = getDomainConfig(dn);
        if (domain == null)
            return null;
        NamingException last = null;
        for (String server : getServers(domain)) {
            try {
                if ("kerberos".equalsIgnoreCase(domain.getAuthenticationType())) {
                    Hashtable<String, Object> env = getEnvironment(domain, server, null, null);
                    return SPSASLContextManager.getInstance(this, domain.getUser(), domain.getDecryptedPassword(), server, env,
                            rpcService, domain.getUseServerless() ? BindType.DNS : BindType.SERVER, null, false)
                            .getSASLContextForLDAP();
                }
                return bind(domain, domain.getUser(), domain.getDecryptedPassword(), server);
            } catch (AuthenticationException e) {
                throw new ConnectorException("Failed to connect to " + server + " as " + domain.getUser() + " for "
                        + domain.getDomainDN() + ": " + e.getMessage(), e);
            } catch (NamingException e) {
                last = e;
                _log.warn(() -> _requestID + " Failed to connect to " + server + ": " + e.getMessage());
            } catch (ConnectorException e) {
                throw e;
            } catch (Exception e) {
                throw new ConnectorException("Failed to connect to " + server + ": " + e.getMessage(), e);
            }
        }
        throw new ConnectorException("Failed to connect to the servers of " + domain.getDomainDN()
                + (last != null ? ": " + last.getMessage() : ""), last);
    }

    /** A context of the domain of the DN, which must be configured. */
    private LdapContext requireContext(String dn) throws ConnectorException {
        LdapContext ctx = createContextForDN(dn);
        if (ctx == null)
            throw new ConnectorException("No domain is defined for searchDN : " + dn);
        return ctx;
    }

    private LdapContext bind(DomainConfig domain, String user, String password) throws NamingException, ConnectorException {
        NamingException last = null;
        for (String server : getServers(domain)) {
            try {
                return bind(domain, user, password, server);
            } catch (AuthenticationException e) {
                throw e;
            } catch (NamingException e) {
                last = e;
            }
        }
        throw (last != null) ? last : new NamingException("No server configured for " + domain.getDomainDN());
    }

    private LdapContext bind(DomainConfig domain, String user, String password, String server) throws NamingException {
        return ConnectionManager.createContext(getEnvironment(domain, server, user, password));
    }

    /** The JNDI environment of a bind to the domain's server. */
    private Hashtable<String, Object> getEnvironment(DomainConfig domain, String server, String user, String password) {
        String port = domain.getPort();
        if (Util.isNullOrEmpty(port))
            port = domain.getUseSSL() ? "636" : "389";
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (domain.getUseSSL() ? "ldaps://" : "ldap://") + server + ":" + port);
        if (domain.getUseSSL())
            env.put("java.naming.ldap.factory.socket", LDAPCustomSSLSocketFactory.class.getName());
        env.put(BINARY_ATTRIBUTES_PROPERTY, BINARY_ATTRIBUTES);
        if (Util.isNotNullOrEmpty(user)) {
            env.put(Context.SECURITY_AUTHENTICATION, Util.isNullOrEmpty(domain.getAuthType()) ? "simple" : domain.getAuthType());
            env.put(Context.SECURITY_PRINCIPAL, user);
            if (password != null)
                env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return env;
    }

    /** The domain's servers; its DNS name when it has none. */
    private List<String> getServers(DomainConfig domain) {
        List<String> servers = new ArrayList<String>();
        for (String server : Util.safeIterable(domain.getServerList())) {
            if (Util.isNotNullOrEmpty(server))
                servers.add(server.trim());
        }
        if (servers.isEmpty() && domain.getDomainDN() != null)
            servers.add(ADUtil.getDomainNameFromDomainDN(domain.getDomainDN()));
        return servers;
    }

    /** The configured domain the DN lies in. */
    private DomainConfig getDomainConfig(String dn) {
        String domainDN = ADUtil.getDomainDNFromSearchDN(dn);
        return (domainDN != null) ? _adConfig.getDomainDetailsFromDomainName(domainDN) : null;
    }

    /** The domain part of a DN, without spaces and lower-cased, as the domain settings key it. */
    public String getDomainDNFromSearchDN(String dn) {
        String domain = ADUtil.getDomainDNFromSearchDN(dn);
        return (domain != null) ? ADUtil.removeSpacesFromDN(domain) : null;
    }

    /** The DN as a composite name; the context is not needed for it. */
    public CompositeName getCompositeName(String dn, LdapContext ctx) throws InvalidNameException {
        return getCompositeName(dn);
    }

    public NamingEnumeration<SearchResult> performSearch(LdapContext ctx, Name name, String filter, SearchControls ctls)
        throws NamingException {
        return ctx.search(name, filter, ctls);
    }

    /** The server URL the context is bound to, for the logs. */
    public String getURLFromContext(LdapContext ctx) {
        try {
            return (ctx != null) ? Util.otos(ctx.getEnvironment().get(Context.PROVIDER_URL)) : null;
        } catch (NamingException e) {
            return null;
        }
    }

    /** Whether a failure is worth a new connection: a lost or unavailable server, or a listed retryable error. */
    public boolean isRetryRequired(Exception ex) {
        return ex instanceof CommunicationException || ex instanceof ServiceUnavailableException || shouldRetry(ex, null, null);
    }

    /** The value with the characters an LDAP filter gives meaning to escaped. */
    public String escapeDN(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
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

    /** Search controls of the type; an account search also reads its state, GUID and SIDs. */
    @Override
    public SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        SearchControls ctls = super.getSearchControls(objectType, options);
        String[] returning = ctls.getReturningAttributes();
        if (returning != null) {
            Set<String> names = new LinkedHashSet<String>();
            for (String name : returning) {
                if (!ATTR_IIQ_DISABLED.equalsIgnoreCase(name) && !ATTR_IIQ_LOCKED.equalsIgnoreCase(name))
                    names.add(name);
            }
            names.add("objectGUID");
            if (OBJECT_TYPE_ACCOUNT.equals(objectType) && (options == null || options.get("attributeNames") == null))
                names.addAll(java.util.Arrays.asList(ACCOUNT_STATE_ATTRIBUTES));
            ctls.setReturningAttributes(names.toArray(new String[names.size()]));
        }
        return ctls;
    }

    /** The search DN settings of the schema's type; the schema's (or application's) searchDN when none. */
    private List<SearchDNConfig> getSearchDNConfigs(Schema schema) throws ConnectorException {
        List<SearchDNConfig> configs = null;
        String type = schema.getObjectType();
        if (OBJECT_TYPE_ACCOUNT.equals(type))
            configs = _adConfig.getSearchDN();
        else if (OBJECT_TYPE_GROUP.equals(type))
            configs = _adConfig.getGroupSearchDN();
        else if ("contact".equals(type))
            configs = _adConfig.getContactSearchDN();
        else if ("gmsa".equals(type))
            configs = _adConfig.getMSASearchDN();
        if (Util.isEmpty(configs)) {
            configs = new ArrayList<SearchDNConfig>();
            String base = getBaseDN(schema);
            if (Util.isNotNullOrEmpty(base)) {
                SearchDNConfig config = new SearchDNConfig();
                config.setSearchDN(base);
                config.setDomainDN(getDomainDNFromSearchDN(base));
                configs.add(config);
            } else {
                for (DomainConfig domain : Util.safeIterable(_adConfig.getDomainList())) {
                    SearchDNConfig config = new SearchDNConfig();
                    config.setSearchDN(domain.getDomainDN());
                    config.setDomainDN(domain.getDomainDN());
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    /** The search DN settings whose DN holds the DN. */
    private SearchDNConfig findSearchDNConfig(Schema schema, String dn) throws ConnectorException {
        String key = ADUtil.removeSpacesFromDN(new ExtendedDN(dn).getDn());
        for (SearchDNConfig config : getSearchDNConfigs(schema)) {
            String base = ADUtil.removeSpacesFromDN(config.getSearchDN());
            if (base != null && key != null && (key.equals(base) || key.endsWith("," + base)))
                return config;
        }
        return null;
    }

    /**
     * The filter of the schema's objects below the search DN: the search DN's iterate filter,
     * else the schema's object class, with the domain's iterate filter ANDed.
     */
    private String getFilterString(Schema schema, SearchDNConfig searchDN) throws ConnectorException {
        String filter = (searchDN != null) ? searchDN.getIterateSearchFilter() : null;
        if (Util.isNullOrEmpty(filter)) {
            try {
                filter = buildDefaultFilterString(schema.getNativeObjectType());
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
        }
        filter = wrapFilter(filter);
        DomainConfig domain = (searchDN != null) ? getDomainConfig(searchDN.getSearchDN()) : null;
        if (domain != null && Util.isNotNullOrEmpty(domain.getDomainIterateSearchFilter()))
            filter = "(&" + filter + wrapFilter(domain.getDomainIterateSearchFilter()) + ")";
        return filter;
    }

    private static String wrapFilter(String filter) {
        String f = filter.trim();
        return f.startsWith("(") ? f : "(" + f + ")";
    }

    /** The search DNs holding the DN, each with its iterate filter, for the object type. */
    public Map<String, String> getIterateSearchFilterForDN(String dn, String objectType) {
        Map<String, String> filters = new HashMap<String, String>();
        List<SearchDNConfig> configs = "group".equals(objectType) ? _adConfig.getGroupSearchDN() : _adConfig.getSearchDN();
        String key = ADUtil.removeSpacesFromDN(dn);
        for (SearchDNConfig config : Util.safeIterable(configs)) {
            String base = ADUtil.removeSpacesFromDN(config.getSearchDN());
            if (base != null && key != null && (key.equals(base) || key.endsWith("," + base)))
                filters.put(config.getSearchDN(), config.getIterateSearchFilter());
        }
        return filters;
    }

    /**
     * Whether the entry at the DN exists, lies below the container (when one is given) and
     * matches the filter.
     */
    public boolean isObjectPresent(String dn, String containerDN, String filter, LdapContext context, SearchControls searchControls)
        throws ConnectorException {
        if (Util.isNotNullOrEmpty(containerDN)) {
            String key = ADUtil.removeSpacesFromDN(dn);
            String base = ADUtil.removeSpacesFromDN(containerDN);
            if (key == null || !(key.equals(base) || key.endsWith("," + base)))
                return false;
        }
        LdapContext ctx = (context != null) ? context : createContextForDN(dn);
        if (ctx == null)
            return false;
        NamingEnumeration<SearchResult> results = null;
        try {
            SearchControls ctls = (searchControls != null) ? searchControls : new SearchControls();
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            ctls.setReturningAttributes(new String[] { "1.1" });
            results = ctx.search(getCompositeName(dn), Util.isNullOrEmpty(filter) ? "(objectClass=*)" : wrapFilter(filter), ctls);
            return hasMore(results);
        } catch (NameNotFoundException e) {
            return false;
        } catch (NamingException e) {
            throw new ConnectorException("Failed to read '" + dn + "': " + e.getMessage(), e);
        } finally {
            closeEnumeration(results);
            if (context == null)
                closeContext(ctx);
        }
    }

    private Schema getGroupSchema() {
        Application app = getApplication();
        return (app != null) ? app.getSchema(OBJECT_TYPE_GROUP) : null;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Membership contexts and state the helpers share
    //
    ////////////////////////////////////////////////////////////////////////

    public boolean isDomainSettingDefined() {
        return !Util.isEmpty(getListAttribute("domainSettings"));
    }

    public boolean isMultiForest() {
        return Util.size(_adConfig.getForestList()) > 1;
    }

    public boolean isDeltaAgg() {
        return _deltaAgg;
    }

    public boolean isPartitionedAggregation() {
        return _partitioned;
    }

    public boolean isDeltaPartitionedAggregation() {
        return _deltaAgg && _partitioned;
    }

    /** The phase a partitioned aggregation is in ("account" or "group"); "" outside one. */
    public String getPhaseName(Map<String, Object> options) {
        String phase = (options != null) ? Util.otos(options.get("phaseName")) : null;
        return (phase != null) ? phase : "";
    }

    /** A value the membership cache keeps for the domain (under the domain's DN). */
    @SuppressWarnings("rawtypes")
    public Object getValueForDomainName(String domainDN, String name) {
        if (_forestUtil.groupMembershipStore() == null || domainDN == null)
            return null;
        Object values = _forestUtil.groupMembershipStore().get(domainDN);
        return (values instanceof Map) ? ((Map) values).get(name) : null;
    }

    public LDAPConnector.ContainerIterator getCurrenContainerIterator() {
        return _currentContainerIterator;
    }

    public Map<String, LdapContext> getDomainSettingContextMapForMembership() {
        return _membershipContextMap;
    }

    /** The membership context of the DN's domain; null when none was made. */
    public LdapContext getContextFromMembershipContextMap(String dn) {
        String domain = getDomainDNFromSearchDN(dn);
        return (domain != null) ? _membershipContextMap.get(domain) : null;
    }

    /** One connection for membership searches, made on first use. */
    public LdapContext getMembershipConnection() throws ConnectorException {
        if (_membershipConnection == null || !ConnectionManager.validateLDAPContext(_membershipConnection, null)) {
            closeContext(_membershipConnection);
            _membershipConnection = connect();
        }
        return _membershipConnection;
    }

    /**
     * A context for each configured domain, by its DN (without spaces, lower-cased); with
     * allDomains false only for the given domain.
     */
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(boolean allDomains, String domainDN, RPCService rpcService)
        throws ConnectorException {
        Map<String, LdapContext> map = new HashMap<String, LdapContext>();
        for (DomainConfig domain : Util.safeIterable(_adConfig.getDomainList())) {
            String key = ADUtil.removeSpacesFromDN(domain.getDomainDN());
            if (allDomains || (key != null && key.equalsIgnoreCase(ADUtil.removeSpacesFromDN(domainDN))))
                map.put(key, createContextForDN(domain.getDomainDN(), rpcService));
        }
        return map;
    }

    /** The context of the map for the DN's domain; null when the map has none. */
    public LdapContext getContextForDN(Map<String, LdapContext> domainCtxMap, String dn) {
        String key = ADUtil.lookupDNFromDomainCtxMap(domainCtxMap, dn);
        return (key != null) ? domainCtxMap.get(key) : null;
    }

    public void closeContextForDomains(Map<String, LdapContext> domainCtxMap) {
        if (domainCtxMap == null)
            return;
        for (LdapContext ctx : domainCtxMap.values())
            closeContext(ctx);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // IQService
    //
    ////////////////////////////////////////////////////////////////////////

    /** The IQService settings of the application. */
    public AbstractIQserviceConnector.IQServiceInfo getIQServiceInfoInstance() {
        if (_iqservice == null) {
            _iqservice = new AbstractIQserviceConnector(getApplication()) {
            };
            _iqservice.setConnectorServices(getConnectorServices());
        }
        return _iqservice.getIQServiceInfoInstance();
    }

    /**
     * A client of the application's IQService; null when none is configured and it is
     * optional.
     */
    public RPCService getService(boolean performInit, boolean optional) throws ConnectorException {
        AbstractIQserviceConnector.IQServiceInfo info = getIQServiceInfoInstance();
        if (optional && (Util.isNullOrEmpty(info.getIQServiceHost()) || info.getIQServicePort() <= 0))
            return null;
        return _iqservice.getService(performInit);
    }

    public RPCService getRPCService() {
        return _rpcService;
    }

    public void setRPCService(RPCService rpcService) {
        _rpcService = rpcService;
    }

    /** Fails with IQService's errors; logs its messages. */
    public void processResponse(RpcResponse response) throws ConnectorException {
        if (response == null)
            return;
        for (String message : Util.safeIterable(response.getMessages()))
            _log.info(() -> _requestID + " IQService: " + message);
        if (response.hasErrors())
            throw new ConnectorException("Errors returned from IQService. " + Util.listToCsv(response.getErrors()));
    }

    /** Asks IQService, when one is in use, to close the shell it keeps for this connector's requests. */
    public void initiateRPCToDisposeShell() {
        if (_rpcService == null)
            return;
        try {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("requestId", String.valueOf(_requestID));
            processResponse(_rpcService.execute(new RpcRequest("ADConnector", "disposeShell", args)));
        } catch (Exception e) {
            _log.warn(() -> _requestID + " Failed to dispose the IQService shell: " + e.getMessage());
        }
    }

    public String getDecryptedAttributeValue(String value) throws GeneralException {
        ConnectorServices services = getConnectorServices();
        return (services != null && value != null) ? services.decrypt(value) : value;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // DirSync cookies
    //
    ////////////////////////////////////////////////////////////////////////

    /** Each domain's current DirSync cookie for the schema's objects, merged with the saved ones. */
    private Map<String, HashMap<String, String>> fetchCookies(Schema schema) {
        Map<String, HashMap<String, String>> cookies = new HashMap<String, HashMap<String, String>>();
        for (DomainConfig domain : Util.safeIterable(_adConfig.getDomainList())) {
            try {
                Map<String, HashMap<String, String>> fetched = new branobex.connector.activedirectory.CookieFetcher(this,
                        schema, domain.getDomainDN(), domain.getDomainDN(), _rpcService).call();
                for (Map.Entry<String, HashMap<String, String>> e : fetched.entrySet()) {
                    if (e.getValue() != null)
                        cookies.put(e.getKey(), e.getValue());
                }
            } catch (Exception e) {
                _log.warn(() -> _requestID + " Failed to get the cookie of " + domain.getDomainDN() + ": " + e.getMessage());
            }
        }
        return cookies;
    }

    /** Puts the domains' cookies over the saved ones and saves them on the application. */
    @SuppressWarnings("unchecked")
    private void saveCookies(Map<String, HashMap<String, String>> cookies) {
        if (Util.isEmpty(cookies))
            return;
        Application stored = getStoredApplication();
        Object saved = ((stored != null) ? stored : getApplication()).getAttributeValue(DELTA_AGGREGATION);
        HashMap<String, HashMap<String, String>> all = new HashMap<String, HashMap<String, String>>();
        if (saved instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) saved).entrySet()) {
                if (e.getValue() instanceof Map)
                    all.put(e.getKey(), new HashMap<String, String>((Map<String, String>) e.getValue()));
            }
        }
        for (Map.Entry<String, HashMap<String, String>> e : cookies.entrySet())
            all.put(e.getKey(), ADUtil.mergeCookieMapsForDomain(all.get(e.getKey()), e.getValue()));
        setConnectorState(DELTA_AGGREGATION, all);
        saveConnectorState();
    }

    /** The saved cookie of the domain for the schema's objects; null when none is saved. */
    @SuppressWarnings("rawtypes")
    private byte[] readSavedCookie(String domainDN, Schema schema) {
        Object saved = getApplication().getAttributeValue(DELTA_AGGREGATION);
        Object domain = (saved instanceof Map) ? ((Map) saved).get(domainDN) : null;
        Object cookie = (domain instanceof Map) ? ((Map) domain).get(getCookieName(schema)) : null;
        return Util.isNotNullOrEmpty(Util.otos(cookie)) ? Base64.getMimeDecoder().decode(Util.otos(cookie)) : null;
    }

    private String getCookieName(Schema schema) {
        return isGroup(schema) ? GROUPS_COOKIE : USERS_COOKIE;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Private
    //
    ////////////////////////////////////////////////////////////////////////

    /** The failure as the connector reports it: with the suggestion its text calls for. */
    private ConnectorException toConnectorException(Exception e) {
        Throwable root = e;
        while (root.getCause() != null)
            root = root.getCause();
        if (root.getMessage() == null)
            return (e instanceof ConnectorException) ? (ConnectorException) e : new ConnectorException(e);
        return ExceptionHandler.handleException(e);
    }

    /** The data code of an Active Directory bind error ("... data 52e, v..."); null when there is none. */
    private static String getADErrorCode(String message) {
        if (message == null)
            return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("data ([0-9a-fA-F]+)").matcher(message);
        return m.find() ? m.group(1).toLowerCase() : null;
    }

    private static List<Object> list(Attribute attr) throws NamingException {
        List<Object> values = new ArrayList<Object>();
        NamingEnumeration<?> e = attr.getAll();
        try {
            while (e.hasMore())
                values.add(e.next());
        } finally {
            e.close();
        }
        return values;
    }

    /** The non-null values: each of a collection, or the one value; empty strings left out. */
    private static List<Object> toValues(Object value) {
        List<Object> values = new ArrayList<Object>();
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

    private static boolean containsDN(List<String> dns, String dn) {
        for (String d : dns) {
            if (d.equalsIgnoreCase(dn) || ADUtil.removeSpacesFromDN(d).equals(ADUtil.removeSpacesFromDN(dn)))
                return true;
        }
        return false;
    }

    private static <T> List<T> safe(List<T> list) {
        return (list != null) ? list : new ArrayList<T>();
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Iterators
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * The objects below each search DN of the schema, one container after the other, each on a
     * context of its domain. Once every object was read, closing it saves the DirSync cookies
     * taken before the aggregation.
     */
    public class ADIterator extends LDAPIterator {

        private Map<String, HashMap<String, String>> _cookies;
        private boolean _complete;

        public ADIterator(Schema schema, Filter filter, Map<String, Object> options, Map<String, HashMap<String, String>> cookies) {
            super(schema, null, filter, options);
            _cookies = cookies;
        }

        @Override
        public void init(String partitionCtx) throws ConnectorException {
            List<SearchDNConfig> configs = getSearchDNConfigs(_schema);
            String extra = (_filter != null) ? toLdapFilter(_filter, _schema) : null;
            for (int i = configs.size() - 1; i >= 0; i--) {
                SearchDNConfig config = configs.get(i);
                if (partitionCtx != null && !partitionCtx.equalsIgnoreCase(config.getSearchDN()))
                    continue;
                String searchString = getFilterString(_schema, config);
                if (extra != null)
                    searchString = "(&" + searchString + extra + ")";
                SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
                if (Util.isNotNullOrEmpty(config.getSearchScope()))
                    ctls.setSearchScope(toSearchScope(config.getSearchScope()));
                LdapContext ctx = requireContext(config.getSearchDN());
                ADContainerIterator container = new ADContainerIterator(_schema, ctx, config.getSearchDN(), searchString, ctls);
                container.setSearchDNConfig(config);
                _resourceForestUtil.updateResourceForestContainerFilter(container);
                _iterators.push(container);
            }
        }

        @Override
        public boolean hasNext() {
            boolean more = super.hasNext();
            if (!more)
                _complete = true;
            return more;
        }

        @Override
        public void close() {
            super.close();
            _currentContainerIterator = null;
            if (_complete)
                saveCookies(_cookies);
        }
    }

    private static int toSearchScope(String scope) {
        if ("OBJECT".equalsIgnoreCase(scope) || "base".equalsIgnoreCase(scope))
            return SearchControls.OBJECT_SCOPE;
        if ("ONELEVEL".equalsIgnoreCase(scope) || "one".equalsIgnoreCase(scope))
            return SearchControls.ONELEVEL_SCOPE;
        return SearchControls.SUBTREE_SCOPE;
    }

    /** A container on a context of its own domain, which closing it closes. */
    public class ADContainerIterator extends ContainerIterator {

        public ADContainerIterator(Schema schema, LdapContext ctx, String baseDn, String searchString, SearchControls ctls) {
            super(schema, ctx, baseDn, searchString, ctls);
        }

        @Override
        public void search() {
            _currentContainerIterator = this;
            super.search();
        }

        @Override
        public void close() {
            super.close();
            closeContext(_ctx);
            _ctx = null;
        }
    }

    /**
     * The changes since the saved cookies: a DirSync per domain (the resource forests' shadow
     * accounts first, for accounts). Once every change was read, closing it saves the new
     * cookies.
     */
    public class DeltaIterator extends AbstractObjectIterator<ResourceObject> {

        private Map<String, Object> _options;
        private List<String> _domains = new ArrayList<String>();
        private int _index;
        private DirSyncIterator _current;
        private Deque<ResourceObject> _pending = new ArrayDeque<ResourceObject>();
        private Map<String, HashMap<String, String>> _cookies = new HashMap<String, HashMap<String, String>>();
        private boolean _complete;

        public DeltaIterator(Schema schema, Map<String, Object> options) throws ConnectorException {
            super(schema);
            _options = options;
            Set<String> skip = new HashSet<String>();
            if (isAccount(schema) && _resourceForestUtil.isResourceForestConfigured())
                skip.addAll(resourceForestDelta(schema));
            for (DomainConfig domain : Util.safeIterable(_adConfig.getDomainList())) {
                if (!skip.contains(domain.getDomainDN()))
                    _domains.add(domain.getDomainDN());
            }
        }

        /** The shadow accounts' changes of the resource forests; returns those forests' domains. */
        private Set<String> resourceForestDelta(Schema schema) throws ConnectorException {
            ResourceForestDeltaIterator rf = new ResourceForestDeltaIterator(schema, ADLDAPConnector.this, _options);
            rf.performDelta();
            _pending.addAll(rf.getCachedResourceForestRO().values());
            for (ExtendedDN master : rf.getObjectsRequiredFullGetObject()) {
                LdapContext ctx = createContextForDN(master.getDn());
                try {
                    ResourceObject obj = (ctx != null) ? readObject(ctx, schema, master.getDn()) : null;
                    if (obj != null)
                        _pending.add(obj);
                } finally {
                    closeContext(ctx);
                }
            }
            for (Map.Entry<String, byte[]> e : rf.getDomainCookie().entrySet()) {
                HashMap<String, String> cookie = new HashMap<String, String>();
                cookie.put(USERS_COOKIE, Base64.getEncoder().encodeToString(e.getValue()));
                _cookies.put(e.getKey(), cookie);
            }
            Set<String> domains = new HashSet<String>();
            for (List<DomainConfig> list : Util.safeIterable(_adConfig.getResourceforestDomainMap().values())) {
                for (DomainConfig dc : list)
                    domains.add(dc.getDomainDN());
            }
            return domains;
        }

        @Override
        public boolean hasNext() {
            try {
                while (_pending.isEmpty()) {
                    if (_current == null) {
                        if (_index >= _domains.size()) {
                            _complete = true;
                            return false;
                        }
                        String domainDN = _domains.get(_index++);
                        _current = new DirSyncIterator(_schema, _options, true);
                        _current.init(_schema, domainDN, domainDN, _rpcService);
                    }
                    if (_current.hasNext()) {
                        _pending.add(_current.next());
                    } else {
                        _cookies.putAll(_current.getCookieMap());
                        _current.close();
                        _current = null;
                    }
                }
                return true;
            } catch (ConnectorException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        @Override
        public ResourceObject next() {
            if (!hasNext())
                throw new NoSuchElementException();
            return _pending.poll();
        }

        @Override
        public void close() {
            if (_current != null)
                _current.close();
            _current = null;
            if (_complete)
                saveCookies(_cookies);
        }
    }

    /**
     * A DirSync of one domain from its saved cookie (from none with initializeDirSync): pages of
     * the changed entries until the server has no more, then the new cookie (getCookieMap). The
     * directory syncs whole domains, so the search runs from the domain's DN whatever search DN
     * it is given; the search DNs of the schema decide which objects count.
     * Built as an iterator it hands out the changed objects of the schema below its search DNs,
     * each read in full, a deleted one as a deletion; for accounts the entries of groups whose
     * members changed give those members. Options: initializeDirSync, incrementalValues (member
     * changes as added and removed values).
     */
    public class DirSyncIterator extends AbstractObjectIterator<ResourceObject> {

        private Map<String, Object> _options;
        private boolean _buildObjects;
        private String _domainDN;
        private LdapContext _ctx;
        /** The context of the DirSync pages, whose request control is the DirSync one. */
        private LdapContext _dirSyncCtx;
        private byte[] _cookie;
        private NamingEnumeration<SearchResult> _results;
        private boolean _searched;
        private boolean _done;
        private Map<String, HashMap<String, String>> _cookieMap = new HashMap<String, HashMap<String, String>>();
        private Deque<ResourceObject> _pending = new ArrayDeque<ResourceObject>();
        private Set<String> _seen = new HashSet<String>();

        public DirSyncIterator(Schema schema, Map<String, Object> options, boolean buildObjects) {
            super(schema);
            _options = (options != null) ? options : new HashMap<String, Object>();
            _buildObjects = buildObjects;
        }

        public void init(Schema schema, String domainDN, String searchDN, RPCService rpcService) throws ConnectorException {
            _schema = schema;
            _domainDN = domainDN;
            _ctx = createContextForDN(domainDN, rpcService);
            if (_ctx == null)
                throw new ConnectorException("No domain is defined for searchDN : " + domainDN);
            if (!Util.getBoolean(_options, "initializeDirSync")) {
                _cookie = readSavedCookie(domainDN, schema);
                if (_cookie == null)
                    _log.warn(() -> _requestID + " No saved cookie for " + domainDN
                            + ": the delta holds every object. Run a full aggregation first.");
            }
        }

        /**
         * The first call starts the DirSync; each later one, once the page was read, reads the
         * server's answer: when it has more, the next page is asked for (true); else the cookie
         * is kept (false).
         */
        public boolean searchDelta() throws ConnectorException {
            try {
                if (!_searched) {
                    _searched = true;
                    search();
                    return true;
                }
                if (_done)
                    return false;
                closeEnumeration(_results);
                _results = null;
                DirSyncResponseControl response = null;
                Control[] controls = _dirSyncCtx.getResponseControls();
                for (Control control : (controls != null) ? controls : new Control[0]) {
                    if (control instanceof DirSyncResponseControl)
                        response = (DirSyncResponseControl) control;
                }
                if (response == null) {
                    _done = true;
                    throw new ConnectorException("The server did not answer the DirSync of " + _domainDN);
                }
                _cookie = response.getCookie();
                if (response.hasMoreData()) {
                    search();
                    return true;
                }
                HashMap<String, String> cookie = new HashMap<String, String>();
                cookie.put(getCookieName(_schema), (_cookie != null) ? Base64.getEncoder().encodeToString(_cookie) : null);
                _cookieMap.put(_domainDN, cookie);
                _done = true;
                return false;
            } catch (NamingException e) {
                throw new ConnectorException("DirSync of " + _domainDN + " failed: " + e.getMessage(), e);
            }
        }

        private void search() throws NamingException {
            int flags = DIRSYNC_OBJECT_SECURITY;
            if (_buildObjects || Util.getBoolean(_options, "incrementalValues"))
                flags |= DIRSYNC_INCREMENTAL_VALUES;
            closeContext(_dirSyncCtx);
            _dirSyncCtx = _ctx.newInstance(new Control[] { new DirSyncControl(flags, Integer.MAX_VALUE, _cookie, true) });
            _results = _dirSyncCtx.search(getCompositeName(_domainDN), getDirSyncFilter(), getDirSyncControls());
        }

        /**
         * The attributes whose changes count: the schema's (and an account's state), the
         * members of groups, and what tells a deleted object (its last parent).
         */
        private SearchControls getDirSyncControls() throws NamingException {
            try {
                SearchControls ctls = getSearchControls(_schema.getObjectType(), null);
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                if (ctls.getReturningAttributes() != null) {
                    Set<String> names = new LinkedHashSet<String>(java.util.Arrays.asList(ctls.getReturningAttributes()));
                    names.addAll(java.util.Arrays.asList("objectClass", ATTR_MEMBER, "isDeleted", "lastKnownParent"));
                    ctls.setReturningAttributes(names.toArray(new String[names.size()]));
                }
                return ctls;
            } catch (ConnectorException e) {
                throw new NamingException(e.getMessage());
            }
        }

        /** The schema's objects, and for accounts groups too (their member changes). */
        private String getDirSyncFilter() throws NamingException {
            try {
                String filter = getFilterString(_schema, null);
                return isAccount(_schema) ? "(|" + filter + "(objectClass=group))" : filter;
            } catch (ConnectorException e) {
                throw new NamingException(e.getMessage());
            }
        }

        public NamingEnumeration<SearchResult> getResultSet() {
            return _results;
        }

        public Map<String, HashMap<String, String>> getCookieMap() {
            return _cookieMap;
        }

        @Override
        public boolean hasNext() {
            try {
                while (_pending.isEmpty()) {
                    if (!_searched) {
                        searchDelta();
                    } else if (_results != null && hasMore(_results)) {
                        process(_results.next());
                    } else if (!searchDelta()) {
                        return false;
                    }
                }
                return true;
            } catch (ConnectorException | NamingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        @Override
        public ResourceObject next() {
            if (!hasNext())
                throw new NoSuchElementException();
            return _pending.poll();
        }

        /** The objects a changed entry stands for. */
        private void process(SearchResult sr) throws ConnectorException, NamingException {
            String dn = new ExtendedDN(sr.getNameInNamespace()).getDn();
            Attributes attrs = sr.getAttributes();
            if ("TRUE".equalsIgnoreCase(getSingleLDAPAttrValue(attrs, "isDeleted"))) {
                dn = getDeletedObjectDN(dn, getSingleLDAPAttrValue(attrs, "lastKnownParent"));
                ResourceObject deleted = new ResourceObject();
                deleted.setObjectType(_schema.getObjectType());
                String guid = getGUID(attrs);
                deleted.setUuid(guid);
                deleted.setIdentity(ADUtil.isNativeIdentityGUID(_schema) && guid != null ? guid : dn);
                deleted.setDelete(true);
                if (inScope(dn))
                    _pending.add(deleted);
                return;
            }
            if (!_buildObjects)
                return;
            ResourceObject obj = inScope(dn) ? readChanged(dn) : null;
            if (obj != null || !isAccount(_schema) || attrs == null)
                return;
            NamingEnumeration<String> ids = attrs.getIDs();
            while (ids.hasMore()) {
                String id = ids.next();
                if (!id.toLowerCase().startsWith(ATTR_MEMBER.toLowerCase()) || id.toLowerCase().startsWith(ATTR_MEMBER_OF.toLowerCase()))
                    continue;
                for (Object member : list(attrs.get(id))) {
                    String memberDN = new ExtendedDN(Util.otos(member)).getDn();
                    if (inScope(memberDN))
                        readChanged(memberDN);
                }
            }
        }

        /**
         * The DN a deleted object had: its tombstone's name ("CN=name\0ADEL:guid,CN=Deleted
         * Objects,...") without the deletion mark, below its last known parent.
         */
        private String getDeletedObjectDN(String tombstoneDN, String lastKnownParent) throws InvalidNameException {
            if (Util.isNullOrEmpty(lastKnownParent))
                return tombstoneDN;
            Rdn rdn = new LdapName(tombstoneDN).getRdn(new LdapName(tombstoneDN).size() - 1);
            String name = Util.otos(rdn.getValue());
            if (name.indexOf('\n') >= 0)
                name = name.substring(0, name.indexOf('\n'));
            return rdn.getType() + "=" + Rdn.escapeValue(name) + "," + new ExtendedDN(lastKnownParent).getDn();
        }

        /** The object of the schema at the DN read in full, once per DirSync. */
        private ResourceObject readChanged(String dn) throws ConnectorException {
            String key = ADUtil.removeSpacesFromDN(dn);
            if (!_seen.add(key))
                return null;
            ResourceObject obj = readObject(_ctx, _schema, dn);
            if (obj != null)
                _pending.add(obj);
            return obj;
        }

        private boolean inScope(String dn) {
            try {
                return findSearchDNConfig(_schema, dn) != null;
            } catch (ConnectorException e) {
                return false;
            }
        }

        @Override
        public void close() {
            closeEnumeration(_results);
            _results = null;
            closeContext(_dirSyncCtx);
            _dirSyncCtx = null;
            closeContext(_ctx);
            _ctx = null;
        }
    }
}
