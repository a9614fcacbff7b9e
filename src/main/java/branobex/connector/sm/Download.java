package branobex.connector.sm;

import connector.common.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;

public class Download {
	private static Log log = LogFactory.getLog(Download.class);

	List<Map<String, Object>> listKeywords;
	Map<String, Object> groupConnections;
	String strSIID;
	int count;
	int complete;
	Boolean hasMore;
	String type;
	String lastProcessedUserId;
	ArrayList<String> lastUserGroupList;
	int value;
   
	Map<String, String> uidStructDefaultMap; 
	int nLIDLength;

    Download(String type, int value) {
		uidStructDefaultMap = new LinkedHashMap<String, String>();
        listKeywords = new ArrayList<Map<String, Object>>();
        groupConnections = new HashMap<String, Object>();
        strSIID = SMConstants.GenerateSIID();
        count = 1;
        complete = 0;
        hasMore = true;
        this.type = type;
        this.value = value;
        lastProcessedUserId = null;
        lastUserGroupList = null;

        uidStructDefaultMap.put("ROLE", "0:0:8"); 
		uidStructDefaultMap.put("NCB-FUNC", "0:8:1");
		uidStructDefaultMap.put("NCB-GROUP", "0:9:3");
		uidStructDefaultMap.put("NCB-RES1", "0:12:1");
		uidStructDefaultMap.put("NCB-RES2", "0:13:1");
		uidStructDefaultMap.put("NCB-RES3", "0:14:1");
		uidStructDefaultMap.put("NCB-RES4", "0:15:1");
		uidStructDefaultMap.put("LID", "0:16:8");
		nLIDLength = 8;
    }
    
    /**
     * This method set user scope 
     * @param objConnectSM
     * @param userFilter
     * @throws Exception
     */
    void setUserScope(final ConnectSM objConnectSM, final List<String> userFilter) throws Exception{
    	StringBuffer strReqGenHeader = new StringBuffer("D");
       	strReqGenHeader.append(strSIID);
       	strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
       	count++;
       	strReqGenHeader.append("OG");
       	strReqGenHeader.append("S");
       	strReqGenHeader.append("01");
       	strReqGenHeader.append("SAILPOIN");
       	strReqGenHeader.append("T");
       	strReqGenHeader.append(objConnectSM.GetEncryptionType());
    	strReqGenHeader.append("AY");                                    
    	strReqGenHeader.append(SMConstants.ConvertToHexString(userFilter.size(),3));
    	StringBuffer scopeMsg = new StringBuffer();
    	for(String filter : userFilter)
    	{
    		if(Util.isNotNullOrEmpty(filter)) {
	    		String strUserStartWith = SMConstants.ConvertToHexString(filter.length(),3) + filter;
	    		StringBuffer oneMsg = new StringBuffer ("000000001");
		    	oneMsg.append(strUserStartWith);
		    	scopeMsg.append(SMConstants.ConvertToHexString(4+oneMsg.length(),4) + oneMsg.toString());
    		}
    	}

    	strReqGenHeader.append(scopeMsg);
    	String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
    	objConnectSM.Send(strReq);

    	// ### Receive Loop ###
    	try {
    		String strResponse;
    		String strTemp;
    	    strResponse = objConnectSM.Receive();       
    	    strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

    		do {
    		    if(strResponse.contains(strTemp)) {
    		    	break;
    			}
    		    strResponse = objConnectSM.Receive();
    		 }
    		while(true);

    	}
    	catch (Exception E) {
    		throw E;
    	}

    }

    public void download(ConnectSM objConnectSM, String type, Application app) throws Exception {
    	SMConstants.sendStartService(objConnectSM, strSIID, "D", false);
    	count++;
    	try {
    		String strResponse;
    		String strTemp;
    	    strResponse = objConnectSM.Receive();       
    	    strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

    		do {
    		    if(strResponse.contains(strTemp)) {
    		    	break;
    			}
    		    strResponse = objConnectSM.Receive();
    		 }
    		while(true);
    		
        	StringBuffer strReqGenHeader;
        	
    		if(!objConnectSM.disableOnePhaseAggregation) {
    			SMConstants.checkNewAgent(strResponse, objConnectSM);
    		}
    		
    	   	strReqGenHeader = new StringBuffer("D");
           	strReqGenHeader.append(strSIID);
           	strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
			count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
       		strReqGenHeader.append("01");
       		strReqGenHeader.append("SAILPOIN");
	    	strReqGenHeader.append("T");
	    	strReqGenHeader.append(objConnectSM.GetEncryptionType());
			String strGroupAttr = "";
			if(type.equalsIgnoreCase("account")) {
		   		if (app.getSchema("account").getAttributeDefinition("groups") != null)
		   			strGroupAttr = "groups";
			}
			strReqGenHeader.append("PS");
			Boolean isFilterEmpty = true;

			List userFilter = app.getListAttributeValue("accountStartsWithFilter");
			if (!Util.isEmpty(userFilter)) {
				Iterator it = userFilter.iterator();
				while(it.hasNext())
				{
					String filter = (String) it.next();
					if (Util.isNullOrEmpty(filter)) {
						it.remove();
					}
				}
			}

			if (!Util.isEmpty(userFilter)) {
				isFilterEmpty = false;
				strReqGenHeader.append("120000000000002");
			}
			else {
				strReqGenHeader.append("120000000000001");
			}

			appendAggregationTypeBit(strReqGenHeader, strGroupAttr, objConnectSM);
			
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
			objConnectSM.Send(strReq);

			strResponse = objConnectSM.Receive();       
			strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
	
			do {
			  if(strResponse.contains(strTemp)) {
			    	if (!isFilterEmpty) {
			    		sortFilterStrings(userFilter, objConnectSM.getEbcdicCharset());
			    		setUserScope(objConnectSM, userFilter);
				    }

			    	strReqGenHeader = new StringBuffer("D");
		           	strReqGenHeader.append(strSIID);
		           	strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
					count++;
					strReqGenHeader.append("OG");
					strReqGenHeader.append("S");
		       		strReqGenHeader.append("01");
		       		strReqGenHeader.append("SAILPOIN");
			    	strReqGenHeader.append("T");
			    	strReqGenHeader.append(objConnectSM.GetEncryptionType());
			    	strReqGenHeader.append("PS");

			    	if (!isFilterEmpty) {
						strReqGenHeader.append("120000000000002");
					}
					else {
						strReqGenHeader.append("120000000000001");
					}

					appendAggregationTypeBit(strReqGenHeader, strGroupAttr, objConnectSM);
					strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
				  	objConnectSM.Send(strReq);       	
			      	break;
			  }
			  strResponse = objConnectSM.Receive();       
			}
			while(true);
    	} catch (Exception e) {
    		if (log.isErrorEnabled()) {
    			log.error("Exception while download:" + e.getMessage(), e);
    		}
    		if (!(e instanceof SMException)) {
    			DownloadEnd(objConnectSM);
    		}
    		throw e;
    	}
    }

	/**
	 * This method converts the filter to upper case and sorts it according to 
	 * EBCDIC encoding
	 * @param userFilter filter to be sorted
	 * @param charsetName character set
	 */
	private void sortFilterStrings(List<String> userFilter, String charsetName) {
		userFilter.replaceAll(filterString -> filterString.trim().toUpperCase());
		final Charset ch = SMCommon.getCharacterSet(charsetName);
		Comparator<String> encComparator = (p, p1) -> ch.encode(p).compareTo(ch.encode(p1));
		Collections.sort(userFilter, encComparator);
	}
    
    /**
     * Appends the aggregation type digit to the download specific packet
     * 3 for groups, 4 for accounts, 5 for accounts with groups when one phase
     * aggregation is disabled, 6 for roles and 7 for sources
     * @param strReqGenHeader- Header in Download Specific packet to be appended with type
     * @param strGroupAttr - To check if account has groups attribute.
     */
	private void appendAggregationTypeBit(StringBuffer strReqGenHeader, String strGroupAttr, final ConnectSM objConnectSM) {
		if(type.equalsIgnoreCase("account")) {
   			if("groups".equals(strGroupAttr) && objConnectSM.disableOnePhaseAggregation)
   				strReqGenHeader.append("5");
   			else
				strReqGenHeader.append("4");
   		}else if(type.equalsIgnoreCase("group")){
   			strReqGenHeader.append("3");
   		}else if(type.equalsIgnoreCase("role")){
   			strReqGenHeader.append("6");
   		}else if(type.equalsIgnoreCase("source")){
   			strReqGenHeader.append("7");
   		}
	}

	/**
     * Method to download the already requested data
     * 
     * @param objConnectSM connect
     * @param schema Schema object
     * @param objType object type
     * @throws Exception 
     */
	public List<Map<String, Object>> downloadNext(final ConnectSM objConnectSM, final Schema schema, final String objType, final Application app)
			throws Exception {
		boolean endDownloadSent = false;
		long ThreadId = Thread.currentThread().getId();
		listKeywords.clear();
		groupConnections.clear();

		try {
			List<String> packetList = new ArrayList<>();
			boolean sendConfirmation = true;
			
			String encoding = objConnectSM.getEbcdicCharset();
			
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Encoding: " + encoding);
			}
			
			String strGroupAttr = "";
			if(objType.equalsIgnoreCase("account")) {
		   		if (schema.getAttributeDefinition("groups") != null)
		   			strGroupAttr = "groups";
			}
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "PF";
	        String keepAlive = "KEEPALIVE_MESSAGE";
	
	        if (complete == 0) {		
				String responseLine = objConnectSM.Receive();      
				
				while(true) {
				    while (responseLine.equalsIgnoreCase(keepAlive)) {
				    	responseLine = objConnectSM.Receive();
				    }
				    if(!responseLine.substring(29,33).equalsIgnoreCase(strTemp)) {
					    while (responseLine.equalsIgnoreCase(keepAlive)) {
					    	responseLine = objConnectSM.Receive();
					    }
					    
						String header = responseLine.substring(0,33);
						if(log.isDebugEnabled()) {
							log.debug("header " + header);
						}
						
						if(!responseLine.substring(29,33).equalsIgnoreCase(strTemp) && !responseLine.substring(31,33).equalsIgnoreCase("AH")) {
							packetList.add(responseLine);
						}
						
						// collect packets up to the last packet of the block
						while (!header.substring(29,30).equals("T")) {
							responseLine = objConnectSM.Receive();   
							while (responseLine.equalsIgnoreCase(keepAlive)) {
								responseLine = objConnectSM.Receive();
							}
					        header = responseLine.substring(0,33);
							if(log.isTraceEnabled()) {
								log.trace("ThreadId: " + ThreadId + " header " + header);
							}
					        if(header.substring(29,33).equalsIgnoreCase(strTemp)) {
					            sendConfirmation = false;
							    if(log.isDebugEnabled()) {
							    	log.debug("ThreadId: " + ThreadId + " sending download end");
							    }
							    DownloadEnd(objConnectSM);
							    endDownloadSent = true;
							    break;
							}
					    	if(!header.substring(31,33).equalsIgnoreCase("AH")) {
					    		packetList.add(responseLine);
					    	}
						}
						
					    if (sendConfirmation) {
						     log.debug("ThreadId: " + ThreadId + " Sending download confirmation");
						     confirmDownload(objConnectSM);
					    }
					    
					  	for (final String strSinglePkt: packetList) {
					        StringBuffer responseBuffer = new StringBuffer(strSinglePkt);
					        if(log.isTraceEnabled()) {
					        	log.trace("ThreadId: " + ThreadId + " strSinglePkt " + strSinglePkt);
					        }	
					        responseBuffer.delete(0, 33);
					        header = strSinglePkt.substring(0,33);
					        responseBuffer.delete(0, 3); 
					        while (responseBuffer.length() > 0) {
					        	int entityLen = Integer.valueOf(responseBuffer.substring(0, 4), 16);
					        	responseBuffer.delete(0, 25); 
					        	
					        	byte[] origArray = responseBuffer.toString().getBytes(encoding);
					        	byte[] tmpArray = SMConstants.copyOfRange(origArray, 0, entityLen - 25);
					        	
					        	responseBuffer.delete(0, entityLen - 25); 
					        	String newStr = new String(SMConstants.copyOfRange(origArray, entityLen - 25, origArray.length), encoding);
					        	responseBuffer = new StringBuffer(newStr);
	
					        	// for group download, management attributes and group permissions has to be separated
					        	if(header.substring(31,33).equalsIgnoreCase("AB") && (objType.equalsIgnoreCase("group") || objType.equalsIgnoreCase("accountgroup"))) {
					        		Map mapKeywords = SMCommon.parseResponseEntitlementObject(tmpArray, schema, app, encoding, 0);
					        		String groupId = (String)mapKeywords.get(schema.getIdentityAttribute());
						        	listKeywords.add(mapKeywords);
						        	
						        	// add managePrivilegedAccess group if managePrivilegedAccess is checked 
						        	boolean isManagePrivilegedAccess  = app.getBooleanAttributeValue("managePrivilegedAccess");
						        	if(isManagePrivilegedAccess) {
						        		addDummyEntitlement(groupId, "SPECIAL");
						        		addDummyEntitlement(groupId, "OPERATIONS");
						        		addDummyEntitlement(groupId, "AUDITOR");
						        	}
						        	continue;
						        } 
						        else if(header.substring(31,33).equalsIgnoreCase("AA") && (objType.equalsIgnoreCase("account") || objType.equalsIgnoreCase("accountgroup"))) {
							    	parseResponseUser(tmpArray, schema, app, encoding, strGroupAttr);
						        	continue;
						        } 
						        else if(header.substring(31,33).equalsIgnoreCase("AC") && (objType.equalsIgnoreCase("account") || objType.equalsIgnoreCase("accountgroup") )
						        		&& "groups".equals(strGroupAttr)){
						    		parseResponseConnections(tmpArray, encoding);
						        	continue;
						        } 
						        else if(header.substring(31,33).equalsIgnoreCase("AI") || header.substring(31,33).equalsIgnoreCase("AU")) {
						        	listKeywords.add(SMCommon.parseResponseEntitlementObject(tmpArray, schema, app, encoding, 0));
						        }
						        else {
						        	break;
						        }
					        }
					    }
					  	
						if(sendConfirmation) {
							packetList.clear();
							
							if(log.isTraceEnabled()) {
								log.trace("ThreadId: " + ThreadId + " listKeywords.size:" +listKeywords.size());
							}
							if (listKeywords.size() > 0 || groupConnections.size() > 0) {
								// process group connections not processed earlier
							    if (groupConnections.size() > 0) {
						            Set keySet = groupConnections.keySet();
						            Iterator it = keySet.iterator();
						            while (it.hasNext()) {
								        String sKey = (String)it.next();
								        List connList = (List)groupConnections.get(sKey);
								        Map<String, Object> mapKeywords = new HashMap<>();
								        mapKeywords.put("USER_ID", sKey);
								        mapKeywords.put(strGroupAttr, connList);
								        listKeywords.add(mapKeywords);
								    }
					            }
							    return listKeywords;
							}
						    responseLine = objConnectSM.Receive();
						    if (!responseLine.contains(strTemp) || responseLine.length() != 33) {
						    	continue;
						    }
					    	if(log.isDebugEnabled()) {
					    		log.debug("ThreadId: " + ThreadId + " sending download end");
					    	}
						    if (!endDownloadSent) {
							    DownloadEnd(objConnectSM);
							    endDownloadSent = true;
						    }
						}
				    }
				    if (!endDownloadSent && responseLine.substring(29,33).equalsIgnoreCase(strTemp)) {
				    	DownloadEnd(objConnectSM);
				    }
				    break;
			    }
	        }

	    	if (complete != 0 && lastProcessedUserId != null) {
	    		groupConnections.put(lastProcessedUserId, lastUserGroupList);
	    		lastProcessedUserId = null;
	    		lastUserGroupList = null;
	    	}
	    	if (groupConnections.size() > 0) {
		        Set keySet = groupConnections.keySet();
		        Iterator it = keySet.iterator();
		        while (it.hasNext()) {
			        String sKey = (String)it.next();
			        List connList = (List)groupConnections.get(sKey);
			        Map<String, Object> mapKeywords = new HashMap<>();
			        mapKeywords.put("USER_ID", sKey);
			        mapKeywords.put(strGroupAttr, connList);
			        listKeywords.add(mapKeywords);
			    }
	        }
	        if(log.isTraceEnabled()) {
	        	log.trace("ThreadId: " + ThreadId + " listKeywords.size:" +listKeywords.size());
	        }
        	return listKeywords;
		}
		catch(NumberFormatException e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " NumberFormatException in download:" + e.getMessage(), e);
			}
    		if (!endDownloadSent) {
    			DownloadEnd(objConnectSM);
    		}
    		throw e;
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " Exception in download:" + e.getMessage(), e);
			}
			if (!(e instanceof SMException)) {
				if (!endDownloadSent) {
					DownloadEnd(objConnectSM);
				} else {
					complete = 1;
				}
			}
			else {
				endDownloadSent = true;
				complete = 1;
			}
    		throw e;
		}
	}
    
    /**
     * Method to download the datas about resource and their corresponding Access Control Entries
     * 
     * @param objConnectSM connect
     * @param type object type
     * @param app application
     * @param objectList resource keywords
     * @throws Exception 
     */
	public void downloadResourceAndAce(final ConnectSM objConnectSM, final String type, final Application app,
			final Map<String, String> objectList) throws Exception {
		SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
		count++;
		try {
			String strResponse;
			String strTemp;
			strResponse = objConnectSM.Receive();
			strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			do {
				if (strResponse.contains(strTemp)) {						
					StringBuffer strReqGenHeader = new StringBuffer("F");
					strReqGenHeader.append(strSIID);
					strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
					count++;
					strReqGenHeader.append("OG");
					strReqGenHeader.append("S");
					strReqGenHeader.append("01");
					strReqGenHeader.append("SAILPOIN");
					strReqGenHeader.append("T");
					strReqGenHeader.append(objConnectSM.GetEncryptionType());
					strReqGenHeader.append("IJ");
					strReqGenHeader.append("001");

					int noOfKwdsInAddInfo = 0;
					StringBuffer strMsgGen = new StringBuffer();
					StringBuffer addInfoString = new StringBuffer();
				
					strMsgGen.append("0000");
					
					strMsgGen.append("0000");
					StringBuffer tempMsg = new StringBuffer();
					String ZEROES = "000";
					String kwdValue = objectList.get("RES.NAME");
					if(kwdValue != null) {
						kwdValue = kwdValue.toUpperCase();
					}
					String hexLength = Integer.toHexString(kwdValue.length());
					hexLength = (hexLength.length() < ZEROES.length()) ? ZEROES.substring(hexLength.length()) + hexLength : hexLength;
					tempMsg.append(hexLength.toUpperCase());
					tempMsg.append(kwdValue);
					objectList.remove("RES.NAME");
					
					kwdValue = objectList.get("RES.TYPE");
					if(kwdValue != null) {
						kwdValue = kwdValue.toUpperCase();
					}
					hexLength = Integer.toHexString(kwdValue.length());
					hexLength = (hexLength.length() < ZEROES.length()) ? ZEROES.substring(hexLength.length()) + hexLength : hexLength;
					tempMsg.append(hexLength.toUpperCase());
					tempMsg.append(kwdValue);
					strMsgGen.append(tempMsg);
					objectList.remove("RES.TYPE");
					
					strMsgGen.append("000");

					Set entries = objectList.entrySet();
					Iterator entryIterator = entries.iterator();
					while (entryIterator.hasNext()) {
						String kwdName;
						tempMsg.setLength(0);
						tempMsg.append("1A");
						Map.Entry entry = (Map.Entry) entryIterator.next();
						kwdName = (String) (entry.getKey());
						kwdName = kwdName.toUpperCase();
						kwdValue = (String) (entry.getValue());
						if (kwdValue == null)
							continue;
						else
							kwdValue = kwdValue.toUpperCase();
						String zeroes = "00";
						hexLength = Integer.toHexString(kwdName.length());
						hexLength = (hexLength.length() < zeroes.length())
								? zeroes.substring(hexLength.length()) + hexLength
								: hexLength;
						tempMsg.append(hexLength.toUpperCase());
						tempMsg.append(kwdName);
						zeroes = "0000";
						hexLength = Integer.toHexString(kwdValue.length());
						hexLength = (hexLength.length() < zeroes.length())
								? zeroes.substring(hexLength.length()) + hexLength
								: hexLength;
						tempMsg.append(hexLength.toUpperCase());
						tempMsg.append(kwdValue);
						if (kwdValue != null && !kwdValue.isEmpty()) {
							addInfoString.append(tempMsg);
							noOfKwdsInAddInfo++;
						}							
					}
					// Keywords number for Additional information
					ZEROES = "000";
					hexLength = Integer.toHexString(noOfKwdsInAddInfo);
					hexLength = (hexLength.length() < ZEROES.length()) ? ZEROES.substring(hexLength.length()) + hexLength
							: hexLength;
					strMsgGen.append(hexLength.toUpperCase());
					if (noOfKwdsInAddInfo > 0) {
						strMsgGen.append(addInfoString);
					}
					String zeroes = "0000";
					hexLength = Integer.toHexString(strMsgGen.length() + 4);
					hexLength = (hexLength.length() < zeroes.length()) ? zeroes.substring(hexLength.length()) + hexLength
							: hexLength;
					strReqGenHeader.append(hexLength.toUpperCase());
					strReqGenHeader.append(strMsgGen);

					String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
							+ strReqGenHeader;
					objConnectSM.Send(strReq);
					break;
				}

				strResponse = objConnectSM.Receive();
			} while (true);

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(
						"ThreadId: " + Thread.currentThread().getId() + " Exception while download:" + e.getMessage(),
						e);
			}
			if (!(e instanceof SMException)) {
				DownloadEnd(objConnectSM);
			}
			throw e;
		}
	}

	/**
	 * This method parse the response from DownloadNextResourceAndAce and sort the
	 * list of permissions based on the alphabetical order of the keywords. But
	 * while parsing we send the keywords to the parseResponseAce to process.
	 * 
	 * @param objConnectSM
	 * @param objType
	 * @return List of resource objects
	 * @throws Exception
	 */
	public List<Map<String, Object>> downloadNextResourceAndAce(final ConnectSM objConnectSM, final String objType, final Application app)
			throws Exception {
		boolean endDownloadSent = false;
		Long ThreadId = Thread.currentThread().getId();
		listKeywords.clear();
		List<Map<String, Object>> resourceList;

		try {
			List<String> packetList = new ArrayList<>();

			String encoding = objConnectSM.getEbcdicCharset();
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Encoding: " + encoding);
			}

			resourceList = new ArrayList<Map<String, Object>>();
			String strEndAce = "T" + objConnectSM.GetEncryptionType() + "IG";
			String strEndRes = "T" + objConnectSM.GetEncryptionType() + "ID";
			String responseLine;
			boolean receiveNextMsg = true;	
			String keepAlive = "KEEPALIVE_MESSAGE";


			while (true) {			
				responseLine = objConnectSM.Receive();

				while (true) {
					if (!responseLine.equalsIgnoreCase(keepAlive)) {
						break;
					}
					responseLine = objConnectSM.Receive();
				}

				String header = responseLine.substring(0, 33);
				if (log.isTraceEnabled()) {
					log.trace("ThreadId: " + ThreadId + " header " + header);
				}
				// Removing permissions without target(ACE) 
				if (responseLine.substring(31, 33).equalsIgnoreCase("IG") && (isAceExist(new StringBuffer(responseLine), encoding))) {
					packetList.add(responseLine);
				}
				
				if (responseLine.substring(29, 33).equalsIgnoreCase(strEndAce) || responseLine.substring(29, 33).equalsIgnoreCase(strEndRes)) {
					receiveNextMsg = false;
				}

				if (receiveNextMsg) {
					continue;

				} else {
					if (!endDownloadSent) {
						log.debug("ThreadId: " + ThreadId + " Sending download End");
						DownloadEnd(objConnectSM);
						endDownloadSent = true;
					}
					// Sorting keywords for permissions 
					HashMap targetPermKwds = SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds", new HashMap<>());
					List<String> keywordList = new ArrayList<>();
					Iterator it = null;
					if (targetPermKwds != null) {
						it = targetPermKwds.entrySet().iterator();
					}
					while (it.hasNext()) {
						Map.Entry pair = (Map.Entry) it.next();
						String keywordName = (String) pair.getKey();
						keywordList.add(keywordName);
					}
					Collections.sort(keywordList);
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " Sorted Permissions keyword list: " + keywordList);
					}
					// Start of parsing packets
					String strFieldDelimiter = SMCommon.getAttribute(app, "fieldDelimiter", new String());

					if (strFieldDelimiter == null || strFieldDelimiter.isEmpty()) {
						strFieldDelimiter = "#";
					}
					
					String strlistDelimiter = SMCommon.getAttribute(app, "listDelimiter", new String());

					if (strlistDelimiter == null || strlistDelimiter.isEmpty())
						strlistDelimiter = ";";
					
					for (final String strSinglePkt : packetList) {
						StringBuffer responseBuffer = new StringBuffer(strSinglePkt);
						Map<String, Object> resourceMap = null;
						if (log.isTraceEnabled()) {
							log.trace("ThreadId: " + ThreadId + " One message read from stored messages(strSinglePkt): " + strSinglePkt);
						}
						resourceMap = parseResponseAce(responseBuffer, encoding, app, keywordList, strFieldDelimiter, strlistDelimiter);
						if (resourceMap != null) {
							resourceList.add(resourceMap);
							if (log.isTraceEnabled()) {
								log.trace("ThreadId: " + ThreadId + " Resource Added: " + resourceMap);
							}
						}
					}
					packetList.clear();
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " resourceList.size:" + resourceList.size());
					}
					break;
				}
			}
		} catch (NumberFormatException e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " NumberFormatException in download:" + e.getMessage(), e);
			}
			if (!endDownloadSent) {
				DownloadEnd(objConnectSM);
			}
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " Exception in download:" + e.getMessage(), e);
			}
			if (!(e instanceof SMException)) {
				if (!endDownloadSent) {
					DownloadEnd(objConnectSM);
				} else {
					complete = 1;
				}
			}
			throw e;
		}
		return resourceList;
	}

    /**
     * Method to end the download
     *
     * @param objConnectSM connect
     * @throws IOException 
     */
    public void DownloadEnd(final ConnectSM objConnectSM) throws IOException{
       	StringBuffer strReqGenHeader = new StringBuffer("D");
       	strReqGenHeader.append(strSIID);
       	strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
       	count++;
     	strReqGenHeader.append("OG");
       	strReqGenHeader.append("S");
       	strReqGenHeader.append("01");
       	strReqGenHeader.append("SAILPOIN");
    	strReqGenHeader.append("L").append(objConnectSM.GetEncryptionType());
       	strReqGenHeader.append("FF");
       	String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
       	if (log.isDebugEnabled()) {
       		log.debug("ThreadId: " + Thread.currentThread().getId() + " Sending end download");
       	}
       	objConnectSM.Send(strReq);	
    	complete = 1;
    }
    
    /**
     * Method to end the download Agent
     *
     * @param objConnectSM connect
     * @throws IOException 
     */
    public void DownloadEndAgent(final ConnectSM objConnectSM) throws IOException{
		String strResponse = "";
		String strTemp;
		
		try {
			strResponse = objConnectSM.Receive();

			do {
				if (strResponse.substring(29,30).equalsIgnoreCase("T")) {
					
					strTemp = "T" + objConnectSM.GetEncryptionType() + "PF";
						
					StringBuffer strReqGenHeader = new StringBuffer("D");
					strReqGenHeader.append(strSIID);
					strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
					count++;
					strReqGenHeader.append("OG");
					strReqGenHeader.append("S");
					strReqGenHeader.append("01");
					strReqGenHeader.append("SAILPOIN");
					strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
					strReqGenHeader.append("PF");
					String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
					objConnectSM.Send(strReq);
					strResponse = objConnectSM.Receive();
					
					do {
						if (strResponse.substring(29,33).equalsIgnoreCase(strTemp)) {
							break;
						}
						strResponse = objConnectSM.Receive();
					} while (true);
					break;
				}
				strResponse = objConnectSM.Receive();
			} while (true);
		} catch (Exception E) {
			log.error("ThreadId: " + Thread.currentThread().getId() + " Error in DownloadEndAgent:" + E);
		}
    }
    
    /**
     * This method adds the managePrivilegedAccess entitlement  
     * for group management attributes.
     * 
     * @param groupId group id
     * @param permission permission name
     */
    private void addDummyEntitlement(String groupId, String permission)
    {
    	Map<String, Object> mapKeywords = new HashMap<>();
    	mapKeywords.put("GROUP_ID", permission + "." + groupId);
    	listKeywords.add(mapKeywords);
    }
    
    /**
     * This method parses the response to get account connections
     * for groups
     * 
     *  @param strMsg
     *  @param encoding
     * 	@throws UnsupportedEncodingException
     */
    private void parseResponseConnections(byte[] strMsg, String encoding) throws UnsupportedEncodingException {
    	int nTempLen = 0;
		int nCurIndex = 0;
        String strGroup;
        String userId;
        nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	strGroup = new String(strMsg, nCurIndex, nTempLen, encoding);
    	nCurIndex+=nTempLen;
       	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	userId = new String(strMsg, nCurIndex, nTempLen, encoding);
    	
        if (complete == 0) {
            if (lastProcessedUserId != null && lastProcessedUserId.equals(userId)) {
            	if (!lastUserGroupList.contains(strGroup))
            		lastUserGroupList.add(strGroup);
            }
            else {
            	if (lastProcessedUserId != null) {
            		groupConnections.put(lastProcessedUserId, lastUserGroupList);
            	}
    
            	lastUserGroupList = new ArrayList<String>();
            	lastProcessedUserId = userId;
            	lastUserGroupList.add(strGroup);
            }
        }
        else {
            if (lastProcessedUserId != null) {
            	groupConnections.put(lastProcessedUserId, lastUserGroupList);
            	lastProcessedUserId = null;
                lastUserGroupList = null;
            }

        	if (groupConnections.containsKey(userId)) {
                List tmpList = (List)groupConnections.get(userId);
                if (!tmpList.contains(strGroup)) {
                    tmpList.add(strGroup);
                    groupConnections.put(userId, tmpList);
                }
            }
            else {
                List tmpList = new ArrayList();
                tmpList.add(strGroup);
                groupConnections.put(userId, tmpList);
            }
        }
    }

    private void parseResponseUser(byte[] strMsg, Schema schema, Application app, String encoding, String strGroupAttr) throws UnsupportedEncodingException, ConnectorException 
    {
		int nTempLen = 0;
		int nCurIndex = 0;
        String strKeyword;
        String strValue;
        List attNames = schema.getAttributeInternalOrNames();
     	Map mapKeywords = new HashMap();
    	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("USER_ID", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("USER_ID");
    	nCurIndex+=nTempLen;
       	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("USER_OE_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("USER_OE_PR");
    	nCurIndex+=nTempLen;
       	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("UG_DEF", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("UG_DEF");
    	nCurIndex+=nTempLen;
    	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("password", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("password");
    	nCurIndex+=nTempLen;
    		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("PWD_LIFE", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("PWD_LIFE");
    	nCurIndex+=nTempLen;
       	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("User_STA", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("User_STA");
    	nCurIndex+=nTempLen;
    	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	
    	Map userAdminMap = SMCommon.getAttribute(app, "UserAdminMap", new HashMap());
    	String UserAdminVal = new String(strMsg, nCurIndex, nTempLen, encoding);
    	String UserAdminLabel = UserAdminVal;
    	if(userAdminMap != null)
    	{
    		UserAdminLabel = (String)userAdminMap.get(UserAdminVal);
    		if (UserAdminLabel == null) {
    			UserAdminLabel = UserAdminVal;
    		}
    	}

    	mapKeywords.put("USER_ADMIN", new String(UserAdminLabel));
    	attNames.remove("USER_ADMIN");
    	
    	nCurIndex+=nTempLen;
    	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	mapKeywords.put("DEF_UG_ACT", new String(strMsg, nCurIndex, nTempLen, encoding));
    	attNames.remove("DEF_UG_ACT");
    	nCurIndex+=nTempLen;
    	int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
   		char delimit = '\u0001';
   		char delimitForCol = '\u0002';
    	String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
    	if(smMultiColumnSeperator == null)
    		smMultiColumnSeperator = "|";

        for(int i=0;i<nAddInfoCount;i++) {
        	nCurIndex+=2; 
        	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding),16);
        	nCurIndex+=2;
        	strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
    		nCurIndex+=nTempLen;
        	nTempLen = Integer.valueOf( new String(strMsg, nCurIndex, 4,encoding), 16 );
    		nCurIndex+=4;
        	strValue = new String(strMsg, nCurIndex, nTempLen, encoding);
        	nCurIndex+=nTempLen;
        	int k = 0;
        	
			if (strKeyword.equals("USER_ADMIN")) {
				continue;
			}
    		if (app.getType().equalsIgnoreCase("ACF2 - Full")) {
    			if(strKeyword.equalsIgnoreCase("AccountDirectPermissions")) {	
        			strKeyword = "AccountDirectPermissions";
        		}
    			else if(strKeyword.equalsIgnoreCase("AccountIndirectPermissions")) {	
        			strKeyword = "AccountIndirectPermissions";
        		}
    		} 
    		
    		if(strKeyword.equalsIgnoreCase("RU_SUSPENDED") || strKeyword.equalsIgnoreCase("RU_LOCKED")) {
    			mapKeywords.put(strKeyword, strValue);
    			continue;
    		}
    		if (attNames.contains(strKeyword)) {
	    	    if (schema.isMultiValued(strKeyword)) {
	    	    	if (strValue.length() > 0){
	    			    k = 0;
	    			    String newVal = "";
	    			    while (k < strValue.length()) { 
	    			    	char ch = strValue.charAt(k);
			    	        if (ch == delimitForCol) {
			    	        	newVal = newVal + smMultiColumnSeperator;
			    	        }
			    	        else {
			    	        	newVal = newVal + ch;
			    	        }
	    			    	k++;
	    			    }
	    			    strValue = newVal;
	    			}                
	    			StringTokenizer st = new StringTokenizer(strValue,String.valueOf(delimit));
	    	        List tmpList = new ArrayList();
	    	        while(st.hasMoreTokens()) {
	    	        		String s = st.nextToken();
	    	        	tmpList.add(s);
	    	        }
	    	        mapKeywords.put(strKeyword, tmpList);
	    	    }
	    	    else 
	    	           mapKeywords.put(strKeyword, strValue);
	    	        attNames.remove(strKeyword);
	    	        if (attNames.size() > 0) {
	    	        }
    		    }
        }
    	if (!"groups".equals(strGroupAttr) && !"".equals(strGroupAttr)) {
    		List tmpList = (List) mapKeywords.get(strGroupAttr);
    		if (tmpList != null) {
    			tmpList.add((String) mapKeywords.get("UG_DEF"));
    			mapKeywords.put(strGroupAttr, tmpList);
    		}
    	}
    	List groupList = (List)mapKeywords.get(strGroupAttr);
		if (!Util.isEmpty(groupList)) {
			boolean isManagePrivilegedAccess = app.getBooleanAttributeValue("managePrivilegedAccess");
			groupList = parseConnectionAttributes(groupList, smMultiColumnSeperator, isManagePrivilegedAccess);
			mapKeywords.put(strGroupAttr, groupList);
		}
    	listKeywords.add(mapKeywords);
    }
    
    /**
     * This method parses the groups attributes for connections, to separate 
     * groups and their permissions
     * This method split the value on basis of groupName-permission
     * i.e splits J9(O#S)
     * Final entry, group : J9 permission : O 
     * 				   group: J9 permission: S
     *  
     *  @param tmpList
     *  @param smMultiColumnSeparator
     *  @return List<String>
     */
    private List<String> parseConnectionAttributes(List<String> tmpList, String smMultiColumnSeparator, boolean isManagePrivilegedAccess) {
    	String groupName;
    	String permissionName;
    	String tmpStr;
    	int index = 0;
    	int prevIndex = 0;
    	List dummyList = new ArrayList<String>();
    	Iterator it = tmpList.iterator();
    	while (it.hasNext()) {
    		tmpStr = (String)it.next();
    		index = tmpStr.indexOf(smMultiColumnSeparator);
    		if (index != -1) {
    			groupName = tmpStr.substring(0, index);
				dummyList.add(groupName);
				if(!isManagePrivilegedAccess) {
					continue;
				}
				prevIndex = index;
				index = tmpStr.indexOf(smMultiColumnSeparator, prevIndex + 1);
				while (index > 0) {
					permissionName = tmpStr.substring(prevIndex + 1, index);
					permissionName = getFullPermissionName(permissionName);
					dummyList.add(permissionName +"." +groupName);
					prevIndex = index;
					index = tmpStr.indexOf(smMultiColumnSeparator, prevIndex + 1);
				}
				permissionName = tmpStr.substring(prevIndex + 1);
				permissionName = getFullPermissionName(permissionName);
				dummyList.add(permissionName +"." +groupName);
			} else
    			dummyList.add(tmpStr);
    	}
    	return dummyList;
    }
    
    /**
     * This method map the permission to 
     * their full names. Ex: A is mapped to AUDITOR
     *
     * @param permissionName short permission name
     */
    private String getFullPermissionName(String permissionName) {
    	String fullPermissionName = "";
    	switch(permissionName) {
    	case "A":
    		fullPermissionName = "AUDITOR";
    		break;
    	case "O":
    		fullPermissionName = "OPERATIONS";
    		break;
    	case "S":
    		fullPermissionName = "SPECIAL";
    		break;
    	default:
    		log.warn("Ignoring invalid permission name");
    	}
    	return fullPermissionName;
    	
    }
    
    /**
     * This method parses the response to get group connections of a user
     * 
     *  @param strMsg
     *  @param encoding
     *  @param app
     */
    private void parseResponseResource(byte[] strMsg, String encoding, Application app) throws UnsupportedEncodingException 
    {
		int nTempLen = 0;
      	  	String strGroup;
       	String userId;
		int nCurIndex = 0;
    	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
    	strGroup = new String(strMsg, nCurIndex, nTempLen, encoding);
    	nCurIndex+=nTempLen;
       	nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
    	nCurIndex+=3;
		userId = new String(strMsg, nCurIndex, nTempLen, encoding);
		
		if (groupConnections.containsKey(userId)) {
        	List tmpList = (List)groupConnections.get(userId);
        	tmpList.add(strGroup);
        	groupConnections.put(userId, tmpList);
        }
        else {
        	List tmpList = new ArrayList();
        	tmpList.add(strGroup);
        	groupConnections.put(userId, tmpList);
        }
    }
    
    /**
     * This method check for the ACE from the message in the resource packets
     * message contains the following format
     * With Resource, Without ACE
     * 8000000A81FF0000000000000000000000000000400000000000000000      
     * 00AA18F0F0F2000000000000000000000000000001000000000000000000
     * 001CF00000000000000000000000000100
     * 
     * With Resource and ACE
     * 800000218101000071000434343421E4FE58453F000000000000400100   
     * 000018F0F0F200000000000000370072006F006C006C000000           
     * 08E30000000000000000000000000001
     * @param responseBuffer
     * @param encoding
     * @return boolean 
     * @throws UnsupportedEncodingException
     */
    private boolean isAceExist(StringBuffer responseBuffer, String encoding) throws UnsupportedEncodingException 
    {
    	int nTempLen = 0;
    	int nCurIndex = 0;
    	boolean exist = false;
    	try {
    		byte[] tmpArray = responseBuffer.toString().getBytes(encoding);
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + Thread.currentThread().getId() + " strMsg " + responseBuffer);
			}
			nCurIndex+=33; 
			// number of messages, only validated here
			Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex+=3;
		    nCurIndex+=4;
			nCurIndex+=11;
		    int nNoofPkts = 3;
			while(nNoofPkts > 0) {
                nTempLen = Integer.valueOf(new String( tmpArray, nCurIndex, 3, encoding ), 16);
				nCurIndex+=3;
				nCurIndex+=nTempLen;
				nNoofPkts--;
			}
			String strExists = new String( tmpArray, nCurIndex, 1, encoding );
				
			if(strExists.equals("1"))
				exist = true;
			else
				exist = false;
		} catch (UnsupportedEncodingException e) {
			log.error("Error while checking if ACE Exists: " + e.getCause() + e);
		}
		return exist;
    }
	
	/**
     * This method parses the response to get attribute keywords of struct msg tag 
     * for ACE's
     * 
     * @param responseBuffer
     * @param encoding
     * @param app
     * @param strFieldDelimiter
     * @param strlistDelimiter
     * @return Map
     * @throws UnsupportedEncodingException
     * @throws ConnectorException
     */
    private Map<String, Object> parseResponseAce(StringBuffer responseBuffer, String encoding, Application app, List<String> keywordList, String strFieldDelimiter, String strlistDelimiter)
			throws UnsupportedEncodingException, ConnectorException {
		int nTempLen = 0;
		int nNoofPkts;
		String strResource;
		String strResourceType;
		String strAceUserName;
		String strAceGrpName;
		String strAceType;
		String strAceAttr;
		int nCurIndex = 0;
		int nNoofAddInfo = 0;
		String strAddInfoKwdName;
		String strAddInfoKwdVal;
		int nMsgIndex = 0;
		Map<String, Object> resourceMap = new HashMap<>();
		boolean addTarget = false;

		String permissionStr;
		String keywordName;
		String keywordValue;

        byte[] tmpArray = responseBuffer.toString().getBytes(encoding);
		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + Thread.currentThread().getId() + " strMsg " + responseBuffer);
		}

		nCurIndex += 33;
		int noOfMsgs = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
		nCurIndex += 3;
		while (noOfMsgs > 0) {  // no of msgs in a resource
			nMsgIndex = 0;
			int rssMsgLen = Integer.valueOf(new String(tmpArray, nCurIndex, 4, encoding), 16).intValue();
			nCurIndex += 4;
			nMsgIndex += 4;
			nCurIndex += 11;
			nMsgIndex += 11;
			nNoofPkts = 3;
			// skip the three length prefixed fields in front of the resource
			while (nNoofPkts > 0) {
				nTempLen = Integer.valueOf(new String(tmpArray, nCurIndex, 3,	encoding), 16).intValue();
				nCurIndex += 3;
				nMsgIndex += 3;
				nCurIndex += nTempLen;
				nMsgIndex += nTempLen;
				nNoofPkts--;
			}
			nCurIndex++;
			nMsgIndex++;
			int nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			nMsgIndex += 3;
			strResource = new String(tmpArray, nCurIndex, nTempLen1, encoding);
			nCurIndex += nTempLen1;
			nMsgIndex += nTempLen1;
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			nMsgIndex += 3;
			strResourceType = new String(tmpArray, nCurIndex, nTempLen1, encoding);
			nCurIndex += nTempLen1;
			nMsgIndex += nTempLen1;
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			nMsgIndex += 3;
			nCurIndex += nTempLen1;
			nMsgIndex += nTempLen1;
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			nMsgIndex += 3;
			strAceType = new String(tmpArray, nCurIndex, nTempLen1, encoding);
			// If Ace not equal to 1 or 2 or 5, skip the message
			if (!strAceType.equals("1") && !strAceType.equals("2") && !strAceType.equals("5")) {
				if (log.isInfoEnabled()) {
					log.info("ThreadId: " + Thread.currentThread().getId() +
							" Ignoring the msg as the ACE Type is not User, Group or Mask for Resource " +
							strResource + strFieldDelimiter + strResourceType);
				}
				nCurIndex += (rssMsgLen - nMsgIndex);
				noOfMsgs--;
				continue;
			}
			nCurIndex += nTempLen1;
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			strAceUserName = new String(tmpArray, nCurIndex, nTempLen1, encoding);
			nCurIndex += nTempLen1;
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			strAceGrpName = new String(tmpArray, nCurIndex, nTempLen1, encoding);
			nCurIndex += nTempLen1;
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			nCurIndex += nTempLen1; //AceDataHexLen
			nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			strAceAttr = new String(tmpArray, nCurIndex, nTempLen1, encoding);
			nCurIndex += nTempLen1; //strAceAttr
			nNoofAddInfo = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16).intValue();
			nCurIndex += 3;
			permissionStr = "";
			HashMap addInfoKwds = new HashMap<String, Object>();

			while (nNoofAddInfo > 0) {
				int nkeywordId = 0;
				String strTypeOfKwd = new String(tmpArray, nCurIndex, 2, encoding);
				nCurIndex += 2;
				nkeywordId = Integer.valueOf(new String(tmpArray, nCurIndex, 2, encoding), 16).intValue();
				nCurIndex += 2;
				strAddInfoKwdName = new String(tmpArray, nCurIndex, nkeywordId, encoding);
				nCurIndex += nkeywordId;
				nTempLen1 = Integer.valueOf(new String(tmpArray, nCurIndex, 4, encoding), 16).intValue();
				nCurIndex += 4;
				strAddInfoKwdVal = new String(tmpArray, nCurIndex, nTempLen1, encoding);
				nCurIndex += nTempLen1; //strAddInfoValue
				String[] arrayAddInfoVal;
				if ((strAddInfoKwdVal != null) && (strTypeOfKwd.equalsIgnoreCase("1B")) && (!strAddInfoKwdVal.isEmpty())) {	
				   char charDelim = '\u0001';
				   arrayAddInfoVal = strAddInfoKwdVal.split(String.valueOf(charDelim), -1);
				   int noOfSubFields = arrayAddInfoVal.length;
				   int index = 0;
				   strAddInfoKwdVal = "";
				   while (noOfSubFields > 0) {
					   String strAddInfoKwdValue = arrayAddInfoVal[index];
					   noOfSubFields--;
					   index++;
					   strAddInfoKwdValue = strAddInfoKwdValue + strlistDelimiter;
					   strAddInfoKwdVal +=  strAddInfoKwdValue;
				   }
				   strAddInfoKwdVal = strAddInfoKwdVal.substring(0, strAddInfoKwdVal.length() - 1);
			   }    				
				if ((strAddInfoKwdVal != null) && (!strAddInfoKwdVal.isEmpty())) {
					addInfoKwds.put(strAddInfoKwdName, strAddInfoKwdVal);
				}	
				nNoofAddInfo--;
			}

			int index = 0;
			int noOfKwds = keywordList.size();
			while (noOfKwds > 0) {
				keywordValue = "";
				keywordName = keywordList.get(index);	
				keywordValue = (String) addInfoKwds.get(keywordName);
				
				if (Util.isNotNullOrEmpty(keywordValue)) {
					permissionStr += keywordName;
					permissionStr += "=";
					permissionStr += keywordValue;
					permissionStr += strFieldDelimiter;
				}
				index++;
				noOfKwds--;

			}

			if (!permissionStr.isEmpty()) {
				permissionStr = permissionStr.substring(0, permissionStr.length() - 1);
			}
			String strTargetKey = new String();
			strTargetKey = strResource;
			strTargetKey += strFieldDelimiter;
			strTargetKey += strResourceType;
			strTargetKey += strFieldDelimiter;
			strTargetKey += strAceAttr;
			strTargetKey += strFieldDelimiter;
			String strAcePermissionType = strAceType;
			// In case of Mask, extract LID from UID and change the permission type
			// accordingly
			if(Integer.valueOf(strAceType).intValue() == 5 ) {
				String strUID = (String) addInfoKwds.get("UID");
				Map permissionDetailMap = new HashMap<String, String>();
				permissionDetailMap = getMaskPermissionDetail(strUID, app);
				strAcePermissionType = (String) permissionDetailMap.get("aceType");
				if(strAcePermissionType.equals("1")) {
					strAceUserName = (String) permissionDetailMap.get("strTargetKey");
				}
				else {
					strAceGrpName = (String) permissionDetailMap.get("strTargetKey");
				}
			}
			strTargetKey += ((Integer.valueOf(strAcePermissionType).intValue() == 2) ? strAceGrpName : strAceUserName);
			strTargetKey += strFieldDelimiter;
			strTargetKey += strAceType;

			TargetAccess resPermissionsObj = new TargetAccess(
					(strAceUserName == null || strAceUserName.isEmpty()) ? strAceGrpName : strAceUserName, permissionStr,
					(Integer.valueOf(strAcePermissionType).intValue() == 2) ? false : true);
			if (!resourceMap.containsKey(strTargetKey)) {
				List userPermissionsList = new ArrayList();
				userPermissionsList.add(resPermissionsObj);
				resourceMap.put(strTargetKey, userPermissionsList);
				addTarget = true;
			} else {
				List userPermissionsList = (List) resourceMap.get(strTargetKey);
				userPermissionsList.add(resPermissionsObj);
				resourceMap.put(strTargetKey, userPermissionsList);
				addTarget = true;
			}
			noOfMsgs--;
		}
		return (addTarget) ? resourceMap : null;
	}

	/**
	 * This method parse the UID structure received from download message and
	 * points out whether the permission is on user or group
	 * 
	 * @param strUID
	 * @param app
	 * @return map with the ACE type and the target key
	 * @throws ConnectorException
	 */
    private Map<String, String> getMaskPermissionDetail(String strUID, Application app) throws ConnectorException	{
		Map UIDStructDefinedMap = new LinkedHashMap <String, String>();
		Map<String, String> resultMap = new LinkedHashMap <String, String>();
		String strLIDLength = null;
		Long ThreadId= Thread.currentThread().getId(); 
		
		UIDStructDefinedMap = SMCommon.getAttribute(app, "UIDSTRUC", new HashMap());
		strLIDLength = SMCommon.getAttribute(app, "LID-LENGTH", new String());
		if(strLIDLength != null && !strLIDLength.isEmpty()) {
			nLIDLength = Integer.valueOf(strLIDLength);
		}
		
		if (UIDStructDefinedMap == null) {
			UIDStructDefinedMap = uidStructDefaultMap;
		}
		
		String strUIDFieldName;
		String strUIDFieldValue = null;
		String[] nParsedFields;
		String strParsedUIDFieldValue = null;
		StringBuffer strBufUID;
		int nFieldOffset;
		int nUIDOffset;
		int nFieldLength;
		boolean isLIDPresent = false;
		
		if(log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " Parsing UID : " + strUID);
		}
		
   	    // Parsing the Mask UID Structure received from download message for field values 
		Iterator itr = UIDStructDefinedMap.keySet().iterator();
		while(itr.hasNext()) {
			strParsedUIDFieldValue = null;
			strBufUID = new StringBuffer(strUID);
			strUIDFieldName = (String)itr.next();
			strUIDFieldValue = (String)UIDStructDefinedMap.get(strUIDFieldName);
			
			nParsedFields = strUIDFieldValue.split(":");
			nFieldOffset = Integer.valueOf(nParsedFields[0]);
			nUIDOffset = Integer.valueOf(nParsedFields[1]);
			nFieldLength = Integer.valueOf(nParsedFields[2]);
			
			//Calculating the start position and parsing the datas according to the length mentioned 
			if (strBufUID.length() > nUIDOffset) {
	           strBufUID.delete(0, nUIDOffset);
	           if(strBufUID.length() > nFieldLength) {
	        	   strParsedUIDFieldValue = strBufUID.substring(0, nFieldLength);
	        	}
	           else {
	        	   strParsedUIDFieldValue = strBufUID.toString();	
	           }
			}
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Parsing: " + strUID + " for Field Name: " + strUIDFieldName + " Field Offset: " + nFieldOffset + 
						" UID Offset: " +nUIDOffset + " Field Length: " + nFieldLength + "Parsed field value: " + strParsedUIDFieldValue);
			}
			if (strUIDFieldName.equals("LID") && Util.isNotNullOrEmpty(strParsedUIDFieldValue)) {
				isLIDPresent = true;
				break;
			}
		}
		
		boolean isUserPermission = false;
		
		// This condition is true if LID has a value.
		if(isLIDPresent) {
			if(log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " LID read after parsing UID: " + strParsedUIDFieldValue);
			}
			if(strParsedUIDFieldValue.length() == nLIDLength) { 	
				// This block is executed if length given in XML for LID is equal to the actual length of LID value obtained after parsing
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: " + ThreadId + " LID length defined equals to the length of LID received, hence the permission will be mapped to user: " + strParsedUIDFieldValue);
				}
				isUserPermission = true;
			}
			else if (Character.isWhitespace(strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length() - 1))) {    		
				// This block is executed if length of parsed LID is not equal to length defined in XML, but value ends with space. 
				// Ex: CEBDL  is received where length defined is 8
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: " + ThreadId + " LID has a white space at the end hence the permission will be mapped to user: " + strParsedUIDFieldValue);
				}
				isUserPermission = true;
			}
			else if ((strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length() - 1) == '*') || (strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length() - 1) == '-')) {
				// This block is executed when length of parsed LID is not equal to length of defined LID, but value ends with * or - following the LID value.  
				//Ex: CEBD* is received where length defined is 8
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: " + ThreadId + " LID has a * or - at the end hence the permission will be mapped to group: " + strUID.trim());
				}
				isUserPermission = false;
			}
			else if (strParsedUIDFieldValue.length() < nLIDLength) { 
				// This block is executed when length of LID received is less than length of LID defined in XML. Hence mapped to group
				if(log.isDebugEnabled()) {			
					log.debug("ThreadId: " + ThreadId + " LID length received is less than LID length defined, hence the permission will be mapped to group: " + strUID.trim());
				}
				isUserPermission  = false;
			}
			else if (strParsedUIDFieldValue.length() > nLIDLength) { 
				// This block is executed when length of LID received is greater than length of LID defined in XML. 
				log.warn("ThreadId: " + ThreadId + " LID length received is greater than LID length defined. We will try to map the permission on user: " + strParsedUIDFieldValue);
				isUserPermission = true;
			}
		}
		// When LID is not present the permission is a group permission
		else {
			if(log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " Since LID is not present the permission is a group permission and will be mapped to group : " + strUID.trim());
			}
			isUserPermission = false;
		}
		
		if(isUserPermission) {
			resultMap.put("aceType", "1"); 
			resultMap.put("strTargetKey", strParsedUIDFieldValue.trim());	
		}
		else {
			resultMap.put("aceType", "2");
			resultMap.put("strTargetKey", strUID.trim());
		}
		return resultMap;
	}
    
    /**
     * Method to confirm that download started
     *
     * @param objConnectSM connect
     * @throws IOException 
     */
    private void confirmDownload(final ConnectSM objConnectSM) throws IOException {
    	StringBuffer strReqGenHeader = new StringBuffer("D");
    	strReqGenHeader.append(strSIID);
    	strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
    	count++;
    	strReqGenHeader.append("OG");
    	strReqGenHeader.append("S");
    	strReqGenHeader.append("01");
    	strReqGenHeader.append("SAILPOIN");
    	strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
    	strReqGenHeader.append("CC");
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		objConnectSM.Send(strReq);

    }
	
	/**    
     * Method to set scope
     * 
     * @param objConnectSM connect
     * @throws Exception 
     */
	public void setScope(final ConnectSM objConnectSM) throws Exception {
		StringBuffer strReqGenHeader;
		StringBuffer strReqRSHeader;
		String strMSCSAdminGroup = "";
		String strResponse;
		String strTemp;
		String strPF;
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();

	  	String strNewSIID = SMConstants.GenerateSIID();
	  	strReqGenHeader = new StringBuffer("D");
	   	strReqGenHeader.append(strNewSIID);
	   	int num = 1;
	   	strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
	   	num++;
	   	strReqGenHeader.append("OG");
	   	strReqGenHeader.append("S");
	   	strReqGenHeader.append("01");
	   	strReqGenHeader.append("        ");
	   	strReqGenHeader.append("T");
	   	strReqGenHeader.append(objConnectSM.GetEncryptionType());
	   	strReqGenHeader.append("RS001");
	   	strReqRSHeader = new StringBuffer();
	   	strReqRSHeader.append("0000").append("0000");
	   	strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSName.length(),3));
	   	strReqRSHeader.append(strMSCSName);
	   	strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSType.length(),3));
	   	strReqRSHeader.append(strMSCSType);
	   	strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin.length(),3));
	   	strReqRSHeader.append(strMSCSAdmin);
	   	strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),3));
	   	strReqRSHeader.append(strMSCSAdminGroup);
	   	strReqRSHeader.append("001");
	   	strReqRSHeader.append("1");
	   	strReqRSHeader.append("004");
	   	strReqRSHeader.append("0000000000");
	   	strReqRSHeader.append("007PE2V:03");
		strReqGenHeader.append(SMConstants.ConvertToHexString(strReqRSHeader.length()+4,4));
	   	strReqGenHeader.append(strReqRSHeader);
	   	String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
	   	objConnectSM.Send(strReq);

	  	// ### Receive Loop ###

	    strResponse = objConnectSM.Receive();       
	    strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

	    do {
	        if(strResponse.contains(strTemp)) {
	        	break;
			}
	        strResponse = objConnectSM.Receive();
	     }
	    while(true);

	  	strReqGenHeader = new StringBuffer("D");
	   	strReqGenHeader.append(strNewSIID);
	  	strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
	  	num++;
	  	strReqGenHeader.append("OG");
	  	strReqGenHeader.append("S");
	  	strReqGenHeader.append("01");
	  	strReqGenHeader.append("        ");
	  	strReqGenHeader.append("T");
	  	strReqGenHeader.append(objConnectSM.GetEncryptionType());
	  	strReqGenHeader.append("PS");
	  	strReqGenHeader.append("3200000000000011");
	  	strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
	  	objConnectSM.Send(strReq);

	  	// ### Receive Loop ###

	    strResponse = objConnectSM.Receive();       
	    strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

	    do {
	        if(strResponse.contains(strTemp)) {
	        	break;
			}
	        strResponse = objConnectSM.Receive();
	     }
	    while(true);

	  	strReqGenHeader = new StringBuffer("D");
	   	strReqGenHeader.append(strNewSIID);
	  	strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
	  	num++;
	  	strReqGenHeader.append("OG");
	  	strReqGenHeader.append("S");
	  	strReqGenHeader.append("01");
	  	strReqGenHeader.append("        ");
	  	strReqGenHeader.append("T");
	  	strReqGenHeader.append(objConnectSM.GetEncryptionType());
	  	strReqGenHeader.append("PS");
	  	strReqGenHeader.append("3200000000000011");
	  	strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
	  	objConnectSM.Send(strReq);

	  	// ### Receive Loop ###

		strPF = "T" + objConnectSM.GetEncryptionType() + "PF";

		strResponse = objConnectSM.Receive();
		do {
			if(strResponse.contains(strPF)) {
				break;
			}
			strResponse = objConnectSM.Receive();
		} while (true);

		strReqGenHeader = new StringBuffer("D");
	   	strReqGenHeader.append(strNewSIID);
	  	strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
	  	strReqGenHeader.append("OG");
	  	strReqGenHeader.append("S");
	  	strReqGenHeader.append("01");
	  	strReqGenHeader.append("        ");
	  	strReqGenHeader.append("L").append(objConnectSM.GetEncryptionType());
	  	strReqGenHeader.append("FF");
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		objConnectSM.Send(strReq);	

        return;
    }
	
	/**
	 * This method is to get the connections of a specified user
	 * 
	 *  @param objConnectSM
	 *  @param userId
	 *  @return List
	 *  @throws Exception
	 */
	public List<String> getConnections(final ConnectSM objConnectSM, final String userId) throws Exception {
		int count = 2;
		List<String> list = new ArrayList<>();
		Long ThreadId = Thread.currentThread().getId();
		String strSIID = SMConstants.GenerateSIID();
		
		SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
		String strResponse = objConnectSM.Receive();
		   
		String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
		   
		do {
			if(strResponse.contains(strTemp)) {
		    	break;
			}
		    strResponse = objConnectSM.Receive();
		} while(true);
		      
		String strReqGenHeader = "F";
		strReqGenHeader = strReqGenHeader + strSIID;
		strReqGenHeader = strReqGenHeader + SMConstants.ConvertToIntString(count, 6);
		count++;
		strReqGenHeader = strReqGenHeader + "OG";
		strReqGenHeader = strReqGenHeader + "S";
		strReqGenHeader = strReqGenHeader + "01";
		strReqGenHeader = strReqGenHeader + "SAILPOIN";
		strReqGenHeader = strReqGenHeader + "T" + objConnectSM.GetEncryptionType();
		strReqGenHeader = strReqGenHeader + "IC001";
		   
		String strReqRSHeader = "00000000";
		String strGroup = "";
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.length(), 3);
		strReqRSHeader = strReqRSHeader + strGroupLen;
		if(!strGroupLen.equalsIgnoreCase("000")) {
			strReqRSHeader = strReqRSHeader + strGroup;
		}
		   
		String strUser = userId;
		String strUserLen = SMConstants.ConvertToHexString(strUser.length(), 3);
		strReqRSHeader = strReqRSHeader + strUserLen;   
		if(strUserLen.equalsIgnoreCase("000")) {
			strReqRSHeader = strReqRSHeader + "0";
		}
		else {
			strReqRSHeader = strReqRSHeader + strUser;
		}      
		strReqRSHeader = strReqRSHeader + "001\\001\\000";
		      
		strReqGenHeader = strReqGenHeader + SMConstants.ConvertToHexString(4 + strReqRSHeader.length(), 4);
		strReqGenHeader = strReqGenHeader + strReqRSHeader;
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		objConnectSM.Send(strReq);
		  
		String next = "";
		  
		do {
		    strResponse = objConnectSM.Receive();
		    next = strResponse.substring(29, 30);
		      
		    Integer.valueOf(strResponse.substring(33,36), 16 ).intValue();
		    StringBuffer buf = new StringBuffer(strResponse);
		    buf.delete(0, 36);
			     
		    while (buf.length() != 0) {
		    	int nCurrIndex = 0;
		    	nCurrIndex = nCurrIndex + 4;
			    nCurrIndex = nCurrIndex + 4;
			    nCurrIndex = nCurrIndex + 4;
			    nCurrIndex = nCurrIndex + 3;
			    nCurrIndex = nCurrIndex + 3;
			    int msgLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
			    nCurrIndex = nCurrIndex + 3;
			    if (msgLen != 0) {
			    	nCurrIndex = nCurrIndex + msgLen; //skip entitlement
					nCurrIndex = nCurrIndex + 3; //skip only groups of local groups
					if (buf.substring(nCurrIndex, nCurrIndex + 1).equals("1")) {
						nCurrIndex++; //skip Local
						int gLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
						if(log.isTraceEnabled()) {
							log.trace("ThreadId: " + ThreadId + " buf.substring(nCurrIndex, nCurrIndex+3) - " + buf.substring(nCurrIndex, nCurrIndex+3));
						}
						nCurrIndex = nCurrIndex + 3;
						list.add(buf.substring(nCurrIndex, nCurrIndex + gLen));
						nCurrIndex = nCurrIndex + gLen; //skip group
						int uLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + uLen; //skip user id
						nCurrIndex = nCurrIndex + 3; //owned profile
						nCurrIndex++; //skip char
						nCurrIndex = nCurrIndex + 3; //owner
						nCurrIndex++; //skip char   
						int defGp = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + defGp; //skip defgroup      
						int addK = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
						nCurrIndex = nCurrIndex + 3; //skip keyword count
						for (int k=0; k<addK; k++) {
							nCurrIndex = nCurrIndex + 2; //skip keyword ID
							int keyL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 2), 16 ).intValue();
							nCurrIndex = nCurrIndex + 2; //skip inner keyword L
							nCurrIndex = nCurrIndex + keyL; //skip keyword
							int dataL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + Integer.valueOf("004").intValue()), 16 ).intValue();
							nCurrIndex = nCurrIndex + Integer.valueOf("004").intValue(); //skip data L
							nCurrIndex = nCurrIndex + dataL; //skip data
						}
						buf.delete(0, nCurrIndex);
						continue;
					}
					nCurrIndex++; //skip Local
					buf.delete(0, nCurrIndex);
					continue;
			    }
			    nCurrIndex = nCurrIndex + 3; //skip only groups of local groups
			    if (buf.substring(nCurrIndex, nCurrIndex + 1).equals("1")) {
			    	nCurrIndex++; //skip Local
			    	int gLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
			    	nCurrIndex = nCurrIndex + 3;
			    	list.add(buf.substring(nCurrIndex, nCurrIndex + gLen));
			    	nCurrIndex = nCurrIndex + gLen; //skip group
			    	int uLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
			    	nCurrIndex = nCurrIndex + 3;
			    	nCurrIndex = nCurrIndex + uLen; //skip user id
			    	nCurrIndex = nCurrIndex + 3; //owned profile
			    	nCurrIndex++; //skip char
			    	nCurrIndex = nCurrIndex + 3; //owner
			    	nCurrIndex++; //skip char   
			    	int defGp = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
			    	nCurrIndex = nCurrIndex + 3;
			    	nCurrIndex = nCurrIndex + defGp; //skip defgroup     
			    	int addK = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3), 16 ).intValue();
			    	nCurrIndex = nCurrIndex + 3; //skip keyword count
			    	for (int k=0; k<addK; k++) {
			    		nCurrIndex = nCurrIndex + 2; //skip keyword ID
			    		int keyL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 2), 16 ).intValue();
			    		nCurrIndex = nCurrIndex + 2; //skip inner keyword L
			    		nCurrIndex = nCurrIndex + keyL; //skip keyword
			    		int dataL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + Integer.valueOf("004").intValue()), 16 ).intValue();
			    		nCurrIndex = nCurrIndex + Integer.valueOf("004").intValue(); //skip data L
			    		nCurrIndex = nCurrIndex + dataL; //skip data
			    	}
			    	buf.delete(0, nCurrIndex);
			        continue;
				}
				nCurrIndex++; //skip Local
				buf.delete(0, nCurrIndex);
		    }
	
			if (!next.equals(" ")) {
				break;
			}
		}   
		while (true);
		   
		if(log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " " + list);
			log.trace("ThreadId: " + ThreadId + " size - " + list.size());
		}

		    //        COMMUNICATION CLOSING
		strReqGenHeader = "F";
		strReqGenHeader = strReqGenHeader + strSIID;
		strReqGenHeader = strReqGenHeader + SMConstants.ConvertToIntString(count, 6);
		count++;
		strReqGenHeader = strReqGenHeader + "OG";
		strReqGenHeader = strReqGenHeader + "S";
		strReqGenHeader = strReqGenHeader + "01";
		strReqGenHeader = strReqGenHeader + "        ";
		strReqGenHeader = strReqGenHeader + "L" + objConnectSM.GetEncryptionType();
		strReqGenHeader = strReqGenHeader + "FF";
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		objConnectSM.Send(strReq);

		return list;
	}
	
	public class TargetAccess {
		String _LoginName;
		String _Access;
		boolean _isUser;
	
		public TargetAccess(String LoginName, String Access, boolean isUser) {
			_LoginName = LoginName;
			_Access = Access;
			_isUser = isUser;
		}
	
		public String getLoginName() {
			return _LoginName;
		}
	
		public String getAccess() {
			return _Access;
		}
	
		public boolean isUser() {
			return _isUser;
		}
	}

}
