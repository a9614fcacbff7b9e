package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector  {
    
    private ApplicationConfigurationDetails configDetails;
    
    private Set<String> _siteCollections;
    
    private static ConnectorLogger _log = ConnectorLogger.getLogger(O365SharepointOnlineConnector.class);
    
    /**
     * 
     * Iterator for Sharepoint User Accounts and Groups Using Site Collections.
     * For accounts the users of all sites are consolidated by login name,
     * for groups every site collection gets its own group iterator.
     * 
     */
    
    public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {

        O365SharepointOnlineConnector sharePointOnlineConnector;
        
        int pageSize;
        
        List<SitesIterator> sitesForAccount;
        
        List<GroupIterator> sitesForGroup;
        
        /**
         * Check whether site Collection is available or not 
         */
        boolean isSiteAvailable;
        
        String objectType;

        GroupIterator processItr;
        
        String identity;
        
        String filter;
        
        ApplicationConfigurationDetails configDetails;
        
        public SiteCollectionsIterator(String LogicalObjectType, int pageSize,
O365SharepointOnlineConnector sharePointOnlineConnector, String identity, String filter,

                ApplicationConfigurationDetails configDetails) throws ConnectorException {
            
            
            sitesForAccount = new ArrayList();
            sitesForGroup = new ArrayList();
            isSiteAvailable = true;
            processItr=null;
            this.pageSize = pageSize;
            this.sharePointOnlineConnector = sharePointOnlineConnector;
            this.objectType= LogicalObjectType;
            this.identity = identity;
            this.filter = filter;
            this.configDetails= configDetails;
            // The site list lives on the outer connector, so it is loaded only while still empty.
            // Every later iterator of the same connector reuses it instead of asking for the sites
            // again.
            if(Util.isEmpty(_siteCollections)) {
                if(configDetails.isAllSites())
                {

                    _siteCollections = sharePointOnlineConnector.getAllSites();

                }
                else if (!Util.isEmpty(configDetails.getIncludeSites()))
                {
                    // Only reached when all-sites is off. The configured include list is copied
                    // into a set, which also drops duplicate entries.
                    _siteCollections= new HashSet(this.sharePointOnlineConnector.configDetails.getIncludeSites());
                    
                }

            }
            
            // Neither source gave a site. Both the account path and the group path need at least
            // one site, so building the iterator stops here.
            if(Util.isEmpty(_siteCollections))
            {
                _log.error(()-> "Received empty sites from manage system");

                throw new ConnectorException("error_o365_spo_Site_collection_is_empty");

            }
            
       
            try {
                
                if("account".equalsIgnoreCase(LogicalObjectType)) {



                    // With a filter, each site gets its own iterator. Sites whose user map comes
                    // back empty are left out, so they never take part in consolidation.
                    if(Util.isNotNullOrEmpty(filter))
                    {
                        for(String site : _siteCollections)
                        {
                            SitesIterator itr =  new SitesIterator(site,this.sharePointOnlineConnector,pageSize,identity,filter,configDetails);
                            if(!Util.isEmpty(itr.allUsersMap))
                            sitesForAccount.add(itr);
                        }
                    }


                    else
                    {
                        List<UserPropertiesLoader> userPropertiesLoadList = new ArrayList<>();

                        for(String site : _siteCollections)
                        {
                            
                            // This uses the page size from the configuration, not the pageSize
                            // argument. All loaders are built first and then handed over together.
                            userPropertiesLoadList.add(new UserPropertiesLoader(site, sharePointOnlineConnector, configDetails.getPageSize(), identity, null, configDetails));
                            

                        }
                        threadPoolExecutor(userPropertiesLoadList, "Add");
                    }
                }
                
                if("group".equalsIgnoreCase(LogicalObjectType))
                {
                    for(String site : _siteCollections)
                    {
                        // Every group iterator receives the whole site set and the single site it
                        // covers.
                        GroupIterator itr = new GroupIterator(_siteCollections, pageSize, this, site);
                        sitesForGroup.add(itr);   
                    }
                }

            }catch (ConnectorException e) {
                _log.error(()-> "ConnectorException occured");
                // Connector errors and any other exception both go through the same bucketing
                // before leaving the constructor.
                throw SPOConnectionManager.exceptionBucketing(e);
            } catch (Exception e) {
                _log.error(()-> "Exception : "+e.getMessage());
                throw SPOConnectionManager.exceptionBucketing(e);
            }
            
        }

        @Override
        public void close() {
            
        }

        @Override
        public boolean hasNext() {
            // There is no look-ahead here. The flag turns false only when a fetch finds no sites
            // left.
            return isSiteAvailable;
            
        }

        
        public ResourceObject getResourceObject() throws InvalidConfigurationException
        {
            _log.debug(()-> "Get resource Object");
            
        ResourceObject ro = null;
            
            String loginName;
            
            // This maps each login name to the iterators whose current first user has that name.
            // The same person on several sites then lands in one set and is merged into one
            // object.
            Map firstUsersFromAllSites = new LinkedHashMap<>();
            
            if( !Util.isEmpty(sitesForAccount)) { 
                for (SitesIterator itr : sitesForAccount) {
                
                Object firstUser = itr.getFirstElement(itr);
                loginName = getLoginName(firstUser);
                
                
                    if(Util.isNotNullOrEmpty(loginName))
                    {
                        if(firstUsersFromAllSites.containsKey(loginName))
                        {
                            Set<SitesIterator> itrList = (Set<SitesIterator>) firstUsersFromAllSites.get(loginName);
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                        
                        else
                        {
                            Set<SitesIterator> itrList = new HashSet<>();
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                    }   
                }
            
            // sorted by login name so the smallest one is processed first
            firstUsersFromAllSites = new TreeMap<>(firstUsersFromAllSites);
            
                if(!Util.isEmpty(firstUsersFromAllSites.keySet())) 
                {
                    String loginNameToProcess = (String) firstUsersFromAllSites.keySet().toArray()[0];
                    _log.debug(()-> "Processing user : "+loginNameToProcess);
                    ro =  finalConsolidatedUser(loginNameToProcess,(Set<SitesIterator>) firstUsersFromAllSites.get(loginNameToProcess));
                    // Only the iterators that fed this user advance past that login name. The
                    // other iterators keep their first user for the next call.
                    cleanUp((Set<SitesIterator>) firstUsersFromAllSites.get(loginNameToProcess), loginNameToProcess);
                    firstUsersFromAllSites.clear();
                }
               String roDisplayName = ro.getDisplayName();
                _log.debug(()-> "resourceObject created for :  "+roDisplayName);
                return ro;
            }
            
             // No account iterators remain, so iteration ends and this call throws instead of
             // returning an object.
             this.isSiteAvailable=false;
             throw new InvalidConfigurationException("error_o365_spo_Site_collection_is_empty");
            
        }
        
        @Override
        public ResourceObject next() {
            ResourceObject ro = null;
            try {
                // The type is matched ignoring case. Any other type returns null.
                if ("account".equalsIgnoreCase(objectType)) {

                    ro = getResourceObject();
                }

                else if ("group".equalsIgnoreCase(objectType)) {

                    ro = getGroupsPopulated();
                }
            }
            catch(ConnectorException e)
            {
                _log.error(()->"Exception in Next Method : Site Collection Iterator : ");
                SPOConnectionManager.exceptionBucketing(e);
            }
            return ro;
        }
        
        
        public ResourceObject getGroupsPopulated() throws ConnectorException
        {
            ResourceObject ro = null;
            if(!Util.isEmpty(sitesForGroup))
            {
                // Sites are worked one at a time in list order. Group data is loaded only when a
                // site becomes current.
                if(processItr==null)
                {
                    processItr = sitesForGroup.get(0);
                    processItr.getAllGroupsData();
                }
                    if(processItr.hasNext())
                    {
                        ro = processItr.getResourceObject();                    
                    }
                    else {
                        // The call that finds the current site exhausted drops it and returns
                        // null. The next call starts the following site.
                        sitesForGroup.remove(processItr);
                        processItr=null;
                    }
            }
            else {
                this.isSiteAvailable= false;
            }
            return ro;
        }
        
        
        public String getLoginName(Object user)
        {
            Map userItem = new HashMap<>();
            String loginName = null;
            // The user must be a map holding "LoginName". A null user yields null, and an empty
            // name comes back unchanged.
            if(user!=null) { 
                    userItem = (Map)user;
                    loginName = (String) userItem.get("LoginName");
                    if(Util.isNotNullOrEmpty(loginName))
                    {
                        return loginName;  
                    
                    }
                }
                    
            return loginName;
        }
    }
    
}
