package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Partition;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionHandler;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

/**
 * Connector that manages PeopleSoft accounts and groups through
 * component interfaces.
 */
public class PeopleSoftConnector extends AbstractConnector {
	
	/**
     * The oAPI object accessed through reflection
     */
    private Class<?> _oAPI; 
    
    /*
     * Partition map to store the Partition Object.
     */
    private HashMap<String, Object> _partitionMap;
  
    private PeopleSoft.ComponentInterface _ci;
    
    /**
     * Set only for "group", and null when no route control CI is configured or it could not be
     * validated.
     */
    private PeopleSoft.ComponentInterface _routeControlCI;
    
    /**
     * The exception handler service
     */
    private final PeopleSoftDirectExceptionHandler _exceptionHandlerService;
    
    /**
     * The exception operation type used in exception handling
     */
    private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;
    
    private boolean _serverConnected;
    
    
    /**
     * createRoleAndRouteCntrlSet loops over this set, so it must be assigned before that call.
     */
    public Set<String> _rolesNativeIds;
    
	/**
	 * _ciName --Variable to store name of CI passed by Admin to manage user/role.
	 */
	private String _ciName;
	
	
	/**
	 * Maps each route control name to its description, with an empty string when there is none.
	 */
	private Map<String,String> _routeControlWithDescp;
	
	private String _ciNameRouteControl;
	
	/**
	 * Boolean flag to check whether partition is enabled for PSFT.
	 */
	private boolean _partitionEnabled;
    
	PsftOperations _psftOpr;
	
    /**
     * Records which operation is running; iterate sets ITERATE before collecting ids.
     */
    private enum PsftOperations {
    	
    	GET,
    	ITERATE
    }
	
    
    private Object readValue(PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo, String propInfoName) 
    		throws ConnectorException {
        Object value = null;
        if (propInfo.isCollection()) {
            PeopleSoft.DataCollection dataCollection = item.
            		getCollectionPropertyByName(propInfoName);
            value = readCollection(dataCollection, propInfo, propInfoName);
        } else {
            value = item.getPropertyByName(propInfoName);
        }
        return value;
    }
    
    private List<Map<String, Object>> readCollection(PeopleSoft.DataCollection dataCollection, 
    		PeopleSoft.PropertyInfo propInfo, String propInfoName) throws ConnectorException {
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

        long count = dataCollection.getCount();
        
        // The collection name is the CI name and property name joined with no separator, e.g. "CI"
        // and "Roles" give "CIRoles".
        String collectionName = _ciName + propInfoName;
        
        // Items are read at indexes 0 to count-1. An empty collection yields an empty list.
        for (long i = 0; i < count; i++) {
            PeopleSoft.Item collectionItem = dataCollection.getItem(i);
            Map<String, Object> eachValues = readItem(collectionItem, propInfo.getPropertyInfoCollection(), collectionName);
            values.add(eachValues);
        }
        return values;
    }
    
    private Object readValue(String ciForRoleName, 
    		PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo, String propInfoName) throws ConnectorException {
        Object value = null;
        
               
        if (propInfo.isCollection()) {
            PeopleSoft.DataCollection dataCollection = item.getCollectionPropertyByName(propInfoName);
            value = readCollection(ciForRoleName, dataCollection, propInfo, propInfoName);
        } else {
            value = item.getPropertyByName(propInfoName);
        }
        return value;
    }
    
    private List<Map<String, Object>> readCollection(String ciForRoleName, 
    		PeopleSoft.DataCollection dataCollection, PeopleSoft.PropertyInfo propInfo, 
    		String propInfoName) throws ConnectorException {
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

        long count = dataCollection.getCount();
        
        // Same as the other readCollection, but it is keyed by ciForRoleName instead of _ciName.
        String collectionName = ciForRoleName + propInfoName;
        
        for (long i = 0; i < count; i++) {
            PeopleSoft.Item collectionItem = dataCollection.getItem(i);
            Map<String, Object> eachValues = readItem(collectionItem, propInfo.getPropertyInfoCollection(), collectionName);
            values.add(eachValues);
        }
        return values;
    }
    
	private void initializeAllCI() 
		throws ConnectorException {

		try {
			
			// Everything below is skipped once _oAPI is non-null, so later calls reuse the CIs set
			// up earlier.
			if (_oAPI == null)  {
			
				// configure must run before connectToServer, which returns the method used by
				// initializeCI.
				configure(objectType,config);
				Method method = connectToServer();

				String ciName = null;
				
				if ("account".equals(objectType)) {
					
					ciName = config.getTypedAttribute("componentInterface", objectType);
					
				} else if ("group".equals(objectType)) {
					
					_ciNameRouteControl = config.getString("Roles_RouteControls.componentInterface");
					
					final boolean isMandatory = true;
					// The route control CI is requested as not mandatory, so _routeControlCI may
					// be null; iterate checks for that before using it.
					_routeControlCI = getValidatedCI(_ciNameRouteControl, !isMandatory, "Roles_RouteControls.componentInterface");
					
					ciName = config.getString("group.componentInterface");
				}
				
				// No main CI is initialized when no name is configured, or when objectType is
				// neither "account" nor "group".
				if (Util.isNotNullOrEmpty(ciName)) {
					initializeCI(method, ciName);
				}
			}
			
		} catch (ConnectorException ce) {
			
			throw ce;
			
		} catch (Exception e) {
        	
        	throw new ConnectorException(e);
        }
	}

    /*
     * (non-Javadoc)
     * @see eldevan.AbstractConnector#iterate(eldevan.Filter)
     */
    public Iterator<Map<String,Object>> iterate(Filter filter) 
    		throws ConnectorException, UnsupportedOperationException {
    	
    	_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.ITERATE;
    	
    	Set<String> nativeIds = new HashSet<String>();
    	Set<String> routeControlIds = new HashSet<String>();
    	_psftOpr = PsftOperations.ITERATE;
    	
    	try {
    		
    		initializeAllCI();
    		
    		// This is checked only after initializeAllCI, which is where the connection is
    		// attempted.
    		if (!_serverConnected) {
    			throw new ConnectorException("Connection to server not established.");
    		}
    		
    		// Use the partition when partitioning is enabled and a partition was passed in
        	
        	if (_partitionEnabled && _partitionMap != null) {
        		
        		nativeIds = getIdsFromPartition();
        		
            } else {
            	
            	if ("group".equals(objectType)) {
            		
            		nativeIds = getIdsFromView(filter, nativeIds);
            		/*
            		 * If a route control CI is configured, creates a flat set
            		 * containing RoleName::RouteControl e.g ACNT_BUYER::ACNT_RC
            		 */
                    if (config.getString("Roles_RouteControls.componentInterface") != null) {
                     	// Keep the role ids for createRoleAndRouteCntrlSet()
                    	_rolesNativeIds = nativeIds;
                    	
                    	if (_routeControlCI != null) {
                    		
                    		routeControlIds = getIdsFromViewForRC(filter);
                    		// This replaces the role ids found above. The result is null when no
                    		// route control ids were found.
                    		nativeIds = createRoleAndRouteCntrlSet(routeControlIds);
                         }
                    }
                    
           		} else if ("account".equals(objectType)) {
           			
           			nativeIds = getIdsFromView(filter, nativeIds);
           		}

            	// The fallback fills a fresh set, so it never adds to a set returned by the view
            	// calls above.
            	if (Util.isEmpty(nativeIds)) {
                	
                	nativeIds = new HashSet<String>();
                	
            		getNativeIdentifiers(filter,nativeIds);
                }
            }
        	
    	} catch (ConnectorException ce) {
    		
    		if (log.isErrorEnabled()) {
    			log.error("Exception while aggregation",ce);
    		}
    		throw ce;
    		
    	} finally {
    		// This runs whether or not ID collection succeeded, and before the iterator is built.
    		resetCI();  		
    	}
		
    	// Sorting gives a stable id order and collapses duplicates. A TreeSet rejects null
    	// elements.
    	TreeSet<String> sortedSet = new TreeSet<String>(nativeIds); 
    	
    	Iterator<Map<String,Object>> result =
    		new FilteredIterator(new PeopleSoftIterator(sortedSet.iterator(),objectType),filter);
        return result;
    }
    
    /**
     * Method creates a set of form RoleName::RouteControl
     * Ex: if there are 2 Role Names MANAGER & BUYER
     * and one Route Control with name RC_A, this Method will return
     * MANAGER::RC_A & BUYER::RC_A together with the plain role names
     * MANAGER & BUYER
     * @return Set<String> (roleName::routeControlName), or null if no route controls are given
     * @throws ConnectorException
     */
    public Set<String> createRoleAndRouteCntrlSet(Set<String> routeControlIds) 
    										throws ConnectorException {
    	// Stays null, not empty, when routeControlIds is empty.
    	Set<String> rcIds = null;
    	
    	if (!Util.isEmpty(routeControlIds)) {
    		
        	rcIds = new HashSet<String>();
        	
        	// RoleName::RouteControl (MANAGER::RC_MANAGER)
        	for (String roleName : _rolesNativeIds) {
        		
        		for (String rtCtlName : routeControlIds) {
    				// Append Route Control name to the Role names
            		// e.g: ACNT_BUYER::ACNT_RC
            		rcIds.add(roleName + "::" + rtCtlName);	            			
    			}
        		// Also keep the plain role name
        		rcIds.add(roleName);
    		}
		}
    	
    	return rcIds;
    }
    
    /**
	 * This method takes the first and the last character of the partition
	 * statement and collects the native ids starting with each character
	 * that lies between them.
	 * 
	 * @return Set<String> (native ids)
	 * @throws ConnectorException
	 */
    public Set<String> getIdsFromPartition() throws ConnectorException {
    	
    	Partition partition = null;
    	Set<String> nativeIds = new HashSet<String>();
    	partition = (Partition) _partitionMap.get("partition");
	
    	if (log.isDebugEnabled()) {
    		log.debug("Partition is enabled for this particular application."+
    			" Partition is "+partition);
    	}
    	
    	if (partition != null) {
    		
    		String partitionStmt = (String) partition.getAttribute("partitionStatement");
    		
    		if (partitionStmt == null) {
    			// A partition without a statement is an error, but a missing partition just yields
    			// an empty set.
    			throw new ConnectorException("A partition configured during iteration, but the partition did not contain a statement to execute.");
    		}
    		if (log.isInfoEnabled()) {
    			log.info("Partition is enabled for this particular application."+
        			" Partition is :" + partition +". Partition statememnt is "+ partitionStmt);
    		}
    		if (validatePartition(partitionStmt)) {
    		
	    		// Only the first and last characters are used. "A-F" gives start 'A' and end 'F',
	    		// and anything between them is ignored.
	    		char start = partitionStmt.charAt(0);
	    		char end = partitionStmt.charAt(partitionStmt.length()-1);
	    			
	    		char [] ch = formCharArray(start, end);

	    		for(char chars : ch){
	    		    // A fresh Filter for each character keeps every query to a single STARTS_WITH
	    		    // condition.
	    		    Filter partitionFilter = new Filter();
	    			if (log.isInfoEnabled()) {
	    				log.info("Character under scan "+chars);
	    			}
	    			partitionFilter.add(getIdentityAttribute(), Filter.Operator.STARTS_WITH, Character.toString(chars));
	    			//Get Ids for the specific character in the filter.
	    			getNativeIdentifiers(partitionFilter, nativeIds);
	    		}
	    		if (log.isDebugEnabled()) {
	    			log.debug("Native Ids fetched till now is "+nativeIds);
	    		}
    		}
    	}	
    	// Empty when there is no partition or the statement fails validatePartition.
    	return nativeIds;
    }
    
    /**
     * This method finds available users from view. 
     * Returns user names as list and doesn't set unique id.
     * 
     * @param filter
     * @param nativeIds
     * @return nativeIds
     * @throws ConnectorException
     */
    private Set<String> getIdsFromView(Filter filter, Set<String> nativeIds) 
    		throws ConnectorException {
    	
    	// Object to hold data retrieved from find action
    	PeopleSoft.DataCollection objects = null;
        
        setFindKeys(filter);
    	try {
    		
    		objects = _ci.find();
    		// Further processing on the retrieved data
    		if (objects != null && objects.getCount() > 0) {
    				
    			PeopleSoft.Item currentObject = objects.getItem(1L);
    			String nativeId = (String) currentObject.getPropertyByName(schema.getIdentityAttribute());
    			resetCI();
    			if (Util.isNotNullOrEmpty(nativeId)) {
    				Map<String, Object> dataMap = new HashMap<String, Object>();
    				dataMap.put(getIdentityAttribute(), nativeId);
    				setGetKeys(dataMap);
    			}
    		}
    			
    		/* Internal call to get() method to get all the ids in the View */
    		try {
    				
    			String delimiter = config.getString("delimiter");
    			if (Util.isNullOrEmpty(delimiter)) {
    				// A fixed multi-character default is used when no delimiter is configured.
    				// Pattern.quote in convertStringToSet splits on it literally.
    				delimiter = "$@!l";
    			}
    				
    			// A failure from here on is only logged as a warning. nativeIds then stays as
    			// passed in, which for an empty set makes iterate fall back to
    			// getNativeIdentifiers.
    			_ci.get();
    			String userIds = _ci.getIds(delimiter);
    				
    			if (Util.isNotNullOrEmpty(userIds)) {
    				nativeIds = convertStringToSet(userIds,delimiter);
    			}
    		} catch (Exception  e) {
    				
    			if (log.isWarnEnabled()) {
    					
    				log.warn("No improved User aggregation, because - "+
    						e.getMessage(),e);
    			}
    		}
    	} catch (Exception e) {
    		
    		// If the handler returns instead of throwing, the caller gets nativeIds exactly as
    		// passed in.
    		_exceptionHandlerService.handleException(e, null, _exceptionOperationTypes);
    		
    	} finally {
    		
    		resetCI();
    		
    	}
    	return nativeIds;
    }
    
    /**
     * This method finds available route controls from view. 
     * Returns route control names as list and doesn't set unique id.
     * 
     * @param filter
     * @return rcIds
     * @throws ConnectorException
     */
    private Set<String> getIdsFromViewForRC(Filter filter) 
    		throws ConnectorException {
    	
    	// Object to hold data retrieved from find action
    	PeopleSoft.DataCollection objects = null;
    	Set<String> rcIds = new HashSet<String>();
    	
    	setFindKeys(_ciNameRouteControl, filter);
    	try {
    		
    		objects = _routeControlCI.find();
    		// Further processing on the retrieved data
    		if (objects != null && objects.getCount() > 0) {
    				
    			PeopleSoft.Item currentObject = objects.getItem(0L);
    			final String KEY_ROUTECONTROL = "RouteControl";
    			String nativeId = (String) currentObject.getPropertyByName(KEY_ROUTECONTROL);
    			resetCI(_routeControlCI);
    			if (Util.isNotNullOrEmpty(nativeId)) {
    				Map<String, Object> dataMap = new HashMap<String, Object>();
    				dataMap.put(KEY_ROUTECONTROL, nativeId);
    				setGetKeys(_routeControlCI, dataMap, _ciNameRouteControl);
    			}
    		}
    			
    		/* Internal call to get() method to get all the ids in the View */
    		try {
    				
    			String rcNameAndDescSeparator = config.getString("delimiter");
    				
    			if (Util.isNullOrEmpty(rcNameAndDescSeparator)) {
    				rcNameAndDescSeparator = "$@!l";
    			}
    				
    			// Route controls are separated by the delimiter written twice, and name from
    			// description by the delimiter once. With "|" as delimiter, "RC_A|Desc A||RC_B"
    			// splits first into "RC_A|Desc A" and "RC_B". The doubled split must come first,
    			// or every name and description would come apart.
    			String routeControlsSeparator = rcNameAndDescSeparator + rcNameAndDescSeparator;  
    				
    			_routeControlCI.get();
    			String routeControlIds = _routeControlCI.getIds(rcNameAndDescSeparator);
    			if (log.isDebugEnabled()) {
					log.debug("routeControlIds"+routeControlIds);
				}
    				
    			if (Util.isNotNullOrEmpty(routeControlIds)) {
    					
    					
    				String [] routeControls = routeControlIds.split(Pattern.quote(routeControlsSeparator));
    				String [] splitedRcWithDesc;
    					
					for(String rcL  : routeControls) {
						splitedRcWithDesc = rcL.split(Pattern.quote(rcNameAndDescSeparator));
						// Each entry is name and description; a missing description is stored as empty
						if (splitedRcWithDesc.length > 1) {
							// Only the first two parts are kept, so a description that itself
							// contains the delimiter is cut short at it.
							_routeControlWithDescp.put(splitedRcWithDesc[0], splitedRcWithDesc[1]);
						} else if (splitedRcWithDesc.length == 1) {
							_routeControlWithDescp.put(splitedRcWithDesc[0], "");
						}
								
						// Every route control name is collected, including those without a
						// description.
						rcIds.add(splitedRcWithDesc[0]);
					}
    			}
    		} catch (Exception  e) {
    				
    			if (log.isWarnEnabled()) {
    					
    				log.warn("No improved Route Control aggregation, because - "+
    						e.getMessage(),e);
    			}
    		}
    	} catch (Exception e) {
    		
    		_exceptionHandlerService.handleException(e, null, _exceptionOperationTypes);
    		
    	} finally {
    		
    		resetCI(_routeControlCI);
    		
    	}
    	return rcIds;
    }
    
    private Set<String> convertStringToSet(String value, String delimiter){
    	
    	Set<String> convertedSet = new HashSet<String>();
    	
    	if (Util.getString(value) != null){
    		
	    	// Values are trimmed and blanks dropped. With "," as delimiter, " a,,b " gives {a, b}.
	    	String[] values = value.split(Pattern.quote(delimiter));
	    	
	    	if (values.length > 0) {
	    		
	    		for (int i = 0; i < values.length; i++) {
	    			
	    			String val =  values[i].trim();
	    			
	    			if (val.length() > 0)  {
	    				convertedSet.add(val);
	    			}
				}
	    	}
	    } 
    	
    	return convertedSet;
    }

    /* (non-Javadoc)
     * @see eldevan.Connector#iterate(eldevan.Partition)
     */
    public Iterator<Map<String, Object>> iterate(Partition partition)
            throws ConnectorException, UnsupportedOperationException { 
       
    	String objectType = partition.getObjectType();
		Filter filter = null;
		
		if (objectType == null) {
			objectType = "account";
		}
		// A fresh map on each call replaces any partition from an earlier call.
		_partitionMap = new HashMap<String, Object>();
		_partitionMap.put("partition", partition);
		
		Iterator<Map<String, Object>> result = iterate(filter);
		
		return result;
    }
}
