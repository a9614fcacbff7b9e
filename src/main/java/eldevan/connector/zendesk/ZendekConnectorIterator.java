/*
 * Streams records from the connector's handler one block at a time, fetching a new block only when
 * the current one is used up, so callers see a single sequence of maps.
 */
package eldevan.connector.zendesk;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZendekConnectorIterator implements Iterator<Map<String, Object>> {
	private ZendeskConnector connector;
	private Iterator<Map<String, Object>> iterator;	
	
	ZendekConnectorIterator(ZendeskConnector connector) {
		iterator=null;
		this.connector=connector;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if ((iterator==null) || (!iterator.hasNext())) {
			// With no blocks left, this reports whatever remains in the current block.
			if (!connector.zendeskHandler.hasMoreElement())
				return iterator!=null && iterator.hasNext();
			
			List<Map<String, Object>> result=connector.zendeskHandler.getNextBlock();
			iterator=result.iterator();
		}
		
		return iterator.hasNext();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Map<String, Object> next() {
		// Call hasNext first, because the first block is loaded there and iterator stays null
		// until then.
		Map<String, Object> obj=iterator.next();
		// drop the returned entry from the current block
		if (obj!=null)
			iterator.remove();
		return obj;
	}

}
