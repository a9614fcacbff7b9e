package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;

/**
 * Connector for Siebel applications based on Siebel Java Data Bean.
 * 
 */
public class SiebelConnector extends AbstractConnector {
    
    /**
     * Name of the attribute whose MVG details were last looked up. It stays null until the first
     * successful lookup.
     */
    String curMvgAttrib; 
    private static ConnectorLogger log;
    
    /*
     * Checking whether the attribute is a multi valued attribute
     * Step 1: check if multiattribute is custom attribute
     * Step 2: check if it is out of box attribute
     */
    boolean isMultiAttribute(String fieldName) {
		Map _attrList = null;
		List<String> iiqCustomAttributeList = null; 
		String mvgEntry = null;
		Boolean found = false;
		try {
			_attrList = config.getConfig();
			if (_attrList != null) {
					Object tempAttrList = _attrList.get("customMVGAttr");
					if (tempAttrList != null && tempAttrList instanceof List<?>) {
						iiqCustomAttributeList = (List<String>)tempAttrList;
						if (iiqCustomAttributeList == null) {
							log.error(() -> "No custom attribute is defined in config parameter. CustomMVGAttribute is empty");
							throw new ConnectorException("No custom attribute is defined in config parameter. CustomMVGAttribute is empty");
						}
						// Each entry has the form field:mvgComp:busObj:busComp:searchkey. Only the
						// first part is compared here, ignoring case.
						Iterator iter = iiqCustomAttributeList.listIterator();
						while (iter.hasNext()) {
							mvgEntry = (String)iter.next();
							if (mvgEntry.split(":")[0].equalsIgnoreCase(fieldName)) {    // split on ':' gives string array
								log.debug(() -> "CustomMVGAttribute found.");
								found = true;
								break;
							}
						}
					} 
					
					// Step 2:check if it is out of box multi valued attribute 
					if (!found) {
							Schema objSchema = null;
							// Any object type other than "account" is checked against the group
							// schema.
							if ("account".equals(objectType)) {
								objSchema = config.getSchema("account");
							} else {
								objSchema = config.getSchema("group");
							}
							List<Schema.Attribute> mappedAttrs =  objSchema.getAttributes();
							Iterator mappedAttrsIter = mappedAttrs.iterator();
							
							while (mappedAttrsIter.hasNext()) {
								Schema.Attribute mappedAttr = (Schema.Attribute)mappedAttrsIter.next();
								// The first attribute whose name matches ends the search, whether
								// or not it is multi-valued.
								if (mappedAttr.getName() != null && mappedAttr.getName().equalsIgnoreCase(fieldName))  {
									if (mappedAttr.isMulti()) {
										log.debug(() -> fieldName + " is multi attribute.");
										found = true;
									}
									break;
								}
							}
					}			
			}
		} catch (Exception e) { 
			log.error(() -> "The multi-valued attribute '" + fieldName + "' not found ", e);
			throw new ConnectorException ("The multi-valued attribute '" + fieldName + "' not found " + e.getMessage(), e);
		}
        return found;
    }
    
    /*
     * Setting up business object, business component, fieldName and PK value for the custom multi-valued attribute.
     * 
     * 
     */
    void getMVGBusinessObjectDetails(String fieldName) {
    	
    	Map _attrList = null;
    	List<String> iiqCustomAttributeList = null; 
    	String field = null;
    	String mvgComp = null;
    	String busComp = null;
    	String busObj = null;
    	String searchkey = null;
    	String mvgEntry = null;
    	Boolean found = false;
    	
        // look up the details only when they are not already cached for this attribute
    	if (curMvgAttrib == null || (fieldName.indexOf(curMvgAttrib) == -1)) {
    		try {
    			//Check custom attributes defined in the config parameter. 
    			_attrList = config.getConfig();
    			if (_attrList != null) {
    					Object tempAttrList = _attrList.get("customMVGAttr");
    					if (tempAttrList != null && tempAttrList instanceof List<?>) {
    						iiqCustomAttributeList = (List<String>)tempAttrList;
    						if (iiqCustomAttributeList == null){
    							throw new ConnectorException("No custom attribute is defined in config parameter. CustomMVGAttribute is empty");
    						}
    						Iterator iter = iiqCustomAttributeList.listIterator();
    						while (iter.hasNext()) {
    							mvgEntry = (String)iter.next();
    							// A custom entry takes precedence over the built-in defaults below
    							// for the same field name.
    							if (mvgEntry.split(":")[0].equalsIgnoreCase(fieldName)) {
    								String effectiveFinalmvgEntry = mvgEntry;
    								log.debug(() -> "Custom MVGAttribute found" + effectiveFinalmvgEntry);
    								found = true;
    							};
    							if(found) {
    								// An entry with fewer than five parts fails here with an index
    								// error, which the catch below turns into a
    								// ConnectorException.
    								String[] strArray = mvgEntry.split(":");    // split on ':' gives string array
    								field = strArray[0];
    								mvgComp = strArray[1];
    								busObj = strArray[2];
    								busComp = strArray[3];
    								searchkey = strArray[4];
    								if(field == null || mvgComp == null || busObj == null || busComp == null || searchkey == null) {
    									log.error(() -> "Custom MVGAttribute not configured correctly. CustomMVGAttribute in Schema not configured correctly");
    									throw new ConnectorException("Custom MVGAttribute not configured correctly. CustomMVGAttribute in Schema not configured correctly");
    								}
    								break;
    							};
    						}
    					} 
    			} 
    			if (!found) {
    	    			// The built-in names must match exactly, including case, unlike custom
    	    			// entries. For example, "position" is rejected unless it is configured as
    	    			// a custom entry.
    	    			if (fieldName.compareTo("Responsibility") == 0) {
    	    				mvgComp = "Responsibility";
    	    				busComp = "Responsibility";
    	    				busObj = "Responsibility";
    	    				searchkey = "Name";
    	    			} else if (fieldName.compareTo("Position") == 0) {
    	    				mvgComp = "Position";
    	    				busComp = "Position";
    	    				busObj = "Position";
    	    				// Positions are looked up by Id, while responsibilities and
    	    				// organizations are looked up by Name.
    	    				searchkey = "Id";
    	    			} else if (fieldName.compareTo("Organization") == 0) {
    						mvgComp = "Organization";
    						busComp = "Organization";
    						// The business object name for organizations is plural, although the
    						// component name is not.
    						busObj = "Organizations";
    						searchkey = "Name";
    			    	} else {
    	    				log.error(() -> "Custom MVGAttribute is not configured in application " + fieldName);
    	    				throw new ConnectorException("Custom MVGAttribute is not configured in application " + fieldName); // not a recognized Custom attribute    			    			
    	    			}
    	    	}
    		}catch (Exception e) {
    			log.error(() ->"Error Finding CustomMVGAttribute info ",e);
    			throw new ConnectorException("Error Finding CustomMVGAttribute info " + e.getMessage(),e);
    		}
    	
    		// cache these values in private instance fields
	    	setCurMvgAttrib(fieldName);
	    	setMVGComponent(mvgComp);
	    	setBusinessComponent(busComp);
	    	setBusinessObject(busObj);
	    	setSerchKey(searchkey);
    	}
    }
    
    /**
    * This method creates the new user account. 
    */
    public Result createAccount(String userName, List<Item> items, SiebelDataBean dataBean)
        throws  ConnectorException
    {
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
    	Result result = new Result(Result.Status.Committed);
        try {
        		// Get the Business Object
        		busObj = dataBean.getBusObject( config.getString("bo"));
            // Get the Business Component
        		busComp = busObj.getBusComp(config.getString("bc"));
        		try {
        			busComp.newRecord(true);
        			// The identity field is set right after the new record is created, before any
        			// other attribute.
        			String identityAttr = schema.getIdentityAttribute().trim(); 
        	        busComp.setFieldValue(identityAttr, userName);
        	        
                    // Setting the attributes
        	        for (Item item : items) {
						// Multi-valued attributes are delegated, and their value is never set
						// directly on the record.
						if(isMultiAttribute(item.getName())){
							addMultivalAttrToAccount(busComp, item);
						} else if (item.getValue() != null && item.getName() instanceof String) {
        	                String idName = item.getName();       
        	                String idValue = item.getValue().toString().trim();
        	                // Values that are empty after trimming are not written, so the field
        	                // keeps its default.
        	                if(idValue.length() != 0){
        	                	busComp.setFieldValue(idName, idValue);
        	                	}
                        }
        	         }
             
        	        // Nothing is saved until writeRecord runs. A failure before this point
        	        // discards the new record.
        	        busComp.writeRecord();
        		} catch (SiebelException busEx) {
        			throw busEx;
        		} catch (Exception Ex) {
        			throw Ex;	
        		} finally {
        			if (busComp != null) {
        				busComp.release();
        			}
        			if (busObj != null) {
        			   busObj.release();
        			}
        		}
        } catch (SiebelException e) {
        	log.error(() ->"Failed to create the account " + userName + ". ", e);
        	throw new ConnectorException("Failed to create the account " + userName + ". " + e.getMessage(), e);
        } catch (Exception e) {
        	log.error(() ->"Failed to create user account " + userName + ". ", e);
        	throw new ConnectorException("Failed to create user account " + userName + ". " + e.getMessage(), e); 
        }

        // Committed is returned only when writeRecord completed without an exception.
        return result;
    }
    
}
