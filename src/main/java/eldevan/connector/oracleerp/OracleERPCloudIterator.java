package eldevan.connector.oracleerp;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* An iterator class used to get Oracle ERP Cloud data iteratively
* Iteratively gets Oracle ERP Cloud objects page by page using the aggregation endpoint.
*/
public class OracleERPCloudIterator implements Iterator<Map<String, Object>> {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(OracleERPCloudIterator.class);

    /**
     * Iterates on the list of Oracle ERP Cloud objects returned from aggregation endpoints
     */
    private Iterator<Resource> iterator;

    /**
     * Endpoint configuration used for getting Oracle ERP Cloud data
     */
    private EndpointConfig aggregationEndpoint;

    /**
     * Execution Mediator instance
     */
    @SuppressWarnings ("unused")
    private ExecutionMediator executionMediator;

    private OracleERPCloudService oracleERPCloudService;

    /**
     * Constructs the <code>OracleERPCloudIterator</code> object.
     * @param mediator - Execution Mediator
     * @param endpointConfig - Configuration for the aggregation endpoint
     * @param oracleERPCloudService Service Object
     */
    public OracleERPCloudIterator(ExecutionMediator mediator, EndpointConfig endpointConfig, OracleERPCloudService oracleERPCloudService) {
        this.iterator = null;
        this.aggregationEndpoint = null;
        logger.debug(() -> "Creating OracleERPCloudIterator object");
        this.oracleERPCloudService = oracleERPCloudService;
        this.executionMediator = mediator;
        this.aggregationEndpoint = endpointConfig;
    }

    /**
     * Returns {@code true} if the iteration has more objects. When the current
     * page is exhausted and paging has not terminated, the next page is fetched.
     *
     * @return {@code true} if the iteration has more elements
     */
    @Override
    public boolean hasNext() {
        // Fetches a page on the first call, and again only when the current page is used up and
        // the paging processor has not signalled termination. After termination no further request
        // is made.
        if (iterator == null || (!iterator.hasNext() && !aggregationEndpoint.getPagingProcessor().isTerminate())) {
            logger.info(() -> "Iterating page with page size " + aggregationEndpoint.getPagingProcessor().getPageSize());
            List<Resource> roList = this.oracleERPCloudService.executeEndPoint(this.aggregationEndpoint, null);
            // Only account pages go through updateResourceObject, and only when the page is
            // non-empty.
            if("account".equals(oracleERPCloudService.getObjectType()) && !Util.isEmpty(roList)){
                oracleERPCloudService.updateResourceObject(roList);
            }
            iterator = roList.iterator();
        }
        // An empty page ends the iteration even if paging has not terminated.
        if (!iterator.hasNext()) {
            logger.info(() -> "OracleERPCloud " + this.oracleERPCloudService.getObjectType() + " aggregation finished.");
            return false;
        }

        // Reached only when the page still has an element, so this is always true here.
        return iterator.hasNext();
    }

    /**
     * Returns the next Oracle ERP Cloud object.
     *
     * @return {@link Map} of object attributes, or {@code null} if no page has been fetched yet
     */
    @Override
    public Map<String, Object> next() {

        Map<String, Object> returnIterator = null;

        // next() never fetches a page, so call hasNext() first; before the first page it returns
        // null.
        if (iterator != null) {
            returnIterator = iterator.next();
        }
        return returnIterator;
    }
}
