/*
 * Reads, adds, updates and deletes group-style entitlement objects over a ConnectSM connection and
 * returns the parsed reply as an attribute map. Each operation first generates a SIID, sends a
 * start-service request and reads responses until one with that SIID and the expected status code
 * arrives. It then builds a header and a "0503" body whose length fields count bytes in the
 * connection's EBCDIC charset. It wraps them as "a " plus an 8-width total length, sends the
 * message and reads one reply. Finally it calls SMConstants.endTransaction with the incremented
 * sequence and passes the reply bytes to SMCommon.parseResponse.
 */
package branobex.connector.sm;

import connector.common.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

public class SMEntitlementObject
{
	/**
	 * One static logger shared by every instance; the wait loops log SIID mismatches to it and
	 * getObject logs missing objects at debug level.
	 */
	private static Log log = LogFactory.getLog(SMEntitlementObject.class);
/*
*GET Group
*/
	
	public Map<String,Object> getObject(final String strObjectName, ConnectSM objConnectSM, Schema objSchema,Application app)throws Exception {

		// Check that the ObjectName is not null or empty
	    if(Util.isNullOrEmpty(strObjectName)) {
	      // A null or empty name fails here, before any connection traffic, with message keys that
	      // carry the schema's object type and identity attribute.
	      InvalidConfigurationException e = new InvalidConfigurationException();
	      e.setDetailedError("err_msg_pe2_empty_IdentityAttribute",
	    		  new Object[] {objSchema.getObjectType(), objSchema.getIdentityAttribute()});
	      e.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute", new Object[] {objSchema.getIdentityAttribute()});
	      throw e;
	    }

		// The request goes out with sequence 2; the increment after Send means endTransaction
		// receives 3.
		short sSeq = 0x0002;
		String strBuffer = null;
		StringBuilder strRequestHeader = null;
		StringBuilder strRequestResHeader = null;
		StringBuilder strMessage = null;
		String strResponse = null;
		Map<String, Object> mapReturn = null;
		// Every length field below counts bytes encoded in this charset, not Java chars, so a
		// character that encodes to several bytes adds several to the count.
		String ebcdicSet = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
				
	   	    	// The read path passes "F" here and to the header and endTransaction calls; the
	   	    	// three write methods pass "T" in the same places.
	   	    	SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
	    	    try {
	    	        strResponse = objConnectSM.Receive();
	    	    	String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
	    	        String strSiid = null;
			        String strErrorCode= null;
			        boolean cont = true;
			        
			        // Responses are read until one carries this SIID at offsets 1 to 10 and the
			        // code "T"+encryption type+"CC" at offsets 29 to 33. Non-matching responses
			        // are logged and dropped, so the loop blocks for as long as no match arrives.
			        // A response shorter than 33 chars throws StringIndexOutOfBoundsException from
			        // substring.
			        while(cont) {
	    	        	strSiid = strResponse.substring(1,10);
				        strErrorCode=strResponse.substring(29,33);
						if (strErrorCode.equals(strTemp) && strSiid.equals(strSIID)){
						cont =false;
						continue;
				        }else {
				        	log.error("Incorrect transaction received on this connection for expecting SIID :" +strSIID + " received transaction with SIID: " +strSiid); 
						}
				        strResponse = objConnectSM.Receive();
			        }  

		    	    // The record type is "I" followed by getRecordType's letter. For example,
		    	    // object type "role" gives "II", and "group" or any unlisted type gives "IB".
		    	    String tmpRecType = "I"+ getRecordType(objSchema.getObjectType());
		    	    strBuffer = SMCommon.createCommonAndApplicationHeader("F", strSIID, sSeq, false, objConnectSM.GetEncryptionType(), tmpRecType, 1);
		    	    strRequestHeader = new StringBuilder(strBuffer);
		    	    /* Step II: record type 0503 */
		    	    strRequestResHeader = new StringBuilder("0000");
		    	    strRequestResHeader.append("0503");
		    	    strRequestResHeader.append(SMConstants.ConvertToHexString(strObjectName.getBytes(ebcdicSet).length, 3));
		    	    strRequestResHeader.append(strObjectName);
		    	    // After the name come seven fixed "001\" fields and then "000000", so the read
		    	    // body's layout does not depend on the schema.
		    	    strRequestResHeader.append("001" + "\\" +"001" + "\\" +"001" + "\\" +"001" + "\\" +"001" + "\\" +"001" + "\\" +"001" + "\\");
		    	    strRequestResHeader.append("000000");
		    	    
		    	    strBuffer = strRequestResHeader.toString();
		    	    // The 4-width length field counts itself. For example, a 40-byte body is
		    	    // announced as 44.
		    	    strBuffer = SMConstants.ConvertToHexString(4 +strBuffer.getBytes(ebcdicSet).length, 4);
		    	    strRequestHeader.append(strBuffer);
		    	    strRequestHeader.append(strRequestResHeader);
		    	    strRequestResHeader = null;
		   
		    	    strBuffer = strRequestHeader.toString();
		    	    // The outer 8-width length covers header plus body but not the "a " prefix or
		    	    // the length field itself.
		    	    strBuffer = SMConstants.ConvertToHexString(strBuffer.getBytes(ebcdicSet).length,8);
		    	    strMessage = new StringBuilder("a ");
		    	    strMessage.append(strBuffer);
		    	    strMessage.append(strRequestHeader);

		    	    strBuffer =null;
		    	    strRequestHeader = null;

		    	    objConnectSM.Send(strMessage.toString());
		    	    // The sequence is bumped only after Send, so the value passed to
		    	    // endTransaction is one more than the request's.
		    	    sSeq++;
		    	    strMessage =null;
		    	    strResponse = objConnectSM.Receive();
	    	    } catch (Exception e){
	    	    	if (log.isErrorEnabled())
        				log.error("Exception in getEntitlementObject:"+e.getMessage(),e);
	    	    	throw e;
	    	    }
			
	    	    SMConstants.endTransaction(objConnectSM, "F", strSIID, sSeq);

				// Parsing uses the same charset that sized the request fields.
				mapReturn = SMCommon.parseResponse(strResponse.getBytes(ebcdicSet), objSchema,ebcdicSet,app);
				// SP_Exist "0" means not found and "3" means an error whose text is in
				// SP_ActualMsg. Any other value, or none, returns the map unchanged.
				if(mapReturn.get("SP_Exist") != null && (mapReturn.get("SP_Exist").equals("0"))) {
					log.debug("Object does not exist");
					throw new ObjectNotFoundException();
				}
				
				if(mapReturn.get("SP_Exist") != null && (mapReturn.get("SP_Exist").equals("3"))) {
					log.debug("Error occured while getObject.");
					throw new ObjectNotFoundException((String)mapReturn.get("SP_ActualMsg"));
				}

	    	    return mapReturn;  

	}
	
	/* 
	 * Function to create a new request for adding a Entitlement Object.
	 */
	public Map<String, Object> AddGroup(final String strGroup, ConnectSM objConnectSM, final Map<String, Object> addInfoKeys,final String strOE, final String strPG, Schema objSchema,Application app)throws Exception {

		String strSIID = null;
		String ebcdicSet = null;
		short sSeq = 0x0002;
		String strResponse = null;
		String strHeaderLength = null;
		String strRequestHeader = null;
		String strRequestResHeader = null;
		Map<String, Object> mapReturn = null;


			    		// AddGroup follows the same order as getObject but has no catch block, so
			    		// any exception propagates and endTransaction is skipped.
			    		ebcdicSet = objConnectSM.getEbcdicCharset();
			    		strSIID = SMConstants.GenerateSIID();
			    	    	
			    	    	SMConstants.sendStartService(objConnectSM, strSIID, "T", false);
				    	  	strResponse = objConnectSM.Receive();
			    	        String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			    	        String strSiid = null;
					        String strErrorCode= null;
					        boolean cont = true;
					        while (cont) {
					        	strSiid = strResponse.substring(1,10);
					        	strErrorCode = strResponse.substring(29,33);
								if (strErrorCode.equals(strTemp) && strSiid.equals(strSIID)){
									cont = false;
									continue;
								}else {
									log.error("Incorrect transaction received on this connection for expecting SIID :" +strSIID + " received transaction with SIID: " +strSiid);
								}
								strResponse	 = objConnectSM.Receive();
							}
			    			// The header is built by hand here instead of by
			    			// SMCommon.createCommonAndApplicationHeader. It ends in a five-char
			    			// operation code, which is the only header field that differs between
			    			// AddGroup, UpdateGroup and DeleteGroup.
			    			strRequestHeader = "T";
			    	        strRequestHeader += strSIID;
			    	        strRequestHeader += SMConstants.ConvertToIntString(sSeq, 6);
			    	        strRequestHeader += "OG";			    	        
			    	        strRequestHeader += "S";
			    	        strRequestHeader += "01"; 
			    	        strRequestHeader += "SAILPOIN";			    	        
			    	        strRequestHeader += ("T" + objConnectSM.GetEncryptionType());
			    	        strRequestHeader += "AB001";


			    			/* Step II */
			    			strRequestResHeader = "0000";
			    			strRequestResHeader += "0503";
			    			String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(ebcdicSet).length, 3);
			    			strRequestResHeader += strGroupLen;
			    			// Appending "" for a zero length leaves the result the same as
			    			// appending the empty name, so an empty group name sends only "000".
			    			if (strGroupLen.equalsIgnoreCase("000"))
			    			{
			    				strRequestResHeader += "";
			    			}
			    			else
			    			{
			    			strRequestResHeader += strGroup;
			    			}
			    			// strOE and strPG are each sent as a 3-width byte length followed by
			    			// the text; a null value throws NullPointerException from getBytes.
			    			String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(ebcdicSet).length, 3);
			    			strRequestResHeader += strOELen;
			    			if (strOELen.equalsIgnoreCase("000")){
			    				strRequestResHeader += "";
			    			}else{
			    			strRequestResHeader += strOE;
			    			}
			    			String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(ebcdicSet).length, 3);
			    			strRequestResHeader += strPGLen;
			    			if (strPGLen.equalsIgnoreCase("000")){
			    				strRequestResHeader += "";
			    			}else{
			    			strRequestResHeader += strPG;
			    			}
			    			// The pair count is the full map size, and the loop emits one pair per
			    			// entry, null values included, so the count and the pairs stay in
			    			// step.
			    			String includePairs =	SMConstants.ConvertToHexString(addInfoKeys.size(), 3) ;
			    			strRequestResHeader += includePairs ;
											
			    			// get values for keys.
			    			Set<Map.Entry<String,Object>> entries = addInfoKeys.entrySet();
			    			Iterator<Map.Entry<String,Object>> it = entries.iterator();
			    			// get multiColumnSeperator
			    			String  smMultiColumnSeperator =  SMCommon.getAttribute(app,"multiColumnSeperator",new String());
			    			// Each separator character is backslash-escaped so replaceAll matches
			    			// it literally; for example "|#" becomes the regex \|\# and matches
			    			// only that two-char sequence.
			    			if(!Util.isNullOrEmpty(smMultiColumnSeperator)) {
			    			    // Escape each separator character so it is matched literally by replaceAll
			    			    char[] sepChars = smMultiColumnSeperator.toCharArray();
			    			    String newSepStr = "";
			    			    for(char ch : sepChars) {
			    				newSepStr += "\\"+ch;
			    			    }
			    			    smMultiColumnSeperator = newSepStr;
			    			} else {
			    			    // With no configured separator, "#" is used, and it needs no
			    			    // escaping in a regex.
			    			    smMultiColumnSeperator = "#";
			    			}

			    			while (it.hasNext()) {

			    				Map.Entry<String,Object> entry = it.next();
			    				String key = entry.getKey();
			    				// Key lengths take 2 chars and value lengths take 4 or
			    				// GetAddInfoLength chars, so a key's encoded length must fit the
			    				// narrower field.
			    				String keyLen = SMConstants.ConvertToHexString(key.getBytes(ebcdicSet).length, 2);
			    				boolean multi = objSchema.isMultiValued(key);
			    				if (multi){

			    					// Keys the schema marks multi-valued are tagged "1B"; all
			    					// other keys are tagged "1A" and use a fixed 4-width value
			    					// length.
			    					strRequestResHeader += "1B";
			    					strRequestResHeader += keyLen;
			    					strRequestResHeader += key;
			    					 
			    					// get values for key

			    					String strValue = new String();
			    					char delimit  = (char)0x01;
			    					char delimitForCol  = (char)0x02;
			    					if((entry.getValue() != null) && (entry.getValue() instanceof List ))
			    					{
			    						List<String> l = (List<String>)entry.getValue();
			    						// List items are joined with 0x01, and null or empty items
			    						// are skipped. The delimiter is added by position only, so
			    						// ["x","","y"] gives x,0x01,y while ["x","y",""] gives
			    						// x,0x01,y,0x01.
			    						for (int j = 0;j < l.size(); j++)
			    						{
			    							String tmpStr = l.get(j);
			    							if (tmpStr!=null && tmpStr.length() > 0){
			    								// Keys in groupAttributesWOMultipleColumns keep the
			    								// separator as is, while other keys have it replaced
			    								// by 0x02. For example, "a#b" becomes a,0x02,b with
			    								// the default separator.
			    								if(!SMConstants.groupAttributesWOMultipleColumns.contains(key)) {
			    									tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
			    								}

			    								strValue += tmpStr;
			    								if (j < (l.size()-1))
			    									strValue += delimit;
			    							}
			    						}

			    					}else{
			    						strValue = "";
			    						if (entry.getValue() != null)
			    							strValue = String.valueOf(entry.getValue());
			    						// A non-list value is stringified, and the separator is
			    						// replaced here regardless of the exemption set. Each
			    						// newline then becomes 0x01, so "r1\nr2" is sent as two
			    						// values, r1 and r2.
			    						if(strValue!=null && strValue.length() > 0) {

			    							strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
			    							String newVal = "";
			    							for(int k=0; k < strValue.length() ; k++) {
			    								char ch = strValue.charAt(k);
			    								if(ch == '\n') {
			    									ch = delimit;
			    								}
			    								newVal+=ch;
			    							}
			    							strValue = newVal;
			    						}
			    					 }
			    					// Multi-valued lengths use the width from GetAddInfoLength,
			    					// not the fixed 4 used for single values.
			    					String valueLen = SMConstants.ConvertToHexString((strValue).getBytes(ebcdicSet).length, SMConstants.GetAddInfoLength());
			    					strRequestResHeader += valueLen;
			    					strRequestResHeader += strValue;
			    				}
			    				else{

			    					strRequestResHeader += "1A";
			    					strRequestResHeader += keyLen;
			    					strRequestResHeader += key;
			    					String value = "";
			    					if (entry.getValue() != null){
			    						// Any object is sent through String.valueOf, and null is
			    						// sent as an empty value with length zero.
			    						value = String.valueOf(entry.getValue());
			    					}
			    					String valueLen = SMConstants.ConvertToHexString(value.getBytes(ebcdicSet).length, 4);
			    					strRequestResHeader += valueLen;
			    					strRequestResHeader += value;

			    				}
			    			}//end of while 
			    	
			    			strHeaderLength = strRequestResHeader;
			    			// As in getObject, the body length adds 4 for its own field before
			    			// being appended to the header.
			    			strHeaderLength = SMConstants.ConvertToHexString(4 + strHeaderLength.getBytes(ebcdicSet).length, 4);
			    			strRequestHeader += strHeaderLength; 
			    			strRequestHeader += strRequestResHeader;
			    			
			    			strHeaderLength = strRequestHeader;
			    			strHeaderLength = SMConstants.ConvertToHexString(strHeaderLength.getBytes(ebcdicSet).length, 8);   
			    			String strMessage = "a " + strHeaderLength + strRequestHeader;

			    	    	objConnectSM.Send(strMessage);
			    	    	sSeq++;
			    	    	strResponse = objConnectSM.Receive();
			    	    	// The reply is read once with no SIID check, unlike the start-service
			    	    	// wait loop above.
			    	    	SMConstants.endTransaction(objConnectSM, "T", strSIID, sSeq);
			    	    	mapReturn = SMCommon.parseResponse(strResponse.getBytes(ebcdicSet), objSchema, ebcdicSet,app);
			    	    	
			    	    	return mapReturn;		
	}
	
	
	
	
	
	/* Function to update an entitlement object. 
	 */
	public Map<String, Object> UpdateGroup(final String strGroup,ConnectSM objConnectSM, final Map<String, Object> addInfoKeys, final String strGroupPR, Schema objSchema,Application app)throws Exception{

		String strSIID = null;
		String ebcdicSet = null;
		short sSeq = 0x0002;
		String strResponse = null;
		String strHeaderLength = null;
		String strRequestHeader = null;
		String strRequestResHeader = null;
		Map<String, Object> mapReturn = null;

				// UpdateGroup repeats AddGroup's handshake and pair encoding; only the operation
				// code and the fixed body fields differ.
				ebcdicSet = objConnectSM.getEbcdicCharset();
	    		strSIID = SMConstants.GenerateSIID();
    	    	
	    	    	SMConstants.sendStartService(objConnectSM, strSIID, "T",false);
	    	  		strResponse = objConnectSM.Receive();
	    	  		
	    	  		
	    	        String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			    	boolean cont = true;
			    	while (cont) {
			    		
		    	        String strSiid = strResponse.substring(1,10);
				        String strErrorCode= strResponse.substring(29,33);
						if (strErrorCode.equals(strTemp) && strSiid.equals(strSIID)){
						cont = false;
						continue;
				        }else {
				        	log.error("Incorrect transaction received on this connection for expecting SIID :" +strSIID + " received transaction with SIID: " +strSiid);
						}
				        strResponse	= objConnectSM.Receive();
		    	    }
			    	
	    			strRequestHeader = "T";
	    	        strRequestHeader += strSIID;
	    	        strRequestHeader += SMConstants.ConvertToIntString(sSeq, 6);
	    	        strRequestHeader += "OG";	    	        
	    	        strRequestHeader += "S";
	    	        strRequestHeader += "01";	    	        
	    	        strRequestHeader += "SAILPOIN"; 
	    	        strRequestHeader += ("T" + objConnectSM.GetEncryptionType());
	    	        // The operation code here is "UB001", where AddGroup uses "AB001" and
	    	        // DeleteGroup uses "DB001".
	    	        strRequestHeader += "UB001";

	    			/* Step II */
	    			strRequestResHeader = "0000";
	    			strRequestResHeader += "0503";
	    			String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(ebcdicSet).length, 3);
	    			strRequestResHeader += strGroupLen;
	    			// The group name is appended even when empty; its 3-width length is then
	    			// "000".
	    			strRequestResHeader += strGroup;
	    			// One fixed "001\" field sits between the group name and strGroupPR, in the
	    			// place AddGroup uses for strOE.
	    			strRequestResHeader += "001\\";
	    			String strPGLen = SMConstants.ConvertToHexString(strGroupPR.getBytes(ebcdicSet).length, 3);
	    			strRequestResHeader += strPGLen;
	    			if (strPGLen.equalsIgnoreCase("000"))
	    			{
	    				strRequestResHeader += "";
	    			}
	    			else
	    			{
	    				strRequestResHeader += strGroupPR;
	    			}
	    			
	    			String includePairs =	SMConstants.ConvertToHexString(addInfoKeys.size(), 3) ;
	    			strRequestResHeader += includePairs ;
									
	    			// get values for keys from the args.
	    			Set<Map.Entry<String,Object>> entries = addInfoKeys.entrySet();
	    			Iterator<Map.Entry<String,Object>> it = entries.iterator();
	    			// get multiColumnSeperator
	    			String  smMultiColumnSeperator =  SMCommon.getAttribute(app,"multiColumnSeperator",new String());
	    			if(!Util.isNullOrEmpty(smMultiColumnSeperator)) {
	    			    // Escape each separator character so it is matched literally by replaceAll
	    			    char[] sepChars = smMultiColumnSeperator.toCharArray();
	    			    String newSepStr = "";
	    			    for(char ch : sepChars) {
	    				newSepStr += "\\"+ch;
	    			    }
	    			    smMultiColumnSeperator = newSepStr;
	    			} else {
	    			    smMultiColumnSeperator = "#";
	    			}
	    			while (it.hasNext()) {
	    				  
	    				Map.Entry<String,Object> entry = it.next();
	    				String key = entry.getKey();
	    				// Key length here is the key's char count, whereas the value lengths below
	    				// count encoded bytes.
	    				String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
	    				boolean multi = objSchema.isMultiValued(key);
	    				if (multi){

	    					strRequestResHeader += "1B";
	    					strRequestResHeader += keyLen;
	    					strRequestResHeader += key;
	    				// get values for key

	    					String strValue = new String();
	    					char delimit  = (char)0x01;
	    					char delimitForCol  = (char)0x02;
	    					if((entry.getValue() != null) && (entry.getValue() instanceof List ))
	    					{
	    						List<String> l = (List<String>)entry.getValue();
	    						for (int j = 0;j < l.size(); j++)
	    						{
	    							String tmpStr = l.get(j);
	    							if (tmpStr!=null && tmpStr.length() > 0){
	    								// The same exemption rule as AddGroup applies: listed keys
	    								// keep separator characters inside list items.
	    								if(!SMConstants.groupAttributesWOMultipleColumns.contains(key)) {
	    									tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
	    								}
	    								strValue += tmpStr;
	    								if (j < (l.size()-1))
	    									strValue += delimit;
	    							}
	    						}

	    					}else{
	    						strValue = "";
	    						if (entry.getValue() != null)
	    							strValue = String.valueOf(entry.getValue());
	    						if(strValue!=null && strValue.length() > 0) {

	    							strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
	    							String newVal = "";
	    							for(int k=0; k < strValue.length() ; k++) {
	    								char ch = strValue.charAt(k);
	    								// Newlines in a scalar multi-valued value turn into 0x01
	    								// value delimiters, as in AddGroup.
	    								if(ch == '\n') {
	    									ch = delimit;
	    								}
	    								newVal+=ch;
	    							}
	    							strValue = newVal;
	    						}
	    					 }
	    					String valueLen = SMConstants.ConvertToHexString((strValue).getBytes(ebcdicSet).length, SMConstants.GetAddInfoLength());
	    					strRequestResHeader += valueLen;
	    					strRequestResHeader += strValue;
	    				}
	    				else{

	    					strRequestResHeader += "1A";
	    					strRequestResHeader += keyLen;
	    					strRequestResHeader += key;
	    					String value = "";
	    					if (entry.getValue() != null){
	    						value = String.valueOf(entry.getValue());
	    					}
	    					String valueLen = SMConstants.ConvertToHexString(value.getBytes(ebcdicSet).length, 4);
	    					strRequestResHeader += valueLen;
	    					strRequestResHeader += value;

	    				}
			    	
	    	    }//end of while
	    			strHeaderLength = strRequestResHeader;
	    			// The length field counts itself, so a body of n bytes is announced as n+4.
	    			strHeaderLength = SMConstants.ConvertToHexString(4 + strHeaderLength.getBytes(ebcdicSet).length, 4);
	    			strRequestHeader += strHeaderLength; 
	    			strRequestHeader += strRequestResHeader;
	    			
	    			strHeaderLength = strRequestHeader;
	    			strHeaderLength = SMConstants.ConvertToHexString(strHeaderLength.getBytes(ebcdicSet).length, 8);   
	    			String strMessage = "a " + strHeaderLength + strRequestHeader;
	    			   
	    	    	objConnectSM.Send(strMessage);
	    	    	sSeq++;
	    	    	strResponse = objConnectSM.Receive();
	    	    	
	    	    	// endTransaction gets sequence 3 because the request used 2 and the counter
	    	    	// was bumped after Send.
	    	    	SMConstants.endTransaction(objConnectSM, "T", strSIID, sSeq);
	    	    	mapReturn = SMCommon.parseResponse(strResponse.getBytes(ebcdicSet), objSchema, ebcdicSet,app);
        		return mapReturn;
	}
	
	/*
	* Function to delete a  Entitlement Object
	*/
	public Map<String, Object> DeleteGroup(final String strGroup,ConnectSM objConnectSM, final Map<String, Object> addInfoKeys, Schema objSchema,Application app)throws Exception{

		String strSIID = null;
		String ebcdicSet = null;
		short sSeq = 0x0002;
		String strResponse = null;
		String strHeaderLength = null;
		String strRequestHeader = null;
		String strRequestResHeader = null;
		Map<String, Object> mapReturn = null;

	    	    
    			// DeleteGroup sends the same kind of framed message as the other writes, but it
    			// encodes the extra pairs more simply.
    			ebcdicSet = objConnectSM.getEbcdicCharset();
    			strSIID = SMConstants.GenerateSIID();
	    	    	
	    	        SMConstants.sendStartService(objConnectSM, strSIID, "T",false);
	    	  		strResponse = objConnectSM.Receive();
	    	  	    	        
	    	  		String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			    	boolean cont = true;
			    	while(cont) {
		    	        String strSiid = strResponse.substring(1,10);
				        String strErrorCode = strResponse.substring(29,33);
						if (strErrorCode.equals(strTemp) && strSiid.equals(strSIID)){
						cont =false;
						continue;
				        }else {
				        	log.error("Incorrect transaction received on this connection for expecting SIID :" +strSIID + " received transaction with SIID: " +strSiid);
						}
				        strResponse = objConnectSM.Receive();
		    	    }
			    	
    				strRequestHeader = "T";
	    	        strRequestHeader += strSIID;
	    	        strRequestHeader += SMConstants.ConvertToIntString(sSeq, 6);
	    	        strRequestHeader += "OG";	    	        
	    	        strRequestHeader += "S";
	    	        strRequestHeader += "01";
	    	        strRequestHeader += "SAILPOIN"; 
	    	        strRequestHeader += ("T" + objConnectSM.GetEncryptionType());
	    	        strRequestHeader += "DB001";

	    			/* Step II */
	    			strRequestResHeader = "0000";
	    			strRequestResHeader += "0503";
	    			String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(ebcdicSet).length, 3);
	    			strRequestResHeader += strGroupLen;
	    			strRequestResHeader += strGroup;
	    			// Two fixed "001\" fields follow the group name in place of the owner fields
	    			// that AddGroup and UpdateGroup send.
	    			strRequestResHeader += "001\\";
	    			strRequestResHeader += "001\\";
							
	    			Set<Map.Entry<String,Object>> entries = addInfoKeys.entrySet();
	    			Iterator<Map.Entry<String,Object>> it = entries.iterator();
	    			String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3) ;
	    			strRequestResHeader += addNum;
			    			
	    			// Every entry is sent as a single-valued "1A" pair whatever the schema says. A
	    			// List value therefore goes out as its String.valueOf text, with no separator
	    			// or newline conversion.
	    			while (it.hasNext()) {
	    				  
	    				strRequestResHeader += "1A";
	    				Map.Entry<String,Object> entry = it.next();
	    				String key = entry.getKey();
	    				String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
	    				strRequestResHeader += keyLen;
	    				strRequestResHeader += key;
	    				String value = "";
	    				if (entry.getValue() != null){
	    					value = String.valueOf(entry.getValue());
	    				}
	    				// Value lengths here use the GetAddInfoLength width for all pairs, while
	    				// AddGroup and UpdateGroup use width 4 for single-valued pairs.
	    				String valueLen = SMConstants.ConvertToHexString(value.getBytes(ebcdicSet).length, SMConstants.GetAddInfoLength());
	    				strRequestResHeader += valueLen;
	    				strRequestResHeader += value;
			    			
	    	        }//end of while
			    		
	    			strHeaderLength = strRequestResHeader;
	    			strHeaderLength = SMConstants.ConvertToHexString(4 + strHeaderLength.getBytes(ebcdicSet).length, 4);
	    			strRequestHeader += strHeaderLength;
	    			strRequestHeader += strRequestResHeader;
	    			
	    			strHeaderLength = strRequestHeader;
	    			strHeaderLength = SMConstants.ConvertToHexString(strHeaderLength.getBytes(ebcdicSet).length, 8);
	    	    	
	    			String strMessage = "a " + strHeaderLength + strRequestHeader;

	    	    	objConnectSM.Send(strMessage);

	    	    	sSeq++;
	    	    	strResponse = objConnectSM.Receive();

	    	    	SMConstants.endTransaction(objConnectSM, "T", strSIID, sSeq);
	    	    	// Unlike getObject, no SP_Exist check is made here, so the caller receives the
	    	    	// parsed map whatever status it holds.
	    	    	mapReturn = SMCommon.parseResponse(strResponse.getBytes(ebcdicSet), objSchema, ebcdicSet,app);
        		 return  mapReturn;
     }
	
	/**
	 * Maps the schema object type to the one-letter record type used in getObject: "group" gives
	 * B, "role" gives I, "source" gives U, and any other string gives B. A null argument throws
	 * NullPointerException from the string switch.
	 */
	public static String getRecordType(String objectType) {
		String recordType="";
		switch(objectType) {
			case "group" : recordType = "B";
			break;
			case "role" : recordType = "I";
			break;
			case "source" : recordType = "U";
			break;
			default : recordType = "B";
		}
		
		return recordType;
	}
}
