package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractIQserviceConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Parsed view of an Active Directory application's forests, domains, Exchange settings and
 * per-object search DNs. It is built once by init() and then queried by the connector.
 */
@Untraced
public class ADApplicationConfig {

    /**
     * List of Forests configured in an application.
     */
    private List<ForestConfig> _forestList;

    /**
     * List of Domains of all Forests configured in an application.
     */
    private List<DomainConfig> _domainList;

    /**
     * Map of Forest with its corresponding list of Domains.
     */
    private Map<String, List<DomainConfig>> _forestDomainMap;

    /**
     * Map of all the resource Forests with its corresponding list of Domains.
     */
    private Map<String, List<DomainConfig>> _resourceForestDomainMap;
    /**
     * Map of domainDN to Domain for all the resource Forests configured in an application.
     */
    private Map<String, DomainConfig> _resourceForestDomains;

    /**
     * List of Exchange configurations for resource forests.
     */
    private List<ExchangeConfig> _exchangeConfigList;

    /**
     * List of searchDN for the "account" object classification configured in the application.
     */
    private List<SearchDNConfig> _searchDN;
    /**
     * List of searchDN for the "group" object classification.
     */
    private List<SearchDNConfig> _groupSearchDN;

    /**
     * List of searchDN for the "contact" object classification.
     */
    private List<SearchDNConfig> _contactSearchDN;

    /**
     * List of searchDN for the "gmsa" object classification.
     */
    private List<SearchDNConfig> _gMSASearchDN;

    /**
     * BranoBex Application object representing the Application for this instance.
     */
    private Application _application;

    /**
     * Map of object classification to Map of forest with corresponding list searchDNs.
     * Ex. for a object classification i.e account. Map of forest would be. L1={F1=[sd1, sd2,..]}, where sd1,sd1 are searchDNs.
     */
    private Map<String, Map<String, List<SearchDNConfig>>> _searchDNForestMap;

    /**
     * Map of object classification to Map of forest with corresponding list group searchDNs.
     * Ex. for a object classification i.e account. Map of forest&groups searchDNs would be. L1={F1=[sdg1, sdg2,..]}, where sdg1,sdg1 are groups searchDNs.
     */
    private Map<String, Map<String, List<String>>> _groupSearchDNForestMap;
    /**
     * Map of object classification to Map of domain with corresponding list of local group searchDNs.
     * Ex. L1={D1=[sdg1, sdg2,..], {D2=[sdg1,...]}, where sdg1,sdg1 are groups searchDNs.
     */
    private Map<String, Map<String, List<String>>> _localSearchDNDomainMap;

    /**
     * Map of domainDN to DomainConfig object.
     */
    private Map<String, DomainConfig> _domainDNToDomainConfigMap;

    /**
     * ADLDAPConnector instance for this application.
     */
    private ADLDAPConnector _connectorInstance;

    public Map<String, DomainConfig> getDomainDNToDomainConfigMap() {
        return _domainDNToDomainConfigMap;
    }

    /**
     * To avoid multiple initializations.
     */
    private boolean _isInited;

    /**
     * Not read in this class; it is held for callers. init() resets it to 0 on first
     * initialization only.
     */
    private int retryCount;

    private boolean skipSleep;


    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADApplicationConfig.class);

    /**
     * Reads no configuration; init() does that.
     */
    public ADApplicationConfig(Application application, ADLDAPConnector connectorInstance) throws GeneralException {
            _isInited = false;
            _connectorInstance = connectorInstance;
            setApplication(application);
    }

    /**
     * Initializes the application configuration
     *
     * @throws ConnectorException
     */
    public void init() throws ConnectorException {
        // Everything in this block runs once per instance, and retryCount is reset only then. The
        // sensitive-value registration below runs on every call, so later calls register the
        // current passwords again.
        if (!_isInited) {
            _log.info(() -> "Initializing internal representation for the AD application: " + getApplication().getName());
            // Order matters here. Forests are read first because readDomainDetails copies missing
            // domain credentials from forests found through _forestList. Domains come before
            // search DNs because readSearchDN resolves each search DN's domain and forest through
            // _domainList.
            setForestList(readForestDetails());
            setDomainList(readDomainDetails());
            setSearchDN(readSearchDN("account", "searchDNs"));
            setGroupSearchDN(readSearchDN("group", "searchDNs"));
            setContactSearchDN(readSearchDN("contact", "searchDNs"));
            setgMSASearchDN(readSearchDN("gmsa", "searchDNs"));
            // The forest-to-domain map must exist before buildResourceForestDomainMap, which reads
            // it. Both must exist before membership building below, whose FSP step reads the
            // domain list and the resource forest map.
            setForestDomainMap(buildForestDomainMap(_domainList));
            setResourceforestDomainMap(buildResourceForestDomainMap());
            setExchangeConfigList(readExchangeDetails());
            _localSearchDNDomainMap = new HashMap<String, Map<String, List<String>>>();
            _searchDNForestMap = new HashMap<String, Map<String, List<SearchDNConfig>>>();
            _groupSearchDNForestMap = new HashMap<String, Map<String, List<String>>>();

            // Only account, contact and gmsa search DNs get derived membership DNs here; the group
            // list is never passed in. Account is processed even when empty, and the method itself
            // skips a null list.
            buildGroupMemBerShipSearchDN("account", _searchDN, _localSearchDNDomainMap, _searchDNForestMap, _groupSearchDNForestMap);

            if (!Util.isEmpty(_contactSearchDN))
                buildGroupMemBerShipSearchDN("contact", _contactSearchDN, _localSearchDNDomainMap, _searchDNForestMap, _groupSearchDNForestMap);

            if (!Util.isEmpty(_gMSASearchDN))
                buildGroupMemBerShipSearchDN("gmsa", _gMSASearchDN, _localSearchDNDomainMap, _searchDNForestMap, _groupSearchDNForestMap);

            /* initializing retry count */
            retryCount = 0;
            _isInited = true;
        }
        /* update log context */
        updateLogContextWithSensitiveData();
    }

    /**
     * update log context with sensitive data
     */
    public void updateLogContextWithSensitiveData() {
        /* update log context */
        if (!Util.isEmpty(_domainList)) {
            // Each credential source is registered in two forms: the decrypted password, and the
            // stored value when it differs from that ignoring case.
            _domainList.stream().filter(domain -> Util.isNotNullOrEmpty(domain.getDecryptedPassword()))
                    .forEach(domain -> LogContext.addSensitiveValue(domain.getDecryptedPassword()));

            _domainList.stream()
                    .filter(domain -> Util.isNotNullOrEmpty(domain.getPassword())
                            && Util.isNotNullOrEmpty(domain.getDecryptedPassword())
                            && !domain.getDecryptedPassword().equalsIgnoreCase(domain.getPassword()))
                    .forEach(domain -> LogContext.addSensitiveValue(domain.getPassword()));
        }
        if (!Util.isEmpty(_forestList)) {
            _forestList.stream().filter(forest -> Util.isNotNullOrEmpty(forest.getDecryptedPassword()))
                    .forEach(forest -> LogContext.addSensitiveValue(forest.getDecryptedPassword()));

            _forestList.stream()
                    .filter(forest -> Util.isNotNullOrEmpty(forest.getPassword())
                            && Util.isNotNullOrEmpty(forest.getDecryptedPassword())
                            && !forest.getDecryptedPassword().equalsIgnoreCase(forest.getPassword()))
                    .forEach(forest -> LogContext.addSensitiveValue(forest.getPassword()));
        }

        if (!Util.isEmpty(_exchangeConfigList)) {
            _exchangeConfigList.stream()
                    .filter(exchangeConf -> Util.isNotNullOrEmpty(exchangeConf.getDecryptedPassword()))
                    .forEach(exchangeConf -> LogContext.addSensitiveValue(exchangeConf.getDecryptedPassword()));

            _exchangeConfigList.stream()
                    .filter(exchangeConf -> Util.isNotNullOrEmpty(exchangeConf.getPassword())
                            && Util.isNotNullOrEmpty(exchangeConf.getDecryptedPassword())
                            && !exchangeConf.getDecryptedPassword().equalsIgnoreCase(exchangeConf.getPassword()))
                    .forEach(exchangeConf -> LogContext.addSensitiveValue(exchangeConf.getPassword()));
        }

        // IQService passwords are registered independently, each only when non-null. Empty strings
        // are not filtered out here, unlike the checks above.
        AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = _connectorInstance.getIQServiceInfoInstance();
        if (iqServiceInfo != null) {
            if (iqServiceInfo.getIQServicePassword() != null) {
                LogContext.addSensitiveValue(iqServiceInfo.getIQServicePassword());
            }
            if (iqServiceInfo.getIqserviceRawPwd() != null) {
                LogContext.addSensitiveValue(iqServiceInfo.getIqserviceRawPwd());
            }
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean skipSleep() {
        return this.skipSleep;
    }

    public void setSkipSleep(boolean skipSleep) {
        this.skipSleep = skipSleep;
    }

    /**
     * Builds the group search DNs for the object.
     * Initializes:
     * <ol type="1">
     * <li>list of searchDNs connected through group membership base search DN (cross domain) and forest search DN (FSP).</li>
     * <li>list of searchDNs connected through local group membership.</li>
     * <li>map forest to corresponding searchDNs.</li>
     * <li>map of forest to corresponding group search DNs.</li>
     * <li>map of domain to corresponding group search DNs.</li>
     * </ol>
     *
     * @param objectType          - possible values includes , account, group, gmsa, contact.
     * @param searchDNs           list of searchDNs for an object type. Ex. [OU=A,DC=test,DC=com]
     * @param localSearchDNDomainMap : object type to map of domain and local group search DNs.
     * @param searchDNForestMap      : object type to map of forest and searchDN configs.
     * @param groupSearchDNForestMap : object type to map of forest and group search DNs.
     * @throws ConnectorException
     */

    private void buildGroupMemBerShipSearchDN(String objectType, List<SearchDNConfig> searchDNs,
                                              Map<String, Map<String, List<String>>> localSearchDNDomainMap,
                                              Map<String, Map<String, List<SearchDNConfig>>> searchDNForestMap,
                                              Map<String, Map<String, List<String>>> groupSearchDNForestMap)
            throws ConnectorException {
        if (searchDNs != null) {
            Map<String, List<String>> tmpLocalSearchDNDomainMap = new HashMap<String, List<String>>();
            Map<String, List<SearchDNConfig>> tmpSearchDNForestMap = new HashMap<String, List<SearchDNConfig>>();
            Map<String, List<String>> tmpGroupSearchDNForestMap = new HashMap<String, List<String>>();
            // Defaults are scoped per forest only when more than one forest is configured. With no
            // forestSettings (_forestList is null) or a single forest, the single-forest branch
            // pools every search DN together.
            if (_forestList != null && _forestList.size() > 1) {
                for (SearchDNConfig searchDNConfig : searchDNs) {
                    String forestName = searchDNConfig.getForestName();
                    if (searchDNConfig.getGroupMembershipSearchDNs() == null) {
                        _log.debug(() -> "Building group member searchDN for forest : " + forestName);
                        // An entry without a forest name gets no default membership DNs, so the
                        // cross and local step below finds nothing for it.
                        if (forestName != null) {

                            /* If this is the first iteration, building the list */
                            if (tmpSearchDNForestMap.isEmpty()) {
                                /* initializing searchDN forest map & groupsearchDN forest map with corresponding searchDNConfig */
                                for (SearchDNConfig innerSearchDNConfig : searchDNs) {
                                    // This loop runs once, on the first entry that lacks
                                    // membership DNs. For every entry that has a forest, it adds
                                    // the entry's own membership DNs to that forest's list, or the
                                    // entry's search DN when it has none. Example: in F1, SD1
                                    // "OU=A,DC=x,DC=com" has none and SD2 has
                                    // {"OU=G,DC=x,DC=com"}. F1's list becomes both DNs, and SD1
                                    // receives both as its membership scope.
                                    String innerforestName = innerSearchDNConfig.getForestName();
                                    if (innerforestName != null) {
                                        addToMap(innerforestName, innerSearchDNConfig, tmpSearchDNForestMap);
                                        if (innerSearchDNConfig.getGroupMembershipSearchDNs() != null) {
                                            for (String groupDn : innerSearchDNConfig.getGroupMembershipSearchDNs()) {
                                                addToMap(innerforestName, groupDn, tmpGroupSearchDNForestMap);
                                            }
                                        } else {
                                            addToMap(innerforestName, innerSearchDNConfig.getSearchDN(), tmpGroupSearchDNForestMap);
                                        }
                                    }
                                }
                            }
                            /* assigning group member search DN for given searchDn Config */
                            searchDNConfig.setGroupMembershipSearchDNs(new HashSet<String>(tmpGroupSearchDNForestMap.get(forestName)));
                        }
                    } else {
                        // Explicit membership DNs are appended to the forest's list. An entry
                        // lacking them that comes later copies the list as it stands at that
                        // point, including these.
                        Set<String> groupScopeForSearchDN = searchDNConfig.getGroupMembershipSearchDNs();
                        /* add to the group searchDN forest map */
                        addToGroupScopeForForestMap(forestName, groupScopeForSearchDN, tmpGroupSearchDNForestMap);

                    }
                    /* build list of group member search DN, build the list of local group member search DN & group domain member search DN */
                    buildCrossAndFSPGroupSearchDN(searchDNConfig, tmpLocalSearchDNDomainMap);
                }
            } else { // single forest
                _log.debug(() -> "Single forest application is configured for: " + getApplication().getName());
                // All entries lacking membership DNs get a copy of one Set. It is filled on the
                // first such entry with every entry's explicit membership DNs, or its search DN
                // when it has none.
                boolean isGroupSearchDNBuild = false;
                Set<String> groupMemberShipDNs = new HashSet<String>();
                for (SearchDNConfig searchDNConfig : searchDNs) {
                    if (searchDNConfig.getGroupMembershipSearchDNs() == null) {
                        if (!isGroupSearchDNBuild) {
                            _log.debug(() -> "Building group member searchDN ");
                            for (SearchDNConfig innerSearchDNConfig : searchDNs) {
                                if (innerSearchDNConfig.getGroupMembershipSearchDNs() != null) {
                                    groupMemberShipDNs.addAll(innerSearchDNConfig.getGroupMembershipSearchDNs());
                                } else {
                                    groupMemberShipDNs.add(innerSearchDNConfig.getSearchDN());
                                }
                            }
                            isGroupSearchDNBuild = true;
                            if (searchDNConfig.getForestName() != null) {
                                // Only the first defaulted entry's forest is recorded. put
                                // replaces any list already added for that forest by earlier
                                // explicit entries.
                                tmpGroupSearchDNForestMap.put(searchDNConfig.getForestName(), new ArrayList<String>(groupMemberShipDNs));
                            }
                        }
                        searchDNConfig.setGroupMembershipSearchDNs(groupMemberShipDNs);
                    } else {
                        if (searchDNConfig.getForestName() != null) {
                            Set<String> groupScopeForSearchDN = searchDNConfig.getGroupMembershipSearchDNs();
                            /* add to the group searchDN forest map */
                            addToGroupScopeForForestMap(searchDNConfig.getForestName(), groupScopeForSearchDN, tmpGroupSearchDNForestMap);
                        }
                    }
                    buildCrossAndFSPGroupSearchDN(searchDNConfig, tmpLocalSearchDNDomainMap);
                }

            }
            // Results are stored under the lower-cased object type, matching the lower-casing in
            // getGroupSearchDnForForest and getLocalGroupSearchDnForDomain. A later call for the
            // same type replaces these maps.
            localSearchDNDomainMap.put(objectType.toLowerCase(), tmpLocalSearchDNDomainMap);
            // This map stays empty in the single-forest branch, which never fills
            // tmpSearchDNForestMap.
            searchDNForestMap.put(objectType.toLowerCase(), tmpSearchDNForestMap);
            groupSearchDNForestMap.put(objectType.toLowerCase(), tmpGroupSearchDNForestMap);
        }
    }

    /**
     * Add @param {@code groupScopeForSearchDN} group search DN for a corresponding @param {@code forestName},
     *
     * @param forestName
     * @param groupScopeForSearchDN
     * @param groupSearchDNForestMap
     */
    private void addToGroupScopeForForestMap(String forestName, Set<String> groupScopeForSearchDN, Map<String, List<String>> groupSearchDNForestMap) {

        // Appends to an existing list without removing duplicates. In the new-list case the set is
        // copied, so later changes to it do not reach the map.
        List<String> groupMembershipSearchDNs = groupSearchDNForestMap.get(forestName);
        if (groupMembershipSearchDNs != null) {
            groupMembershipSearchDNs.addAll(groupScopeForSearchDN);
            groupSearchDNForestMap.put(forestName, groupMembershipSearchDNs);
        } else {
            groupSearchDNForestMap.put(forestName, new ArrayList<String>(groupScopeForSearchDN));
        }
    }

    /**
     * Builds a local group membership bases search DN list and cross group membership base search DN list for a given SearchDNConfig {@code searchDNConfig}.
     * Builds at SearchDN basis ({@code localSearchDNDomainMap} is updated for the same)
     *
     * @param searchDNConfig
     * @param localSearchDNDomainMap map of domain to local group search DNs
     * @throws ConnectorException
     */
    private void buildCrossAndFSPGroupSearchDN(SearchDNConfig searchDNConfig, Map<String, List<String>> localSearchDNDomainMap) throws ConnectorException {
        if (searchDNConfig != null) {
            Set<String> crossDomain = new HashSet<String>();
            Set<String> localDomain = new HashSet<String>();
            // With no membership DNs, the cross and local sets stay empty, but the FSP domains
            // below are still computed.
            if (searchDNConfig.getGroupMembershipSearchDNs() != null) {
                String domainDN = searchDNConfig.getDomainDN();
                for (String groupDN : searchDNConfig.getGroupMembershipSearchDNs()) {
                    if (groupDN != null) {
                        // The group DN's domain is derived after its spaces are stripped. A group
                        // DN whose domain cannot be derived aborts initialization.
                        String domain = ADUtil.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(groupDN));
                        if (domain == null) {
                            _log.warn(() -> "Invalid format for configured GroupMembershipSearchDN: " + groupDN);
                            throw new ConnectorException("Invalid GroupMembershipSearchDN configured : " + groupDN);
                        }
                        /* Different domain , hence cross domain */
                        if (domainDN != null && !domainDN.equalsIgnoreCase(domain)) {
                            _log.debug(() -> "Processing search DN: " + searchDNConfig.getSearchDN() + " for building cross domain and FSP memberships");
                            /* get domain config for the group domain */
                            DomainConfig config = getDomainDetailsFromDomainName(domain);
                            if (config != null) {
                                if (searchDNConfig.getForestName() != null && config.getForestName() != null) {
                                    /* different domain belonging to same forest name */
                                    if (searchDNConfig.getForestName().equalsIgnoreCase(config.getForestName())) {
                                        if (!searchDNConfig.getDomainDN().equalsIgnoreCase(config.getDomainDN())) {
                                            crossDomain.add(groupDN);
                                        }
                                    }
                                } else {
                                    if (searchDNConfig.getDomainDN() != null && config.getDomainDN() != null &&
                                            !searchDNConfig.getDomainDN().equalsIgnoreCase(config.getDomainDN())) {
                                        crossDomain.add(groupDN);
                                    }
                                }
                            }
                            /* Same domain */
                        } else if (domainDN != null && domainDN.equalsIgnoreCase(domain)) {
                            localDomain.add(groupDN);
                        }
                    }
                }
                if (!Util.isEmpty(crossDomain))
                    _log.debug(() -> {
                        String crossDomainSDs = crossDomain.stream().filter(s -> Util.isNotNullOrEmpty(s)).collect(Collectors.joining(","));
                        return "Cross domain search DNs configured are: " + crossDomainSDs;
                    });
                if (!Util.isEmpty(localDomain))
                    _log.debug(() -> {
                        String localDomainSDs = localDomain.stream().filter(s -> Util.isNotNullOrEmpty(s)).collect(Collectors.joining(","));
                        return "Local domain search DNs configured are: " + localDomainSDs;
                    });
            }
            // Set even when the forest name is null, which yields an empty set.
            searchDNConfig.setFSPMembershipSearchDNs(getDomainForFSP(searchDNConfig.getForestName()));
            searchDNConfig.setCrossGroupMembershipSearchDNs(crossDomain);
            if (searchDNConfig.getDomainDN() != null)
                localSearchDNDomainMap.put(searchDNConfig.getDomainDN(), new ArrayList<String>(localDomain));
            searchDNConfig.setLocalMembershipSearchDNs(localDomain);
        }
    }


    /**
     * Build set of domainDNs for Foreign Security Principal objects for a given forest {@code forestName}.
     *
     * @param forestName
     * @return
     */
    public Set<String> getDomainForFSP(String forestName) {
        // Result: the domain DNs of every configured domain in another forest. Example: F1={dc=a},
        // F2={dc=b}, resource forest R={dc=c}. For F1 the result is {dc=b}, or {dc=b, dc=c} when
        // supportFSPsFromResourceForest is set. A null forest name gives an empty set.
        Set<String> fspDN = new HashSet<String>();
        if (forestName != null) {
            List<DomainConfig> configs = getDomainList();
            if (configs != null) {
                for (DomainConfig domainConfig : configs) {
                    // Forest names are compared ignoring case. Domains without a forest name are
                    // never included.
                    if (domainConfig.getForestName() != null && !forestName.equalsIgnoreCase(domainConfig.getForestName()))
                        fspDN.add(domainConfig.getDomainDN());
                }

            }
            //Remove Domains from Resource Forests unless FSPs from resource forests are supported
            Map<String, List<DomainConfig>> resourceForestMap = getResourceforestDomainMap();
            if (!Util.isEmpty(resourceForestMap)) {
                // Resource-forest domains are removed unless the application sets
                // supportFSPsFromResourceForest.
                if (!_application.getBooleanAttributeValue("supportFSPsFromResourceForest")) {
                    for (String rForestName : resourceForestMap.keySet()) {
                        List<DomainConfig> dConfigList = resourceForestMap.get(rForestName);
                        for (DomainConfig domainConfig : dConfigList) {
                            if (Util.isNotNullOrEmpty(domainConfig.getDomainDN()))
                                fspDN.remove(domainConfig.getDomainDN()); // remove Domain
                        }
                    }
                }
            }


        }
        if (!Util.isEmpty(fspDN))
            _log.debug(() -> {
                String fspDNList = fspDN.stream().filter(s -> Util.isNotNullOrEmpty(s)).collect(Collectors.joining(","));
                return "Cross Forest domains calculated for forest: " + forestName + " are: " + fspDNList;
            });
        return fspDN;
    }

    /**
     * Adding {@code SearchDNConfig} instance to a list corresponding to {@code forestName} forest in the {@code searchDNForestMap} map.
     *
     * @param forestName
     * @param searchDNConfig
     * @param searchDNForestMap : map of forest name to corresponding  searchDN config.
     */

    private void addToMap(String forestName, SearchDNConfig searchDNConfig, Map<String, List<SearchDNConfig>> searchDNForestMap) {
        if (searchDNForestMap.containsKey(forestName)) {
            List<SearchDNConfig> configs = searchDNForestMap.get(forestName);
            configs.add(searchDNConfig);
            searchDNForestMap.put(forestName, configs);
        } else {
            List<SearchDNConfig> configs = new ArrayList<SearchDNConfig>();
            configs.add(searchDNConfig);
            searchDNForestMap.put(forestName, configs);
        }
    }

    /**
     * Adding {@code groupSearchDN} group search DN to a list corresponding to {@code forestName} forest in the {@code groupSearchDNForestMap} map.
     *
     * @param forestName
     * @param groupSearchDN
     * @param groupSearchDNForestMap : forest name to corresponding group search DN list.
     */

    private void addToMap(String forestName, String groupSearchDN, Map<String, List<String>> groupSearchDNForestMap) {
        if (groupSearchDNForestMap.containsKey(forestName)) {
            List<String> configs = groupSearchDNForestMap.get(forestName);
            configs.add(groupSearchDN);
            groupSearchDNForestMap.put(forestName, configs);
        } else {
            List<String> configs = new ArrayList<String>();
            configs.add(groupSearchDN);
            groupSearchDNForestMap.put(forestName, configs);
        }
    }

    /**
     * Reads SearchDNs, corresponding to given objectType. It is constructed from the application attribute given by {@code searchDNKey}.
     * This is a list containing multiple lines, each for a searchDN. If it is not configured, the older single "searchDN" attribute is used.
     *
     * @param objectType object type or object classification, possible values are account, group, contact, gmsa
     * @param searchDNKey name of the attribute holding the searchDN list
     *
     * @return List of searchDN config - defining atributes for search DN.
     */
    private List<SearchDNConfig> readSearchDN(String objectType, String searchDNKey) throws ConnectorException {

        // Returns null only when no application is set. Otherwise it returns a list, which is
        // empty when nothing usable is configured.
        List<SearchDNConfig> searchDNs = null;
        if (_application != null) {
            searchDNs = new ArrayList<>();
            _log.debug(() -> "Initializing searchDNs for: " + objectType + ", for the application: " + getApplication().getName());
            /* SearchDN configured in key Schema.accountsearchDN , searchDN */
            List searchDN = (List) getSchemaConfig(objectType, searchDNKey);
            // The list attribute takes precedence. The legacy single searchDN attribute is read
            // only when the list is absent or empty.
            if (searchDN != null && !searchDN.isEmpty()) {
                for (Object options : searchDN) {
                    // Entries with an empty searchDN are skipped with a warning, not rejected.
                    if (Util.isNullOrEmpty((String) ((Map) options).get("searchDN"))) {
                        _log.warn(() -> "Empty search DN configured for " + objectType + ", in application: " + getApplication().getName());
                        continue;
                    }
                    /* initializing search DN config */
                    SearchDNConfig searchDNConfig = new SearchDNConfig((Map) options);
                    /* initializing Primary group search DN if not assigned, either set it to defined in application level searchDNs , if not present, set the searchDN itself */
                    if (searchDNConfig.getPrimaryGroupSearchDN() == null) {
                        // Primary group search DN falls back first to the application-wide value,
                        // then to the entry's own search DN.
                        if (_application.getAttributeValue("primaryGroupSearchDN") != null)
                            searchDNConfig.setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange((String) _application.getAttributeValue("primaryGroupSearchDN")));
                        else
                            searchDNConfig.setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(searchDNConfig.getSearchDN()));
                    }
                    /* Initializing iterate filter */
                    if (searchDNConfig.getIterateSearchFilter() == null) {
                        Object filter = getSchemaConfig(objectType, "iterateSearchFilter");
                        if (filter != null) {
                            searchDNConfig.setIterateSearchFilter(Util.otos(filter));
                        }
                    }

                    // For groups the object type is appended to the filter every time, including
                    // when no filter was configured.
                    if ("group".equalsIgnoreCase(objectType)) {
                        searchDNConfig.setIterateSearchFilter(ADUtil.appendObjectTypeToLDAPFilter(searchDNConfig.getIterateSearchFilter(), objectType));
                    }
                    /* initializing membership search DN if not defined in each case */
                    if (searchDNConfig.getGroupMembershipSearchDNs() == null)
                        if (_application.getAttributeValue("groupMemberSearchDN") != null)
                            searchDNConfig.setGroupMembershipSearchDNs(new HashSet<String>(
                                    Arrays.asList(((String) _application.getAttributeValue("groupMemberSearchDN")).split(";"))));

                    if (searchDNConfig.getSearchDN() != null) {
                        String DomainDN = ADUtil.getDomainDNFromSearchDN(searchDNConfig.getSearchDN());
                        if (DomainDN == null) {
                            _log.warn(() -> "Invalid format for the configured search DN: " +
                                    searchDNConfig.getSearchDN() + ", application: " + getApplication().getName());
                            throw new ConnectorException("Invalid searchDN  : " + searchDNConfig.getSearchDN());
                        }
                        // Stored without spaces and lower-cased. This is the form used as key in
                        // the local search DN map and expected by getLocalGroupSearchDnForDomain.
                        searchDNConfig.setDomainDN(ADUtil.removeSpacesFromDN(DomainDN).toLowerCase());

                        /* get domain configuration for the corresponding domainDN  */
                        DomainConfig domain = getDomainDetailsFromDomainName(DomainDN);
                        if (domain == null) {
                            _log.warn(() -> "Invalid search DN configured having no corresponding domain definition in the application, " +
                                    "search DN " + searchDNConfig.getSearchDN() + ", application: " + getApplication().getName());
                            throw new ConnectorException("No domain is defined for searchDN  : " +
                                    searchDNConfig.getSearchDN());
                        }
                        searchDNConfig.setForestName(domain.getForestName());
                    }
                    _log.debug(() -> "Processed SearchDN entry: " + searchDNConfig.toString());
                    searchDNs.add(searchDNConfig);
                }
            } else {
                //old application configuration
                if (getSchemaConfig(objectType, "searchDN") != null) {
                    SearchDNConfig searchDNConfig = new SearchDNConfig();
                    searchDNConfig.setSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(Util.otos(getSchemaConfig(objectType, "searchDN"))));
                    if (getSchemaConfig(objectType, "iterateSearchFilter") != null) {
                        String iterateSearchFilter = Util.otos(getSchemaConfig(objectType, "iterateSearchFilter"));
                        if (!Util.isEmpty(iterateSearchFilter)) {
                            if ("group".equalsIgnoreCase(objectType)) {
                                iterateSearchFilter = ADUtil.appendObjectTypeToLDAPFilter(iterateSearchFilter, objectType);
                            }
                        }
                        // Set even when the configured filter is empty. The group object type is
                        // appended only to a non-empty filter.
                        searchDNConfig.setIterateSearchFilter(iterateSearchFilter);
                    }
                    if (_application.getAttributeValue("primaryGroupSearchDN") != null)
                        searchDNConfig.setPrimaryGroupSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(Util.otos(_application.getAttributeValue("primaryGroupSearchDN"))));
                    else
                        searchDNConfig.setPrimaryGroupSearchDN(searchDNConfig.getSearchDN());
                    if (getSchemaConfig(objectType, "searchScope") != null)
                        searchDNConfig.setSearchScope(Util.otos(getSchemaConfig(objectType, "searchScope")));
                    if (_application.getAttributeValue("groupMemberSearchDN") != null) {
                        // ';' separates DNs. "OU=G1,DC=a,DC=com;OU=G2,DC=b,DC=com" gives two
                        // membership DNs, and the parts are not stripped of spaces. The same split
                        // applies to list entries that lack their own membership DNs.
                        searchDNConfig.setGroupMembershipSearchDNs(new HashSet<String>(Arrays.asList(Util.otos(_application.getAttributeValue("groupMemberSearchDN")).split(";"))));
                        searchDNConfig.setGroupMembershipSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(_application.getStringAttributeValue("groupMemberSearchDN")));
                    }
                    searchDNConfig.setGroupMemberFilterString(Util.otos(_application.getAttributeValue("groupMemberFilterString")));
                    if (searchDNConfig.getSearchDN() != null) {
                        String DomainDN = ADUtil.getDomainDNFromSearchDN(searchDNConfig.getSearchDN());
                        if (DomainDN == null) {
                            _log.warn(() -> "Invalid format for the configured search DN: " +
                                    searchDNConfig.getSearchDN() + ", application: " + getApplication().getName());
                            throw new ConnectorException("Invalid searchDN  : " + searchDNConfig.getSearchDN());
                        }
                        searchDNConfig.setDomainDN(DomainDN);
                    }
                    _log.debug(() -> "Processed SearchDN entry, using older application configration: " + searchDNConfig.toString());
                    searchDNs.add(searchDNConfig);
                }
            }
        }
        if (!Util.isEmpty(searchDNs))
            _log.info(() -> "SearchDNs are defined for: " + objectType + ", in the application: " + getApplication().getName());
        return searchDNs;
    }

    /**
     * Return the corresponding value for {@code name} schema object {@code objectType}
     *
     * @param objectType
     * @param name
     * @return the value for a attribute configured in a application
     */

    public Object getSchemaConfig(String objectType, String name) {
        Object value = null;
        // Lookup order for ("account", "searchDNs"): "account.searchDNs", then "accountsearchDNs",
        // then the bare "searchDNs".
        String dotKeyName = objectType + "." + name;
        value = _application.getAttributeValue(dotKeyName);
        if (value == null) {
            String keyName = objectType + name;
            value = _application.getAttributeValue(keyName);

        }

        // Contact and gmsa never fall back to the bare name. An application-wide value such as
        // "searchDN" therefore applies to account and group, but not to these two.
        if (value == null && (!"contact".equalsIgnoreCase(objectType)
                && !"gmsa".equalsIgnoreCase(objectType)))
            value = _application.getAttributeValue(name);
        return value;
    }

    /**
     * Initialize map for corresponding forest to list of domains.
     *
     * @param _domainList
     * @return
     */
    private Map<String, List<DomainConfig>> buildForestDomainMap(List<DomainConfig> _domainList) {
        Map<String, List<DomainConfig>> forestDomain = new HashMap<String, List<DomainConfig>>();
        // Keys are forest names exactly as the domains give them, case kept. Domains without a
        // forest name are left out with a warning. The parameter hides the field of the same name.
        for (DomainConfig domainConfig : _domainList) {
            if (Util.isNotNullOrEmpty(domainConfig.getForestName())) {
                if (forestDomain.containsKey(domainConfig.getForestName())) {
                    List<DomainConfig> domainListTemp = forestDomain.get(domainConfig.getForestName());
                    domainListTemp.add(domainConfig);
                    forestDomain.put(domainConfig.getForestName(), domainListTemp);
                } else {
                    List<DomainConfig> domainListTemp = new ArrayList<DomainConfig>();
                    domainListTemp.add(domainConfig);
                    forestDomain.put(domainConfig.getForestName(), domainListTemp);
                }
            } else {
                _log.warn(() -> "Forest is not defined for the domain " + domainConfig.getDomainDN());
            }
        }
        return forestDomain;
    }

    /**
     * Reads domain related details specified in application.
     * Domain credentials fall back to the forest credentials, and ssl falls back to the application level setting.
     *
     * @return
     * @throws ConnectorException
     */
    private List<DomainConfig> readDomainDetails() throws ConnectorException {
        _log.debug(() -> "Initializing domain details for the application: " + getApplication().getName());
        List<DomainConfig> domainConfigList = null;
        if (_application != null) {
            DomainConfig domainConfig = null;
            domainConfigList = new ArrayList<DomainConfig>();
            List<String> domains = ADUtil.otol(_application.getAttributeValue("domainSettings"));
            // The map is rebuilt on each call, keyed by the domain DN as DomainConfig returns it.
            // In the legacy branch the key is null when no domain DN could be derived, which
            // HashMap accepts.
            _domainDNToDomainConfigMap = new HashMap<String, DomainConfig>();
            if (domains != null && !domains.isEmpty()) {
                for (Object options : domains) {
                    domainConfig = new DomainConfig((Map) options, _connectorInstance);
                    String domainDN = domainConfig.getDomainDN();
                    // When a forest name is set, a missing forest setting is fatal. Without a
                    // forest name the domain keeps no user, and only a debug message is logged.
                    if (Util.isNullOrEmpty(domainConfig.getUser())) {
                        StringBuilder domainLogBuilder = new StringBuilder();
                        domainLogBuilder.append("User is not defined for the domainSettings: " + domainDN);
                        if (Util.isNotNullOrEmpty(domainConfig.getForestName())) {
                            ForestConfig forest = getForestFromName(domainConfig.getForestName());
                            if (forest == null) {
                                _log.warn(() ->
                                        "Necessary parameters, userName or password not provided for the domain: " + domainDN);
                                throw new ConnectorException("Please provide user name and password for domain");
                            }
                            domainLogBuilder.append(", setting credentials from the forest: " + forest);
                            domainConfig.setUser(forest.getUserName());
                            domainConfig.setPassword(forest.getPassword());
                        }
                        _log.debug(() -> domainLogBuilder.toString());
                    }
                    /**
                     * consider ssl setting from application, while building list of domain config
                     */
                    if (((Map) options).get("useSSL") == null) {
                        _log.debug(() -> "Setting ssl attribute for domain: " + domainDN + " from application level");
                        domainConfig.setUseSSL(Util.otob(_application.getAttributeValue("useSSL")));
                    }
                    _domainDNToDomainConfigMap.put(domainConfig.getDomainDN(), domainConfig);
                    domainConfigList.add(domainConfig);
                }
            } else {
                // Legacy configuration: a single domain built from application-level connection
                // attributes.
                domainConfig = new DomainConfig(_connectorInstance);
                String domainDN = domainConfig.getDomainDN();
                _log.debug(() -> "Creating domainConfig for old application for: "
                        + domainDN);
                domainConfig.setUser(Util.otos(_application.getAttributeValue("user")));
                domainConfig.setPassword(Util.otos(_application.getAttributeValue("password")));
                domainConfig.setDomainDN(Util.otos(_application.getAttributeValue("domainDN")));
                /* this handles the case where the domainDN is not configured in application, having newly added connection Information. Or application is older */
                if (domainConfig.getDomainDN() == null) {
                    String searchDN = Util.otos(getSchemaConfig("account", "searchDN"));
                    if (searchDN != null) {
                        domainConfig.setDomainDN(ADUtil.getDomainDNFromSearchDN(searchDN));
                    } else {
                        List<Map<String, Object>> searchDNs = (List<Map<String, Object>>) getSchemaConfig("account", "searchDNs");
                        if (searchDNs != null) {
                            for (Map<String, Object> setting : searchDNs) {
                                if (setting.get("searchDN") != null) {
                                    domainConfig.setDomainDN(ADUtil.getDomainDNFromSearchDN((String) setting.get("searchDN")));
                                    break;
                                }
                            }
                        }
                    }
                }
                if (domainConfig.getDomainDN() != null)
                    domainConfig.setDomainDN(ADUtil.removeSpacesFromDN(domainConfig.getDomainDN()).toLowerCase());
                domainConfig.setUseServerless(Util.otob(_application.getAttributeValue("useServerless")));
                domainConfig.setUseSSL(Util.otob(_application.getAttributeValue("useSSL")));
                domainConfig.setAuthType(Util.otos(_application.getAttributeValue("authorizationType")));
                domainConfig.setPort(Util.otos(_application.getAttributeValue("port")));
                domainConfig.setServerList(Util.otol(_application.getAttributeValue("host")));
                _domainDNToDomainConfigMap.put(domainConfig.getDomainDN(), domainConfig);
                domainConfigList.add(domainConfig);
            }
        }
        return domainConfigList;
    }

    /**
     * Reads forest related details specified in application.
     *
     * @return List of forest configurations for every forest configured
     * @throws ConnectorException
     */
    private List<ForestConfig> readForestDetails() throws ConnectorException {
        _log.debug(() -> "Initializing the forest details for application: " + getApplication().getName());
        // Returns null, not an empty list, when no forests are configured. init's forest-count
        // check then takes the single-forest branch.
        List<ForestConfig> forestConfigList = null;
        if (_application != null) {
            List forests = (List) _application.getAttributeValue("forestSettings");
            if (forests != null && !forests.isEmpty()) {
                forestConfigList = new ArrayList<ForestConfig>();
                for (Object options : forests) {
                    forestConfigList.add(new ForestConfig((Map) options, _connectorInstance));
                }
            } else {
                _log.info(() -> "ForestSetting is not defined for application: " + getApplication().getName());
            }
        }
        return forestConfigList;
    }

    /**
     * get forest configuration for the configured forst
     *
     * @param forestName
     * @return
     */
    public ForestConfig getForestFromName(String forestName) {
        if (_forestList != null) {
            for (ForestConfig forest : _forestList) {
                // Every configured forest must have a name. The comparison ignores case.
                if (forest.getForestName().equalsIgnoreCase(forestName)) {
                    _log.debug(
                            () -> "forestSetting found for the forest." + forestName);
                    return forest;
                }
            }
        }
        _log.debug(() -> " Forest List was null");
        return null;
    }

    /**
     * Searches account search DNs only. Matching ignores case but not spaces.
     */
    public SearchDNConfig getSearchDNConfigFromName(String searchDN) {
        if (_searchDN != null) {
            for (SearchDNConfig searchDNObject : _searchDN) {
                if (searchDNObject.getSearchDN().equalsIgnoreCase(searchDN)) {
                    _log.debug(
                            () -> "searchDN settings found for " + searchDN);
                    return searchDNObject;
                }
            }
        }
        _log.debug(() -> "searchDNs list is empty");
        return null;
    }

    public DomainConfig getDomainConfigFromDomainDN(String domainDN) {
        // The lookup key is stripped of spaces and lower-cased, so only map keys stored in that
        // form match.
        if (domainDN != null)
            domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
        if (_domainDNToDomainConfigMap != null)
            return _domainDNToDomainConfigMap.get(domainDN);
        else
            _log.debug(() -> " DomainConfigMap was null");
        return null;
    }

    /**
     * Only the group schema is told apart. Any other object type, or a null schema, gets the
     * account search DNs.
     */
    public List<SearchDNConfig> getSchemaConfig(Schema schema) {
        if (schema != null) {
            if ("group".equalsIgnoreCase(schema.getObjectType())) {
                _log.debug(() -> " Got list of group searchDN");
                return _groupSearchDN;
            }
        } else {
            _log.debug(() -> " Schema was null");
        }
        _log.debug(() -> " Got list of account searchDN");
        return _searchDN;
    }

    /**
     * get domain configuration for the corresponding domainDN.
     *
     * @param domainName
     * @return DomainConfig.
     */

    public DomainConfig getDomainDetailsFromDomainName(String domainName) {
        if (_domainList != null) {
            for (DomainConfig domainConfig : _domainList) {
                if (domainConfig != null) {
                    // Matching ignores spaces and case on both sides, unlike the keyed lookup in
                    // getDomainConfigFromDomainDN.
                    if (ADUtil.removeSpacesFromDNWithoutCaseChange(domainName).equalsIgnoreCase(ADUtil.removeSpacesFromDNWithoutCaseChange(domainConfig.getDomainDN()))) {
                        _log.debug(() -> " Domain found in domain list for domain name : " + domainName);
                        return domainConfig;
                    }
                }
            }
            _log.debug(() -> " Domain was not found in domain list for domain name : " + domainName);
        }
        _log.debug(() -> " Domain list was null");
        return null;
    }

    /**
     * Get list of domain corresponding to a forest.
     *
     * @param forestName
     * @return
     */

    public List<DomainConfig> getDomainListFromForestName(String forestName) {
        if (_forestDomainMap != null) {
            if (forestName != null) {
                // The name is lower-cased before lookup, while buildForestDomainMap keys forests
                // by their name as configured.
                return _forestDomainMap.get(forestName.toLowerCase());
            } else {
                _log.debug(() -> "Forest name was null");
            }
        }
        _log.debug(() -> " Forest to domain list map was null ");
        return null;
    }


    /**
     * Get list of group searchDN.
     *
     * @param forestName
     * @param objectType
     * @return
     */
    public List<String> getGroupSearchDnForForest(String objectType, String forestName) {
        if (objectType != null && _groupSearchDNForestMap != null && _groupSearchDNForestMap.get(objectType.toLowerCase()) != null) {
            if (forestName != null) {
                // Object type and forest name are both lower-cased. Forest keys come from the
                // configured names as they stand.
                return _groupSearchDNForestMap.get(objectType.toLowerCase()).get(forestName.toLowerCase());
            } else {
                _log.debug(() -> "Forest name was null");
            }
        }
        _log.debug(() -> " Forest to groupmemberSearchDNs list map was null ");
        return null;
    }

    /**
     * Get list of local group member search DN configured for a given objectType.
     *
     * @param domainName
     * @param objectType
     * @return
     */
    public List<String> getLocalGroupSearchDnForDomain(String objectType, String domainName) {
        if (objectType != null && _localSearchDNDomainMap != null && _localSearchDNDomainMap.get(objectType.toLowerCase()) != null) {
            if (domainName != null) {
                // Domain keys come from the list form's lower-cased domain DNs.
                return _localSearchDNDomainMap.get(objectType.toLowerCase()).get(domainName.toLowerCase());
            } else {
                _log.debug(() -> " domainName is null");
            }
        }
        _log.debug(() -> " Local searchDns to Domain map  was null");
        return null;
    }

    /**
     * Get forest name corresponding to a search DN.
     *
     * @param searchDN
     * @return
     */
    public String getForestNameFromSearchDN(String searchDN) {
        String forestName = null;
        String domainName = ADUtil.getDomainDNFromSearchDN(searchDN);
        if (Util.isNotNullOrEmpty(domainName)) {
            DomainConfig dc = getDomainDetailsFromDomainName(domainName);
            if (dc != null) {
                forestName = dc.getForestName();
            }
        }
        return forestName;
    }

    /**
     * Read configuration : Exchange for resource forest configuration.
     *
     * @return
     * @throws ConnectorException
     */
    private List<ExchangeConfig> readExchangeDetails() throws ConnectorException {
        // Returns null when no Exchange settings are configured.
        List<ExchangeConfig> exchangeConfigList = null;
        if (_application != null) {
            _log.debug(() -> "Reading exchange details for resource forest configuration for application: " + getApplication().getName());
            List exchangeSettings = (List) _application.getAttributeValue("exchangeSettings");
            if (exchangeSettings != null && !exchangeSettings.isEmpty()) {
                exchangeConfigList = new ArrayList<ExchangeConfig>();
                for (Object options : exchangeSettings) {
                    exchangeConfigList.add(new ExchangeConfig((Map) options, _connectorInstance));
                }
            }
        }
        return exchangeConfigList;
    }

    /**
     * reads list of resource forest(s) from forestSettings (if configured) of the application and returns a HashMap
     * of resource forest name and the domain list.
     *
     * @return Map of Resource Forest names -> Corresponding List of Domain configured through the application.
     */
    private Map<String, List<DomainConfig>> buildResourceForestDomainMap() {
        // Besides the returned map, this fills _resourceForestDomains. That map is created on
        // first use, stays null when no resource forest has domains, and is only added to, never
        // cleared.
        Map<String, List<DomainConfig>> resourceForestDomainMap = new HashMap<>();

        List<ForestConfig> forestList = getForestList();
        /** Figure out if Resource forests are configured in application forestSettings */
        List<String> resourceForestList = new ArrayList<>();
        for (ForestConfig forestObj : Util.safeIterable(forestList)) {
            if (forestObj.isResourceForest())
                resourceForestList.add(forestObj.getForestName());
        }

        if (!Util.isEmpty(resourceForestList)) {
            Map<String, List<DomainConfig>> forestDomainMap = getForestDomainMap();
            if (!Util.isEmpty(forestDomainMap)) {
                for (String forestName : resourceForestList) {
                    // The forest setting's name must match the domains' forest name exactly, case
                    // included.
                    if (forestDomainMap.containsKey(forestName)) {
                        List<DomainConfig> domainConfList = forestDomainMap.get(forestName);
                        if (!Util.isEmpty(domainConfList)) {
                            resourceForestDomainMap.put(forestName, domainConfList);
                            if (_resourceForestDomains == null) {
                                _resourceForestDomains = new HashMap<>();
                            }

                            for (DomainConfig dc : domainConfList) {
                                String domainDN = dc.getDomainDN();
                                if (Util.isNotNullOrEmpty(domainDN)) {
                                    _resourceForestDomains.put(domainDN, dc);
                                }
                            }

                        }

                    }
                }
            }
        }

        return resourceForestDomainMap;
    }


    /**
     * Returns domain list for corresponding forest
     *
     * @param forestName
     */
    public List<DomainConfig> getDomainsFromForest(String forestName) {
        // Requires init() to have run, since the map is null before that. Unlike
        // getDomainListFromForestName, the name is used as given.
        List<DomainConfig> domainList = _forestDomainMap.get(forestName);
        return domainList;

    }

    //Getters and Setters
    public List<ForestConfig> getForestList() {
        return _forestList;
    }

    public void setForestList(List<ForestConfig> forestList) {
        _forestList = forestList;
    }

    public List<DomainConfig> getDomainList() {
        return _domainList;
    }

    public void setDomainList(List<DomainConfig> domainList) {
        _domainList = domainList;
    }

    public Map<String, List<DomainConfig>> getForestDomainMap() {
        return _forestDomainMap;
    }

    public void setForestDomainMap(Map<String, List<DomainConfig>> forestDomainMap) {
        _forestDomainMap = forestDomainMap;
    }

    public Map<String, List<DomainConfig>> getResourceforestDomainMap() {
        return _resourceForestDomainMap;
    }

    public void setResourceforestDomainMap(Map<String, List<DomainConfig>> resourceForestDomainMap) {
        _resourceForestDomainMap = resourceForestDomainMap;
    }

    public Map<String, DomainConfig> getResourceForestDomains() {
        return _resourceForestDomains;
    }

    public void setResourceForestDomains(Map<String, DomainConfig> resourceForestDomains) {
        _resourceForestDomains = resourceForestDomains;
    }

    public List<ExchangeConfig> getExchangeConfigList() {
        return _exchangeConfigList;
    }

    public void setExchangeConfigList(List<ExchangeConfig> exchangeConfigList) {
        _exchangeConfigList = exchangeConfigList;
    }


    public List<SearchDNConfig> getSearchDN() {
        return _searchDN;
    }

    public void setSearchDN(List<SearchDNConfig> searchDN) {
        _searchDN = searchDN;
    }

    public List<SearchDNConfig> getGroupSearchDN() {
        return _groupSearchDN;
    }

    public void setGroupSearchDN(List<SearchDNConfig> groupSearchDN) {
        _groupSearchDN = groupSearchDN;
    }

    public List<SearchDNConfig> getContactSearchDN() {
        return _contactSearchDN;
    }

    public void setContactSearchDN(List<SearchDNConfig> contactSearchDN) {
        _contactSearchDN = contactSearchDN;
    }

    public Application getApplication() {
        return _application;
    }

    public void setApplication(Application application) {
        _application = application;
    }

    public ADLDAPConnector getConnectorInstance() {
        return _connectorInstance;
    }

    public List<SearchDNConfig> getMSASearchDN() {
        return _gMSASearchDN;
    }

    public void setgMSASearchDN(List<SearchDNConfig> gMSASearchDN) {
        _gMSASearchDN = gMSASearchDN;
    }
}
