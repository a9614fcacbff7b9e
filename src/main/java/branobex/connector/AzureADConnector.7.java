package branobex.connector;

import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector
{
    // =========================================== Variables =========================================== 

    private static final String GROUP_RESOURCE_URI = "groups?api-version=1.6" ;
    private static final String AAD_DELTA_LINK = "aad.deltaLink";
    private static final String DIRECTORY_OBJECTS_RESOURCE_URI = "directoryObjects?api-version=1.6";
    private static final String GRAPH_USERS = "account";
    private static final String AND = " and ";
    private static String DEFAULT_GROUP_FILTER;
    private static String MAILENABLED_GROUP_FILTER;
    private static String O365_GROUP_FILTER;
    private static final String USER_PARTITIONS = "userPartitions";
    private static final String DELTA_AGGREGATION = "deltaAggregation";
    private static final String MANAGE_EXCHANGE_ONLINE = "manageExchangeOnline";

    private static ConnectorLogger logger;

    private Map<String, branobex.object.ResourceObject> _objects;
    boolean _first;
    private ConfigurationDetails configDetails;
    boolean _removeMailEnabledSecurityGroup;
    boolean isSharedMailboxAttrPresent;
    List<String> exoAttrList;

    private String _objectType;

    private Map _jsonObject;
    boolean _fetchDeltaKey;
 
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        
        logger.debug(() -> "Inside getIteratorPartitions");
        final String deltaAttribute = getDeltaLinkAttribute(objectType);
        
        // A saved delta link is required for delta partitioning, so the first delta run falls
        // through to full partitioning.
        if (Util.getBoolean(ops, DELTA_AGGREGATION) && getStringAttribute(deltaAttribute) != null)
        {
            return getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
        }
        
        exoAttrList=getListOfEXOAttributeFromSchema(true);
        // When Exchange Online is managed and EXO schema attributes or the shared mailbox
        // attribute are present, no partitions are built and null is returned.
        if (!getBooleanAttribute(MANAGE_EXCHANGE_ONLINE) || (Util.isEmpty(exoAttrList) && !this.isSharedMailboxAttrPresent)) 
        {
            List<Partition> partitions = new ArrayList<>();
            List<String> partitionsObject = new ArrayList<>();
            // Only accounts read the configured partition values. Any other object type ends with
            // no partitions.
            if (objectType.equals(GRAPH_USERS))
            {
                partitionsObject = getListAttribute(USER_PARTITIONS);
                logger.debug(() -> "Initiated partitioning for accounts");
            }
            if (!Util.isEmpty(partitionsObject)) 
            {
                final int total = partitionsObject.size();
                logger.debug(() -> "total partitions - " + total);
                for (int i = 0; i < partitionsObject.size(); i++) 
                {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(objectType, i, total, partitionsObject.get(i)));
                    partition.setObjectType(objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("value", partitionsObject.get(i));
                    
                    // Only the first partition carries this flag.
                    if (i == 0) {
                        partition.setAttribute("isFirstPatition", true);
                    }
                    
                    partitions.add(partition);
                }
                logger.debug(() -> "partitionsObject - "+ getListAttribute(USER_PARTITIONS));
            } else {
                logger.debug(() -> "No partitions defined for " +objectType);
            }
                 
            logger.debug(() -> "Exiting getIteratorPartitions");
            
            // An empty list is returned as null.
            return (partitions.size() > 0) ? partitions  : null;
        }

        return null;
    }
    
    private Map<String, branobex.object.ResourceObject> getObjectsMap() throws Exception 
    {
        logger.debug(() -> "Inside getObjectsMap");
        // The map is emptied on every call, so callers get only the objects from this fetch.
        _objects.clear();
        
        if (_first) 
        {
            getMap();
            _first = false;
        } 
        else 
        {
            logger.debug(() -> "_first=false");
            getMap();
            logger.debug(() -> "Exiting getObjectsMap");
        }
        
        return _objects;
    }

    private String prepareGroupFilter(String configuredFilter)
    {
        logger.debug(() -> "Inside prepareGroupFilter");
        boolean isFilterConfigured = Util.isNotNullOrEmpty(configuredFilter);

        // Each later assignment overrides the earlier ones, so FETCHALL wins over every other
        // case. Skipping mail-enabled groups with no configured filter and O365 off falls through
        // to the default filter.
        String s = "DEFUALT";
        s = this.configDetails.isManageO365Groups() ? "O365ENALBED" : s;
        s = (this.configDetails.isSkipMailEnabledGroup() && !isFilterConfigured && this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLEDWITHO365" : s;
        s = (this.configDetails.isSkipMailEnabledGroup() && isFilterConfigured && !this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLED" : s;
        s = this.configDetails.isAggregateAllGroups() ? "FETCHALL" : s;

        final String finalFilter;
        switch (s)
        {
        case "O365ENALBED":
            // Example: with O365 groups managed and configured filter "x", this gives "( D or O )
            // and ( x ) ", where D and O are the default and O365 filters.
            finalFilter = "( " + DEFAULT_GROUP_FILTER + " or " + O365_GROUP_FILTER + " ) " + (isFilterConfigured ? " and ( "+configuredFilter+" ) ": "");
            break;
        case "SKIPMAILENABLED":
            finalFilter = "( " + MAILENABLED_GROUP_FILTER + AND + DEFAULT_GROUP_FILTER + " ) and ( "+configuredFilter+" )";
            _removeMailEnabledSecurityGroup=false;
            break;
        case "SKIPMAILENABLEDWITHO365":
            finalFilter = O365_GROUP_FILTER + " or ( " + DEFAULT_GROUP_FILTER + AND + MAILENABLED_GROUP_FILTER + " )";
            _removeMailEnabledSecurityGroup=false;
            break;
        case "FETCHALL":
            // With no configured filter this is an empty string.
            finalFilter = isFilterConfigured ? configuredFilter : "";
            break;
        default:
            finalFilter =  DEFAULT_GROUP_FILTER + (isFilterConfigured ? " and (" + configuredFilter + ")" : "");
            break;
        }
      
        logger.debug(() -> "Exiting prepareGroupFilter filter :" + finalFilter);
        return finalFilter;
    }
    
    private void updateDeltaLink() throws Exception
    {
        logger.debug(() -> "Inside updateDeltaLink");
        StringBuffer urlBuffer = new StringBuffer("");
        final String deltaAttribute = getDeltaLinkAttribute(_objectType);
        
        urlBuffer.append(this.configDetails.getResourceBase("azureADGraph") + "/");
        urlBuffer.append(this.configDetails.getDomain() + "/");
        if (GRAPH_USERS.equalsIgnoreCase(_objectType))
            urlBuffer.append(DIRECTORY_OBJECTS_RESOURCE_URI+"&deltaLink=");
        else
            urlBuffer.append(GROUP_RESOURCE_URI+"&deltaLink=");
        // The deltaLink parameter is sent empty, so the request starts a new delta sequence and
        // asks for the token only.
        urlBuffer.append("&ocp-aad-dq-include-only-delta-token=true");
        try
        {
            // Set only for this read and always cleared in the finally block, so later reads
            // through processReadRequest run with it false.
            _fetchDeltaKey = true;
            processReadRequest(urlBuffer.toString());
            // Reads the response from a copy of _jsonObject.
            Map objectMap = new HashMap(_jsonObject);
            String deltaLink = (String)objectMap.get(AAD_DELTA_LINK);
            // Keeps only the text after the first "deltaLink=", so the stored connector state
            // holds just the token and not the full link.
            deltaLink = deltaLink.substring(deltaLink.indexOf("deltaLink=") + "deltaLink=".length());
            setConnectorState(deltaAttribute, deltaLink);
            saveConnectorState();
        }
        catch (ConnectorException | IOException e)
        {
            logger.warn(() -> "Excpetion occured while fetching delta link for " + _objectType + " : "+ e);
        }
        finally 
        {
            _fetchDeltaKey = false;
        }
        

        logger.debug(() -> "Exiting updateDeltaLink");
    }
}
