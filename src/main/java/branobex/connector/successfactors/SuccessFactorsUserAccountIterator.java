/*
 * Streams SuccessFactors user accounts page by page, optionally attaching role ids, then splits
 * each page into chunks and merges each chunk with employment records fetched over SOAP, matching
 * on PersonID and Userid. Accounts with no matching employment record are held back and retried
 * against later chunks, and those still unmatched are handed out once, unmerged, after the last
 * chunk. hasNext drives all fetching and keeps the current iterator, the chunk iterator and the
 * held-back list in step. next only builds the ResourceObject, fills Groups and records
 * statistics. close writes the audit summary and cleans up the REST service.
 */
package branobex.connector.successfactors;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.successfactors.sdk.service.SuccessFactorsRestSDKService;
import branobex.connector.successfactors.sfapi.SuccessFactorsResponseParser;
import branobex.connector.successfactors.soap.service.SuccessFactorsSoapService;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Iterator over SuccessFactors user accounts, merged with their employment data.
 */
public class SuccessFactorsUserAccountIterator extends AbstractObjectIterator<ResourceObject> {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsUserAccountIterator.class);

    /**
     * user account count
     */
    private int userAccountCount;

    /**
     * Page counter to be used for logging.
     */
    private int pageCounter;

    /**
     * Success factors Rest SDK service.
     */
    private SuccessFactorsRestSDKService successFactorsRestSDKService;

    /**
     * Success factors Service configuration.
     */
    private EndpointConfig endpointConfigForUserAccount;

    /**
     * Source of the resources returned by next: either the merged accounts of one chunk, the
     * held-back list, or an empty iterator when nothing was fetched.
     */
    private Iterator<Resource> iterator;
    
    private Map<String, Object> applicationAttributes;
    
    private List<String> schemaAttributes;
    
    private Schema schema;
    
    /**
     * Keyed by user id; the value for an account's Userid becomes its Groups attribute in next.
     */
    private Map<String, List<String>> userAndGroupsMap;

    /**
     * Batch size passed to the role lookup when the schema contains Roles.
     */
    private int batchSizeUserRole;

    private boolean aggregateInactiveUsers;

    /**
     * Never null after the constructor, because a null mapping is replaced by an empty map.
     */
    private Map<String, String> additionalAttributeMap;
    private SuccessFactorsSoapService sfSOAPService;

    /**
     * List to hold all the resources whose employment data was not found If
     * employement data is found then this list will be emptied after some time
     * If data is not found we will again run a loop and try to find employment data
     */
    private List<Resource> resourcesWithoutEmp= new ArrayList<>();
    /**
     * True until the held-back list has been handed out; once false, next records every returned
     * account as one without employment data.
     */
    private boolean flag = true;

    /**
     * Set containing personId of all the users whose both user information and
     * their employment information is found
     * This set of users will used to filter out the users from the list of resourcesWithoutEmp
     */
    private Set<String> processedPersonIds = new HashSet<>();
    
    /**
     * Chunks of the most recently fetched page; a new page is fetched only after this runs dry.
     */
    private Iterator<List<Resource>> partitionIterator;
    
    /**
     * Success factors statistic meter
     */
    private SuccessFactorsStatisticMeter sfStatisticMeter;
    
    /**
     * Keeps the zero-employee suggestion from being logged more than once per iterator.
     */
    private boolean isPermisionIssueLogged = false;
    
    /**
     * Constructor with given schema
     * @param schema
     *            the {@link Schema} instance, only applicable in case of account
     *            aggregation
     * @param application
     * @param userAndGroupsMap
     * @param batchSize
     * @param aggregateInactiveUsers
     * @param sfapiResponseParser
     * @throws ConnectorException
     */
    public SuccessFactorsUserAccountIterator(final Schema schema, final Application application,
            final Map<String, List<String>> userAndGroupsMap, int batchSize, boolean aggregateInactiveUsers,
            final SuccessFactorsResponseParser sfapiResponseParser) throws ConnectorException {
        super(schema);
        this.schema = schema;
        // These names decide whether roles are fetched and whether Groups is filled.
        schemaAttributes = schema.getAttributeNames();
        applicationAttributes = application.getAttributes();
        successFactorsRestSDKService = new SuccessFactorsRestSDKService(applicationAttributes);
        this.aggregateInactiveUsers=aggregateInactiveUsers;
        this.userAndGroupsMap=userAndGroupsMap;
        this.batchSizeUserRole = batchSize;
        this.additionalAttributeMap=SFUtil.getAdditionalAttributeMapping(schema);
        this.sfSOAPService = new SuccessFactorsSoapService(applicationAttributes, sfapiResponseParser, schema);
        // Replaced before the endpoint is built so that both endpoint creation and next receive a
        // map.
        if(additionalAttributeMap==null)
            additionalAttributeMap=new HashMap<>();
        // Built once; its paging processor tells hasNext whether more pages remain.
        endpointConfigForUserAccount = successFactorsRestSDKService
                        .createEndpointForGetUserAccounts(this.aggregateInactiveUsers,  additionalAttributeMap);
        this.sfStatisticMeter = new SuccessFactorsStatisticMeter(application);
        
    }

    /**
     * Only the service is replaced; the endpoint config built from the constructor's service is
     * kept.
     */
    void setSuccessFactorsRestSDKService(SuccessFactorsRestSDKService successFactorsRestSDKService) {
        this.successFactorsRestSDKService = successFactorsRestSDKService;
    }
    
    void setSuccessFactorsSoapService(SuccessFactorsSoapService successFactorsSoapService) {
        this.sfSOAPService = successFactorsSoapService;
    }

    @Override
    public void close()  {
        // The audit summary is produced before the REST service is cleaned up.
        sfStatisticMeter.generateAuditSummaryForUserManagement();
        log.info(() -> {
            return "Total number of user accounts fetched from managed system " + userAccountCount
                        + ".\n End of user account aggregation.";
        });
        successFactorsRestSDKService.cleanUp();
    }

    @Override
    public boolean hasNext() {
        // Fetching is needed when nothing has been iterated yet, or when the current batch is used
        // up and paging has not terminated.
        if ((iterator == null) || (!iterator.hasNext() && !endpointConfigForUserAccount.getPagingProcessor().isTerminate())) {
          //fetch resources. Thats it.
            Instant start=Instant.now();
            // A new page is requested only once every chunk of the previous page has been
            // consumed.
            if(partitionIterator == null || !partitionIterator.hasNext()){
                List<Resource> resources = getSuccessFactorUserAccounts();
                if (!Util.isEmpty(resources)) {
                    List<List<Resource>> partitionList = Util.partition(resources, successFactorsRestSDKService.getPageSize());
                    partitionIterator= partitionList.iterator();
                    final int resourcesListSize = resources.size();
                    pageCounter++;
                    // Counts every fetched account, including those later dropped or held back.
                    userAccountCount = userAccountCount + resourcesListSize;
                    log.debug(() -> {
                        return "Time taken to fetch " + resourcesListSize + " user accounts on page " + pageCounter
                                    + " is : " + SuccessFactorsStatisticMeter.getTimeDiff(start) / 1000L
                                    + " seconds";
                    });
                }
            }
            
            // No chunk is left, so the held-back accounts are offered once; otherwise the
            // exhausted or empty iterator stays in place and iteration ends.
            if (partitionIterator == null || !partitionIterator.hasNext()) {
                // No page left to split: hand out the held-back users once, otherwise nothing
                if (!resourcesWithoutEmp.isEmpty() && flag) {
                    iterator = resourcesWithoutEmp.iterator();
                    flag = false;
                } else if (iterator == null) {
                    iterator = Collections.emptyIterator();
                }
                return iterator.hasNext();
            }
            List<Resource> next=partitionIterator.next();

            // The result holds only accounts that were merged with an employment record.
            List<Resource> resourceWithEmpInfo=integrateEmploymentData(next);
            // If new resources with matching personId received
            if (!resourceWithEmpInfo.isEmpty()) {
                // When a chunk yields nothing, the recursive call moves on to the next chunk, page
                // or the held-back list and sets iterator itself, and the final return reads it.
                iterator = resourceWithEmpInfo.iterator();
            } else {
                // If nothing is receieved, then we will run the hasNext function recursively to check for userWithoutEmp list
                hasNext();
            }
        } // end if

        // Paging is done, continue with the remaining partitions of the last page
        else if (!iterator.hasNext() && partitionIterator != null && partitionIterator.hasNext()) {
            // Paging has terminated but chunks of the last page remain, so they are merged one at
            // a time.
            List<Resource> next=partitionIterator.next();

            List<Resource> resourceWithEmpInfo=integrateEmploymentData(next);
            if (!resourceWithEmpInfo.isEmpty()) {
                iterator = resourceWithEmpInfo.iterator();
            } else {
                hasNext();
            }
        }

        // Else, iterator has some ro's
        else if (!iterator.hasNext() && !resourcesWithoutEmp.isEmpty() && flag) {
            // Everything else is exhausted, so the held-back accounts are handed out, only once
            // because flag is cleared.
            iterator = resourcesWithoutEmp.iterator();
            flag = false;
        }

        return iterator.hasNext();
    }

    @Override
    public ResourceObject next() {
        // Relies on hasNext having returned true, since iterator is prepared there.
        Resource resource = iterator.next();

        ResourceObject resourceObject = successFactorsRestSDKService.buildUserAccountResourceObject(resource, schema, additionalAttributeMap);

        String userId = Util.otos(resourceObject.get("Userid"));
        if(schemaAttributes.contains("Groups") && Util.isNotNullOrEmpty(userId))
            resourceObject.setAttribute("Groups",userAndGroupsMap.get(userId));
        // Merged accounts were counted during merging; only the held-back accounts handed out at
        // the end are counted here.
        if(!flag) {
        	addToStatisticMeter(resource,false);
        }
        return resourceObject;
    }

    /**
     * Fetch User Accounts Data
     *
     * @return List of {@link Resource}
     */
    private List<Resource> getSuccessFactorUserAccounts() {

        List<Resource> resources = null;
        try {
            resources = successFactorsRestSDKService.getSuccessFactorUserAccounts(endpointConfigForUserAccount);
            // User ids in the same order as the fetched accounts.
            List<String> userIds = resources.stream().map(resource -> (String) resource.get("Userid")).collect(Collectors.toList());
            if(schemaAttributes.contains("Roles")){
                    // The batch response is read by position: entry i holds the roles for the i-th
                    // account of the page.
                    List<Resource> listOfROFromBatchResponse = successFactorsRestSDKService.executeRequestAndFetchResponseForUserRoles(userIds, batchSizeUserRole);
                    int resourceCounter = 0;
                    for (Resource ro : Util.safeIterable(resources)) {
                        final Resource resource = listOfROFromBatchResponse.get(resourceCounter);
                        String userId = (String)ro.get("Userid");
                        // An error entry only logs and leaves that account without a Roles
                        // attribute.
                        if (!resource.containsKey("error")) {
                            ro.put("Roles", resource.get("roleIds"));
                        } else {
                            log.error(() -> {
                                return new StringBuilder("Batch request failed while fetching roles for userId = ")
                                        .append(userId).append(". Details : ")
                                        .append(resource.get("error")).toString();
                            });
                        }
                        resourceCounter++;
                    }
            }
        } catch (Exception e) {
            log.error(() -> "Error occured during user account aggregation", e);
            // Any failure is rethrown unchecked, so it surfaces from hasNext and stops the
            // aggregation.
            throw new RuntimeException(e);
        }

        return resources;
    }

    private List<Resource> integrateEmploymentData(List<Resource> userROsPerPage) {

        List<String> userIds = userROsPerPage.stream().map(resource -> (String) resource.get("Userid")).collect(Collectors.toList());
        try {
            // Employment records are requested only for this chunk's user ids.
            List<ResourceObject> employmentResources = sfSOAPService.getUserAccountsEmpInfo(userIds);
            Map<String, ResourceObject> mapToSearch = new HashMap<>();
            // Keyed by PersonID; if two records share a PersonID, the later one wins.
            employmentResources.forEach(resourceObject -> {
                String personId = Util.otos(resourceObject.getAttribute("PersonID"));
                mapToSearch.put(personId, resourceObject);
            });
            // empty the resourcesWithoutEmp list
            if (!resourcesWithoutEmp.isEmpty()) {
                // Held-back accounts join this chunk so they are matched again against this
                // chunk's employment records; the list is cleared so only those still unmatched
                // are added back below.
                userROsPerPage.addAll(resourcesWithoutEmp);
                resourcesWithoutEmp.clear();
            }
            List<Resource> resourcesToBeRemoved = new ArrayList<>();
            // Each account is kept, held back or dropped according to its PersonID and Userid.
            userROsPerPage.stream().forEach(ros -> {
                String personId = (String) ros.get("PersonID");
                // Matching
                if (mapToSearch.containsKey(personId)) {
                    // Compare userId
                    String userIdFromUserAccount = (String) ros.get("Userid");

                    ResourceObject roWithEmp = mapToSearch.get(personId);
                    String userIdFromEmpAccount = (String) roWithEmp.get("Userid");
                    // If both accounts data are from same person then merge ros
                    if (userIdFromUserAccount.equals(userIdFromEmpAccount)) {
                        // Employment attributes overwrite account attributes that have the same
                        // name.
                        ros.putAll(roWithEmp.getAttributes());
                        processedPersonIds.add(personId);
                        addToStatisticMeter(ros,true);
                    } else {
                        // NOT MATCHING AND REMOVING RO FROM LIST
                        resourcesToBeRemoved.add(ros);
                    }
                }
                // Remove the ro if nothing matches
                else {
                    // An account whose PersonID was already merged earlier is not held back again.
                    if (!processedPersonIds.contains(personId)) {
                        resourcesWithoutEmp.add(ros);
                    }
                    resourcesToBeRemoved.add(ros);
                }
            });
            // Leaves only the merged accounts, which is what hasNext iterates.
            userROsPerPage.removeAll(resourcesToBeRemoved);
        } catch (ConnectorException e) {
            String exceptionMessage = e.getMessage();
            // The zero-employee message gets a one-time suggestion; other failures are logged each
            // time.
            if(Util.isNotNullOrEmpty(exceptionMessage) && exceptionMessage.contains("System aggregated 0 employees")) {
                if(!isPermisionIssueLogged) {
                    String suggestion = new Message("aggregate_successfactor_err_msg_zero_active_user_suggestion", new Object[0]).getMessage();
                    log.warn(() -> {
                        return suggestion;
                    }, e);
                    isPermisionIssueLogged = true;
                }
            } else {
                log.warn(() -> {
                    return "Error occurred during user account aggregation for employment data integration";
                }, e);
            }
            
        }
        return userROsPerPage;
    }
    
    /**
     * Sorts a person into one of four statistic lists, by employment match and by status.
     */
    private void addToStatisticMeter(Resource ro, boolean isEmployement) {
        
        String userStatus= Util.otos(ro.get("User.Status"));
        boolean isActive=false;
        String personId = (String) ro.get("PersonID");
        // Only a status of "t", in any case, counts as active; any other value counts as inactive.
        if("t".equalsIgnoreCase(userStatus)) {
            isActive=true;
        }
        if(isEmployement) {
        if (isActive)
            sfStatisticMeter.addToActiveUsersWithEmpList(personId);
        else
            sfStatisticMeter.addToInactiveUsersWithEmpList(personId);
        }else {
            if (isActive)
                sfStatisticMeter.addToActiveUsersWithoutEmpList(personId);
            else
                sfStatisticMeter.addToInactiveUsersWithoutEmpList(personId);
        }
            
    }
}
