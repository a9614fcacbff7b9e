package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Static helpers for building request headers and parsing fixed-width, hex-length-prefixed
 * responses exchanged with the agent.
 */
@Untraced
public class SMCommon {
    private static Log log = LogFactory.getLog(SMCommon.class);

    /**
     * 
     * This method checks whether the agent supports the Role and Source
     * types. If the agent version is not available then it will return false.
     * 
     * @param agentVersion Agent version.
     * @return boolean True if agent supports Role and Source types, false
     *         otherwise.
     */
    public static boolean isRoleAndSourceTypeSupportedForAgent(String agentVersion) {
        try {
            if (!Util.isNotNullOrEmpty(agentVersion)) {
                return false;
            }

            if (agentVersion.contains(".")) {
                agentVersion = agentVersion.replace(".","");
            }

            // A value that is not numeric after dot removal is caught below and treated as
            // unsupported.
            return Integer.parseInt(agentVersion) > 4010;
        } catch (NumberFormatException e) {
            log.warn("ThreadId: " + Thread.currentThread().getId() + " Failed to read the agent version.");
            return false;
        }
    }

    /**
     * This method is to check whether the agent is supporting the provisioning
     * for Role and Source or not, if the agent version is not available then it
     * will return false.
     * 
     * @param agentVersion agent version.
     * @return boolean True if agent supports provisioning, false otherwise.
     */
    public static boolean isRoleAndSourceProvisioningSupportedByAgent(String agentVersion) {
        try {
            if (!Util.isNotNullOrEmpty(agentVersion)) {
                return false;
            }

            if (agentVersion.contains(".")) {
                agentVersion = agentVersion.replace(".","");
            }

            return Integer.parseInt(agentVersion) > 4020;
        } catch (NumberFormatException e) {
            log.warn("ThreadId: " + Thread.currentThread().getId() + " Failed to read the agent version.");
            return false;
        }
    }

    /**
     * This method is used to parse the byte array and return the entitlement
     * details map with all required attributes.
     * 
     * @param strMsg
     *            The response byte array.
     * 
     * @param schema
     *            object schema.
     * 
     * @param app
     *            application.
     * @param encoding
     *            encoding format.
     * 
     * @param nCurIndex
     *            Index of the message.
     * @return Map of entitlement details.
     * 
     * @throws UnsupportedEncodingException
     *             Indicates that encoding is not supported.
     */
    public static Map<String, Object> parseResponseEntitlementObject(byte[] strMsg, Schema schema, Application app,
            String encoding, int nCurIndex) throws UnsupportedEncodingException, ConnectorException {
        int nTempLen = 0;
        Map<String, Object> mapKeywords = new HashMap<String, Object>();
        // Every length prefix is three hex characters giving a byte count, so "00A" means the next
        // 10 bytes. A non-hex prefix throws NumberFormatException, and a count past the array end
        // throws IndexOutOfBoundsException.
        nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;
        String groupId = new String(strMsg, nCurIndex, nTempLen, encoding);
        mapKeywords.put(schema.getIdentityAttribute(), groupId);
        nCurIndex += nTempLen;

        // Output OE PR
        nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;
        mapKeywords.put("GROUP_OE_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
        nCurIndex += nTempLen;

        // Output PR
        nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;
        mapKeywords.put("GROUP_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
        nCurIndex += nTempLen;

        // ACF2 groups are routed to the group parser, which normalizes the GroupDirectPermissions
        // keyword. All other types and applications use the generic parser.
        if (app.getType().equals("ACF2 - Full") && schema.getObjectType().equals("group")) {

            // nCurIndex is passed by value, so the helpers read from here on without advancing
            // this method's index. The additional-info block must therefore be the last thing
            // parsed.
            parseAddInfoForGroup(strMsg, schema, mapKeywords, nCurIndex, encoding,
                    getAttribute(app, "multiColumnSeperator", new String()));
        } else {
            parseAddInfo(strMsg, schema, mapKeywords, nCurIndex, encoding,
                    getAttribute(app, "multiColumnSeperator", new String()));

        }
        return mapKeywords;
    }

    /**
     * This method fills the map with the parsed attributes, which we get from
     * response.
     * 
     * @param strMsg
     *            Response sting
     * @param schema
     *            object schema.
     * @param mapKeywords
     *            map of parsed attributes
     * @param nCurIndex
     *            Current index
     * @param encoding
     *            character encoding
     */
    private static void parseAddInfo(byte[] strMsg, Schema schema, Map<String, Object> mapKeywords, int nCurIndex,
            String encoding, String smMultiColumnSeperator) throws UnsupportedEncodingException {
        char delimit = (char) 1;
        char delimitForCol = (char) 2;

        int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;

        if (!Util.isNotNullOrEmpty(smMultiColumnSeperator)) {
            smMultiColumnSeperator = "#";
        }

        for (int i = 0; i < nAddInfoCount; i++) {
            // Each entry is laid out as a 2-char type, a 2-hex keyword length (at most 255 bytes),
            // the keyword, a 4-hex value length (at most 65535 bytes) and the value. The type is
            // never read, only stepped over.
            nCurIndex = nCurIndex + 2; // skip the data type
            int nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding), 16);
            nCurIndex = nCurIndex + 2;
            String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
            nCurIndex = nCurIndex + nTempLen;
            nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 4, encoding), 16);
            nCurIndex = nCurIndex + 4;
            String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);

            nCurIndex = nCurIndex + nTempLen;

            if (schema.isMultiValued(strKeyword)) {
                if (strValue.length() > 0) {

                    // process string before using StringTokenizer
                    // Multi column values are received separated by char(2)

                    String newVal = "";
                    for (int k = 0; k < strValue.length(); k++) {
                        char ch = strValue.charAt(k);
                        // Columns inside one value arrive split by char(2). They are rewritten to
                        // the configured separator ("#" when unset), and char(1) stays the value
                        // delimiter.
                        if (ch == delimitForCol) {
                            newVal = newVal + smMultiColumnSeperator;
                        } else {
                            newVal = newVal + ch;
                        }
                    }
                    strValue = newVal;
                }

                // char(1) separates the values. StringTokenizer drops empty tokens, so an empty
                // value or runs of char(1) give no list entries. An empty value is stored as an
                // empty list, not as null.
                StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
                List<String> tmpList = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    tmpList.add(st.nextToken());
                }
                // A keyword repeated in the same response overwrites the earlier entry.
                mapKeywords.put(strKeyword, tmpList);
            } else {
                mapKeywords.put(strKeyword, strValue);
            }
        }
    }


    /**
     * This method fills the map with the parsed attributes, which we get from
     * response.
     * 
     * @param strMsg
     *            Response sting
     * @param schema
     *            object is Group schema
     * @param mapKeywords
     *            map of parsed attributes
     * @param nCurIndex
     *            Current index
     * @param encoding
     *            character encoding
     */
    private static void parseAddInfoForGroup(byte[] strMsg, Schema schema, Map<String, Object> mapKeywords,
            int nCurIndex, String encoding, String smMultiColumnSeperator) throws UnsupportedEncodingException {
        char delimit = (char) 1;
        char delimitForCol = (char) 2;

        int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;

        if (!Util.isNotNullOrEmpty(smMultiColumnSeperator)) {
            smMultiColumnSeperator = "#";
        }

        for (int i = 0; i < nAddInfoCount; i++) {
            nCurIndex = nCurIndex + 2; // skip the data type
            int nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding), 16);
            nCurIndex = nCurIndex + 2;
            String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
            nCurIndex = nCurIndex + nTempLen;
            nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 4, encoding), 16);
            nCurIndex = nCurIndex + 4;
            String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);

            nCurIndex = nCurIndex + nTempLen;

            // Any casing of this keyword is mapped to one spelling, so the schema lookup and the
            // map key match whatever case the response used.
            if (strKeyword.equalsIgnoreCase("GroupDirectPermissions")) {
                strKeyword = "GroupDirectPermissions";
            }

            if (schema.isMultiValued(strKeyword)) {
                if (strValue.length() > 0) {

                    // process string before using StringTokenizer
                    // Multi column values are received separated by char(2)

                    String newVal = "";
                    for (int k = 0; k < strValue.length(); k++) {
                        char ch = strValue.charAt(k);
                        if (ch == delimitForCol) {
                            newVal = newVal + smMultiColumnSeperator;
                        } else {
                            newVal = newVal + ch;
                        }
                    }
                    strValue = newVal;
                }

                StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
                List<String> tmpList = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    tmpList.add(st.nextToken());
                }
                mapKeywords.put(strKeyword, tmpList);
            } else {
                mapKeywords.put(strKeyword, strValue);
            }
        }
    }

    public static String createCommonAndApplicationHeader(String serviceID, String SIID, int seqNo,
            boolean isLastMsg, String encryption, String msgAndRecordType, int noOfMessages) {
        // The fields are concatenated without separators, so each argument must already have its
        // fixed width. encryption must be 1 character and msgAndRecordType 2 characters, matching
        // the widths parseResponse reads.
        StringBuilder strReqGenHeader = new StringBuilder(serviceID);
        strReqGenHeader.append(SIID);
        strReqGenHeader.append(SMConstants.ConvertToIntString(seqNo, 6));
        strReqGenHeader.append("OG"); // Data Center ID
        strReqGenHeader.append("S"); // ApplicationID
        strReqGenHeader.append("01"); // Work station lanid
        strReqGenHeader.append("SAILPOIN"); // Work station user id

        if (isLastMsg) { // Last or tempLast
            strReqGenHeader.append("L"); // Last
        } else {
            strReqGenHeader.append("T"); // Temp last
        }
        strReqGenHeader.append(encryption); // Compress Encypt
        strReqGenHeader.append(msgAndRecordType); // Message type and record type

        // Message count
        // if message type is first message i.e FF then message count should not be
        // populated
        if (!(msgAndRecordType.equals("FF"))) {
            strReqGenHeader.append(SMConstants.ConvertToIntString(noOfMessages, 3));
        }

        return strReqGenHeader.toString();
    }

    public static Map<String, Object> parseResponse(byte[] strMsg, Schema objSchema, String encoding, Application app)
            throws UnsupportedEncodingException, ConnectorException {
        // The header fields below are fixed width and read in order. Changing any width shifts
        // every later offset. The widths for sequence number, data center, application, lan id,
        // user id and last flag match those written by createCommonAndApplicationHeader.
        int nCurIndex = 1; // index 0 holds an extra leading character, which
                           // is skipped
        Map<String, Object> mapKeywords = new HashMap<String, Object>();

        // SIID
        mapKeywords.put("SP_SIID", new String(strMsg, nCurIndex, 9, encoding));
        nCurIndex += 9;

        // Sequence number
        mapKeywords.put("SP_SequenceNumber", new String(strMsg, nCurIndex, 6, encoding));
        nCurIndex += 6;

        // Data center ID
        mapKeywords.put("SP_DataCenterID", new String(strMsg, nCurIndex, 2, encoding));
        nCurIndex += 2;

        // Application ID
        mapKeywords.put("SP_ApplicationID", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // workstation lanid
        mapKeywords.put("SP_WorkstationLanId", new String(strMsg, nCurIndex, 2, encoding));
        nCurIndex += 2;

        // workstation userid
        mapKeywords.put("SP_WorkstationUserID", new String(strMsg, nCurIndex, 8, encoding));
        nCurIndex += 8;

        // Last or tempLast
        mapKeywords.put("SP_LastOrTempLast", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // Compressed encrypt
        mapKeywords.put("SP_CompressedEncrypt", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // Message type
        mapKeywords.put("SP_MessageType", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // Record Type
        mapKeywords.put("SP_RecordType", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // Message count
        mapKeywords.put("SP_MessageCount", new String(strMsg, nCurIndex, 3, encoding));
        nCurIndex += 3;

        // Message len
        mapKeywords.put("SP_RSSMsgLen", new String(strMsg, nCurIndex, 4, encoding));
        nCurIndex += 4;

        // Transaction id
        mapKeywords.put("SP_TransactionID", new String(strMsg, nCurIndex, 4, encoding));
        nCurIndex += 4;

        // Action id
        mapKeywords.put("SP_ActionID", new String(strMsg, nCurIndex, 4, encoding));
        nCurIndex += 4;

        // Pre return code
        mapKeywords.put("SP_PreReturnCode", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // Core processing return code
        mapKeywords.put("SP_ActualReturnCode", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // Post return code
        mapKeywords.put("SP_PostReturnCode", new String(strMsg, nCurIndex, 1, encoding));
        nCurIndex += 1;

        // premessage length
        mapKeywords.put("SP_PreMsgLen", new String(strMsg, nCurIndex, 3, encoding));
        // The raw hex text is stored above, and its parsed value is used only to advance past the
        // message. For example, "01F" skips 31 bytes.
        int nPreMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;

        // premessage
        mapKeywords.put("SP_PreMsg", new String(strMsg, nCurIndex, nPreMsgLen, encoding));
        nCurIndex += nPreMsgLen;

        // core processing message length
        mapKeywords.put("SP_ActualMsgLen", new String(strMsg, nCurIndex, 3, encoding));
        int nActualMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;

        // SP_ActualMsg
        mapKeywords.put("SP_ActualMsg", new String(strMsg, nCurIndex, nActualMsgLen, encoding));
        nCurIndex += nActualMsgLen;

        // SP_PostMsgLen
        mapKeywords.put("SP_PostMsgLen", new String(strMsg, nCurIndex, 3, encoding));
        int nPostMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
        nCurIndex += 3;

        // SP_PostMsg
        mapKeywords.put("SP_PostMsg", new String(strMsg, nCurIndex, nPostMsgLen, encoding));
        nCurIndex += nPostMsgLen;

        // read the status code
        String statusCode = new String(strMsg, nCurIndex, 1, encoding);

        // Status codes 3, 4 and 5 all map to "3", and 2 maps to "0". In both cases the response
        // carries no object data, so parsing stops here.
        if (statusCode.equalsIgnoreCase("5") || statusCode.equalsIgnoreCase("3")
                || statusCode.equalsIgnoreCase("4")) {
            mapKeywords.put("SP_Exist", "3");
            return mapKeywords;
        } else if (statusCode.equalsIgnoreCase("2")) {
            mapKeywords.put("SP_Exist", "0");
            return mapKeywords;
        } else {
            // Step past the one-byte status code so the object data starts at the index handed to
            // the entitlement parser.
            nCurIndex = nCurIndex + 1;
            Map<String, Object> mapObjectKeywords = null;

            String objectType = objSchema.getObjectType();

            // Only entitlement-like object types are parsed further. Any other type returns just
            // the header fields.
            if (objectType.equals("group") || objectType.equals("role")
                    || objectType.equals("source")) {
                mapObjectKeywords = parseResponseEntitlementObject(strMsg, objSchema, app, encoding, nCurIndex);

            } else if (objectType.equals("account")) {

            }
            // Merge the parsed object attributes, if any.
            if (!Util.isEmpty(mapObjectKeywords)) {
                mapKeywords.putAll(mapObjectKeywords);
                return mapKeywords;
            }
        }
        return mapKeywords;
    }

    /**
     * This method checks whether the object is incomplete or not
     * 
     * @param record
     *            record details.
     * @return boolean True if object is incomplete, false otherwise.
     */
    public static boolean isObjectIncomplete(Map<String, Object> record) {
        // Only the exact string "Y" counts as incomplete, and a missing key means complete. A
        // non-String value would throw ClassCastException.
        return ((null != record.get("isIncomplete")) ? (((String) record.get("isIncomplete")).equals("Y")) : false);
    }

    /**
     * This method validates the incoming character of set, it do lookup in
     * charsets and return the character set object. If character set value is
     * invalid then default character set: use IBM1047 is given and return that.
     * 
     * @param charsetName
     *            character set.
     * @return Charset Character set.
     */
    public static Charset getCharacterSet(String charsetName) {
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        Charset ch = null;
        if (Util.isNotNullOrEmpty(charsetName)) {
            // The lookup uses the keys of availableCharsets(), which are canonical charset names,
            // so an alias given here falls back to the default.
            ch = charsets.get(charsetName);
        }

        // if character set is invalid then use default value
        if (ch == null) {
            log.warn("ThreadId: " + Thread.currentThread().getId() + ". "
                    + "IBMcharacterSet is either Invalid or Empty. Using default character set: IBM1047");
            ch = charsets.get("IBM1047");
        }
        return ch;
    }

    /**
     * This method validates the type and return Application attribute value
     * 
     * @param app
     *            application.
     * @param attributeName
     *            attribute name.
     * @param type
     *            object of the expected type.
     * @return the attribute value, or null if it is not set.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getAttribute(Application app, String attributeName, T type) throws ConnectorException {

        // The type argument is used only for its runtime class, so callers pass a throwaway
        // instance such as new String(). An absent attribute returns null rather than raising an
        // error.
        if (app.getAttributes().get(attributeName) != null) {
            if (type.getClass().isInstance(app.getAttributeValue(attributeName))) {
                return ((T) app.getAttributeValue(attributeName));
            } else {
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("err_msg_pe2_invalid_attribute_type", new Object[]{attributeName});
                ex.setPossibleSuggestion("sugg_msg_pe2_invalid_attribute_type",
                        new Object[]{attributeName, type.getClass().getSimpleName()});
                // A present value of the wrong type is reported through the exception handler
                // instead of being cast.
                SMExceptionHandler.checkException(ex);
            }
        }
        return null;
    }
}
