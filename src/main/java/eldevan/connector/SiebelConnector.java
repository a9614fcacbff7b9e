/*
 * Connects a provisioning framework to a Siebel server through the Siebel Java Data Bean, to
 * create, read, update, delete, enable and disable accounts and groups and to walk all of them for
 * aggregation. Most single-object operations log in a fresh SiebelDataBean with siebelLogin, work
 * on the business object and component named in the configuration or resolved by
 * getMVGBusinessObjectDetails, and log off again. Multi-valued attributes are resolved from the
 * customMVGAttr entries or from built-in defaults, and the result is cached in curMvgAttrib,
 * mvgBusComp, curBusObj, curBusComp and curSrchAttr, which later calls read. Aggregation starts in
 * iterate, which makes one SiebelAggregation reader per object type; PagingIterator then pulls one
 * record per page through getObjectsMap. Selected methods report entry, exit and exceptions to a
 * tracing aspect through join points built in the static initializer.
 */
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
import eldevan.ObjectAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import eldevan.Connector;
import com.siebel.data.SiebelPropertySet;
import java.util.HashMap;
import eldevan.ObjectNotFoundException;
import eldevan.Schema.Attribute;
import eldevan.Filter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import connector.common.Util;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Request.Operation;


/**
 * Connector for Siebel applications based on Siebel Java Data Bean.
 * 
 */
public class SiebelConnector extends AbstractConnector {
    
    /**
     * Name of the attribute whose MVG details are cached now. getMVGBusinessObjectDetails skips
     * its lookup while this equals the requested name, and close resets it to null so the next
     * lookup reads the configuration again.
     */
    String curMvgAttrib;
    
    /*
     * Checking whether the attribute is a multi valued attribute
     * Step 1: check if multiattribute is custom attribute
     * Step 2: check if it is out of box attribute
     */
    boolean isMultiAttribute(String fieldName) {
		// Returns true when fieldName names an entry of the customMVGAttr list, or a multi-valued
		// attribute in the schema of the current object type. Every failure, including a
		// ConnectorException raised inside the try, is logged and rethrown wrapped in a new
		// ConnectorException that names the attribute.
		Map _attrList = null;
		List<String> iiqCustomAttributeList = null; 
		String mvgEntry = null;
		Boolean found = false;
		try {
			// A null configuration map skips both steps, so the method then returns false.
			_attrList = config.getConfig();
			if (_attrList != null) {
					// customMVGAttr must be a List of colon-separated strings. Only the part
					// before the first colon is compared, ignoring case, so the entry
					// Skills:A:B:C:Name matches the fieldName skills.
					Object tempAttrList = _attrList.get("customMVGAttr");
					if (tempAttrList != null && tempAttrList instanceof List<?>) {
						iiqCustomAttributeList = (List<String>)tempAttrList;
						if (iiqCustomAttributeList == null) {
							log.error(() -> "No custom attribute is defined in config parameter. CustomMVGAttribute is empty");
							throw new ConnectorException("No custom attribute is defined in config parameter. CustomMVGAttribute is empty");
						}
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
							// The account schema is used only for the account type; every other
							// object type is checked against the group schema.
							Schema objSchema = null;
							if ("account".equals(objectType)) {
								objSchema = config.getSchema("account");
							} else {
								objSchema = config.getSchema("group");
							}
							List<Schema.Attribute> mappedAttrs =  objSchema.getAttributes();
							Iterator mappedAttrsIter = mappedAttrs.iterator();
							
							// The first schema attribute whose name equals fieldName, ignoring
							// case, decides the answer. The loop stops there whether that
							// attribute is multi-valued or not, so a later attribute with the same
							// name is never looked at.
							while (mappedAttrsIter.hasNext()) {
								Schema.Attribute mappedAttr = (Schema.Attribute)mappedAttrsIter.next();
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
    	
    	// Resolves the MVG component, business object, business component and search field for
    	// fieldName and stores them through the setters below. getAccount, getGroup, createGroup,
    	// update, delete and the aggregation reader read the results from the fields afterwards,
    	// so this call must come before their Siebel lookups.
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
    	if (curMvgAttrib == null || !fieldName.equals(curMvgAttrib)) {
    		// The cache test uses case-sensitive equals, while the custom list match below ignores
    		// case, so Skills and skills are looked up separately and each lookup replaces the
    		// cached details.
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
    							if (mvgEntry.split(":")[0].equalsIgnoreCase(fieldName)) {
    								String effectiveFinalmvgEntry = mvgEntry;
    								log.debug(() -> "Custom MVGAttribute found" + effectiveFinalmvgEntry);
    								found = true;
    							};
    							if(found) {
    								String[] strArray = mvgEntry.split(":");    // split on ':' gives string array
    								// The five parts are field, MVG component, business object,
    								// business component and search field. For example,
    								// Skills:SkillMVG:SkillBO:SkillBC:Name gives mvgComp SkillMVG,
    								// busObj SkillBO, busComp SkillBC and searchkey Name. An entry
    								// with fewer than five parts throws
    								// ArrayIndexOutOfBoundsException at this indexing, and the
    								// catch below wraps it in a ConnectorException.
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
    			// Without a custom entry, only the exact names Responsibility, Position and
    			// Organization have built-in details. compareTo is case-sensitive, so position or
    			// ORGANIZATION ends in the ConnectorException of the last branch.
    			if (!found) {
    	    			if (fieldName.compareTo("Responsibility") == 0) {
    	    				mvgComp = "Responsibility";
    	    				busComp = "Responsibility";
    	    				busObj = "Responsibility";
    	    				searchkey = "Name";
    	    			} else if (fieldName.compareTo("Position") == 0) {
    	    				mvgComp = "Position";
    	    				busComp = "Position";
    	    				busObj = "Position";
    	    				searchkey = "Id";
    	    			} else if (fieldName.compareTo("Organization") == 0) {
    						mvgComp = "Organization";
    						busComp = "Organization";
    						// Organization is the one default whose business object name,
    						// Organizations, differs from its component and MVG names.
    						busObj = "Organizations";
    						searchkey = "Name";
    			    	} else {
    	    				log.error(() -> "Custom MVGAttribute is not configured in application " + fieldName);
    	    				throw new ConnectorException("Custom MVGAttribute is not configured in application " + fieldName); // not a recognized Custom attribute    			    			
    	    			}
    	    	}
    		}catch (Exception e) {
    			// The ConnectorExceptions thrown inside the try also land here, so callers see
    			// them again, wrapped and carrying the Error Finding CustomMVGAttribute info
    			// prefix. In that case the cached fields keep their earlier values.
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
        			// schema is the field set by siebelLogin for the current object type, so its
        			// identity attribute names the Siebel field that receives userName.
        			String identityAttr = schema.getIdentityAttribute().trim(); 
        	        busComp.setFieldValue(identityAttr, userName);
        	        
                    // Setting the attributes
        	        for (Item item : items) {
						// Multi-valued items are associated through the MVG component of this new
						// record before writeRecord runs. Other items need a non-null value, and
						// the instanceof test also rejects an item whose name is null.
						if(isMultiAttribute(item.getName())){
							addMultivalAttrToAccount(busComp, item);
						} else if (item.getValue() != null && item.getName() instanceof String) {
        	                // the password item of a create ("*password*") is the Password field
        	                String idName = "*password*".equals(item.getName()) ? "Password" : item.getName();       
        	                // Values are trimmed and skipped when nothing is left, so an item with
        	                // the value of a few spaces leaves its field unset.
        	                String idValue = item.getValue().toString().trim();
        	                if(idValue.length() != 0){
        	                	busComp.setFieldValue(idName, idValue);
        	                	}
                        }
        	         }
             
        	        busComp.writeRecord();
        		} catch (SiebelException busEx) {
        			throw busEx;
        		} catch (Exception Ex) {
        			throw Ex;	
        		} finally {
        			// busComp is released before busObj, on success and on failure alike. The data
        			// bean itself stays logged in, because create owns it and logs it off.
        			if (busComp != null) {
        				busComp.release();
        			}
        			if (busObj != null) {
        			   busObj.release();
        			}
        		}
        } catch (SiebelException e) {
        	// SiebelExceptions and all other failures are logged and wrapped in a
        	// ConnectorException whose message names the user.
        	log.error(() ->"Failed to create the account " + userName + ". ", e);
        	throw new ConnectorException("Failed to create the account " + userName + ". " + e.getMessage(), e);
        } catch (Exception e) {
        	log.error(() ->"Failed to create user account " + userName + ". ", e);
        	throw new ConnectorException("Failed to create user account " + userName + ". " + e.getMessage(), e); 
        }

        return result;
    }
    /**
     * curBusObj and curBusComp hold the business object and component from the latest
     * getMVGBusinessObjectDetails lookup. internalID holds the identity value that createGroup
     * reads back after a write; provision copies it into a Create request that arrived without an
     * id.
     */
    String curBusObj,curBusComp,internalID;


    /**
     * Create the account or group in Siebel application.
     *
     * @param nativeIdentifier
     *            identifier of the object to create
     * @param items
     *            list of items to be set as attribute while creating.
     *
     * @return Result  Return object describing the Result of the create
     * @throws ConnectorException
     */

    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        // Each call gets its own data bean. It is logged in here and logged off in the finally
        // block, but only when siebelLogin returned true.
        SiebelDataBean dataBean = new SiebelDataBean();
        Result result = new Result(Result.Status.Committed);
        Boolean isSiebelAPIInitialized = false;

        try {
            isSiebelAPIInitialized = siebelLogin(dataBean);

            if(isSiebelAPIInitialized) {
                try {
                    // Account records go through createAccount and group records through
                    // createGroup; any other object type creates nothing and keeps the Committed
                    // result.
                    if ( "account".equals(objectType)) {
                        result = createAccount(nativeIdentifier,items, dataBean);
                    } else {
                        if ( "group".equals(objectType)) {
                            result = createGroup(nativeIdentifier, items, dataBean);
                        }
                    }
                } catch(ConnectorException createConnEx) {
                    throw createConnEx;
                }
            }
        } catch(ConnectorException connEx) {
            // ConnectorExceptions pass through unchanged after logging, while every other
            // exception is wrapped in a new ConnectorException.
            log.error(() -> "Failed to create the " + objectType + " : " + nativeIdentifier + ". ",
                    connEx);
            throw connEx;
        }  catch(Exception e){
            log.error(() -> "Failed to create the " + objectType + " : " + nativeIdentifier + ". "+ e.getMessage(),
                    e);
            throw new ConnectorException("Failed to create the " + objectType + " : " + nativeIdentifier + ". " + e.getMessage(), null, e);
        } finally {
            if(isSiebelAPIInitialized) {
                try {
                    // A logoff failure only produces a warning, so it does not replace the outcome
                    // of the create.
                    dataBean.logoff();
                } catch(SiebelException logoffEx) {
                    log.warn(()-> "Failed to logOff dataBean object. Error: " + logoffEx.getErrorMessage());
                }
            }
        }

        // The read-back runs after logoff because read opens its own session. For account creates
        // it attaches the stored attributes to the result; a ConnectorException there only logs a
        // warning and leaves the create committed.
        try {
            // Get the post CREATE operation details and set it in the result object
            if("account".equals(objectType)) {
                Map<String, Object> attMap = this.read(nativeIdentifier);
                if (attMap != null) {
                    result.setObject(attMap);
                }
            }
        } catch(ConnectorException e){
            log.warn(()-> "Failed to retrieve the '" + nativeIdentifier + "' post create operation. Error: " + e.getMessage(), e);
        }
        return result;
    }



    /**
     * Creates a group record in Siebel.
     *
     * @param groupName
     * 	            name of the group
     * @param items
     *	            list of items to be set as attribute while creating.
     * @param dataBean
     *	            logged-in Siebel data bean
     * @return Result
     * 		    Return object describing the Result of the create
     * @throws ConnectorException
     *
     */
    public Result createGroup(String groupName, List<Item> items, SiebelDataBean dataBean)throws ConnectorException {
        // Creates a record in the business object and component resolved for the group attribute.
        // With the default groupATTR these are Position and Position. The caller supplies the
        // logged-in bean and logs it off.
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null;
        Result result = new Result(Result.Status.Committed);
        Schema schema = config.getSchema("account");
        String groupName_Attr = getGroupAttribute();
        try {
            // This must run before the two lookups below, because it sets curBusObj and
            // curBusComp.
            getMVGBusinessObjectDetails(groupName_Attr);
            busObj = dataBean.getBusObject(this.curBusObj);
            busComp = busObj.getBusComp(this.curBusComp);		
            try {		
                busComp.newRecord(true);		
                for (Item item : items) {		
                    // Items with a null value or a null name are skipped.
                    if((item.getValue() == null) || (!(item.getName() instanceof String))){
                        continue;
                    }

                    String name = (String) item.getName();
                    String value = item.getValue().toString().trim();
                    // The emptiness check uses the untrimmed value. A value made only of spaces
                    // therefore passes and is written as an empty string after trimming, while a
                    // truly empty value is skipped.
                    if(item.getValue().toString().length() == 0) continue;

                    busComp.setFieldValue(name, value);
                }

                busComp.writeRecord();
                // read back the group's identity attribute from the new record
                Schema objGrpSchema = config.getSchema("group");
                try {
                    // internalID is read from the group schema's identity attribute after
                    // writeRecord. When Siebel answers with a listed error code, only a warning is
                    // logged and internalID keeps whatever value it held before.
                    internalID = busComp.getFieldValue(objGrpSchema.getIdentityAttribute());
                } catch (SiebelException e) {
                    if (this.errCodeInvalidRecordList.contains(e.getErrorCode())) {
                        log.warn(() -> "Record not found or unknown attribute '" + objGrpSchema.getIdentityAttribute() +
                                "'. Error code: " + e.getErrorCode());

                    } else {
                        log.error(() -> "Error occurred while calling getFieldValue for " + objGrpSchema.getIdentityAttribute() +
                                ". Error code: " + e.getErrorCode(), e);
                        throw e;
                    }
                }
            } catch (SiebelException busEx) {
                throw busEx;
            } catch(Exception ex){
                throw ex;
            } finally{
                // The component is released before the business object it came from, on every
                // path.
                if(busComp != null) {
                    busComp.release();
                }
                if(busObj != null) {
                    busObj.release();
                }
            }
        }catch (SiebelException e) {
            // SiebelExceptions and other failures are logged and wrapped in a ConnectorException
            // that names the group.
            log.error(()->"Failed to create the group " + groupName +". ",e);
            throw new ConnectorException("Failed to create the group " + groupName + ". " + e.getMessage(),e);
        }  catch(Exception e){
            log.error(()->"Error while Creating User Group " + groupName + ". ",e);
            throw new ConnectorException("Error while Creating User Group " + groupName + ". " + e.getMessage(),e);
        }

        return result;
    }

	
	/**
	 * Siebel error codes treated as a missing record or an unknown field: SiebelExceptions
	 * carrying one of them are logged as warnings and skipped instead of ending the operation.
	 * siebelLogin fills the list from ERR_CODE_INVALID_RECORD, or with five built-in codes when
	 * that setting is absent.
	 */
	private List<Integer> errCodeInvalidRecordList = new ArrayList<Integer>();
	
	/**
	 * One logger for the class, shared by all instances and by the inner reader class.
	 */
	private static ConnectorLogger log = new ConnectorLogger(SiebelConnector.class);
	
	/**
	 * This method does login with siebel server with the paramaters specified in
	 * the connector configuration. If provided invalid parameters exception is thrown with
	 * appropriate message
	 * 
	 * @param dbean
	 *            SiebelDataBean object
	 * @throws ConnectorException 
	 */
	boolean siebelLogin(SiebelDataBean dbean){
		
			// Returns the result of SiebelDataBean.login. Every validation or connection failure
			// is thrown as a ConnectorException instead of producing false.
			Boolean bSuccess = false;
			
			try {
			// the schema of the object type this job works on
			schema = config.getSchema(objectType);
			/* properties specified in connector type configuration */
			String siebSvrHost = config.getString("SiebelServerHost");
			// All settings are read before any check. scbport is read as a string and only
			// concatenated into the URL below.
			String siebSvrPort = config.getString("scbport");
			String enterprise = config.getString("enterprise");
			String objmgr = config.getString("objmgr");
			String user = config.getString("adminuser");
			String passwd = config.getString("passwd");
			String lang = config.getString("language");
			
			String bo = config.getString("bo");
			String bc = config.getString("bc");
			String pbo = config.getString("pbo");
			String pbc = config.getString("pbc");
			
			String transport  = config.getString("transport");
			String compression = config.getString("compression");
			String encr= config.getString("encryption");
			String siebURL = config.getString("siebelURL");
			
			// The credentials, the language and the four business object and component names are
			// always required. Host, port, enterprise and object manager are required only when no
			// siebelURL is configured.
			if(user == null  || passwd  == null || lang == null || bo ==null || bc == null || pbo == null || pbc == null ){
				log.error(() -> {
					String errMsg = "Unable to connect to Siebel Server. Error: Specify mandatory parameters";
					return errMsg;});
				throw new ConnectorException("Unable to connect to Siebel Server. Error: Specify mandatory parameters");
			}
			
			if(siebURL == null){
				if(siebSvrHost == null  || siebSvrPort  == null || enterprise == null || objmgr ==null){
					log.error(() -> {
						String errMsg = "Unable to connect to Siebel Server. Error: Mandatory parametrs or Siebel server Connection String is null.";
						return errMsg;});
					throw new ConnectorException("Unable to connect to Siebel Server. Error: Mandatory parametrs or Siebel server Connection String is null.");
				}
			}
			
			if(bo ==null || bc == null || pbo == null || pbc == null ){
				log.error(() -> {
					String errMsg = "Unable to connect to Siebel Server. Error: Specify mandatory parameters";
					return errMsg;});
				throw new ConnectorException("Unable to connect to Siebel Server. Error: Specify mandatory parameters");
			}
			
				// Every setting is trimmed, so stray spaces in the configuration do not end up in
				// the connection string or in the credentials.
				if(siebSvrHost != null)
					siebSvrHost = siebSvrHost.trim();
				
				if(siebSvrPort  != null)
					siebSvrPort = siebSvrPort.trim();
				
				if(enterprise != null)
					enterprise = enterprise.trim();
				
				if(objmgr != null)
					objmgr = objmgr.trim();
				
				if(user != null)
					user = user.trim();
				
				if(passwd  != null)
					passwd = passwd.trim();
				
				if(lang != null)
					lang = lang.trim();
				
				if(transport != null)
					transport = transport.trim();
				
				if( compression != null)
					compression = compression.trim();
				
				if(encr != null)
					encr = encr.trim();
				
				if(siebURL != null)
					siebURL = siebURL.trim();
				
				
				
				// Transport none, in any case, blanks transport, compression and encryption, which
				// leaves empty segments in the URL.
				if (transport != null && transport.equalsIgnoreCase("none")) {  
					transport ="";  
					compression ="";  
					encr ="";  
				}  
			
				
				String sieburl = "Siebel."+ transport+"."+encr+"."+compression+"://"+siebSvrHost+":"+siebSvrPort+"/"+enterprise+"/"+objmgr+"_"+lang;
				
				final String effectiveFinalsieburl = sieburl;
				log.debug(() -> "URL for login is: " + effectiveFinalsieburl);
				
				// A configured siebelURL replaces the built URL entirely; the built one is then
				// only logged.
				if (siebURL != null)
					sieburl = siebURL;
				
				// Codes are appended to the instance list on each login, so repeated logins add
				// the same codes again. Later code only tests whether a code is in the list.
				List <String> errCodeList =  new ArrayList<String>();
				if(config.getAttribute("ERR_CODE_INVALID_RECORD") == null){
					log.debug(() -> {
						String errMsg = "Attribute 'ERR_CODE_INVALID_RECORD' not defined in configuration. Considering default.";
						return errMsg;});
					// Without ERR_CODE_INVALID_RECORD, five built-in codes are used.
					errCodeInvalidRecordList.add(7668069);
					errCodeInvalidRecordList.add(7667927);
					errCodeInvalidRecordList.add(7668105);
					errCodeInvalidRecordList.add(7667990);
					errCodeInvalidRecordList.add(8716503);
				}
				else if(config.getAttribute("ERR_CODE_INVALID_RECORD") instanceof List<?>){
					// A configured list holds the codes as strings, and each is parsed with
					// Integer.parseInt. A non-numeric entry throws NumberFormatException and ends
					// the login. A configured value that is neither null nor a List adds no codes
					// at all.
					errCodeList = ((List<String>)config.getAttribute("ERR_CODE_INVALID_RECORD")) ;
					Iterator itr = errCodeList.iterator();
					while(itr.hasNext()) {
						String errCode = (String) itr.next();						
						errCodeInvalidRecordList.add(Integer.parseInt(errCode));
					}
				}
				if(!errCodeInvalidRecordList.isEmpty()){
					log.debug(() -> {
						String errMsg = "Siebel Invalid Record error codes: " + errCodeInvalidRecordList.toString();
						return errMsg;});
				}
				
				/* login to initiate connection */
				bSuccess = dbean.login(sieburl, user , passwd, lang);
			} catch(NumberFormatException e){
				// NumberFormatException from the parsing of the error codes above ends here, and
				// it is reported with the port message.
				final NumberFormatException finaleNumberFormatException = e;
				log.error(() -> {
					String errMsg = "SCB Port specified is not correct. Please enter a valid SCB Port ";
					return errMsg;}, finaleNumberFormatException);
				
				throw new ConnectorException("SCB Port specified is not correct. Please enter a valid SCB Port "+e.getMessage(), e);
			} catch (SiebelException e ) {
				// SiebelExceptions, such as a failed login, are logged and wrapped, so callers
				// only ever handle ConnectorException.
				bSuccess = false;
				final SiebelException finaleSiebelException = e;
				log.error(() -> {
					String errMsg ="Cannot connect to Siebel Server. Please check Siebel Settings. ";
					return errMsg;},finaleSiebelException);
			
				throw new ConnectorException("Cannot connect to Siebel Server. Please check Siebel Settings. Error: "+e.getMessage(), e);
			}catch (Exception e ) {
				bSuccess = false;
				final Exception  finaleException  = e;
				log.error(() -> {
					String errMsg ="Error while connecting to Siebel server ";
					return errMsg;},finaleException);
				throw new ConnectorException("Error while connecting to Siebel server "+e.getMessage(), e);
			}
			
			return bSuccess;
	}

    /**
     * This method only tests whether connection to the Siebel server can be established
     * with the parameters specified in the connector configuration. There can be a
     * case when the settings are correct, but still connection may fail due
     * to some other server side issues
     */

	@Override
	public void testConnection() throws ConnectorException{

			// Only proves that siebelLogin succeeds: the session is logged off at once and nothing
			// is queried.
			SiebelDataBean dbean = new SiebelDataBean();
			Boolean bSuccess = false;
					
			try {
				bSuccess = siebelLogin(dbean);
				
				if(bSuccess){
					dbean.logoff();
				}
			}
			catch (Exception e) {
				try {
					// bSuccess is true here only when login returned true and the logoff in the
					// try threw. Logoff is then tried once more; if that also fails, the logoff
					// error is thrown in place of the TestConnection error.
					if(bSuccess){
						dbean.logoff();
					}
				}catch(SiebelException e1){
					final SiebelException  finaleSiebelException  = e1;
					log.error(() -> {
						String errMsg ="Error in logoff ";
						return errMsg;},finaleSiebelException);
					throw new ConnectorException("Error in logoff: "+e1.getMessage(), e1);
				}
				final Exception finaleException = e;
				log.error(() -> {
					String errMsg = "TestConnection failed.";
					return errMsg;},finaleException);
				throw new ConnectorException("TestConnection failed."+e.getMessage(),e);
			}

	}
	/**
     * @return the supported features
     */
	@Override
	public List<Feature> getSupportedFeatures(String objectType){
    	// Every value of Connector.Feature is reported, whatever the object type.
    	return Arrays.asList(Connector.Feature.values());
    }
	@Override
	public List<String> getSupportedObjectTypes(){
		// Adds group to the superclass's list, so that list must accept additions.
		List<String> objectTypes = super.getSupportedObjectTypes();
		objectTypes.add("group");
		return objectTypes;
	}

    /**
     * Readers for account and group aggregation. iterate replaces both at the start of each new
     * aggregation.
     */
    SiebelAggregation siebAccAggr;
    SiebelAggregation siebGrpAggr;
    
    /**
     * Each map holds only the record of the current page, keyed by identity value. getObjectsMap
     * clears it before each read.
     */
    private Map<String, Map<String, Object>> accounts;
    private Map<String, Map<String, Object>> groups ;

    /**
     * For aggregation the connector has to remember how often it was called to get the next object.
     */
    private boolean m_bMoreUsers1;
    /**
     * m_bMoreUsers1 and m_bMoreGroups start true in iterate and turn false once the reader returns
     * no record. After that, getObjectsMap returns its map without reading again.
     */
    private boolean m_bMoreGroups;
    
    
    /**
     * One aggregated record: its identity attribute and its attribute map.
     */
    class AggrObject {
        /**
         * identityAttr holds the value of the identity field, not its name; it becomes the key in
         * accounts or groups.
         */
        String identityAttr;
        Map<String, Object> attMap;
    }
    
    /**
     * Reads the next object of the current object type from Siebel and puts it into the connector's map,
     * which is cleared first.
     */
    private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException {
            
        // Each call moves the reader of the current object type on by one record. With three
        // accounts, the first three calls return one account each and the fourth returns an empty
        // map, which ends the iteration.
        if ("account".equals(objectType)) {
            // Initialize Siebel
            if (!(siebAccAggr.isInitDone())) {
                try {
                    // init runs only on the first call after iterate. If it fails, the reader's
                    // objects are released before the exception is wrapped.
                    siebAccAggr.init();
                } catch (SiebelException e1) {
                    siebAccAggr.release();
                    log.error(() -> {
                        return "Initializing Siebel data bean failed during Aggregation.";
                    }, e1);
                    throw new ConnectorException("Initializing Siebel data bean failed during Aggregation." + e1.getMessage(), e1);
                }
            }


            // The map is cleared first, so it never holds more than the one record read now.
            if (m_bMoreUsers1 == true) {
                accounts.clear();
                try {
                    // Read the next account from Siebel 
                    AggrObject aggObj = (siebAccAggr.getNextRecord());

                    if (aggObj == null) {
                        m_bMoreUsers1 = false;
                    } else {
                        accounts.put( aggObj.identityAttr,aggObj.attMap );
                        log.debug(() -> { return "Account retrieved: "+ aggObj.identityAttr; });
                    }
                    // m_nUserPage counts read calls, including the one that finds no record.
                    m_nUserPage++;
                } catch (SiebelException e) {
                    // A fetch failure releases the reader, which also logs off its session, before
                    // the exception is wrapped.
                    siebAccAggr.release();
                    log.error(() -> {
                        return "Failed to fetch Accounts from Siebel ";
                    }, e);
                    throw new ConnectorException("Failed to fetch Accounts from Siebel " + e.getMessage(), e);
                }

            }
            return accounts;
        } else if ("group".equals(objectType)) {
            // Initialize Siebel
            if (!(siebGrpAggr.isInitDone())) {
                try {
                    siebGrpAggr.init();
                } catch (SiebelException e1) {
                    siebGrpAggr.release();
                    log.error(() -> {
                        return "Initializing Siebel data bean failed during Aggregation. ";
                    }, e1);
                    throw new ConnectorException("Initializing Siebel data bean failed during Aggregation. " + e1.getMessage(), e1);
                }
            }
            // Groups follow the same one-record-per-call pattern, with their own flag, map and
            // counter.
            if (m_bMoreGroups  == true) {
                groups.clear();
                try {
                    // Read the next group from Siebel and store it in a map
                    AggrObject aggObj = (siebGrpAggr.getNextRecord());

                    if (aggObj == null) {
                        m_bMoreGroups = false;
                    } else {
                        groups.put(aggObj.identityAttr,aggObj.attMap);
                        log.debug(() -> { return "Group retrieved: "+ aggObj.identityAttr; });
                    }
                    m_nGroupPage++;
                } catch (SiebelException e) {
                    siebGrpAggr.release();
                    log.error(() -> {
                        return "Failed to fetch Entitlements from Siebel ";
                    }, e);
                    throw new ConnectorException("Failed to fetch Entitlements from Siebel " + e.getMessage(), e);
                }
            }
            return groups;
        } else {
            // Object types other than account and group have no reader.
            throw new ConnectorException("Unhandled object type: " + objectType);
        }
        
    }



    /**
     * MVG object name in a multi value attribute for the current business component
     */
    String mvgBusComp;

    /**
     * Field name in the MVG business component
     */
    String curSrchAttr;

    /**
     *
     * @param nativeIdentifier : String which is the unique identifier value of the record to be fetched from Siebel
     * @param dataBean         : SiebelDataBean used to read the record
     * @return Map : map containing the account fields synced from Siebel
     */
    Map<String, Object> getAccount(String nativeIdentifier, SiebelDataBean dataBean)
    {

        // Reads one account by identity value into a map. Scalar fields come from a single
        // getMultipleFieldValues call. The group attribute and the other multi-valued attributes
        // are collected from their MVG components, and *disabled* is derived from Employment
        // Status.
        SiebelBusObject busObj = null;
        SiebelBusComp busComp = null, busCompPos = null, busCompResp = null;
        SiebelPropertySet oPsDR_Header = null;
        SiebelPropertySet lPS_values = null;
        Map<String, Object> attMap = null;


        try {

            //Retrieving the schema from the EldeVan configuration of target
            Schema objSchema = config.getSchema("account");

            //Getting the attributes from the schema
            List<Attribute> mappedAttrs = objSchema.getAttributes();

            //Getting the group Attribute
            String groupAttr = getGroupAttribute();

            //initializing objects required for setting the attribute list
            busObj = dataBean.getBusObject(config.getString("bo"));
            busComp = busObj.getBusComp(config.getString("bc"));
            // The header property set names the fields to fetch. Each schema attribute is added
            // with an empty value, so activateMultipleFields activates all of them and
            // getMultipleFieldValues fills lPS_values under the same names.
            oPsDR_Header = dataBean.newPropertySet();
            lPS_values = dataBean.newPropertySet();

            //Initializing all attributes in the schema to blank in the header PS
            for (Attribute mappedAttr : mappedAttrs)
            {
                //general attributes from the account schema
                oPsDR_Header.setProperty(mappedAttr.getName(), "");

            }

            //Setting the view mode of the business component
            busComp.setViewMode(3);

            //specifying the search specification and executing the query
            busComp.setSearchSpec(schema.getIdentityAttribute(),nativeIdentifier);
            // The fields are activated before executeQuery so the query returns them.
            busComp.activateMultipleFields(oPsDR_Header);
            busComp.executeQuery(true);



            //Reading the field values of the matching record from Siebel
            if(busComp.firstRecord())
            {
                String idName = schema.getIdentityAttribute();
                attMap = new HashMap<>();

                // One call copies every activated field of the first matching record into
                // lPS_values.
                busComp.getMultipleFieldValues(oPsDR_Header, lPS_values);

                //Clearing the attributeList for mapping the attributes from Siebel
                attMap.clear();

                //Iterating through the list of attributes to map values from Siebel to the attribute list
                for (Iterator<Attribute> mappedAttrIterator = mappedAttrs.iterator(); mappedAttrIterator.hasNext();)
                {
                    Attribute mappedAttr = mappedAttrIterator.next();
                    // Each schema attribute is handled in one of three ways. The group attribute
                    // (Position unless groupATTR says otherwise) and the other multi-valued
                    // attributes become lists of MVG values; all others are taken from lPS_values.
                    idName = mappedAttr.getName();

                    //When the attribute to be synced is the group attribute, special handling
                    //is required to deal with multivalued attributes. For single/simple attributes, this check need not
                    // be done because for single value attributes, the value is directly present in the lPS_values
                    // which we retrieve using the getMultipleFieldsValues
                    if(idName.equalsIgnoreCase(groupAttr))
                    {
                        //getting business Instance details for Positions
                        getMVGBusinessObjectDetails(groupAttr);

                        //As an Employee can be assigned multiple Positions, getting the values for all of them
                        List<String> posList = new ArrayList<>();

                        // The values are the curSrchAttr field of each MVG record, for example the
                        // Id of each Position with the built-in details. A null field value is
                        // added as an empty string.
                        try
                        {
                            //Getting the Multi Value Group for the Position business component
                            busCompPos = busComp.getMVGBusComp(mvgBusComp);

                            //Setting to the first record in the positions bus component
                            busCompPos.firstRecord();

                            do
                            {

                                try
                                {
                                    String namePos = "";

                                    log.debug(() -> "Search key: " + curSrchAttr);

                                    if(busCompPos.getFieldValue(curSrchAttr) != null)
                                    {
                                        namePos = busCompPos.getFieldValue(curSrchAttr).toString().trim();
                                    }

                                    posList.add(namePos);

                                }
                                catch (SiebelException e)
                                {
                                    if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                                    {
                                        log.warn(() -> "Record not found or unknown attribute '" + curSrchAttr + "'. Error code: " + e.getErrorCode());
                                        // A listed error code on one MVG record ends the walk over
                                        // the records and keeps the values collected so far.
                                        break;
                                    }
                                    log.error(() -> "Failed to retrieve value of the attribute '" + curSrchAttr + "'. Error code " + e.getErrorCode() + " , Error: " + e.getMessage(), e);

                                    throw e;
                                }

                            }while (busCompPos.nextRecord());
                        }
                        catch (SiebelException e)
                        {
                            if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                            {
                                log.warn(() -> "Record not found or unknown attribute '" + groupAttr + "'. Error code: " + e.getErrorCode());
                                break;
                            }

                            log.error(() -> "Error occurred for the attribute: " + groupAttr + " Error code : " + e.getErrorCode() + " , Error: " + e.getMessage(), e);

                            throw e;
                        }

                        //Adding the attribute to the attributeMap
                        attMap.put(mappedAttr.getName(), posList);

                        //Moving to the next attribute in the mapped attributes list
                        continue;

                    }
                    else if(this.isMultiAttribute(idName)) {
                        //When the attribute to be synced is a multivalued complex field, special handling is required
                        //getting business Instance details for the attribute
                        getMVGBusinessObjectDetails(idName);

                        //Collecting all values of the multi valued attribute
                        List<String> respList = new ArrayList<>();

                        try
                        {
                            //Getting the Multi Value Group for the attribute
                            if (busCompResp != null) { busCompResp.release(); busCompResp = null; }
                            // Any MVG component left from an earlier multi-valued attribute is
                            // released first, so only one is held at a time; the finally block
                            // releases the last one.
                            busCompResp = busComp.getMVGBusComp(mvgBusComp);


                            //Setting to the first record in the MVG bus component
                            busCompResp.firstRecord();

                        }
                        catch (SiebelException e)
                        {
                            String finalidName = idName;

                            if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                            {
                                log.warn(() -> "Record not found or unknown attribute '" + finalidName + "'. Error code: " + e.getErrorCode());
                            }
                            else
                            {
                                log.error(() -> "Error occurred while calling getMVGBusComp() for the attribute: " + finalidName+ " . " +
                                        " Error code: " + e.getErrorCode() + " , Error: " + e.getMessage(), e);

                                throw e;
                            }
                        }

                        // Each MVG record contributes its curSrchAttr value, trimmed. A listed
                        // error code ends the walk with the values collected so far, and any other
                        // code ends the whole read.
                        do
                        {

                            try
                            {
                                String nameResp;


                                nameResp = busCompResp.getFieldValue(curSrchAttr).toString().trim();

                                respList.add(nameResp);

                            }
                            catch (SiebelException e)
                            {
                                if(errCodeInvalidRecordList.contains(e.getErrorCode()))
                                {
                                    log.warn(() -> "Record not found or unknown attribute '" + curSrchAttr + "'. Error code: " + e.getErrorCode());
                                    break;
                                }
                                else
                                {

                                    log.error(() -> "Failed to retrieve value of the attribute '" + curSrchAttr + "'. Error code " + e.getErrorCode(), e);
                                    throw e;
                                }
                            }

                        }while (busCompResp.nextRecord());

                        //For responsibilities we store them in a list and pass it to the attributes map
                        attMap.put(mappedAttr.getName(), respList);
                    }
                    else
                    {

                        //For general single/simple values taking it from the property set to the attribute map
                        String idValue = lPS_values.getProperty(idName);

                        // Empty values are left out of the map. No Match Row Id, compared ignoring
                        // case, is dropped as well.
                        if (idValue != null && !"".equals(idValue))
                        {
                            //This code is to handle the no match row id which comes from the GET multiple field values sometimes
                            if(!idValue.equalsIgnoreCase("No Match Row Id"))
                            {
                                attMap.put(idName, idValue);
                            }
                        }
                    }

                }

                // Account status: the account is enabled when its Employment Status is Active
                // or is contained in the configured activeStatusList.

                Boolean disabled = true;

                // Example: with activeStatusList [Active, On Leave], the Employment Status On
                // Leave gives *disabled* false and Terminated gives true. Without a list, only the
                // exact value Active marks the account as enabled.
                if ((config.getAttribute("activeStatusList") != null) && (config.getAttribute("activeStatusList") instanceof List))
                {
                    @SuppressWarnings("unchecked")
                    List<String> activeEmploymentStatusList = (ArrayList<String>) config.getAttribute("activeStatusList");

                    if (activeEmploymentStatusList.contains(lPS_values.getProperty("Employment Status")) || lPS_values.getProperty("Employment Status").equals("Active"))
                    {
                        disabled = false;
                    }
                }
                else {
                    if (lPS_values.getProperty("Employment Status").equals("Active"))
                    {
                        disabled = false;
                    }

                }

                attMap.put("*disabled*", disabled);


            }
            else
            {
                // No matching record yields ObjectNotFoundException, which its own catch below
                // rethrows unwrapped.
                throw new ObjectNotFoundException();
            }

        }
        catch(NullPointerException ni)
        {
            // NullPointerExceptions are logged and wrapped just like every other failure except
            // ObjectNotFoundException.
            log.error(() -> "Get account failed ", ni);

            throw new ConnectorException("Get account failed with message : " + ni.getMessage(), ni);
        }
        catch(SiebelException si)
        {
            log.error(() -> "Get account failed ", si);

            throw new ConnectorException("Get account failed with message : " + si.getMessage(), si);
        }
        catch(ObjectNotFoundException obj_no)
        {
            throw obj_no;
        }
        catch(Exception e)
        {
            log.error(() -> "Get account failed ", e);

            throw new ConnectorException("Get account failed with message : " + e.getMessage(), e);
        }
        finally
        {
            //Releasing all objects
            if (busObj != null) busObj.release();
            // The business component and both MVG components are released as well, whichever path
            // was taken.
            if (busComp != null) busComp.release();
            if (busCompPos != null) busCompPos.release();
            if (busCompResp != null) busCompResp.release();

        }

        return attMap;
    }

	/**
	 * Counters of read calls per object type. iterate resets them to 1 and getObjectsMap increases
	 * them.
	 */
	private int m_nUserPage = 1;
	private int m_nGroupPage = 1;
	/**
	 * Iterator over the current page. iterate sets it, and PagingIterator.hasNext replaces it with
	 * each next page.
	 */
	private Iterator<Map<String, Object>> it;

	/**
	 * Reads a group from Siebel by its identifier.
	 *
	 * @param nativeIdentifier - value searched for in the group search field
	 * @param dataBean - open connection object
	 * @return map containing group attributes
	 * @throws ObjectNotFoundException if no record matches
	 */
	Map<String, Object> getGroup(String nativeIdentifier, SiebelDataBean dataBean)
	{
		// Reads one group by its curSrchAttr value, in the component resolved for the group
		// attribute; with the built-in Position details that value is the Position Id.
		SiebelBusObject oGroupBusObj = null;
		SiebelBusComp oGroupBusComp = null;
		SiebelPropertySet oPsDR_Header = null;
		SiebelPropertySet lPS_values = null;
		Map<String, Object> account = null;
		String searchAttr = null;

		try
		{
			config.getSchema("account");
			searchAttr = getGroupAttribute();

			Schema groupSchema = config.getSchema("group");
			List<Schema.Attribute> lookupList = groupSchema.getAttributes();

			// This must run before the business object lookup, because it sets curBusObj,
			// curBusComp and curSrchAttr.
			getMVGBusinessObjectDetails(searchAttr);
			oGroupBusObj = dataBean.getBusObject(curBusObj);
			oGroupBusComp = oGroupBusObj.getBusComp(curBusComp);
			oGroupBusComp.setViewMode(3);
			// The search uses curSrchAttr, not the group schema's identity attribute, so
			// nativeIdentifier must have the form of that field, for example a Position Id.
			oGroupBusComp.setSearchSpec(curSrchAttr, nativeIdentifier);
			oPsDR_Header = dataBean.newPropertySet();
			lPS_values = dataBean.newPropertySet();

			//Populating the lookup fields as they will be returned in the result set
			String value = null;
			for(Schema.Attribute attribute : lookupList) {

				value= attribute.getName();
				oPsDR_Header.setProperty(value,"");
			}

			oGroupBusComp.activateMultipleFields(oPsDR_Header);
			oGroupBusComp.executeQuery(true);

			if(oGroupBusComp.firstRecord())
			{
				groupSchema.getIdentityAttribute();

				account = new HashMap<String, Object>();
				oGroupBusComp.getMultipleFieldValues(oPsDR_Header, lPS_values);
				account.clear();

				//fetching the attribute names of Lookup fields
				for(Schema.Attribute lookupAttribute : lookupList)
				{
					final String attributeName = lookupAttribute.getName();

					// Each value is trimmed and left out when empty, so the map holds only fields
					// that have a value in Siebel.
					final String attributeValue = lPS_values.getProperty(attributeName).toString().trim();
					String userAttributeName = attributeName;

					if(attributeValue!= null && !"".equals(attributeValue))
					{

						account.put(userAttributeName, attributeValue);

					}
				}
			} // end if

			else
			{
				//throwing the exception if the object is not found
				throw new ObjectNotFoundException();
			}
		}

		catch(NullPointerException Ex)
		{
			log.error(() -> "Get AccountGroup failed with message ",Ex);
			throw new ConnectorException("Get AccountGroup failed with message : " + Ex.getMessage(), Ex);
		}
		catch(SiebelException Ex)
		{
			log.error(() -> "Get AccountGroup failed ",Ex);
			throw new ConnectorException("Get AccountGroup failed with message : " + Ex.getMessage(), Ex);
		}
		catch(ObjectNotFoundException Ex)
		{
			throw Ex;
		}
		catch(Exception Ex)
		{
			log.error(() -> "Get AccountGroup failed",Ex);
			throw new ConnectorException("Get AccountGroup failed with message : " + Ex.getMessage(), Ex);
		}
		finally
		{
			// doing a cleanup
			if (oGroupBusObj != null) {
				// Only the business object and component are opened here, so only they need
				// releasing.
				oGroupBusObj.release();
			}
			if (oGroupBusComp != null) {
				oGroupBusComp.release();
			}
		}

		return account;
	}

	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException, IllegalArgumentException
	{
		// Public single-object read. It opens a session, reads an account or a group and logs off;
		// a null result from the readers becomes ObjectNotFoundException.
		Map<String, Object> curAccount = null;
		SiebelDataBean dataBean = new SiebelDataBean();
		boolean isConnected = false;
		try
		{
			isConnected = siebelLogin(dataBean);
			// A login that returns false gives null instead of an exception.
			if(!isConnected)
			{
				return null;
			}

			// A group read needs a non-empty identifier. For a null or empty one, and for other
			// object types, curAccount stays null and the method ends with ObjectNotFoundException
			// after logoff.
			if("account".equals(objectType))
			{
				curAccount = getAccount(nativeIdentifier, dataBean);
			}
			else if("group".equals(objectType) && nativeIdentifier != null && nativeIdentifier.length() != 0)
			{
				curAccount = getGroup(nativeIdentifier, dataBean);
			}

			// Cleared before logoff so that a failing logoff is not tried a second time in the
			// catch below.
			isConnected = false;
			dataBean.logoff();
		}
		catch(SiebelException Ex)
		{
			if(isConnected)
			{
				try 
				{
					dataBean.logoff();
				}
				catch (SiebelException e) 
				{
					log.warn(() -> "Failed to logOff dataBean object. Error: "  + e.getErrorMessage());
				}
			}
			log.error(() -> "Failed to read the " + objectType + " '" + nativeIdentifier + ".", Ex);
			throw new ConnectorException("Failed to read the " + objectType + " '" + nativeIdentifier + " " + Ex.getMessage(), Ex);
		}
		catch(ObjectNotFoundException Ex)
		{
			// ObjectNotFoundException from getAccount or getGroup is rethrown unwrapped.
			throw Ex;
		}
		catch(Exception Ex)
		{
			log.error(() -> "Failed to read the " + objectType + " '" + nativeIdentifier + ".", Ex);
			throw new ConnectorException("Failed to read the " + objectType + " '" + nativeIdentifier + " " + Ex.getMessage(), Ex);
		}

		if(null == curAccount)
		{
			throw new ObjectNotFoundException();
		}

		return curAccount;
	}

	/**
	 * Looks a record up in the aggregation page. getObjectsMap moves the reader on by one record
	 * before the lookup, so only the identifier of that record can be found. checkedOut true
	 * returns the map itself; false returns a copy.
	 */
	private Map<String, Object> read(String nativeIdentitifier, boolean checkedOut) throws ConnectorException, IllegalArgumentException
	{
		
		if (nativeIdentitifier == null)
			throw new IllegalArgumentException("nativeIdentitifier is required");
		
		Map<String, Object> account = getObjectsMap().get(nativeIdentitifier);
		return checkedOut ? account : copy(account);
	}

	/**
	 * Copies a map before returning it, we dont want calling code getting
	 * the same reference as our map
	 *
	 * @param object map to copy, may be null
	 * @return a new map with the same entries, or null
	 */
	private Map<String, Object> copy(Map<String, Object> object) {
		// A shallow copy: lists held as values are still shared with the original map.
		return object != null ? new HashMap<String,Object>(object) : null;
	}

	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
		// Starts a new aggregation. Page counters, readers, maps and flags are all reset, and then
		// the first record is fetched.
		m_nUserPage = 1;
		m_nGroupPage = 1;
		// A fresh reader and map for each object type; the records are read from the first on.
		siebAccAggr = new SiebelAggregation("account");
		siebGrpAggr = new SiebelAggregation("group");
		accounts = new HashMap<String, Map<String, Object>>();
		groups = new HashMap<String, Map<String, Object>>();
		m_bMoreUsers1 = true;
		m_bMoreGroups = true;
		
		// The map values are copied into a new list, so removing through the iterator does not
		// change the accounts or groups map.
		it = new ArrayList<Map<String,Object>>(getObjectsMap().values()).iterator();
		return new PagingIterator(it);
	}
	
	/**
	 * Walks the current page and loads the next one once it is exhausted.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		
		private Iterator<Map<String, Object>> itc;
		/**
		 * The element returned last by next.
		 */
		Map<String, Object> obj;

		public PagingIterator(Iterator<Map<String, Object>> iterator) 
		{
			this.itc = it;
		}

		@Override
		public boolean hasNext() {

			// When the current page is used up, the next page is fetched and its first test
			// decides the answer. Each page holds at most one record, so every hasNext call after
			// a consumed record reads from Siebel. A false answer comes from an empty page, which
			// getObjectsMap keeps returning once the reader is exhausted.
			if(!it.hasNext()) {

				it= IterateNextPage(null);
				boolean hasNext=it.hasNext();
				return hasNext;
			}

			return it.hasNext();
		}

		@Override
		public Map<String, Object> next() {
			// Each returned element is also removed from the page's list copy, so the page is
			// empty again once its record has been consumed.
			obj = it.next();
			if (obj != null) {
				remove();
			}
			return obj;
		}
			
		@Override
		public void remove() 
		{
			it.remove();
		}
	}

    /**
     * Deletes each value of the item from the account's MVG component found through mvgBusComp.
     * A single value is matched through curSrchAttr. Listed error codes are only logged, and other
     * Siebel errors end the method.
     */
    @SuppressWarnings("unchecked")
    public void removeMultivalAttrfromAccount(SiebelBusComp busComp, Item item,
			String nativeIdentifier) throws SiebelException, Exception {
    	// method execution is traced through the connector tracing aspect
    	JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this, new Object[] {busComp, item, nativeIdentifier});
    	// Everything in the method runs inside this try, so any Throwable is reported to the
    	// tracing aspect with traceMethodThrow and then rethrown unchanged.
    	try {
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	String name = item.getName();
	    Object value = item.getValue();  
	    SiebelBusComp busCompRemAtt = null;


	    try
	    {
		      // This resolves mvgBusComp and curSrchAttr for the item's attribute before the MVG
		      // component is fetched.
		      getMVGBusinessObjectDetails(name);
		      busCompRemAtt = busComp.getMVGBusComp(this.mvgBusComp);
		      ArrayList mulValList = new ArrayList();
		     // An ArrayList value removes each of its elements, and a String value removes one
		     // value. Any other value type, or null, removes nothing.
		     if (value != null && value instanceof ArrayList)
		    	 mulValList.addAll((ArrayList)value);
		     else if (value != null && value instanceof String)
		    	 mulValList.add(value.toString());

		      for (Iterator mulValIter = mulValList.iterator(); mulValIter.hasNext(); )
		      {
		        // Each value needs its own query: clearToQuery resets the search, the spec is set
		        // to the value, and the query runs again.
		        busCompRemAtt.clearToQuery();
		        busCompRemAtt.setViewMode(3);
		        busCompRemAtt.setSearchSpec(this.curSrchAttr, 
		        		(String)mulValIter.next());
		        busCompRemAtt.executeQuery2(true, false);
		        // The loop body runs once when firstRecord finds a match and not at all otherwise.
		        // So only the first matching record is deleted, and a value with no MVG record is
		        // passed over without a message.
		        for (boolean record = busCompRemAtt.firstRecord(); record; record = false)
		        {
		          try
		          {
		            busCompRemAtt.deleteRecord();
		          }
		          catch (SiebelException remEx)
		          {
		        	  // A listed error code logs two warnings, the second naming the value as a
		        	  // primary that cannot be removed. The remaining values are still processed.
		        	  if (errCodeInvalidRecordList.contains(remEx.getErrorCode())){
		  	            //RecordNotFound or RecordUnknownAttribute
		  	        	log.warn(()->{
		  	        		// Each log message supplier is traced as its own join point, so
		  	        		// building the message also reports entry, exit or throw to the
		  	        		// aspect.
		  	        		JoinPoint logPoint = Factory.makeJP(ajc$tjp_93, this, this, remEx);
		  	        		try {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		  	        			String message = new StringBuilder("Record not found or unknown attribute '").append(this.curSrchAttr).append("'. Error code: ").append(remEx.getErrorCode()).toString();
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		  	        			return message;
		  	        		} catch (Throwable t) {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		  	        			throw t;
		  	        		}
		  	        	});
		    			log.warn(()->{
		    				JoinPoint logPoint = Factory.makeJP(ajc$tjp_94, null, null, new Object[] {name, value, nativeIdentifier});
		    				try {
		    					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    					String message = new StringBuilder("Can not remove Primary ").append(name).append(" ").append(value.toString()).append(" from user account: ").append(nativeIdentifier).toString();
		    					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    					return message;
		    				} catch (Throwable t) {
		    					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    					throw t;
		    				}
		    			});
		  	          }
		  	          else{
		  	        	log.error(()->{
		  	        		JoinPoint logPoint = Factory.makeJP(ajc$tjp_95, null, null, remEx);
		  	        		try {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		  	        			String message = new StringBuilder("Error occurred while deleting record. Error code: ").append(remEx.getErrorCode()).append(" , Error: ").append(remEx.getMessage()).toString();
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		  	        			return message;
		  	        		} catch (Throwable t) {
		  	        			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		  	        			throw t;
		  	        		}
		  	        	},remEx);
		  	            // Any other code ends the whole removal with the original exception.
		  	            throw remEx;
		  	         }
		          }
		        }

		      }

		    }
		    catch (SiebelException remEx)
		    {
		    	// The outer handlers only log and rethrow, so the caller receives the original
		    	// exception.
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_96, null, null, name, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Error while removing ").append(name).append("from User Account").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},remEx);
		    	throw remEx;
		    }
		    catch (Exception ex)
		    {
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_97, null, null, name, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Error while removing ").append(name).append("from User Account").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},ex);
		    	throw ex;
		    }
		    finally
		    {
		      // The MVG component is released on every path, while the caller's busComp stays open
		      // for its writeRecord.
		      if (busCompRemAtt != null) {
		        busCompRemAtt.release();
		      }
		    }
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		throw e;
    	}
	}
	@SuppressWarnings("unchecked")
    public void addMultivalAttrToAccount(SiebelBusComp busComp, Item item)
			throws SiebelException, Exception {
 // Adds each value of the item to the account's MVG for the item's attribute. Records found
 // through the association component are associated; values not found there are set directly on
 // the MVG field. Calls are reported to the tracing aspect, as in removeMultivalAttrfromAccount.
 JoinPoint point = Factory.makeJP(ajc$tjp_26, this, this, busComp, item);
 try {
 ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
 String name = item.getName();
    SiebelBusComp busCompMulti = null;
    SiebelBusComp busCompAddMulti = null;
    Object value = item.getValue();
    ArrayList mulvalList = new ArrayList();
    
       // This call is outside the inner try, so a lookup failure skips the finally below and goes
       // straight to the tracing catch, before any component is held.
       getMVGBusinessObjectDetails(name);

    try
    {
    	
        busCompMulti = busComp.getMVGBusComp(this.mvgBusComp);
        // The association component holds the records that can be linked to the MVG, and it is
        // searched for each value.
        busCompAddMulti = busCompMulti.getAssocBusComp();
    	if (value != null && value instanceof ArrayList)
    		mulvalList.addAll((ArrayList)value);
    	else if (value != null && value instanceof String)
    		mulvalList.add(value.toString());

      for (Iterator mulValIter = mulvalList.iterator(); mulValIter.hasNext(); ){
  
    	  // Values are trimmed before the search, so ' Sales ' matches Sales. An element that is
    	  // not a String fails the cast.
    	  String respToAdd = ((String)mulValIter.next()).toString().trim();

        busCompAddMulti.clearToQuery();
        busCompAddMulti.setViewMode(3);
        busCompAddMulti.setSearchSpec(this.curSrchAttr, 
        		respToAdd);
        busCompAddMulti.executeQuery(true);
        
        // an associated or skipped value is not set on the MVG field
        if (busCompAddMulti.firstRecord())
        {
          try
          {
        	  // associate links the found record to the MVG, and the continue skips the
        	  // setFieldValue below.
        	  busCompAddMulti.associate(true);
        	  continue;
          }
          catch (SiebelException assoEx)
          {
        	  // A listed error code only logs a warning and moves on to the next value.
        	  if (errCodeInvalidRecordList.contains(assoEx.getErrorCode())){
        		  //RecordNotFound or RecordUnknownAttribute
        		  log.warn(()->{
        			  JoinPoint logPoint = Factory.makeJP(ajc$tjp_98, this, this, assoEx);
        			  try {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				  String message = new StringBuilder("Record not found or unknown attribute '").append(this.curSrchAttr).append("'. Error code: ").append(assoEx.getErrorCode()).toString();
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				  return message;
        			  } catch (Throwable t) {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				  throw t;
        			  }
        		  },assoEx);
        		  continue;
        	  }
        	  else if (errCodeInvalidRecordList.contains(assoEx.getErrorCode())){
        		log.error(()->{
        			JoinPoint logPoint = Factory.makeJP(ajc$tjp_99, null, null, respToAdd, assoEx);
        			try {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				String message = new StringBuilder("No Record or Unknown attribute ID: ").append(respToAdd).append(". Error code: ").append(assoEx.getErrorCode()).toString();
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				return message;
        			} catch (Throwable t) {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				throw t;
        			}
        		},assoEx);    		  
        		log.error(()->{
        			JoinPoint logPoint = Factory.makeJP(ajc$tjp_100, null, null);
        			try {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				String message = "Please verify if you have provided valid value in one of the List fileds";
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				return message;
        			} catch (Throwable t) {
        				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				throw t;
        			}
        		});
        		throw new ConnectorException("Siebel Exception: Please verify if you have provided valid value in one of the List fileds" + assoEx.getMessage(),assoEx);
        	  }
        	  else
        	  { 
        		  // Any other code is logged and rethrown, which ends the method after the values
        		  // already added before it.
        		  log.error(()->{
        			  JoinPoint logPoint = Factory.makeJP(ajc$tjp_101, null, null, assoEx);
        			  try {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
        				  String message = new StringBuilder("Error occurred. ").append(assoEx.getErrorCode()).toString();
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
        				  return message;
        			  } catch (Throwable t) {
        				  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
        				  throw t;
        			  }
        		  },assoEx);
        		  throw assoEx;
        	  }            
          }
        }

        // Reached only when the association search found nothing. The value is then written to the
        // curSrchAttr field of the MVG component.
        busCompMulti.setFieldValue(this.curSrchAttr, 
        		respToAdd);
      }

    }
    catch (SiebelException respEx)
    {
      throw respEx;
    }
    catch (Exception ex)
    {
      throw ex;
    }
    finally
    {
      // The association component is released before the MVG component it was taken from.
      if (busCompAddMulti != null) {
        busCompAddMulti.release();
      }
      if (busCompMulti != null) {
        busCompMulti.release();
      }
    }
    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
 } catch (Throwable e) {
	 ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
	 throw e;
 }
	}
	  public Boolean isPrimaryGroupInRemove(SiebelDataBean dataBean,String nativeIdentifier, 
			  List<Item> items,Result result) throws SiebelException, Exception{
		  // Checks whether the update would remove the account's primary position. It reads
		  // Primary Position Id, then looks for a Remove item on the group attribute whose values
		  // contain that Id. If one does, it fails the result and returns true, so update stops.
		  JoinPoint point = Factory.makeJP(ajc$tjp_27, this, this, new Object[] {dataBean, nativeIdentifier, items, result});
		  try {
		    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
		    boolean primaryRemoved = false;
		    SiebelBusObject busObjPG = null;
	        SiebelBusComp busCompPG = null;
			try{
				busObjPG = dataBean.getBusObject(config.getString("bo"));
				busCompPG = busObjPG.getBusComp(config.getString("bc"));
				
				String idAttr = schema.getIdentityAttribute();
				String groupAttr = getGroupAttribute();
				String primgrp = null;
				// Primary Position Id and the identity field are activated before the query, so
				// the record read below includes them.
				busCompPG.activateField("Primary Position Id");
				busCompPG.activateField(idAttr);
				busCompPG.setViewMode(3);
				busCompPG.setSearchSpec(idAttr, nativeIdentifier);
				busCompPG.executeQuery(true);
				if (busCompPG.firstRecord()) {
					try{
						primgrp = busCompPG.getFieldValue("Primary Position Id");
					}catch(SiebelException ex){		
						// A listed error code leaves primgrp null, which means no primary is
						// protected.
						if (errCodeInvalidRecordList.contains(ex.getErrorCode())){
							log.warn(()->{
								JoinPoint logPoint = Factory.makeJP(ajc$tjp_102, this, this, ex);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
									String message = new StringBuilder("Failed to retrieve value of the attribute 'Primary Position Id'. Error code ").append(ex.getErrorCode()).append(" , Error: ").append(ex.getMessage()).toString();
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
									return message;
								} catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
									throw t;
								}
							});
						}else{
							log.error(()->{
								JoinPoint logPoint = Factory.makeJP(ajc$tjp_103, this, this, ex);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
									String message = new StringBuilder("Failed to retrieve value of the attribute 'Primary Position Id'. Error code ").append(ex.getErrorCode()).toString();
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
									return message;
								} catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
									throw t;
								}
							},ex);
							throw ex;
						}
					}
					// "No Match Row Id" means the user has no primary position
					if(primgrp != null && primgrp.equalsIgnoreCase("No Match Row Id")){
						primgrp=null;
					}

				}
				// The Siebel objects are released before the items are scanned, because the scan
				// needs no Siebel access.
				if(busCompPG != null)busCompPG.release();
				if(busObjPG != null)busObjPG.release();
				
				if(primgrp!=null){
				for (Item pitem : items){
					// The operation is compared by name, ignoring case, and the attribute name
					// exactly. With groupATTR unset, this is an item named Position with the
					// operation Remove.
					if (pitem.getOperation().toString().equalsIgnoreCase("Remove") && pitem.getName().equals(groupAttr)) {
						Object value = pitem.getValue();
						 ArrayList mulValList = new ArrayList();
				    	 if (value != null && value instanceof ArrayList)
				    		 mulValList.addAll((ArrayList)value);
				    	 else if (value != null && value instanceof String)
				    		 mulValList.add(value.toString());
					// Example: primary P1 and Remove values [P2, P1] fail the result with the
					// cannot-remove message plus Aborting task operation, and the method returns
					// true; values [P2] leave the result untouched.
					if (mulValList.contains(primgrp)){
				    	 result.fail(new StringBuilder("Can not remove primary ").append(groupAttr).append(" ").append(primgrp).append(" from User Account ").append(nativeIdentifier).toString());
				    	 result.add("Aborting task operation");
						 primaryRemoved = true;		    	 
                  		break;
					  }
					}
				}
				}
			}catch(SiebelException ex)
			{
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_104, null, null, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Failed to remove primary group attribute from user ").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},ex);
		    	throw ex;
			}catch(Exception ex)
			{
		    	log.error(()->{
		    		JoinPoint logPoint = Factory.makeJP(ajc$tjp_105, null, null, nativeIdentifier);
		    		try {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logPoint);
		    			String message = new StringBuilder("Failed to remove primary group attribute from user ").append(nativeIdentifier).toString();
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logPoint, message);
		    			return message;
		    		} catch (Throwable t) {
		    			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logPoint, t);
		    			throw t;
		    		}
		    	},ex);
		    	throw ex;		    	
			}
			finally
			{
		      if (busCompPG != null) {
		        busCompPG.release();
		      }
		      if (busObjPG != null) {
		    	  busObjPG.release();
		      }

			}
			// The boolean is boxed before exit, so the same object is reported to the aspect and
			// returned.
			Boolean removed = primaryRemoved;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, removed);
			return removed;
		  } catch (Throwable e) {
			  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			  throw e;
		  }
	    }
	/**
	 * Static join point descriptions, one for each traced method or log message supplier.
	 * ajc$preClinit fills them in the static initializer.
	 */
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;	
	 private static JoinPoint.StaticPart ajc$tjp_93;
	 private static JoinPoint.StaticPart ajc$tjp_94;
	 private static JoinPoint.StaticPart ajc$tjp_95;
	 private static JoinPoint.StaticPart ajc$tjp_96;
	 private static JoinPoint.StaticPart ajc$tjp_97;
	 private static JoinPoint.StaticPart ajc$tjp_98;
	 private static JoinPoint.StaticPart ajc$tjp_99;
	 private static JoinPoint.StaticPart ajc$tjp_100;
	 private static JoinPoint.StaticPart ajc$tjp_101;
	 private static JoinPoint.StaticPart ajc$tjp_102;
	 private static JoinPoint.StaticPart ajc$tjp_103;
	 private static JoinPoint.StaticPart ajc$tjp_104;
	 private static JoinPoint.StaticPart ajc$tjp_105;

	@Override
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {

		// Applies item changes to an account or a group in one session. Account changes are first
		// checked by isPrimaryGroupInRemove, and each account item gets its own query and its own
		// writeRecord.
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		SiebelPropertySet properties = null;
		Result result = new Result(Result.Status.Committed);

		Boolean isDataBeanLoggedIn = false;

		try {
			isDataBeanLoggedIn = siebelLogin(dataBean);
			// A login that returns false gives the Committed result without any change.
			if (!isDataBeanLoggedIn)
				return result;

			if ("account".equals(objectType)) {

				try {
					// A protected primary removal returns the result, already failed by
					// isPrimaryGroupInRemove, before any item is written.
					if (isPrimaryGroupInRemove(dataBean, nativeIdentifier,
							items, result))
						return result;
					if (items != null) {
						for (Item item : items) {
							String attrName = item.getName();
							Object value = item.getValue();
							String siebelAttr = this.schema
									.getIdentityAttribute();

							// A fresh business object and component are fetched, queried and
							// released for every item, so each item is one writeRecord. Three
							// items mean three queries and three writes.
							busObj = dataBean.getBusObject(this.config
									.getString("bo"));
							busComp = busObj.getBusComp(this.config
									.getString("bc"));
							busComp.activateField(attrName);
							busComp.setViewMode(3);
							busComp.setSearchSpec(siebelAttr, nativeIdentifier);

							busComp.executeQuery(true);
							Item.Operation op = item.getOperation();

							if (busComp.firstRecord()) {
								switch (op) {
								// Set writes the trimmed value, or an empty string for a null or
								// empty value, which clears the field.
								case Set:
									if (value != null
											&& !value.toString()
													.equalsIgnoreCase("")) {

										busComp.activateField(attrName);
										busComp.setFieldValue(attrName, value
												.toString().trim());
									} else {
										busComp.activateField(attrName);
										busComp.setFieldValue(attrName, "");
									}
									break;
								case Add:
									// Add associates the values of multi-valued attributes; for
									// any other attribute it behaves like Set.
									if (isMultiAttribute(attrName)) {
										addMultivalAttrToAccount(busComp, item);
										break;
									} else {
										if (value != null
												&& !value.toString()
														.equalsIgnoreCase("")) {
											busComp.activateField(attrName);
											busComp.setFieldValue(attrName,
													value.toString().trim());
										} else {
											busComp.activateField(attrName);
											busComp.setFieldValue(attrName, "");
										}
										break;
									}

								case Remove:
									// Remove acts only on multi-valued attributes. For any other
									// attribute the record is written back unchanged.
									if (isMultiAttribute(attrName))
										removeMultivalAttrfromAccount(busComp,
												item, nativeIdentifier);
									break;
								default:
									throw new IllegalArgumentException(
											"Unknown operation: " + op);
								}

								busComp.writeRecord();

								if (busComp != null)
									busComp.release();
								if (busObj != null)
									busObj.release();
							} else {
								final String siebelFinalAttr = siebelAttr;
								log.error(() -> "User Account record Not found for search attribute "
										+ siebelFinalAttr
										+ " with value "
										+ nativeIdentifier);
								// No matching account ends the whole update with
								// ObjectNotFoundException. Items handled before it have already
								// been written.
								throw new ObjectNotFoundException();
							}
						}
					}
				} catch (SiebelException busEx) {
					// Failures release this item's objects before the exception reaches the outer
					// handlers.
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
					throw busEx;
				} catch (Exception Ex) {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
					throw Ex;
				}

			} else if ("group".equals(objectType)) {
				this.config.getSchema("account");
				try {
					String grpAttribute = getGroupAttribute();
					// Groups are updated in the component resolved for the group attribute, and
					// the record is looked up by the schema's identity attribute.
					getMVGBusinessObjectDetails(grpAttribute);

					busObj = dataBean.getBusObject(this.curBusObj);
					busComp = busObj.getBusComp(this.curBusComp);

					if (items != null) {
						for (Item item : items) {

							item.getName();
							Object value = item.getValue();

							// Items with a null value are passed over when choosing what to do.
							if (value == null)
								continue;

							Item.Operation op = item.getOperation();

							switch (op) {
							// Each Set item writes the values of all items in one
							// setMultipleFieldValues call, with null or empty values written as
							// empty strings. Two Set items therefore write the same full set
							// twice.
							case Set: {
								final String siebelFinalAttr = this.schema
										.getIdentityAttribute();
								properties = dataBean.newPropertySet();
								busComp.setViewMode(3);
								busComp.setSearchSpec(siebelFinalAttr,
										nativeIdentifier);
								busComp.executeQuery(true);

								if (busComp.firstRecord()) {

									// all items are written to the record in one go
									for (Item item2 : items) {
										if (item2.getValue() != null
												&& item2.getValue().toString()
														.length() != 0) {
											properties.setProperty(
													item2.getName(), item2
															.getValue()
															.toString().trim());
										} else {
											properties.setProperty(
													item2.getName(), "");
										}
									}

									busComp.activateMultipleFields(properties);
									busComp.setMultipleFieldValues(properties);

									busComp.writeRecord();
								} else {
									log.error(() -> "User Account Group record Not found for search attribute "
											+ siebelFinalAttr
											+ " with value "
											+ nativeIdentifier);
									throw new ObjectNotFoundException();
								}
								break;
							}
							case Add:
							// Add and Remove change nothing for groups.
							case Remove:
								break;
							default:
								throw new IllegalArgumentException(
										"Unknown operation: " + op);
							}
						}
					}
				} catch (SiebelException busEx) {
					throw busEx;
				} catch (ObjectNotFoundException obj_no) {
					throw obj_no;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
				}
			}

			// Cleared before logoff, so a failing logoff is not retried by logoffAfterFailure.
			isDataBeanLoggedIn = false;
			dataBean.logoff();

		} catch (SiebelException updateEx) {
			if (isDataBeanLoggedIn)
				logoffAfterFailure(dataBean);

			log.error(() -> "Update operation failed ", updateEx);
			throw new ConnectorException(
					"Update operation failed with exception "
							+ updateEx.getMessage(), updateEx);
		} catch (ObjectNotFoundException objN) {
			if (isDataBeanLoggedIn)
				logoffAfterFailure(dataBean);
			throw objN;
		} catch (Exception updateEx) {
			if (isDataBeanLoggedIn)
				logoffAfterFailure(dataBean);
			log.error(() -> "Update operation failed ", updateEx);
			throw new ConnectorException(
					"Update operation failed with exception "
							+ updateEx.getMessage(), updateEx);

		}
		return result;
	}

	@Override
	public Result delete(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		// Deletes the first record that matches the identity value, in the configured account
		// component or in the component resolved for the group attribute.
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Result result = new Result(Result.Status.Committed);

		Boolean isDataBeanLoggedIn = false;

		SiebelPropertySet oPsDR_Header = null;
		try {
			isDataBeanLoggedIn = siebelLogin(dataBean);
			if (!isDataBeanLoggedIn)
				return result;

			if ("account".equals(objectType)) {
				busObj = dataBean.getBusObject(this.config.getString("bo"));
				// The header activates every account schema field before the query, as getAccount
				// does.
				oPsDR_Header = dataBean.newPropertySet();
				busComp = busObj.getBusComp(this.config.getString("bc"));
				try {
					Schema objSchema = this.config.getSchema("account");
					List<Schema.Attribute> mappedAttrs = objSchema
							.getAttributes();
					for (Schema.Attribute mappedAttr : mappedAttrs) {
						oPsDR_Header.setProperty(mappedAttr.getName(), "");
					}

					final String siebelFinalAttr = this.schema
							.getIdentityAttribute();
					busComp.setViewMode(3);
					busComp.setSearchSpec(siebelFinalAttr, nativeIdentifier);
					busComp.activateMultipleFields(oPsDR_Header);
					busComp.executeQuery(true);

					if (busComp.firstRecord()) {
						// Only the first match is deleted; no match gives ObjectNotFoundException.
						busComp.deleteRecord();
					} else {
						throw new ObjectNotFoundException();
					}

				} catch (SiebelException busEx) {
					log.error(() -> "Error while deleting User Account entity ",
							busEx);
					throw busEx;
				} catch (ObjectNotFoundException objN) {
					throw objN;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
				}

			} else if ("group".equals(objectType)) {
				String grpAttribute = getGroupAttribute();
				// This sets curBusObj and curBusComp for the group lookups below.
				getMVGBusinessObjectDetails(grpAttribute);

				busObj = dataBean.getBusObject(this.curBusObj);
				oPsDR_Header = dataBean.newPropertySet();
				busComp = busObj.getBusComp(this.curBusComp);
				Schema objSchema = this.config.getSchema("group");
				try {
					List<Schema.Attribute> mappedAttrs = objSchema
							.getAttributes();
					for (Schema.Attribute mappedAttr : mappedAttrs) {
						oPsDR_Header.setProperty(mappedAttr.getName(), "");
					}
					final String siebelFinalAttr = this.schema
							.getIdentityAttribute();
					busComp.setViewMode(3);
					busComp.setSearchSpec(siebelFinalAttr, nativeIdentifier);
					busComp.activateMultipleFields(oPsDR_Header);

					busComp.executeQuery(true);

					if (busComp.firstRecord()) {
						busComp.deleteRecord();
					} else
						throw new ObjectNotFoundException();
				} catch (SiebelException busEx) {
					log.error(
							() -> "Error while deleting User Account Group entity",
							busEx);
					throw busEx;
				} catch (ObjectNotFoundException obj_no) {
					throw obj_no;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null)
						busComp.release();
					if (busObj != null)
						busObj.release();
				}
			}

			isDataBeanLoggedIn = false;
			dataBean.logoff();
		} catch (SiebelException deleteEx) {
			if (isDataBeanLoggedIn)
				logoffAfterFailure(dataBean);
			log.error(
					() -> "Error while Deleting an entity in Siebel Server ",
					deleteEx);
			throw new ConnectorException(
					"Error while Deleting an entity in Siebel Server "
							+ deleteEx.getMessage(), deleteEx);

		} catch (ObjectNotFoundException objN) {
			if (isDataBeanLoggedIn)
				logoffAfterFailure(dataBean);
			throw objN;
		}

		catch (Exception genEx) {
			if (isDataBeanLoggedIn)
				logoffAfterFailure(dataBean);
			log.error(
					() -> "Error while deleting User Account entity on Siebel server ",
					genEx);
			throw new ConnectorException(
					"Error while deleting User Account entity on Siebel server "
							+ genEx.getMessage(), genEx);
		}
		return result;
	}

	/**
	 * Logs off a data bean after a failed operation. A logoff failure is only logged, so the
	 * caller sees the original error.
	 */
	private void logoffAfterFailure(SiebelDataBean dataBean) {
		try {
			dataBean.logoff();
		} catch (SiebelException logoffEx) {
			log.warn(() -> "Failed to logOff dataBean object. Error: " + logoffEx.getErrorMessage());
		}
	}

	@Override
	public Result enable(final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// Sets Employment Status on the account found by identity. The value comes from options,
		// then from the enableStatus setting, then defaults to Active, which getAccount and the
		// aggregation read back as enabled.
		final Result result = new Result(Result.Status.Committed);

		// Create SiebelDataBean
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Boolean loginObj = Boolean.FALSE;

		try {
			// Login to Siebel
			loginObj = siebelLogin(dataBean);

			if (loginObj) {
				try {
					// Get BusObject and BusinessComponent Object
					busObj = dataBean.getBusObject(config.getString("bo"));
					busComp = busObj.getBusComp(config.getString("bc"));

					final String searchAttribute = schema.getIdentityAttribute();

					// Set view mode 3 before searching
					busComp.setViewMode(3);

					// Set search specification for the current user entity
					busComp.setSearchSpec(searchAttribute, identity);

					// Execute the query
					busComp.executeQuery(true);

					if (busComp.firstRecord() == true) {
						// Activate Fields and set value
						busComp.activateField("Employment Status");
						// Read Employement status from options
						Object empStatus = options.get("Employment Status");
						// Example: options {Employment Status=' Rehired '} write Rehired. A blank
						// or missing value falls back to the configuration.
						if (empStatus != null && !empStatus.toString().trim().isEmpty()) {
							busComp.setFieldValue("Employment Status", empStatus.toString().trim());
						} else {
							// Check if employment status is specified as part of
							// connector configuration
							String defaultEnableEmployementStatus = config.getString("enableStatus");
							if(Util.isNullOrEmpty(defaultEnableEmployementStatus)) {
								log.debug(()->"Attribute 'enableStatus' not defined in configuration. Considering default Employment status 'Active'");	
								busComp.setFieldValue("Employment Status", "Active");
							}
							else {
								busComp.setFieldValue("Employment Status", defaultEnableEmployementStatus);		
							}
						}					
						// Write record
						busComp.writeRecord();
					}
					else {
						log.error(() -> "User Account record Not found for search attribute " + searchAttribute + " with value " + identity);
						// No record found for identity value hence throwing Object Not Found exception
						throw new ObjectNotFoundException();
					}
				} catch (final SiebelException busEx) {
					log.error(() -> "Error while Enabling User Account " + identity, busEx);
					// error while enabling user entity hence throwing Siebel exception
					throw busEx;
				} catch(final ObjectNotFoundException objN){
					// error while enabling user entity hence throwing Object Not Found exception
					throw objN;
				}catch(final Exception Ex){
					// error while enabling user entity hence throwing general exception
					throw Ex;
				} 
				finally {
					// Release the objects
					if (busComp != null) {
						busComp.release();
					}
					if (busObj != null) {
						busObj.release();
					}
				}

				// logoff dataBean
				loginObj = false;
				// loginObj is cleared first, so the catch below does not log off again if this
				// logoff throws.
				dataBean.logoff();	
			} // if loginObj
		} catch (final SiebelException enableEx) {
			// error while enabling user entity
			if (loginObj) {
				// login status is true, means login is successful, but failed while querying for user entity
				try {
					dataBean.logoff();
				} catch (final SiebelException logofEx) {
					// Failed to logOff dataBean object
					log.warn(()->"Failed to logOff dataBean object. Error: " + logofEx.getErrorMessage());
				}
			} // if LoginObj
			// Error while Enabling User entity
			log.error(()->"Error while Enabling User entity ", enableEx);
			throw new ConnectorException("Error while Enabling User entity " + enableEx.getMessage(), enableEx);
		}catch(final ObjectNotFoundException objN){
			// error while enabling user entity hence throwing Object Not Found exception
			throw objN;
		} catch(final Exception genEx){
			// error while enabling user entity hence throwing general exception
			log.error(()->"Error while Enabling User Account entity on Siebel server ", genEx);
			throw new ConnectorException("Error while Enabling User Account entity on Siebel server " + genEx.getMessage(), genEx);
		}
		return result;
	}

	@Override
	public Result disable(final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

		// Works like enable, but uses the disableStatus setting and the default Terminated. The
		// enabled test in getAccount reports Terminated as disabled unless activeStatusList
		// contains it.
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Result result = new Result(Result.Status.Committed);
		Boolean loginObj = Boolean.FALSE;

		try {
			// Login to Siebel
			loginObj = siebelLogin(dataBean);

			if (loginObj) {
				// Get BusObject and BusinessComponent Object
				busObj = dataBean.getBusObject(config.getString("bo"));
				// The business object and component are fetched outside the inner try, so a
				// failure here goes straight to the outer handlers.
				busComp = busObj.getBusComp(config.getString("bc"));

				try {

					// Get the account Unique Identifier
					String searchAttribute = schema.getIdentityAttribute();

					// Set view mode 3 before searching
					busComp.setViewMode(3);

					// Set search specification for the current user entity
					busComp.setSearchSpec(searchAttribute, identity);

					// Execute the query
					busComp.executeQuery(true);

					if (busComp.firstRecord() == true) {

						// Activate Employment Status field and set the passed value into the field
						busComp.activateField("Employment Status");							
						Object empStatus = options.get("Employment Status");
						if (empStatus != null && !empStatus.toString().trim().isEmpty()) {
							busComp.setFieldValue("Employment Status", empStatus.toString().trim());
						} else {
							// Check if employment status is specified as part of connector configuration
							String defaultDisableEmployementStatus = config.getString("disableStatus");
							if(Util.isNullOrEmpty(defaultDisableEmployementStatus)) {
								log.debug(()->"Attribute 'disableStatus' not defined in configuration. Considering default Employment status 'Terminated'");
								busComp.setFieldValue("Employment Status", "Terminated");
							}
							else {
								busComp.setFieldValue("Employment Status", defaultDisableEmployementStatus);		
							}
						}					
						// Write record
						busComp.writeRecord();
					} else {
						log.error(() -> "User Account record Not found for search attribute " + searchAttribute + " with value " + identity);
						// No record found for identity value hence throwing Object Not Found exception
						throw new ObjectNotFoundException();
					}
				} catch (final SiebelException busEx) {
					log.error(() -> "Error while disabling User Account " + identity, busEx);
					// error while disabling user entity hence throwing Siebel exception
					throw busEx;
				} catch(final ObjectNotFoundException objN){
					// error while disabling user entity hence throwing Object Not Found exception
					throw objN;
				}catch(final Exception Ex){
					// error while disabling user entity hence throwing general exception
					throw Ex;
				} 
				finally {
					// Release the objects
					if (busComp != null) {
						busComp.release();
					}
					if (busObj != null) {
						busObj.release();
					}
				}

				// logoff dataBean
				loginObj = false;
				dataBean.logoff();
			}
		} catch (final SiebelException disableEx) {
			// error while disabling user entity
			if (loginObj) {
				// login status is true, means login is successful, but failed while querying for user entity
				try {
					dataBean.logoff();
				} catch (final SiebelException logofEx) {
					// Failed to logOff dataBean object
					log.warn(()->"Failed to logOff dataBean object. Error: " + logofEx.getErrorMessage());
				}
			} // if LoginObj
			// error while disabling user entity hence throwing connector exception
			throw new ConnectorException("Error while Disabling User entity " + disableEx.toString(), disableEx);
		}  catch(final ObjectNotFoundException objN){
			// error while disabling user entity hence throwing Object Not Found exception
			throw objN;
		} catch(final Exception genEx){
			// error while disabling user entity hence throwing general exception
			throw new ConnectorException("Error while Disabling User Account entity on Siebel server " + genEx.getMessage(), genEx);
		}
		return result;
	}

	@Override
	public Result unlock(final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// Returns a Committed result without logging in or changing anything.
		final Result result = new Result(Result.Status.Committed);
		return result;
	}
	
	// Change user password
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// Writes newPassword to both Password and Verify Password of the account found by
		// identity.
		Result result = null;
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Boolean loggedin = false;

		try {
			result = new Result(Result.Status.Committed);
			loggedin = siebelLogin(dataBean);
			if (loggedin) {
				try {
					busObj = dataBean.getBusObject(config.getString("bo"));
					busComp = busObj.getBusComp(config.getString("bc"));
					// Searching by account ID
					String identityAttr = schema.getIdentityAttribute();
					busComp.setViewMode(3); // all view
				    busComp.setSearchSpec(identityAttr,nativeIdentifier);
				    busComp.executeQuery(true);
				    
				    if(!busComp.firstRecord()) {
						log.error(() -> "User Account "+nativeIdentifier+" not found");
						throw new ObjectNotFoundException();
					}
				    
				    // Both fields are activated before they are set, and both get the same value.
				    busComp.activateField("Password");
					busComp.activateField("Verify Password");
					busComp.setFieldValue("Password",newPassword);
					busComp.setFieldValue("Verify Password",newPassword);
					busComp.writeRecord();
				    
				} catch(SiebelException busEx){
					log.error(() -> "Error while setting password for User Account "+nativeIdentifier, busEx);
					throw busEx;
				} catch (ObjectNotFoundException objN) {
					throw objN;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					if (busComp != null) busComp.release();
					if (busObj != null) busObj.release();
				}
			}
			// cleared first so a failing logoff is not retried below
			loggedin = false;
			dataBean.logoff();
		} catch (SiebelException e) {

			if (loggedin) {
				try {
					dataBean.logoff();
				} catch (SiebelException logoffEx) {
					log.warn(() -> "Failed to logOff dataBean object. Error: " + logoffEx.getErrorMessage());
				}		
			}
			log.error(() -> "Set password failed",e);
			throw new ConnectorException("Set password failed with exception " + e.getMessage(), e);
			
		} catch (ObjectNotFoundException objN) {
			throw objN;
		} catch (Exception e) {
			log.error(() -> "Error while setting password",e);
			throw new ConnectorException("Error while setting password"+ e.getMessage(), e);
		}
		return result;
		
	}
	// Authenticate user
	public Map<String, Object> authenticate(String identity, String password) throws ConnectorException,
			ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
		// read returns the account attributes, so Password is found only when the schema maps a
		// Password field and that field has a value.
		Map obj = read(identity);
		if (obj == null) {
			throw new ObjectNotFoundException(identity);
		}
		String actualPassword = (String) obj.get("Password");
		// A null stored or given password fails at once. Otherwise the UTF-8 bytes of both are
		// compared with MessageDigest.isEqual.
		if ((actualPassword == null) || (password == null)
				|| !MessageDigest.isEqual(actualPassword.getBytes(StandardCharsets.UTF_8),
						password.getBytes(StandardCharsets.UTF_8))) {
			throw new AuthenticationFailedException();
		}

		return obj;
	}

	public static void dump() {
	}

	@Override
	public void close() {
		// Clears the MVG lookup cache, so the next getMVGBusinessObjectDetails call reads the
		// configuration again.
		curMvgAttrib = null;
		mvgBusComp = null;
		curBusComp = null;
		curBusObj = null;
		curSrchAttr = null;
	}
	
	@Override
	public void provision(Plan plan) throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException, UnsupportedOperationException {
		
		// Runs every request of the plan in order. Any Throwable is caught per request, so one
		// failure does not stop the rest, and each result is stored on its request.
		if (plan == null) return;
		List<Request> requests = plan.getRequests();
		if (requests == null) return;
		for (Request req : requests) {
			String id = req.getId();
			Operation op = req.getEffectiveOperation(); // Create, Update, or Delete

			// Only Create may come without an id. Any other request without one is skipped with a
			// warning and gets no result.
			boolean idRequired = !Operation.Create.equals(op); // Create isn't required, everything else can't be null
			if ((id == null) && (idRequired)) {
				getLog().warn("ID was null for request - skipping: " + req.toJson());
				continue;
			}

			if (op==Operation.Delete) {
				Result result = null;
				try {
					result = delete(id, req.getArguments());
					// A null result from delete is replaced by a fresh Result.
					if (result==null) result = new Result(); // status unknown
				} catch (Throwable t) { // be sure to catch for each item
					result = new Result();
					result.fail(t);
				}
				setRetryStatus(result);
				req.setResult(result);
			}
			else { // Create or Update
				
				List<Item> schemaItems = req.getSchemaItems();
				List<Item> systemItems = req.getSystemItems(); // extract items that cannot be handled here
				if (op == Operation.Create) {
					// On Create, the *password* item moves from the system items to the schema
					// items, where createAccount writes it to the Password field.
					Item pwd = Item.remove(systemItems, "*password*"); // move any password out of the system list in Create
					if (pwd!=null) schemaItems.add(pwd);
				}


				Result result = null;
				try {
					if (op == Operation.Create) {
						result = create(id, schemaItems);
						if (result==null) result = new Result(); // status unknown
						// A create without an id takes internalID, which createGroup sets from the
						// new group's identity field.
						if(id == null) {
							req.setId(internalID);
						}
					}				
					else { // Update
						// Update runs only with a non-null schema item list; without one, result
						// stays null.
						if (schemaItems != null) result = update(id, schemaItems);
					}
				} catch (Throwable t) { // must catch, otherwise the systemItems don't get handled
					result = new Result();
					result.fail(t);
				}
				// avoid system items if create or update failed
				if (result==null ||  result.isSubmitted()) {
					Result result2 = doSystemItems(req, systemItems, id);

					// Add result2 messages to result
					if (result==null) result = result2;
					else if (result2!=null) result.add(result2.getMessages());
				}
				if (result==null) result = new Result(); // status unknown
				setRetryStatus(result);
				req.setResult(result);
			}
		}
	}
	
	public String getGroupAttribute() {

		// Example: with groupATTR unset the group attribute is Position, which also selects the
		// built-in Position details in getMVGBusinessObjectDetails.
		String groupattr = (config.getString("groupATTR") != null) ? config.getString("groupATTR") : "Position";
		return groupattr;
	}


	/**
	 * This class initializes the required attributes for Group/User
	 * aggregation operations in Siebel System.
	 *
	 */
	class SiebelAggregation
	{
		/**
		 * The reader's own logged-in session and Siebel objects. They stay open between
		 * getNextRecord calls and are freed by release.
		 */
		SiebelDataBean  m_dataBean 			= null;
		SiebelBusObject m_busObj   			= null;
		SiebelBusComp   m_busComp  			= null;
		/**
		 * MVG components for the group attribute and for the other multi-valued attributes,
		 * replaced for each record and attribute.
		 */
		SiebelBusComp   m_busCompPos 			= null;
		SiebelBusComp   m_busCompResp 		= null;
		SiebelPropertySet m_oPsDR_Header 	= null;
		SiebelPropertySet m_lPS_values 		= null;
		private String m_entityType;
		/**
		 * Set at the start of init, so isInitDone reports true even when init then throws.
		 */
		private boolean bInitStatus;
		/**
		 * True while the component is positioned on a record that has not yet been returned.
		 */
		boolean bRecordExist = false;
		Schema objSchema;
		List<Schema.Attribute> mappedAttrs;
		Iterator<Schema.Attribute> mappedAttrsIter;

		/*Initialize SiebelAggregation object with entity type : account or group.
		 */
		SiebelAggregation(String entityType) {
			this.m_entityType = entityType;
		}

		boolean isInitDone() {
			return this.bInitStatus;
		}

		boolean init() throws SiebelException {
			this.bInitStatus = true;

			boolean bSiebelLogOn = false;
			m_dataBean = new SiebelDataBean();
			// siebelLogin also resets the connector's schema to the current object type and
			// appends to errCodeInvalidRecordList.
			bSiebelLogOn = siebelLogin(m_dataBean);
			log.info(() -> "Successfully logged in to Siebel Server");
			if("account".equals(this.m_entityType))	{
				objSchema = config.getSchema("account");
				mappedAttrs = objSchema.getAttributes();

				try
				{
					// Accounts are read from the configured bo and bc.
					m_busObj   = m_dataBean.getBusObject(config.getString("bo"));
					m_busComp  = m_busObj.getBusComp(config.getString("bc"));
				} catch(SiebelException e1)	{
					log.error(()->"Failed to get Business Object or Component. ", e1);
					throw e1;
				}
				//create property set object which contains the mapped attrs as the
				//key and the returned value as the value
				m_oPsDR_Header  = m_dataBean.newPropertySet();
				m_lPS_values  = m_dataBean.newPropertySet();
				mappedAttrsIter = mappedAttrs.iterator();
				while (mappedAttrsIter.hasNext()) {
					Schema.Attribute mappedAttr = mappedAttrsIter.next();
					m_oPsDR_Header.setProperty(mappedAttr.getName(), "");
				}
				//Get the list of all employees from siebel server (view mode 3)
				m_busComp.clearToQuery();
				// The query selects every record with all schema fields activated, and firstRecord
				// positions on the first one. An empty result leaves bRecordExist false, so
				// getNextRecord returns null.
				m_busComp.setViewMode(3);
				m_busComp.activateMultipleFields(m_oPsDR_Header);
				m_busComp.executeQuery2(true, false);
				if (m_busComp.firstRecord()) {
					bRecordExist = true;
				}
				return bSiebelLogOn;
			}
			else if("group".equals(this.m_entityType)) {
				schema.getIdentityAttribute();
				config.getSchema("account");
				String groupAttr = getGroupAttribute();
				// Groups are read from the component resolved for the group attribute, with the
				// group schema's fields.
				getMVGBusinessObjectDetails(groupAttr);

				objSchema = config.getSchema("group");
				mappedAttrs = objSchema.getAttributes();

				try
				{
					m_busObj   = m_dataBean.getBusObject(curBusObj);
					m_busComp  = m_busObj.getBusComp(curBusComp);
				} catch(SiebelException e1)	{
					log.error(()->"Failed to get Business Object or Component. ", e1);
					throw e1;
				}
				//create property set object which contains the mapped attrs as the
				//key and the returned value as the value
				m_oPsDR_Header  = m_dataBean.newPropertySet();
				m_lPS_values  = m_dataBean.newPropertySet();
				mappedAttrsIter = mappedAttrs.iterator();
				while (mappedAttrsIter.hasNext()) {
					Schema.Attribute mappedAttr = mappedAttrsIter.next();
					m_oPsDR_Header.setProperty(mappedAttr.getName(), "");
				}
				//Get the list of all group records from siebel server (view mode 3)
				m_busComp.clearToQuery();
				m_busComp.setViewMode(3);
				m_busComp.activateMultipleFields(m_oPsDR_Header);
				m_busComp.executeQuery2(true, false);
				if (m_busComp.firstRecord()) {
					bRecordExist = true;
				}
				return bSiebelLogOn;
			}
			// Any other entity type only logs in.
			return bSiebelLogOn;
		}

		/*
		 * function to get the record attributes from the data bean.
		 * return null if end of the recordset is reached.
		 */
		AggrObject getNextRecord() throws SiebelException
		{
			// Returns the current record and moves on to the next. After the last record it
			// releases everything but still returns that record, and the call after returns null.
			// With two records, the first call returns record one, the second returns record two
			// and releases, and the third returns null.
			AggrObject aggObj  = null;

			if("account".equals(this.m_entityType))
			{
				if (bRecordExist)
				{
					String groupAttr = getGroupAttribute();
					Map<String,Object> attMap = new HashMap<String,Object>();
					// All activated fields of the current record are copied into m_lPS_values at
					// once.
					m_busComp.getMultipleFieldValues(m_oPsDR_Header, m_lPS_values);
					mappedAttrsIter = mappedAttrs.iterator();
					while (mappedAttrsIter.hasNext())
					{
						Schema.Attribute mappedAttr = mappedAttrsIter.next();
						// The group attribute's values are the curSrchAttr fields of its MVG
						// records, as in getAccount.
						if(mappedAttr.getName().equalsIgnoreCase(groupAttr)) {

							getMVGBusinessObjectDetails(groupAttr);
							List<String> posList=new ArrayList<>();
							try {
								// The previous record's MVG component is released before the next
								// one is taken.
								if (m_busCompPos != null) { m_busCompPos.release(); m_busCompPos = null; }
								m_busCompPos = m_busComp.getMVGBusComp(mvgBusComp);
							}
							catch (SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(()-> "No record found while calling getMVGBusComp for the attribute: "
											+ groupAttr + " , Error code: " + e.getErrorCode());
									break;
								}
								log.error(()-> "Error occurred while calling getMVGBusComp for the attribute: "
										+ groupAttr + " Error code: " + e.getErrorCode(), e);
								throw e;
							}
							m_busCompPos.firstRecord();
							String namePos ="";
							try {
								do {
									try {
										namePos = m_busCompPos.getFieldValue(curSrchAttr)!=null?
												m_busCompPos.getFieldValue(curSrchAttr).toString().trim():"";
									}
									catch(SiebelException getFieldEx) {
										if(errCodeInvalidRecordList.contains(getFieldEx.getErrorCode())) {
											log.warn(()-> "Record not found or unknown attribute '"
													+ curSrchAttr + "'. Error code: " + getFieldEx.getErrorCode());
											// A listed error code ends this record's walk with the
											// values collected so far.
											break;
										}
										log.error(()->"Error occurred for getFieldValue. Error code: "
												+ getFieldEx.getErrorCode(), getFieldEx);
										throw getFieldEx;
									}

									posList.add(namePos);
								} while (m_busCompPos.nextRecord());
							}
							catch(SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(()-> "Record not found or unknown attribute '"
											+ curSrchAttr + "'. Error code: " + e.getErrorCode());
								}
								else {
									log.error(()-> "Error occurred while calling nextRecord. Error code: "
									+ e.getErrorCode(), e);
									throw e;
								}
							}
							attMap.put(mappedAttr.getName(), posList);
						}
						else if(isMultiAttribute(mappedAttr.getName())) {
							getMVGBusinessObjectDetails(mappedAttr.getName());
							List<String> respList=new ArrayList<>();
							try {
								if (m_busCompResp != null) { m_busCompResp.release(); m_busCompResp = null; }
								m_busCompResp = m_busComp.getMVGBusComp(mvgBusComp);
								m_busCompResp.firstRecord();
							}
							catch(SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(()-> "No record found while calling getMVGBusComp for the attribute: "
											+ groupAttr + " Error code: " + e.getErrorCode());
									break;
								}
								log.error(()-> "Error occurred while calling getMVGBusComp for the attribute: "
										+ groupAttr + " Error code: " + e.getErrorCode(), e);
								throw e;
							}
							try {
								do {
									String nameResp;
									try {
										nameResp= m_busCompResp.getFieldValue(curSrchAttr).toString().trim();
									}
									catch(SiebelException getFieldEx) {
										if (errCodeInvalidRecordList.contains(getFieldEx.getErrorCode()))
										{
											log.warn(() -> "Record not found or unknown attribute '"
													+ curSrchAttr + "'. Error code: " + getFieldEx.getErrorCode());
											break;
										}
										log.error(() -> "Error occurred while calling getFieldValue. Error code: "
												+ getFieldEx.getErrorCode(), getFieldEx);
										throw getFieldEx;
									}
									final String effectiveFinalnameResp = nameResp;
									log.diag(()-> "Field '" + mvgBusComp + "' retreived with value '"
											+ effectiveFinalnameResp + "'");
									respList.add(nameResp);
								} while (m_busCompResp.nextRecord());
							}
							catch (SiebelException e) {
								if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
									log.warn(() -> "No record found while calling nextRecord. Error code: "
											+ e.getErrorCode());
								}
								else {
									log.error(() -> "Error occurred while calling nextRecord. Error code: "
													+ e.getErrorCode() + " , Error: " +  e.getMessage(), e);
									throw e;
								}
							}
							attMap.put(mappedAttr.getName(), respList);
						}
						else {
							String value = m_lPS_values.getProperty(mappedAttr.getName());
							// Scalar values that are empty or No Match Row Id are left out.
							if (value != null && !"".equals(value) && !value.equalsIgnoreCase("No Match Row Id"))
							{
								attMap.put(mappedAttr.getName(), value);
								log.diag(() -> "Field '" + mappedAttr.getName()
										+ "' retreived with value '" + value + "'");
							}

						}
					}

					// The same enabled rule as in getAccount.
					Boolean disabled = true;
					if(config.getAttribute("activeStatusList")!=null
							&& (config.getAttribute("activeStatusList") instanceof List)){
						List<String> activeEmploymentStatusList = (ArrayList<String>) config.getAttribute("activeStatusList");
						if (activeEmploymentStatusList.contains(m_lPS_values.getProperty("Employment Status")) ||
								m_lPS_values.getProperty("Employment Status").equals("Active")) {
							disabled = false;
						}
					}
					else {
						if (m_lPS_values.getProperty("Employment Status").equals("Active")) {
							disabled = false;
						}
					}
					attMap.put("*disabled*", disabled);
					aggObj = new AggrObject();
					// The identity value becomes the map key in getObjectsMap.
					String identityAttr = schema.getIdentityAttribute().trim();
					aggObj.identityAttr=m_lPS_values.getProperty(identityAttr);
					aggObj.attMap = attMap;
					boolean isNextRecordPresent = false;
					try {
						// A listed error code on nextRecord counts as the end of the records.
						isNextRecordPresent = m_busComp.nextRecord();
					}
					catch (SiebelException e) {
						if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
							log.warn(() -> "Next record not found for account aggregation. Error code: " + e.getErrorCode());
						}
						else {
							log.error(() -> "Error occurred while getting next record for account aggregation. Error code: "
											+ e.getErrorCode(), e);
							throw e;
						}
					}
					if (isNextRecordPresent) {
						bRecordExist = true;
						return aggObj;
					}
					// At the end the reader releases its objects and logs off, yet it still
					// returns the last record built above.
					bRecordExist = false;
					release();

				}
			}
			else if("group".equals(this.m_entityType))
			{
				if (bRecordExist)
				{
					Map<String,Object> attMap = new HashMap<>();
					m_busComp.getMultipleFieldValues(m_oPsDR_Header, m_lPS_values);
					attMap.clear();
					mappedAttrsIter = mappedAttrs.iterator();
					while (mappedAttrsIter.hasNext())
					{
						Schema.Attribute mappedAttr = mappedAttrsIter.next();
						// Group records carry only scalar values, and empty ones are left out.
						String value = m_lPS_values.getProperty(mappedAttr.getName());
						if (value != null && !"".equals(value))
						{
							attMap.put(mappedAttr.getName(), value);
							log.diag(()->"Field '" + mappedAttr.getName()
									+ "' retreived with value '" + value + "'");
						}
					}

					aggObj = new AggrObject();
					String identityAttr = schema.getIdentityAttribute().trim();
					aggObj.identityAttr=m_lPS_values.getProperty(identityAttr);
					aggObj.attMap = attMap;

					boolean isNextRecordPresent = false;
					try {
						isNextRecordPresent = m_busComp.nextRecord();
					}
					catch (SiebelException e) {
						if(errCodeInvalidRecordList.contains(e.getErrorCode())) {
							log.debug(() -> "Next record not found for group aggregation. Error code: " + e );
						}
						else {
							log.error(() -> "Error occurred while getting next record for group aggregation. Error code: "
									+ e.getErrorCode(), e);
							throw e;
						}
					}
					if (isNextRecordPresent) {
						bRecordExist = true;
						return aggObj;
					}
					bRecordExist = false;
					release();
				}

			}
			return aggObj;
		}

		/*
		 * Destroys all associated objects of data bean
		 */
		private void release()
		{
			// Children are released before their parents, and the session is logged off last. Each
			// object field is nulled after release, and the bean after a successful logoff, so a
			// second call releases nothing.
			if (m_busCompResp  != null) {
				m_busCompResp.release();
				 m_busCompResp = null;
			}

			if (m_busCompPos  != null) {
				 m_busCompPos.release();
				 m_busCompPos = null;
			}

			if (m_busComp  != null) {
				 m_busComp.release();
				 m_busComp = null;
			}

			if (m_busObj   != null) {
				 m_busObj.release();
				 m_busObj = null;
			}

			try
			{
				if (m_dataBean != null) {m_dataBean.logoff(); m_dataBean = null;}
			}
			catch(SiebelException e) {
				log.error(() -> "Failed to logOff dataBean object. Error: " + e.getErrorMessage(), e);
			}
		}
	}
    

	/**
	 * The MVG details that getMVGBusinessObjectDetails looked up last, kept for the callers that
	 * read curMvgAttrib, mvgBusComp, curBusComp, curBusObj and curSrchAttr after it.
	 */
	void setCurMvgAttrib(String curMvgAttrib) {
		this.curMvgAttrib = curMvgAttrib;
	}

	void setMVGComponent(String mvgComponent) {
		this.mvgBusComp = mvgComponent;
	}

	void setBusinessComponent(String businessComponent) {
		this.curBusComp = businessComponent;
	}

	void setBusinessObject(String businessObject) {
		this.curBusObj = businessObject;
	}

	/**
	 * curSrchAttr, set here, is the field matched in MVG and group searches and read as each MVG
	 * value.
	 */
	void setSerchKey(String searchKey) {
		this.curSrchAttr = searchKey;
	}

	/**
	 * The next page of an aggregation: the next record read from Siebel, none once the records
	 * are exhausted.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		// Each call reads one more record through getObjectsMap and returns it as a fresh
		// one-element list, or an empty list at the end.
		return new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
	}

	/**
	 * The aspect instance shared by every traced method, created in the static block.
	 */
	private static transient connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_staticinit;

	static {
		// ajc$preClinit must run first, because initLogger receives ajc$tjp_staticinit, which
		// ajc$preClinit fills.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = connector.common.logging.ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.SiebelConnector");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_staticinit);
	}

	/**
	 * Returns the aspect instance created in the static block; every traced method and message
	 * supplier reaches the aspect through it.
	 */
	public static connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static void ajc$preClinit() {
		// Each makeSJP call describes one traced method or message supplier by kind, modifiers,
		// name, declaring type, parameter types and names, exceptions and return type, with a
		// trailing number passed through as given.
		Factory factory = new Factory("SiebelConnector.java", SiebelConnector.class);
		ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removeMultivalAttrfromAccount", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelBusComp:eldevan.Item:java.lang.String", "busComp:item:nativeIdentifier", "com.siebel.data.SiebelException:java.lang.Exception", "void"), 1420);
		ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addMultivalAttrToAccount", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelBusComp:eldevan.Item", "busComp:item", "com.siebel.data.SiebelException:java.lang.Exception", "void"), 1571);
		ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isPrimaryGroupInRemove", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelDataBean:java.lang.String:java.util.List:eldevan.Result", "dataBean:nativeIdentifier:items:result", "com.siebel.data.SiebelException:java.lang.Exception", "java.lang.Boolean"), 1723);
		ajc$tjp_93 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$0", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelException", "remEx", "", "java.lang.Object"), 1471);
		ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$1", "eldevan.connector.SiebelConnector", "java.lang.String:java.lang.Object:java.lang.String", "name:value:nativeIdentifier", "", "java.lang.Object"), 1483);
		ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$2", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelException", "remEx", "", "java.lang.Object"), 1499);
		ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$3", "eldevan.connector.SiebelConnector", "java.lang.String:java.lang.String", "name:nativeIdentifier", "", "java.lang.Object"), 1523);
		ajc$tjp_97 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$4", "eldevan.connector.SiebelConnector", "java.lang.String:java.lang.String", "name:nativeIdentifier", "", "java.lang.Object"), 1539);
		ajc$tjp_98 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$5", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelException", "assoEx", "", "java.lang.Object"), 1625);
		ajc$tjp_99 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$6", "eldevan.connector.SiebelConnector", "java.lang.String:com.siebel.data.SiebelException", "respToAdd:assoEx", "", "java.lang.Object"), 1642);
		ajc$tjp_100 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$7", "eldevan.connector.SiebelConnector", "", "", "", "java.lang.Object"), 1654);
		ajc$tjp_101 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$8", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelException", "assoEx", "", "java.lang.Object"), 1670);
		ajc$tjp_102 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$9", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelException", "ex", "", "java.lang.Object"), 1755);
		ajc$tjp_103 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$10", "eldevan.connector.SiebelConnector", "com.siebel.data.SiebelException", "ex", "", "java.lang.Object"), 1768);
		ajc$tjp_104 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$11", "eldevan.connector.SiebelConnector", "java.lang.String", "nativeIdentifier", "", "java.lang.Object"), 1820);
		ajc$tjp_105 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$12", "eldevan.connector.SiebelConnector", "java.lang.String", "nativeIdentifier", "", "java.lang.Object"), 1835);
		ajc$tjp_staticinit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.SiebelConnector"), 0);
	}
}
