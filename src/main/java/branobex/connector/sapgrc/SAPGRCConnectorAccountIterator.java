package branobex.connector.sapgrc;

import com.sap.conn.jco.JCoDestination;

import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.List;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.connector.sapgrc.service.SAPGRCRFCServiceProvider;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Account iterator that fetches user accounts from the managed system, one bucket of user ids at a time.
 */
public class SAPGRCConnectorAccountIterator extends AbstractObjectIterator<ResourceObject> {

	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorAccountIterator.class);

	private Iterator<ResourceObject> resourceObjItr;
	private Iterator<List<String>> userIdsBucket;

	private SAPGRCRFCServiceProvider sapgrcUserAccountsProvider = null;
	private int userCount;

	public SAPGRCConnectorAccountIterator(final Schema schema,
			final SAPGRCConnectorService sapGRCConnectorService,
			final Iterator<List<String>> userIdsBucket, JCoDestination jcoDestination) {

		super(schema);
		this.userIdsBucket = userIdsBucket;
		sapgrcUserAccountsProvider = new SAPGRCRFCServiceProvider(schema, sapGRCConnectorService, jcoDestination);

	}

	@Override
	public void close() {
		log.info(()->  "End of account aggregation with total number of accounts fetched from managed system : " + userCount );
	
	}

	@Override
	public boolean hasNext() {
		// hasMore is first taken before the load below, then recomputed from the accounts
		// actually loaded, skipping buckets that return none.
		boolean hasMore = userIdsBucket.hasNext()
				|| (resourceObjItr != null && resourceObjItr.hasNext());
		
		// Load the next bucket of users once the current one is exhausted
		while ((resourceObjItr == null || !resourceObjItr.hasNext()) && userIdsBucket.hasNext()) {			
			try {
				// Repeated hasNext calls fetch nothing new until the loaded accounts are consumed.
				List<ResourceObject> usersRO = sapgrcUserAccountsProvider.getUserDetails(userIdsBucket.next(), "Iterate" );
				// Running total reported by close.
				userCount +=  usersRO.size();
				resourceObjItr = usersRO.iterator();
			} catch (ConnectorException e) {
				// hasNext cannot declare the checked ConnectorException, so it is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}
		
		hasMore = resourceObjItr != null && resourceObjItr.hasNext();
		return hasMore;		
	}

	@Override
	public ResourceObject next() {
		// Relies on hasNext having loaded a bucket first; until then resourceObjItr is null.
		return resourceObjItr.next();
	}
}
