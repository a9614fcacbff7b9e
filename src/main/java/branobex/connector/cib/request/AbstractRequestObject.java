/*
 * Parses an incoming servlet request path and query string into connector request fields, and
 * converts between query strings, option maps and filter objects. buildRequestInfo reads the
 * decoded path segments in order to set the resource. For the Targets resource it also sets the
 * target system, sub-resource and resource ID, then turns the query string into an option map. The
 * filter, block size and page number getters read their entries out of that map and remove them,
 * so later readers see only options not yet consumed. Filter text is rewritten by
 * buildFilterFromString into the operator syntax Filter.compile takes, while buildStringFromFilter
 * goes the other way through a visitor.
 */
package branobex.connector.cib.request;

import connector.common.logging.ConnectorTracingAspect;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.cib.CIBFilterVisitor;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.tools.GeneralException;

/**
 * Abstract class that is responsible for having the details for a request
 * 
 */
public abstract class AbstractRequestObject implements RequestObject {

    private static Log log = LogFactory.getLog(AbstractRequestObject.class);
    
    /*
     * Resource constants
     */
    public static final String RESOURCE_TARGETS = "Targets";
    public static final String RESOURCE_PING = "Ping";
    public static final String RESOURCE_AUTHENTICATE = "Authenticate";
    public static final String RESOURCE_USERS = "Users";
    public static final String RESOURCE_GROUPS = "Groups";
    public static final String RESOURCE_SERVICEPROVIDER_CONFIG = "ServiceProviderConfigs";
    public static final String RESOURCE_SCHEMA = "Schemas";
    public static final String RESOURCE_DISCOVER_SCHEMA = "DiscoverSchema";
    public static final String RESOURCE_BULK = "Bulk";
    
    /**
     * None of these three is tested by buildRequestInfo, so a path starting with one of them is
     * stored as a plain, non-targeted resource.
     */
    public static final String RESOURCE_TargetDef = "TargetDefinition";
    public static final String RESOURCE_RULE = "RuleDefinition"; 
    public static final String RESOURCE_System_Cfg = "SystemConfig"; 
    
    
    /* Partition Results */
    protected List<Partition> _partitions = null;
    
    /**
     * Zero until setSuggestedPartitionCount is called; nothing in this class computes it.
     */
    protected int _suggestedPartitionCount = 0;
    
    public AbstractRequestObject () {
    	
    }

    
    /**
     * Stores the filter as given; getFilter(Map) below builds a new filter from the options
     * instead of returning this field.
     */
    public void setFilter( Filter _filter ) {
		this._filter = _filter;
	}

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getSuggestedPartitionCount()
	 */
    @Override
	public int getSuggestedPartitionCount() {
		return _suggestedPartitionCount;
	}
	
    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setSuggestedPartitionCount(int)
	 */
    @Override
	public void setSuggestedPartitionCount( int suggestedPartitionCount ) {
		this._suggestedPartitionCount = suggestedPartitionCount;
	}

	/*
     *  Request attributes
     */
    public static final String QUERY_PARAM_FILTER           = "filter";
    /**
     * The paging parameter is named startIndex in the query but is read by getPageNo and returned
     * unchanged, with no conversion between index and page.
     */
    public static final String QUERY_PARAM_PAGENO           = "startIndex";
    public static final String QUERY_PARAM_BLOCKSIZE        = "count";
    public static final String QUERY_PARAM_STOP_AGGREGATION = "stopAggregation";
    
    /*
     * Connector attributes
     */
    protected String _resource      = null;
    /**
     * Each of these stays null until buildRequestInfo finds a matching path segment or a setter is
     * called, and toString leaves out the null ones.
     */
    protected String _targetSystem  = null;
    protected String _subResource   = null;
    protected String _resourceID    = null;
    protected String _queryParam    = null;
    protected boolean _isTargetedRequest = false;
    protected String _objectType    = null;    
    /**
     * Filled by buildRequestInfo or lazily by getOptions; entries disappear as getFilter,
     * getBlockSize and getPageNo consume them.
     */
    protected Map<String, Object> _options = null;
    protected Filter _filter = null;
    protected int    _blockSize = 0; 
    protected int    _pageNo = 0; 
    
    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#buildRequestInfo(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.util.List)
	 */
    @Override
	public void buildRequestInfo(HttpServletRequest req, HttpServletResponse res, List path) {
        // count is the index of the next unread path segment and only advances when a segment was
        // present, so a short path leaves the later fields null instead of shifting values into
        // them.
        int count = 0;
        
        // Prepare resource
        _resource = getElementFromPath(path,count++);
        // The resource always comes from index 0; for a null or empty path it stays null and no
        // targeted fields are set.
        _resource = getDecodedValue(_resource);
        
        // Check if it is Targeted request
        if(RESOURCE_TARGETS.equals(_resource)){
            this.setTargetedRequest(true);
        }
        
        // Example: path [Targets, AD, Users, jdoe] gives resource Targets, target system AD,
        // sub-resource Users and resource ID jdoe; [Targets, AD, Schemas, x] stops after
        // sub-resource Schemas because resourceIDSupported rejects it, so x is ignored.
        if(this.isTargetedRequest()){
           // Prepare target system
           if( path.size() > count){
               _targetSystem = getElementFromPath(path,count);
               _targetSystem = getDecodedValue(_targetSystem);
               count++;
           }
        
           // Prepare subresource
           if(subResourceSupported(_resource)){
               if( path.size() > count){
                   _subResource =  getElementFromPath(path,count);
                   _subResource = getDecodedValue(_subResource);
                   count++;
               }
           
               // Prepare resourceID
               if(resourceIDSupported(_subResource)){
                   if( path.size() > count){
                       _resourceID = getElementFromPath(path,count);
                       _resourceID = getDecodedValue(_resourceID);
                       count++;
                   }
               }
           }
        }
        
        // Prepare map of options supported for this request

        this._queryParam = getDecodedValue(req.getQueryString()); 
        // The whole query string has already been URL-decoded once here, and
        // buildOptionMapFromString decodes each name and value again after splitting on & and =.
        this._options    = buildOptionMapFromString(this._queryParam);
        
        // toString masks query strings that contain password, so this debug line does not print
        // them as sent.
        if(log.isDebugEnabled()){
            log.debug(this.toString());
        }
    }
    
    /**
     * Checks whether the given resource can have sub resource or not
     * @param Resource resource name
     * @return boolean true or false
     */
    private boolean subResourceSupported(String Resource){
        boolean result = false;
        if(RESOURCE_TARGETS.equals(Resource)){
            result = true;
        }
        return result;
    }
    
    /**
     * Checks whether resourceID is supported or not
     * @param Resource resource
     * @return boolean return true or false
     */
    private boolean resourceIDSupported(String Resource){
        boolean result = false;
        
        // Only Users, Groups and Authenticate take a trailing ID segment; a null sub-resource
        // matches none of them and yields false.
        if(RESOURCE_USERS.equals(Resource)){
           result = true;
        }else if (RESOURCE_GROUPS.equals(Resource)){
           result = true;
        }else if (RESOURCE_AUTHENTICATE.equals(Resource)){
           result = true;
        }
        
        return result;
    }
    
    /**
     * Retrieve the value from the specified index in the path
     * @param path list of path value
     * @param index index of the element
     * @return String Value at the specified index
     */
    private String getElementFromPath(List path, int index) {
        String value = null;
        // Returns null for a null list, an index past the end or a null element, so callers need
        // only a null check.
        if(path != null){
            if(path.size() > index){
                Object obj = path.get(index);
                if(obj != null){
                    value = obj.toString();
                }
            }
        }
        if(log.isTraceEnabled()){
            log.trace("Path value at index [" + index + "]=" + value);
        }
        return value;
    }

    
    /**
     * Retrieves the decoded value 
     * @param input input value string encoded with value
     * @return String  Decoded string value
     */
    private String getDecodedValue(String input) {
        // Null input comes back as null, and if UTF-8 is reported unsupported the raw input is
        // returned after logging. URLDecoder also turns + into a space, and a malformed % sequence
        // throws IllegalArgumentException, which is not caught here.
        String returnVal = input;
        
        try{
           if(input != null){
              returnVal =  URLDecoder.decode(input, "UTF-8");
           }
       }catch(UnsupportedEncodingException e){
           if(log.isErrorEnabled()){
               log.error("Error occured while decoding the string " + input);
           }
       }
       
       return returnVal;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setResource(java.lang.String)
	 */
    @Override
	public void setResource(String Resource) {
        this._resource = Resource;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getResource()
	 */
    @Override
	public String getResource() {
        return _resource;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setTargetSystem(java.lang.String)
	 */
    @Override
	public void setTargetSystem(String targetSystem) {
        this._targetSystem = targetSystem ;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getTargetSystem()
	 */
    @Override
	public String getTargetSystem() {
        return _targetSystem;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setSubResource(java.lang.String)
	 */
    @Override
	public void setSubResource(String subResource) {
        this._subResource = subResource;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getSubResource()
	 */
    @Override
	public String getSubResource() {
        return _subResource;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setResourceID(java.lang.String)
	 */
    @Override
	public void setResourceID(String resourceID) {
        this._resourceID = resourceID;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getResourceID()
	 */
    @Override
	public String getResourceID() {
        return _resourceID;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setQueryParam(java.lang.String)
	 */
    @Override
	public void setQueryParam(String queryParam) {
        this._queryParam = queryParam;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getQueryParam()
	 */
    @Override
	public String getQueryParam() {
        return _queryParam;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#isTargetedRequest()
	 */
    @Override
	public boolean isTargetedRequest() {
        return _isTargetedRequest;
    }

    /**
     * Only buildRequestInfo sets this flag, and only to true.
     */
    private void setTargetedRequest(boolean targetRequest) {
        this._isTargetedRequest = targetRequest;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#setObjectType(java.lang.String)
	 */
    @Override
	public void setObjectType(String objectType) {
        this._objectType = objectType;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getObjectType()
	 */
    @Override
	public String getObjectType() {
        return _objectType;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getOptions()
	 */
    @Override
	public Map<String, Object> getOptions() {
        // Built on first use from the stored query string, e.g. after only setQueryParam; later
        // calls return the same map instance, so entries removed from it by getParamFromQuery stay
        // removed.
        if(_options == null){
            _options = this.buildOptionMapFromString(this.getQueryParam());
        }
        return _options;
    }

    /**
     * Builds the object from the given string considering the string
     * can be a collection or a Map or simple string object
     * @param value string value
     * @return Object simple object or list or map
     */
    protected Object buildMapEntry(String value){
        Object result = null;
        
        if(value != null){
            // Trims only when the value is not blank.
            if(value.trim().length() > 0){ value = value.trim(); }
            // Bracketed values become a list of trimmed items, so "[a, b ,c]" gives [a, b, c];
            // braced values become a map, so "{x=1, y=2}" gives x to 1 and y to 2; anything else
            // stays a trimmed string.
            if(( (value.charAt(0) == '[') && (value.charAt(value.length()-1) == ']'))){
                value = value.substring(1, value.length()-1);
                String[] values = value.split(",");
                List nodeList = new ArrayList();
                for(String nodeValue : values){
                    nodeList.add(nodeValue.trim());
                }
                result = nodeList;
            }else if(( (value.charAt(0) == '{') && (value.charAt(value.length()-1) == '}'))){
                value = value.substring(1, value.length()-1);
                String[] nodeValues = value.split(",");
                Map nodeMap = new HashMap();
                for(String nodeValue : nodeValues){
                    nodeValue = nodeValue.trim();
                    String[] keyPair = nodeValue.split("=");
                    // Items without = are dropped, and for "a=b=c" only a to b is kept because the
                    // third part is ignored; a repeated key keeps its last value.
                    if(keyPair.length > 1){
                        nodeMap.put(keyPair[0], keyPair[1]);
                    }
                }
                result = nodeMap;
            }else{
                // Assume it as string and return
                result = value.trim();
            }
        }
        
        return result;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getFilter(java.util.Map)
	 */
    @Override
	public Filter getFilter(Map<String, Object> options){
        String filterStr = null;
        Filter result = null;
        
        // The filter entry is removed from options and must be a plain string, because a bracketed
        // or braced value was already turned into a list or map by buildMapEntry and this cast
        // would then throw ClassCastException.
        filterStr = (String)getParamFromQuery(options,QUERY_PARAM_FILTER, true);
        // Convert the SCIM filter to IIQ format
        result = buildFilterFromString(filterStr);
        
        return result;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getBlockSize(java.util.Map)
	 */
    @Override
	public int getBlockSize(Map<String, Object> options){
        String retCount = null;
        // Falls back to 10 when count is absent; the entry is removed, and a non-numeric value
        // throws NumberFormatException from Integer.parseInt.
        int blockSize = 10; // Default block size
        
        retCount = (String)getParamFromQuery(options,QUERY_PARAM_BLOCKSIZE, true);
        if(retCount != null){
            blockSize = Integer.parseInt(retCount);
        }
        
        return blockSize;
    }
    
    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getPageNo(java.util.Map)
	 */
    @Override
	public int getPageNo(Map<String, Object> options){
        String page = null;
        // Falls back to 0 when startIndex is absent; as with count, the entry is removed and must
        // parse as an int.
        int pageNo = 0; // Default start
        
        page = (String)getParamFromQuery(options,QUERY_PARAM_PAGENO, true);
        if(page != null){
            pageNo = Integer.parseInt(page);
        }
        
        return pageNo;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#getParamFromQuery(java.util.Map, java.lang.String, boolean)
	 */
    @Override
	public Object getParamFromQuery(Map<String, Object> map,
            String paramName, boolean removeFromMap) {
        Object val = null;
        
        // map must not be null; with removeFromMap true the entry is consumed, so a second call
        // for the same name returns null and the int getters fall back to their defaults.
        val = map.get(paramName);
        if(removeFromMap){
            map.remove(paramName);
        }
        
        return val;
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#buildStringFromOptionMap(java.util.Map)
	 */
    @Override
	public String buildStringFromOptionMap(Map<String, Object> map){
        // Joins name=value pairs with &, URL-encoding both sides and writing a null key or value
        // as empty text. Order follows the map's iteration, which for a HashMap is not insertion
        // order, so {count=10, filter=a eq b} can give filter=a+eq+b&count=10.
        StringBuilder builder = new StringBuilder();
        
        Set<String> keySet = map.keySet();
        Iterator<String> keyIter = keySet.iterator();
        String key = null;
        Object value = null;
        
        while(keyIter.hasNext()){
            key = keyIter.next();
            if (builder.length() > 0) {
                builder.append("&");
            }

            value = map.get(key);
            try {
                builder.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                builder.append("=");
                builder.append(value != null ? URLEncoder.encode(value.toString(), "UTF-8") : "");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("This method requires UTF-8 encoding support", ex);
            }
        }
        
        return builder.toString();
    }

    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#buildOptionMapFromString(java.lang.String)
	 */
    @Override
	public Map<String, Object>  buildOptionMapFromString(String input){
        Map<String, Object> map = new HashMap<String, Object>();
        if(input != null){
        // Only segments that split into exactly two parts are kept, so "count=10&flag&x=a=b" keeps
        // only count; "name=" splits into one part and is dropped too, while "=v" keeps an empty
        // name. A repeated name keeps its last value.
        String[] params = input.split("&");
        for (String param : params) {
            String[] values = param.split("=");
            try {
                if((values != null) && (values.length == 2)) {
                    String name = URLDecoder.decode(values[0], "UTF-8");
                    String value = URLDecoder.decode(values[1], "UTF-8");
                    map.put(name, buildMapEntry(value));
                }
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("This method requires UTF-8 encoding support", ex);
            }
        }
        }
        return map;
    }
        
    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#buildStringFromFilter(branobex.object.Filter)
	 */
    @Override
	public String buildStringFromFilter(Filter filter) {
        String result = null;
        
        // A null filter gives null. A GeneralException from the visitor has its stack trace
        // printed only when info logging is on, but it is always rethrown unchecked, so callers
        // never receive a partial string.
        if(filter != null){
           CIBFilterVisitor visitor = new CIBFilterVisitor();
           try {
        	   filter.accept(visitor);
           } catch (GeneralException e) {
        	   if(log.isInfoEnabled()){
        		   log.info("Error occured while creating filter string");
        		   e.printStackTrace();
        	   }
        	   throw new RuntimeException(e.getMessage(), e);
           }
           result = visitor.getStringValue();
        }
        
        return result;
   }
    
    /* (non-Javadoc)
	 * @see branobex.connector.cib.request.RequestObject#buildFilterFromString(java.lang.String)
	 */
    @Override
	public Filter buildFilterFromString(String filterString) {
        // Each operator word is matched only with a space on both sides, so "age gt 5 and name eq
        // x" becomes "age > 5 && name == x"; nq and ne both become !=, and pr and em become
        // notNull and isNull.
        Filter filter = null;
        
        // Convert the Standard SCIM filters to IIQ format
        if(filterString != null){
           // em - empty or null value check
           // pr - attribute presence check eg. key.id pr true
           filterString = filterString.replaceAll(" and ", " && ");
           filterString = filterString.replaceAll(" or ", " || ");
           filterString = filterString.replaceAll(" not ", " ! ");
           filterString = filterString.replaceAll(" eq ", " == ");
           filterString = filterString.replaceAll(" nq ", " != ");
           filterString = filterString.replaceAll(" ne ", " != ");
           filterString = filterString.replaceAll(" lt ", " < ");
           filterString = filterString.replaceAll(" gt ", " > ");
           filterString = filterString.replaceAll(" le ", " <= ");
           filterString = filterString.replaceAll(" ge ", " >= ");
           filterString = filterString.replaceAll(" sw ", " startsWith ");
           filterString = filterString.replaceAll(" pr ", " notNull ");
           filterString = filterString.replaceAll(" em ", " isNull ");

           
           // Compiling happens only for non-null input, so a missing filter option returns null
           // rather than an empty filter.
           filter = Filter.compile(filterString);
        }
        
        return filter;
    }
    
    /**
     * Generate string representation for this object
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        
        if(_resource != null){
            builder.append(" Resource:" + _resource);
        }
        if(_targetSystem != null){
            builder.append(" TargetSystem:" + _targetSystem);
        }
        if(_subResource != null){
            builder.append(" SubResource:" + _subResource);
        }
        if(_resourceID != null){
            builder.append(" ResourceID:" + _resourceID);
        }
        if(_queryParam != null) {
            // The check is case-sensitive and hides the whole query string, not only the password
            // value.
            if (_queryParam.contains("password")) {
                builder.append(" QueryParam:" + "***");
            } else {
                builder.append(" QueryParam:" + _queryParam);
            }
        }
        if(_objectType != null){
            builder.append(" ObjectType:" + _objectType);
        }
                
        return builder.toString();
    }

}
