package eldevan.connector;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.UnauthorizedException;
import connector.common.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 * An EldeVan based connector for a SCIM server
 *
 */
public class SCIMConnector extends AbstractConnector {

    // Get the phone type: the given type, else the first of home/work/mobile/fax/pager/other not yet fully set
    protected String getPhNoAttrType(Map<String,Object> phoneMap, Map<String,Object> fullMap, String key) {
    	// A non-empty explicit type is returned as given, even when that slot is already filled in
    	// fullMap.
    	if (Util.isNotNullOrEmpty(Util.otos(phoneMap.get("type")))) {
    		return (String) phoneMap.get("type");
    	}
    	// Check home
        if (!(fullMap.containsKey(key+".home.value") &&
        		fullMap.containsKey(key+".home.primary.value") &&
        		fullMap.containsKey(key+".home.secondary.value"))) {
        	return "home";
        }
        // Check work
        if (!(fullMap.containsKey(key+".work.value") &&
        		fullMap.containsKey(key+".work.primary.value") &&
        		fullMap.containsKey(key+".work.secondary.value"))) {
        	return "work";
        }
        // Check mobile
        if (!(fullMap.containsKey(key+".mobile.value") &&
        		fullMap.containsKey(key+".mobile.primary.value") &&
        		fullMap.containsKey(key+".mobile.secondary.value"))) {
        	return "mobile";
        }
        // Check fax
        if (!(fullMap.containsKey(key+".fax.value") &&
        		fullMap.containsKey(key+".fax.primary.value") &&
        		fullMap.containsKey(key+".fax.secondary.value"))) {
        	return "fax";
        }
        // Check pager
        if (!(fullMap.containsKey(key+".pager.value") &&
        		fullMap.containsKey(key+".pager.primary.value") &&
        		fullMap.containsKey(key+".pager.secondary.value"))) {
        	return "pager";
        }
        // Check other
        if (!(fullMap.containsKey(key+".other.value") &&
        		fullMap.containsKey(key+".other.primary.value") &&
        		fullMap.containsKey(key+".other.secondary.value"))) {
        	return "other";
        }
		// Every one of the six slots is fully set, so the caller gets no type.
		return null;
    }
    
    // Get the IM type: the given type, else the first of aim/gtalk/icq/xmpp/msn/skype/qq/yahoo not yet set
    private static String getImsAttrType(Map<String,Object> phoneMap, Map<String,Object> fullMap, String key) {
    	// An explicit non-empty type wins and is not checked against the slots already used.
    	if (Util.isNotNullOrEmpty(Util.otos(phoneMap.get("type")))) {
    		return (String) phoneMap.get("type");
    	}
    	// Check aim
        if (!fullMap.containsKey(key+".aim.value")) {
        	return "aim";
        }
        // Check gtalk
        if (!fullMap.containsKey(key+".gtalk.value")) {
        	return "gtalk";
        }
        // Check icq
        if (!fullMap.containsKey(key+".icq.value")) {
        	return "icq";
        }
        // Check xmpp
        if (!fullMap.containsKey(key+".xmpp.value")) {
        	return "xmpp";
        }
        // Check msn
        if (!fullMap.containsKey(key+".msn.value")) {
        	return "msn";
        }
        // Check skype
        if (!fullMap.containsKey(key+".skype.value")) {
        	return "skype";
        }
        // Check qq
        if (!fullMap.containsKey(key+".qq.value")) {
        	return "qq";
        }
        // Check yahoo
        if (!fullMap.containsKey(key+".yahoo.value")) {
        	return "yahoo";
        }
		// All eight IM types are set.
		return null;
    }
    
    // Get the photo type: the given type, else the first of photo/thumbnail not yet set
    private static String getPhotosAttrType(Map<String,Object> phoneMap, Map<String,Object> fullMap, String key) {
    	if (Util.isNotNullOrEmpty(Util.otos(phoneMap.get("type")))) {
    		return (String) phoneMap.get("type");
    	}
    	// Check photo
        if (!fullMap.containsKey(key+".photo.value")) {
        	return "photo";
        }
        // Check thumbnail
        if (!fullMap.containsKey(key+".thumbnail.value")) {
        	return "thumbnail";
        }
		// Both photo and thumbnail are set.
		return null;
    }
    
    private Object readSimpleOrComplex(SCIMAttributeValue scimAttrVal, AttributeDescriptor.DataType dataType) {
		Object val = null;
		// The value's own complexity decides the branch, not the declared dataType. Complex values
		// never reach readSimple.
		if (scimAttrVal.isComplex()) {
			val = readComplex(scimAttrVal);
		}
		else {
			val = readSimple(scimAttrVal, dataType);
		}
    	return val;
    }
    
    private static Object readSimple(SCIMAttributeValue scimAttrVal, AttributeDescriptor.DataType dataType) {
    	Object val = null;
	    switch (dataType) {
	   		case STRING: {
	   			val = scimAttrVal.getStringValue();
	   			break;
	   		}
	   		case BOOLEAN: {
	   			val = scimAttrVal.getBooleanValue();
	   			break;
	   		}
	   		case BINARY: {
	   			val = scimAttrVal.getBinaryValue();
	   			break;
	   		}
	   		case INTEGER: {
	   			val = scimAttrVal.getIntegerValue();
	   			break;
	   		}
	   		case DECIMAL: {
	   			val = scimAttrVal.getDecimalValue();
	   			break;
	   		}
	   		case DATETIME: {
	   			// A null date leaves val null instead of a formatted string.
	   			if (scimAttrVal.getDateValue() != null) {
	   				// A new formatter is built on every call because SimpleDateFormat is not
	   				// thread-safe and must not be shared. Output is always rendered in UTC.
	   				DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa z");
	   				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	   				try {
			   			val = formatter.format(scimAttrVal.getDateValue());
	   				} catch (Exception e) {
	   					// If formatting fails, the raw Date is returned, so callers may receive
	   					// either a String or a Date.
	   					val = scimAttrVal.getDateValue();
	   				}
	   			}
	   			break;
	   		}
	    	default : {
	   			// Any data type not listed above, such as COMPLEX, fails the whole read.
	   			throw new ConnectorException("Unhandled data type: "+dataType);
	   		}
	    }
    	return val;
    }
    
    private Map<String,Object> readComplex(SCIMAttributeValue scimAttrVal) {
    	if (!scimAttrVal.isComplex()) {
    		throw new ConnectorException("Expected a complex value: "+scimAttrVal);
    	}
    	Map<String,Object> map = new HashMap<String,Object>();
    	// A null attribute map yields an empty map rather than an error.
    	Map<String,SCIMAttribute> scimMap = scimAttrVal.getAttributes();
    	// Process each attribute of this complex attribute
        Object subval;
    	if (scimMap != null) {
    		for (SCIMAttribute attr : scimMap.values()) {
    			AttributeDescriptor desc = attr.getAttributeDescriptor();
		    	// Multi-valued sub-attributes are written into map by readMultiValued. Single
		    	// values are stored under the sub-attribute name.
		    	if (desc.isMultiValued()) {
		    		// Recurse
		   			readMultiValued(map, attr.getName(), attr);
		    	}
		    	else {
		    		subval = readSimpleOrComplex(attr.getValue(), desc.getDataType());
			    	// Keys are sub-attribute names, so a repeated name replaces the earlier value.
			    	map.put(attr.getName(), subval);
		    	}
    		}
    	}
    	return map;
    }
    
    /**
     * Create a new object.
     * @param id
     *            The id of the object to create
     * @param items
     *            The list of Items
     * @return The results of the creation
     */
    public Result create(String id, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opCreate);
        LoggerUtil.setNativeIdentity(id);
        // The logging context is set before the call and cleared only when createOrUpdate returns
        // normally.
        result = createOrUpdate(id, items, true);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Update an object.
     * @param id
     *            The id of the object to update
     * @param items
     *            The list of Items
     * @return The results of the update
     * @throws ConnectorException
     *            if update operation fails object is not found
     */
    public Result update(String id, List<Item> items) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(id);
        result = createOrUpdate(id, items, false);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Delete an object.
     * A SCIM response with status code 204 is treated as success.
     *
     * @param id
     *            The id of the object to delete
     * @param options
     *             Map of key/value pairs
     * @return Result The result of the deletion
     * @throws ConnectorException
     *            if delete fails
     */
	public Result delete(String id, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	LoggerUtil.setOperation(LoggerUtil.opDelete);
        LoggerUtil.setNativeIdentity(id);
        Result result = new Result(Result.Status.Committed);

        try {
            // Remove the object
        	deleteResource(id);
        } catch (UnauthorizedException ue) {
    		regenerateAccessToken(ue);
    		// The retry sets and clears the logging context itself. The clear below then runs
    		// again.
    		result = delete(id, options);
    	} catch (SCIMException e) {
        	// A 204 arriving as an exception counts as success, so result stays Committed.
        	if (e.getStatusCode() != 204) {
        		result = handleProvisionException(e);
        	}
        }
        LoggerUtil.clearMDCData();
        return result;
    }

    /**
     * Enable an object.
     *
     * @param id
     *            The id of the object to enable
     * @param options
     *             Map of key/value pairs
     * @return Result The result of the enable
     * @throws ConnectorException
     *            if enable fails
     */
    public Result enable(String id, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(id);
    	result = enableDisable(id, true);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Disable an object.
     *
     * @param id
     *            The id of the object to disable
     * @param options
     *             Map of key/value pairs
     * @return Result The result of the disable
     * @throws ConnectorException
     *            if disable fails
     */
    public Result disable(String id, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(id);
    	result = enableDisable(id, false);
        LoggerUtil.clearMDCData();
    	return result;
    }

    /**
     * Enable or Disable an object by setting its 'active' attribute.
     * @param id
     *            The key of the object to enable/disable
     * @throws ConnectorException
     *            if enable/disable operation fails
     * @throws ObjectNotFoundException
     *             if the object not found
     */
    private Result enableDisable(String id, boolean enable) throws ConnectorException, ObjectNotFoundException {
        List<Item> items = new ArrayList<Item>(1);
        // The change goes through the public update, so the logging context switches from
        // enable/disable to modify and is cleared by update before the caller clears it again.
        items.add(new Item("active",Item.Operation.Set, enable));
        return update(id, items);
    }

    /**
     * Set user's password
     * @param id
     *            User id
     * @param newPassword
     *            The new password
     * @return Result
     *            The results of the set operation
     * @throws ConnectorException
     *            if the update fails
     * @throws ObjectNotFoundException
     *             if the object is not found
     */
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
    	Result result = null;
        LoggerUtil.setOperation(LoggerUtil.opChangePassword);
        LoggerUtil.setNativeIdentity(id);
        List<Item> items = new ArrayList<Item>(1);
        // The password is sent as a plain Set on "password". currentPassword, expiration and
        // options do not reach the update.
        items.add(new Item("password",Item.Operation.Set, newPassword));
        result = update(id, items);
        LoggerUtil.clearMDCData();
    	return result;
    }

}
