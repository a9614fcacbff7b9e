/*
 * Runs a DirSync-based delta over every configured resource forest domain and collects the
 * resulting account changes for master accounts that live outside those domains. performDelta runs
 * a fixed order of steps. groupDelta reads incremental member changes of groups and inverts them
 * into per-shadow-account Add/Remove lists. It then resolves each shadow account to its master
 * through msExchMasterAccountSid and either caches a partial ResourceObject or queues the master
 * for a full getObject. accountDelta then reads changed shadow mailboxes and does the same
 * resolution, so a master touched by both passes lands in the full-getObject list. Pages are
 * chained through _nextPageCookie, the final cookie per domain is kept in _domainCookie, and
 * lookup contexts cached in _domainTocontextMap are closed by clearContextMap.
 */
package branobex.connector.activedirectory;

import com.sun.jndi.ldap.ctl.DirSyncControl;
import com.sun.jndi.ldap.ctl.DirSyncResponseControl;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.GenericLDAPControl;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Holds per-run state: the cache of master ResourceObjects, the full-getObject list and the final
 * cookies are read by callers through the getters after performDelta returns, and each delta pass
 * adds to the same cache and list rather than replacing them.
 */
public class ResourceForestDeltaIterator {

    /**
     * logger instance used for this class.
     */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(ResourceForestDeltaIterator.class);

    /**
     * ADLDAPConnector instance
     */
    private ADLDAPConnector _connectorInstance;
    /**
     * ApplicationConfiguration instance
     */
    private ADApplicationConfig _appConfig;

    /**
     * Schema instance for Delta aggregation task
     */
    Schema _schema;

    /**
     * List of domainConfig objects created for list of domains defined in ApplicationConfig
     */
    List<DomainConfig> _domainList;
    /**
     * List of master account objects for which a full getObject needs to be executed
     */
    List<ExtendedDN> _objectsRequiredFullGetObject;
    /**
     * Map contains cached data from filtered search for account and group member delta
     */
    Map<ExtendedDN, ResourceObject> _cachedResourceForestRO;
    /**
     * Domain DN to the last DirSync cookie, written by getNextDeltaPage only once the server
     * reports no more data for that domain; a domain whose search failed or was never run has no
     * entry.
     */
    Map<String, byte[]> _domainCookie;
    /**
     * Cookie returned with a page when the server reports more data; used for the next page.
     */
    private byte[] _nextPageCookie;
    /**
     * Domain DN to an LDAP context opened by getMasterAccountSID for shadow account lookups; the
     * contexts stay open across both delta passes and are closed only by clearContextMap.
     */
    Map<String, LdapContext> _domainTocontextMap;
    Map<ExtendedDN, ExtendedDN> _shadowToMasterExTDNMap;
    /**
     * Domain DN to DomainConfig, reloaded by every initContainer call; groupDelta uses it to skip
     * shadow accounts in domains that disable shadow account membership.
     */
    Map<String, DomainConfig> _resourceForestDomains;
    Map<String, Object> _options;
    Map<String, String> _sidToDomainDNMap;
    boolean _initializeDirSync;
    /**
     * True when the account schema's native identity is the GUID; it picks GUID or DN as the
     * ResourceObject identity and, together with the group flag, turns on the extended DN request
     * control.
     */
    boolean _guidAccountNativeId;
    boolean _guidGroupNativeIdentity;
    /**
     * Set by initContainer; true only when every domain in the list disables shadow account
     * membership, which switches the group filter in getSearchFilter.
     */
    boolean _isDisableShadowAccountMembershipForAllDomains;
    /**
     * Control value passed unchanged to the GenericLDAPControl built in getRequestControl.
     */
    private final byte[] ASN_ENCODED_VALUE_1 = {0x30,0x03,0x02,0x01,0x01};


    /**
     * @param schema schema instance to create ResourceObjects
     * @param connectorInstance Instance of the connector
     * @param options delta aggregation options
     */
    public ResourceForestDeltaIterator(Schema schema, ADLDAPConnector connectorInstance, Map<String, Object> options) {
        // All collections start empty and all flags false; the flags get their real values only in
        // init and initContainer, so no search method should run before performDelta has called
        // init.
        _domainList = new ArrayList<>();
        _objectsRequiredFullGetObject = new ArrayList<>();
        _cachedResourceForestRO = new HashMap<>();
        _domainCookie = new HashMap<>();
        _domainTocontextMap = new HashMap<>();
        _shadowToMasterExTDNMap = new HashMap<>();
        _resourceForestDomains = new HashMap<>();
        _sidToDomainDNMap = new Hashtable<>();
        _initializeDirSync = false;
        _guidAccountNativeId = false;
        _guidGroupNativeIdentity = false;
        _isDisableShadowAccountMembershipForAllDomains = false;
        _connectorInstance = connectorInstance;
        _options = options;
        _schema = schema;
    }

    /**
     * The order matters: init sets the native identity flags used by both passes, and groupDelta
     * must fill the cache before accountDelta so that accountDelta can spot masters that already
     * have a group change and queue them for a full getObject.
     */
    public void performDelta() {
        init();
        groupDelta();
        accountDelta();
        // Closes the lookup contexts opened during both passes; the per-domain search contexts are
        // already closed in each pass's finally block.
        clearContextMap();
    }

    /**
     * Initialization method to be called at the start delta iteration.
     * Gets the domain list from application config
     * Set Resource forest domain map
     */
    private void init() {
        _log.debug(() -> "Initializing delta iteration for Resource Forest");
        // The account native identity is taken from this iterator's schema, while the group one is
        // taken from the application's "group" schema.
        _guidAccountNativeId = ADUtil.isNativeIdentityGUID(_schema);
        _guidGroupNativeIdentity = ADUtil.isNativeIdentityGUID(_connectorInstance.getApplication().getSchema("group"));
        if (_options != null) {
            _initializeDirSync = Util.getBoolean(_options, "initializeDirSync");
        }
        // groupDelta and accountDelta each call initContainer again and iterate their own local
        // list, so this assignment also refreshes the shadow membership flag and the domain map
        // before the first pass.
        _domainList = initContainer();
    }
    public List<DomainConfig> initContainer(){
        // Flattens the forest-to-domains map into one list in key iteration order; forests whose
        // list is empty are skipped.
        List<DomainConfig> domainList = new ArrayList<>();
        Map<String,List<DomainConfig>> forestDomainMap = _connectorInstance.getADApplicationConfig().getResourceforestDomainMap();
        for(String forestName:Util.safeIterable(forestDomainMap.keySet())){
            if(!Util.isEmpty(forestDomainMap.get(forestName))) {
                domainList.addAll(forestDomainMap.get(forestName));
            }
        }
        // For each domain the flag becomes true until the first domain that keeps shadow
        // membership enabled sets it false and stops the loop; e.g. [disabled, enabled] ends
        // false, [disabled, disabled] ends true. An empty list leaves the flag at its previous
        // value.
        for(DomainConfig dc:Util.safeIterable(domainList)) {
            if (!dc.getDisableShadowAccountMembership()) {
                _isDisableShadowAccountMembershipForAllDomains = false;
                break;
            }
            _isDisableShadowAccountMembershipForAllDomains = true;
        }
        // Refreshed here so that every caller of initContainer also sees the current domain DN
        // lookup map.
        _resourceForestDomains = _connectorInstance.getADApplicationConfig().getResourceForestDomains();
        return domainList;
    }

    /**
     * Method to perform the group delta for each of the domain in the Resource Forest
     */
    private void groupDelta() {
        List<DomainConfig> dcList = initContainer();
        // Keyed by the member (the shadow account), not by the group: shadow DN to an "Add" and/or
        // "Remove" entry, each holding the groups whose membership changed, filled by
        // updateFinalMemChangeMap.
        Map<ExtendedDN, Map<String, List<ExtendedDN>>> finalMembershipChangeMap = new HashMap<>();
        _log.info(() -> " Starting the group member delta for the Resource Forest");
        for (DomainConfig dc : Util.safeIterable(dcList)) {
            LdapContext ctx = null;
            try {
                String domainDN = dc.getDomainDN();
                _log.debug(() -> get_requestID() + " Executing Resource Forest Delta Group Membership for the domain :" + domainDN);
                // Group filter depends on the all-domains flag and on the domain's own
                // shadowAccountMembershipFilter.
                String filter = getSearchFilter(dc, true);
                // Requests only the member attribute; getRequestControl may later clear the
                // returning-object flag on this same instance, which then holds for every page of
                // this domain.
                SearchControls sclt = getSearchControl(true);
                // The cookie comes from the saved users_cookie whenever the schema type is
                // "account", so group and account passes start from the same saved point; a null
                // cookie skips the domain with no search at all.
                byte[] cookie = readLastSavedCookiesForDomain(domainDN);
                if (cookie != null) {
                    // One search context per domain, closed in the finally block whether the pages
                    // finish or fail.
                    ctx = _connectorInstance.createContextForDN(domainDN);
                    do {
                        // Controls are rebuilt and set before every search. This local cookie is
                        // replaced by the response cookie when the server reports more data.
                        ArrayList<Control> reqControl = getRequestControl(ctx, cookie, true, sclt);
                        Control[] ca = reqControl.toArray(new Control[reqControl.size()]);
                        ctx.setRequestControls(ca);
                        Name name = _connectorInstance.getCompositeName(domainDN, ctx);
                        NamingEnumeration<SearchResult> searchResult = _connectorInstance.performSearch(ctx, name, filter, sclt);
                        // Each entry is a changed group; its added and removed member values
                        // arrive under separately ranged member attribute names.
                        while (searchResult != null && searchResult.hasMore()) {
                            SearchResult sr = searchResult.next();
                            Attributes attrs = sr.getAttributes();
                            List<ExtendedDN> listOfAddedDn = new ArrayList<>();
                            List<ExtendedDN> listOfRemovedDn = new ArrayList<>();
                            ExtendedDN groupExtDN = new ExtendedDN(sr.getNameInNamespace());
                            groupExtDN.getDn();
                            // The code treats values under range=1-1 as members added and values
                            // under range=0-0 as members removed since the cookie.
                            Attribute membersAdded = attrs.get("member;range=1-1");
                            Attribute membersRemoved = attrs.get("member;range=0-0");
                            if (membersAdded != null) {
                                NamingEnumeration vals = membersAdded.getAll();
                                if (vals != null) {
                                    while (vals.hasMore()) {
                                        Object val = vals.next();
                                        // Each value is parsed through ExtendedDN so that, when
                                        // the extended DN control is on, the member's GUID is
                                        // available from getObjectGUID in addition to its DN.
                                        ExtendedDN extDnMember = new ExtendedDN(val.toString());
                                        listOfAddedDn.add(extDnMember);
                                    }
                                }
                            }
                            if (membersRemoved != null) {
                                NamingEnumeration vals = membersRemoved.getAll();
                                if (vals != null) {
                                    while (vals.hasMore()) {
                                        Object val = vals.next();
                                        ExtendedDN extDnMember = new ExtendedDN(val.toString());
                                        listOfRemovedDn.add(extDnMember);
                                    }
                                }
                            }
                            // Every added or removed member is recorded against the group,
                            // inverting group-to-members into member-to-groups.
                            if (!listOfAddedDn.isEmpty()) {
                                for (ExtendedDN edn : Util.safeIterable(listOfAddedDn)) {
                                    updateFinalMemChangeMap(finalMembershipChangeMap, groupExtDN, edn, "Add");
                                }
                            }
                            if (!listOfRemovedDn.isEmpty()) {
                                for (ExtendedDN edn : Util.safeIterable(listOfRemovedDn)) {
                                    updateFinalMemChangeMap(finalMembershipChangeMap, groupExtDN, edn, "Remove");
                                }
                            }
                        }
                        // getNextDeltaPage returns true while the server reports more data.
                        boolean hasNext = getNextDeltaPage(searchResult, ctx, domainDN, cookie, false);
                        if (!hasNext) {
                            break;
                        }
                        // Continues with the cookie saved by getNextDeltaPage, since that method
                        // cannot replace the caller's local cookie.
                        cookie = _nextPageCookie;
                    }
                    while (true);
                }
            } catch (Exception e) {
                // A failure abandons only the rest of this domain; changes already collected into
                // the map are kept and the loop moves on to the next domain, with no cookie stored
                // for this one.
                _log.error(() -> get_requestID() + "Exception occurred while performing Resource Forest delta groupMembership task ", e);
            } finally {
                if (ctx != null) {
                    _log.debug(() -> " Group Delta completed for the domain: " + dc.getDomainDN() + ", closing the context");
                    _connectorInstance.closeContext(ctx);
                }
            }
        }
        // Map the membership changes of the shadow accounts onto their master accounts
        if (!Util.isEmpty(finalMembershipChangeMap)) {
            for (ExtendedDN edn : finalMembershipChangeMap.keySet()) {
                ExtendedDN masterExtDN = null;
                String bindString = "";
                // The shadow account is read by GUID when the parsed member value carried one,
                // e.g. "{abc}" becomes "<GUID=abc>", otherwise by its plain DN.
                if (Util.isNotNullOrEmpty(edn.getObjectGUID())) {
                    String objectGUID = edn.getObjectGUID();
                    objectGUID = objectGUID.replace("{", "").replace("}", "");
                    bindString = "<GUID=" + objectGUID + ">";
                } else {
                    bindString = edn.getDn();
                }
                // The domain is derived from the shadow account's DN, so the per-domain disable
                // setting applies to the member's domain, not the group's.
                String domainDN = ADUtil.getDomainDNFromSearchDN(edn.getDn());
                // Shadow accounts in a domain that disables shadow account membership are dropped
                // here; domains missing from the map are not skipped.
                if (!Util.isEmpty(_resourceForestDomains) && _resourceForestDomains.containsKey(domainDN)) {
                    DomainConfig dc = _resourceForestDomains.get(domainDN);
                    if (dc != null && dc.getDisableShadowAccountMembership()) {
                        continue;
                    }
                }
                String masterGUID = "";
                String masterDN = "";
                String masterSID = "";
                Map<String, Object> masterAccountDnAndGuid = new HashMap<>();
                // With no context passed, the lookup reuses the cached context for the domain or
                // opens and caches a new one.
                Attributes shadowAccountAttrs = getMasterAccountSID(domainDN, bindString, null, null);
                if (shadowAccountAttrs != null) {
                    // The SID is read back as a String from the converted attributes, so
                    // processBinaryAttributes is relied on to turn the binary SID into its string
                    // form.
                    branobex.object.Attributes shadowBinaryAttributes = _connectorInstance.processBinaryAttributes(shadowAccountAttrs);
                    if (!Util.isEmpty(shadowBinaryAttributes)) {
                        masterSID = (String) shadowBinaryAttributes.get("msExchMasterAccountSid");
                        if (Util.isNotNullOrEmpty(masterSID)) {
                            masterAccountDnAndGuid = getMasterAccountDnAndGuid(masterSID);
                            masterGUID = (String) masterAccountDnAndGuid.get(ADLDAPConnector.ATTR_OBJECT_GUID);
                            masterDN = (String) masterAccountDnAndGuid.get("distinguishedName");
                            // A master is used only when both its GUID and DN were resolved;
                            // otherwise masterExtDN stays null and this shadow account's changes
                            // are dropped.
                            if (Util.isNotNullOrEmpty(masterGUID) && Util.isNotNullOrEmpty(masterDN)) {
                                masterExtDN = new ExtendedDN(masterDN);
                                masterExtDN.setObjectGUID(masterGUID);
                            }
                        }
                    }
                }
                if (masterExtDN != null) {
                    Map<String, List<ExtendedDN>> groupChangeMap = finalMembershipChangeMap.get(edn);
                    if (!Util.isEmpty(groupChangeMap)) {
                        //Both additions and removals are present
                        if (groupChangeMap.size() > 1) {
                            _objectsRequiredFullGetObject.add(masterExtDN);
                        } else {
                            String roObjectGUID = masterExtDN.getObjectGUID();
                            String roDN = masterExtDN.getDn();
                            ResourceObject ro = new ResourceObject();
                            // Identity is the DN unless account native identity is a GUID, in which
                            // case it is the GUID. UUID is always the GUID.
                            if (Util.isNotNullOrEmpty(roDN) && !_guidAccountNativeId) {
                                ro.setIdentity(roDN);
                            }
                            if (Util.isNotNullOrEmpty(roObjectGUID)) {
                                if (_guidAccountNativeId) {
                                    ro.setIdentity(roObjectGUID);
                                }
                                ro.setUuid(roObjectGUID);
                            }
                            // With exactly one key, an Add list marks the object incremental,
                            // otherwise the Remove list is taken and the object is marked as a
                            // removal.
                            List<ExtendedDN> memberOfList = groupChangeMap.get("Add");
                            if (!Util.isEmpty(memberOfList)) {
                                ro.setIncremental(true);
                            } else {
                                memberOfList = groupChangeMap.get("Remove");
                                ro.setRemove(true);
                            }
                            if (!Util.isEmpty(memberOfList)) {
                                List<String> memberOfStrList = new ArrayList<>();
                                for (ExtendedDN extDN : memberOfList) {
                                    // Group references use the same kind of identity the group
                                    // schema uses, GUID or DN.
                                    if (_guidGroupNativeIdentity) {
                                        memberOfStrList.add(extDN.getObjectGUID());
                                    } else {
                                        memberOfStrList.add(extDN.getDn());
                                    }
                                }
                                ro.setAttribute(ADLDAPConnector.ATTR_MEMBER_OF, memberOfStrList);
                            }
                            // A second change for a master already in the cache, e.g. from another
                            // shadow account mapped to it, keeps the first cached object and
                            // queues the master for a full getObject instead.
                            if (_cachedResourceForestRO.containsKey(masterExtDN)) {
                                if (!_objectsRequiredFullGetObject.contains(masterExtDN)) {
                                    _objectsRequiredFullGetObject.add(masterExtDN);
                                }
                            } else {
                                _cachedResourceForestRO.put(masterExtDN, ro);
                            }
                        }
                    }
                }
            }
        }
        _log.info(() -> "Completed the group member delta for the Resource Forest");
    }

    /**
     * Method to perform the accounts delta for each of the domain in the Resource Forest
     */
    private void accountDelta() {
        // Builds its own domain list the same way groupDelta does, so both passes cover the same
        // domains.
        List<DomainConfig> dcList = initContainer();
        for (DomainConfig dc : Util.safeIterable(dcList)) {
            LdapContext ctx = null;
            try {
                String domainDN = dc.getDomainDN();
                final String filter = getSearchFilter(dc, false);
                SearchControls sclt = getSearchControl(false);
                byte[] cookie = readLastSavedCookiesForDomain(domainDN);
                if (cookie != null) {
                    ctx = _connectorInstance.createContextForDN(domainDN);
                    // Makes msExchMasterAccountSid come back as a byte array, which the cast on
                    // the master SID value below requires.
                    updateBinaryAttributesInContext(ctx);
                    do {
                        ArrayList<Control> reqControl = getRequestControl(ctx, cookie, false, sclt);
                        Control[] ca = reqControl.toArray(new Control[reqControl.size()]);
                        ctx.setRequestControls(ca);
                        Name name = _connectorInstance.getCompositeName(domainDN, ctx);
                        NamingEnumeration<SearchResult> searchResult = _connectorInstance.performSearch(ctx, name, filter, sclt);
                        // Each entry is a changed shadow mailbox matched by the account filter.
                        while (searchResult != null && searchResult.hasMoreElements()) {
                            String targetDN = null;
                            String objectGUID = null;
                            String searchString = null;
                            SearchResult sr = searchResult.next();
                            searchString = sr.getNameInNamespace();
                            targetDN = searchString;
                            Attributes attributes = sr.getAttributes();
                            String masterSID = null;
                            // The master SID is taken from the search result when present,
                            // converted from bytes to its string form.
                            if (attributes.get("msExchMasterAccountSid") != null) {
                                Attribute masterSIDattr = attributes.get("msExchMasterAccountSid");
                                byte[] sidAsBytes = (byte[]) masterSIDattr.get();
                                masterSID = ADUtil.SIDToString(sidAsBytes);
                            }
                            // Entries that come back with no attributes produce no object.
                            if (attributes == null || attributes.size() == 0) {
                                continue;
                            }
                            // Attributes are built from the shadow account's entry but end up on
                            // an object whose identity is the master account.
                            branobex.object.Attributes allAttrs = _connectorInstance.buildAttributes(targetDN, _schema, attributes);
                            // Only logs the returned attribute names at debug level; it has no
                            // effect on the result.
                            NamingEnumeration<String> allAttrsIDs = attributes.getIDs();
                            _log.debug(() -> get_requestID() + "Printing all attributes which are returned in the result");
                            while (allAttrsIDs.hasMore()) {
                                Attribute attr = attributes.get(allAttrsIDs.next());
                                _log.debug(() -> "Attribute Name: " + attr.getID());
                            }
                            // The shadow account's GUID is needed both to re-read the master SID
                            // and to be moved into shadowAccountGuid.
                            Attribute guidAttr = attributes.get("objectguid");
                            if (guidAttr != null) {
                                byte[] guidBytes = (byte[]) guidAttr.get();
                                if (guidBytes != null) {
                                    objectGUID = _connectorInstance.getObjectGUIDAsString(guidBytes);
                                }
                                // The cached context for this domain is used, or one is built
                                // from ctx's environment.
                                if (Util.isNullOrEmpty(masterSID)) {
                                    objectGUID = objectGUID.replace("{", "").replace("}", "");
                                    String bindString = "<GUID=" + objectGUID + ">";
                                    Attributes shadowAccountAttrs = getMasterAccountSID(domainDN, bindString, ctx, null);
                                    if (shadowAccountAttrs != null) {
                                        branobex.object.Attributes shadowBinaryAttributes = _connectorInstance.processBinaryAttributes(shadowAccountAttrs);
                                        if (!Util.isEmpty(shadowBinaryAttributes)) {
                                            masterSID = (String) shadowBinaryAttributes.get("msExchMasterAccountSid");
                                        }
                                    }
                                }
                                if (Util.isNotNullOrEmpty(masterSID) && allAttrs != null) {
                                    Map<String, Object> masterAccountDnAndGuid = getMasterAccountDnAndGuid(masterSID);
                                    String masterGUID = (String) masterAccountDnAndGuid.get(ADLDAPConnector.ATTR_OBJECT_GUID);
                                    String masterDN = (String) masterAccountDnAndGuid.get("distinguishedName");
                                    if (Util.isNotNullOrEmpty(masterGUID) && Util.isNotNullOrEmpty(masterDN)) {
                                        // Moves the shadow account's own DN and GUID into the
                                        // shadow attributes before these attributes are attached
                                        // to the master's object.
                                        setShadowAccountDNGUID(targetDN, allAttrs, _schema);
                                        ResourceObject ro = new ResourceObject();
                                        // UUID is always the master's GUID; identity is the
                                        // master's GUID or DN depending on the account native
                                        // identity setting.
                                        ro.setUuid(masterGUID);
                                        ro.setAttributes(allAttrs);
                                        if (_guidAccountNativeId) {
                                            ro.setIdentity(masterGUID);
                                        } else {
                                            ro.setIdentity(masterDN);
                                        }
                                        ExtendedDN edn = new ExtendedDN(masterDN);
                                        edn.setObjectGUID(masterGUID);
                                        //Check if the entry is already present in the cache because of group member change
                                        if (_cachedResourceForestRO.containsKey(edn)) {
                                            //Check if the master account is already added to full get object list if not then Add
                                            if (!_objectsRequiredFullGetObject.contains(edn)) {
                                                _objectsRequiredFullGetObject.add(edn);
                                            }
                                        } else {
                                            // A new entry carries only the attributes returned by
                                            // this search and is flagged incomplete.
                                            ro.setIncomplete(true);
                                            _cachedResourceForestRO.put(edn, ro);
                                        }
                                    } else {
                                        String failedMasterSID = masterSID;
                                        // Copied into an effectively final local so the lambda can
                                        // capture it.
                                        _log.warn(() -> get_requestID() + "Couldn't Find master account GUID for the SID : " + failedMasterSID);
                                    }
                                }
                            } else {
                                // Without a GUID the shadow account cannot be mapped to a master
                                // and is skipped.
                                _log.warn(() -> get_requestID() + " objectGUID attribute not found of object:" + sr.getNameInNamespace());
                            }
                        }
                        boolean hasNext = getNextDeltaPage(searchResult, ctx, domainDN, cookie, true);
                        if (!hasNext) {
                            break;
                        }
                        cookie = _nextPageCookie;
                    }
                    while (true);
                }
            } catch (Exception e) {
                _log.error(() -> "Exception occurred in the Resource Forest Accountdelta", e);
            } finally {
                if (ctx != null) {
                    _log.debug(() -> "Closing context for the domain " + dc.getDomainDN());
                    _connectorInstance.closeContext(ctx);
                }
            }
        }
    }

    /**
     * Method will read domain DN and return the lastcookies for domain from Application object
     */
    private byte[] readLastSavedCookiesForDomain(String domainDN) throws ConnectorException {
        _log.debug(() -> get_requestID() + "Read last saved cookies for the domain : " + domainDN);
        byte[] ck = null;
        HashMap cookieMap = null;
        HashMap savedObject = new HashMap();
        Object appObj = null;
        // The application attribute holds a map of domain DN to a per-domain map, where
        // "users_cookie" is a MIME Base64 string.
        final String dirSyncCookieAttr = "deltaAggregation";

        String userCookieAttr = "users_cookie";

        // Get the application obj val
        appObj = _connectorInstance.getApplication().getAttributeValue(dirSyncCookieAttr);
        if (appObj != null) {
            cookieMap = (HashMap) appObj;
            _log.debug(() -> get_requestID() + " Found map in app object.");
            if (cookieMap.containsKey(domainDN)) {
                _log.debug(() -> get_requestID() + " Found cookies for the domain " + domainDN);
                savedObject = (HashMap) cookieMap.get(domainDN);
                if (savedObject != null) {
                    // For an "account" schema the users cookie is decoded, tolerating line breaks;
                    // for "group" the method returns null without error; any other type throws,
                    // which the callers catch and log as a failure for that domain.
                    if ("account".equals(_schema.getObjectType())) {
                        if (savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty((String) savedObject.get(userCookieAttr))) {
                            ck = Base64.getMimeDecoder().decode((String) savedObject.get(userCookieAttr));
                        } else {
                            _log.warn(() -> "No last saved user cookies found for " + domainDN + " Perform full aggregation first before executing delta aggregation for the Resource Forest.");
                        }
                    } else if (!"group".equals(_schema.getObjectType())) {
                        _log.error(() -> get_requestID() + " Unknown object type is being delta aggregated.");
                        throw new ConnectorException("Unknown object type is being delta aggregated.");
                    }
                } else {
                    // A null per-domain entry, a missing domain key or a missing application
                    // attribute all end in a null cookie, which makes the callers skip the domain.
                    _log.warn(() -> get_requestID() + " No cookies found for the Resource Forest domain " + domainDN + ". Setting cookies to null.");
                }
            } else {
                _log.warn(() -> get_requestID() + " No 'cookies found for " + domainDN);
            }
        } else {
            _log.warn(() -> get_requestID() + " key dirSyncCookie doesn't exists. ");
        }
        return ck;
    }

    /**
     * @param finalMembershipChangeMap Instance of map
     * @param groupExtDN               Group DN
     * @param edn                      Shadow Account DN
     * @param op                       Group operation either add or remove
     */
    private void updateFinalMemChangeMap(Map<ExtendedDN, Map<String, List<ExtendedDN>>> finalMembershipChangeMap, ExtendedDN groupExtDN, ExtendedDN edn, String op) {
        // The shadow account already has an entry, so the group is appended to its list for this
        // op if one exists, or a new one-element list is started for the op.
        if (finalMembershipChangeMap.containsKey(edn)) {
            Map<String, List<ExtendedDN>> groupValues = finalMembershipChangeMap.get(edn);
            if (!Util.isEmpty(groupValues) && groupValues.containsKey(op)) {
                List<ExtendedDN> existingValues = groupValues.get(op);
                // Lists are only created here holding one group, so an existing list is never
                // empty and the group is always appended; e.g. Add G1, Add G2, Remove G3 gives
                // {Add:[G1,G2], Remove:[G3]}.
                if (!Util.isEmpty(existingValues)) {
                    existingValues.add(groupExtDN);
                    groupValues.put(op, existingValues);
                    finalMembershipChangeMap.put(edn, groupValues);
                }
            } else {
                List<ExtendedDN> memberOfList = new ArrayList<>();
                memberOfList.add(groupExtDN);
                if (Util.isEmpty(groupValues)) {
                    groupValues = new HashMap<>();
                }
                groupValues.put(op, memberOfList);
                finalMembershipChangeMap.put(edn, groupValues);
            }
        } else {
            // First change seen for this shadow account: a new op map with a one-element list.
            List<ExtendedDN> memberOfList = new ArrayList<>();
            memberOfList.add(groupExtDN);
            Map<String, List<ExtendedDN>> groupValues = new HashMap<>();
            groupValues.put(op, memberOfList);
            finalMembershipChangeMap.put(edn, groupValues);
        }
    }

    /**
     * Adds msExchMasterAccountSid to the binary attributes of the JNDI context
     * so that its value is returned in binary form.
     *
     * @param ctx LDAP context
     * @throws NamingException while setting attribute
     */
    private void updateBinaryAttributesInContext(LdapContext ctx) throws NamingException {
        // The JNDI property is a space-separated list of attribute names returned as byte arrays,
        // so the master SID name is appended to whatever names the context already has.
        if (!Util.isEmpty(ctx.getEnvironment())) {
            String binaryAttributesString = (String) ctx.getEnvironment().get("java.naming.ldap.attributes.binary");
            ctx.addToEnvironment("java.naming.ldap.attributes.binary", String.join(" ", binaryAttributesString, "msExchMasterAccountSid"));
        }
    }

    /**
     * Method to get Search controls for LDAP delta search
     *
     * @param groupMemberDelta true/false
     * @return SearchControls
     */
    public SearchControls getSearchControl(boolean groupMemberDelta) {
        // The count limit is Integer.MAX_VALUE and the time limit 0, which JNDI treats as no time
        // limit.
        int maxValue = Integer.MAX_VALUE;
        String[] attributesToGet = null;
        if (groupMemberDelta) {
            attributesToGet = new String[]{(ADLDAPConnector.ATTR_MEMBER)};
        } else {
            // Account searches ask for the schema's Exchange attributes plus the master SID,
            // parentGUID and name; if the schema gives none, attributesToGet stays null and JNDI
            // returns all attributes.
            List<String> exchAttributes = _connectorInstance.getResourceForestUtility().getExchAttrsFromSchema(_schema);
            if (!Util.isEmpty(exchAttributes)) {
                exchAttributes.add("msExchMasterAccountSid");
                exchAttributes.add("parentGUID");
                exchAttributes.add("name");
                attributesToGet = exchAttributes.toArray(new String[0]);
            }
        }
        // Subtree scope, returning-object flag on and link dereferencing off.
        return new SearchControls(SearchControls.SUBTREE_SCOPE, maxValue, 0, attributesToGet, true, false);
    }

    public ArrayList<Control> getRequestControl(LdapContext ctx, byte[] cookies, boolean groupMemberDelta, SearchControls sclt) throws Exception {
        int maxValue = Integer.MAX_VALUE;
        ArrayList<Control> cntl = new ArrayList<>();
        Control dirSyncControl = null;
        Control extendedDN = null;
        // Account searches send only the DirSync control; group searches may also send the
        // extended DN control.
        if (!groupMemberDelta) {
            // DirSync flag 1: object security
            cntl.add(new DirSyncControl(1, maxValue, cookies, true));
        } else {
            // DirSync flag 0x80000000: incremental values
            DirSyncControl control = new DirSyncControl(Integer.MIN_VALUE, maxValue, cookies, true);
            //If it is nativeIdentity defined as guid
            //Then add sid / GUID information
            if (_guidAccountNativeId || _guidGroupNativeIdentity) {
                // Added only for group member searches when either native identity is a GUID, so
                // that member values carry identifiers that ExtendedDN can parse.
                extendedDN = new GenericLDAPControl("1.2.840.113556.1.4.529", true, ASN_ENCODED_VALUE_1);
                cntl.add(extendedDN);
                // This changes the SearchControls the caller passed in, so the change lasts for
                // the remaining pages of the domain.
                sclt.setReturningObjFlag(false);
            }
            // The DirSync control comes after the extended DN control when both are sent.
            cntl.add(control);
        }
        return cntl;
    }

    /**
     * Method to return Search filter for LDAP delta search for each of the domain in
     * the Resource Forest to perform either group member or account delta.
     * If Shadow Account Membership is disabled for all domains, the group member filter
     * only matches recycled groups that are not deleted.
     * Otherwise the group member filter matches mail enabled groups, and the
     * shadowAccountMembershipFilter configured on the domain, if any, is appended to it in parentheses.
     *
     * @param domainConfig      Instance of Domain Configuration having required configuration attribute
     * @param isGroupMemberDelta to return the Search Filter for the group member / User delta search
     * @return Search Filter string
     */
    public String getSearchFilter(DomainConfig domainConfig, boolean isGroupMemberDelta) {
        // Example: a domain filter "department=IT" gives
        // "(&(&(sAMAccountType=268435457)(mail=*))(department=IT))".
        String searchString = null;
        if (isGroupMemberDelta) {
            if (_isDisableShadowAccountMembershipForAllDomains) {
                searchString = "(&(objectClass=group)(!(isDeleted=TRUE))(isRecycled=TRUE))";
            } else {
                searchString = "(&(sAMAccountType=268435457)(mail=*))";
                if (domainConfig != null && Util.isNotNullOrEmpty(domainConfig.getShadowAccountMembershipFilter())) {
                    String shadowAccountMembershipFilter = domainConfig.getShadowAccountMembershipFilter();
                    final String finalSearchString = "(&"+searchString+"("+shadowAccountMembershipFilter+"))";
                    searchString = finalSearchString;
                    _log.debug(() -> "Resource Forest Group Delta search filter after appending shadowAccountMembershipFilter : "+ finalSearchString);
                }
            }
        } else {
            // The account filter is the same for every domain and ignores domainConfig.
            searchString = "(&(sAMAccountType=805306368)(msExchRecipientTypeDetails=2))";
        }
        return searchString;
    }

    /**
     * Method to read the Master Account SID from Shadow Account.
     *
     * @param domainDN    Domain Name
     * @param objectGUID  bind name of the shadow account (GUID bind string or DN)
     * @param ctx         LDAP context whose environment is used for a new context, may be null
     * @param requestedAdditionalAttributes additional attributes to read, may be null
     */
    public Attributes getMasterAccountSID(String domainDN, String objectGUID, LdapContext ctx, List<String> requestedAdditionalAttributes) {
        // objectGUID is a bind name, either a GUID bind string or a DN. A non-null ctx yields a
        // new context only when none is cached for the domain. Callers never close
        // the context; clearContextMap does. Any failure returns null and is logged as a warning.
        Attributes ldapAttrs = null;
        LdapContext newContext = null;

        // A mutable list so that the caller's extra attribute names can be appended.
        List<String> returnAttrbuteNames = new ArrayList<>(Arrays.asList(
                "msExchMasterAccountSid",
                "distinguishedName"
        ));

        //Add additional attributes that may be required
        if(!Util.isEmpty(requestedAdditionalAttributes)){
            returnAttrbuteNames.addAll(requestedAdditionalAttributes);
        }
        try {
            // A new context is built from ctx's environment only when the domain has no cached
            // context; it is then cached under the domain DN.
            if (ctx != null && !_domainTocontextMap.containsKey(domainDN)) {
                Map env = ctx.getEnvironment();
                newContext = ConnectionManager.createContext((Hashtable) env);
                if (newContext != null) {
                    updateBinaryAttributesInContext(newContext);
                    _domainTocontextMap.put(domainDN, newContext);
                }
            } else {
                // With no ctx, the cached context is reused or a new one is opened for the domain
                // and cached.
                if (_domainTocontextMap.containsKey(domainDN)) {
                    newContext = _domainTocontextMap.get(domainDN);
                } else {
                    newContext = _connectorInstance.createContextForDN(domainDN);
                    if (newContext != null) {
                        updateBinaryAttributesInContext(newContext);
                        _domainTocontextMap.put(domainDN, newContext);
                    }
                }
            }

            // The bind string is turned into a name, so a GUID bind string or a DN both address
            // the shadow account.
            Name name = _connectorInstance.getCompositeName(objectGUID);
            String[] attrArray = returnAttrbuteNames.toArray(new String[0]);
            if (newContext != null) {
                // If no context could be obtained, the method returns null without logging.
                ldapAttrs = newContext.getAttributes(name, attrArray);
            }
        }
        catch (Exception e) {
            _log.warn(() -> "Failed To retrieve msExchMasterAccountSid for the shadow account : " + objectGUID + " : " + e.getMessage());
        }

        return ldapAttrs;
    }

    /**
     * This method will retrieve distinguishedName and guid of the msExchMasterAccount using the objectSID.
     * The domain security identifier map is created first if it is empty.
     *
     * @param objectSID       sid
     * @return map
     */
    public Map<String, Object> getMasterAccountDnAndGuid(String objectSID) {
        Map<String, Object> attrMap = null;
        // The domain SID map is built lazily from every configured domain in the application
        // config, not only the resource forest ones, and stored on the shared utility for later
        // calls.
        if(Util.isEmpty(_connectorInstance.getUtility().getDomainSecurityIdentifierMap())){
            Map<String, String> domainSecurityIdentifierMap = _connectorInstance.getUtility().createDomainObjectSidMapFromDomainCtxMap(
                    _connectorInstance.getADApplicationConfig().getDomainList().stream().map(DomainConfig::getDomainDN).collect(java.util.stream.Collectors.toSet()));
            _connectorInstance.getUtility().setDomainSecurityIdentifierMap(domainSecurityIdentifierMap);
        }
        // The master's DN and GUID are looked up by SID in that map; callers read the
        // ATTR_OBJECT_GUID and distinguishedName entries from the result.
        attrMap = _connectorInstance.getUtility().getNativeIdentityForIdentity(objectSID);
        return attrMap;
    }

    /**
     * @param shadowDN      Shadow account DN
     * @param shadowAttrs   Shadow account ldap attributes
     * @param schema        Instance of account schema
     */
    public void setShadowAccountDNGUID(String shadowDN, branobex.object.Attributes<String, Object> shadowAttrs, Schema schema) {
        // The given DN is preferred; the entry's own distinguishedName is used only when none is
        // given.
        String shadowAccountDN = Util.isNullOrEmpty(shadowDN) ? (String) shadowAttrs.get("distinguishedName") : shadowDN;
        // The shadow DN is moved, not copied: distinguishedName is removed, so the object, whose
        // identity is the master account, no longer carries the shadow's DN; nothing moves when
        // the schema lacks shadowAccountDN.
        if (Util.isNotNullOrEmpty(shadowAccountDN) && schema.getAttributeDefinition("shadowAccountDN") != null) {
            _log.diag(() -> get_requestID() + "Setting shadowAccountDN to " + shadowAccountDN);
            shadowAttrs.put("shadowAccountDN", shadowAccountDN);
            shadowAttrs.remove("distinguishedName");
        }
        // The GUID is moved the same way, and only when the schema defines shadowAccountGuid.
        String shadowAccountObjectGuid = (String) shadowAttrs.get("objectguid");
        if (Util.isNotNullOrEmpty(shadowAccountObjectGuid) && schema.getAttributeDefinition("shadowAccountGuid") != null) {
            _log.diag(() -> get_requestID() + "Setting shadowAccountGUID to " + shadowAccountObjectGuid);
            shadowAttrs.put("shadowAccountGuid", shadowAccountObjectGuid);
            shadowAttrs.remove("objectguid");
        }
    }

    /**
     * Method will read the DirSync response control after the current page of the result
     * and store the returned cookie for the domain when no more data is available.
     *
     * @param searchResult result of the current page
     * @param ctx          LDAP context used for the search
     * @param currentDN    domain DN
     * @param cookie       DirSync cookie
     * @param saveCookie   unused
     * @return true when the server reports more data
     * @throws Exception when reading the response control fails
     */
    private boolean getNextDeltaPage(NamingEnumeration<SearchResult> searchResult, LdapContext ctx, final String currentDN, byte[] cookie, boolean saveCookie) throws Exception {
        boolean hasMore = false;
        // The response controls are read only after the current page is fully consumed; otherwise
        // nothing happens and false is returned.
        if (!searchResult.hasMore() && ctx != null) {
            Control[] respctl = null;
            // Up to three attempts, stopping at the first non-null result; both exceptions and
            // null results lead to another try.
            for (int i = 0; i < 3; i++) {
                if (respctl != null) break;

                try {
                    respctl = ctx.getResponseControls();
                } catch (NamingException e) {
                    _log.debug(() -> get_requestID() + " Error occured while geting response control" + e);
                }
            }
            try {
                if (respctl != null) {
                    _log.diag(() -> get_requestID() + " respctl is not null.");
                    for (int i = 0; i < respctl.length; i++) {
                        if (respctl[i] instanceof DirSyncResponseControl) {
                            DirSyncResponseControl dirSyncRspCtl = (DirSyncResponseControl) respctl[i];
                            // Reassigning the parameter does not reach the caller, which is why
                            // the next-page cookie is handed over through _nextPageCookie.
                            cookie = dirSyncRspCtl.getCookie();
                            // When the server reports more data, the enumeration is closed, no
                            // cookie is stored and the next page is requested with the returned cookie.
                            if (dirSyncRspCtl.hasMoreData()) {
                                _log.info(() -> get_requestID() + " Received flag indicating more data to fetch");
                                hasMore = true;
                                _nextPageCookie = cookie;
                                if (searchResult != null) {
                                    searchResult.close();
                                    searchResult = null;
                                }
                            } else {
                                _log.info(() -> get_requestID() + " No more data available. Storing cookie in map for " + currentDN);
                                // The final cookie is stored only on the last page, so a domain
                                // interrupted mid-way keeps no cookie in this map.
                                _domainCookie.put(currentDN, cookie);
                            }
                        }
                    }
                } else {
                    // With no response controls the page chain ends for this domain with no cookie
                    // stored and no exception thrown.
                    String connectionUrl = _connectorInstance.getURLFromContext(ctx);
                    _log.error(() -> get_requestID() + " Failed to get response control for " + connectionUrl);
                }
            } catch (Exception ex) {
                _log.error(() -> get_requestID() + " Exception occurred in getNextDeltaPage for " + currentDN + ex.getMessage(), ex);
                // Rethrown so that the calling pass abandons this domain in its own catch block.
                throw ex;
            }
        }
        return hasMore;
    }

    /**
     * Closes every cached lookup context and empties the map, so a later run opens fresh contexts.
     */
    public void clearContextMap(){
        _log.debug(() -> get_requestID() + "Cleaning up caached context map");
        for(String domainName:Util.safeIterable(_domainTocontextMap.keySet())){
            if(_domainTocontextMap.get(domainName)!=null){
                _log.diag(() -> get_requestID() + "Closing ldap context for the domain "+domainName);
                _connectorInstance.closeContext(_domainTocontextMap.get(domainName));
            }
        }
        _domainTocontextMap.clear();
    }

    /**
     * Returns the list itself, so callers see and share the live list.
     */
    public List<ExtendedDN> getObjectsRequiredFullGetObject() {
        return _objectsRequiredFullGetObject;
    }


    /**
     * Returns the live cache of master ResourceObjects keyed by master ExtendedDN.
     */
    public Map<ExtendedDN, ResourceObject> getCachedResourceForestRO() {
        return _cachedResourceForestRO;
    }

    public Map<String, byte[]> getDomainCookie() {
        return _domainCookie;
    }

    /**
     * Replaces the map; getNextDeltaPage then writes final cookies into the map supplied here.
     */
    public void setDomainCookie(Map<String, byte[]> _domainCookie) {
        this._domainCookie = _domainCookie;
    }

    public ADApplicationConfig getAppConfig() {
        return _appConfig;
    }
    /**
     * Delegates to the connector; used only as a prefix in log messages.
     */
    public int get_requestID() {
        return _connectorInstance.get_requestID();
    }
}
