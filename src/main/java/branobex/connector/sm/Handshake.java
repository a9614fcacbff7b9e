/*
 * Sends a security manager agent the list of keywords to track for each object type in an
 * application, in one keyword transaction. syncKeywords opens the transaction, waits for the agent
 * to confirm it, and then calls setInterestingKeywords. That method builds and sends one message
 * per schema through createRSSHeader, createInterestingKwdMsg, one of the build*KeywordMap methods
 * and addKeywordsToMsg. The transaction ID strSIID and the counter seqNo are instance state shared
 * by these steps, so syncKeywords must run first. Neither value is reset after the transaction
 * ends.
 */
package branobex.connector.sm;

import connector.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;

public class Handshake {

	/**
	 * Sequence number stamped on each outgoing transaction message; it starts at 1 and goes up
	 * once after the start message and once per keyword message, and the final value is passed to
	 * endTransaction.
	 */
	int seqNo;
	/**
	 * Transaction ID for the current keyword sync; syncKeywords assigns it before any message is
	 * built, and every header and the end message reuse it.
	 */
	String strSIID;
	private static Log log;


	public Handshake() {
		seqNo = 1;
		strSIID = "";
	}

	static {
		log = LogFactory.getLog(Handshake.class);
	}

	/**
	 * Keyword entry as it is encoded on the wire: keywordType ("structured" or "predefined") and
	 * isMultivalued decide its marker in addKeywordsToMsg.
	 */
	protected class KeywordDefinition {
		public String nativeObjectType;
		public String keywordType;
		public boolean isMultivalued;

		public KeywordDefinition(final String nativeType, final String keyType, final boolean multivalued) {
			this.nativeObjectType = nativeType;
			this.keywordType = keyType;
			this.isMultivalued = multivalued;
		}
	}

	/**
	 * Constructs keywords dynamically based on type [i.e Structure / Custom] of
	 * keyword and sends to Agent which internally updates to Security Manager
	 * PDB
	 */
	public void syncKeywords(final Application app, final ConnectSM objConnectSM)
			throws Exception {
		try {
			String strResponse = null;

			String strTemp = null;

			// A fresh transaction ID is generated on every call.
			strSIID = SMConstants.GenerateSIID();

			// Send start service transaction to start keyword synchronization
			SMConstants.sendStartService(objConnectSM, strSIID, "K", false);
			// The start message used one sequence number, so keyword messages begin at the next
			// one.
			seqNo++;

			/*
			 * try receiving response until the transaction completed
			 * successfully start after sending "Start service" transaction
			 */
			strResponse = objConnectSM.Receive();

			// The confirmation token is "T", then the connection's encryption type, then "CC";
			// replies that do not contain it are read and discarded until one does.
			strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			while (!strResponse.contains(strTemp)) {
				strResponse = objConnectSM.Receive();
			}
			boolean syncRoleAndSrc = true;

			// Only for the "ACF2 - Full" application type, the agent's reply decides whether role
			// and source keywords are sent; for every other type both are always sent.
			if (app.getType().equals("ACF2 - Full")) {
				syncRoleAndSrc = SMCommon.isRoleAndSourceTypeSupportedForAgent(SMConstants.checkNewAgent(strResponse, objConnectSM));
			}

			setInterestingKeywords(app, objConnectSM, syncRoleAndSrc);
			// The end transaction carries the sequence number reached after all keyword messages.
			SMConstants.endTransaction(objConnectSM, "K", strSIID, seqNo);
		}
		catch (final Exception e) {
			log.error("ThreadId: " + Thread.currentThread().getId()
					+ " Exception druing syncKeywords: " + e);
			throw e;
		}

	}


	private void setInterestingKeywords(Application app, ConnectSM objConnectSM, boolean syncRoleAndSrc)
			throws Exception {

		// Works on a copy, so removing role/source or adding temporary schemas here never changes
		// the application's own schema list.
		List schemaList = new ArrayList(app.getSchemas());
		if (!syncRoleAndSrc) {
			schemaList.remove(app.getSchema("role"));
			schemaList.remove(app.getSchema("source"));
		}
		Schema tmpSchemaForResource = null;
		// A temporary resource, ace or connection schema is added only when its special attribute
		// map is non-empty, so those keyword messages are sent only when such attributes are
		// configured.
		if (!Util.isEmpty(SMCommon.getAttribute(app, "splResourceAttributes", new HashMap()))) {
			tmpSchemaForResource = new Schema("resource", "resource");
			schemaList.add(tmpSchemaForResource);
		}
		Schema tmpSchemaForAce = null;
		if (!Util.isEmpty(SMCommon.getAttribute(app, "splAceAttributes", new HashMap()))) {
			tmpSchemaForAce = new Schema("ace", "ace");
			schemaList.add(tmpSchemaForAce);
		}
		Schema tmpSchemaForConnection = null;
		if (!Util.isEmpty(SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap()))) {
			tmpSchemaForConnection = new Schema("connection", "connection");
			schemaList.add(tmpSchemaForConnection);
		}

		StringBuilder msg = null;
		StringBuilder msgToSend = null;
		String strResponse = null;

		String strTemp = null;
		try {
			Iterator schemaListIterator = schemaList.iterator();
			while (schemaListIterator.hasNext()) {
				Schema schemaObj = (Schema) schemaListIterator.next();
				// Each schema gets its own header with the next sequence number and the "AR" code;
				// seqNo is incremented right after, so no two messages share a number.
				msg = new StringBuilder(SMCommon.createCommonAndApplicationHeader("K", strSIID, this.seqNo, false,
						objConnectSM.GetEncryptionType(), "AR", 1));

				this.seqNo += 1;
				msg.append(createRSSHeader(app, schemaObj));

				// Frame is "a ", then ConvertToHexString of the whole message length at width 8,
				// then the message.
				msgToSend = new StringBuilder("a ");
				msgToSend.append(SMConstants.ConvertToHexString(msg.length(), 8));
				msgToSend.append(msg);

				objConnectSM.Send(msgToSend.toString());

				strResponse = objConnectSM.Receive();

				strTemp = "T" + objConnectSM.GetEncryptionType()
						+ "AR";

				// Waits for the "T" + encryption type + "AR" acknowledgement before sending the
				// next schema, so messages go out one at a time.
				while (!strResponse.contains(strTemp)) {
					strResponse = objConnectSM.Receive();
				}
			}
		}catch(Exception e) {
			throw e;
		}finally {
			// The temporary resource, ace and connection schemas are taken out of schemaList here,
			// whether sending succeeds or throws. The role and source schemas were removed only
			// from this copy, not from the application.
			schemaList.remove(tmpSchemaForResource);
			schemaList.remove(tmpSchemaForAce);
			schemaList.remove(tmpSchemaForConnection);
		}


	}


	private String createRSSHeader(Application app, Schema schemaObj)
			throws ConnectorException {
		final String interestingKwdMsg = createInterestingKwdMsg(app, schemaObj);

		// The length prefix counts its own 4 characters: a keyword body of 20 characters gives
		// ConvertToHexString(24, 4).
		final StringBuilder rssMsg = new StringBuilder(SMConstants.ConvertToHexString(4 + interestingKwdMsg.length(), 4));
		rssMsg.append(interestingKwdMsg);

		return rssMsg.toString();

	}

	private String createInterestingKwdMsg(final Application app, final Schema schemaObj)
			throws ConnectorException {

		// Body layout: "00000000", MscsType length (width 3) and value, a two-letter object code,
		// keyword count (width 3), then the encoded keywords.
		StringBuilder intKeywordMsg = new StringBuilder("00000000");

		// An unset MscsType falls back to an empty string, giving a length field for 0 and no
		// value.
		String strMSCSType = SMCommon.getAttribute(app,"MscsType", new String());

		intKeywordMsg.append(SMConstants.ConvertToHexString(strMSCSType.length(), 3));
		intKeywordMsg.append(strMSCSType);


		HashMap keywords = null;

		String type = null;
		if (schemaObj != null) {
			type = schemaObj.getObjectType();
		}
		// A switch on a null String throws NullPointerException, so the schema and its object type
		// must be non-null; the type must also be one of the seven cases, or keywords stays null
		// when its size is read.
		switch (type) {
			case "account":
				intKeywordMsg.append("AA");
				keywords = buildAccountKeywordMap(app, schemaObj);
				break;
			case "source":
				intKeywordMsg.append("AU");
				keywords = buildSourceKeywordMap(schemaObj);
				break;
			case "role":
				intKeywordMsg.append("AI");
				keywords = buildRoleKeywordMap(schemaObj);
				break;
			case "group":
				intKeywordMsg.append("AB");
				keywords = buildGroupKeywordMap(app, schemaObj);
				break;
			case "connection":
				intKeywordMsg.append("AC");
				keywords = buildConnectionKeywordMap(app);
				break;
			case "resource":
				intKeywordMsg.append("UD");
				keywords = buildResourceKeywordMap(app);
				break;
			case "ace":
				intKeywordMsg.append("AG");
				keywords = buildAceKeywordMap(app);
				break;
			default:
				break;
		}
		intKeywordMsg.append(SMConstants.ConvertToHexString(keywords.size(), 3));

		intKeywordMsg.append(addKeywordsToMsg(keywords));

		return intKeywordMsg.toString();
	}

	private HashMap<String, KeywordDefinition> buildAccountKeywordMap(Application app, Schema schemaObj) throws ConnectorException {
		HashMap keyMap = new HashMap();

		// Fixed keys always sent as structured, single-valued keywords.
		String[] accSKey = { "USER_ID", "USER_OE_PR", "UG_DEF", "USER_PWD",
				"PWD_LIFE", "USER_STA" };

		for (String strKey : accSKey) {

			keyMap.put(strKey, new KeywordDefinition("account",
					"structured", false));
		}

		Map splKeyMap = (Map) SMCommon.getAttribute(app,
				"splAccountAttributes", new HashMap());

		if (splKeyMap != null) {
			Iterator<Map.Entry> it = splKeyMap.entrySet().iterator();

			if (it != null) {
				while (it.hasNext()) {
					final Map.Entry splKey = it.next();

					// Special attribute values are strings; Boolean.parseBoolean returns true only
					// for "true" in any letter case, so any other value marks the keyword
					// single-valued.
					keyMap.put(((String) splKey.getKey()), 	new KeywordDefinition("account", "predefined", Boolean.parseBoolean(((String) splKey.getValue()))));
				}
			}
		}
		List keywords = schemaObj.getAttributeInternalOrNames();
		for (int i = 0; i < keywords.size(); i++) {
			final String key = (String) keywords.get(i);
			// Schema attributes are added only when the name is not already present, so fixed and
			// special entries keep their own definitions.
			if (!keyMap.containsKey(key)) {
				final boolean isMulti = schemaObj.isMultiValued(key);
				if (app.getType().equalsIgnoreCase("ACF2 - Full")) {
					if (key.equalsIgnoreCase("AccountDirectPermissions")) {
						// For "ACF2 - Full" the permission attributes are stored under their
						// upper-case names, for example "ACCOUNTDIRECTPERMISSIONS", whatever case
						// the schema uses.
						keyMap.put(	"AccountDirectPermissions".toUpperCase(), new KeywordDefinition("account", "predefined", isMulti));
						continue;
					} else if (key.equalsIgnoreCase("AccountIndirectPermissions")) {
						keyMap.put(	"AccountIndirectPermissions".toUpperCase(), new KeywordDefinition("account", "predefined", isMulti));
						continue;
					}

				}
				keyMap.put(key, new KeywordDefinition("account",
						"predefined", isMulti));
			}
		}

		return keyMap;
	}

	private HashMap<String, KeywordDefinition> buildRoleKeywordMap(final Schema schemaObj) {
		final HashMap keyMap = new HashMap();

		// Role and source maps hold one structured name keyword plus every schema attribute as
		// predefined.
		keyMap.put("RoleName", new KeywordDefinition("role", "structured",
				false));

		final List keywords = schemaObj.getAttributeInternalOrNames();
		for (int i = 0; i < keywords.size(); ++i) {
			final String key = (String) keywords.get(i);
			if (!keyMap.containsKey(key)) {
				final boolean isMulti = schemaObj.isMultiValued(key);
				keyMap.put(key, new KeywordDefinition("role", "predefined",
						isMulti));
			}
		}
		return keyMap;
	}

	private HashMap<String, KeywordDefinition> buildSourceKeywordMap(final Schema schemaObj) {
		final HashMap keyMap = new HashMap();

		keyMap.put("SourceName", new KeywordDefinition("source",
				"structured", false));

		final List keywords = schemaObj.getAttributeInternalOrNames();
		for (int i = 0; i < keywords.size(); ++i) {
			final String key = (String) keywords.get(i);
			if (!keyMap.containsKey(key)) {
				final boolean isMulti = schemaObj.isMultiValued(key);
				keyMap.put(key, new KeywordDefinition("source", "predefined",
						isMulti));
			}
		}
		return keyMap;
	}

	private HashMap<String, KeywordDefinition> buildGroupKeywordMap(Application app, Schema schemaObj)
			throws ConnectorException {
		HashMap keyMap = new HashMap();

		String[] accSKey = { "GROUP_ID", "GROUP_OE_PR", "GROUP_PR" };

		for (String strKey : accSKey) {

			keyMap.put(strKey, new KeywordDefinition("group",
					"structured", false));
		}

		Map splKeyList = (Map) SMCommon.getAttribute(app,
				"splGroupAttributes", new HashMap());

		if (splKeyList != null) {
			Iterator<Map.Entry> it = splKeyList.entrySet().iterator();
			if (it != null) {
				while (it.hasNext()) {
					final Map.Entry splKey = it.next();
					keyMap.put(((String) splKey.getKey()), new KeywordDefinition("group", "predefined", Boolean.parseBoolean(((String) splKey.getValue()))));
				}
			}
		}
		List keywords = schemaObj.getAttributeInternalOrNames();
		for (int i = 0; i < keywords.size(); i++) {
			final String key = (String) keywords.get(i);
			if (!keyMap.containsKey(key)) {
				final boolean isMulti = schemaObj.isMultiValued(key);
				if (app.getType().equalsIgnoreCase("ACF2 - Full")) {
					if (key.equalsIgnoreCase("GroupDirectPermissions")) {
						// Same upper-casing rule as for accounts, applied to the group direct
						// permission attribute only.
						keyMap.put("GroupDirectPermissions".toUpperCase(), new KeywordDefinition("group", "predefined", isMulti));
						continue;
					}
				}
				keyMap.put(key, new KeywordDefinition("group",
						"predefined", isMulti));
			}
		}

		return keyMap;
	}

	/**
	 * Builds the connection keyword map, including Connection extended
	 * attributes if any
	 */
	private HashMap<String, KeywordDefinition> buildConnectionKeywordMap(Application app) throws ConnectorException {

		HashMap keyMap = new HashMap();

		// Connection, resource and ace maps take no attributes from a schema: only the fixed keys
		// and the configured special attributes are sent.
		String[] accSKey = { "USER_ID", "GROUP_ID", "U2UG_MSC", "U2UG_ATR", "U2UG_DEFUG" };

		for (String strKey : accSKey) {

			keyMap.put(strKey, new KeywordDefinition("connection",
					"structured", false));
		}

		Map splKeyList = (Map) SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap());

		if (splKeyList != null) {

			if (log.isTraceEnabled()) {
				log.trace("splConnectionAttributes " + splKeyList);
			}

			Iterator<Map.Entry> it = splKeyList.entrySet().iterator();
			if (it != null) {

				while (it.hasNext()) {

					final Map.Entry splKey = it.next();
					final String connKey = ((String) splKey.getKey());

					// The special attribute CONNECTION_OWNER is sent under the keyword OWNER;
					// other special keys keep their names, and any that match a fixed key replace
					// its structured definition.
					if (connKey.equals("CONNECTION_OWNER")) {
						keyMap.put("OWNER", new KeywordDefinition("connection", "predefined", Boolean.parseBoolean(((String) splKey.getValue()))));
					}
					else {
						keyMap.put(connKey, new KeywordDefinition("connection",	"predefined", Boolean.parseBoolean(((String) splKey.getValue()))));
					}
				}
			}
		}

		return keyMap;
	}

	/**
	 * Builds the resource keyword map, including Resource extended
	 * attributes if any
	 */
	private HashMap<String, KeywordDefinition> buildResourceKeywordMap(Application app) throws ConnectorException {
		HashMap keyMap = new HashMap();

		String[] accSKey = { "RES_ID", "RES_TYP", "RES_OE_PR" };

		for (String strKey : accSKey) {

			keyMap.put(strKey, new KeywordDefinition("resource",
					"structured", false));
		}

		Map splKeyList = (Map) SMCommon.getAttribute(app, "splResourceAttributes", new HashMap());

		if (splKeyList != null) {

			if (log.isDebugEnabled()) {

				log.debug("splResourceAttributes " + splKeyList);
			}

			Iterator<Map.Entry> it = splKeyList.entrySet().iterator();
			if (it != null) {

				while (it.hasNext()) {

					final Map.Entry splKey = it.next();
					// Special resource attributes are added after the fixed keys, so a special key
					// equal to RES_ID, RES_TYP or RES_OE_PR turns it into a predefined keyword.
					keyMap.put(((String) splKey.getKey()),	new KeywordDefinition("resource", "predefined", Boolean.parseBoolean(((String) splKey.getValue()))));
				}
			}
		}

		return keyMap;
	}


/**
 * Builds the ace keyword map, including Ace extended attributes if any
 */
	private HashMap<String, KeywordDefinition> buildAceKeywordMap(Application app) throws ConnectorException {
		HashMap keyMap = new HashMap();

		String[] accSKey = { "ACE_TYPE", "ACE_UG", "ACE_USR", "ACE_OE", "ACE_ATTR", "ACE_PLCE" };

		for (final String strKey : accSKey) {

			keyMap.put(strKey, new KeywordDefinition("ace", "structured", false));
		}

		Map splKeyList = (Map) SMCommon.getAttribute(app, "splAceAttributes", new HashMap());

		if (splKeyList != null) {

			if (log.isTraceEnabled()) {

				log.trace("splAceAttributes " + splKeyList);
			}

			Iterator<Map.Entry> it = splKeyList.entrySet().iterator();
			if (it != null) {

				while (it.hasNext()) {

					final Map.Entry splKey = it.next();
					// As with resources, a special ace key equal to a fixed key overrides its
					// structured definition.
					keyMap.put(((String) splKey.getKey()),	new KeywordDefinition("ace", "predefined", Boolean.parseBoolean(((String) splKey.getValue()))));
				}
			}
		}

		return keyMap;
	}

	// Encodes each keyword as type marker, hex lengths and the keyword name
	private String addKeywordsToMsg(final HashMap<String, KeywordDefinition> keyList) {

		StringBuilder addinfoKeys = new StringBuilder();
		// Keywords come out in HashMap iteration order, not the order they were put in, so the
		// agent receives no fixed keyword order.
		Iterator<Map.Entry<String, KeywordDefinition>> it = keyList.entrySet().iterator();
		String key = null;
		KeywordDefinition keyDef = null;
		if (it != null) {
			while (it.hasNext()) {
				final Map.Entry pair = it.next();
				key = (String) pair.getKey();
				keyDef = (KeywordDefinition) pair.getValue();
				// Markers: "00" for structured, "1A" for predefined single-valued, "1B" for
				// predefined multi-valued; any other keywordType gets no marker.
				if (keyDef.keywordType.equalsIgnoreCase("structured")) {
					addinfoKeys.append("00");
				} else if (keyDef.keywordType.equalsIgnoreCase("predefined")) {
					if (!keyDef.isMultivalued) {
						addinfoKeys.append("1A");
					} else {
						addinfoKeys.append("1B");
					}
				}
				// For example, a predefined single-valued "OWNER" is encoded as "1A", then
				// ConvertToHexString(2, 1), then ConvertToHexString(5, 2), then "OWNER".
				addinfoKeys.append(SMConstants.ConvertToHexString(2, 1));
				addinfoKeys.append(SMConstants.ConvertToHexString(key.length(), 2));
				addinfoKeys.append(key);
			}
		}

		return addinfoKeys.toString();
	}
}
