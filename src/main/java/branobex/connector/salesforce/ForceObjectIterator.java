package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Streams records page by page. Call hasNext before each next, because only hasNext loads a page.
 */
public class ForceObjectIterator extends AbstractObjectIterator<ResourceObject>
{
	private Iterator<Resource> roIterator;
	private static ConnectorLogger _log = ConnectorLogger.getLogger(ForceObjectIterator.class);

	ForceConnector connector;
	ForceAggregationHandler fah;

	/**
	 * In the constructor we initialize the data needed to query objects of the desired type. The records
	 * themselves are fetched page by page in {@link #hasNext()}.
	 *
	 * @param connector
	 *      	Connector to be used for aggregation.
	 * @param userSchema
	 *      	Object type to be fetched.
	 * @param filter
	 *      	Filter to be applied.
	 * @param options
	 *      	Map of options attribute.
	 * @throws ConnectorException
	 *         	In case of any error.
	 */
	public ForceObjectIterator(ForceConnector connector, Schema userSchema, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		// The superclass keeps the schema as _schema, which next() uses for the transformation.
		super(userSchema);
		this.connector = connector;
		/* Handler that fetches the records being aggregated */
		this.fah = new ForceAggregationHandler(this.connector, userSchema, filter, options, null);
	}

	/**
	 * Returns {@code true} if the iteration has more elements.
	 *
	 * <ul>
	 *     <li>If our iterator is not null and has more elements to process, we immediately return true.</li>
	 *     <li>If our aggregation handler is in terminated state, we simply return false.</li>
	 *     <li>If none of the above is the case, we fetch next page of users using our aggregation handler.
	 *     The page is set into a new iterator. Again, if the latter has some users to process, we return true,
	 *     otherwise false.</li>
	 * </ul>
	 *
	 * @return {@code true} if the iteration has more elements
	 */
	@Override
	public boolean hasNext()
	{
		boolean hasNext = false;
		try {
			if(roIterator != null && roIterator.hasNext()) {
				hasNext = true;
			}else if(!fah.isTerminate()){
				List<Resource> records = fah.getUsers();
				roIterator = records.iterator();
				int size = records.size();
				_log.debug(() ->{ return "Records size : " + size;});
				hasNext = roIterator.hasNext();
			}
		} catch (Exception e) {
			// hasNext cannot throw checked exceptions, so fetch failures are wrapped unchecked.
			throw new RuntimeException(e);
		}
		return hasNext;
	}

	/**
	 * Returns the next element in the iteration.
	 *
	 * <ul>
	 *     <li>Processes the next record using the aggregation handler.</li>
	 *     <li>Applies the default transformation against the schema.</li>
	 *     <li>Returns the transformed element.</li>
	 * </ul>
	 *
	 * @return the next element in the iteration
	 */
	@Override
	public ResourceObject next()
	{
		Resource record = null;
		// roIterator is null until hasNext has loaded a page.
		record = fah.processRo(roIterator.next());
		// Apply default transformation
		return connector.defaultTransformObject(_schema, record);
	}

	/**
	 * Performs any cleanup operation here.
	 * In our case we don't have any resource open.
	 */
	@Override
	public void close()
	{
	}
}
