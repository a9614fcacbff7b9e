package eldevan.connector;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class RemedyITSMConnector extends AbstractConnector{
	
	private ARServerUser _arServer;
	private String _appType;
	private static ConnectorLogger log;
	private String operation;
	
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		
		Result result = new Result(Result.Status.Committed);
		// templateApplication must be set, because equalsIgnoreCase is called on it below.
		_appType = config.getString("templateApplication");
		operation = "UPDATE";
		String name;
		Object value = null;
		Item.Operation op = null;
		
		/** Initialize Connection to BMC Remedy ARS Server */
		init();
        	try {
        		if("account".equals(objectType)){
             		String formName = "User";
             		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
         				formName  = "CTM:People";
             		// Existence is checked on the form that matches the application type before
             		// any change is made.
             		checkIfExists(formName, nativeIdentifier);
             		if(items != null){
             			List<String> groupList = new ArrayList<String>();
             			boolean remedySet = false;
             			List<Item> groups=null;
             			boolean itsmGroups=false;
            			 List<Item> updateAttributes = null;
             			if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
             				for(Item item :items){
             					// "Groups" and any item whose name starts with "AC_" are sent
             					// together to handleConnectionRequest.
             					if(item.getName().equalsIgnoreCase("Groups") || item.getName().startsWith("AC_")){
             					  	if(groups == null)
             					  		groups = new ArrayList<Item>();
             					  	log.debug(() -> "Request contains Groups");
             					  	groups.add(item);
             					  	itsmGroups = true;
             					}
								else if(item.getName().equalsIgnoreCase("ResetPassword")) {
             						// Ignoring password change request for BMC ITSM - Direct
                  					if (items.size() == 1) {
									    log.debug(() -> "Inside items.size == 1");
									    // When ResetPassword is the only item, null is returned
									    // and nothing is written or read back. Alongside other
									    // items it is skipped.
									    return null;
                  					}
             					}
                                else {
                                    if(updateAttributes == null)
                                        updateAttributes = new ArrayList<Item>();
                                    updateAttributes.add(item);
                                }
             				}
             				if(itsmGroups)
             					result = handleConnectionRequest(nativeIdentifier,groups) ;
                            // If the request holds both groups and other attributes, this result
                            // replaces the one from handleConnectionRequest.
                            if(updateAttributes != null)
                                result = updateITSMUser(nativeIdentifier, updateAttributes);

                        }
             			else {
             				for (Item item : items) {
							    name = item.getName();
							    value = item.getValue();
							    op = item.getOperation();
							    if (name.equalsIgnoreCase("ResetPassword")) {
							        // Ignoring the password change request
							        if (items.size() == 1) {
							            log.debug(() -> "Inside items.size == 1");
							            // When ResetPassword is the only item, null is returned
							            // and nothing is written or read back. Alongside other
							            // items it is skipped.
							            return null;
							        }
							    }
							    // Handling connection lists
							    else if (name.equalsIgnoreCase(Integer.toString(104))) {
							        switch (op) {
							            case Set:
							                remedySet = true;
							                if (value instanceof List) {
							                    Object groupValues = value;
							                    log.debug(() -> "Multivalued Group Attribute with values :" + groupValues);
							                    groupList.addAll((List<String>) value);
							                } else {
							                    groupList.add(((String) value));
							                }
							                break;
							            case Add:
							                result = addRemedyConnection(nativeIdentifier, item.getValue());
							                break;
							            case Remove:
							                result = removeConnection(nativeIdentifier, item.getValue());
							                break;
							        }
							        if (remedySet) {
							            result = setRemedyConnection(nativeIdentifier, groupList);
							        }
							    }
							    // Updating other attributes (non password/connection list)
							    else {
							        log.debug(() -> "Update Remedy user");
							        // Initializing hashtable for field - Values
							        Hashtable<String, Value> formFields = new Hashtable<String, Value>();
							        // The value must be a String, and the item name must parse as
							        // an integer field ID (see Integer.valueOf below). Otherwise
							        // the exception is wrapped into ConnectorException.
							        formFields.put(name, new Value((String) item.getValue()));
							        Entry entry = new Entry();
							        String strKey = "";
							        for (Enumeration<?> e = formFields.keys(); e.hasMoreElements();) {
							            strKey = ((String) e.nextElement());
							            entry.put(Integer.valueOf(strKey), formFields.get(strKey));
							        }
							        log.debug(() -> "Before setEntry");
							        // This branch always writes to the "User" form, whatever
							        // formName was chosen above.
							        _arServer.setEntry("User", nativeIdentifier, entry, null, 0);
							        log.debug(() -> "After setEntry");
							    }
							}
             			}
             		}
	         	} else if ("group".equals(objectType)) {
             		log.debug(() -> "Update Group");
             		String formName = "Group";
             		if(_appType.equalsIgnoreCase("BMC ITSM - Direct"))
             			formName  = "CTM:Support Group";
             		checkIfExists(formName, nativeIdentifier);
             		Hashtable<String, Value> formFields = new Hashtable<String, Value>();
             		for (Item item : items) {
             		    name = item.getName();
             		    value = item.getValue();
             		    // Each item must have a non-null value. Every name must parse as an
             		    // integer field ID when the Entry is built.
             		    formFields.put(name,new Value(value.toString()));
             		}
             		Entry  entry = new Entry ();
             		String strKey = ""; 
             		for (Enumeration<?> e = formFields.keys(); e.hasMoreElements();) { 
             			strKey = ((String)e.nextElement());
             			entry.put(Integer.valueOf(strKey),formFields.get(strKey));
             		}
             		  
             		log.debug(() -> "Before setEntry");
             		_arServer.setEntry(formName, nativeIdentifier, entry, null, 0);
             		log.debug(() -> "After setEntry");
             	}
                
        	} catch (Exception e) {
        	    // The cause's text is preferred. The exception's own message is used when there is
        	    // no cause.
        	    String errorMsg = (e.getCause() == null) ? "" : e.getCause().toString();
        	        if(errorMsg.isEmpty()) errorMsg = e.getMessage();
        	        String logMsg = errorMsg;
        	        log.error(() -> "Update failed with exception "+ logMsg,e);
        	        throw new ConnectorException("Update failed with exception "+ errorMsg,e);
        	}
        	log.debug(() -> "Exiting update");
         	// The returned object is re-read from the server after the writes. Exceptions from
         	// read are not wrapped by the catch above.
         	result.setObject(read(nativeIdentifier));
			return result;
	}

	}
