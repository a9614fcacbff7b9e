package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Partition;

public class ForestUtil {

    /**
     * Logger.
     */
    private static ConnectorLogger _log;

    // ======================= Memberships Preloading ======================
    Set<String> _preloadGroupMembershipDomains;

    private ActiveDirectoryMembershipCache _groupMembershipStore;

    private ADLDAPConnector _connectorInstance;

    public Partition getCacheBuilderPartition(String objectType, Map<String, Object> ops, int suggestedPartitionCount, int currentPartitionPhase)
            throws ConnectorException {

        boolean requireCaching = isCacheRequired();

        // A preload partition is returned only when caching is required and either the aggregation
        // is delta-partitioned or preloading is enabled; otherwise the caller gets null.
        if (requireCaching && (_connectorInstance.isDeltaPartitionedAggregation() || isPreloadingEnabled())) {
            Partition preloadMembershipsPartition = new Partition();
            preloadMembershipsPartition.setName("Preload Memberships");
            preloadMembershipsPartition.setAttribute("partitionCtx", preloadMembershipsPartition.getName());
            preloadMembershipsPartition.setObjectType(objectType);
            if (ops!=null) {
                // This writes into the caller's map, so the caller's ops also gain
                // suggestedPartitionCount. A null ops is stored as a null partitionOps.
                ops.put("suggestedPartitionCount", suggestedPartitionCount);
            }
            preloadMembershipsPartition.setAttribute("partitionOps", ops);
            preloadMembershipsPartition.setAttribute("PHASE", currentPartitionPhase++);
            return preloadMembershipsPartition;

        } else {
            // The message is built by a supplier, so it is only evaluated when debug logging is
            // on.
            _log.debug(() ->
                    get_requestID() + " Membership Preloading is not required as " +
                    (!requireCaching ? "Caching not required" :
                            (!_connectorInstance.isDeltaPartitionedAggregation() && !isPreloadingEnabled()) ? "This is full aggregation and preloading is off" : "")
            );
        }
        return null;
    }

    /**
     * Only rebuilds when the set is null or empty, so a non-empty set from an earlier call is
     * kept. The set is always replaced with a fresh one before it is filled. Saved stats take
     * precedence, then the first-run rule, then the per-forest and per-domain settings.
     */
    public void populateGroupMembershipPreloadDomains() {
        if (Util.isEmpty(getPreloadGroupMembershipDomains())) {
            _preloadGroupMembershipDomains = new HashSet<>();
            Map<String, Boolean> preloadPerForestMap = new HashMap<>();
            List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
            List<ForestConfig> forestConfigList = _connectorInstance.getADApplicationConfig().getForestList();

            // Saved data analysis stats per forest decide which domains get membership preloading
            Map dataAnalysisObject = (Map) getSavedStatsObjectForAllForest();

            if(isDataAnalysisPhaseEnabled() && dataAnalysisObject != null) {

                // Enable group membership preloading for the domains of forests whose stats allow it
                for(Object key : dataAnalysisObject.keySet()) {
                    String forest = (String) key;
                    Map singleForestStats = (Map) dataAnalysisObject.get(forest);
                    // The cast unboxes the value, so a stats entry without a "preloading" key
                    // throws instead of counting as false.
                    if (singleForestStats != null && (boolean) singleForestStats.get("preloading")) {
                        List<DomainConfig> domainConfigList = _connectorInstance.getADApplicationConfig().getDomainsFromForest(forest);
                        if (!Util.isEmpty(domainConfigList)) {
                            for (DomainConfig domainConf : domainConfigList) {
                                if(Util.isNotNullOrEmpty(domainConf.getDomainDN())) {
                                    // DNs are stored with spaces removed, so lookups in
                                    // isGroupPreloadingEnabledFor must pass the DN in the same
                                    // form.
                                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainConf.getDomainDN()));
                                    _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainConf.getDomainDN());
                                }
                            }
                        }
                    }
                }

                // Forests without saved stats get preloading for all of their domains
                for(ForestConfig forestObj : Util.safeIterable(forestConfigList)) {
                    String forestName = forestObj.getForestName();
                    // A configured forest missing from the stats map gets preloading for all of
                    // its domains, whatever its own settings say.
                    if(Util.isNotNullOrEmpty(forestName) && !dataAnalysisObject.keySet().contains(forestName)) {
                        List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainListFromForestName(forestName);
                        for(DomainConfig domainConf : Util.safeIterable(domainList)) {
                            String domainName = domainConf.getDomainDN();
                            if(Util.isNotNullOrEmpty(domainName)) {
                                getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainName));
                                _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainName);
                            }
                        }
                    }
                }
                return ;
            }

            // No saved stats yet while data analysis is enabled: preload memberships for all domains
            if(dataAnalysisObject == null && Util.isEmpty(_preloadGroupMembershipDomains) && isDataAnalysisEnabled()) {
                _log.debug(() -> "First run with data analysis on, enabling group membership preloading for all domains");
                for (DomainConfig domain : Util.safeIterable(domains)) {
                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
                }
                return ;
            }

            boolean useGroupMembershipPreload;
            for (DomainConfig domain : Util.safeIterable(domains)) {
                useGroupMembershipPreload = false;
                String forestName = domain.getForestName();
                // The first domain of a forest with an explicit forest setting caches it here, so
                // later domains of that forest reuse it. Their domain-level setting is then never
                // consulted.
                if (preloadPerForestMap.get(forestName) != null) {
                    useGroupMembershipPreload = Util.otob(preloadPerForestMap.get(domain.getForestName()));
                } else {
                    ForestConfig confObject = _connectorInstance.getADApplicationConfig().getForestFromName(forestName);
                    /**
                     * Check if useGroupMembershipPreload is defined in current forest it will use it before going over
                     * individual domains.
                     */
                    if (Util.isNotNullOrEmpty(forestName) && confObject != null && confObject.getGroupMembershipPreloading() != null) {
                        useGroupMembershipPreload = Util.otob(confObject.getGroupMembershipPreloading());
                        preloadPerForestMap.put(domain.getForestName(), useGroupMembershipPreload);
                        _log.debug(() -> "useGroupMembershipPreload is " + Util.otob(confObject.getGroupMembershipPreloading()) + " as defined in forest " + forestName);
                    } else if (domain.getUseGroupMembershipPreloading() != null) {
                        // The domain value is a string parsed with atob, while the forest value
                        // goes through otob.
                        useGroupMembershipPreload = Util.atob(domain.getUseGroupMembershipPreloading());
                        _log.debug(() -> "useGroupMembershipPreload is " + Util.atob(domain.getUseGroupMembershipPreloading()) + " as defined in domain " + domain.getDomainDN());

                    } else {
                        useGroupMembershipPreload = false;
                        _log.debug(() -> "useGroupMembershipPreload is false as default for " + domain.getDomainDN());
                    }
                }
                if (useGroupMembershipPreload) {
                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
                    _log.debug(() -> "Group Membership Preloading is enabled for " + domain.getDomainDN());
                } else {
                    _log.debug(() -> "Group Membership Preloading is disabled for " + domain.getDomainDN());
                }
            }
            return ;
        }
        return ;
    }

    public Set<String> getPreloadGroupMembershipDomains() {
        return _preloadGroupMembershipDomains;
    }

    /**
     * True only for a multi-forest connector with more than one domain, where local or foreign
     * membership preloading is on.
     */
    public boolean isPreloadingEnabled() {
        // Do not attempt to preload memberships if the connector is not multiforest
        // or if only one domain is specified
        if (!_connectorInstance.isMultiForest()) {
            return false;
        }

        if (_connectorInstance != null && _connectorInstance.getADApplicationConfig() != null
                && Util.size(_connectorInstance.getADApplicationConfig().getDomainList()) <= 1) {
            _log.info(() -> "Only one domain is configured in application, hence skipping all local and foreign membership preloading.");
            return false;
        }

        if (!isGroupMembershipPreloadingEnabledForAnyDomain() && !isForeignMembershipLoadingEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Returns false without touching the set when no domain has preloading. Otherwise the domain
     * must match a stored DN exactly, spaces removed.
     */
    public boolean isGroupPreloadingEnabledFor(String domain) {
        boolean result = false;
        if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
            return false;
        }
        result = _preloadGroupMembershipDomains.contains(domain);
        return result;
    }

    public ActiveDirectoryMembershipCache groupMembershipStore() {
        return _groupMembershipStore;
    }

}
