package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.SOAPXMLRequestUtility;

/**
 * This class implements the {@link java.util.Iterator} interface to iterate
 * over the Workday Security Groups.
 * It uses the {@link ConnectorConfig} object to obtain the necessary
 * configuration parameters, such as the service endpoint.
 */
public class WorkdayAccountsGroupIterator implements java.util.Iterator<Map<String, Object>> {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsGroupIterator.class);

    /**
     * ConnectorConfig object that holds the configuration parameters specified in
     * ConnectorConfig
     * which includes the username, password, and Workday tenant URL.
     */
    private ConnectorConfig config = null;

    /**
     * Iterator used to iterate over the set of resources (groups) retrieved from
     * the Workday tenant.
     * This iterator is initialized within the hasNext method and used by both
     * hasNext and next methods
     * to navigate through the resources.
     */
    private Iterator<Resource> iterator = null;


    /**
     * Page Number
     */
    private int pageNumber = 0;


    /**
     * Page Size
     */
    private int pageSize=500;

    /**
     * ID
     */
    private String id;

    /**
     * Total Pages
     */
    private Integer totalPages;

    /**
     * Set once the last page has been fetched
     */
    private boolean stopIteration;
    
    /**
     * Constructs a new WorkdayAccountsGroupIterator.
     * 
     * @param config The ConnectorConfig object containing the
     *               configuration parameters for accessing the Workday
     *               tenant.
     * 
     */
    public WorkdayAccountsGroupIterator(ConnectorConfig config, String id) throws Exception {
        this.config = config;
        this.stopIteration = false;
        this.id=id;
        // When "pageSize" is absent or empty, the default of 500 stays in place.
        String pageSize=this.config.getString("pageSize");
        if(Util.isNotNullOrEmpty(pageSize))
        {
         this.pageSize=Util.otoi(pageSize);
        }
    }

    /**
     * Checks whether there are more resources (groups) available to iterate over.
     * When the current page is exhausted and more pages remain, the next page
     * is fetched. If there are no more resources available, it
     * returns false.
     * 
     * @return boolean indicating whether there are more resources available.
     */
    @Override
    public boolean hasNext() {
    	
        // The first call always fetches page 1, whatever stopIteration says. Pages are numbered
        // from 1.
        if (iterator == null) {
            pageNumber++;            
            logger.debug(() -> "Aggregating Security groups, Page number :" + pageNumber);
            this.iterator = getAllSecurityGroups(config, pageNumber, pageSize,id);
        } else if (!iterator.hasNext() && ! stopIteration) {
            pageNumber++;
            logger.debug(()-> "Aggregating Security groups, Page number :" + pageNumber);            
            this.iterator = getAllSecurityGroups(config, pageNumber, pageSize,id);
            if (!iterator.hasNext())
            {
                // A page with no ID-bearing groups is skipped by recursing, and each recursion
                // fetches one more page. The result is ignored because the recursion replaces
                // this.iterator, which line 120 then reads. Once stopIteration is set, the
                // recursion stops fetching and ends the chain.
                hasNext();
            }
        }
        return iterator.hasNext();
    }

    /**
     * Returns the next resource (group) in the iterator. This method is called
     * repeatedly to fetch
     * each resource in turn until there are no more resources available. The
     * returned object is a
     * Map<String,Object> where the keys represent attribute names and the values
     * represent the
     * corresponding attribute values for the resource. If there are no more
     * resources available,
     * calling this method will throw a NoSuchElementException.
     * 
     * @return Map<String,Object> representing the next resource in the iterator.
     */
    @Override
    public Map<String, Object> next() {
        // Relies on hasNext having run first, since iterator stays null until then.
        Map<String, Object> group = iterator.next();

        if (!Util.isEmpty(group)) {
            // Formats the group map against the attributes of the "group" schema. Empty maps are
            // returned unformatted.
            WorkdayAccountsHelper.formatResourceObject(group, this.config.getSchema("group").getAttributes());
            logger.debug(() -> "Workday Account's Security Group :" + group);
        }
        return group;
    }

    /**
     * Fetches one page of security groups from the Workday tenant.
     */
    private Iterator<Resource> getAllSecurityGroups(ConnectorConfig config, int pageNumber, int pageSize, String id) {
        List<Resource> resources = new ArrayList<>();
        String userName = config.getString("user");
        String password = config.getString("password");

        final Map<String, Object> headerConfigMap = new HashMap<String, Object>() {
            {
                put("Include_Reference_Descriptors_In_Response",
                        config.getString("Include_Reference_Descriptors_In_Response"));

            }
        };
        String headerElementsSB = SOAPXMLRequestUtility
                .createXMLSoapHeaderEnvelope(userName, password, headerConfigMap);

        String xmlSoapRequest = SOAPXMLRequestUtility
                .createXMLSOAPRequest(headerElementsSB,
                        WorkdayAccountsGroupRequestFactory.getGroupRequest(pageNumber, pageSize, id));
        Map<String, String> attributeMapping = new HashMap<String, String>();

        // This path is relative to the rootPath node, so each matched group yields its own ID.
        attributeMapping.put(
                "ID",
                "wd:Assign_User-Based_Security_Group_Data/wd:User-Based_Security_Group_Reference/wd:ID[@wd:type='Tenant_Security_Group_ID']");
        // The absolute "//" path reads the total page count from the response root, not from each
        // group node, so every resource carries the same value.
        attributeMapping.put(
                "PAGES", 
                "//wd:Get_Assign_User-Based_Security_Group_Response/wd:Response_Results/wd:Total_Pages/text()");

        EndpointConfig getUserSecGroupsEp = new EndpointConfigBuilder("Group Aggregation"
                .toString(), "Group Aggregation")
                        .body(xmlSoapRequest)
                        .url(config.getString("url"))
                        .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                        .rootPath("//wd:Get_Assign_User-Based_Security_Group_Response/wd:Response_Data/wd:Assign_User-Based_Security_Group")
                        .attributeMapping(attributeMapping)
                        .headers(new HashMap<String, String>() {
                            {
                                put("Content-Type", "application/xml");
                            }
                        }).build();

        try (ExecutionMediator executionMediator = new ExecutionMediator(new HashMap<>());) {
			Date startDate = new Date();
            logger.info(()-> "Started request execution, time : " + startDate );
            resources = executionMediator.processEndpoint(getUserSecGroupsEp, null, null);
			Date endDate = new Date();
			long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
			// Truncates to whole minutes, so 90,000 ms logs as 1.
			long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            logger.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);

            // keep only resources that carry a group ID; the page count is read from the first one
            resources = resources.stream()
                    .filter(e -> e.get("ID") != null).collect(Collectors.toList());
            
            // The page count is taken only once, from the first kept resource of the first page
            // fetched. Later pages reuse it.
            if(totalPages == null && !resources.isEmpty()){
               totalPages = Integer.parseInt(resources.get(0).get("PAGES").toString());
            }
            // Copied into an effectively final variable because the lambda cannot capture
            // resources, which is reassigned.
            List<Resource> finalResources = resources;
            logger.debug(()-> "Workday account security group response : "+finalResources);
            
            // For example, with totalPages 3, pages 1, 2 and 3 are fetched, and stopIteration is
            // set after page 3.
            if(totalPages == null || pageNumber >=totalPages)
            {
                this.stopIteration = true;
            }
        } catch (Exception e) {
            logger.error(() -> "Exception while fetching security groups ", e);
            WorkdayAccountsExceptionHandler exceptionHandler = new WorkdayAccountsExceptionHandler();
            // Any failure in the request, the filtering or the page-count parsing is handed to the
            // exception handler.
            exceptionHandler.handleSOAPException(e);
        }

        return resources.iterator();
    }

}
