package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;

/**
 * Directory and data transfer operations against the Google Admin REST endpoints, built on
 * AbstractConnector.
 */
public class GoogleAppsDirect extends AbstractConnector
{
    
    private int _maxDataTransferStatusRetryCount;
    private HttpURLConnection _urlConnection;
    private Object _object;
    private Map _jsonObject;
    private static ConnectorLogger _logger;
    Iterator<Map<String, Object>> it;
    
    /**
     * Transfers the data of a user to a new owner for all subscribed applications except those listed in the
     * excludeAppsFromTransfer attribute.
     * @param nativeIdentifier identifier of the user whose data is transferred.
     * @param dataOwner new owner of the data; if empty, it is looked up from the configured relations of the user.
     * 
     */    
    public void performDataTransfer(String nativeIdentifier, String dataOwner)
    {
        final String logMessage = "performDataTransfer: ENABLE_DATA_TRANSFER_ON_DELETE nativeIdentifier:" + nativeIdentifier + " with data Owner : " + dataOwner;
    	_logger.debug( () -> logMessage);
        StringBuffer urlBuffer = new StringBuffer();
        StringBuffer paramBuffer = new StringBuffer();
        Map object = new HashMap();

        // When data transfer on delete is disabled, the method returns without doing anything and
        // without error.
        if (config.getBoolean("enableDataTransferOnDelete"))
        {
            init();
            try
            {
                /*
                 * If no dataOwner is given, the new owner is taken from the relations listed in
                 * relationsForDataTransfer, in the order of that list.
                 */
                if (Util.isEmpty(dataOwner))
                {
                    List relations = (List) config.getAttribute("relationsForDataTransfer");
                    if (!Util.isEmpty(relations))
                    {
                        dataOwner = retrieveNewOwnerFromRelations(nativeIdentifier, relations);
                    }
                    if (Util.isEmpty(dataOwner))
                    {
                    	_logger.error( () -> "dataOwner is Empty. No new Owner found to perform data transfer" +
                                "Exception occurred in performDataTransfer for nativeIdentifier - " + nativeIdentifier);
                        //return from here with failure
                        throw new ConnectorException("No new Owner found to perform data transfer");
                    }
                }
                /*
                 * An e-mail address is resolved to the object id of the data owner
                 */
                if (dataOwner.contains("@"))
                {
                    dataOwner = getObjectIdFromEmail(dataOwner);
                }
                Map applicationMap = getSubscribedApplicationMap(false);
                List excludeApps = (List) config.getAttribute("excludeAppsFromTransfer");
                List excludeAppId = new ArrayList();
                if (!Util.isEmpty(excludeApps))
                {
                    Iterator<String> it = excludeApps.iterator();
                    while (it.hasNext())
                    {
                        String appName = it.next();
                        // Excluded names are matched against application names. Names the customer
                        // is not subscribed to are skipped silently.
                        if (applicationMap.containsKey(appName))
                        {
                            excludeAppId.add((Long) applicationMap.get(appName));
                        }
                    }
                }
                if (Util.isEmpty(applicationMap))
                {
                	_logger.error( () ->"Data Transfer for " + nativeIdentifier + "failed. Reason: applicationMap is Empty");
                    //return from here with failure
                    throw new ConnectorException("No application subscribed to perform data transfer");
                }
                /*
                 * Making request for Data Transfer
                 */
                urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");
                paramBuffer.append("{");
                paramBuffer.append("\"");
                paramBuffer.append("newOwnerUserId");
                paramBuffer.append("\"").append(":");
                paramBuffer.append("\"").append(dataOwner).append("\"");
                paramBuffer.append(",");
                paramBuffer.append("\"");
                paramBuffer.append("oldOwnerUserId");
                paramBuffer.append("\"").append(":");
                paramBuffer.append("\"").append(nativeIdentifier).append("\"");
                paramBuffer.append(",\"");
                paramBuffer.append("applicationDataTransfers");
                paramBuffer.append("\": [");
                Iterator it = applicationMap.values().iterator();
                while (it.hasNext())
                {
                    Long appID = (Long) it.next();
                    // List.contains uses equals, so the boxed Long ids compare by value.
                    if (!excludeAppId.contains(appID))
                    {
                        paramBuffer.append("{ \"applicationId\": ").append(appID).append(" }");
                        paramBuffer.append(",");
                    }
                }
                // Drops the comma after the last application entry so the array closes as valid
                // JSON; this relies on at least one application having been appended.
                paramBuffer.deleteCharAt(paramBuffer.length() - 1);
                paramBuffer.append("] }");
                int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    final String responseMessage = _urlConnection.getResponseMessage();
                    _logger.error( () -> "In performDataTransfer for native identifier - " + nativeIdentifier +
                            "HTTP not ended OK. Response Code - " + responseCode + " Error - " +
                            responseMessage);
                    throw new ConnectorException("Data Transfer request failed. Error Message: " + responseMessage + ". Response code " + responseCode);
                }
                
                object = (Map) _object;
                // The transfer id from the response is what getDataTransferStatus polls.
                String id = (String) object.get("id");
                /*
                 * The status is polled until it is no longer inProgress.
                 */
                String dataTransferStatus = (String) object.get("overallTransferStatusCode");
                // Starting at 1 makes the first wait about two seconds rather than one.
                int nRetryCount = 1;
                // A do-while always waits and polls at least once, so the status from the POST
                // response is never used on its own.
                do
                {
                    Random randomGenerator = new Random();
                    /*
                     * Exponential back-off: 2^nRetryCount seconds plus a random jitter of up to one second.
                     */
                    int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1000 + 1);
                    final String logExponential = "Applying exponential back-off mechanism  for status check count : " +
                                    nRetryCount + ".Status will be checked after : " + sleepInterval + " ms";
                    _logger.debug( () ->logExponential);                                                            
                    try
                    {
                        Thread.sleep(sleepInterval);
                    }
                    catch (InterruptedException e)
                    {
                    	// An interrupt only cuts this wait short; polling carries on with the next
                    	// status request.
                    	_logger.debug( () -> "InterruptedException occured for status check thread");
                    }
                    nRetryCount = nRetryCount + 1;
                    dataTransferStatus = getDataTransferStatus(id);
                    //Give up once the retry limit is reached; the transfer goes on in the background.
                    if (_maxDataTransferStatusRetryCount < nRetryCount)
                    {
                        throw new ConnectorException("Could not verify the status of data transfer request after retrying " +
                                        _maxDataTransferStatusRetryCount + " times. Data Transfer request is initiated and " +
                                        "would be in progress in background");
                    }
                } while (dataTransferStatus.equalsIgnoreCase("inProgress"));
                /*
                 * Data Transfer Status is not In Progress.
                 * Any status other than completed is treated as a failure.
                 */
                if (!"completed".equalsIgnoreCase(dataTransferStatus))
                {
                    _logger.error( () -> "Data Transfer for " + nativeIdentifier + "failed ");
                    throw new ConnectorException("Data Transfer failed");
                }
            }
            catch (IOException e)
            {
                throw new ConnectorException(e);
            }

        }
    }
    /**
     * This method returns the status of data transfer for a given data transfer request ID.
     * @param dataTransferId of the data transfer status to be checked.
     * @return status of the data transfer request.
     */
    public String getDataTransferStatus(final String dataTransferId)
    {
    	_logger.debug( () -> "Inside getDataTransferStatus for dataTransferId - "+ dataTransferId);
        String status = "pending";
        StringBuffer urlBuffer = new StringBuffer();
        // A null or empty id throws instead of polling.
        if (Util.isNotNullOrEmpty(dataTransferId))
        {
            urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");
            urlBuffer.append("/" + dataTransferId);

            try
            {
                processReadRequest(urlBuffer.toString(), false);
                Map dataMap = _jsonObject;
                status = (String) dataMap.get("overallTransferStatusCode");
            }
            catch (IOException e)
            {
                _logger.error( () -> "Exception occurred in getDataTransferStatus", e);
                throw new ConnectorException(e);
            }
        }
        else
        {
            throw new ConnectorException("Data transfer ID is null");
        }
        return status;
    }
    /*
     * This method will retrieve the newOwner for data transfer from multiple relations. In the order of the
     * relations list, the first relation that has an owner assigned is picked up.
     * @param nativeIdentifier
     * @param relations relation types in order of preference
     * @return newOwner - ID of the new owner, or an empty string if none is found
     */
    public String retrieveNewOwnerFromRelations(String nativeIdentifier, List<String> relations)
    {
    	_logger.debug( () -> "retrieveNewOwnerFromRelations for nativeIdentifier - "+ nativeIdentifier);
        Map object = new HashMap();
        Map relationsMap = new HashMap();
        String newOwner ="";
        StringBuffer urlBuffer = new StringBuffer("");
        try
        {
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
            urlBuffer.append(nativeIdentifier);
            urlBuffer.append("?projection=full");
            processReadRequest(urlBuffer.toString(), false);
            object = _jsonObject;
            List relationsArray = (List) object.get("relations");
            // A user with no relations yields the empty string, and performDataTransfer then fails
            // for lack of an owner.
            if(relationsArray == null){
            	return newOwner;
            }
            for (int i = 0; i < relationsArray.size(); i++)
            {
                Map obj = (Map) relationsArray.get(i);
                String relationType = (String) obj.get("type");
                String relationValue = (String) obj.get("value");
                if (relations.contains(relationType))
                {
                    // If the user has several relations of the same type, the later one overwrites
                    // the earlier.
                    relationsMap.put(relationType, relationValue);
                }
            }
            /*
             * Iterate through the relations and pick the first one that has a new owner assigned.
             * relations list is in the order of preference
             */
            if (!Util.isEmpty(relationsMap))
            {
                // Preference follows the order of the configured list, not the order of the user's
                // relations.
                Iterator<String> it = relations.iterator();
                while (it.hasNext())
                {
                    String relation = (String) it.next();
                    if (relationsMap.containsKey(relation))
                    {
                        newOwner = (String) relationsMap.get(relation);
                        break;
                    }
                }
            }
        }
        catch (ObjectNotFoundException e)
        {
            final String exceptionMsg = "ObjectNotFoundException occurred for nativeIdentifier - "+
                    nativeIdentifier + "in retrieveNewOwnerFromRelations";
            _logger.error( () -> exceptionMsg, e);
            // Rethrown as it is rather than wrapped, so callers still see a missing user as
            // ObjectNotFoundException.
            throw e;
        }
        catch (IOException e)
        {
            final String exceptionMsg = "IO Exception occurred  for nativeIdentifier - "+ 
                    nativeIdentifier + "in retrieveNewOwnerFromRelations";
            _logger.error( () -> exceptionMsg,e);
            throw new ConnectorException(e);
        }
        return newOwner;
    }
    
    /**
     * This method returns the Google applications to which the customer is subscribed
     * @param reloadMap if false, the map stored in the connector state is returned when present
     * @return applicationMap
     */
    public Map<String, Long> getSubscribedApplicationMap(boolean reloadMap)
    {
        Map applicationMap = new HashMap(); // Map will contain both applicationName and Id
        Map object = new HashMap();
        StringBuffer urlBuffer = new StringBuffer("");
        if (!reloadMap)
        {
            // A non-empty map stored under subscribedGoogleApps is returned as it is, with no
            // request and no state save.
            applicationMap = (Map) config.getAttribute("subscribedGoogleApps");
            if (!Util.isEmpty(applicationMap))
            {
                return applicationMap;
            }
            else
            {
                // The configured value may be null or empty, so a fresh map is needed before
                // filling it.
                applicationMap = new HashMap();
            }
        }

        try
        {
            urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/applications?customerId=my_customer");
            processReadRequest(urlBuffer.toString(), false);
            object = _jsonObject;
            List applicationsArray = (List) object.get("applications");
            for (int i = 0; i < applicationsArray.size(); i++)
            {
                Map obj = (Map) applicationsArray.get(i);
                String applicationName = (String) obj.get("name");
                // The API gives the id as a string. A non-numeric id throws NumberFormatException.
                Long applicationId = Long.parseLong((String) obj.get("id"));
                // If two applications share a name, the later id replaces the earlier.
                applicationMap.put(applicationName, applicationId);
            }
        }
        catch (IOException e)
        {
            _logger.error( () -> "IO Exception occurred  in getSubscribedApplicationMap", e);
            throw new ConnectorException(e);
        }

        if (!Util.isEmpty(applicationMap))
        {
            //If excludeAppsFromTransfer is not set, store a default list with NONE and Calendar
            List excludeApps = (List) config.getAttribute("excludeAppsFromTransfer");
            // The default is stored only when the attribute is absent. An explicitly empty list is
            // kept, and then nothing is excluded.
            if (excludeApps == null)
            {
                excludeApps =  new ArrayList();
                excludeApps.add("NONE");
                excludeApps.add("Calendar");
                setConnectorState("excludeAppsFromTransfer", excludeApps);
            }
            // Only a non-empty result is cached, so an empty one is fetched again on the next
            // call.
            setConnectorState("subscribedGoogleApps", applicationMap);    
        }
        saveConnectorState();
        return applicationMap;
    }
}
