package eldevan.connector.servicenow;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.servicenow.request.GetRecordsRequest;

public class ServiceNowConnector extends AbstractConnector
{
	private static ConnectorLogger log;

	private Set<String> connectionModifiedUsers;

	private Integer _offset;
	private Integer _pageSize;

	private String aggregationStartTime;// needed by pageddelta aggregation

	/*
	 * Iterates over the records block by block, fetching the next block once the
	 * current one is used up and saving the aggregation time when nothing is left.
	 */
	private class PagedIterator implements Iterator<Map<String, Object>> {

		private Iterator<Map<String, Object>> objectIterator;

		Map<String, Object> obj;

		public PagedIterator(Iterator<Map<String, Object>> objectIterator) {
			this.objectIterator = objectIterator;
		}

		@Override
		public boolean hasNext()
		{
			if ( objectIterator != null && !objectIterator.hasNext() ) {
				GetRecordsRequest request = null;
				List<Map<String, Object>> _returnList = new ArrayList<>();
				try {
					if ( _offset != null ) {
						request = createQueryRequest();
						_returnList = getNextBlock(request);
						if ( isDeltaEnabled() ) {
							// A non-empty page shorter than _pageSize is taken as the last one, so
							// the modified users are added to it.
							if ( !_returnList.isEmpty() && _returnList.size() < _pageSize ) {
								_returnList = getConnectionModifiedUsers(_returnList);
							}
							// _offset is checked again after getNextBlock, so an empty final page
							// still picks up the connection-modified users.
							if ( _offset == null && !connectionModifiedUsers.isEmpty() && _returnList.isEmpty() ) {
								_returnList = getConnectionModifiedUsers(_returnList);
							}
						}
					} else if ( isDeltaEnabled() && _returnList.isEmpty() && !connectionModifiedUsers.isEmpty() ) {
						_returnList = getConnectionModifiedUsers(_returnList);
					}

					// Iteration ends only when both the fetched block and the connection-modified
					// users are empty; only then is the start time stored, so an account
					// aggregation that fails earlier keeps the previous value.
					if ( _returnList.isEmpty() && connectionModifiedUsers.isEmpty() ) {
						obj = null;
						objectIterator = null;
						if ( "account".equals(getObjectType()) ) {
							setConnectorState("lastAggrgationDateTime", aggregationStartTime);
							saveConnectorState();
							log.debug(() -> new StringBuilder("Saved last aggegation date and time in app. config").append(aggregationStartTime).toString());
						}
						return false;

					}
				} catch (ConnectorException e) {
					log.error(() -> "Aggregation failed.", e);
					// Closes before rethrowing, so a failed block fetch does not leave the
					// connection open.
					close();
					throw e;
				} catch (Exception e) {
					ConnectorException e1 = new ConnectorException("Aggregation failed.", e);
					log.error(() -> "Aggregation failed.", e1);
					close();
					throw e1;
				}

				objectIterator = _returnList.iterator();

				if ( objectIterator != null && objectIterator.hasNext() ) {
					return true;
				}
				return false;
			}
			if ( objectIterator != null && objectIterator.hasNext() ) {
				return true;
			}
			return false;

		}

		@Override
		public Map<String, Object> next()
		{
			// Does not load blocks itself; hasNext must be called first.
			obj = objectIterator.next();

			if ( obj != null ) {
				// Drops each record from its block once handed out, so the block list must support
				// removal.
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			objectIterator.remove();
		}

	}

}
