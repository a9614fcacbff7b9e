package eldevan.connector.unix;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import eldevan.AbstractConnector;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.Result;

public class UnixConnector
  extends AbstractConnector
{
  private static ConnectorLogger log;
  protected SshCommunicator m_objSshComm;
  protected Map<String, Object> m_defaultCommandInfo;
  private List<Item> finalItems;
  private static int[] $SWITCH_TABLE$eldevan$Item$Operation;
 
  /**
   * Rebuilds finalItems from items, so earlier contents are discarded. Case 1 items pass through
   * unchanged, case 2 items on multi-valued attributes are merged per key, and items with any
   * other operation are left out here.
   */
  public void createFinalItems(String userName, List<Item> items, Boolean apiCreate, Boolean isApiOrCli)
  {
    int index = -1;
    this.finalItems
      = new ArrayList();
      Iterator lt = items.iterator();
   	  while (lt.hasNext()) {
	   		 Item current_item = (Item)lt.next();   		  	        		 
	    	 	String key = current_item.getName();
	    	 	Object valueO = current_item.getValue(); 
	    	 	if(null != valueO) {
	    	 		current_item.setValue(convertValue(valueO));  
	    	 	 } 
	    	 	Item.Operation op = current_item.getOperation();
	    	 	// Values of the password attribute are never written to the debug log.
	    	 	if((null != valueO) && (!key.equals("*password*"))) {
	    	 		
	    	 		log.debug(()->"Item received from IIQ attribute: "+ key + " , value: " + valueO.toString() + " , operation: "+ op );
	    	 	}
 		        switch($SWITCH_TABLE$eldevan$Item$Operation()[op.ordinal()]) {
		              case 1:
		              {
		                this.finalItems.add(current_item);
		                break;
		              }
		              case 2:
		              {
		                	if(isMultiAttribute(key,isApiOrCli)==true)
		    	            	{
		    	            		if(this.finalItems.isEmpty()) {
		    	            			this.finalItems.add(current_item);
		    	            		}
		    	            		else {
		    	            			index = isExistingItem(this.finalItems,key);
		    	        		        if(index!=-1) {
		    	        		        	Item tempItem = (Item)this.finalItems.get(index);
		    	        		        	// Repeated case 2 items for one multi-valued key
		    	        		        	// collapse into a single item, for example "x" then
		    	        		        	// "y" gives "x,y".
		    	        		        	String temp = tempItem.getValue() + "," + convertValue(valueO);
		    	        		        	tempItem.setValue(temp);
		    	        		        }
		    	        		        else {
		    	        		        	this.finalItems.add(current_item);
		    	        		        }
		    	            		}
		    	            	}
		    	            	else {
		    	            		this.finalItems.add(current_item);
		    	            	}
		                } break;
		                default: {
		                	break;
		                }
		        }  	 
		  }
   	  // Outside an API create, merged values are prefixed with the account's current value, for
   	  // example old "g1" plus new "g2" gives "g1,g2". An empty or null current value leaves the
   	  // item as it is.
   	  if(!apiCreate) {
   	        for (Item current_item : this.finalItems) {
   	        	 	String key = current_item.getName();
   	        	 	Object valueO = current_item.getValue();    	        	 	
 	        	 	 int pos = isExistingItem(items, key);
 	        	 	 if(pos != -1) {
 	        	 		 Item tmpItem = items.get(pos);
 	        	 		 Item.Operation op = tmpItem.getOperation();
 	         	        // Items whose source item in items is case 1 keep only the incoming value
 	         	        // and skip the merge.
 	         	        switch($SWITCH_TABLE$eldevan$Item$Operation()[op.ordinal()]) {
 	                    case 1:
 	                    	continue;
 	                    default:	 	                   
 	             		break;
 	                }  
 	        	 	 }
 		        	if(isMultiAttribute(key,isApiOrCli)!=false)
			          	{ 
 		        		String oldvalue ="";
 		        		String value ="";
			          		value = convertValue(valueO);
			          		oldvalue = getOldAccountAttributeValue(userName, key, isApiOrCli);
			          		if(oldvalue != null && value != null) {			          		
		        			 String finalKey = key;
		        			 String finalOldValue = oldvalue;
		        			 String finalValue = value;
			          		log.debug(()->"For attribute: "+ finalKey + " old value: " + finalOldValue +" IIQ: " +finalValue);
			          		}
		        		if(null !=oldvalue)	{
		        			if(!oldvalue.isEmpty()) {
		        				value = oldvalue + "," + value;
		        		        current_item.setValue(value);	
		        			}
		        		}         
		          }	 
       }
 }
}

/**
 * A list value such as [a, b] becomes "a,b". An empty list gives "", and null gives "". Any other
 * object is trimmed.
 */
@SensitiveTraceReturn
public String convertValue(Object valueO)
 {
	String value ="";
	if((null != valueO) && (valueO instanceof ArrayList)) {			 
	 int len = valueO.toString().length();
	 try {
	  value = valueO.toString().substring(1, len-1).replaceAll(",\\s", ",");
	 }
	 catch(PatternSyntaxException e) {
		 throw new InvalidResponseException(new StringBuilder().append("Response parsing failed. Invalid regular expression syntax. ").append(e.getMessage()).toString(),null, e);
		}
	  }
     else if(null != valueO) {
		 value = valueO.toString().trim();		 
	 }
	return value;
 }
  
  /**
   * Handles case 3 items, which must run after createFinalItems because it edits items already
   * placed in finalItems. The values listed on the item are taken out of the attribute.
   */
  public void removeFromItems(String userName, List<Item> items, Boolean apiCreate, Boolean isApiOrCli)
  {
	 int index = -1;
	 String value ="";
	 String oldvalue ="";
	 String retVal ="";	 
	  Iterator itItem = items.iterator();
   	  while (itItem.hasNext()) {
	   		 Item current_item = (Item)itItem.next();   		  	        		 
	    	 	String key = current_item.getName();
	    	 	Object valueO = current_item.getValue();
	    	 	Item.Operation op = current_item.getOperation();
	    	 	if((null != valueO) && (!key.equals("*password*"))) {
	    	 		
 	        			log.debug(()->"Item received from IIQ attribute: "+ key + " value: " + valueO.toString() + " operation: "+ op );
 	        		
	    	 	}    	 
 		        switch($SWITCH_TABLE$eldevan$Item$Operation()[op.ordinal()]) {
		              case 3:
		              {
		                if(isMultiAttribute(key,isApiOrCli)!=false)
		            	{ 
		            		retVal="";
	        	            oldvalue ="";
	        	            List<String> tempValue = null;
		            		value = convertValue(valueO);
	        	            if((null != value) || (!value.isEmpty())) {
	        	            	  try {
	        	            		   // Splitting on commas with optional surrounding spaces
	        	            		   // makes " a , b " match the tokens "a" and "b".
	        	            		   tempValue = Arrays.asList(value.split("\\s*,\\s*"));	        	            		   
	        	        	  }
	        	          	catch(PatternSyntaxException e) {
	        	          		throw new InvalidResponseException(new StringBuilder().append("Response parsing failed. Invalid regular expression syntax. ").append(e.getMessage()).toString(),null, e);
	        	          	}
	        	        }
		            		//find value if existing 
	        	        	index = isExistingItem(this.finalItems, key);	        	        	
	        	        	// When the key is already in finalItems, the listed values are removed
	        	        	// from that merged value, for example "a,b,c" minus "b" gives "a,c".
	        	        	if(index!=-1) {
	        	        		Item tmpitem = (Item)this.finalItems.get(index);
	        	        		String tempStr = convertValue(tmpitem.getValue());
	        	        		StringTokenizer st = new StringTokenizer(tempStr,",");
	        	        		Boolean first = true; 
	        	        		try {
	        	        			// nextToken throws NoSuchElementException after the last
	        	        			// token, and that ends the loop. An empty string throws on the
	        	        			// first call, so the result stays "".
	        	        			String val = st.nextToken();
	        	        			do {
	        	        			if(val != null) {
	        	        				val = val.trim();
	        	        			}		        	        		          
	        	        		     if((val!=null) && (tempValue!=null) && (!tempValue.contains(val))) {
	        	        		  	   if(first==false) {
	        	        		  		   retVal += ",";
	        	        		  	   }
		        	        		   retVal += val.trim();
	        	        		   	   first = false; 
	        	        		     }
	        	        		  val=st.nextToken();
	        	        		} while(val != null);
	        	        		} catch(java.util.NoSuchElementException e) {
	        	        			String finalRetVal = retVal;
	        	        			log.debug(()->"Final attribute value: "+ finalRetVal);
	        	        		}
	        		        	tmpitem.setValue(retVal); 
	        	        	}
	        	        	else {	
	        	        		// On an API create there is no existing account value to remove
	        	        		// from.
	        	        		if(apiCreate) {
	        	        			oldvalue = "";
	        	        		}
	        	        		else {
	        	        			oldvalue = getOldAccountAttributeValue(userName, key, isApiOrCli);
	        	        		}
	        		        	// Here value is used as a regular expression. When the whole
	        		        	// current value matches it, the attribute is sent as an empty
	        		        	// value.
	        		        	if(oldvalue.matches(value)) {
	        		        	       current_item.setValue("");  
	        						   this.finalItems.add(current_item);
	        		        	}
	        		        	else {
	        		        		   StringTokenizer st = new StringTokenizer(oldvalue,",");
		        	        		   Boolean first = true; 
		        	        		   try {
		        	        			String val = st.nextToken();
		        	        			do {  
		        	        			if(val != null) {
		        	        				val = val.trim();
		        	        			}
		        	        		         if((val!=null) && (tempValue!=null) && (!tempValue.contains(val))) {	
		        	        		  	   if(first==false) {
		        	        		  		   retVal += ",";
		        	        		  	   }
			        	        		   retVal += val.trim();
		        	        		   	   first = false; 
		        	        		     }
		        	        		  val=st.nextToken();
		        	        		} while(val != null);
		        	        		} catch(java.util.NoSuchElementException e) {
		        	        			String finalRetVal = retVal;
		        	        			log.debug(()->"Final attribute value: "+ finalRetVal);
		        	        		}
		        	        		 
		        		        	current_item.setValue(retVal); 
		        		            this.finalItems.add(current_item);        		        		   

	        		       }	        		        
	        	        }
		          }
		          else {
		            	this.finalItems.add(current_item); //nonmulti add
		          }
		        } break;
		                default: {
		                	break;
		                }
		        }  	 
		  }  	  
 }
  
  /**
   * Order matters, since removeFromItems reads and extends the finalItems built by
   * createFinalItems. When items is null, finalItems is left as it was.
   */
  public void checkForListAttribute(String userName, List<Item> items, Boolean apiCreate, Boolean isApiOrCli)
  {
	  if(items != null) {
	  createFinalItems(userName, items, apiCreate, isApiOrCli);
	  removeFromItems(userName, items, apiCreate, isApiOrCli);
	  }
  }
  
  /**
   * Only items whose scope equals "*permissions*", ignoring case, count as permission removals. A
   * null item or null scope does not count.
   */
  private boolean isRemovePermissionOperation(Item current_item)
  {
    boolean result = false;
    if (current_item == null) {
      return result;
    }
    String scope = current_item.getScope();
    if ((scope == null) || (!scope.equalsIgnoreCase("*permissions*"))) {
      return result;
    }
    return true;
  }
  
  public Result updateAccount(String userName, List<Item> items)
  {
    Result result = new Result(Result.Status.Committed);
    String connectorCode="";
    String cCode = this.config.getString("ConnectorCode");
	if(null!=cCode) {
		connectorCode = cCode;	
	}
	// This is never an API create, so multi-valued attributes are merged with the account's
	// current values.
	checkForListAttribute(userName,items,false,true);
    
    // One command is built and run for each final item, in list order. The first non-zero status
    // aborts the remaining items.
    Iterator itr = finalItems.iterator();
    while (itr.hasNext()) 
    {      
      Item current_item = (Item)itr.next();      
      boolean isPermisionOperation = isRemovePermissionOperation(current_item);
      String cmdIdentifier;
      if (isPermisionOperation) {
        cmdIdentifier = "remove.account.permission";
      } else {
        cmdIdentifier = "modify.account";
      }
      CommandBuilder cmdObj = new CommandBuilder(cmdIdentifier, this.config, this.m_defaultCommandInfo);
      List item_list = new ArrayList();
      item_list.add(current_item);
      Command cmd = cmdObj.buildCommand(userName, item_list);
      this.m_objSshComm.setCommand(cmd.getCommandString());
      
      log.debug(()->"Command- Update User: "+ cmd.getCommandString());

      String strResult = "";
      String strStatus = "0";
      boolean bSkipCmdExecution = false;
      // On LINUX or SOLARIS, a command with no option added is not executed, and its status stays
      // "0".
      if (((connectorCode.equalsIgnoreCase("LINUX")) || (connectorCode.equalsIgnoreCase("SOLARIS"))) &&
    		  (cmd.noOptAdded) ) 
      {
    	  bSkipCmdExecution = true;
      }
      if (!bSkipCmdExecution)
      {
        strResult = this.m_objSshComm.sshCommandExecute();
        strStatus = this.m_objSshComm.getShellExecutionStatus();
      }
      if (!strStatus.matches("0")) {
        throw new InvalidResponseException(new StringBuilder().append("Command failed. Status: ").append(strStatus).append(" , Output: ").append(strResult).toString(), new StringBuilder().append("Make sure standalone command works with the UNIX terminal. The standalone command is - ").append(cmd.getCommandString()).toString(), null);
      }
     
      if(!isPermisionOperation) {
      if((connectorCode.equalsIgnoreCase("LINUX")) || (connectorCode.equalsIgnoreCase("SOLARIS"))) {
    	  // This runs once after every non-permission item and is passed the full original items
    	  // list.
    	  setAddnlAttr(userName, items);
      }
      }
    } 
    return result;
  }
  
 }
