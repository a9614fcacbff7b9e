package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

public class WorkDayNonEffectiveDatedHireIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator< Map<String,Object>> {
	
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayNonEffectiveDatedHireIterator.class);
	
	/**
	 * Request used to make web service calls to get non effective dated hire delta.
	 */
	 WorkDayRequest deltaWorkerRequest = null;
	  
	 /**
	  * Initialize variable used for iteration and logging.
	  * 
	  * @param request
	  * @param workDayHumanResourceStub
	  * @param config
	  * @param xsltRequest
	  * @param workVariables
	  * 
	  * @throws ConnectorException
	  */
	public WorkDayNonEffectiveDatedHireIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, 
	 		ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws ConnectorException
	 {
	    super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
	   
	    deltaWorkerRequest = request;
	        
	 }
	 
	 /**
	     * Fetches the workers of the current page. If the iteration has been stopped, return null.
	     *
	     * @return appAccountsMap Map of workers in the current page
	     */
	    @Override
	    public Map<String, Map<String,Object>> getAllWorkers() {
	        Map<String, Map<String,Object>> appAccountsMap = null;
	        // After a stop, this returns null, and callers treat that as an empty page.
	        if (!stopIteration.get()) {

	            LOGGER.info(() -> "Fetching Non Effective dated hire delta workers for page : " + pageCount + "start time : " + (new Date()));
	            // Initialize requests and then get the workers
	            Get_Workers_Request request = deltaWorkerRequest.getRequest(pageCount.get());
	            
	            //set criteria to be executed in the request
	            WorkDayFullAggregationRequest.setCriteria(request,config);
	         
	            appAccountsMap = getWorkers(request,pageCount.get());
	        }

	        return appAccountsMap;
	    }
	    
	    /**
	     * Checks if there are more hired workers to return.
	     *
	     * @return false if there are no more hired workers
	     */
	    @Override
	    public boolean hasNext()
	    {
	        // The current page is fetched lazily on the first call. A null or empty page becomes
	        // an empty iterator.
	        if (it == null)
	        { 
	                Map<String, Map<String,Object>> appAccountsMap = getAllWorkers();
	            appAccountsMap = (Util.isEmpty(appAccountsMap))? new HashMap<String,Map<String,Object>>() : appAccountsMap;
	            it = appAccountsMap.values().iterator();
	            
	        }
	        
	        if (it.hasNext())
	        {
	            return true;	      
	        }
	        else if (!it.hasNext()) {
	            //If the iterator is exhausted.  This can happen if the first page returned no results.  Continue
	            //checking until there are no more pages.
	            it = iterateNextPage();	            
	            if(!it.hasNext()) {
	            	// The first empty page ends this delta. The done flag is set and hasNext
	            	// returns false.
	            	workDayVariables.isNonEffectiveHireDeltaDone = true; 
	            }
	            return it.hasNext();
	        }
	        else {
	            //The iterator has results so there are more objects.
	            return it.hasNext();
	        }
	    }
	    
	    /**
	     * Returns the next hired worker. The contents of the worker being returned are left in 
	     * attribute format.
	     *
	     * @throws NoSuchElementException If there are no hired workers to return.
	     *
	     * @return Returns the next hired worker.
	     */
	    @Override
	    public Map<String,Object> next() {
	        // If the page is exhausted, this throws NoSuchElementException.
	        Map<String,Object> worker = it.next();    
	        // The worker object is processed before the employee type is formatted.
	        WorkDayCommonHelperUtility.processWorkerObject(worker, config, false);
	        WorkDayCommonHelperUtility.formatEmployeeType(worker, config);
	        
	        LOGGER.debug(() ->  "Worker object " + worker);
	        
	        if ( worker != null ) 
	        {
	              remove();
	        }
	        return worker;
	    }
	    
	    /**
	     * Navigate to next page
	     * 
	     * @return Iterator<Map<String,Object>>
	     */
	    public Iterator<Map<String,Object>> iterateNextPage() {
	        Map<String,Map<String,Object>> appAccountsMap = getAllWorkers();
	        // Page values are copied into a new list, and an empty or null page gives an empty
	        // iterator.
	        this.it = !Util.isEmpty(appAccountsMap) ? new ArrayList<Map<String,Object>>((appAccountsMap).values()).iterator() : new ArrayList<Map<String,Object>>().iterator();
	        return this.it;
	    }
	    
	    /**
	     * @param formattedXmlResponse
	     * @return Map<String, Map<String, Object>>
	     */
	    @Override
	    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception
	    {		
	        
	    	LOGGER.diag(() ->  "formattedXmlResponse in future hire : " + formattedXmlResponse);
	        
	        Map<String, Object> em = null;
	    	Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
	        XMLInputFactory xmlif = XMLInputFactory.newInstance();
	        // Do not resolve DTDs or external entities from the response
	        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	        // With DTDs and external entities off, the response is parsed without loading outside
	        // content.
	        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        try {
	            // "results" is only the system id given to the reader.
	            XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
	            int eventType = xmlr.getEventType();
	            StringBuilder chars = new StringBuilder();
	            String id = null, property = null;
	            List<String> values = null;
	            String element = null;
	            boolean widFound = false;
		    while (xmlr.hasNext()) {
			eventType = xmlr.next();
			switch(eventType) {
				case XMLEvent.START_ELEMENT :
				    element = xmlr.getLocalName();
				    if ("object".equals(element)) {
				        em = new HashMap<String, Object>();
				        id = xmlr.getAttributeValue("","id");
				    }
				    else if ("attribute".equals(element)) {
					// A fresh list for each attribute keeps values from carrying over to the next
					// attribute.
					property = xmlr.getAttributeValue("","name");
					
					values = new ArrayList<String>();
					
					// Once any attribute named WORKER_WID is seen, the flag stays set for the rest
					// of the response and is not reset for each object.
					if ( !widFound && "WORKER_WID".equals(property)) { widFound = true; }
				    }
				    else if ("value".equals(element)) {
				    }
				    break;
				
				case XMLEvent.END_ELEMENT :
				    element = xmlr.getLocalName();
				    
				    // Text builds up across CHARACTERS events and is cleared at every end tag. For
				    // <attribute name="X"><value>a</value><value>b</value></attribute> this gives
				    // X -> [a, b], and for <attribute name="Y"> c </attribute> it gives Y -> "c".
				    String value = chars.toString().trim();
				    chars = new StringBuilder();
				    
				    if ("attribute".equals(element)) {
				        // Any value children win over the attribute's own text, so the property
				        // becomes a list rather than a string.
				        if ( values.size() > 0 && Util.isNotNullOrEmpty(property) ) {
				            em.put(property, values);
				        }
				        else {
				            // An attribute with no values and no text is logged but not stored in
				            // the worker map.
				            if ( !Util.isNotNullOrEmpty(value) ) {
				                String effId = id;
				                String effProperty = property;
				                LOGGER.debug(() ->  "For Worker Id [" + effId + "] unable to fetch Attribute [" + effProperty + "] Please check provided XPATH or check whether worker [" + effId + "] have permission to access [" + effProperty + "]"); 
				            }
				            
				            if (Util.isNotNullOrEmpty(property) && Util.isNotNullOrEmpty(value)) {
				            	em.put(property, value);
				            }
				        }
				    }
					else if( "object".equals( element ) ) { 
						
						// Formatting runs before the rescind check, so the check sees the
						// formatted map.
						em = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(em, workdaySchema, config);
						
						if(WorkDayCommonHelperUtility.checkIfWorkerIsRescindeOrCorrected(em
								,WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone"))
								,Util.otoi(config.getString("EffectiveDateOffset")))) {
							em = WorkDayCommonHelperUtility.prepareRescindedWorkerMap(this.workDayVariables,id, em);
						}
						
					    // A worker with no id is keyed by its own WORKER_WID value, or by the
					    // literal key "WORKER_WID" when it has none.
					    if ( Util.isNullOrEmpty(id) && widFound ) {
						    if ( Util.isEmpty(em) ) em =  new HashMap<String, Object>();
								Object wid = em.get("WORKER_WID");
								id = (wid != null) ? wid.toString() : "WORKER_WID";
						}
					    
					    // Only non-empty workers that carry the native identity are returned and
					    // recorded as hired in this delta.
					    if( !Util.isEmpty(em) && WorkDayCommonHelperUtility.checkIfNativeIdentityPresentInRO(em, workdaySchema) ) {
					    	addRequiredIds(id);
						    retVal.put(id, em);
					    }
					}
					else if ("value".equals(element)) {
						values.add(value);
				    }
                                    
				    break;
				  
				case XMLEvent.CHARACTERS:
				    chars.append(xmlr.getText());
				    break;
		    }
	            
	        }
	        } catch (XMLStreamException e) {
	            // The error is logged and rethrown, so any workers parsed so far are dropped.
	            LOGGER.error(() ->  e);
	            throw e;
	        }
	    	    
	        return retVal;
	    }
	    /**
	     * No customization is processed for this iterator.
	     */
		@Override
		public void processCustomization(Map tempCustomiztionMap) throws Exception {
		}
		
		/**
		 *  Add worker Id to WorkDayVariablesUtility to identify worker who joins in delta from delta workers
		 *  Used in Identity Aggregation
		 * @param id
		 */
		@Override
		protected void addRequiredIds(String id) {
			// Records the id so identity aggregation can tell delta hires apart from other delta
			// workers.
			workDayVariables.addWorkerHiredInDelta(id);
		}
}
