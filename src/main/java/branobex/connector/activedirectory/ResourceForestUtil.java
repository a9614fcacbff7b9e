package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Resource forest (shadow account) helpers for the AD connector.
 *
 */

public class ResourceForestUtil {

    private static ConnectorLogger _log;

    private ADLDAPConnector _connectorInstance;

    /**
     * Decides whether group values are kept as objectGUIDs or plain DNs, and whether the extended
     * DN control is added to searches.
     */
    private boolean isGroupNativeIdentityGUID = false;

    /**
     * Created on first use; maps an account domain DN to its resource forest domains. No entry is
     * ever removed.
     */
    private Map<String, List<DomainConfig>> _accountDomainToResourceForestMap;

    /**
     * Maps a domain DN to its context. setContextMap stores the given map itself, so changes made
     * through it are seen here.
     */
    private Map<String, LdapContext> _contextMap = new HashMap<>();

    protected static String[] EMPTY_ARRAY = new String[0];

    static {
        _log = ConnectorLogger.getLogger(ResourceForestUtil.class);
    }

    public ResourceForestUtil(ADLDAPConnector connectorInstance) {

        _connectorInstance = connectorInstance;

        if (_connectorInstance != null) {

            // GUID mode is on only when the group schema uses a GUID native identity. Any failure
            // reading the schema leaves DN-based group identities.
            try {
                Schema groupSchema = _connectorInstance.getSchema("group");

                if (groupSchema != null && ADUtil.isNativeIdentityGUID(groupSchema)) {
                    this.isGroupNativeIdentityGUID = true;
                }
            } catch (Exception e) {
                // No group schema; keep DN based group identities
            }
        }
    }

    /**
     * Method used to overwrite primary account attributes with shadow account attributes.
     *
     * @param identity
     * @param schema
     * @param obj
     */
    public void processShadowAccountAttibutes(String identity, Schema schema, ResourceObject obj) {

        processShadowAccountAttibutes(identity, schema, obj, null);
    }

    /**
     * Method used to overwrite primary account attributes with shadow account attributes.
     *
     * @param identity
     * @param schema
     * @param obj
     * @param shadowAttrs
     */
    @SuppressWarnings("unchecked")
    public void processShadowAccountAttibutes(String identity, Schema schema, ResourceObject obj, Attributes<String, Object> shadowAttrs) {

        Attributes<String, Object> attributes = obj.getAttributes();

        // Without an objectSid nothing is done at all, not even the DN-type processing at the end.
        if (attributes.get("objectSid") != null) {

            _log.debug( () -> ("Processing shadow account attributes for: " + identity ));

            String masterAccountSID = attributes.get("objectSid").toString();

            // The current SID comes first and any sIDHistory values follow, so a shadow account
            // whose master SID holds an earlier SID of the account is still matched.
            List<String> sidsInlifeTime = new ArrayList<>();
            sidsInlifeTime.add(masterAccountSID);

            // Also check against SID History
            if (!Util.isEmpty(obj.getStringList("sIDHistory"))) {
                sidsInlifeTime.addAll(obj.getStringList("sIDHistory"));
            }

            // A caller that already holds the shadow attributes passes them in, and no directory
            // search is made. Otherwise the lookup may still return null, and then only the
            // DN-type processing below runs.
            if (shadowAttrs == null) {
                shadowAttrs = getShadowAccountAttributes(identity, sidsInlifeTime, schema);
            }

            if (shadowAttrs != null) {
                String shadowAccountDN = (String) shadowAttrs.get("distinguishedName");

                if (Util.isNotNullOrEmpty(shadowAccountDN) && schema.getAttributeDefinition("shadowAccountDN") != null) {
                    // Strip the extended parts from the DN
                    if (this.isGroupNativeIdentityGUID) {
                        ExtendedDN ext = new ExtendedDN(shadowAccountDN);
                        shadowAccountDN = ext.getDn();
                    }
                    attributes.put("shadowAccountDN", shadowAccountDN);
                }

                // Removed so the copy loop below does not write the shadow account's DN over
                // the primary account's distinguishedName.
                shadowAttrs.remove("distinguishedName");

                String shadowAccountObjectGuid = (String) shadowAttrs.get("objectguid");

                if (Util.isNotNullOrEmpty(shadowAccountObjectGuid) && schema.getAttributeDefinition("shadowAccountGuid") != null) {
                    attributes.put("shadowAccountGuid", shadowAccountObjectGuid);
                }

                // Removed for the same reason, so the primary account keeps its own
                // objectguid.
                shadowAttrs.remove("objectguid");

                // Merge the MemberOf group from primary and shadow account

                if (schema.getAttributeDefinition("memberOf") != null) {
                    List<String> userMemberOfVal = (List<String>) attributes.get("memberOf");

                    if (userMemberOfVal == null) {
                        userMemberOfVal = new ArrayList<>();
                    }

                    // A non-null result means the shadow account's domain has a membership filter.
                    // In that case groups are searched in the resource forest instead of being
                    // taken from the shadow account's memberOf.
                    DomainConfig dc = isShadowMembershipFilterPresent(shadowAccountDN);

                    if (dc != null) {
                        List<String> groupList = filterShadowAccountMemberOf(shadowAccountDN, dc);

                        // The shadow memberOf key is always removed; filtered groups are added
                        // when the search found any.
                        shadowAttrs.remove("memberOf");

                        if (!Util.isEmpty(groupList)) {

                            // Groups are appended after the primary account's values; duplicates
                            // are not removed.
                            userMemberOfVal.addAll(groupList);

                            attributes.put("memberOf", userMemberOfVal);
                        }
                    } else {
                        processMemberOfList(attributes, shadowAttrs, userMemberOfVal);
                    }
                }

                // Whatever is left in shadowAttrs replaces the primary account's value of the same
                // name. That is why the DN, GUID and memberOf keys are removed above once they
                // have been handled.
                for (String attrName : shadowAttrs.keySet()) {
                    attributes.put(attrName, shadowAttrs.get(attrName));
                }
            }

            // Runs whenever objectSid is present, whether or not a shadow account was found.
            if (this.isGroupNativeIdentityGUID) {
                _connectorInstance.processROForDNTypeAttrs(obj);
            }
        }
    }

    /**
     * Adds the shadow account groups to the primary account memberOf list.
     *
     * @param attributes
     * @param shadowAttrs
     * @param userMemberOfVal
     */
    @SuppressWarnings("unchecked")
    private void processMemberOfList(Attributes<String, Object> attributes, Attributes<String, Object> shadowAttrs, List<String> userMemberOfVal) {

        // Each shadow value is parsed as an extended DN. In GUID mode its objectGUID is added,
        // otherwise its plain DN. Primary values stay first and duplicates are kept.
        List<String> memberOf = (List<String>) shadowAttrs.get("memberOf");

        if (!Util.isEmpty(memberOf)) {

            List<ExtendedDN> extendedDNList = new ArrayList<>();

            for (String memberOfDn : Util.safeIterable(memberOf)) {
                extendedDNList.add(new ExtendedDN(memberOfDn));
            }

            for (ExtendedDN edn : extendedDNList) {

                if (this.isGroupNativeIdentityGUID) {
                    userMemberOfVal.add(edn.getObjectGUID());
                } else {
                    userMemberOfVal.add(edn.getDn());
                }
            }

            attributes.put("memberOf", userMemberOfVal);

            shadowAttrs.remove("memberOf");
        }
    }

    /**
     * Find the shadow account details from the resource forests.
     *
     * @param identity
     * @param sidsInlifeTime
     * @param schema
     * @return the shadow account attributes, or null if none was found
     */
    @SuppressWarnings("unchecked")
    private Attributes<String, Object> getShadowAccountAttributes(String identity, List<String> sidsInlifeTime, Schema schema) {

        // Returns the attributes from the first domain, in list order, where a matching shadow
        // account is found; later domains are not searched. Any exception is logged and not
        // rethrown, so the caller gets null or whatever had been built before the failure.
        Attributes<String, Object> shadowAttributes = null;

        try {
            List<String> excangeAttrsToReturn = getExchAttrsFromSchema(schema);

            Map<String, List<DomainConfig>> resourceForestDomainMap = _connectorInstance.getADApplicationConfig().getResourceforestDomainMap();

            String identityDomain = ADUtil.getDomainDNFromSearchDN(identity);

            if (!Util.isEmpty(resourceForestDomainMap)) {

                _log.debug(() -> ( "Getting shadow account details from the managed system for: " + identity ));

                List<DomainConfig> domainList = getResourceForestDomainList(identityDomain);

                for (DomainConfig domain : Util.safeIterable(domainList)) {

                    String domainDN = domain.getDomainDN();

                    // Skip collecting shadow account details from the same domain of the primary account.
                    if (Util.isNotNullOrEmpty(identityDomain) && Util.isNotNullOrEmpty(domainDN) && identityDomain.equalsIgnoreCase(domainDN)) {
                        // The primary account's own domain is never searched for its shadow
                        // account. The domain DN comparison ignores case.
                        continue;
                    }

                    LdapContext ctx = getLdapContextForDomain(domainDN);

                    setRequestControl(ctx);

                    // if shadow membership is disabled, then remove the attributes from list
                    List<String> domainAttrsToReturn = new ArrayList<>(excangeAttrsToReturn);
                    if (domain.getDisableShadowAccountMembership())
                        domainAttrsToReturn.remove("memberOf");

                    _log.debug(() ->  (" Searching for shadow account details in the domain: " + domainDN) );

                    SearchResult searchResult = searchExchangeAttributes(sidsInlifeTime, domainDN, ctx, domainAttrsToReturn);

                    if (searchResult != null && Util.isNotNullOrEmpty(searchResult.getNameInNamespace())) {

                        shadowAttributes = _connectorInstance.buildAttributesLDAPClass(searchResult.getNameInNamespace(), schema,
                                searchResult.getAttributes());

                        if (shadowAttributes != null) {

                            _log.debug( () -> ("Found shadow account details in the domain: " + domainDN + " for: " + identity));

                            // In GUID mode this name carries the extended parts requested by the
                            // control; processShadowAccountAttibutes strips them before storing
                            // shadowAccountDN.
                            shadowAttributes.put("distinguishedName", searchResult.getNameInNamespace());

                            Attributes ba = new Attributes();

                            ba = _connectorInstance.processBinaryAttributes(searchResult.getAttributes());

                            if (!Util.isEmpty(ba) && !Util.isEmpty(shadowAttributes)) {

                                // Binary attribute values replace any entries of the same name
                                // built above.
                                shadowAttributes.putAll(ba);
                            }
                        }

                        break;
                    }
                }
            }
        } catch (Exception exp) {
            _log.error(() -> "Exception occurred while aggregating shadow account attributes", exp);
        }

        return shadowAttributes;
    }

    /**
     * Adds the extended DN control to the context when groups are identified by GUID.
     *
     * @param ctx
     */
    private void setRequestControl(LdapContext ctx) {

        // The extended DN control is appended after any controls already set on the context. Any
        // failure is ignored, and the search then runs without the control.
        try {

            if (this.isGroupNativeIdentityGUID) {

                Control extendedDNControl = ExtendedDN.getExtendedDNControl();

                List<Control> controlList = new ArrayList<> ();
                // Preserve existing controls
                if (ctx.getRequestControls() != null && !Util.isEmpty(ctx.getRequestControls())) {
                    controlList.addAll(Arrays.asList(ctx.getRequestControls()));
                }

                // Add new control
                controlList.add(extendedDNControl);

                // Request control
                ctx.setRequestControls(controlList.toArray(new Control[controlList.size()]));
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Returns the resource forest domains to search for the given account domain.
     *
     * @param identityDomain
     * @return
     */
    private List<DomainConfig> getResourceForestDomainList(String identityDomain) {

        // Results are cached per account domain DN for the life of this instance, so a
        // configuration change after the first lookup for a domain is not seen.
        List<DomainConfig> resourceForestDomainList = new ArrayList<>();

        // Look up the map for the domain
        if (!Util.isEmpty(this._accountDomainToResourceForestMap) && this._accountDomainToResourceForestMap.containsKey(identityDomain)) {

            resourceForestDomainList = _accountDomainToResourceForestMap.get(identityDomain);

        } else {  // New domain, calculate it

            //map to be processed
            Map<String, List<DomainConfig>> resourceForestDomainMap = new HashMap<>();

            //retreive the resource forest map and put it in resourceForestDomainMap
            if (!Util.isEmpty(_connectorInstance.getADApplicationConfig().getResourceforestDomainMap())) {

                resourceForestDomainMap.putAll(_connectorInstance.getADApplicationConfig().getResourceforestDomainMap());

            }

            if (!Util.isEmpty(resourceForestDomainMap)) {

                // retrieving identityForest from identityDomain
                // and trying to locate exchange forest with accountForest is same as identityForest
                // if found then only collecting shadow accounts from for that exchange forest
                if(resourceForestDomainMap.size() > 1) {

                    // With more than one resource forest, the map is narrowed to the exchange
                    // forest whose account forest list contains the account's forest. Example:
                    // forests res1 and res2, an account in corp, and an exchange config with
                    // exchange forest res2 that lists corp leave only res2. The key comparison
                    // ignores case; the lookup in the account forest list does not.
                    String identityForest = _connectorInstance.getADApplicationConfig().getForestNameFromSearchDN(identityDomain);

                    if (Util.isNotNullOrEmpty(identityForest)) {

                        List<ExchangeConfig> exchangeConf = _connectorInstance.getADApplicationConfig().getExchangeConfigList();

                        for (ExchangeConfig exconfObj : Util.safeIterable(exchangeConf)) {

                            if (exconfObj != null && Util.isNotNullOrEmpty(exconfObj.getExchangeForest())) {

                                List<String> accountForest = exconfObj.getAccountForestList();

                                if (!Util.isEmpty(accountForest) && accountForest.contains(identityForest)) {

                                    resourceForestDomainMap.keySet().removeIf(key -> !key.equalsIgnoreCase(exconfObj.getExchangeForest()));

                                    break;
                                }
                            }
                        }
                    }
                }

                // Getting the resource forest domain list
                // so that we can iterate this to get email attributes based on identity domain
                final Map.Entry<String, List<DomainConfig>> firstEntry = resourceForestDomainMap.entrySet().iterator().next();

                // The domains of the first remaining forest are used. When no exchange config
                // narrowed the map, which forest that is depends on HashMap iteration order.
                if (firstEntry != null) {

                    resourceForestDomainList = firstEntry.getValue();

                    if (this._accountDomainToResourceForestMap == null) {
                        this._accountDomainToResourceForestMap = new HashMap<>();
                    }

                    _accountDomainToResourceForestMap.put(identityDomain, resourceForestDomainList);
                }
            }
        }

        return resourceForestDomainList;
    }

    /**
     * Returns the exchange related attribute names of the schema.
     *
     * @param schema
     * @return
     */
    public List<String> getExchAttrsFromSchema(Schema schema) {

        // Copy the exchange attributes to a new list
        List<String> attributesToReturn = new ArrayList<>();

        // Matches names starting with msexch in any case, or names whose lowercase form is in
        // Constants.exchAttributes, so entries there must be lowercase to match. For example,
        // msExchMasterAccountSid matches. A new list is built on every call, so callers may change
        // it.
        for (String attributeName : schema.getAttributeInternalOrNames()) {

            if (Util.isNotNullOrEmpty(attributeName)
                    && (attributeName.toLowerCase().startsWith("msexch") || Constants.exchAttributes.contains(attributeName.toLowerCase()))) {

                attributesToReturn.add(attributeName);
            }
        }

        return attributesToReturn;
    }

    /**
     * Returns the cached context for the domain, or creates a new one.
     *
     * @param domainDN
     * @return
     * @throws ConnectorException
     */
    private LdapContext getLdapContextForDomain(String domainDN) throws ConnectorException {

        LdapContext ctx = null;

        // A context already in the map is returned as is. Otherwise a new context is created on
        // every call, and this method does not add it to the map.
        if (_contextMap.containsKey(domainDN)) {
            ctx = _contextMap.get(domainDN);
        } else {
            ctx = _connectorInstance.createContextForDN(domainDN);
        }

        return ctx;
    }

    /**
     * Are resource forest configured
     *
     * @return boolean
     */
    public boolean isResourceForestConfigured() {

        ADApplicationConfig appconfig = _connectorInstance.getADApplicationConfig();

        return (appconfig != null && !Util.isEmpty(appconfig.getResourceforestDomainMap()));

    }

    /**
     * Find the exchange attributes under resource forest
     *
     * @param sidsInlifeTime
     * @param domainDN
     * @param ctx
     * @param exchAttrList
     * @return
     * @throws ConnectorException
     * @throws NamingException
     */
    private SearchResult searchExchangeAttributes(List<String> sidsInlifeTime, String domainDN, LdapContext ctx, List<String> exchAttrList)
            throws ConnectorException, NamingException {

        SearchResult sr = null;
        SearchControls ctls = _connectorInstance.getSearchControls("account", null);

        // An empty attribute list becomes an empty array, which asks the server for no attributes.
        ctls.setReturningAttributes(exchAttrList.toArray(new String[EMPTY_ARRAY.length]));

        // Search for objects using the filter
        NamingEnumeration entry = null;
        Name name = _connectorInstance.getCompositeName(domainDN);
        String searchFilter = "";

        // With no SIDs no search is made and null is returned.
        if(!Util.isEmpty(sidsInlifeTime)) {

            try {

                List<String> sidFilter = new ArrayList<>();

                for (String sid : Util.safeIterable(sidsInlifeTime)) {
                    sidFilter.add("(msExchMasterAccountSid="+sid+")");
                }

                // Example with SIDs S-1 and S-2:
                // (&(sAMAccountType=805306368)(msExchRecipientTypeDetails=2)(|(msExchMasterAccountSid=S-1)(msExchMasterAccountSid=S-2))).
                searchFilter = "(&(sAMAccountType=805306368)(msExchRecipientTypeDetails=2)(|" + String.join("", sidFilter)+ "))";

                entry = _connectorInstance.performSearch(ctx, name, searchFilter, ctls);

                // Only the first result that has both attributes and a name is kept.
                while (_connectorInstance.hasMore(entry)) {
                    sr = (SearchResult) entry.next();

                    // If attributes null, then not interested in this object.
                    if (sr == null || sr.getAttributes() == null || sr.getNameInNamespace() == null) {
                        continue;
                    }
                    else {
                        break;
                    }
                }
            } catch (ServiceUnavailableException ce) {

                // Retry once with a fresh context when the domain controller is unavailable.
                final String urlFromCtx = _connectorInstance.getURLFromContext(ctx);

                _log.info(() ->  (get_requestID() +
                        " Caught ServiceUnavailableException while trying to read from : " + domainDN + " - " + urlFromCtx + " - " + ce.getMessage()));

                // The failed context is closed and the search is retried once on a new one. If the
                // context cannot be rebuilt, the original exception is thrown. A second failure
                // propagates to the caller.
                _connectorInstance.closeContext(ctx);
                ctx = null;

                // Try to create the context again
                LdapContext ctxTemp = _connectorInstance.createContextForDN(domainDN);

                if (ctxTemp == null) {
                    throw ce;
                }

                ctx = ctxTemp;
                // Retry the search with new context
                entry = _connectorInstance.performSearch(ctx, name, searchFilter, ctls);

                while (_connectorInstance.hasMore(entry)) {
                    sr = (SearchResult) entry.next();

                    // If attributes null,
                    // then not interested in this object.
                    if (sr == null || sr.getAttributes() == null || sr.getNameInNamespace() == null) {
                        continue;
                    } else {
                        return sr;
                    }
                }

                _log.info( () -> (get_requestID() + " Successfully connected after retry."));
            } finally {

                // The enumeration is closed on every path, including the early return from the
                // retry loop.
                closeEnumeration(entry);
                entry = null;
            }
        }

        return sr;
    }

    /**
     * Filter the domain specific groups of shadow account
     * @param shadowAccountDN
     * @param shadowDomainConfig
     * @return
     */
    private List<String> filterShadowAccountMemberOf(String shadowAccountDN, DomainConfig shadowDomainConfig) {

        // Searches every domain of the shadow account's forest, named by the domain config, and
        // collects matching groups from all of them. If the forest name is empty or not in the
        // resource forest map, the list comes back empty. Errors are logged at error level, and
        // the groups found so far are returned.
        List<String> groupList = new ArrayList<>();
        String shadowMembershipFilter = shadowDomainConfig.getShadowAccountMembershipFilter();
        String shadowAccountForestName = shadowDomainConfig.getForestName();

        List<DomainConfig> resourceForestDomainList = null;

        try {
            List<String> retCtl = new ArrayList<>();

            if (Util.isNotNullOrEmpty(shadowAccountForestName) && !Util.isEmpty(_connectorInstance.getADApplicationConfig().getResourceforestDomainMap())) {

                resourceForestDomainList = _connectorInstance.getADApplicationConfig().getResourceforestDomainMap().get(shadowAccountForestName);
            }

            for (DomainConfig domain : Util.safeIterable(resourceForestDomainList)) {

                String domainDN = domain.getDomainDN();
                Name name = null;
                NamingEnumeration entry = null;
                LdapContext ctx = getLdapContextForDomain(domainDN);

                setRequestControl(ctx);

                SearchControls ctls = null;

                SearchResult sr = null;

                retCtl.clear();

                ctls = _connectorInstance.getSearchControls("group", null);

                // Only the group DN is needed
                retCtl.add("distinguishedName");

                ctls.setReturningAttributes(retCtl.toArray(new String[EMPTY_ARRAY.length]));
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                name = _connectorInstance.getCompositeName(domainDN);

                _connectorInstance.escapeDN(shadowAccountDN);

                // List all groups of the shadow account that match the membership filter
                String detailed = "(&(objectCategory=group)(member=" + escapeFilterValue(shadowAccountDN) + ")(" + shadowMembershipFilter + "))";

                // The configured membership filter is wrapped in its own parentheses here, so it
                // must be stored without an outer pair. Example: shadow DN CN=a(1),DC=r with
                // filter cn=Sales* gives
                // (&(objectCategory=group)(member=CN=a\281\29,DC=r)(cn=Sales*)).
                try {

                    entry = _connectorInstance.performSearch(ctx, name, detailed, ctls);

                    while (_connectorInstance.hasMore(entry)) {

                        sr = (SearchResult) entry.next();

                        if (sr == null || sr.getNameInNamespace() == null) {
                            continue;
                        }else {

                            ExtendedDN extendedDN = new ExtendedDN(sr.getNameInNamespace());

                            String dn = extendedDN.getDn();
                            String groupObjectGUID = extendedDN.getObjectGUID();

                            // A group whose name yields no objectGUID falls back to the plain DN,
                            // even in GUID mode.
                            if (this.isGroupNativeIdentityGUID && Util.isNotNullOrEmpty(groupObjectGUID)) {

                                groupList.add(groupObjectGUID);

                            } else {

                                groupList.add(dn);

                            }
                        }
                    }
                } catch (ServiceUnavailableException ce) {
                    String urlFromCtx = _connectorInstance.getURLFromContext(ctx);

                    _log.debug( () ->(get_requestID() +   " Caught ServiceUnavailableException while trying to read from : " + domainDN + " - " +
                            urlFromCtx + " - " + ce.getMessage()));

                    _connectorInstance.closeContext(ctx);
                    ctx = null;

                    // Try to create the context again
                    LdapContext ctxTemp = _connectorInstance.createContextForDN(domainDN);

                    if (ctxTemp == null) {
                        throw ce;
                    }

                    ctx = ctxTemp;

                    // Retry the search with new context
                    entry = _connectorInstance.performSearch(ctx, name, detailed, ctls);

                    while (_connectorInstance.hasMore(entry)) {
                        sr = (SearchResult) entry.next();

                        // If there is no name, then not interested in this object.
                        if (sr == null || sr.getNameInNamespace() == null) {
                            continue;
                        } else {

                            ExtendedDN extendedDN = new ExtendedDN(sr.getNameInNamespace());

                            String dn = extendedDN.getDn();
                            String groupObjectGUID = extendedDN.getObjectGUID();

                            if (this.isGroupNativeIdentityGUID && Util.isNotNullOrEmpty(groupObjectGUID)) {

                                groupList.add(groupObjectGUID);

                            } else {

                                groupList.add(dn);

                            }
                        }
                    }

                    _log.debug( () -> (get_requestID()+" Successfully connected after retry."));

                } finally {
                    closeEnumeration(entry);
                    entry = null;
                }
            }
        } catch (Exception e) {

            _log.error(
                    () -> ("Exception occurred while aggregating shadow account membership using shadowAccountMembershipFilter for the shadow account : "
            + shadowAccountDN), e);
        }
        return groupList;
    }

    /**
     * Escapes a value for use inside an LDAP search filter (RFC 4515).
     *
     * @param value
     * @return
     */
    private static String escapeFilterValue(String value) {

        // Only backslash, asterisk, parentheses and NUL are replaced, each by a backslash and two
        // hex digits; for example a*(b) becomes a\2a\28b\29. All other characters, including
        // non-ASCII, pass through unchanged. Null returns null.
        if (value == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(value.length());

        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the domain config of the shadow account if it has a membership filter.
     *
     * @param shadowAccountDN
     * @return
     */
    private DomainConfig isShadowMembershipFilterPresent(String shadowAccountDN) {

        // Returns null when the shadow account's domain has no config or an empty membership
        // filter. The caller then merges the shadow memberOf values unfiltered.
        DomainConfig shadowDomainConfig = null;

        String identityDomain = ADUtil.getDomainDNFromSearchDN(shadowAccountDN);

        DomainConfig shadowAccountDomainConfig = _connectorInstance.getADApplicationConfig().getDomainConfigFromDomainDN(identityDomain);

        if (shadowAccountDomainConfig != null && Util.isNotNullOrEmpty(shadowAccountDomainConfig.getShadowAccountMembershipFilter())) {

            shadowDomainConfig = shadowAccountDomainConfig;
        }

        return shadowDomainConfig;
    }

    /**
     * Excludes shadow accounts from account searches on resource forest domains.
     *
     * @param itr
     */
    public void updateResourceForestContainerFilter(LDAPConnector.ContainerIterator itr) {

        // Applies only to account searches whose base DN lies in a configured resource forest
        // domain. The first matching domain ends the loop.
        if ("account".equals(itr.getObjectType()) && isResourceForestConfigured() && Util.isNotNullOrEmpty(itr._baseDn)) {

            Map<String, List<DomainConfig>> resourceForestDomainMap = _connectorInstance.getADApplicationConfig().getResourceforestDomainMap();

            String containerDomain = ADUtil.getDomainDNFromSearchDN(itr._baseDn);

            // For each domain filter will be appended with msExchRecipientTypeDetails is null or msExchRecipientTypeDetails != 2
            forests:
            for (String forestName : Util.safeIterable(resourceForestDomainMap.keySet())) {

                List<DomainConfig> configs = resourceForestDomainMap.get(forestName);

                for (DomainConfig dconf : configs) {

                    if (containerDomain.equalsIgnoreCase(dconf.getDomainDN())) {

                        String searchString = itr._searchString;

                        // Keeps entries with no msExchRecipientTypeDetails or with a value other
                        // than 2. This is the inverse of the recipient type the shadow account
                        // search matches, so shadow accounts are kept out of these account
                        // searches.
                        String updatedFilter = "(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))";

                        if (Util.isNotNullOrEmpty(searchString)) {

                            searchString = "(&(" + searchString + ")(" + updatedFilter + "))";
                        } else {
                            searchString = updatedFilter;
                        }

                        itr._searchString = searchString;

                        break forests;
                    }
                }
            }
        }
    }

    /**
     * Close the enumeration
     *
     * @param enumeration
     */
    void closeEnumeration(NamingEnumeration enumeration) {

        // Close failures are only logged, so the finally blocks that call this never replace the
        // search result or exception.
        try {
            if (enumeration != null) {
                enumeration.close();
                enumeration = null;
            }
        } catch (Exception e) {
            _log.warn(() -> ( get_requestID() + " " + e.getMessage() + e.getMessage()));
        }

    }

    // ---------------------------------------------------------------------------------------------------------------
    // DELEGATING METHODS.
    // THESE METHODS FORWARD TO THE CONNECTOR INSTANCE.
    // ---------------------------------------------------------------------------------------------------------------

    public boolean getBooleanAttribute(String name) {
        return _connectorInstance.getBooleanAttribute(name);
    }

    public int get_requestID() {
        return _connectorInstance.get_requestID();
    }

    public Application getApplication() {
        return _connectorInstance.getApplication();
    }

    public Object getAttribute(String name) {
        return _connectorInstance.getAttribute(name);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // DELEGATING METHODS ~ END
    // ---------------------------------------------------------------------------------------------------------------

    public Map<String, LdapContext> getContextMap() {
        return _contextMap;
    }

    public void setContextMap(Map<String, LdapContext> _contextMap) {
        this._contextMap = _contextMap;
    }

}
