package eldevan.connector.saps4hanacloud;

import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.connector.saps4hanacloud.service.ISAPS4HANACloudExceptionHandlerService;
import eldevan.connector.saps4hanacloud.service.SAPS4HANACloudService;
import eldevan.connector.saps4hanacloud.serviceimpl.SAPS4HANACloudExceptionHandlerServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SAPS4HANACloudIterator class will contain all the logic
 * required to retrieve multiple business user records
 * through the SOAP endpoint, page by page
 */
public class SAPS4HANACloudIterator implements Iterator<Map<String, Object>> {

	/** Commons Logging log object. */
	private static Log log = LogFactory.getLog(SAPS4HANACloudIterator.class);

	//Attributes
	private Iterator<Resource> iterator;
	private Map<String, Object> attributes;
	private EndpointConfig aggregationEndpointForSOAPAPI;
	private ExecutionMediator executionMediator;
	private ISAPS4HANACloudExceptionHandlerService sapS4HanaExceptionHandlerService;
	private SAPS4HANACloudService sapS4HanaCloudService;
	private int pageCounter;
	private int recordAccount;

	/**
	 * Instantiates a new SAPS4HANACloudIterator Class 
	 * with given arguments
	 * 
	 * @param attributes
	 *            the configuration map
	 * @param mediator
	 *            the execution mediator
	 * @param aggregationEndpointForSOAP
	 *            the endpoint configuration for executing
	 *            the SOAP implementation
	 * @param sapS4HanaCloudService
	 *            the service building the account objects
	 */
	public SAPS4HANACloudIterator (Map<String, Object> attributes, ExecutionMediator mediator,
			EndpointConfig aggregationEndpointForSOAP, SAPS4HANACloudService sapS4HanaCloudService) {
		
		// Initialize the defaults
		this.iterator = null;
		// These defaults are overwritten from the arguments below.
		this.attributes = null;
		this.aggregationEndpointForSOAPAPI = null;
		this.pageCounter = 0;
		this.recordAccount = 0;
		log.debug("Creating SAPS4HANACloudIterator object");
		// Each iterator creates its own exception handler.
		sapS4HanaExceptionHandlerService = new SAPS4HANACloudExceptionHandlerServiceImpl();
		this.sapS4HanaCloudService = sapS4HanaCloudService;
		this.executionMediator = mediator;
		this.attributes = attributes;
		this.aggregationEndpointForSOAPAPI = aggregationEndpointForSOAP;
	}
	
	/**
	 * Returns {@code true} if the iteration has more elements.
	 * 
	 * @return {@code true} if the iteration has more elements
	 */
	@Override
	public boolean hasNext() {
		//Check iteration has current object and its next object
	    if(this.iterator == null || (!this.iterator.hasNext() && !this.aggregationEndpointForSOAPAPI.getPagingProcessor().isTerminate()))
	    {
	    	// Fetches another page only when none has been read yet, or when the current page is
	    	// exhausted and the paging processor has not signalled termination.
	    	this.iterator = getBusinessUser(this.aggregationEndpointForSOAPAPI).iterator();
	    } else if (!this.iterator.hasNext()){
			// skippedGroupRecords lives on the shared service, so ids it collected while building
			// accounts are reported here. This logs on every call after the last page.
			if (log.isWarnEnabled()){
				log.warn("List of Business Role Ids skipped due to identity attribute not found '" +
						String.join(",", this.sapS4HanaCloudService.skippedGroupRecords) + "'");
				log.warn("account aggregation finished.");
			}
		}
	    return this.iterator.hasNext();
	}

	/**
	 * @return the next element in the iteration as a {@code Map}.
	 */
	@Override
	public Map<String, Object> next() {
		
		// Schema attribute names come from the configuration map under
		// "accountSchemaAttributeNames". Each call returns a new map filled by the service.
		List<String> schemaAttrs = (List<String>)this.attributes.get("accountSchemaAttributeNames");
		Map<String, Object> newAccountMap = new HashMap<String, Object>();
		
		this.sapS4HanaCloudService.buildAccountObject(schemaAttrs, newAccountMap, this.iterator.next());

		return newAccountMap;
	}

    /**
	 * Gets the next page of BusinessUser records
	 * 
	 * @param endpointConfigForSOAPAPI
	 *            the endpoint configuration for executing the
	 *            SOAP API implementation
	 * @return the list of business user records
     */
	private List<Resource> getBusinessUser(EndpointConfig endpointConfigForSOAPAPI) {
    	
    	List<Resource> resourcesFromSoap = null;
        try {
        	   resourcesFromSoap =  executionMediator.processEndpoint(endpointConfigForSOAPAPI, null, null);
        	   this.recordAccount = resourcesFromSoap.size();
		} catch(final Exception e) {
			log.error("Exception while aggregation : ", e);
			// Failures are logged and passed to the handler as an ITERATE operation. If the
			// handler returns, resourcesFromSoap stays null.
			sapS4HanaExceptionHandlerService.handleException(e, null, ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.ITERATE);
		}
        
        // The page is counted even when the fetch failed and the handler returned. recordAccount
        // then keeps the previous page's size.
        this.pageCounter += 1;
		
        log.debug("Account RO Count is '" + this.recordAccount + "' on page number '" + this.pageCounter + "'");

		return resourcesFromSoap;
	}
}
