package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * This class contains the constants and utility methods.
 * 
 */
@Untraced
public class SMConstants {

	public static final String strDataCenterID = "OG";
	public static final String strAppID = "S";
	public static final String strWorkstationID = "01";
	public static final String strWorkstationUserID = "SAILPOIN";
	public static final String strHotPath = "1";
	/**
	 * Written as the data block length and also parsed as hexadecimal by GetAddInfoLength, giving
	 * 4, so it must stay a valid hex string.
	 */
	public static final String strAddInfoValueLenSize = "004";
	public static final String strTransactionID = "0000";
	public static final String strTransactionIDForUTF8 = "UTF8";
	public static final String strActionID = "0000";
	public static final int nSocketReadSize = 1024;
	public static final String groupAttribute = "groups";
	public static final String strPE2Version = "007PE2V:03";

	public static final String USERGRP_DEFAULT = "UG_DEF";
	public static final String USERGRP_DEFAULT_TSS = "DFLTGRP";
	public static final String CONNECTION_OWNER = "CONNECTION_OWNER";
	public static final String CONNECTION_OWNER_SELF = "self";
	public static final String APPTYPE_ACF2_FULL = "ACF2 - Full";
	public static final String APPTYPE_TOPSECRET_FULL = "TopSecret - Full";
	public static final String APPTYPE_RACF_FULL = "RACF - Full";
	public static final String KEY_OWNER = "OWNER";
	public static final String setDefaultGroupAndAccountOwner = "setDefaultGroupAndAccountOwner";
	public static final String removeDefaultGroup = "removeDefaultGroupConnection";
	public static final String CONN_OWNER = "CONN_OWNER";

	public static final String SPECIAL = "SPECIAL";
	public static final String OPERATIONS = "OPERATIONS";
	public static final String AUDITOR = "AUDITOR";
	public static final String ROAUDIT = "ROAUDIT";
	public static final String NO = "NO";
	public static final String DOT = ".";
	public static final String COMMA = ",";

	public static final String CONNECTION_ATTRIBUTES = "CONNECTION_ATTRIBUTES";
	public static final String SYSTEM_ACCESS = "SYSTEM_ACCESS";
	public static final String CG_CERT_SUBJECT = "CGCertSubject";
	public static final String DISABLE_HOSTNAME_VERIFICATION = "disableHostnameVerification";

	public static final String ATTRIBUTE_ACC_DIRECT_PERMISSIONS = "AccountDirectPermissions";
	public static final String ATTRIBUTE_ACC_INDIRECT_PERMISSIONS = "AccountIndirectPermissions";
	public static final String ATTRIBUTE_GRP_DIRECT_PERMISSIONS = "GroupDirectPermissions";
	public static final String ATTRIBUTE_ROLE_DIRECT_PERMISSIONS = "RoleDirectPermissions";
	public static final String ATTRIBUTE_ACC_ROLE_DIRECT_PERMISSIONS = "AccountRoleDirectPermissions";
	public static final String ATTRIBUTE_ACC_ROLE_INDIRECT_PERMISSIONS = "AccountRoleIndirectPermissions";

	public static final String ATTRIBUTE_IS_INCOMPLETE = "isIncomplete";

	public static final String ATTRIBUTE_VALUE_Y = "Y";

	public static final String ATTRIBUTE_SOURCES = "Sources";
	public static final String ATTRIBUTE_ROLES = "Roles";

	public static final String TYPE_SOURCE = "Source";
	public static final String TYPE_ROLE = "Role";
	public static final String TYPE_GROUP = "Group";

	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_REFRESH = "REFRESH";

	public static final String KPT_KWD = "KPT";
	public static final String UID_KWD = "UID";
	public static final String VOL_KWD = "VOL";
	public static final String OP_DEL = "DEL";
	public static final String OP_REP = "REP";
	public static final String OP_ADD = "ADD";
	public static final String ATTRIBUTE_INCLUDELIST="IncludeList";
	public static final String ATTRIBUTE_EXCLUDELIST="ExcludeList";
	
	public static final String DISABLE_REFRESH = "disableRefresh";

	public static final String ATTRIBUTE_ROLENAME = "RoleName";
	public static final String ATTRIBUTE_SOURCENAME = "SourceName";

	public static final String ATTRIBUTE_USER_ID = "USER_ID";

	public static final String ACC_OPERATION = "OPERATION";

	public final static String ACC_STARTS_WITH_FILTER = "accountStartsWithFilter";

	public final static List<String> groupAttributesWOMultipleColumns = Arrays.asList(ATTRIBUTE_INCLUDELIST,
			ATTRIBUTE_EXCLUDELIST, ATTRIBUTE_ROLE_DIRECT_PERMISSIONS);
	public final static List<String> accAttributesWOMultipleColumns = Arrays.asList("Roles","RoleGroups","Sources","SourceGroups");
	
	public static final String ROLE = "role";

	public static final String SOURCE = "source";
	
	public static final String SP_SIID = "SP_SIID";
	
	public final static String ACCOUNT_PROVISIONING_ERRORMSG = " account failed with error: ";

	static final String USER = "account";
	static final String GROUP = "group";
	static final String USERGROUP = "accountgroup";
	static final String RESOURCE = "res";
	
	/**
	 * This method sends the start service request
	 * @param objConnectSM - connection details for the connector
	 * @param strSIID
	 * @param reqSID
	 * @param isGetObjectDisabled
	 * @throws IOException
	 */
	public static void sendStartService(final ConnectSM objConnectSM, final String strSIID, final String reqSID,
			boolean isGetObjectDisabled)throws IOException {
		// Always blank, so its length field is always "000" and no prefix text follows it.
		String strMSCSAdminGroup 			= ""; 		// always blank
		final String strMSCSName				= objConnectSM.GetMSCSName();
		final String strMSCSType				= objConnectSM.GetMSCSType();
		final String strMSCSAdmin				= objConnectSM.GetMSCSAdmin();
		final String strAppUserName				= objConnectSM.getM_strAppUserName();
		final String strAppPassword				= objConnectSM.getM_strAppPassword();

		final StringBuilder strReqGenHeader = new StringBuilder(
				SMCommon.createCommonAndApplicationHeader(reqSID, strSIID, 1,
						false, objConnectSM.GetEncryptionType(), "RS", 1));

		// Positions [1-4] are not part of this builder. The message length is prepended at the
		// end, once the body is complete.
		final StringBuilder strReqRSHeader = new StringBuilder();			 	   // [1-4] Message Length
		strReqRSHeader.append(strTransactionID);         								// [5-8] Transaction ID
		strReqRSHeader.append(strActionID);										// [9-12] Action ID
		// Each length is 3 uppercase hex digits of the character count. For example, a
		// 26-character name gives "01A".
		strReqRSHeader.append(ConvertToHexString(strMSCSName.length(), 3));		// [13-15] Managed System Name Length
		strReqRSHeader.append(strMSCSName);										// [16-n] Managed System Name
		strReqRSHeader.append(ConvertToHexString(strMSCSType.length(), 3));		// [n+1-n+3] Managed System Type Length
		strReqRSHeader.append(strMSCSType);										// [n+4 - m] Managed System Type
		strReqRSHeader.append(ConvertToHexString(strMSCSAdmin.length(), 3));		// [m+1 -m+3] Length of Administrator
		strReqRSHeader.append(strMSCSAdmin);										// [m+4 - p] Administrator
		strReqRSHeader.append(ConvertToHexString(strMSCSAdminGroup.length(), 3));// [p+1-p+3] Admin Group/Tenant Prefix Length
		strReqRSHeader.append(strMSCSAdminGroup);								//  [p+4..] Admin Group/Tenant Prefix
		strReqRSHeader.append("001");											   //  [..+1...+3] No of DataBlocks
		if (isGetObjectDisabled) {
			strReqRSHeader.append("2");											// [..+1...+1] 2 - get object disabled
		}else {
			strReqRSHeader.append("1");											// [..+1...+1] 1 - get object enabled
		}
		
		strReqRSHeader.append(strAddInfoValueLenSize); 							// [..+1..+3] Data Block Length
		strReqRSHeader.append("0000000000");									//  [..+1..+10] Reserved bytes

		strReqRSHeader.append(strPE2Version);									// PE2 version
		strReqRSHeader.append("PE2EX:");										// Direct Type
		// A single hex digit, "2", matching the two values that follow: the admin name and the
		// password.
		strReqRSHeader.append(ConvertToHexString(2, 1));						// Number of name-value fields
		strReqRSHeader.append(ConvertToHexString(strAppUserName.length(),3));	// Admin Name length
		strReqRSHeader.append(strAppUserName);									// Admin Name
		// A null or empty password still fills its length slot, written as "000" with no value
		// after it, so the field count of 2 stays true.
		if (Util.isNotNullOrEmpty(strAppPassword)) {
			strReqRSHeader.append(ConvertToHexString(strAppPassword.length(), 3));// Admin Password length
			strReqRSHeader.append(strAppPassword);								//Admin Password
		} else {
			strReqRSHeader.append("000");										//[..+1..+3] for empty Password
		}

		// The 4-digit hex length counts its own 4 characters. For example, a 60-character body
		// gives 64, written "0040".
		strReqGenHeader.append(ConvertToHexString(4 + strReqRSHeader.length(), 4));
		strReqGenHeader.append(strReqRSHeader);


		// The frame is "a " plus 8 hex digits giving the general header's length. Neither the
		// prefix nor the 8 digits are counted in it.
		String strReq = new StringBuilder().append("a ")
				.append(ConvertToHexString(strReqGenHeader.length(), 8))
				.append(strReqGenHeader).toString();

			objConnectSM.Send(strReq);
	}

	/**
	 * This method sends the transaction end message 
	 * @param objConnectSM
	 * @param serviceID
	 * @param strSIID
	 * @param seqNo
	 * @throws IOException
	 */
	public static void endTransaction(final ConnectSM objConnectSM, final String serviceID,
			final String strSIID, final int seqNo)throws IOException {

		// Framed the same way as sendStartService, with the sequence number supplied by the
		// caller.
		final String msg = SMCommon.createCommonAndApplicationHeader(serviceID,strSIID, seqNo, true,
				objConnectSM.GetEncryptionType(), "FF", 1);
		final String strReq = new StringBuilder().append("a ")
				.append(ConvertToHexString(msg.length(), 8)).append(msg).toString();
		objConnectSM.Send(strReq);
	}

	/**
	 * This method checks whether the agent is new or old based on which encryption specific layout changes for resposne messages
	 * @param msg
	 * @param objConnectSM
	 * @return
	 */
	public static String checkNewAgent(String msg, ConnectSM objConnectSM) {
		String[] version = msg.split("AGENTV:");
		String strAgentVersion = null;
		if (version.length > 1 && Util.isNotNullOrEmpty(version[1])) {
			strAgentVersion = version[1];
			// Removing the dots must leave only digits for Integer.parseInt below. Any other
			// character makes parseInt throw NumberFormatException, even when objConnectSM is
			// null.
			strAgentVersion = strAgentVersion.replace(".", "");
		}
		// agents below version 4000 do not support one phase aggregation
		if ((Util.isNullOrEmpty(strAgentVersion) || (Integer.parseInt(strAgentVersion) < 4000) || objConnectSM == null)
				&& objConnectSM != null) {
			objConnectSM.disableOnePhaseAggregation = true;
		}
		// Null when the marker is absent or nothing follows it.
		return strAgentVersion;
	}
	/**
	 * This method converts an integer to a BranoBex SMS formatted string.
	 * E.g. 5 will be returned as an 8-character string, "00000005"
	 *
	 * @param nNumber The integer to be converted
	 * @param nLen The length of the output string
	 * @return Represents the integer in string format
	 */
	public static String ConvertToIntString(final int nNumber, final int nLen) {
		// Zero-pads to nLen but never truncates. 5 with nLen 8 gives "00000005", while a number
		// with more digits than nLen comes out longer than nLen.
		String strLen = Integer.toString(nNumber);
		final int nActualLen = strLen.length();
		String strReturn = "";
		int i = 0;
		for (i = 0; i < nLen - nActualLen; ++i) {
			strReturn = new StringBuilder(strReturn).append("0").toString();
		}
		strReturn = new StringBuilder(strReturn).append(strLen).toString();
		return strReturn;
	}

	/**
	 * This method converts an integer to a BranoBex SMS formatted string.
	 * E.g. 5 will be returned as an 8-character string, "00000005"
	 *
	 * @param nNumber The integer to be converted
	 * @param nLen The length of the output string
	 * @return Represents the integer in hexadecimal string format
	 */
	public static String ConvertToHexString(final int nNumber, final int nLen) {
		// Same padding rule in hexadecimal, then uppercased. 26 with nLen 3 gives "01A", and a
		// value needing more than nLen digits is not cut. A negative number yields 8
		// two's-complement digits, such as "FFFFFFFF" for -1.
		String strLen = Integer.toHexString(nNumber);
		final int nActualLen = strLen.length();
		String strReturn = "";
		int i = 0;
		for (i = 0; i < nLen - nActualLen; ++i) {
			strReturn = new StringBuilder(strReturn).append("0").toString();
		}
		strReturn = new StringBuilder(strReturn).append(strLen).toString();
		return strReturn.toUpperCase();
	}

	/**
	 * This method generates a 9 digit SIID
	 * @return The SIID
	 */
	public static String GenerateSIID() {
		int nSIID = 0;
		String strReturn = "";
		final Random rand = new Random();
		// The bound of nextInt is exclusive, so values run from 0 to 999999998. Padding keeps the
		// result at 9 digits, e.g. 4521 gives "000004521".
		nSIID = rand.nextInt(999999999);
		final String strSIID = Integer.toString(nSIID);

		for (int i = 0; i < 9 - strSIID.length(); ++i) {
			strReturn = new StringBuilder(strReturn).append("0").toString();
		}
		strReturn = new StringBuilder(strReturn).append(strSIID).toString();
		return strReturn;
	}

	/**
	 * This method is to to get The length of the AdditionalInfo field
	 * @return
	 */
	public static int GetAddInfoLength() {
		// Parses "004" as hexadecimal, giving 4.
		final int len = Integer.valueOf(strAddInfoValueLenSize, 16);
		return len;
	}

	/**
	 * This method works like Arrays.copyOfRange
	 * @param original
	 * @param from
	 * @param to
	 * @return
	 */
	public static byte[] copyOfRange(final byte[] original, final int from, final int to) {
		// Unlike Arrays.copyOfRange, this does no zero padding. A "to" past the end of original
		// throws ArrayIndexOutOfBoundsException, and "from" greater than "to" throws
		// NegativeArraySizeException.
		final byte[] retVal = new byte[to - from];
		int j = 0;
		for (int i = from; i < to; i++) {
			retVal[j] = original[i];
			j++;
		}
		return retVal;
	}
	/**
	 * Get the ignore character based on agent version 
	 * @param agentResponse 
	 * @return ignoreCharacter
	 */
	public static String getIgnoreCharacter(String agentResponse) {
		String ignoreCharacter;
		// Passing null leaves the one-phase flag untouched. The result depends only on whether any
		// version text follows "AGENTV:", not on its value. The literal "\\" is a single
		// backslash.
		if (Util.isNotNullOrEmpty(checkNewAgent(agentResponse, null))) {
			ignoreCharacter = "3";
		} else {
			ignoreCharacter = "\\";
		}
		return ignoreCharacter;
	}
}
