package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Result;

public class RemedyITSMConnector extends AbstractConnector {

    /**
     * Remedy connection server instance
     */
    private ARServerUser _arServer;

    /**
     * Holds the template application type
     */
    private String _appType;

    /**
     * Connector logger
     */
    private static ConnectorLogger log;

    /**
     * Doubles embedded double quotes so a value stays a single string literal
     * inside a Remedy qualification.
     */
    private static String quoteQualificationValue(String value) {
        // String.valueOf turns a null value into the text "null"; quotes are doubled, so a"b
        // becomes a""b.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    private Result removeConnection(String nativeIdentifier, Object value)
    {
        
        // Every normal return is Committed; an AR failure is rethrown as ConnectorException
        // instead.
        Result result = new Result(Result.Status.Committed);
        Map ops = new HashMap();
        
        // The application type is read from config once, then reused on later calls.
        if( _appType == null ) {
        	_appType = this.config.getString("templateApplication");
        }
        
        List<String> targetList = new ArrayList<String>();
        
        // The value may be a List of targets or a single String; anything else fails the cast.
        if( value instanceof List) {
        	targetList.addAll((List)value);
        	
        } else {
        	targetList.add((String)value);
        }
        
        try
        {
        	// Any other application type, matched case-insensitively, falls to the User group-list
        	// branch.
        	if(_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
	        	
	        	for(String target:targetList) {	        	  
	        		
	        	  // With identity u1 and target SGP1 this yields ('1000000080' = "u1" and
	        	  // '1000000079' = "SGP1").
	        	  String strQualification = "('" + 1000000080 + "' = \"" + quoteQualificationValue(nativeIdentifier) + "\" and '" + 
	        			  1000000079 + "' = \"" + quoteQualificationValue(target) + "\")";
	        	  final String strQual = strQualification;
	        	  log.debug(() -> { return "strQualification - " + strQual; }); 	        	  
	        	  QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", strQualification);        		  
	        	  OutputInteger nMatches = new OutputInteger();
	        	  // Field 1 supplies the entry id that deleteEntry needs.
	        	  int[] fields = {1000000079, 1};
	        	  log.debug(() ->{ return "Before listGroupFormEntries"; });
	        	  // At most one matching association is fetched, starting from the first.
	        	  List<Entry> results = _arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, 0, 1, null, fields, true, nMatches);
	        	  	        	  
	        	  //loop through result entry and delete the entry
	        	  List listValues = new ArrayList();
	        	  String sgpID = "";
	        	  if(results.size() > 0) {
		        	  for(Entry listValue:results) {
		        		  if(listValue != null) {		        			
		        			  Iterator fieldIdList = listValue.entrySet().iterator();
		        			  while (fieldIdList.hasNext()) {
		        				  Map.Entry fieldIdVal = (Map.Entry)fieldIdList.next();
		        				  
		        				  if(((Integer)fieldIdVal.getKey()) == 1) {
		        					  Value fieldValue = (Value)fieldIdVal.getValue();		        					  
		        					  sgpID = fieldValue.toString();
		        					  final String id = sgpID;
			        	        	  log.debug(() -> { return "sgaID - " + id; }); 
		        					  break;
		        				  }	        					  
		        			  }
		        		  }
		        	  }	        		
	        	  }
	        	  // No match leaves sgpID empty, so nothing is deleted and the call still
	        	  // succeeds.
	        	  if(!sgpID.equalsIgnoreCase("")) {	
	        		  //delete
	        		  log.debug(() ->{ return "Before deleteEntry"; });
	        		  _arServer.deleteEntry("CTM:Support Group Association", sgpID, 0);
	        		  log.debug(() ->{ return "After deleteEntry"; });
	        	  }
		          
	        	}	        	  	         
        	
        	} else {
        	            
            	// field 104 holds the user's group list
            	int[] fields = {104};
            	String[] groupList = null;
            	log.debug(() ->{ return "Before getEntry"; }); 
            	Entry userEntry = _arServer.getEntry("User", nativeIdentifier, fields);
            	log.debug(() ->{ return "After getEntry"; });
                
        		Value valGroupList = null;
        		Value nullVal = null;
        		// Only field 104 is inspected; an empty Value leaves groupList null and the user's
        		// list empty.
        		Iterator entries = userEntry.entrySet().iterator();
        		while (entries.hasNext()) {
        			Map.Entry thisEntry = (Map.Entry) entries.next();
            		if (((Integer)thisEntry.getKey()).intValue() == 104) {
            			valGroupList = (Value)thisEntry.getValue();
            			nullVal = new Value();
            			if(!valGroupList.equals(nullVal)) {           			
            				groupList = ((Value)thisEntry.getValue()).toString().split(";");
            			}
          		            		
            		}
        		}
            
        		//collect the user's non-empty group ids
        		List<String> compareList = new ArrayList<String>();
        		if(groupList != null) {
        			// Split drops trailing empties but keeps inner ones, so "1;;2;" gives 1, empty
        			// and 2; the empty is skipped here.
        			for(int i = 0; i < groupList.length; i++) {
        				if(!groupList[i].equalsIgnoreCase("")){
        					compareList.add(groupList[i]);
        				}
        			}
        		}
        	
        		final List<String> groupList2 = compareList;
        		log.debug(() -> { return "groupList of User - " + groupList2; }); 
        		int[] fields1 = {106};
        		String groupID = "";
        		List<Entry> results =  null;
        		List groupIds = new ArrayList();
        		log.debug(() ->{ return "Before getEntry"; });
        		// Targets are used as Group entry ids, and field 106 gives each group's id.
        		results = _arServer.getListEntryObjects("Group", targetList, fields1);        	
            
        		// field 106 of each group entry holds its group id
        		for(Entry listValue1:results) {        		
	        		Iterator fieldIdList = listValue1.entrySet().iterator();
	        		while (fieldIdList.hasNext()) {
	        			  Map.Entry fieldIdVal = (Map.Entry)fieldIdList.next();
	        			  if(((Integer)fieldIdVal.getKey()) == 106) {
	        				  Value fieldValue = (Value)fieldIdVal.getValue();
	  		            
	        				  groupID = fieldValue.toString();
	        				  break;
	        			  }
        			}
	        		groupIds.add(groupID);
        		}
        	
        		final List<String> id = groupIds;        	
    			log.debug(() -> { return "groupID - " + id; });
    			// removeAll drops every occurrence of each target group id.
    			compareList.removeAll(groupIds);            
            	StringBuffer grpStr = new StringBuffer();
                 
            	// The remaining ids are rejoined with a trailing separator: "1;2;3;" minus 2 gives
            	// "1;3;", and removing all gives "".
            	for (int i=0,len=compareList.size(); i<len; i++) {
	                  grpStr.append(compareList.get(i)).append(";");
            	}
            
            	String groupIDs = new String(grpStr);              
            	Entry entry = new Entry();
            	entry.put(104, new Value(groupIDs));                
            
            	log.debug(() ->{ return "Before setEntry"; });
            	// Field 104 is overwritten wholesale with the rebuilt list.
            	_arServer.setEntry("User", nativeIdentifier, entry, null, 0);
            	log.debug(() ->{ return "After setEntry"; });
        	}
        }
        catch (ARException e)
        {
            // Only the cause goes into the message; it is empty when there is no cause.
            String errMsg = e.getCause() != null ? e.getCause().toString() : "";
            log.error(() -> { return "removeConnection failed with exception - " + errMsg; }, e);
            throw new ConnectorException("removeConnection failed with exception " + errMsg, e);
        }
                
        return result;
    }

}
