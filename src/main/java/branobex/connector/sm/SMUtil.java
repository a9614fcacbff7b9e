/*
 * Builds and sends permission-deletion requests over a ConnectSM connection. Two entry points
 * parse different input formats: deleteTargetPermission splits a delimited target and a
 * keyword=value rights string, while deleteACF2Permission parses a free-text permission string
 * with parentheses and brackets. Both encode each extra keyword through addInfoKeywords into one
 * StringBuilder, keeping a count. Both then hand everything to deletePermissionRequest, which
 * opens a service session, frames a length-prefixed request, sends it, reads replies up to the one
 * flagged last, and ends the transaction.
 */
package branobex.connector.sm;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;

public class SMUtil
{

    /**
     * Static logger shared by all instances; the class keeps no other state between calls.
     */
    private static Log log = LogFactory.getLog(SMUtil.class);

	/**
	 * target must hold at least five delimited parts in this order: resource, resource type, ACE
	 * attribute, ACE user name, ACE type. With fewer parts, ArrayIndexOutOfBoundsException is
	 * thrown. Example with default delimiters: target "R1#T1#1#USER1#1" and rights
	 * "READ=Y#ALTER=#UID=A;B" yield two encoded keywords, READ and UID, because ALTER has no
	 * value.
	 */
	public boolean deleteTargetPermission(ConnectSM objConnectSM, String target, String rights, Application app)
		throws Exception {
		Boolean rc = true;
		String strFieldDelimiter, strListDelimiter ;
		StringBuilder addInfoMaster = new StringBuilder();

		//setting encoding
		String encoding= objConnectSM.getEbcdicCharset();
		log.debug("encoding --> " + encoding);
        
		 // An unset attribute comes back empty, so the fallback to "#" below applies.
		 strFieldDelimiter = SMCommon.getAttribute(app, "fieldDelimiter",
            new String());

        if (strFieldDelimiter == null || strFieldDelimiter.isEmpty())
            strFieldDelimiter = "#";

        // The result is passed to String.split, which treats its argument as a regular expression.
        strFieldDelimiter = Util.escapeMetaCharacters(strFieldDelimiter);

        strListDelimiter = SMCommon.getAttribute(app, "listDelimiter",
            new String());

        if (strListDelimiter == null || strListDelimiter.isEmpty())
           strListDelimiter = ";";

        // Escaped the same way because addInfoKeywords splits list values with it.
        strListDelimiter = Util.escapeMetaCharacters(strListDelimiter);

		String[] targetDetails = target.split(strFieldDelimiter);
		String strResource = targetDetails[0];
		String strResourceType = targetDetails[1];
		String strAceAttr = targetDetails[2];
		String strAceUserName = targetDetails[3];
		String strAceType = targetDetails[4];
		// The -1 limit keeps trailing empty fields, so "READ=Y#" yields an empty last entry that
		// the loop skips instead of dropping it silently.
		String[] rightsArr = rights.split(strFieldDelimiter,-1);
		
		int noOfKwds = rightsArr.length;
 		int index = 0;
 		int noOfAddInfoKwds = 0;
 		// index and noOfKwds advance for every entry, including entries whose value is empty, so
 		// each entry is visited exactly once.
 		while (noOfKwds > 0) {
 				
			// A value that itself contains "=" is cut at that sign: "K=a=b" gives value "a".
			String[] kwdPair = rightsArr[index].split("=");
			String kwdName  ="";
			String kwdValue ="";
			kwdName = kwdPair[0];
			if (kwdPair.length > 1)
				kwdValue = kwdPair[1];
				index++;
				noOfKwds--;
				//skip keywords without a value
				if(kwdValue !=null && !kwdValue.isEmpty())
				{
					// The count must equal the number of appended blocks, because
					// deletePermissionRequest writes it ahead of them.
					noOfAddInfoKwds++;
					addInfoMaster.append(addInfoKeywords(kwdName, kwdValue,strListDelimiter,encoding, app));
				}
		}

		rc = deletePermissionRequest(objConnectSM, strResource, strResourceType, strAceAttr, strAceUserName, strAceType, addInfoMaster, noOfAddInfoKwds, app);
		return rc;
	}


	// delete from permission request.
	public boolean deletePermissionRequest(ConnectSM objConnectSM, String strResource, String strResourceType, String strAceAttr, String strAceUserName, String strAceType, StringBuilder addInfoMaster, int noOfAddInfoKwds, Application app)throws Exception{

		Boolean rc  = true;
		String strAceUser = "";
		String strAceGrp = "";
		String strSIID=null;
		String strResponse=null;
		String strTemp=null;
		String strReq = null;

		//setting encoding
		String encoding= objConnectSM.getEbcdicCharset();
		log.debug("encoding --> " + encoding);

		// The same SIID goes into the start-service call, the request header and endTransaction,
		// so all three refer to one session.
		strSIID = SMConstants.GenerateSIID();
 		SMConstants.sendStartService(objConnectSM,strSIID,"T",false);
 		strResponse = objConnectSM.Receive();
 		log.debug("Response = " + strResponse);
 		// Only the branch that finds the success marker returns; any other reply is logged, and
 		// the next one is read and checked against the same marker.
 		while(true)
 		{
 		//setting the success response
 		strTemp ="T"+objConnectSM.GetEncryptionType()+"CC";
 		// The marker is "T", then the connection's encryption type, then "CC".
 		if(strResponse.contains(strTemp))
			{
			String strReqGenHeader ="T";
 
			strReqGenHeader = strReqGenHeader + strSIID;
			strReqGenHeader = strReqGenHeader + "000002";
			strReqGenHeader = strReqGenHeader + "OG";  			//strOP
			strReqGenHeader = strReqGenHeader + "S";
			strReqGenHeader = strReqGenHeader + "01";
			strReqGenHeader = strReqGenHeader + "SAILPOIN";

			strReqGenHeader = strReqGenHeader + "T"+objConnectSM.GetEncryptionType();
			strReqGenHeader = strReqGenHeader + "DG001";		//strFuncCode

			// Each variable field of the resource section is written as its byte length under the
			// connection's encoding, three characters from ConvertToHexString, followed by the
			// text. For example, resource "R1" in a single-byte charset contributes the form of 2,
			// then "R1".
			String strReqRSHeader = "0000";
			strReqRSHeader = strReqRSHeader + "0000";

			String strTargetLen = SMConstants.ConvertToHexString(strResource.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strTargetLen;
			strReqRSHeader = strReqRSHeader + strResource;

			String strResTypeLen = SMConstants.ConvertToHexString(strResourceType.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strResTypeLen;
			strReqRSHeader = strReqRSHeader + strResourceType;

			// The parent container is always empty here, so only its zero length is written.
			String strParentCont = "";
			String strParentContLen = SMConstants.ConvertToHexString(strParentCont.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strParentContLen;
			strReqRSHeader = strReqRSHeader + strParentCont;

			String strAceTypeLen = SMConstants.ConvertToHexString(strAceType.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strAceTypeLen;
			strReqRSHeader = strReqRSHeader + strAceType;

			
			// ACE type "2" puts the name in the group slot; any other type puts it in the user
			// slot. Both slots are always written, and the unused one is written as a zero-length
			// field.
			if (strAceType != null && "2".equals(strAceType))
			{
				strAceGrp = strAceUserName;
			}
			else
			{
				strAceUser = strAceUserName;
			}
				
			String strAceUserLen = SMConstants.ConvertToHexString(strAceUser.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strAceUserLen;
			strReqRSHeader = strReqRSHeader + strAceUser;

			String strAceGrpLen = SMConstants.ConvertToHexString(strAceGrp.getBytes(encoding).length, 3);
			strReqRSHeader = strReqRSHeader + strAceGrpLen;
			strReqRSHeader = strReqRSHeader + strAceGrp;

			String strOE = "";
			String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strOELen;
			strReqRSHeader = strReqRSHeader + strOE;

			String strAttribute = strAceAttr;
			String strAttributeLen = SMConstants.ConvertToHexString(strAttribute.getBytes(encoding).length,3);
			strReqRSHeader = strReqRSHeader + strAttributeLen;
			strReqRSHeader = strReqRSHeader + strAttribute;

			strReqRSHeader = strReqRSHeader + "000";
			
			
			// For this application type, the keyword count and the blocks built by the callers are
			// not sent; a literal "000" follows instead.
			if(app.getType().equalsIgnoreCase("TopSecret - Full")){
    		//Constructing the request stream when account type is 'TopSecret - Full'
				strReqRSHeader = strReqRSHeader + "000";
				// The section length is 4 plus the encoded byte length of the resource section,
				// written in four characters, followed by the section itself.
				strReqGenHeader = strReqGenHeader + SMConstants
						.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4);
				strReqGenHeader = strReqGenHeader + strReqRSHeader;
			}
			else {
			//Constructing the request stream when account type is not 'TopSecret - Full'
			String strAddNum = SMConstants.ConvertToHexString(noOfAddInfoKwds, 3);
			strReqRSHeader = strReqRSHeader + strAddNum;

				strReqRSHeader = strReqRSHeader.concat(addInfoMaster.toString());

			strReqGenHeader = strReqGenHeader + SMConstants.ConvertToHexString(
					4 + strReqRSHeader.toString().getBytes(encoding).length, 4);
			strReqGenHeader = strReqGenHeader + strReqRSHeader;
			}
			// The outer frame is "a ", then the encoded byte length of the whole general header in
			// eight characters, then the header.
			strReq = "a ";
			strReq = strReq + SMConstants
					.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length, 8);

			strReq = strReq + strReqGenHeader;
			objConnectSM.Send(strReq);
			
			if (log.isDebugEnabled())
			    log.debug("strReq sent:" + strReq);
			
				strResponse = objConnectSM.Receive();
				log.debug("strResponse" + strResponse);
				// The status is the single character at offset 49 of the reply; "0" continues,
				// anything else yields false. A reply shorter than 50 characters throws
				// StringIndexOutOfBoundsException.
				String strStatus = strResponse.substring(49, 50);

				if (strStatus != null && strStatus.equals("0")) {
					// Offset 29 flags the last reply. Replies are read until it is "T", and rc
					// comes from that last reply's status alone.
					String TLast = strResponse.substring(29, 30);
					while (true) {
						if (TLast.equals("T")) {
							// Check the status of the last response
							strStatus = strResponse.substring(49, 50);
							if (strStatus != null && strStatus.equals("0")) {
 						       rc = true;
							} else {
								rc = false;
							}
							break;
						}

						strResponse = objConnectSM.Receive();
						TLast = strResponse.substring(29, 30);
					}

				} else {
					rc = false;
				}

		
			// Ends the session opened above on both the success and failure paths before
			// returning.
			SMConstants.endTransaction(objConnectSM,"T",strSIID,3);
			return rc;
		}
 		else
 		{
 			strResponse = objConnectSM.Receive();

 			//setting the success response
 			strTemp ="T"+objConnectSM.GetEncryptionType()+"CC";
 			log.debug("Response = " + strResponse);
 			
 		}

 		}

	}
	
	
	
	/* Common method to delete permission from ACF2 targets. */
	
    public boolean deleteACF2Permission(ConnectSM objConnectSM, String permission, String strAceUserName, String strAceType, Application app) throws Exception{
    	Boolean returnCode = true;

         /*
        * permission : "CMP(RESOURCE1) has READ UPDATE[KPT(KEY1) UID(GROUP) VOL(VOLUME1) VERIFY ..."
        * This method will separate Resource, Group/User, Resource type, Access type, kpt, verify and vol
        * Sample:
        * strResource - CMP(RESOURCE1)
        * strResourceType - Blank
        * strAceAttr - 1(Hardcoded)
        * strAceUserName - <UserID> or GroupID
        * strAceType - 1 or 2 based on GroupID or UserId
        * Additional Info Keywords : access, kpt, uid, vol, verify 
        *
        */
        
    	if(Util.isNullOrEmpty(permission)){
    		// A null or empty permission is rejected before any connection traffic.
    		throw new ConnectorException("Unable to revoke. Permission string is Null or Empty.");
    	}
    	// Brackets wrapping the whole string are removed, so "[X has R[K]]" becomes "X has R[K]".
    	if((permission.startsWith("[")) && permission.endsWith("]"))
    		permission = permission.substring(1, (permission.length()-1));
    	
        // Resource identifier , Blank Resource type and Blank Parent container

    	int curIndex = permission.indexOf(")") + 1;
        // The resource is everything up to and including the first ")". With no ")", indexOf gives
        // -1, so curIndex is 0 and the resource is empty.
        String strResource = permission.substring(0, curIndex);
        String strResourceType = "";
        // For this format, the resource type is always empty and the ACE attribute is always "1".
        String strAceAttr = "1";
        int nextIndex;
        StringBuilder addInfoMaster = new StringBuilder();
        
        String encoding= objConnectSM.getEbcdicCharset();
        log.debug("encoding --> " + encoding);
       
 		// Example "CMP(R1) has READ WRITE[K1]": "has" is at 8, so curIndex becomes 12; "[" is at
 		// 22, so the access part is "READ WRITE". Both markers must exist, or a ConnectorException
 		// is thrown.
 		curIndex = permission.indexOf("has");
 		if(curIndex == -1)
 			throw new ConnectorException("Unable to revoke. Invalid permission string : " + permission);
        // To remove the "has " string
        curIndex += 4;
        nextIndex = permission.indexOf("[");
        if(nextIndex == -1) 
        	throw new ConnectorException("Unable to revoke. Invalid permission string : " + permission);
        
        int noOfAddInfoKwds = 0;
        
        String permissions = permission.substring(curIndex, nextIndex);
        // Splitting on ") " separates keyword groups; each group loses its closing parenthesis
        // except possibly the last.
        String[] splitPermission = permissions.split("\\) ");
        //Add keyword and value for access keyword
        
 		for(int cnt=0; cnt<splitPermission.length; cnt++) {
 			
 			String addInfo = splitPermission[cnt].trim();
 			Boolean hasMultipleInfo = true;
 			int spaceIndex;
 	
 			// Words before the first "(" are taken one at a time: VERIFY becomes VERIFY=Y, and any
 			// other word becomes an upper-cased ACCESS value. Example: "READ VOL(V1" gives
 			// ACCESS=READ, then stops at "VOL(V1".
 			while(hasMultipleInfo) {
 				spaceIndex = addInfo.indexOf(" ");
 	
 				if(spaceIndex != -1 && spaceIndex < addInfo.indexOf("(")) {
 					String KwdValue = addInfo.substring(0, spaceIndex);
 					//Check if Keyword contains Verify
 					if(KwdValue.equalsIgnoreCase("VERIFY")) {
 						addInfoMaster.append(addInfoKeywords("VERIFY", "Y",",", encoding, app));
 						noOfAddInfoKwds++;
 					}
 					else {
 						addInfoMaster.append(addInfoKeywords("ACCESS", KwdValue.toUpperCase(),",", encoding, app));
 						noOfAddInfoKwds++;
 					}
 					addInfo = addInfo.substring(spaceIndex + 1);
 				} else {
 					hasMultipleInfo = false;
 				}
 			}
 			// A group containing exactly one "(" becomes a name/value pair, so "VOL(V1" gives
 			// VOL=V1; a group splitting into any other count adds nothing.
 			if(addInfo.contains("(")){
 				String KwdName[] = addInfo.split("\\(");
 				if(KwdName.length == 2 ) {
 					addInfoMaster.append(addInfoKeywords(KwdName[0], KwdName[1], ",", encoding, app));
 					noOfAddInfoKwds++;
 				}
 			}
 			else{
 				// A group with no "(" is split on spaces, and each word is handled as above; "READ
 				// WRITE" gives two ACCESS keywords.
 				String[] items = addInfo.trim().split(" ");
 				for (int valCnt = 0; valCnt < items.length; valCnt++) {
 					//Check if Keyword contains Verify
 					if(items[valCnt].trim().equalsIgnoreCase("VERIFY")){
 						addInfoMaster.append(addInfoKeywords("VERIFY", "Y",",", encoding, app));
 						noOfAddInfoKwds++;
 					}
 					else {
 						addInfoMaster.append(addInfoKeywords("ACCESS", items[valCnt].trim().toUpperCase(),",", encoding, app));
 						noOfAddInfoKwds++;
 					}
 		        }
 			}
 			
 		}
 		
 		//Get additional info keywords details such as UID and VOL
 		curIndex = nextIndex + 1;
 		nextIndex = permission.indexOf("]");
 		if(nextIndex != -1) {
 			String kptAddInfo = permission.substring(curIndex, nextIndex);	
 			addInfoMaster.append(addInfoKeywords("KPT", kptAddInfo, ",", encoding, app));
 			noOfAddInfoKwds++;
 		}

 		// UID and VOL are searched across the whole permission string, first occurrence only, and
 		// the value runs to the next ")". The offset of 4 skips the three-letter name and "(".
 		curIndex = permission.indexOf("UID" + "(");
 		if(curIndex != -1) {
 			curIndex = curIndex + 4;
 			nextIndex = permission.indexOf(")", curIndex);
 			String uid = permission.substring(curIndex, nextIndex);
 			addInfoMaster.append(addInfoKeywords("UID", uid, ",", encoding, app));
 			noOfAddInfoKwds++;
 		}
 		
 		curIndex = permission.indexOf("VOL" + "(");
 		if(curIndex != -1) {
 			curIndex = curIndex + 4;
 			nextIndex = permission.indexOf(")", curIndex);
 			String volume = permission.substring(curIndex, nextIndex);
 			addInfoMaster.append(addInfoKeywords("VOL", volume, ",", encoding, app));
 			noOfAddInfoKwds++;
 		}
 		
 		// Every keyword here was encoded with "," as the list delimiter and counted once, so the
 		// count matches the blocks in addInfoMaster.
 		returnCode = deletePermissionRequest(objConnectSM, strResource, strResourceType, strAceAttr, strAceUserName, strAceType, addInfoMaster, noOfAddInfoKwds, app);		
 		return returnCode;
    }
    
    /**
     * Encodes one keyword as a block: type marker, key length in two characters, key, value length
     * in the width from GetAddInfoLength, then value. Key length counts characters, while value
     * length counts bytes in the given encoding.
     */
    public StringBuilder addInfoKeywords(String kwdName, String kwdValue, String strListDelimiter, String encoding , Application app) throws UnsupportedEncodingException, ConnectorException{
        String type = null;

        //check keywordname present in spl attr list

        HashMap splKeyList  = SMCommon.getAttribute(app, "splAceAttributes", new HashMap());

        String finalkwdValue = "";

        boolean kwdType = Util.getBoolean(splKeyList, kwdName);

        if (kwdType)
        {
         // handle list attributes, values are joined with the 0x01 delimiter

        String[] attrs = kwdValue.split(strListDelimiter);

        char charDelim = (char) 1;

        // Example: value "A;B" with delimiter ";" becomes "A", char 1, "B" with type "1B"; a value
        // with one element gets no delimiter.
        for (int i = 0; i < attrs.length; i++)
        {
            finalkwdValue += attrs[i];
            if (i < attrs.length - 1)
                finalkwdValue += charDelim;
        }

        type = "1B";

        }
        else
        {
         // Non-list values pass through unchanged and are marked "1A".
         finalkwdValue = kwdValue;
         type = "1A";
        }

        StringBuilder addInfoMaster = new StringBuilder();
        addInfoMaster.append(type);

        String keyLen = SMConstants.ConvertToHexString(kwdName.length(), 2);
        addInfoMaster.append(keyLen); 
        addInfoMaster.append(kwdName); 

        String valueLen = SMConstants.ConvertToHexString(
            finalkwdValue.getBytes(encoding).length, SMConstants.GetAddInfoLength());
        addInfoMaster.append(valueLen);
        addInfoMaster.append(finalkwdValue);  

        return addInfoMaster;
    }

}
