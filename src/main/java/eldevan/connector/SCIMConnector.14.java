package eldevan.connector;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.PageParameters;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.UnauthorizedException;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;

public class SCIMConnector extends AbstractConnector { 

	private static ConnectorLogger log;

	/**
	 * Reads SCIM resources page by page and converts each one to a map.
	 */
	private class PagingIterator implements Iterator<Map<String,Object>> {

		private int pageSize;
		private int startIdx;
		private boolean exhausted;
		private SCIMEndpoint<BaseResource> endpoint;
		private Iterator<BaseResource> it;

		public PagingIterator(Filter filter) throws ConnectorException {
			if(filter != null){
				throw new ConnectorException("Filtering currently not supported.");
			}
			// With the default -1, or any value of zero or below, no page parameters are sent.
			pageSize = getInt("pageSize", -1);
			startIdx = 1;
			endpoint = getEndpoint();
		}

		private Iterator<BaseResource> getIterator() throws ConnectorException {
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

						// Blank config values become null; any other value is trimmed.
						filter = (Util.isNotNullOrEmpty(config.getString("accountFilterString"))) ? config.getString("accountFilterString").trim() : null;

					}else{
						filter = (Util.isNotNullOrEmpty(config.getString("groupFilterString"))) ? config.getString("groupFilterString").trim() : null;
					}

					resources = (Resources<BaseResource>) queryResource(endpoint, filter , pageParams,attributeList.toArray(new String[attributeList.size()]));

					it = resources.iterator();
					// Without a page size one query returns everything, so no further query
					// follows.
					exhausted = true;
					// Step past the page just read: with startIdx 1 and pageSize 100, startIdx
					// becomes 101, 100 resources count as retrieved, and with 250 in total another
					// page is fetched.
					if (pageSize > 0) {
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
					// Refresh the token, rebuild the endpoint with it, then repeat the same page
					// request.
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
			// Drop a spent page so getIterator fetches the next one; once exhausted it stays null
			// and this returns false.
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
			throw new UnsupportedOperationException("Remove not supported.");

		}

	}
		
}
