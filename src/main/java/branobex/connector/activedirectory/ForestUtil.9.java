package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;

/**
 * Builds group-membership prefetch searches for this connector's domains and runs them on a thread
 * pool.
 */
public class ForestUtil {
   private static ConnectorLogger _log;
   private Map<String, String> _domainSecurityIdentifierMap;
   private ActiveDirectoryMembershipCache _groupMembershipStore;
   private ADLDAPConnector _connectorInstance;

   /**
    * Prefetches delta group memberships, with one aggregator per domain search, and blocks until
    * every search has finished.
    */
   public void prefetchDeltaGroupMemberships() throws SchemaNotDefinedException, ConnectorException {
      List<DomainConfig> allDomains = this._connectorInstance.getADApplicationConfig().getDomainList();
      Set<String> allDNs = new HashSet();

      String d;
      // The update clause adds each domain DN after the body reads it. The set collapses domains
      // that share a DN.
      for(Iterator domainIterator = Util.iterate(allDomains).iterator(); domainIterator.hasNext(); allDNs.add(d)) {
         DomainConfig domain = (DomainConfig)domainIterator.next();
         d = domain.getDomainDN();
      }

      this._domainSecurityIdentifierMap = this.createDomainObjectSidMapFromDomainCtxMap(allDNs);
      Collection<MembershipSearch> searches = this.getMultiForestMembershipSearches(this._connectorInstance);
      _log.debug(() -> {
         return "Delta Partition: Searching for group membership in " + searches;
      });
      _log.debug(() -> {
         return "Storing PlaceHolder for failedPreloadDomain";
      });
      // An empty placeholder list is stored under "failedPreloadDomain" before any worker starts.
      this._connectorInstance.getUtility().groupMembershipStore().put("failedPreloadDomain", new ArrayList());
      RPCService rpcService = this.getRPCService();
      // The connector and every delta iterator share this one RPC service.
      this._connectorInstance.setRPCService(rpcService);
      List<GroupMembershipAggregator> callables = new ArrayList();
      Iterator searchIterator = searches.iterator();

      while(searchIterator.hasNext()) {
         MembershipSearch search = (MembershipSearch)searchIterator.next();
         callables.add(new GroupMembershipAggregator(new DeltaGroupMembershipIterator(this._connectorInstance, search, rpcService)));
      }

      int numThreads = this.getMaxThreadsToUse();
      this.execute(this._connectorInstance, callables, numThreads);
   }

   /**
    * Builds local membership searches, one per group search DN, from search DN entries whose
    * domain is in the preload set. Returns an empty collection when no preload domains are
    * configured.
    */
   public Collection<MembershipSearch> getSingleForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
      // LinkedHashSet keeps the searches in configuration order.
      Collection<MembershipSearch> searches = new LinkedHashSet();
      if (!Util.isEmpty(this.getPreloadGroupMembershipDomains())) {
         Set<String> preloadingDomains = this.getPreloadGroupMembershipDomains();
         List<SearchDNConfig> searchDNs = this._connectorInstance.getADApplicationConfig().getSearchDN();
         Iterator searchDNIterator = searchDNs.iterator();

         while(searchDNIterator.hasNext()) {
            SearchDNConfig searchDN = (SearchDNConfig)searchDNIterator.next();
            String domainName = searchDN.getDomainDN();
            if (Util.isNotNullOrEmpty(domainName) && preloadingDomains.contains(domainName)) {
               Set<String> groupDNsOfDomain = searchDN.getGroupMembershipSearchDNs();
               Iterator groupDNIterator = groupDNsOfDomain.iterator();

               while(groupDNIterator.hasNext()) {
                  String groupDN = (String)groupDNIterator.next();
                  _log.debug(() -> {
                     return this.get_requestID() + " Local Membership prefetch would take place in OU " + groupDN + "|" + searchDN.getGroupMemberFilterString();
                  });
                  addSearches(searches, groupDN, searchDN.getGroupMemberFilterString());
               }
            }
         }
      }

      return searches;
   }

   /**
    * Builds one foreign membership search per configured domain, minus the skipped resource-forest
    * domains.
    */
   public Collection<MembershipSearch> getMultiForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
      Collection<MembershipSearch> searches = new LinkedHashSet();
      List<DomainConfig> allDomains = this._connectorInstance.getADApplicationConfig().getDomainList();
      Map<String, List<DomainConfig>> resourceForestMap = this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap();
      // Domains of resource forests are skipped when FSP aggregation from them is disabled
      List<String> rfDomainDNListToSkip = new ArrayList();
      // The skip list is filled only when resource forests exist and
      // "supportFSPsFromResourceForest" is false. Otherwise every domain is searched.
      if (!Util.isEmpty(resourceForestMap) && !this.getApplication().getBooleanAttributeValue("supportFSPsFromResourceForest")) {
         _log.debug(() -> {
            return this.get_requestID() + "Application has Resource Forest configuration and FSP aggregation from Resource Forest is disabled.";
         });
         Iterator forestIterator = resourceForestMap.keySet().iterator();

         while(forestIterator.hasNext()) {
            String rForestName = (String)forestIterator.next();
            List<DomainConfig> dConfigList = (List)resourceForestMap.get(rForestName);
            Iterator configIterator = dConfigList.iterator();

            while(configIterator.hasNext()) {
               DomainConfig domainConfig = (DomainConfig)configIterator.next();
               if (Util.isNotNullOrEmpty(domainConfig.getDomainDN())) {
                  rfDomainDNListToSkip.add(domainConfig.getDomainDN());
               }
            }
         }
      }

      Iterator domainIterator = allDomains.iterator();

      while(domainIterator.hasNext()) {
         DomainConfig domain = (DomainConfig)domainIterator.next();
         String domainDN = domain.getDomainDN();
         if (Util.isEmpty(rfDomainDNListToSkip) || !rfDomainDNListToSkip.contains(domainDN)) {
            _log.debug(() -> {
               return this.get_requestID() + " Foreign Membership prefetch would take place in OU " + domainDN;
            });
            // A null filter means this search is limited only by the domain DN.
            addSearches(searches, domain.getDomainDN(), (String)null);
         }
      }

      return searches;
   }

   private static void addSearches(Collection<MembershipSearch> searches, String groupDN, String filter) {
      MembershipSearch search = new MembershipSearch(groupDN, filter);
      searches.add(search);
   }

   /**
    * Runs all aggregators and closes each resulting iterator. The first failure, from a task or
    * from closing, stops the loop and is rethrown as ConnectorException.
    */
   public void execute(ADLDAPConnector connectorInstance, List<GroupMembershipAggregator> callables, int numThreads) throws ConnectorException {
      _log.debug(() -> {
         return this.get_requestID() + " Creating thread pool with " + numThreads + " threads";
      });
      // Core and max sizes are equal and the queue is unbounded, so at most numThreads tasks run
      // at once. numThreads must be at least 1, or the constructor throws
      // IllegalArgumentException.
      ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());

      try {
         // invokeAll blocks until every callable has completed or failed.
         List<Future<MembershipIterator>> futures = threadPool.invokeAll(callables);
         Iterator futureIterator = futures.iterator();

         while(futureIterator.hasNext()) {
            Future<MembershipIterator> future = (Future)futureIterator.next();

            try {
               // get() rethrows a task's exception wrapped in ExecutionException.
               MembershipIterator iterator = (MembershipIterator)future.get();
               iterator.close();
            } catch (Exception e) {
               throw new ConnectorException(e);
            }
         }
      } catch (Exception e) {
         throw new ConnectorException(e);
      } finally {
         // Shutting down in finally lets the pool's threads end on both the success and failure
         // paths.
         threadPool.shutdown();
      }

   }

   public void waitForGroupMembershipStoreReady(ActiveDirectoryMembershipCache membershipStore, Map<String, Object> options) throws ConnectorException {
      this.waitForGroupMembershipStoreReady(membershipStore, true, options);
   }

   /**
    * Destroys the store only when the cache port is non-negative. Failures are logged as warnings
    * and not rethrown.
    */
   public void destroyMembershipStore() throws ConnectorException {
      try {
         if (this.getCachePort() >= 0) {
            _log.debug(() -> {
               return this.get_requestID() + " Trying to destroy group membership store";
            });
            ActiveDirectoryMembershipCache.destroyInstance(this.encodeCacheName(this._connectorInstance.getApplication().getName()));
            // This is skipped if destroyInstance throws, so the field keeps its old reference.
            this._groupMembershipStore = null;
            _log.debug(() -> {
               return this.get_requestID() + " Group membership store destroyed successfully on " + Util.getHostName();
            });
         }
      } catch (Exception connException) {
         _log.warn(() -> {
            return this.get_requestID() + " Failed to destroy group membership store on " + Util.getHostName() + " " + connException;
         });
      }

   }
}
