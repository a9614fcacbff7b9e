/*
 * Exchanges fixed-layout messages with a remote agent over a ConnectSM connection to add, change,
 * delete and read user accounts and their group connections, and to change the connection's own
 * admin password. Each operation that talks to the agent runs in the same order: generate an SIID,
 * send a start-service message, and read replies until one carries that SIID and the expected
 * confirmation code. It then sends one request made of a general header and a length-prefixed
 * body, reads the reply, and ends the transaction with the next sequence number. Request bodies
 * are built in two StringBuffers, with lengths counted in bytes of the connection's charset, and
 * replies are decoded by parseResponse or parseResponseForConnection into keyword maps. Several
 * operations remove the keys they consume from the caller's addInfoKeys map.
 */
package branobex.connector.sm;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Apart from the shared static logger, the class keeps nothing in fields. Each call's SIID,
 * sequence number and message buffers are locals, and the connection is passed in by the caller.
 */
public class SMUser {

	private static Log log = LogFactory.getLog(SMUser.class);

	/*
	 * This method will add new user for the specified application
	 */
	public Map<String,Object> addUser(String strUser, ConnectSM objConnectSM, Map<String,Object> addInfoKeys, Schema schemaObj, Application app) throws Exception{

		String strResponse = null;
		// Numbers the messages of this transaction. The start-service message uses 1, the value is
		// raised to 2 for the request header, and raised to 3 before it is handed to
		// endTransaction.
		short shortSeqNo = 1;
		Map<String,Object> response = null;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		// Identifies this transaction. Replies are matched against it at character positions 1 to
		// 9, which parseResponse also reads as SP_SIID.
		String strSIID = SMConstants.GenerateSIID();
        // Every length field built below counts bytes of the value in this charset, not Java
        // characters. A character that encodes to more than one byte therefore raises the length
        // by more than one.
        String encoding = objConnectSM.getEbcdicCharset();

        if( log.isTraceEnabled() ) {
        	log.trace("encoding --> " + encoding);
        	log.trace("Sending start service");
        }
        // The start-service message is sent before the try, so a failure here reaches the caller
        // without passing through the error log in the catch below.
        SMConstants.sendStartService(objConnectSM,strSIID,"T", false );
		shortSeqNo ++;

		try{

			strResponse = objConnectSM.Receive();
			// Compared with character positions 29 to 32 of each reply. In parseResponse's layout
			// these hold SP_LastOrTempLast, SP_CompressedEncrypt, SP_MessageType and
			// SP_RecordType, so the match only succeeds when GetEncryptionType yields a single
			// character.
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			// Blocks on Receive until a reply carries both this SIID and the confirmation code,
			// logging and discarding each reply that does not. A reply shorter than 33 characters
			// makes substring throw, and the method then ends through the catch.
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			// Setting the Encryption type and MSCS type
			if(!objConnectSM.disableOnePhaseAggregation){
				// The value checkNewAgent returns is ignored here. The connection methods further
				// down use the same call to obtain the agent version.
				SMConstants.checkNewAgent(strResponse,objConnectSM);
			}
			// The general header holds the service letter, the SIID, the sequence number in six
			// places and fixed literals, then the encryption type and the request code. Its body
			// length can only be appended once the whole body is built, near the end of the
			// method.
			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");

			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());

			// The request code for an add. The other operations send UA001 or PA001 (update),
			// DA001 (delete), IA001 (read), and AC001, DC001 or UC001 for connections.
			strReqGenHeader.append("AA001");

			// The body opens with two four-character fields. Add, update and connection requests
			// send 0000 in both, while deleteUser and the read requests send 0503 in the second.
			strReqRSHeader.append("0000");
			strReqRSHeader.append("0000");

			// The user id field is a length in three places followed by the id. For an empty id
			// only 000 is written and no value follows.
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			if(!strUserLen.equalsIgnoreCase("000")){
				strReqRSHeader.append(strUser);
			}

			// Separate the OWNER value from the list
			String strOE = (String)addInfoKeys.get("USER_OE_PR");
			// USER_OE_PR, UG_DEF and USER_PWD are removed from the caller's map as they are read.
			// They are therefore sent only as fixed fields and never again among the keyword pairs
			// counted below. A missing value is sent as the length 000 alone.
			addInfoKeys.remove("USER_OE_PR");
			if(strOE!=null){
				String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
				strReqRSHeader.append(strOELen);
				if(!strOELen.equalsIgnoreCase("000")){
					strReqRSHeader.append(strOE);
				}
			} else {
				strReqRSHeader.append("000");
			}
			// separate default group name from the list
			String strPG =  (String)addInfoKeys.get("UG_DEF");
			addInfoKeys.remove("UG_DEF");
			if(strPG!=null){
				String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length,3);
				strReqRSHeader.append(strPGLen);
				if(!strPGLen.equalsIgnoreCase("000")){
					strReqRSHeader.append(strPG);
				}
			} else {
				strReqRSHeader.append("000");
			}
			//Get Password
			String strPwd = (String)addInfoKeys.get("USER_PWD");
			addInfoKeys.remove("USER_PWD");
			if(strPwd!=null){
				String strPwdLen = SMConstants.ConvertToHexString(strPwd.getBytes(encoding).length,3);
				strReqRSHeader.append(strPwdLen);
				if(!strPwdLen.equalsIgnoreCase("000")){
					strReqRSHeader.append(strPwd);
				}
			} else {
				strReqRSHeader.append("000");
			}
			//Password life
			String strPwdLife = (String)addInfoKeys.get("PWD_LIFE");
			addInfoKeys.remove("PWD_LIFE");
			// Password life is a one-character field behind a fixed length of 001. Only 1, 2 or 3
			// pass through; a missing value or any other value, such as 5 or 10, is sent as 2.
			String strPwdLifeLen = "001";
			strReqRSHeader.append(strPwdLifeLen);
			if(strPwdLife!= null){
				if(strPwdLife.contentEquals("1") || strPwdLife.contentEquals("2") || strPwdLife.contentEquals("3")){

				}else{//defaulting to "2"
					strPwdLife = "2";
				}
			}else{
				strPwdLife = "2";
			}
			strReqRSHeader.append(strPwdLife);

			// The status key is matched case-sensitively as User_STA. Only 1 or 2 pass through,
			// and a missing or other value becomes 2.
			String strSuspensionStatus = (String)addInfoKeys.get("User_STA");
			addInfoKeys.remove("User_STA");
			String strSuspensionStatusLen = "001";
			strReqRSHeader.append(strSuspensionStatusLen);
			if(strSuspensionStatus != null){
				if(strSuspensionStatus.contentEquals("1") || strSuspensionStatus.contentEquals("2")){
				}else{//defaulting to "2"
					strSuspensionStatus = "2";
				}
			}else{
				strSuspensionStatus = "2";
			}
			strReqRSHeader.append(strSuspensionStatus);

			//User Admin
			String ignoreCharForUserAdmin = "";
			// When no USER_ADMIN is supplied, this slot carries the ignore character taken from
			// the confirmation reply. In this slot only, an ignore character of 3 is replaced by
			// 5.
			if (SMConstants.getIgnoreCharacter(strResponse).equals("3"))
				ignoreCharForUserAdmin = "5";
			else
				ignoreCharForUserAdmin = SMConstants.getIgnoreCharacter(strResponse);

			// UserAdminMap maps the code sent to the agent (key) to the label callers use (value).
			// With a map, the key of the first entry in iteration order whose value equals
			// USER_ADMIN is sent. Without a map or a match, USER_ADMIN itself is sent. The length is fixed at
			// "001", so the sent value must be one character. parseResponse applies the reverse
			// lookup.
			Map<String,Object> userAdminMap = SMCommon.getAttribute(app, "UserAdminMap", new HashMap<String,Object>());
			String userAdmin = (String)addInfoKeys.get("USER_ADMIN");
			if(userAdmin != null){
				if(userAdminMap!=null){
					String adminCode = userAdmin;
					// Example: with UserAdminMap {Y=Admin}, a USER_ADMIN of Admin finds the entry
					// whose label matches and sends 001Y. A USER_ADMIN of Y matches no label and
					// is sent unchanged, also as 001Y.
					for(Map.Entry< String, Object> cursor : userAdminMap.entrySet()){
						String fieldValue = cursor.getKey();
						String fieldLabel = (String)userAdminMap.get(fieldValue);
						if(userAdmin.equals(fieldLabel)){
							adminCode = fieldValue;
							break;
						}
					}
					strReqRSHeader.append("001"+adminCode);
				}else{
					strReqRSHeader.append("001"+userAdmin);
				}
				addInfoKeys.remove("USER_ADMIN");
			}else{
				strReqRSHeader.append("001"+ignoreCharForUserAdmin);
			}

			// The field after user admin is always 3 in an add request. In the same position
			// updateUser sends either 2 or the ignore character.
			strReqRSHeader.append("001"+"3");
			//Count of additional keywords to be sent, without the connection keywords
			Map<String, Object> dataWoConnKwd = new HashMap<String, Object>((Map)addInfoKeys);
			Map<String, Object> connectionKwds = null;
			connectionKwds = (Map<String,Object>)SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,Object>());
			if(connectionKwds!=null && dataWoConnKwd != null)
			{
				for(Map.Entry< String, Object> cursor : connectionKwds.entrySet())
				{
					String kwdToRemove = cursor.getKey();
					dataWoConnKwd.remove(kwdToRemove);
				}
			}

			// The count and the loop below read the same map, so each counted key produces exactly
			// one pair. parseResponse decodes replies with the same count-then-pairs layout.
			String includePairs = SMConstants.ConvertToHexString(dataWoConnKwd.size(), 3);
			strReqRSHeader.append(includePairs);

			Set<Map.Entry<String,Object>> entrySet = dataWoConnKwd.entrySet();
			Iterator<Map.Entry<String,Object>> it = entrySet.iterator();
			Schema userSchema = schemaObj;
			userSchema.getAttributeInternalOrNames();
			// Each character of the configured separator is prefixed with a backslash so that
			// replaceAll below treats it literally. For | the pattern becomes \| and every |
			// inside a value is replaced by the 0x02 column delimiter. With no configured value, #
			// is used as the pattern.
			String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
			if(!Util.isNullOrEmpty(smMultiColumnSeperator)){
				char[] sepChars = smMultiColumnSeperator.toCharArray();
				smMultiColumnSeperator = "";
				for(char ch : sepChars){
					smMultiColumnSeperator = smMultiColumnSeperator + "\\"+ch;
				}
			}else{
				smMultiColumnSeperator = "#";
			}

			while (it.hasNext())
			{
				Map.Entry<String,Object> m = it.next();
				String key = m.getKey();
				// Key lengths take two places; value lengths take SMConstants.GetAddInfoLength
				// places. parseResponse reads pairs back with the same widths.
				String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length,2);

				// Multi-valued attributes are tagged 1B and single-valued ones 1A. The schema
				// decides which applies, by the key name.
				if(userSchema.isMultiValued(key)){
					strReqRSHeader.append("1B");
					strReqRSHeader.append(keyLen);
					strReqRSHeader.append(key);
					String strValue = new String();
					char delimit = 0x01;
					char delimitForCol = 0x02;
					// List entries are joined with 0x01, and separators inside an entry become
					// 0x02. Example with |: [A|B, C] becomes A 0x02 B 0x01 C. Null or empty
					// entries are skipped, so [X, ""] becomes X followed by a trailing 0x01.
					if(m.getValue()!=null && m.getValue() instanceof List){
						List<String> value = (List<String>)m.getValue();
						for(int j=0;j<value.size();j++){
							String tmpStr = value.get(j);
							if(tmpStr!= null && tmpStr.length() > 0){
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
								strValue += tmpStr;
								if(j<value.size()-1){
									strValue += delimit;
								}
							}
						}
					}else{
						// A non-list value is converted with String.valueOf; its separators become
						// 0x02 and each newline becomes 0x01. Example: two lines A and B give the
						// same encoding as the list [A, B]. A null value is sent with a zero
						// length.
						strValue = "";
						if(m.getValue()!=null){
							strValue = String.valueOf(m.getValue());
						}
						if(strValue!=null && strValue.length() > 0 ){
							strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
							String newVal = "";
							for(int k=0;k<strValue.length();k++){
								char ch = strValue.charAt(k);
								newVal += (ch == '\n' ? delimit : ch);
							}
							strValue = newVal;
						}

					}

					// The length is measured on the final encoded string, after the delimiter
					// substitution, so it matches the bytes actually appended.
					String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.GetAddInfoLength());
					strReqRSHeader.append(valueLen);
					strReqRSHeader.append(strValue);
				} else{
					// A single-valued value is sent as String.valueOf with no separator or newline
					// conversion. A null value sends an empty value and a zero length.
					strReqRSHeader.append("1A");

					strReqRSHeader.append(keyLen);
					strReqRSHeader.append(key);

					String value = "";
					if(m.getValue()!=null){
						value = String.valueOf(m.getValue());
					}

					String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.GetAddInfoLength());
					strReqRSHeader.append(valueLen);
					strReqRSHeader.append(value);
				}
			}
			//Length of whole message
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+(strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			// The frame is a, a space, the byte length of the general header with its body in
			// eight places, then the header and body themselves. The prefix before the header is
			// not part of the counted length.
			String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo ++;
			// Only one reply is read for the request. Unlike the confirmation wait above, this
			// reply is not checked against strSIID.
			strResponse = objConnectSM.Receive();     // Users response

			// The transaction is ended before the reply is parsed, with shortSeqNo now 3. A
			// failure in parseResponse therefore surfaces after the end message has been sent.
			SMConstants.endTransaction(objConnectSM,"T",strSIID,shortSeqNo);

			response =  parseResponse(strResponse, schemaObj, app, encoding);
			// SP_Exist is present only when the reply's status code is 1 or 2. Error statuses 3, 4
			// and 5 leave it unset, so no exception is raised here for them. When SP_Exist is
			// present, an actual return code other than 0, 1 or A raises an Exception whose
			// message is the reply's SP_ActualMsg.
			if(response.get("SP_Exist") != null){
				String actualCode = (String)response.get("SP_ActualReturnCode");
				if((actualCode != null) && (!actualCode.equals("0")) && (!actualCode.equals("1")) && (!actualCode.equals("A")) ){
					throw new Exception(response.get("SP_ActualMsg").toString());
				}
			}
		} catch(Exception e) {
			// Errors are logged and rethrown unchanged. An exception raised before the
			// endTransaction call leaves the transaction without its end message.
			if(log.isErrorEnabled())
				log.error("Exception in addUser:" + e.getMessage(), e );
			throw e;
		}
		return response;
	}

	/*
	 * This method will update an existing user for the specified application
	 */

	public Map<String,Object> updateUser(String strUser, ConnectSM objConnectSM,
			Map<String,Object> addInfoKeys, Schema schemaObj, Application app,boolean isHotpathDisabled) throws Exception {
		String strResponse = null;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		short shortSeqNo = 1;
		String strSIID = SMConstants.GenerateSIID();
        String encoding = objConnectSM.getEbcdicCharset();

        if( log.isTraceEnabled() ) {
        	log.trace("encoding --> " + encoding);
        	log.trace("Sending start service");
        }
        // isHotpathDisabled only reaches the start-service message here. The reply is always
        // decoded with parseResponse, whatever the flag's value.
        SMConstants.sendStartService(objConnectSM,strSIID,"T", isHotpathDisabled );
		shortSeqNo ++;
		strResponse = "";
		try{
			strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			// Setting the Encryption type and MSCS type
			if(!objConnectSM.disableOnePhaseAggregation){
				SMConstants.checkNewAgent(strResponse,objConnectSM);
			}
			// The ignore character is read from the confirmation reply. It fills every fixed field
			// below for which the caller supplied no new value.
			String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);
			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");

			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// Get the attributes that need to be updated
			String strPwd = (String)addInfoKeys.get("USER_PWD");
			// USER_PWD, PASSWORD_LIFE and User_STA are removed from the caller's map before the
			// request type is chosen, so they do not count as other changes in the size check.
			addInfoKeys.remove("USER_PWD");
			String strResetPwd = (String)addInfoKeys.get("PASSWORD_LIFE");
			addInfoKeys.remove("PASSWORD_LIFE");
			String strUserStatus = (String)addInfoKeys.get("User_STA");
			addInfoKeys.remove("User_STA");

			// Determine the type of update request to be send
			if( (addInfoKeys.size() > 0) || (strUserStatus != null) || (strPwd == null) ){
				strReqGenHeader.append("UA001");
			}
			else{
				strReqGenHeader.append("PA001");
			}

			strReqRSHeader.append("0000");
			strReqRSHeader.append("0000");

			// Unlike addUser, the id is appended even when its length is 000.
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			strReqRSHeader.append(strUser);

			// Separate the OWNER value from the list
			String strOE = (String)addInfoKeys.get("USER_OE_PR");
			addInfoKeys.remove("USER_OE_PR");
			if(strOE!=null){
				String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length,3);
				strReqRSHeader.append(strOELen);
				if(!strOELen.equalsIgnoreCase("000")){
					strReqRSHeader.append(strOE);
				}
			} else {
				// A missing owner is sent as length 001 with the ignore character, where addUser
				// sends 000. The default group and the password below follow the same rule.
				strReqRSHeader.append("001"+ignoreChar);
			}
			// separate default group name from the list
			String strPG =  (String)addInfoKeys.get("UG_DEF");
			addInfoKeys.remove("UG_DEF");
			if(strPG!=null){
				String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length,3);
				strReqRSHeader.append(strPGLen);
				if(!strPGLen.equalsIgnoreCase("000")){
					strReqRSHeader.append(strPG);
				}
			} else {
				strReqRSHeader.append("001"+ignoreChar);
			}

			if(strPwd!=null){
				String strPwdLen = SMConstants.ConvertToHexString(strPwd.getBytes(encoding).length,3);
				strReqRSHeader.append(strPwdLen);
				strReqRSHeader.append(strPwd);
			} else {
				strReqRSHeader.append("001"+ignoreChar);
			}
			// PASSWORD_LIFE is appended as given behind a fixed 001, without the 1-to-3 check that
			// addUser applies to PWD_LIFE. The fixed length therefore assumes a one-character
			// value.
			if(strResetPwd!=null)
			{
				String strrResetPwdLen = "001";
				strReqRSHeader.append(strrResetPwdLen);
				strReqRSHeader.append(strResetPwd);
			}else{
				strReqRSHeader.append("001"+ignoreChar);
			}

			// The status is also sent as given behind 001. Unlike addUser, there is no check of
			// its value.
			if(strUserStatus != null){
				strReqRSHeader.append("001"+strUserStatus);
				addInfoKeys.remove("User_STA");
			}else{
				strReqRSHeader.append("001"+ignoreChar);
			}

			//User Admin
			String ignoreCharForUserAdmin = "";
			// As in addUser, only the user-admin slot maps an ignore character of 3 to 5; every
			// other placeholder keeps the character unchanged.
			if (ignoreChar.equals("3"))
				ignoreCharForUserAdmin = "5";
			else
				ignoreCharForUserAdmin = ignoreChar;

			Map<String,Object> userAdminMap = SMCommon.getAttribute(app, "UserAdminMap", new HashMap<String,Object>());
			String userAdmin = (String)addInfoKeys.get("USER_ADMIN");
			if(userAdmin != null){
				if(userAdminMap!=null){
					String adminCode = userAdmin;
					for(Map.Entry< String, Object> cursor : userAdminMap.entrySet()){
						String fieldValue = cursor.getKey();
						String fieldLabel = (String)userAdminMap.get(fieldValue);
						if(userAdmin.equals(fieldLabel)){
							adminCode = fieldValue;
							break;
						}
					}
					strReqRSHeader.append("001"+adminCode);
				}else{
					strReqRSHeader.append("001"+userAdmin);
				}
				addInfoKeys.remove("USER_ADMIN");
			}else{
				strReqRSHeader.append("001"+ignoreCharForUserAdmin);
			}

			//default group connections
			boolean removeDefaultGroup = app.getBooleanAttributeValue("removeDefaultGroupConnection");
			// When removeDefaultGroupConnection is set and a new default group is given, this
			// field is sent as 2. Otherwise it carries the ignore character.
			if(removeDefaultGroup && Util.isNotNullOrEmpty(strPG)){
				strReqRSHeader.append("0012");
			}
			else{
				strReqRSHeader.append("001"+ignoreChar);
			}

			// Becomes false only when OWNER is filled in from UG_DEF below. That lets the method
			// remove the added key from the caller's map once the request is built.
			boolean isOwnerPresent = true;
			//owner
			if(Util.isNotNullOrEmpty(strPG)){
				String connectionOwner = (String)addInfoKeys.get("CONNECTION_OWNER");
				if(Util.isNotNullOrEmpty(connectionOwner)){
					if(connectionOwner.equals("self")){
						addInfoKeys.put("CONN_OWNER", strPG);
					}
					else{
						addInfoKeys.put("CONN_OWNER", connectionOwner);
					}
				}
				else{
					Map<String,Object> connectionKwds = null;
					connectionKwds = (Map<String,Object>)SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,Object>());
					//if CONNECTION_OWNER is marked true in the connection attributes, the connection owner is the default group
					if(connectionKwds!=null && connectionKwds.containsKey("CONNECTION_OWNER") && ((String)connectionKwds.get("CONNECTION_OWNER")).equalsIgnoreCase(Boolean.TRUE.toString()))
					{
						addInfoKeys.put("CONN_OWNER", strPG);
					}
				}
				boolean setDefaultGroupAndAccountOwner = app.getBooleanAttributeValue("setDefaultGroupAndAccountOwner");
				
				//owner is not present then set default group and account owner
				String owner = (String)addInfoKeys.get("OWNER");
				// With setDefaultGroupAndAccountOwner on and no OWNER given, OWNER is set to the
				// new default group for this request only.
				if(Util.isNullOrEmpty(owner) && setDefaultGroupAndAccountOwner){
					isOwnerPresent = false;
					addInfoKeys.put("OWNER", strPG);
				}
			}

			//Count of additional keywords to be sent, without the connection keywords
			Map<String, Object> dataWoConnKwd = new HashMap<String, Object>((Map)addInfoKeys);
			Map<String, Object> connectionKwds = null;
			connectionKwds = (Map<String,Object>)SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,Object>());
			if(connectionKwds!=null && addInfoKeys!= null) {
				for(Map.Entry< String, Object> cursor : connectionKwds.entrySet()) {
					String kwdToRemove = cursor.getKey();
					dataWoConnKwd.remove(kwdToRemove);
				}
			}
			String includePairs = SMConstants.ConvertToHexString(dataWoConnKwd.size(), 3);
			strReqRSHeader.append(includePairs);

			Set<Map.Entry<String,Object>> entries = dataWoConnKwd.entrySet();
			Iterator<Map.Entry<String,Object>> it = entries.iterator();
			String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
			if(!Util.isNullOrEmpty(smMultiColumnSeperator)){
				char[] sepChars = smMultiColumnSeperator.toCharArray();
				smMultiColumnSeperator = "";
				for(char ch : sepChars){
					smMultiColumnSeperator = smMultiColumnSeperator + "\\"+ch;
				}
			}else{
				smMultiColumnSeperator = "#";
			}
			while (it.hasNext()){
				Map.Entry<String,Object> m = it.next();
				String key = m.getKey();
				String keyLen =  SMConstants.ConvertToHexString(key.length(),2);

				if(schemaObj.isMultiValued(key)){
					strReqRSHeader.append("1B");
					strReqRSHeader.append(keyLen);
					strReqRSHeader.append(key);
					String strValue = new String();
					char delimit = 0x01;
					char delimitForCol = 0x02;
					if(m.getValue()!=null && m.getValue() instanceof List){
						List<String> value = (List<String>)m.getValue();
						for(int j=0;j<value.size();j++){
							String tmpStr = value.get(j);
							if(tmpStr!= null && tmpStr.length() > 0){
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
								strValue += tmpStr;
								if(j<value.size()-1){
									strValue += delimit;
								}
							}
						}
					}else{
						strValue = "";
						if(m.getValue()!=null){
							strValue = String.valueOf(m.getValue());
						}
						if(strValue!=null && strValue.length() > 0 ){
							strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
							String newVal = "";
							for(int k=0;k<strValue.length();k++){
								char ch = strValue.charAt(k);
								newVal += (ch == '\n' ? delimit : ch);
							}
							strValue = newVal;
						}
					}
					String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.GetAddInfoLength());
					strReqRSHeader.append(valueLen);
					strReqRSHeader.append(strValue);
				}else{
					// A single-valued CONNECTION_OWNER entry is not written as a pair. When a
					// default group is given, its value has already been carried over into
					// CONN_OWNER above.
					if(!key.equals("CONNECTION_OWNER")){
						strReqRSHeader.append("1A");
						strReqRSHeader.append(keyLen);
						strReqRSHeader.append(key);

						String value = "";
						if(m.getValue()!=null){
							value = String.valueOf(m.getValue());
						}
						String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.GetAddInfoLength());
						strReqRSHeader.append(valueLen);
						strReqRSHeader.append(value);
					}
				}
			}

			//if OWNER keyword has been automatically added, remove it
			if(!isOwnerPresent) {
				// Removing the added OWNER leaves the caller's map with only the keys it passed
				// in, minus the fixed-field keys consumed earlier.
				addInfoKeys.remove("OWNER");
			}

			//removing the CONN_OWNER keyword, so that when we make the agent call then keywords are identical to schema
			if(addInfoKeys.containsKey("CONN_OWNER")) {
				addInfoKeys.remove("CONN_OWNER");
			}

			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo ++;
			// Only one reply is read, and it is not checked against the SIID.
			strResponse = objConnectSM.Receive();     // Users response
		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Exception in updateUser:" + e.getMessage(), e );
			throw e;
		}
		// Reached only when the try completed, with shortSeqNo at 3. After an exception, the
		// transaction is not ended by this method.
		SMConstants.endTransaction(objConnectSM,"T",strSIID,shortSeqNo);
		// Unlike addUser, return codes in the reply are not turned into exceptions. The caller
		// receives them in the map as SP_ActualReturnCode and SP_ActualMsg.
		Map<String,Object> response =  parseResponse(strResponse, schemaObj, app, encoding);
		return response;
	}

	/*
	 * This method will delete the user from the specified application
	 */
	public Map<String,Object> deleteUser(String strUser, ConnectSM objConnectSM, Map<String,Object> addInfoKeys, Schema objSchema, Application app) throws Exception {
		String strResponse = "";
		short shortSeqNo = 1;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		String strSIID = SMConstants.GenerateSIID();
        String encoding = objConnectSM.getEbcdicCharset();

        if( log.isTraceEnabled() ) {
        	log.trace("encoding --> " + encoding);
        }
        SMConstants.sendStartService(objConnectSM,strSIID,"T", false );
		shortSeqNo ++;

		try{
			strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			// Setting the Encryption type and MSCS type
			if(!objConnectSM.disableOnePhaseAggregation){
				SMConstants.checkNewAgent(strResponse,objConnectSM);
			}
			String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);
			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// In a delete, every one of the seven fixed one-character fields after the user id
			// carries a placeholder. Each is the ignore character, except the user-admin slot,
			// which uses 5 when the ignore character is 3.
			strReqGenHeader.append("DA001");
			strReqRSHeader = new StringBuffer("0000");
			// Here the second four-character body field is 0503, as in the read requests, where
			// add, update and the connection requests send 0000.
			strReqRSHeader.append("0503");

			String strUserLen =  SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			strReqRSHeader.append(strUser);
			String ignoreCharForUserAdmin = "";
			if(ignoreChar.equals("3"))
				ignoreCharForUserAdmin = "5";
			else
				ignoreCharForUserAdmin = ignoreChar;
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreCharForUserAdmin);
			strReqRSHeader.append("001" + ignoreChar);

			Set<Map.Entry<String,Object>> entries = addInfoKeys.entrySet();
			Iterator<Map.Entry<String,Object>> it = entries.iterator();
			// Every key in the caller's map is sent as a single-valued 1A pair, whatever the
			// schema says, and a null value is sent as an empty value. Nothing is removed from the
			// map here.
			String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);
			strReqRSHeader.append(addNum);

			while (it.hasNext()){
				strReqRSHeader.append("1A");
				Map.Entry<String,Object> m = it.next();
				String key = m.getKey();
				String keyLen =  SMConstants.ConvertToHexString(key.length(),2);
				strReqRSHeader.append(keyLen);
				strReqRSHeader.append(key);

				String value = "";
				if(m.getValue()!=null){
					value = String.valueOf(m.getValue());
				}
				String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.GetAddInfoLength());
				strReqRSHeader.append(valueLen);
				strReqRSHeader.append(value);

			}
			//Length of whole message
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo ++;
			strResponse = objConnectSM.Receive();     // Users response
		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Exception in deleteUser:" + e.getMessage(), e );
			throw e;
		}
		SMConstants.endTransaction(objConnectSM,"T",strSIID,shortSeqNo);
		// As in updateUser, reply codes are returned in the map rather than raised as exceptions.
		Map<String,Object> response =  parseResponse(strResponse, objSchema, app, encoding);
		return response;
	}


	/*
	 * This method will return the account with all the attributes
	 */
	public Map<String,Object> getUser(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app, String strGroupAttr,boolean getConnection) throws Exception{
		String strResponse = null;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		short shortSeqNo = 1;
		String strSIID = SMConstants.GenerateSIID();
        String encoding = objConnectSM.getEbcdicCharset();

        if( log.isTraceEnabled() ) {
        	log.trace("encoding --> " + encoding);
        }
        // F is the service letter for reads. The same letter starts the general header and is
        // passed to endTransaction, while the expected confirmation code still starts with T.
        SMConstants.sendStartService(objConnectSM,strSIID,"F", false );
		shortSeqNo ++;

		List<String> groups = new ArrayList<String>();

		try{
			strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			// Setting the Encryption type and MSCS type
			if(!objConnectSM.disableOnePhaseAggregation){
				SMConstants.checkNewAgent(strResponse,objConnectSM);
			}
			String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);
			strReqGenHeader = new StringBuffer("F");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// IA001 is the read request. Its fixed fields are the placeholders used by deleteUser,
			// and the body ends with the literal 000000 and no keyword pairs.
			strReqGenHeader.append("IA001");
			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0503");

			String strUserLen =  SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			strReqRSHeader.append(strUser);
			String ignoreCharForUserAdmin = "";
			if(ignoreChar.equals("3"))
				ignoreCharForUserAdmin = "5";
			else
				ignoreCharForUserAdmin = ignoreChar;
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("001" + ignoreCharForUserAdmin);
			strReqRSHeader.append("001" + ignoreChar);
			strReqRSHeader.append("000000");
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;

			objConnectSM.Send(strReq);
			shortSeqNo ++;
			strResponse = objConnectSM.Receive();     // Users response

		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Exception in getUser:" + e.getMessage(), e );
			throw e;
		}
		SMConstants.endTransaction(objConnectSM,"F",strSIID,shortSeqNo);
		Map<String,Object> response =  parseResponse(strResponse, objSchema, app, encoding);

		// A reply status of 2 sets SP_Exist to 0, which is reported as ObjectNotFoundException.
		// Error statuses 3, 4 and 5 leave SP_Exist unset, and the map holding only the header
		// fields is returned.
		if(response.get("SP_Exist") != null && response.get("SP_Exist").equals("0")){
			ObjectNotFoundException e = new ObjectNotFoundException("Object does not exist");
			log.error(e.getMessage());
			throw e;
		}
		return response;
	}

	/*
	 * This method will return all the accounts
	 */
	public List<Map<String,Object>> getUsersUsingFilter(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app, String strGroupAttr) throws Exception{
		String strResponse = null;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		short shortSeqNo = 1;
		String strSIID = SMConstants.GenerateSIID();
        String encoding = objConnectSM.getEbcdicCharset();
        // The result list holds either one parsed record or, on the duplicate-key reply, two
        // records with only USER_ID set.
        List<Map<String,Object>> userList = new ArrayList<Map<String,Object>>();
        if( log.isTraceEnabled() ) {
        	log.trace("encoding --> " + encoding);
        }
        SMConstants.sendStartService(objConnectSM,strSIID,"F", false );
		shortSeqNo ++;

		List<String> groups = new ArrayList<String>();

		try{
			strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			// Setting the Encryption type and MSCS type
			if(!objConnectSM.disableOnePhaseAggregation){
				SMConstants.checkNewAgent(strResponse,objConnectSM);
			}
			strReqGenHeader = new StringBuffer("F");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			strReqGenHeader.append("IA001");
			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0503");

			String strUserLen =  SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			strReqRSHeader.append(strUser);
			// The fixed fields after the user id are written as one literal here, rather than
			// built from the confirmation's ignore character as getUser does.
			strReqRSHeader.append("001\\001\\001\\001\\001\\001\\001\\000000");
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;

			objConnectSM.Send(strReq);
			shortSeqNo ++;
			strResponse = objConnectSM.Receive();     // Users response
			// A reply containing the text rc = *DUPLICATE KEY is turned into two records with the
			// same USER_ID, so the caller sees two matches for the id. The transaction is ended on
			// this path before returning, and the reply is not parsed.
			if(strResponse.indexOf("rc = *DUPLICATE KEY")>-1){
				Map<String,Object> userRecord = new HashMap<String,Object>();
				Map<String,Object> userRecord1 = new HashMap<String,Object>();
				userRecord.put("USER_ID", strUser);
				userRecord1.put("USER_ID", strUser);
				userList.add(userRecord);
				userList.add(userRecord1);
				SMConstants.endTransaction(objConnectSM,"F",strSIID,shortSeqNo);
				return userList;
			}

		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Exception in getUser:" + e.getMessage(), e );
			throw e;
		}
		SMConstants.endTransaction(objConnectSM,"F",strSIID,shortSeqNo);
		Map<String,Object> response =  parseResponse(strResponse, objSchema, app, encoding);

		// In every other case the list holds exactly one parsed map, unless the reply reports
		// status 2, which becomes ObjectNotFoundException.
		if(response.get("SP_Exist") != null && response.get("SP_Exist").equals("0")){
			ObjectNotFoundException e = new ObjectNotFoundException("Object does not exist");
			log.error(e.getMessage());
			throw e;
		}else{
			userList.add(response);
		}
		return userList;
	}

	public List<String> getConnections(ConnectSM objConnectSM, String userId) throws Exception {
		int shortSeqNo = 1;
		List<String> connections = new ArrayList<String>();
		StringBuffer strReqGenHeader = null;
		StringBuffer strReqRSHeader = null;
		String strReq = "";

		StringBuffer buf = null;


		String strSIID = SMConstants.GenerateSIID();
        String encoding = objConnectSM.getEbcdicCharset();

        if( log.isTraceEnabled() ) {
        	log.trace("encoding --> " + encoding);
        }
        // Unlike the other operations, the confirmation reply here is passed neither to
        // checkNewAgent nor to getIgnoreCharacter.
        SMConstants.sendStartService(objConnectSM,strSIID,"F", false );
		shortSeqNo ++;


		try{
			String strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			strReqGenHeader = new StringBuffer("F");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// IC001 lists connections. The group field is sent empty as length 000, and the user
			// field carries userId; an empty userId is sent as 000 followed by 0.
			strReqGenHeader.append("IC001");

			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0000");

			String strGroup = "";
			String strGroupLen = SMConstants.ConvertToHexString(strGroup.length(),3);
			strReqRSHeader.append(strGroupLen);
			if(!strGroupLen.equalsIgnoreCase("000")){
				strReqRSHeader.append(strGroup);
			}
			String strUser = userId;
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			if(strUserLen.equalsIgnoreCase("000")){
				strReqRSHeader.append("0");
			} else{
				strReqRSHeader.append(strUser);
			}

			strReqRSHeader.append("001\\001\\000");

			//Length of whole message
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			strReq = "a" + " " +   SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;

			objConnectSM.Send(strReq);
			shortSeqNo ++;
			String next = "";
			// read responses until the last message of the transaction arrives
			while(true){
				strResponse = objConnectSM.Receive();     // Users response
				next = strResponse.substring(29, 30);
				buf = new StringBuffer(strResponse);
				// Deleting 36 characters drops the leading character and the header fields up to
				// SP_MessageCount, which occupy positions 1 to 35.
				buf.delete(0, 36);

				String strLen = "";
				// The remainder is scanned as bytes in the connection charset. Each record begins
				// with 18 skipped bytes and a message length in three hex places; when that length
				// is non-zero the message is skipped, then three more bytes are skipped before a
				// one-character flag.
				byte[] byteResponse = buf.toString().getBytes(encoding);
				int nCurrIndex = 0;
				while (byteResponse.length > nCurrIndex)
				{
					// Both branches below read a record the same way. They differ only in the
					// non-zero branch skipping the message of length msgLen first.
					int nFillercount = 18;
					nCurrIndex += nFillercount;

					strLen = new String(byteResponse, nCurrIndex, 3, encoding);
					int msgLen = Integer.valueOf(strLen, 16);
					nCurrIndex += 3;
					if(msgLen != 0){
						nCurrIndex += msgLen;

						nCurrIndex += 3; // Skipping Command length

						strLen = new String(byteResponse, nCurrIndex, 1, encoding);
						// Only records flagged 1 add a connection. The group name is a three-place
						// hex length followed by that many bytes. The user, an eight-byte field,
						// the default group and the keyword pairs are then skipped. Example: a
						// group length of 006 takes the next six bytes as the name.
						if(strLen.equals("1")){
							nCurrIndex += 1;
							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int gLen = Integer.valueOf(strLen, 16);
							nCurrIndex+=3;
							connections.add(new String(byteResponse, nCurrIndex, gLen, encoding));
							nCurrIndex += gLen;

							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int uLen = Integer.valueOf(strLen, 16);
							nCurrIndex+=3;
							nCurrIndex += uLen;

							nCurrIndex += 8;

							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int defGp = Integer.valueOf(strLen, 16);
							nCurrIndex+=3;
							nCurrIndex += defGp;

							strLen = new String(byteResponse, nCurrIndex,  3, encoding);
							int addK = Integer.valueOf(strLen, 16);
							nCurrIndex += 3;
							// Each pair is skipped as a two-character tag, a two-place hex key
							// length, the key, a value length and the value. The value length here
							// is always four places, whereas requests use
							// SMConstants.GetAddInfoLength.
							for (int k = 0; k < addK; k++){
								nCurrIndex += 2;
								strLen = new String(byteResponse, nCurrIndex, 2, encoding);
								int keyL = Integer.valueOf(strLen, 16);
								nCurrIndex += 2;
								nCurrIndex += keyL;
								strLen = new String(byteResponse, nCurrIndex, Integer.valueOf("004"), encoding);
								int dataL = Integer.valueOf(strLen, 16);
								nCurrIndex += Integer.valueOf("004");
								nCurrIndex += dataL;
							}
						}else{
							// A record with any other flag advances one byte and restarts at the
							// 18-byte skip.
							nCurrIndex += 1;
							continue;
						}
					}else{
						nCurrIndex += 3;

						strLen = new String(byteResponse, nCurrIndex, 1, encoding);
						if(strLen.equals("1")){
							nCurrIndex += 1;
							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int gLen = Integer.valueOf(strLen, 16);
							nCurrIndex+=3;
							connections.add(new String(byteResponse, nCurrIndex, gLen, encoding));
							nCurrIndex += gLen;

							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int uLen = Integer.valueOf(strLen, 16);
							nCurrIndex+=3;
							nCurrIndex += uLen;
							nCurrIndex += 8;

							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int defGp = Integer.valueOf(strLen, 16);
							nCurrIndex+=3;
							nCurrIndex += defGp;

							strLen = new String(byteResponse, nCurrIndex, 3, encoding);
							int addK = Integer.valueOf(strLen, 16);
							nCurrIndex += 3;
							for (int k = 0; k < addK; k++){
								nCurrIndex += 2;
								strLen = new String(byteResponse, nCurrIndex, 2, encoding);
								int keyL = Integer.valueOf(strLen, 16);
								nCurrIndex += 2;
								nCurrIndex += keyL;
								strLen = new String(byteResponse, nCurrIndex, Integer.valueOf("004"), encoding);
								int dataL = Integer.valueOf(strLen, 16);
								nCurrIndex += Integer.valueOf("004");
								nCurrIndex += dataL;
							}
						}else{
							nCurrIndex += 1;
							continue;
						}
					}
				}
				// This test runs only after the inner scan has consumed the whole reply, so a
				// non-blank last-message position ends the loop with that reply's records already
				// collected.
				if(!next.equals(" "))
					break;
			}
			if(log.isDebugEnabled())
				log.debug(connections);
		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Exception in getConnections:" + e.getMessage(), e );
			throw e;
		}
		// Reached only when every reply was read without an exception. The sequence number is 3
		// here, as in the other operations.
		SMConstants.endTransaction(objConnectSM,"F",strSIID,shortSeqNo);
		return connections;
	}

	/*
	 * Parse the response message from agent
	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> parseResponse(String strMsg, Schema objSchema, Application app, String encoding) throws UnsupportedEncodingException, ConnectorException {
		// The reply is re-encoded so that every offset and length is a byte count in the
		// connection charset. Offset 0 is skipped, and reading starts with the nine-byte SIID at
		// offset 1, the same bytes the confirmation wait compares.
		byte[] msgBytes = strMsg.getBytes(encoding);
		Map<String,Object> mapKeywords = new HashMap<String,Object>();
		int nCurIndex = 1 ;
		int nTempLen = 0;
		/*
		 * Parses the message received from the agent into a map of keyword names and
		 * their values. Length fields are hexadecimal.
		 */

		//record the parsed response in <keyword,value> format
		mapKeywords.put("SP_SIID",new String(msgBytes,nCurIndex,9,encoding));
		nCurIndex += 9;
		mapKeywords.put("SP_SequenceNumber",new String(msgBytes,nCurIndex,6,encoding));
		nCurIndex += 6;
		mapKeywords.put("SP_DataCenterID",new String(msgBytes,nCurIndex,2,encoding));
		nCurIndex += 2;
		mapKeywords.put("SP_ApplicationID",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_WorkstationLanId",new String(msgBytes,nCurIndex,2,encoding));
		nCurIndex += 2;
		mapKeywords.put("SP_WorkstationUserID",new String(msgBytes,nCurIndex,8,encoding));
		nCurIndex += 8;
		mapKeywords.put("SP_LastOrTempLast",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_CompressedEncrypt",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_MessageType",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_RecordType",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_MessageCount",new String(msgBytes,nCurIndex,3,encoding));
		nCurIndex += 3;
		mapKeywords.put("SP_RSSMsgLen",new String(msgBytes,nCurIndex,4,encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_TransactionID",new String(msgBytes,nCurIndex,4,encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_ActionID",new String(msgBytes,nCurIndex,4,encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_PreReturnCode",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_ActualReturnCode",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_PostReturnCode",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_PreMsgLen",new String(msgBytes,nCurIndex,3,encoding));
		// Each of the three message parts is a three-place hex length followed by that many bytes.
		// Example: a length of 01A reads 26 bytes into SP_PreMsg and moves the offset past them.
		// addUser uses SP_ActualMsg as its exception text.
		int nPreMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
		nCurIndex += 3;
		mapKeywords.put("SP_PreMsg",new String(msgBytes,nCurIndex,nPreMsgLen,encoding));
		nCurIndex += nPreMsgLen;

		mapKeywords.put("SP_ActualMsgLen",new String(msgBytes,nCurIndex,3,encoding));
		int nActualMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
		nCurIndex += 3;
		mapKeywords.put("SP_ActualMsg",new String(msgBytes,nCurIndex,nActualMsgLen,encoding));
		nCurIndex += nActualMsgLen;
		mapKeywords.put("SP_PostMsgLen",new String(msgBytes,nCurIndex,3,encoding));
		int nPostMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
		nCurIndex += 3;
		mapKeywords.put("SP_PostMsg",new String(msgBytes,nCurIndex,nPostMsgLen,encoding));
		nCurIndex += nPostMsgLen;
		// The byte after the post message is a status code that decides how much more of the reply
		// is read.
		String statusCode = new String(msgBytes,nCurIndex,1,encoding);

		// Statuses 3, 4 and 5 return only the header fields above, without SP_Exist.
		if(statusCode.equalsIgnoreCase("5") || statusCode.equalsIgnoreCase("3") || statusCode.equalsIgnoreCase("4")){
			// error status: only the header fields are returned
		} else{
			// Status 2 sets SP_Exist to 0 and reads nothing further. getUser and
			// getUsersUsingFilter turn this into ObjectNotFoundException.
			if(statusCode.equalsIgnoreCase("2")){
				mapKeywords.put("SP_Exist", ((Object)"0"));
			} else{
				// Status 1 sets SP_Exist to 1, while any other status reads the same record
				// without SP_Exist. In both cases the status byte is skipped first.
				if(statusCode.equalsIgnoreCase("1")){
					mapKeywords.put("SP_Exist","1");
					nCurIndex++;
				}else{
					nCurIndex++;
				}

				// add the default attributes to the object
				nTempLen = 0;
				// Eight fixed fields follow, each a three-place hex length and a value, in this
				// order: user id, owner, default group, password, password life, status, user
				// admin and DEF_UG_ACT. This is the order in which the requests write their fixed
				// fields.
				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("USER_ID",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("USER_OE_PR",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("UG_DEF",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("password",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("PWD_LIFE",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("User_STA",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				Map<String, Object> userAdminMap = (Map<String,Object>)SMCommon.getAttribute(app, "UserAdminMap", new HashMap<String,Object>());
				// The received user admin code is mapped back to its label through UserAdminMap,
				// the reverse of the lookup in addUser and updateUser. A code with no entry is
				// kept as received. Example: with {Y=Admin}, a received Y becomes Admin.
				String UserAdminVal = (new String(msgBytes,nCurIndex,nTempLen,encoding));
				String UserAdminLabel = UserAdminVal;
				if(userAdminMap!=null && userAdminMap.get(UserAdminVal) != null){
					UserAdminLabel = (String)userAdminMap.get(UserAdminVal);
				}
				mapKeywords.put("USER_ADMIN",(Object) new String(UserAdminLabel));
				nCurIndex += nTempLen;

				nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;
				mapKeywords.put("DEF_UG_ACT",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
				nCurIndex += nTempLen;

				// Additional attributes
				int nAddInfoCount = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
				nCurIndex += 3;

				char delimit = 0x01;
				char delimitForCol = 0x02;
				String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
				// Here the configured separator is used as is and replaces each 0x02 literally,
				// and | is used only when the attribute is null. The request side escapes it for a
				// regex pattern and uses # when it is empty.
				if(smMultiColumnSeperator== null){
					smMultiColumnSeperator = "|";
				}

				for(int i=0;i<nAddInfoCount;i++){
					// The two tag characters, 1A or 1B in requests, are skipped. The key length is
					// read from two places and the value length from SMConstants.GetAddInfoLength
					// places.
					nCurIndex += 2;
					nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,2,encoding),16).intValue();
					nCurIndex += 2;
					//populating key
					String strKeyword = new String(msgBytes,nCurIndex,nTempLen,encoding);
					nCurIndex += nTempLen;
					nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex, SMConstants.GetAddInfoLength(),encoding),16).intValue();
					nCurIndex += SMConstants.GetAddInfoLength();
					//populating keys property
					String strValue = new String(msgBytes,nCurIndex,nTempLen,encoding);

					nCurIndex += nTempLen;
					// A USER_ADMIN arriving as a keyword pair is dropped, so the label derived
					// from the fixed field above is kept.
					if(!strKeyword.equals("USER_ADMIN")){
						// normalize the case of the ACF2 permission keywords
						if(app.getType().equalsIgnoreCase("ACF2 - Full")){
							if(strKeyword.equalsIgnoreCase("AccountDirectPermissions")){
								strKeyword = "AccountDirectPermissions";
							} else if(strKeyword.equalsIgnoreCase("AccountIndirectPermissions")){
								strKeyword = "AccountIndirectPermissions";
							}
						}

						// For multi-valued keys, each 0x02 is turned back into the separator and
						// the value is split on 0x01 with StringTokenizer, which drops empty
						// tokens. Example with |: A 0x02 B 0x01 C gives [A|B, C], undoing the
						// request-side encoding.
						if(objSchema.isMultiValued(strKeyword)){
							if(strValue.length() > 0 ){
								String newVal = "";
								for(int k=0;k<strValue.length();k++){
									char ch = strValue.charAt(k);
									newVal += (ch == delimitForCol ? smMultiColumnSeperator : ch);
								}
								strValue = newVal;
							}
							StringTokenizer st = new StringTokenizer(strValue,String.valueOf(delimit));
							List<String> tmpList = new ArrayList<String>();
							while (st.hasMoreTokens()) {
								tmpList.add(st.nextToken());
							}
							mapKeywords.put(strKeyword,tmpList);
						}else{
							// Single-valued keys store the raw string. A key that appears twice
							// overwrites its earlier value in the map.
							mapKeywords.put(strKeyword,strValue);
						}
					}

				}

				// For groups object formation
				String strGroupAttr = "";
				// Groups are post-processed only when the schema defines a groups attribute and
				// the reply supplied it as a non-empty list.
				if(objSchema.getAttributeDefinition("groups") != null) {
					strGroupAttr = "groups";
				}
				if((strGroupAttr != null) && "groups".equals(strGroupAttr)){
					String strName = strGroupAttr;
					List<String> groupList = (List<String>)mapKeywords.get(strName);
					if(!Util.isEmpty(groupList)) {
						boolean isManagePrivilegedAccess = app.getBooleanAttributeValue("managePrivilegedAccess");
						// The separator passed on is the one used to rebuild the values above, so
						// group entries are split on the same text that replaced 0x02.
						groupList = parseConnectionAttributes(groupList, smMultiColumnSeperator, isManagePrivilegedAccess);
						mapKeywords.put(strName, groupList);
					}
				}
			}
		}
		return mapKeywords;
	}


	/*
	 * Splits group entries of the form group<sep>perm<sep>perm into the group name and,
	 * when privileged access is managed, one "PERMISSION.group" entry per permission.
	 */
	private List<String> parseConnectionAttributes(List<String> tmpList, String smMultiColumnSeparator, boolean isManagePrivilegedAccess) {
		String delimit = smMultiColumnSeparator;
		List<String> dummyList = new ArrayList<String>();
		int index = 0;
		int prevIndex = 0;
		String groupName = "";
		String permissionName = "";
		for(String tmpStr : tmpList){
			// An entry without the separator is kept as is. Otherwise the text before the first
			// separator is the group name, which is added even when privileged access is not
			// managed, and the rest is then ignored.
			index = tmpStr.indexOf(delimit);
			if ( index == -1){
				dummyList.add(tmpStr);
			}
			else{
				groupName = tmpStr.substring(0, index);
				dummyList.add(groupName);
				if(!isManagePrivilegedAccess){
					continue;
				}
				prevIndex = index;
				// Example with | and privileged access managed: for GRP1|O|S the group is GRP1.
				// The text O between offsets 5 and 6 adds OPERATIONS.GRP1, and the tail S after
				// the last separator adds SPECIAL.GRP1.
				index = tmpStr.indexOf(delimit, prevIndex+delimit.length());
				for(;;){
					if(index>0){
						permissionName = tmpStr.substring(prevIndex+delimit.length(), index);
						permissionName = getFullPermissionName(permissionName);
						dummyList.add(permissionName+"."+groupName);
						prevIndex = index;
						index = tmpStr.indexOf(delimit, prevIndex+delimit.length());
					}else{
						// The tail after the last separator is always added. A code other than O,
						// S or A maps to an empty name, so the entry then becomes a dot followed
						// by the group name.
						permissionName = tmpStr.substring(prevIndex+delimit.length());
						permissionName = getFullPermissionName(permissionName);
						dummyList.add(permissionName+"."+groupName);
						break;
					}
				}
			}
		}
		return dummyList;


	}

	private String getFullPermissionName(String permissionName) {
		String fullPermissionName = "";
		// Maps the one-letter codes O, S and A to full names. Any other input is logged at warn
		// level and yields an empty string.
		switch(permissionName){
		case "O":
			fullPermissionName = "OPERATIONS";
			break;
		case "S":
			fullPermissionName = "SPECIAL";
			break;
		case "A":
			fullPermissionName = "AUDITOR";
			break;
		default:
			log.warn("Ignoring invalid permission name");
			break;
		}
		return fullPermissionName;
	}

	private Map<String,Object> parseResponseForConnection(String strMsg, String encoding) throws UnsupportedEncodingException {
		// Used when the reply is not read as a full account, as decided by isGetUserResponse. It
		// reads the same header as parseResponse so callers can still inspect return codes and
		// messages.
		byte[] msgBytes = strMsg.getBytes(encoding);
		Map<String,Object> mapKeywords = new HashMap<String,Object>();
		int nCurIndex = 1 ;
		int nTempLen = 0;
		/*
		 * Parses the message received from the agent into a map of keyword names and
		 * their values. Length fields are hexadecimal.
		 */

		//record the parsed response in <keyword,value> format
		mapKeywords.put("SP_SIID",new String(msgBytes,nCurIndex,9,encoding));
		nCurIndex += 9;
		mapKeywords.put("SP_SequenceNumber",new String(msgBytes,nCurIndex,6,encoding));
		nCurIndex += 6;
		mapKeywords.put("SP_DataCenterID",new String(msgBytes,nCurIndex,2,encoding));
		nCurIndex += 2;
		mapKeywords.put("SP_ApplicationID",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_WorkstationLanId",new String(msgBytes,nCurIndex,2,encoding));
		nCurIndex += 2;
		mapKeywords.put("SP_WorkstationUserID",new String(msgBytes,nCurIndex,8,encoding));
		nCurIndex += 8;
		mapKeywords.put("SP_LastOrTempLast",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_CompressedEncrypt",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_MessageType",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_RecordType",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_MessageCount",new String(msgBytes,nCurIndex,3,encoding));
		nCurIndex += 3;
		mapKeywords.put("SP_RSSMsgLen",new String(msgBytes,nCurIndex,4,encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_TransactionID",new String(msgBytes,nCurIndex,4,encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_ActionID",new String(msgBytes,nCurIndex,4,encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_PreReturnCode",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_ActualReturnCode",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_PostReturnCode",new String(msgBytes,nCurIndex,1,encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_PreMsgLen",new String(msgBytes,nCurIndex,3,encoding));
		int nPreMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
		nCurIndex += 3;
		mapKeywords.put("SP_PreMsg",new String(msgBytes,nCurIndex,nPreMsgLen,encoding));
		nCurIndex += nPreMsgLen;
		mapKeywords.put("SP_ActualMsgLen",new String(msgBytes,nCurIndex,3,encoding));
		int nActualMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
		nCurIndex += 3;
		mapKeywords.put("SP_ActualMsg",new String(msgBytes,nCurIndex,nActualMsgLen,encoding));
		nCurIndex += nActualMsgLen;
		mapKeywords.put("SP_PostMsgLen",new String(msgBytes,nCurIndex,3,encoding));
		int nPostMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
		nCurIndex += 3;
		mapKeywords.put("SP_PostMsg",new String(msgBytes,nCurIndex,nPostMsgLen,encoding));
		nCurIndex += nPostMsgLen;
		String statusCode = new String(msgBytes,nCurIndex,1,encoding);
		if(statusCode.equalsIgnoreCase("5") || statusCode.equalsIgnoreCase("3") || statusCode.equalsIgnoreCase("4")){
			// error status: only the header fields are returned
		}
		else if(statusCode.equalsIgnoreCase("2"))
		{
			mapKeywords.put("SP_Exist", ((Object)"0"));
		}
		else{
			// For any status other than 2 to 5, the status byte is skipped and only USER_ID is
			// read. SP_Exist is never set to 1 by this method.
			nCurIndex++;
			// add the default attributes to the object
			nTempLen = 0;
			nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16).intValue();
			nCurIndex += 3;
			mapKeywords.put("USER_ID",(Object)new String(msgBytes,nCurIndex,nTempLen,encoding));
		}
		return mapKeywords;
	}

	/**
	 * This method performs addConnection or Join message.
	 *
	 * @param objConnectSM - the SM connector object
	 * @param group - connection name
	 * @param user - account id
	 * @param addInfoKeys - key/value map of additional connection attributes
	 * @param connectionKwds - map of supported connection attributes and whether they are multivalued
	 * @param app - the application
	 * @param isConnectionHotpathDisabled - whether the full account is not read from the response
	 * @return map - The returned key values returned from the addConnection message.
	 * @throws Exception
	 */
	public Map<String,Object> addConnection(ConnectSM objConnectSM, String group, String user, Map<String,Object> addInfoKeys, Map<String,String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception
	{
		int count = 1;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		String strResponse;
		String strCCResponse;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();

		if( log.isTraceEnabled() ) {
			log.trace("encoding --> " + encoding);
		}

			SMConstants.sendStartService(objConnectSM,strSIID,"T",isConnectionHotpathDisabled);
			count++;
			try
			{
				strResponse = objConnectSM.Receive();
				String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

				boolean cont = true;
				while(cont){
					String strResponseSIID = strResponse.substring(1, 10);
					String strResponseConf = strResponse.substring(29, 33);
					if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
						log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
								+ " received transaction with SIID: " + strResponseSIID);
						strResponse = objConnectSM.Receive();
					} else {
						cont = false;
					}
				}

				strCCResponse = strResponse; //This response is saved to read the agent version after the transaction.

				// checkNewAgent is called here whatever disableOnePhaseAggregation says. Its
				// result, the agent version, decides whether TYPE and REFRESH are removed from the
				// caller's map before the keywords are filtered.
				checkTypeConnectionAttributeSupport(app.getType(), addInfoKeys, SMConstants.checkNewAgent(strResponse,objConnectSM));

				strReqGenHeader = new StringBuffer("T");
				strReqGenHeader.append(strSIID);
				strReqGenHeader.append(SMConstants.ConvertToIntString(count,6));
				strReqGenHeader.append("OG");
				strReqGenHeader.append("S");
				strReqGenHeader.append("01");
				strReqGenHeader.append("SAILPOIN");
				strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
				strReqGenHeader.append("AC001");

				strReqRSHeader = null;
				strReqRSHeader = new StringBuffer("0000");
				strReqRSHeader.append("0000");

				// Group and user are each a length in three places followed by the value. An empty
				// name is sent as 000 followed by a single 0.
				String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length,3);
				strReqRSHeader.append(strGroupLen);
				if(strGroupLen.equalsIgnoreCase("000")){
					strReqRSHeader.append( "0");
				} else {
					strReqRSHeader.append( group );
				}

				String strUserLen = SMConstants.ConvertToHexString(user.getBytes(encoding).length,3);
				strReqRSHeader.append(strUserLen);
				if(strUserLen.equalsIgnoreCase("000")){
					strReqRSHeader.append( "0" );
				} else {
					strReqRSHeader.append( user );
				}
				String U2UG_MSC = "1";		//Mapping to Read only
				String U2UG_MSC_len = SMConstants.ConvertToHexString(U2UG_MSC.length(),3);
				strReqRSHeader.append(U2UG_MSC_len);
				if(strUserLen.equalsIgnoreCase("000")){
					strReqRSHeader.append( "0");
				} else {
					strReqRSHeader.append( U2UG_MSC);
				}

				String U2UG_ATR = "1"; //Mapping to reprofile
				String U2UG_ATR_len = SMConstants.ConvertToHexString(U2UG_ATR.length(),3);
				strReqRSHeader.append(U2UG_ATR_len);
				if(strUserLen.equalsIgnoreCase("000")){
					strReqRSHeader.append( "0");
				} else {
					strReqRSHeader.append( U2UG_ATR);
				}

				//KWDCT
				strReqRSHeader.append("000");

				// Only keys present in connectionKwds are kept. The filtering works on a copy, so
				// the caller's map is unchanged, and iterates over a second copy so that removing
				// entries does not disturb the iteration. Example: {PERMIT=x, DEPT=y} with
				// connectionKwds {PERMIT=false} sends one pair, PERMIT.
				Map<String,Object> dataConnKwd = new HashMap<String,Object>((Map)addInfoKeys);
				if(connectionKwds!=null && dataConnKwd != null)
				{
					Map<String,Object> addInfoKeysTmp = new HashMap<String,Object>((Map)dataConnKwd);
					for(Map.Entry< String, Object> cursor : addInfoKeysTmp.entrySet())
					{
						String addinfokwd = cursor.getKey();
						//Keep only the keywords that are connection attributes
						if (!connectionKwds.containsKey(addinfokwd))
						{
							//Remove additional general attributes that aren't related to an specific connection
							dataConnKwd.remove(addinfokwd);
						}
					}
				}

				if(connectionKwds != null && dataConnKwd != null)
				{
					// After the filtering, the count equals the number of pairs the loop below
					// writes.
					String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
					strReqRSHeader.append(includePairs);
				}
				else
				{
					strReqRSHeader.append("000");		// No parameters to send
				}

				if(connectionKwds != null && dataConnKwd != null)
				{
					Set<Map.Entry<String, Object>> entries = dataConnKwd.entrySet();
		    		Iterator<Map.Entry<String,Object>> it = entries.iterator();
		    		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		    		if(!Util.isNullOrEmpty(smMultiColumnSeperator)){
		    			char[] sepChars = smMultiColumnSeperator.toCharArray();
		    			smMultiColumnSeperator = "";
		    			for(char ch : sepChars){
		    				smMultiColumnSeperator = smMultiColumnSeperator + "\\"+ch;
		    			}
		    		}else{
		    			smMultiColumnSeperator = "#";
		    		}
		    		while (it.hasNext())
		    		{
		    			Map.Entry<String,Object> m = it.next();
		    			String key = m.getKey();
		    			String keyLen =  SMConstants.ConvertToHexString(key.length(),2);
		    			// connectionKwds marks a keyword true when it is multi-valued. After the
		    			// filtering above, a null here can only mean the keyword is mapped to
		    			// null, and the request is aborted with an Exception.
		    			String val = connectionKwds.get(key);
		    			if(val == null){
		    				throw new Exception("Keyword - " + key + " is not present in the Connection Attributes");
		    			}
		    			char delimit = 0x01;
		    			char delimitForCol = 0x02;
		        		// CONNECTION_OWNER is always sent single-valued, even when connectionKwds
		        		// marks it true.
		        		if(val.equalsIgnoreCase("true") && !(key.equals("CONNECTION_OWNER"))){
		        			strReqRSHeader.append("1B");
		            		strReqRSHeader.append(keyLen);
		            		strReqRSHeader.append(key);
		            		String strValue = new String();
		            		if(m.getValue()!=null && m.getValue() instanceof List){
		            			List<String> value = (List<String>)m.getValue();
		            			for(int j=0;j<value.size();j++){
		            				String tmpStr = value.get(j);
		            				if(tmpStr.length() > 0 ){
		            					// List values of keywords listed in
		            					// SMConstants.accAttributesWOMultipleColumns keep their
		            					// separators unchanged. Non-list values always get
		            					// separator and newline conversion.
		            					if(!SMConstants.accAttributesWOMultipleColumns.contains(key)){
		                					tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
		                				}
		            					strValue += tmpStr;
		            					if(j<value.size()-1){
		            						strValue += delimit;
		            					}
		            				}
		            			}
		            		}else{
		            			if(m.getValue()!=null){
		            				strValue = String.valueOf(m.getValue());
		            			}
		            			if(strValue.length() > 0 ){
		            				strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
		            				String newVal = "";
		            				for(int k=0;k<strValue.length();k++){
		            					char ch = strValue.charAt(k);
		            					newVal += (ch == '\n' ? delimit : ch);
		            				}
		            				strValue = newVal;
		            			}
		            		}
		            		String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.GetAddInfoLength());
		            		strReqRSHeader.append(valueLen);
		            		strReqRSHeader.append(strValue);
		        		}
		        		else{
		        			strReqRSHeader.append("1A");
		        			// For the one application type compared here, CONNECTION_OWNER is sent
		        			// under the keyword OWNER, with a key length of 5. Other keys and
		        			// other application types keep their own names.
		        			if(app.getType().equalsIgnoreCase("RACF - Full")){
		        				if(key.equals("CONNECTION_OWNER")){
		                			String ownerKeyLen = SMConstants.ConvertToHexString("OWNER".length(),2);
		                			strReqRSHeader.append(ownerKeyLen);
		                			strReqRSHeader.append("OWNER");
		        				}
		        				else{
		        					strReqRSHeader.append(keyLen);
		        					strReqRSHeader.append(key);
		        				}
		        			}
		        			else{
		    					strReqRSHeader.append(keyLen);
		    					strReqRSHeader.append(key);
		    				}

		            		String value = new String();
		            		if(m.getValue()!=null)
		            			value = String.valueOf(m.getValue());
		            		// For that same type, a CONNECTION_OWNER of self, in any case, is
		            		// replaced by the group name. Example: group PAYROLL with
		            		// CONNECTION_OWNER=SELF sends OWNER with the value PAYROLL.
		            		if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER") && value.equalsIgnoreCase("self")){
		            			value = group;

		            		}
		            		String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.GetAddInfoLength());
		            		strReqRSHeader.append(valueLen);
		            		strReqRSHeader.append(value);
		        		}
		    		}
				}

				//Length of whole message
				strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
				strReqGenHeader.append(strReqRSHeader);
				String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;

				objConnectSM.Send(strReq);
				count ++;
				// Only one reply is read, and it is not checked against the SIID.
				strResponse = objConnectSM.Receive();     // Users response
			} catch(Exception e) {
				if(log.isErrorEnabled())
					log.error("Error in addConnection:" + e.getMessage(), e );
				throw e;
			}
			SMConstants.endTransaction(objConnectSM,"T",strSIID,count);
			/*strResponse now holds the reply to the request, so the agent version is read from the saved CC response.*/
			String strAgentVersion = SMConstants.checkNewAgent(strCCResponse,objConnectSM);

			//read the account back from the response (hot path optimization)
			Map<String,Object> returnAccount;

			// isGetUserResponse takes a primitive boolean, so a null isConnectionHotpathDisabled
			// raises NullPointerException here. With the hotpath enabled and an agent version of
			// at least 4010, the reply is decoded as a full account using the application's
			// account schema; otherwise only its header and user id are read.
			if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion))
			{
				//the response carries the full account
				returnAccount = parseResponse(strResponse,app.getSchema("account"),app, encoding);
			}
			else
			{
				//the response carries only the basic connection result
				returnAccount = parseResponseForConnection(strResponse, encoding);
			}

			return returnAccount;
		

	}

	/**
	 * This method performs deleteConnection or Leave message.
	 *
	 * @param objConnectSM - the SM connector object
	 * @param group - connection name
	 * @param user - account id
	 * @param addInfoKeys - key/value map of additional connection attributes
	 * @param connectionKwds - map of supported connection attributes and whether they are multivalued
	 * @param app - the application
	 * @param isConnectionHotpathDisabled - whether the full account is not read from the response
	 * @return map - The returned key values returned from the deleteConnection message.
	 * @throws Exception
	 */
	public Map<String,Object> deleteConnection(ConnectSM objConnectSM, String group, String user, Map<String,Object> addInfoKeys, Map<String,String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception
	{
		int count = 1;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		String strResponse;
		String strCCResponse;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();

		if( log.isTraceEnabled() ) {
			log.trace("encoding --> " + encoding);
		}

			SMConstants.sendStartService(objConnectSM,strSIID,"T",isConnectionHotpathDisabled);
			count++;
			try
			{
				strResponse = objConnectSM.Receive();
				String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

				boolean cont = true;
				while(cont){
					String strResponseSIID = strResponse.substring(1, 10);
					String strResponseConf = strResponse.substring(29, 33);
					if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
						log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
								+ " received transaction with SIID: " + strResponseSIID);
						strResponse = objConnectSM.Receive();
					} else {
						cont = false;
					}
				}

				strCCResponse = strResponse; //This response is saved to read the agent version after the transaction.

				checkTypeConnectionAttributeSupport(app.getType(), addInfoKeys, SMConstants.checkNewAgent(strResponse,objConnectSM));

				// The ignore character fills the two fixed fields after the user in a delete,
				// where addConnection and updateConnection send fixed 1 values.
				String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);

				strReqGenHeader = new StringBuffer("T");
				strReqGenHeader.append(strSIID);
				strReqGenHeader.append(SMConstants.ConvertToIntString(count,6));
				strReqGenHeader.append("OG");
				strReqGenHeader.append("S");
				strReqGenHeader.append("01");
				strReqGenHeader.append("SAILPOIN");
				strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
				strReqGenHeader.append("DC001");

				strReqRSHeader = null;
				// The two four-character fields are written as one literal of eight zeros,
				// matching the 0000 0000 sent by the other connection requests.
				strReqRSHeader = new StringBuffer("00000000");

				String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length,3);
				strReqRSHeader.append(strGroupLen);
				if(strGroupLen.equalsIgnoreCase("000")){
					strReqRSHeader.append( "0");
				} else {
					strReqRSHeader.append( group );
				}

				String strUserLen = SMConstants.ConvertToHexString(user.getBytes(encoding).length,3);
				strReqRSHeader.append(strUserLen);
				if(strUserLen.equalsIgnoreCase("000")){
					strReqRSHeader.append( "0");
				} else {
					strReqRSHeader.append( user);
				}
				//Adding new errormessage fields
				strReqRSHeader.append("001" + ignoreChar);
				strReqRSHeader.append("001" + ignoreChar);
				strReqRSHeader.append("000");

				Map<String,Object> dataConnKwd = new HashMap<String,Object>((Map)addInfoKeys);
				if(connectionKwds!=null && dataConnKwd != null)
				{
					Map<String,Object> addInfoKeysTmp = new HashMap<String,Object>((Map)dataConnKwd);
					for(Map.Entry< String, Object> cursor : addInfoKeysTmp.entrySet())
					{
						String addinfokwd = cursor.getKey();
						//Keep only the keywords that are connection attributes
						if (!connectionKwds.containsKey(addinfokwd))
						{
							//Remove additional general attributes that aren't related to an specific connection
							dataConnKwd.remove(addinfokwd);
						}
					}
				}

				if(connectionKwds != null && dataConnKwd != null)
				{
					String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
					strReqRSHeader.append(includePairs);
				}
				else
				{
					strReqRSHeader.append("000");		// No parameters to send
				}

				if(connectionKwds != null && dataConnKwd != null)
				{
					Set<Map.Entry<String, Object>> entries = dataConnKwd.entrySet();
		    		Iterator<Map.Entry<String,Object>> it = entries.iterator();
		    		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		    		if(!Util.isNullOrEmpty(smMultiColumnSeperator)){
		    			char[] sepChars = smMultiColumnSeperator.toCharArray();
		    			smMultiColumnSeperator = "";
		    			for(char ch : sepChars){
		    				smMultiColumnSeperator = smMultiColumnSeperator + "\\"+ch;
		    			}
		    		}else{
		    			smMultiColumnSeperator = "#";
		    		}
		    		while (it.hasNext())
		    		{
		    			Map.Entry<String,Object> m = it.next();
		    			String key = m.getKey();
		    			String keyLen =  SMConstants.ConvertToHexString(key.length(),2);
		    			String val = connectionKwds.get(key);
		    			if(val == null){
		    				throw new Exception("Keyword - " + key + " is not present in the Connection Attributes");
		    			}
		    			char delimit = 0x01;
		    			char delimitForCol = 0x02;

		    			// Here a keyword marked true is multi-valued even for CONNECTION_OWNER,
		    			// and neither the OWNER renaming nor the self substitution is applied.
		    			if(val.equalsIgnoreCase("true")){
		    				strReqRSHeader.append("1B");
		            		strReqRSHeader.append(keyLen);
		            		strReqRSHeader.append(key);
		            		String strValue = new String();
		            		if(m.getValue()!=null && m.getValue() instanceof List){
		            			List<String> value = (List<String>)m.getValue();
		            			for(int j=0;j<value.size();j++){
		            				String tmpStr = value.get(j);
		            				if(tmpStr.length() > 0 ){
		            					if(!SMConstants.accAttributesWOMultipleColumns.contains(key)){
		                					tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
		                				}
		            					strValue += tmpStr;
		            					if(j<value.size()-1){
		            						strValue += delimit;
		            					}
		            				}
		            			}
		            		}else{
		            			if(m.getValue()!=null){
		            				strValue = String.valueOf(m.getValue());
		            			}
		            			if(strValue.length() > 0 ){
		            				strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
		            				String newVal = "";
		            				for(int k=0;k<strValue.length();k++){
		            					char ch = strValue.charAt(k);
		            					newVal += (ch == '\n' ? delimit : ch);
		            				}
		            				strValue = newVal;
		            			}
		            		}
		            		String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.GetAddInfoLength());
		            		strReqRSHeader.append(valueLen);
		            		strReqRSHeader.append(strValue);
		        		}else{
		        			strReqRSHeader.append("1A");
		        			strReqRSHeader.append(keyLen);
		        			strReqRSHeader.append(key);

		            		String value = new String();
		            		if(m.getValue()!=null)
		            			value = String.valueOf(m.getValue());
		            		String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.GetAddInfoLength());
		            		strReqRSHeader.append(valueLen);
		            		strReqRSHeader.append(value);
		        		}
		    		}
				}

				//Length of whole message
				strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
				strReqGenHeader.append(strReqRSHeader);
				String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;

				objConnectSM.Send(strReq);
				count ++;
				strResponse = objConnectSM.Receive();     // Users response
			} catch(Exception e) {
				if(log.isErrorEnabled())
					log.error("Exception in deleteConnection: " + e.getMessage(), e );
				throw e;
			}
			SMConstants.endTransaction(objConnectSM,"T",strSIID,count);
			/*strResponse now holds the reply to the request, so the agent version is read from the saved CC response.*/
			String strAgentVersion = SMConstants.checkNewAgent(strCCResponse,objConnectSM);

			//read the account back from the response (hot path optimization)
			Map<String,Object> returnAccount;

			// The reply is decoded in the same way as in addConnection, based on the hotpath flag
			// and the version read from the saved confirmation.
			if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion))
			{
				//the response carries the full account
				returnAccount = parseResponse(strResponse,app.getSchema("account"),app, encoding);
			}
			else
			{
				//the response carries only the basic connection result
				returnAccount = parseResponseForConnection(strResponse, encoding);
			}

			return returnAccount;
		

	}

	/**
	 * This method updates m_objConnectSM admin Password
	 *
	 * @param m_objConnectSM
	 * @param password
	 * @throws Exception
	 */
	public void updateAdminPwd(ConnectSM m_objConnectSM, String password) throws Exception {
		int count = 1;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		m_objConnectSM.GetMSCSType();
		// The admin id sent in the body is taken from the connection, not from a parameter.
		String strMSCSAdmin			= m_objConnectSM.GetMSCSAdmin();

		String strSIID = SMConstants.GenerateSIID();
		// The service letter A is used for the start message, the general header and the end
		// message, with request code UT001.
		SMConstants.sendStartService(m_objConnectSM,strSIID,"A",false);
		count++;
		try{
			String strResponse = m_objConnectSM.Receive();
			String strTemp = "T" + m_objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = m_objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			// Unlike the other operations, this one stores the agent version returned by
			// checkNewAgent on the connection.
			m_objConnectSM.setAgentVersion(SMConstants.checkNewAgent(strResponse, m_objConnectSM));
			strReqGenHeader = new StringBuffer("A");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(count,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(m_objConnectSM.GetEncryptionType());
			strReqGenHeader.append("UT001");

			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0000");

			// Here the admin id and password lengths count Java characters, and the body and frame
			// lengths use StringBuffer.length, rather than charset byte counts as elsewhere.
			strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin.length(),3));
			strReqRSHeader.append(strMSCSAdmin);

			// A null password is sent as the length 000 with no value.
			if(password == null){
				strReqRSHeader.append("000");
			} else {
				strReqRSHeader.append(SMConstants.ConvertToHexString(password.length(),3));
				strReqRSHeader.append(password);
			}

			strReqRSHeader.append("001N000000");

			//Length of whole message
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.length())),4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq =  "a" + " " +   SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + "" + strReqGenHeader;

			m_objConnectSM.Send(strReq);
			count ++;
			strResponse = m_objConnectSM.Receive();     // Users response

			// wait for the reply to the update request
			strTemp = "T" + m_objConnectSM.GetEncryptionType() + "UT";
			// Replies are read until one contains T, the encryption type and UT anywhere in its
			// text. The SIID is not checked during this wait.
			while(strResponse.contains(strTemp) != true)
			{
				strResponse = m_objConnectSM.Receive();
			}

			String strMsg =  strResponse;

			Map<String,Object> mapKeywords = new HashMap<String,Object>();
			int nCurIndex = 1;
			//record the parsed response in <keyword,value> format
			mapKeywords.put("SIID",strMsg.substring(nCurIndex,nCurIndex+9));
			nCurIndex += 9;
			mapKeywords.put("SequenceNumber",strMsg.substring(nCurIndex,nCurIndex+6));
			nCurIndex += 6;
			mapKeywords.put("DataCenterID",strMsg.substring(nCurIndex,nCurIndex+2));
			nCurIndex += 2;
			mapKeywords.put("ApplicationID",new String(strMsg.substring(nCurIndex,nCurIndex+1)));
			nCurIndex += 1;
			mapKeywords.put("WorkstationLanId",strMsg.substring(nCurIndex,nCurIndex+2));
			nCurIndex += 2;
			mapKeywords.put("WorkstationUserID",strMsg.substring(nCurIndex,nCurIndex+8));
			nCurIndex += 8;
			mapKeywords.put("LastOrTempLast",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("CompressedEncrypt",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("MessageType",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("RecordType",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("MessageCount",strMsg.substring(nCurIndex,nCurIndex+3));
			nCurIndex += 3;
			mapKeywords.put("RSSMsgLen",strMsg.substring(nCurIndex,nCurIndex+4));
			nCurIndex += 4;
			mapKeywords.put("TransactionID",strMsg.substring(nCurIndex,nCurIndex+4));
			nCurIndex += 4;
			mapKeywords.put("ActionID",strMsg.substring(nCurIndex,nCurIndex+4));
			nCurIndex += 4;
			mapKeywords.put("PreReturnCode",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("ActualReturnCode",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("PostReturnCode",strMsg.substring(nCurIndex,nCurIndex+1));
			nCurIndex += 1;
			mapKeywords.put("PreMsgLen",strMsg.substring(nCurIndex,nCurIndex+3));
			int nPreMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3),16).intValue();
			nCurIndex += 3;
			mapKeywords.put("PreMsg",strMsg.substring(nCurIndex,nCurIndex+nPreMsgLen));
			nCurIndex += nPreMsgLen;
			mapKeywords.put("ActualMsgLen",strMsg.substring(nCurIndex,nCurIndex+3));
			int nActualMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3),16).intValue();
			nCurIndex += 3;
			mapKeywords.put("ActualMsg",strMsg.substring(nCurIndex,nCurIndex+nActualMsgLen));
			nCurIndex += nActualMsgLen;
			mapKeywords.put("PostMsgLen",strMsg.substring(nCurIndex,nCurIndex+3));
			int nPostMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3),16).intValue();
			nCurIndex += 3;
			mapKeywords.put("PostMsg",strMsg.substring(nCurIndex,nCurIndex+nPostMsgLen));
			nCurIndex += nPostMsgLen;

			// The transaction is ended inside the try, only after the reply was decoded.
			SMConstants.endTransaction(m_objConnectSM,"A",strSIID,count);
		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * This method is used to update the Account Connections.
	 *
	 * @param strUser - account id
	 * @param objConnectSM - the SM connector object
	 * @param addInfoKeys - key/value map of additional connection attributes
	 * @param app - the application
	 * @param group - connection name
	 * @param isConnectionHotpathDisabled - whether the full account is not read from the response
	 * @return map - The returned key values returned from the updateConnection message.
	 * @throws Exception
	 */
	public Map<String, Object> updateConnection(String strUser, ConnectSM objConnectSM, Map<String,Object> addInfoKeys, Application app, String group, Boolean isConnectionHotpathDisabled) throws Exception {
	
		int count = 1;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		String strResponse;
		String strCCResponse;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();

		if( log.isTraceEnabled() ) {
			log.trace("encoding --> " + encoding);
		}

		SMConstants.sendStartService(objConnectSM, strSIID, "T", isConnectionHotpathDisabled);
		count++;
		try
		{
			strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;
			while(cont){
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if(!strResponseConf.equals(strTemp) || !strResponseSIID.equals(strSIID)){
					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);
					strResponse = objConnectSM.Receive();
				} else {
					cont = false;
				}
			}

			strCCResponse = strResponse; //This response is saved to read the agent version after the transaction.

			if(!objConnectSM.disableOnePhaseAggregation){
				SMConstants.checkNewAgent(strResponse, objConnectSM);
			}

			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(count,6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// Follows the same sequence as addConnection, with request code UC001. Here the
			// keywords come from the application's splConnectionAttributes, the TYPE and REFRESH
			// check is not applied, and checkNewAgent is skipped when one-phase aggregation is
			// disabled.
			strReqGenHeader.append("UC001");

			strReqRSHeader = null;
			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0000");

			String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length,3);
			strReqRSHeader.append(strGroupLen);
			if(strGroupLen.equalsIgnoreCase("000")){
				strReqRSHeader.append( "0");
			} else {
				strReqRSHeader.append( group );
			}

			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length,3);
			strReqRSHeader.append(strUserLen);
			if(strUserLen.equalsIgnoreCase("000")){
				strReqRSHeader.append( "0");
			} else {
				strReqRSHeader.append( strUser );
			}
			String U2UG_MSC = "1";		//Mapping to Read only
			String U2UG_MSC_len = SMConstants.ConvertToHexString(U2UG_MSC.length(),3);
			strReqRSHeader.append(U2UG_MSC_len);
			if(strUserLen.equalsIgnoreCase("000")){
				strReqRSHeader.append( "0");
			} else {
				strReqRSHeader.append( U2UG_MSC);
			}

			String U2UG_ATR = "1"; //Mapping to reprofile
			String U2UG_ATR_len = SMConstants.ConvertToHexString(U2UG_ATR.length(),3);
			strReqRSHeader.append(U2UG_ATR_len);
			if(strUserLen.equalsIgnoreCase("000")){
				strReqRSHeader.append( "0");
			} else {
				strReqRSHeader.append( U2UG_ATR);
			}

			//KWDCT
			strReqRSHeader.append("000");

			Map<String,Object> connectionKwds = null;
			// The values of this map are cast to String further down, and a keyword mapped to null
			// throws the same Exception as in addConnection.
			connectionKwds = (Map<String,Object>)SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,Object>() );
			Map<String,Object> dataConnKwd = new HashMap<String,Object>((Map)addInfoKeys);
			if(connectionKwds!=null && dataConnKwd != null)
			{
				Map<String,Object> addInfoKeysTmp = new HashMap<String,Object>((Map)dataConnKwd);
				for(Map.Entry< String, Object> cursor : addInfoKeysTmp.entrySet())
				{
					String addinfokwd = cursor.getKey();
					//Keep only the keywords that are connection attributes
					if (!connectionKwds.containsKey(addinfokwd))
					{
						//Remove additional general attributes that aren't related to an specific connection
						dataConnKwd.remove(addinfokwd);
					}
				}
			}

			if(connectionKwds != null && dataConnKwd != null)
			{
				String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
				strReqRSHeader.append(includePairs);
			}
			else
			{
				strReqRSHeader.append("000");		// No parameters to send
			}

			if(connectionKwds != null && dataConnKwd != null)
			{
				Set<Map.Entry<String, Object>> entries = dataConnKwd.entrySet();
	    		Iterator< Map.Entry < String, Object > > it = entries.iterator();
	    		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
	    		if(!Util.isNullOrEmpty(smMultiColumnSeperator)){
	    			char[] sepChars = smMultiColumnSeperator.toCharArray();
	    			smMultiColumnSeperator = "";
	    			for(char ch : sepChars){
	    				smMultiColumnSeperator = smMultiColumnSeperator + "\\"+ch;
	    			}
	    		}else{
	    			smMultiColumnSeperator = "#";
	    		}
	    		while (it.hasNext())
	    		{
	    			Map.Entry<String,Object> m = it.next();
	    			String key = m.getKey();
	    			String keyLen =  SMConstants.ConvertToHexString(key.length(),2);
	    			// The cast assumes splConnectionAttributes holds String values such as true or
	    			// false. A non-String value would raise ClassCastException.
	    			String val = (String)connectionKwds.get(key);
	    			if(val == null){
	    				throw new Exception("Keyword - " + key + " is not present in the Connection Attributes");
	    			}
	    			char delimit = 0x01;
	    			char delimitForCol = 0x02;

	    			if(val.equalsIgnoreCase("true") && !(key.equals("CONNECTION_OWNER"))){
	    				strReqRSHeader.append("1B");
	            		strReqRSHeader.append(keyLen);
	            		strReqRSHeader.append(key);
	            		String strValue = new String();
	            		if(m.getValue()!=null && m.getValue() instanceof List){
	            			List<String> value = (List<String>)m.getValue();
	            			for(int j=0;j<value.size();j++){
	            				String tmpStr = value.get(j);
	            				if(tmpStr.length() > 0 ){
	            					if(!SMConstants.accAttributesWOMultipleColumns.contains(key)){
	                					tmpStr = tmpStr.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
	                				}
	            					strValue += tmpStr;
	            					if(j<value.size()-1){
	            						strValue += delimit;
	            					}
	            				}
	            			}
	            		}else{
	            			if(m.getValue()!=null){
	            				strValue = String.valueOf(m.getValue());
	            			}
	            			if(strValue.length() > 0 ){
	            				strValue = strValue.replaceAll(smMultiColumnSeperator,String.valueOf(delimitForCol));
	            				String newVal = "";
	            				for(int k=0;k<strValue.length();k++){
	            					char ch = strValue.charAt(k);
	            					newVal += (ch == '\n' ? delimit : ch);
	            				}
	            				strValue = newVal;
	            			}
	            		}
	            		String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.GetAddInfoLength());
	            		strReqRSHeader.append(valueLen);
	            		strReqRSHeader.append(strValue);
	        		}else{
	        			strReqRSHeader.append("1A");
	        			// CONNECTION_OWNER gets the same OWNER renaming and self substitution as
	        			// in addConnection.
	        			if(app.getType().equalsIgnoreCase("RACF - Full")){
	        				if(key.equals("CONNECTION_OWNER")){
	                			String ownerKeyLen = SMConstants.ConvertToHexString("OWNER".length(),2);
	                			strReqRSHeader.append(ownerKeyLen);
	                			strReqRSHeader.append("OWNER");
	        				}
	        				else{
	        					strReqRSHeader.append(keyLen);
	        					strReqRSHeader.append(key);
	        				}
	        			}
	        			else{
	        				strReqRSHeader.append(keyLen);
	        				strReqRSHeader.append(key);
	    				}

	            		String value = new String();
	            		if(m.getValue()!=null)
	            			value = String.valueOf(m.getValue());
	            		if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER") && value.equalsIgnoreCase("self")){
	            			value = group;
	            		}
	            		String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.GetAddInfoLength());
	            		strReqRSHeader.append(valueLen);
	            		strReqRSHeader.append(value);
	        		}
	    		}
			}

			//Length of whole message
			strReqGenHeader.append(SMConstants.ConvertToHexString((4+ (strReqRSHeader.toString().getBytes(encoding).length)),4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq =  "a" + " " +  SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + "" + strReqGenHeader;

			objConnectSM.Send(strReq);
			count ++;
			strResponse = objConnectSM.Receive();     // Users response
		} catch(Exception e) {
			if(log.isErrorEnabled())
				log.error("Error in addConnection:" + e.getMessage(), e );
			throw e;
		}
		SMConstants.endTransaction(objConnectSM,"T",strSIID,count);
		/*strResponse now holds the reply to the request, so the agent version is read from the saved CC response.*/
		String strAgentVersion = SMConstants.checkNewAgent(strCCResponse,objConnectSM);

		//read the account back from the response (hot path optimization)
		Map<String,Object> returnAccount;

		// The choice between a full-account reply and a connection-only reply matches
		// addConnection and deleteConnection.
		if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion))
		{
			//the response carries the full account
			returnAccount = parseResponse(strResponse,app.getSchema("account"),app, encoding);
		}
		else
		{
			//the response carries only the basic connection result
			returnAccount = parseResponseForConnection(strResponse, encoding);
		}

		return returnAccount;
	}

	// drops the TYPE and REFRESH keywords for ACF2 when the agent does not support them
	private void checkTypeConnectionAttributeSupport(String appType, Map<String,Object> addInfoKeys, String agentVersion) {
		// Changes the caller's map. For the compared type, when SMCommon reports that the agent
		// version lacks role and source type support, TYPE and REFRESH are removed, so they are
		// neither counted nor sent.
		if(appType.equals("ACF2 - Full") && !SMCommon.isRoleAndSourceTypeSupportedForAgent(agentVersion)) {
			addInfoKeys.remove("TYPE");
			addInfoKeys.remove("REFRESH");
		}
	}

	//Returns true when hot path is enabled and the agent version is 4010 or later
	public static boolean isGetUserResponse(boolean isConnectionHotpathDisabled, String strAgentVersion){

		// Example: with the hotpath not disabled, versions 4010 and 4105 give true and 3900 gives
		// false. A null or empty version gives false before any parsing, while a non-numeric
		// version makes Integer.parseInt throw NumberFormatException.
		boolean isGetUserResponse = false;
		//to return the Current account from the Agent
		if(!isConnectionHotpathDisabled && Util.isNotNullOrEmpty(strAgentVersion) && Integer.parseInt(strAgentVersion) >= 4010)
		{
			isGetUserResponse = true;
		}
		return isGetUserResponse;

	}
}
