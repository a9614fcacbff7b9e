package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector
{
	ThreadPoolExecutor _threadPool;
	private static int _keepAliveTime;
	private ApplicationConfigurationDetails configDetails;
	private static ConnectorLogger _log;
	
	// Walks the site collections and the users loaded for each of their sites.
	public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> 
	{
		
		O365SharepointOnlineConnector sharePointOnlineConnector;
		List<SitesIterator> sitesForAccount;
		boolean isSiteAvailable;
		String filter;
		ApplicationConfigurationDetails configDetails;
		
		// Drops the user from every site, then reloads or removes the sites that have no users left.
		public void cleanUp(Set<SitesIterator> itr, String loginName) {
			if (itr != null) 
			{
				List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<UserPropertiesLoader>();
				for (SitesIterator site : itr) {
					if (site.allUsersMap != null && !Util.isEmpty(site.allUsersMap)) {
						site.allUsersMap.remove(loginName);
					}

					if (!site.hasNext()) {
						try 
						{
							// With a filter, a site whose next batch cannot be fetched is dropped.
							// Without one, unfinished sites are reloaded together below.
							if(Util.isNotNullOrEmpty(filter))
							{
								if (!site.getNextBatch(site))
									sitesForAccount.remove(site);
							}
							else {
							if(site.isCompleted==true)
								sitesForAccount.remove(site);
							else {
									userPropertiesLoader.add(new UserPropertiesLoader(null,sharePointOnlineConnector,configDetails.getPageSize(),null,site,configDetails));
								
							}
							}
						} catch (IOException | ConnectorException e) 
						{
							// A failure on one site is logged and bucketed, and the loop goes on
							// to the next site.
							_log.error(()->"Exception while cleanup");
							SPOConnectionManager.exceptionBucketing(e);
						}
					}
				}
				if (userPropertiesLoader != null && userPropertiesLoader.size() > 0) {
					try 
					{
						threadPoolExecutor(userPropertiesLoader,"Remove");
					} catch (Exception e) 
					{
						_log.error(()->"Exception in site iterator cleanup - " + e.getMessage());
						SPOConnectionManager.exceptionBucketing(e);
					}
				}

			}

			// Runs even when itr is null, so an empty list always clears isSiteAvailable.
			if (Util.isEmpty(sitesForAccount))
				this.isSiteAvailable=false;
		}
		
		public void threadPoolExecutor(List<UserPropertiesLoader> userPropertiesLoader, String op) throws Exception
		{
			try 
			{
				if(_threadPool==null) {
					_log.debug(()->"Thread Pool Initiated with PoolSize - " + this.configDetails.getPoolSize());
					// Core and maximum size are equal and the queue is unbounded, so at most
					// getPoolSize() loaders run at once and the rest wait.
					_threadPool = new ThreadPoolExecutor(configDetails.getPoolSize(), configDetails.getPoolSize(), _keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue());
				}
				// invokeAll blocks until every loader finishes. future.get rethrows a loader's
				// failure, which ends the loop and skips the remaining futures.
				List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);
				for (Future<SitesIterator> future : futures)
				{
					SitesIterator tempItr = future.get();
					// "Add" keeps only sites that came back with users, while "Remove" drops sites
					// whose cleanup flag is set.
					if(op.equalsIgnoreCase("Add")) 
					{
						if (tempItr.allUsersMap != null && tempItr.allUsersMap.size()>0)
							sitesForAccount.add(tempItr);
					}
					else if (op.equalsIgnoreCase("Remove") && tempItr.isSiteIteratorCleanUp()) 
						sitesForAccount.remove(tempItr);
				}
						
			} catch (Exception e) 
			{
				throw e;
			} finally 
			{
				// Shutting down and clearing the pool after every call means the next call builds
				// a new one. invokeAll has already waited for all tasks, so no work is cut off.
				if (_threadPool != null) {
					_threadPool.shutdown();
					_threadPool = null;

				}
			} 
		}
		
	} 

}
