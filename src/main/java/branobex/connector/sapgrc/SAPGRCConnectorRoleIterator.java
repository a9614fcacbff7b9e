/*
 * Streams group resource objects lazily by pulling one chunk of roles at a time from the bucket
 * iterator, fetching that chunk's details in a single service call and handing the results out one
 * by one. The fetch happens only in hasNext, while next just drains the current chunk, so every
 * next must follow a hasNext that returned true. A running role total is kept across chunks and
 * logged by close.
 */
package branobex.connector.sapgrc;

import com.sap.conn.jco.JCoDestination;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.object.Application;
import branobex.object.ResourceObject;

public class SAPGRCConnectorRoleIterator extends AbstractObjectIterator<ResourceObject> {

	private Iterator<ResourceObject> iterator;
	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorService.class);
	private SAPGRCConnectorService sapGRCConnectorService;
	JCoDestination jcoDestination;
	private Iterator<List<Resource>> rolesBucket;
	/**
	 * Sum of the sizes of all detail lists fetched so far; chunk numbers in the debug log count
	 * from 1.
	 */
	private int roleCount;
	private int rolesChunkNum;

	public SAPGRCConnectorRoleIterator(Application app, SAPGRCConnectorService sapGRCConnectorService,
			JCoDestination jcoDestination, Iterator<List<Resource>> rolesBucket) {
		super(app.getSchema("group"));
		this.iterator = null;
		this.sapGRCConnectorService = sapGRCConnectorService;
		this.jcoDestination = jcoDestination;
		this.rolesBucket = rolesBucket;
	} // SAPGRCConnectorRoleIterator

	@Override
	public void close() {
		log.info(() -> "End of group aggregation with total number of roles fetched from managed system : " + roleCount);

	} // close

	@Override
	public boolean hasNext() {
		// Evaluated after the fetch below, from rows still available.
		boolean hasMoreData;
		try {
			// Fetch details of the next chunk of roles once the current chunk is exhausted
			while (((this.iterator == null) || (!this.iterator.hasNext())) && rolesBucket.hasNext()) {
				Instant start = Instant.now();
				// An empty result leaves the new iterator exhausted, so the loop moves straight on
				// to the next chunk; for chunks of sizes 0 and 2, one hasNext call fetches both,
				// ending with roleCount 2 and rolesChunkNum 2.
				List<ResourceObject> rolesRO = sapGRCConnectorService.getRoleDetails(rolesBucket.next());
				int rolesSize = rolesRO.size();
				roleCount += rolesSize;
				rolesChunkNum++;
				log.debug(() -> "Time taken to fetch details of " + rolesSize + " roles of chunk " + rolesChunkNum
						+ " is : " + sapGRCConnectorService.getTimeDiff(start) + " milliseconds");
				this.iterator = rolesRO.iterator();
			}
		} catch (Exception e) {
			log.error(() -> "Exception in hasNext while initializing iterator ", e);
			// Wrapped unchecked because hasNext cannot declare checked exceptions.
			throw new RuntimeException(e);
		}
		hasMoreData = this.iterator != null && this.iterator.hasNext();
		return hasMoreData;
	} // hasNext

	@Override
	public ResourceObject next() {
		ResourceObject obj = null;
		// Skips null entries in the chunk, and returns null if only nulls remain.
		while (obj == null && this.iterator.hasNext()) {
			obj = this.iterator.next();
		}
		return obj;

	}

}
