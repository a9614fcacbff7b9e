package eldevan.connector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Partition;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftConstants;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionHandler;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

/**
* <p> 
* This class is an implementation of the <code>Connector</code> interface 
* for PeopleSoft. It works on the PeopleSoft users through PeopleSoft
* component interfaces.
* </p>
*/

public class PeopleSoftConnector extends AbstractConnector  {
	/**
	 * the native API
	 */
    private Class<?>			_oAPI;

	/** Component interface being used */
    private PeopleSoft.ComponentInterface _ci;

	/** Component Interface corresponding to Route Control Profile */
    private PeopleSoft.ComponentInterface _routeControlCI;		
	
    //PS: PeopleSoft Exception Handler service
    private final PeopleSoftDirectExceptionHandler _exceptionHandlerService;
    
    //p: PeopleSoft operation type being use 
    private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;
    
	private String			_ciName;
	/**
	 * Maps a CI name to its find key names, filled on first use by setFindKeys.
	 */
	private Map<String, List<String>> _ciFindKeys;
	
	private boolean 		_partitionEnabled;
    
    private boolean          _isNetworkError;

	
	/**
	* <p>
	* This method is implemented from the <code>Connector</code> interface which is implemented by this class. The aim of this method
	* is to return the partitions in which the result has to be devided. One partition is built for each
	* non-null statement configured in the "partitionStatements" attribute of the config.
	* </p>
	* <p>
	* The Partition object contains the object type and the partition statement as attribute.
	* </p>
	*
	* @throws ConnectorException if partitioning is enabled but no statements are configured,
	*         or if there is some exception while connecting to the target resource.
	* @return List the list of Partition objects, or null if there are none.
	* 
	*/
@SuppressWarnings("unchecked")
public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException
{
    List<Partition> partitions = new ArrayList<Partition>();

    
    if (log.isInfoEnabled()) 
    {
        log.info("PeopleSoftConnector: partition enabled in getIteratorPartitions is "
                + _partitionEnabled);
    }
    

    // The CIs are initialized lazily, on the first call that needs them.
    if (this._oAPI == null)
    {
        initializeAllCI();
    }        
    // read the partition statements from the config and create a partition for each one of them
    if (_partitionEnabled)
    {
        int size = 0;
        List<String> listPartitionStatements = null;
        Object partitionStatementObj = this.config.getAttribute("partitionStatements");            
        // A missing or non-List attribute is an error, but an empty list, or one holding only
        // nulls, gives no partitions without error.
        if (partitionStatementObj instanceof List)
        {
            listPartitionStatements = (List<String>)partitionStatementObj;
            if (!listPartitionStatements.isEmpty())
            {
                //Remove the null entries which will be ingored
                listPartitionStatements = filterNullStatements(listPartitionStatements);
                size = listPartitionStatements.size();            
                if (!listPartitionStatements.isEmpty())
                {
                    // Indexes come from the filtered list, so partition numbers stay consecutive
                    // after null entries are dropped.
                    for (int counter = 0; counter < size; counter++)
                    {
                        String statement = listPartitionStatements.get(counter);
                        // create the partition and pass on the statement in the attributes
                        Partition partition = new Partition();

                        // Example: objectType "account", counter 1, size 3 and statement "A-M"
                        // give "Account partition 2 of 3. Statement = A-M".
                        String partitionName = getPartitionName(this.objectType, counter,size,statement);
                        partition.setName(partitionName);
                        partition.setAttribute("partitionStatement", statement);
                        partition.setObjectType(this.objectType);
                        partitions.add(partition);
                    }//for                    
                }               
                    
            }
        }//is listPartitionStatement instance of?
        else
        {
            throw new ConnectorException("Partitioning was enabled on the application, but there are no configured statements.");
        }
    }//is partitionEnabled?
    
   // Callers get null, not an empty list, when partitioning is disabled or no statement remains.
   return !partitions.isEmpty() ? partitions : null;
}//getIteratorPartitions

/**
 * Utility routine to filter null partitions entries. 
 * @param listStatements without filtering of null entires.
 * @return list of strings with null entries filtered.
 */
private List<String> filterNullStatements(List<String> listStatements)
{
    List<String> listFilterdStatements = new ArrayList<String>();
    if (listStatements != null)
    {
        for (String eachStatement: listStatements)
        {
            if (eachStatement == null)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("Found null partition statement in Peoplesoft"+
                             " configuration for this app skipping invalid parition...");                    
                }
            }
            else
            {
                listFilterdStatements.add(eachStatement);
            }
        }
    }
    return listFilterdStatements;
}

/**
 * Utility event to form the partition name using the following convention
 * i.e "Object type partition n of total. Statement = statement"
 * @param objectType type of the object being working
 * @param partitionNo current partition number, counted from zero
 * @param totalPartitionCount total number of partition
 * @param statement that will make it partition
 * @return the partition name
 */
private String getPartitionName(String objectType, int partitionNo, int totalPartitionCount,String statement)
{
    String partitionName = capitalize(objectType)+" partition "+(partitionNo+1)+" of "+totalPartitionCount+
                           ". "+"Statement = "+statement;
    return partitionName;    
}//getPartitionName

/**
 * Utility static method to capitalize the strig input
 * @param str input string
 * @return capitalized equivalent of the input string.
 */
public static String capitalize(String str)
{
    // An empty string makes charAt(0) throw and null throws too. A first character that is not
    // lower case is returned as is.
    char chr = str.charAt(0);
    if (Character.isLowerCase(chr))
    {
        return (new StringBuilder()).append(Character.toUpperCase(chr)).append(str.substring(1)).toString();
    } 
    else
    {
        return str;
    }
}//capitalize

/**
 * Builds the array of all characters from firstChar to lastChar, both included.
 */
public char[] formCharArray(char firstChar, char lastChar)
{        
    String indexString = null;
    // Equal limits are allowed and give a one-character array.
    if (firstChar > lastChar)
    {
        throw new ConnectorException("The limits "+firstChar+"-"+lastChar+" specified in partition is not in correct order.");
    }
    
    // Example: 'a' to 'd' gives {'a','b','c','d'}; the first pass adds firstChar, each later pass
    // adds currentChar.
    for (int currentChar = firstChar; currentChar<=lastChar; currentChar++)
    {
        if (indexString == null)
        {
            indexString = new StringBuilder().append(firstChar).toString();
        }//
        else
        {
            indexString = indexString + new StringBuilder().append((char)currentChar).toString();
        }  
    }
    char[] searchChars = indexString.toCharArray();       
    return searchChars;
}//formCharArray

/**
 * Utility method to validate Partiton statement. The carater following will only 
 * be valid: 
 * 3 character code: First char: starting character of the range.
 *               Second char: Only hypen will be supported.
 *               Third char: End character.
 * @param partitionSt
 * @return true if valid, false if null passed in; throws exception if not valid.
 */
public boolean validatePartition(String partitionSt) throws ConnectorException
{
    boolean valid=false;
    if (partitionSt != null)
    {
        // Only the length and the hyphen are checked, as in "A-M". The order of the two ends is
        // checked by formCharArray.
        if (partitionSt.length()!=3 || partitionSt.charAt(1)!='-')
        {
            throw new ConnectorException("PeopleSoftConnector: Partition is not in a valid format "+partitionSt);
        }//if
        valid = true;
    }//if
    return valid;
}
 
/**
* Adds the native identifiers of the PeopleSoft users matching the filter
* to the given set, using the CI find.
* If the number of items in result <300 then job is done. 
* Otherwise will do a recussive search with next level key. 
*/
private void getNativeIdentifiers(Filter f, Set<String> ids)
{       
    setFindKeys(f);
    
    PeopleSoft.DataCollection objects = null;
    // Stays -1 when find throws; the granular branch is then chosen because objects is still null,
    // not by this count.
    long numObjects = -1;    
    try
    {
        objects = this._ci.find();
        numObjects = objects.getCount();
    }//try 
    catch (ConnectorException pe)
    {
        if (log.isErrorEnabled())
        {
            log.error("Calling find threw: " + pe.getMessage() +
                      " - going to search more granularly.");
        }
      // a network error is thrown at once, the rest goes to the exception handler
      parseException(pe);
      
      // Read right after parseException to decide whether to fail at once instead of trying
      // narrower searches.
      if(_isNetworkError)
      {
          throw new ConnectorException("Network not reachable");
      }      
      _exceptionHandlerService.handleExceptionWhenFindPermissionMissing(pe,_exceptionOperationTypes.toString());     
      
        
    }//catch
    
    /*
     * Search more granularly if find failed or returned >= 300 items
     */    
    if ((objects == null) || (numObjects >= 300))
    {   
        if (log.isDebugEnabled())
        {
            log.debug("Find returned >= 300 items, searching more granularly.");
        }	
       
        char[] searchChars = PeopleSoftConstants.SEARCH_CHARS;
        
        //looping will the the search chars and appending the node native identity				
        for (char searchChar : searchChars)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Appending '" + searchChar +
                          "' to native identity filter and performing sub-search.");
            }
            // Find key values set on the shared _ci by an earlier search must be cleared before
            // the sub-filter sets its own.
            resetCI();
            Filter filter = appendToNativeIdentifierFilter(f, searchChar);
            // ids is a Set, so an id reached through more than one sub-search is kept once.
            getNativeIdentifiers(filter, ids);
        } //for
    } //if
    else //if the number of items are less than 300
    {
        // Add the native identifiers to the set of ids.
        if (log.isDebugEnabled())
        {
            log.debug("Find returned less than 300 items (" +
                      numObjects + ") - adding IDs to result.");
        }

        // Items are indexed from 0 to count - 1; a null item is logged and skipped, so fewer ids
        // than numObjects can be added.
        for (long i = 0; i < numObjects; i++)
        {			
            // Get the object and add it to the set if its information is valid
            PeopleSoft.Item currentObject = objects.getItem(i);
            if(currentObject != null)
            {
                String nativeId =
                    (String)currentObject.getPropertyByName(this.schema.getIdentityAttribute());
                ids.add(nativeId);
            }
            else
            {
                if(log.isErrorEnabled())
                {
                    log.error("Count not get item handle (pointer) having index " +
                              i + " in result list");
                }
            }
        }//for
        // Clears this search's key values so the next find on _ci starts clean.
        resetCI();
    } //else	        
} //getNativeIdentifiers

/**
* Sets the filter values on the find keys of the component interface.
* The find keys are read once per component interface and cached in
* <code>this._ciFindKeys</code>.
*
* @param filter
* @throws ConnectorException if the filter is not an AND filter or uses a property that is not a find key
*/
private void setFindKeys(Filter filter) throws ConnectorException
{
    // A null filter or one without children sets no keys, and find then runs unrestricted.
    if ((filter != null) && (filter.getFilters() != null))
    {    		
    	// Only an AND filter can be mapped, since each child sets one find key property and all
    	// set keys apply together.
    	if (!Filter.Conjunct.AND.equals(filter.getConjunct()))
    		throw new ConnectorException("PeopleSoft only supports AND queries: " +
                                         filter.getConjunct());

    	
        // Find keys are read from the CI once and cached under the CI name; later calls reuse the
        // cached list.
        List<String> findKeys = this._ciFindKeys.get(this._ciName);
        if(findKeys == null)
        {
            findKeys = getFindKeys();
            this._ciFindKeys.put(this._ciName, findKeys);
            if (log.isInfoEnabled())
        	log.info("Intializing the find keys for " + this._ciName);
        	
        }

        for(Filter child : filter.getFilters())
    	{
            String key = child.getProperty();
			
            // Keys match case-insensitively. A property that is not a find key is rejected rather
            // than ignored, so the find is never silently wider than the filter.
            if(containsIgnoreCase(findKeys, key))
            {
                this._ci.setPropertyByName(key,getSearchValue(child));
            }
            else
                throw new ConnectorException("KEY : " + key + "is not find key");
        }
    }//if	
} //setFindKeys

/**
 * Same rules as setFindKeys(Filter). Values go onto _routeControlCI, and the cache key is the
 * given ciName.
 */
private void setFindKeys(String ciName, Filter filter) throws ConnectorException
{
    if ((filter != null) && (filter.getFilters() != null))
    {    		
    	if (!Filter.Conjunct.AND.equals(filter.getConjunct()))
                throw new ConnectorException("PeopleSoft only supports AND queries: " +
                                             filter.getConjunct());

    	
        List<String> findKeys = this._ciFindKeys.get(ciName);
        if(findKeys == null)
        {
            findKeys = getFindKeys();
            this._ciFindKeys.put(ciName, findKeys);
            if (log.isInfoEnabled())
            {
            	log.info("Intializing the find keys for " + ciName);
            }        	
        }

        for(Filter child : filter.getFilters())
    	{
            String key = child.getProperty();			
            if(containsIgnoreCase(findKeys, key))
            {
                this._routeControlCI.setPropertyByName(key,
                                                       getSearchValue(child));
            }
            else
                throw new ConnectorException("KEY : " + key + "is not find key");
        }//for
    }	//if
}

/** Returns the  find keys of the component interface
*
*getFindKeyInfoCollection() of the ComponentInterface will return
*  <code>info</code>  where info.count  provide the number of find keys and
 *   info.item(i) will provide  PropertyInfo  , PropertyInfo.getName() provide name of the Key
*
*@return List the list of find keys are retrived from the <code> this._ci <code>
*/
private List<String> getFindKeys() throws ConnectorException
{
	List<String> listFindKeys = new LinkedList<String>();
    PeopleSoft.PropertyInfoCollection findKeys = this._ci.getFindKeyInfoCollection();
    long countFindKeys = findKeys.getCount();
        
    if (log.isDebugEnabled())
    {
        log.debug("Number of KEYS :" + countFindKeys);
    }
    for (long count = 0; count < countFindKeys; count++)
    {
        PeopleSoft.PropertyInfo findKey = findKeys.item(count);
        String name = findKey.getName();
        if (log.isDebugEnabled())
        {
            log.debug(" ---------- KEY " + count + " :" + name);
        }
        listFindKeys.add(name);
    }
    return listFindKeys;
} //getFindKeys

/** Create the new Filter object to be used in the findKeys for
*  searching  more granularly
*  @param filter
*  @param nextChar
*  @return Filter newFilter
*/
private Filter appendToNativeIdentifierFilter(Filter filter, char nextChar) throws ConnectorException
                               
{
    Filter newFilter = null;
    // Native Identifier is same as Identity attribute in PeopleSoft
    String identityAttr = this.schema.getIdentityAttribute();
    
    if(filter != null)
    {
        // An OR filter cannot be narrowed by lengthening one branch's prefix, so it is refused.
        if(Filter.Conjunct.OR.equals(filter.getConjunct()))
            throw new ConnectorException("Cannot filter more than " +
                                         "300 results with an OR filter.");

        newFilter = new Filter(filter.getConjunct());
        
        for(Filter child : filter.getFilters())
        {        
            String property = child.getProperty();
            Filter.Operator op = child.getOp();
            Object value = child.getValue();
            boolean negate = child.isNegate();
            
            // Special case for native identifiers - so they can all begin the same
            if(identityAttr.equalsIgnoreCase(property))
            {
                // Only a prefix can be lengthened. With EQ or SUBSTRING, appending a character
                // would not split the result set.
                if(!Filter.Operator.STARTS_WITH.equals(op))
                    throw new ConnectorException("Cannot filter more " +
                                                 "than 300 results " +
                                                 "with a non-STARTS_WITH" +
                                                 " native identity filter.");

                // Currently only handling STARTS_WITH operator for the native Identity
                value = value.toString() + nextChar;
            }
            
            newFilter.add(property, op, value, negate);
        }//for
        
    }//if
    //Create a new filter if Previous one is null
    else
    {
        // With no filter, each sub-search starts from a one-character prefix, such as STARTS_WITH
        // "a".
        newFilter = new Filter();
        newFilter.add(identityAttr, Filter.Operator.STARTS_WITH,
                      Character.toString(nextChar));
    }
    
    return newFilter;
} //appendToNativeIdentifierFilter


/**
* Returns the true if the case insesitive string in the list 
* @param list of the strings
* @param value string to be looked up, ignoring case
* @return boolean true if found
*/
private boolean containsIgnoreCase(Collection<String> list, String value)
{  
	
	// A null value is an error. A null list simply gives false.
	if (value == null)
		throw new IllegalArgumentException("containsIgnoreCase() : value is NULL");	
	boolean result = false;
	if ( list != null)
		for(String str: list)
			if (str.equalsIgnoreCase(value))
				result = true;
	return result;
} //containsIgnoreCase

/** Gets the search value in the right format
* @param filter
* @return returns the search value, with '%' wildcards for ENDS_WITH and SUBSTRING
* @throws ConnectorException
*/
private Object getSearchValue(Filter filter) throws ConnectorException
{
    Object value = filter.getValue();
    Filter.Operator op = filter.getOp();
    
    // Non-String values are returned unchanged whatever the operator.
    if(value instanceof String)
    {
        String strValue = (String)value;
        if(Filter.Operator.GT.equals(op) || Filter.Operator.GE.equals(op) ||
           Filter.Operator.LT.equals(op) || Filter.Operator.LE.equals(op) ||
           Filter.Operator.NULL.equals(op))
            throw new ConnectorException("Unsupported search operator: " + op);
        else if(Filter.Operator.EQ.equals(op) || Filter.Operator.STARTS_WITH.equals(op))
            value = strValue;
        else if(Filter.Operator.ENDS_WITH.equals(op))
            value = "%" + strValue;
        else if(Filter.Operator.SUBSTRING.equals(op))
            value = "%" + strValue + "%";
    }
    
    return value;
} //getSearchValue

/**
* <p>
* Unlocks the user by enabling it.
* </p>
*
* @param id
     * @param options
     * @throws ConnectorException
* @return Result
* 
*/
public Result	unlock(String id, Map<String,Object> options) throws ConnectorException
{       
    // Set before any work so that exceptions raised during unlock are handled for the UNLOCK
    // operation.
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.UNLOCK; 
    
    Result result = new Result(Result.Status.Committed);
    
    try   
    {
        if(this._oAPI == null)
            initializeAllCI();			
        
        // Enable the user
        enableDisable(id, true);
    } 
    catch(ConnectorException ce)
    {
        if (log.isErrorEnabled())
        {
        	log.error("Error while unlocking user " + ce, ce);
        }
        
    	result.setStatus(Result.Status.Failed);
    	// Failures are always rethrown, so a returned Result is always Committed. Other exceptions
    	// are wrapped in a ConnectorException.
    	throw ce;
    }
    catch(Exception e)
    {
        if (log.isErrorEnabled())
        {
        	log.error("Error while unlocking user " + e, e);
        }
    	
        result.setStatus(Result.Status.Failed);
    	throw new ConnectorException(e);
    }
    
    return result;
}
} //peopleSoftConnector
