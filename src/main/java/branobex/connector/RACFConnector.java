package branobex.connector;

import connector.common.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * This Connector is designed to parse a RACF unload file made of fixed
 * position line records, each starting with a four character record code.
 */

public class RACFConnector extends RecordParsingConnector {
	static Log log = LogFactory.getLog(RACFConnector.class);

	public static final String CONNECTOR_TYPE = "RACF Connector";

	/**
	 * Name for the param for attribute customization rule.
	 */
	@Deprecated
	public static final String CONFIG_ATTRIBUTE_RULE = "RACF Attribute Customization Rule";

	public static final String ATT_NAME = "NAME";

	public static final String ATT_PROGRAMMER = "PROGRAMMER";

	/**
	 * Name of the config attribute that optionally holds the rule to customize
	 * the account permission map.
	 */
	private static final String CONFIG_PERM_CUSTOMIZATION_RULE = "permissionCustomizationRule";

	/**
	 * Map that holds the attributes that are defined for Groups. Key is the
	 * Group Field Code
	 */
	private Map<String, LineRecord> _groupAttributeMap;

	/**
	 * Map that holds the attributes that are defined for Users. Key is the User
	 * Field Code
	 */
	private Map<String, LineRecord> _userAttributeMap;

	/**
	 * Constructor
	 * 
	 * @param app
	 *            Application
	 */
	public RACFConnector(Application app) {
		super(app);
	}

	/**
	 * Return a human readable display name for the connector.
	 * 
	 * @return The name of this connector.
	 */
	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * Builds the default account and group schemas. Both schemas include
	 * permissions.
	 * 
	 * @return List<Schema>
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemas = new ArrayList<Schema>();

		// Create the Accounts Schema
		Schema account = new Schema(Connector.TYPE_ACCOUNT, "USER");
		// Permissions are attached to each record under directPermissions by RACFFileIterator.
		account.setIncludePermissions(true);
		account.setDisplayAttribute(ATT_NAME);
		account.setIdentityAttribute(ATT_NAME);
		// The attribute list comes from the record definitions after the customization rule has
		// run, so fields added by the rule appear in the schema.
		List<AttributeDefinition> attrs = convertRecordDefinitionsToAttributeDefs(this
				.getRecordDefinitions(this.getSchemaInternal(Connector.TYPE_ACCOUNT)));
		account.setAttributes(attrs);
		schemas.add(account);

		// Create the group schema
		Schema group = new Schema(Connector.TYPE_GROUP, "GROUP");
		group.setIncludePermissions(true);
		group.setDisplayAttribute(ATT_NAME);
		group.setIdentityAttribute(ATT_NAME);
		// The attribute list comes from the record definitions after the customization rule has
		// run, so fields added by the rule appear in the schema.
		attrs = convertRecordDefinitionsToAttributeDefs(this
				.getRecordDefinitions(this.getSchemaInternal(Connector.TYPE_GROUP)));

		group.setAttributes(attrs);

		schemas.add(group);

		return schemas;
	}

	/**
	 * Adds the Attribute Customizations Rule Config Field
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// The base connector attributes are kept, and the customization rule field is added to
		// them.
		List<AttributeDefinition> atts = super.getBaseAttributes();

		atts.add(new AttributeDefinition(CONFIG_ATTRIBUTE_RULE, "string",
				"Rule that can be used to add or modify the default RACF"
						+ " definitions.  If not specified the default attributes will "
						+ "be used."));
		return atts;
	}

	/**
	 * Builds a Map that contains the record definitions for the Group entity.
	 * The record code is the key. The record definition with its field
	 * positions is the value.
	 * 
	 * @return Map<String,LineRecord>
	 */
	private Map<String, LineRecord> getGroupAttributeDefinitions() {
		// The definitions are built on the first call and the same map is returned on every later
		// call.
		if (_groupAttributeMap != null) {
			return _groupAttributeMap;
		} else {
			_groupAttributeMap = new HashMap<String, LineRecord>();
			// Base Group Basic Data
			LineRecord rec = new LineRecord("0100");
			rec.add(new LineRecordField(ATT_NAME, 6, 13));
			rec.add(new LineRecordField("SUPERIOR_GROUP", 15, 22));
			rec.add(new LineRecordField("CREATE_DATE", 24, 33));
			rec.add(new LineRecordField("OWNER_ID", 35, 42));
			rec.add(new LineRecordField("UACC", 44, 51));
			rec.addBoolean(new LineRecordField("NOTERMUACC", 53, 56));
			rec.add(new LineRecordField("INSTALL_DATA", 58, 312));
			rec.add(new LineRecordField("GROUP_MODEL", 314, 357));
			rec.addBoolean(new LineRecordField("UNIVERSAL", 359, 362));
			addRecordDef(_groupAttributeMap, rec);

			// Subgroup Name
			rec = new LineRecord("0101");
			rec.addMultiValuedField(new LineRecordField("SUBGROUPNAME", 15, 22));
			addRecordDef(_groupAttributeMap, rec);

			// Members
			rec = new LineRecord("0102");
			rec.addMultiValuedField(new LineRecordField("MEMBERS", 15, 22));
			addRecordDef(_groupAttributeMap, rec);

			// OMVS Segment
			rec = new LineRecord("0120");
			rec.addMultiValuedField(new LineRecordField("OMVS_GID", 15, 24));
			addRecordDef(_groupAttributeMap, rec);
			// OVM Segment
			rec = new LineRecord("0130");
			rec.addMultiValuedField(new LineRecordField("OVM_GID", 15, 24));
			addRecordDef(_groupAttributeMap, rec);

			// TME Segment
			rec = new LineRecord("0141");
			rec.addMultiValuedField(new LineRecordField("TME_ROLE", 15, 260));
			addRecordDef(_groupAttributeMap, rec);

			// CSDATA Segment (Customer Data)
			rec = new LineRecord("0151");
			rec.addMultiValuedField(new LineRecordField("CSDATA_CUSTOM", 15, 1152));
			addRecordDef(_groupAttributeMap, rec);

			// The group map also holds the ACE definitions, so buildPermissionsMap can parse
			// permission lines read through the group schema.
			addPermissionBasedRecordDefs(_groupAttributeMap);
			return _groupAttributeMap;
		}

	}

	/**
	 * Builds a Map that contains the record definitions for the User entity.
	 * The record code is the key. The record definition with its field
	 * positions is the value.
	 * 
	 * @return Map<String,LineRecord> the record definitions for the User
	 *         entity, keyed by record code.
	 */
	private Map<String, LineRecord> getUserAttributeDefinitions() {
		// The definitions are built on the first call and the same map is returned on every later
		// call.
		if (_userAttributeMap != null) {
			return _userAttributeMap;
		} else {
			_userAttributeMap = new HashMap<String, LineRecord>();
			// Base Record Definition
			LineRecord rec = new LineRecord("0200");
			rec.add(new LineRecordField("NAME", 6, 13));
			rec.add(new LineRecordField("CREATE_DATE", 15, 24));
			rec.add(new LineRecordField("OWNER_ID", 26, 33));
			rec.addBoolean(new LineRecordField("ADSP", 35, 38));
			rec.addBoolean(new LineRecordField("SPECIAL", 40, 43));
			rec.addBoolean(new LineRecordField("OPER", 45, 48));
			rec.addBoolean(new LineRecordField("REVOKE", 50, 53));
			rec.addBoolean(new LineRecordField("GRPACC", 55, 58));
			rec.add(new LineRecordField("PWD_INTERVAL", 60, 62));
			rec.add(new LineRecordField("PWD_DATE", 64, 73));
			rec.add(new LineRecordField("PROGRAMMER", 75, 94));
			rec.add(new LineRecordField("DEFGRP_ID", 96, 103));
			rec.add(new LineRecordField("LASTJOB_TIME", 105, 112));
			rec.add(new LineRecordField("LASTJOB_DATE", 114, 123));
			rec.add(new LineRecordField("INSTALL_DATA", 125, 379));
			rec.addBoolean(new LineRecordField("UAUDIT", 381, 384));
			rec.addBoolean(new LineRecordField("AUDITOR", 386, 389));
			rec.addBoolean(new LineRecordField("NOPWD", 391, 394));
			rec.addBoolean(new LineRecordField("OIDCARD", 396, 399));
			rec.add(new LineRecordField("PWD_GEN", 401, 403));
			rec.add(new LineRecordField("REVOKE_CNT", 405, 407));
			rec.add(new LineRecordField("MODEL", 409, 452));
			rec.add(new LineRecordField("SECLEVEL", 454, 456));
			rec.add(new LineRecordField("REVOKE_DATE", 458, 467));
			rec.add(new LineRecordField("RESUME_DATE", 469, 478));
			rec.addBoolean(new LineRecordField("ACCESS_SUN", 480, 483));
			rec.addBoolean(new LineRecordField("ACCESS_MON", 485, 488));
			rec.addBoolean(new LineRecordField("ACCESS_TUE", 490, 493));
			rec.addBoolean(new LineRecordField("ACCESS_WED", 495, 498));
			rec.addBoolean(new LineRecordField("ACCESS_THU", 500, 503));
			rec.addBoolean(new LineRecordField("ACCESS_FRI", 505, 508));
			rec.addBoolean(new LineRecordField("ACCESS_SAT", 510, 513));
			rec.add(new LineRecordField("START_TIME", 515, 522));
			rec.add(new LineRecordField("END_TIME", 524, 531));
			rec.add(new LineRecordField("SEC_LABELS", 533, 540));
			rec.add(new LineRecordField("ATTRIBS", 542, 549));
			rec.addBoolean(new LineRecordField("PWDENV_EXISTS", 551, 554));
			rec.addBoolean(new LineRecordField("PWD_ASIS", 556, 559));
			rec.add(new LineRecordField("PHR_DATE", 561, 570));
			rec.add(new LineRecordField("PHR_GEN", 572, 574));
			rec.add(new LineRecordField("CERT_SEQN", 576, 585));
			rec.addBoolean(new LineRecordField("PPHENV_EXISTS", 587, 590));
			addRecordDef(_userAttributeMap, rec);

			// Additional Attributes 0201
			rec = new LineRecord("0201");
			rec.addMultiValuedField(new LineRecordField("CATEGORIES", 15, 19));
			addRecordDef(_userAttributeMap, rec);

			// Additional Attributes 0202
			rec = new LineRecord("0202");
			rec.addMultiValuedField(new LineRecordField("CLASSES", 15, 22));
			addRecordDef(_userAttributeMap, rec);

			// Addition User Groups
			rec = new LineRecord("0203");
			rec.addMultiValuedField(new LineRecordField("GROUPS", 15, 22));
			addRecordDef(_userAttributeMap, rec);

			// The X.509 CERTIFICATE attribute is defined in record type 0207.
			rec = new LineRecord("0207");
			rec.addMultiValuedField(new LineRecordField("CERTIFICATE", 15, 293));
			addRecordDef(_userAttributeMap, rec);

			// Certificate Mappings. The ASSOCIATED MAPPING attribute is defined
			// in record type 0208.
			rec = new LineRecord("0208");
			rec.addMultiValuedField(new LineRecordField("ASSOCIATED_MAPPING", 15, 293));
			addRecordDef(_userAttributeMap, rec);

			// 0210 contains the DFP behavior for User
			rec = new LineRecord("0210");
			rec.addMultiValuedField(new LineRecordField("DFP_DATA_RECORDS", 15, 49));
			addRecordDef(_userAttributeMap, rec);

			// 0220 TSO Data
			rec = new LineRecord("0220");
			rec.add(new LineRecordField("TSO_ACCOUNT_NAME", 15, 54));
			rec.add(new LineRecordField("TSO_COMMAND", 56, 135));
			rec.add(new LineRecordField("TSO_DEST", 137, 144));
			rec.add(new LineRecordField("TSO_HOLD_CLASS", 146, 146));
			rec.add(new LineRecordField("TSO_JOB_CLASS", 148, 148));
			rec.add(new LineRecordField("TSO_LOGIN_PROC", 150, 157));
			rec.add(new LineRecordField("TSO_LOGIN_SIZE", 159, 168));
			rec.add(new LineRecordField("TSO_MSG_CLASS", 170, 170));
			rec.add(new LineRecordField("TSO_LOGON_MAX", 172, 181));
			rec.add(new LineRecordField("TSO_PERF_GROUP", 183, 192));
			rec.add(new LineRecordField("TSO_SYSOUT_CLASS", 194, 194));
			rec.add(new LineRecordField("TSO_USER_DATA", 196, 203));
			rec.add(new LineRecordField("TSO_UNIT_NAME", 205, 212));
			rec.add(new LineRecordField("TSO_SECLABEL", 214, 221));
			addRecordDef(_userAttributeMap, rec);

			// 0230 CICS Data
			rec = new LineRecord("0230");
			rec.add(new LineRecordField("CICS_OPIDENT", 15, 17));
			rec.add(new LineRecordField("CICS_OPPRTY", 19, 23));
			rec.addBoolean(new LineRecordField("CICS_NOFORCE", 25, 28));
			rec.add(new LineRecordField("CICS_TIMEOUT", 30, 34));
			addRecordDef(_userAttributeMap, rec);

			// 0231 CICS Classes
			rec = new LineRecord("0231");
			rec.addMultiValuedField(new LineRecordField("CICS_OP_CLASSES", 15, 17));
			addRecordDef(_userAttributeMap, rec);

			// 0232 CICS RSL Keys
			rec = new LineRecord("0232");
			rec.addMultiValuedField(new LineRecordField("CICS_RSL_KEY", 15, 19));
			addRecordDef(_userAttributeMap, rec);

			// 0233 CICS TSL Keys
			rec = new LineRecord("0233");
			rec.addMultiValuedField(new LineRecordField("CICS_TSL_KEY", 15, 19));
			addRecordDef(_userAttributeMap, rec);

			// Language Data
			rec = new LineRecord("0240");
			rec.add(new LineRecordField("PRIMARY_LANGUAGE", 15, 17));
			rec.add(new LineRecordField("SECONDARY_LANGUAGE", 19, 21));
			addRecordDef(_userAttributeMap, rec);

			// Workattr Data
			rec = new LineRecord("0260");
			rec.add(new LineRecordField("AREA_NAME", 15, 74));
			rec.add(new LineRecordField("BUILDING", 76, 135));
			rec.add(new LineRecordField("DEPARTMENT", 137, 196));
			rec.add(new LineRecordField("ROOM", 198, 257));
			rec.add(new LineRecordField("ADDRESS1", 259, 318));
			rec.add(new LineRecordField("ADDRESS2", 320, 379));
			rec.add(new LineRecordField("ADDRESS3", 381, 440));
			rec.add(new LineRecordField("ADDRESS4", 442, 501));
			rec.add(new LineRecordField("ACCOUNT_NUMBER", 503, 757));
			addRecordDef(_userAttributeMap, rec);

			// OMVS Info
			rec = new LineRecord("0270");
			rec.add(new LineRecordField("MVS_UID", 15, 24));
			rec.add(new LineRecordField("MVS_HOME_PATH", 26, 1048));
			rec.add(new LineRecordField("MVS_PROGRAM", 1050, 2072));
			rec.add(new LineRecordField("MVS_MAX_CPUTIME", 2074, 2083));
			rec.add(new LineRecordField("MVS_MAX_ASSSIZE", 2085, 2094));
			rec.add(new LineRecordField("MVS_MAX_FILEPROC", 2096, 2105));
			rec.add(new LineRecordField("MVS_MAX_PROC", 2107, 2116));
			rec.add(new LineRecordField("MVS_MAX_THREADS", 2118, 2127));
			rec.add(new LineRecordField("MVS_MAX_MAP_STORAGE", 2129, 2138));
			rec.add(new LineRecordField("MVS_MEM_LIMIT", 2140, 2148));
			rec.add(new LineRecordField("MVS_SHMEM_LIMIT", 2150, 2158));
			addRecordDef(_userAttributeMap, rec);

			// Netview 0280
			rec = new LineRecord("0280");
			rec.add(new LineRecordField("NETVIEW_IC", 15, 269));
			rec.add(new LineRecordField("NETVIEW_CONSOLE_NAME", 271, 278));
			rec.add(new LineRecordField("NETVIEW_CTL", 280, 287));
			rec.addBoolean(new LineRecordField("NETVIEW_MSGRECVR", 289, 292));
			rec.addBoolean(new LineRecordField("NETVIEW_NGMFADMN", 294, 297));
			rec.add(new LineRecordField("NETVIEW_NGMFVSPN", 299, 306));
			addRecordDef(_userAttributeMap, rec);

			// Netview 0281 OPCLASS
			rec = new LineRecord("0281");
			rec.add(new LineRecordField("NETVIEW_OPCLASS", 15, 19));
			addRecordDef(_userAttributeMap, rec);

			// Netview 0282 NETVIEW_DOMAINS
			rec = new LineRecord("0282");
			rec.add(new LineRecordField("NETVIEW_DOMAINS", 15, 19));
			addRecordDef(_userAttributeMap, rec);

			// 0290 DCE Data
			rec = new LineRecord("0290");
			rec.add(new LineRecordField("DCE_UUID", 15, 50));
			rec.add(new LineRecordField("DCE_NAME", 52, 1074));
			rec.add(new LineRecordField("DCE_HOMECELL", 1076, 2098));
			rec.add(new LineRecordField("DCE_HOMEUUID", 2100, 2135));
			rec.addBoolean(new LineRecordField("DCE_AUTOLOGIN", 2137, 2140));
			addRecordDef(_userAttributeMap, rec);

			// 02A0 OVM Data
			rec = new LineRecord("02A0");
			rec.add(new LineRecordField("OVM_UID", 15, 24));
			rec.add(new LineRecordField("OVM_HOME_PATH", 26, 1048));
			rec.add(new LineRecordField("OVM_PROGRAM", 1050, 2072));
			rec.add(new LineRecordField("OVM_FSROOT", 2074, 3096));
			addRecordDef(_userAttributeMap, rec);

			// 02B0 Lotus Notes
			rec = new LineRecord("02B0");
			rec.add(new LineRecordField("LNOTES_SHORTNAME", 15, 78));
			addRecordDef(_userAttributeMap, rec);

			// 02C0 NDS Data
			rec = new LineRecord("02C0");
			rec.add(new LineRecordField("NDS_UNAME", 15, 260));
			addRecordDef(_userAttributeMap, rec);

			// 02D0 Kerberos
			rec = new LineRecord("02D0");
			rec.add(new LineRecordField("KERB_NAME", 15, 254));
			rec.add(new LineRecordField("KERB_MAXLIFE", 256, 265));
			rec.add(new LineRecordField("KERB_KEY_VER", 267, 269));
			rec.addBoolean(new LineRecordField("KERB_ENCRYPT_DES", 271, 274));
			rec.addBoolean(new LineRecordField("KERB_ENCRYPT_DES3", 276, 279));
			rec.addBoolean(new LineRecordField("KERB_ENCRYPT_DESD", 281, 284));
			rec.addBoolean(new LineRecordField("KERB_ENCRYPT_A128", 286, 289));
			rec.addBoolean(new LineRecordField("KERB_ENCRYPT_A256", 291, 294));
			rec.add(new LineRecordField("KERB_KEY_FROM", 351, 358));
			addRecordDef(_userAttributeMap, rec);

			// 02E0 User Proxy Data
			rec = new LineRecord("02E0");
			rec.add(new LineRecordField("LDAP_HOST", 15, 1037));
			rec.add(new LineRecordField("LDAP_BIND_DN", 1039, 2061));
			addRecordDef(_userAttributeMap, rec);

			// 02F0 EIM Data
			rec = new LineRecord("02F0");
			rec.add(new LineRecordField("EIM_LDAPPROFFILE", 15, 260));
			addRecordDef(_userAttributeMap, rec);

			// CSDATA Segment (Customer Data)
			rec = new LineRecord("02G1");
			rec.addMultiValuedField(new LineRecordField("CSDATA_CUSTOM", 15, 1152));
			addRecordDef(_userAttributeMap, rec);

			///////////// PERMISSION ATTRIBUTES Start /////////////
			// Dataset ACE (USER)
			rec = new LineRecord("0404");
			// Marking the record as a permission attribute makes buildObject return null for these
			// lines, so they never become account attributes.
			rec.setPermissionAttribute(true);
			rec.add(new LineRecordField("TARGET", 6, 49));
			rec.add(new LineRecordField("RIGHT", 67, 74));
			rec.add(new LineRecordField("USERID", 58, 65));
			rec.add(new LineRecordField("ACESSCNT", 76, 80));
			addRecordDef(_userAttributeMap, rec);

			// GENERAL ACE RECORD (USER)
			rec = new LineRecord("0505");
			rec.setPermissionAttribute(true);
			rec.add(new LineRecordField("TARGET", 6, 251));
			rec.add(new LineRecordField("CLASSNAME", 253, 260));
			rec.add(new LineRecordField("USERID", 262, 269));
			rec.add(new LineRecordField("RIGHT", 271, 278));
			rec.add(new LineRecordField("ACESSCNT", 280, 284));
			addRecordDef(_userAttributeMap, rec);

			///////////// PERMISSION ATTRIBUTES End /////////////
			addPermissionBasedRecordDefs(_userAttributeMap);
			return _userAttributeMap;
		}
	}

	/**
	 * Adds permission based record definitions to the map. This is extracted
	 * into a separate method so they can be used in both getUserAttributeDefinitions
	 * and getGroupAttributeDefinitions methods. 
	 * 
	 * @param map
	 *            The map to add the definitions to.
	 */
	private void addPermissionBasedRecordDefs(Map<String, LineRecord> map) {
		///////////// PERMISSION ATTRIBUTES Start /////////////
		// Dataset ACE
		LineRecord rec = new LineRecord("0404");
		rec.setPermissionAttribute(true);
		rec.add(new LineRecordField("TARGET", 6, 49));
		rec.add(new LineRecordField("RIGHT", 67, 74));
		rec.add(new LineRecordField("USERID", 58, 65));
		rec.add(new LineRecordField("ACESSCNT", 76, 80));
		addRecordDef(map, rec);

		// GENERAL ACE RECORD
		rec = new LineRecord("0505");
		rec.setPermissionAttribute(true);
		rec.add(new LineRecordField("TARGET", 6, 251));
		rec.add(new LineRecordField("CLASSNAME", 253, 260));
		rec.add(new LineRecordField("USERID", 262, 269));
		rec.add(new LineRecordField("RIGHT", 271, 278));
		rec.add(new LineRecordField("ACESSCNT", 280, 284));
		addRecordDef(map, rec);

		///////////// PERMISSION ATTRIBUTES End /////////////
	}

	/**
	 * Builds a Map that will hold all of the permissions for the Account. The
	 * key used to retrieve the permissions is the USERID field of the
	 * permission record. The permission data is obtained from records of the
	 * following types: 0404 - Dataset ACE 0505 - General ACE.
	 * 
	 * @param stream
	 *            The InputStream that contains all of the ACL Permissions.
	 * @return Map<String,List<Permission>>
	 * @throws ConnectorException
	 */
	@SuppressWarnings("nls")
	private Map<String, List<Permission>> buildPermissionsMap(InputStream stream, Schema schema)
			throws ConnectorException {
		Map<String, List<Permission>> map = new HashMap<String, List<Permission>>();

		Map<String, LineRecord> recordDefs = this.getRecordDefinitions(schema);
		BufferedReader reader = this.createBufferedReader((new BufferedInputStream(stream)));

		try {
			String line = null;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				String code = null;
				// A line shorter than four characters has no record code. It is logged and skipped
				// instead of ending the read.
				if (line == null || line.length() < 4) {
					if (log.isWarnEnabled()) {
						log.warn("Invalid LINE from RACF Feed [" + line + "] found at line [" + lineNumber
								+ "]. Skipped...");
					}

				} else {
					code = line.substring(0, 4);
				}
				if (code == null) {

					if (log.isWarnEnabled()) {
						log.warn(
								"Could not find a code from [" + line + "] at line [" + lineNumber + "]. Skipped...");
					}
					continue;
				}

				// Only the two ACE record codes produce permissions. Every other record code in
				// the file is passed over without a warning.
				if ((code.compareTo("0404") == 0) || (code.compareTo("0505") == 0)) {

					// The definitions come from getRecordDefinitions, so they include any changes
					// made by the attribute customization rule.
					LineRecord rec = recordDefs.get(code);
					Map<String, Object> tokens = parseFieldToMap(rec, line);

					// Code for the Acl Permission (Dataset ACL)
					String target = (String) tokens.get("TARGET");
					String right = (String) tokens.get("RIGHT");
					// A line missing target or right is skipped on its own, and the rest of the
					// file is still read.
					if ((target == null) || (right == null)) {
						if (log.isWarnEnabled()) {
							log.warn("Target [" + target + "] or Right [" + right + "] was null after parsing line ["
									+ line + "].");
						}
						continue;
					}

					// For example, a 0505 line with class FACILITY gives the annotation "Class
					// 'FACILITY' ". Each part ends with a space, and no annotation is set when
					// nothing was found.
					StringBuilder annotation = new StringBuilder();
					String val = (String) tokens.get("ACESSCNT");
					if (val != null) {
						annotation.append("Access Count '").append(val).append("' ");
					}
					if (code.compareTo("0505") == 0) {
						// Add Class information for 0505 records.
						val = (String) tokens.get("CLASSNAME");
						if (val != null) {
							annotation.append("Class '").append(val).append("' ");

						}
					}

					// The right is passed first and the target second.
					Permission perm = new Permission(right, target);
					if (annotation.length() > 0) {
						perm.setAnnotation(annotation.toString());
					}

					// Obtain the Permission Customization Rule and execute
					String permCustomizationRule = this.getStringAttribute(CONFIG_PERM_CUSTOMIZATION_RULE);
					if (permCustomizationRule != null) {
						if (log.isDebugEnabled()) {
							log.debug("Executing Permission Customization Rule: " + permCustomizationRule);
						}
						perm = this.runPermissionCustomizationRule(permCustomizationRule, perm, line);
					}
					List<Permission> newPerms = new ArrayList<Permission>();
					newPerms.add(perm);

					String userid = (String) tokens.get("USERID");

					// Several ACE lines for the same user are combined through mergePermissions.
					// The first line for a user is stored as a one-element list.
					List<Permission> existingPerms = map.get(userid);
					if (existingPerms != null) {
						// Merge with the permissions already collected for
						// this user.
						newPerms = this.mergePermissions(existingPerms, newPerms);
					}
					// HashMap accepts a null key, so permission lines with no parsed USERID are
					// all collected together under null.
					map.put(userid, newPerms);
				}
			}

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Problem reading permissions. " + e.getMessage(), e);
			}
			// A read error ends the whole build. No partial permission map is returned.
			throw new ConnectorException(e);
		} finally {
			// This method closes both the reader and the caller's stream, so the caller must not
			// use the stream afterwards. An error while closing is only logged.
			try {
				if (reader != null) {
					reader.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("Problem closing stream after reading in permission records." + e.getMessage(), e);
				}
			}
		}

		// toXml renders the whole permission map, which is only done when debug logging is
		// enabled.
		if (log.isDebugEnabled()) {
			log.debug("PermissionsMap:" + this.toXml(map));
		}
		return map;
	}

	/**
	 * Runs the rule contained in the application config option specified by
	 * CONFIG_PERM_CUSTOMIZATION_RULE. The rule should take the following inputs:
	 * <ul>
	 * <li>permission: A copy of the Permission Object built from the permission
	 * record.</li>
	 * <li>line: The entire line that was in the records file. Useful for identifying
	 * attributes that may have been omitted in the default definitions file.</li>
	 * </ul>
	 * 
	 * @param permMapCustomizationRule
	 *            - name of the rule
	 * @param permission
	 *            - The Permission record
	 * @param line
	 *            - The line from the data file
	 * @return Permission the permission returned by the rule, or the original
	 *         permission if the rule did not return one or failed.
	 */
	private Permission runPermissionCustomizationRule(String permMapCustomizationRule,
			Permission permission, String line) { 
		try {
			@SuppressWarnings("unchecked")
			// Argument map for calling the customization rule
			Map<String, Object> ruleContext = new HashMap<String, Object>();

			// The rule receives a clone, so a rule that changes its input and then fails or
			// returns something else leaves the original permission unchanged.
			ruleContext.put("permission", (Permission) permission.clone());
			ruleContext.put("line", line);

			Object result = this.runRule(permMapCustomizationRule, ruleContext);
			// A null or non-Permission result keeps the original permission, so a rule cannot drop
			// a permission by returning nothing.
			if ((result != null) && (result instanceof Permission)) {
				permission = (Permission) result;

			} else {
				log.error("Permission Map Customization Rule didn't return a map, using the original.");

			}

		} catch (GeneralException ge) {
			if (log.isErrorEnabled()) {
				log.error("Error running rule. " + ge.getMessage(), ge);
			}
		}
		return permission;

	}

	/**
	 * Creates an implementation of the abstract class AbstractRecordIterator to
	 * handle the actual parsing of the RACF file. Records will be returned
	 * by the iterator individually.
	 * 
	 * @param stream
	 *            the InputStream for the file
	 * @param schema
	 *            the schema
	 * @param options
	 *            the map of options.
	 * @return CloseableIterator of ResourceObjects
	 * @throws ConnectorException
	 */
	@Override
	protected CloseableIterator<ResourceObject> getIterator(InputStream stream, Schema schema,
			Map<String, Object> options) throws ConnectorException { 
		// The permission file is opened and read in full by buildPermissionMap before the iterator
		// exists, separately from the stream passed in here. Every permission for every user is
		// held in memory while records are iterated.
		return new RACFFileIterator(stream, schema, buildPermissionMap(schema), options);
	}

	/**
	 * Returns true if the val param is "yes"
	 * @param val - Value to try and convert to a bool.
	 * @return boolean True when the val param is yes, false otherwise.
	 */
	@Override
	protected boolean coerceToBoolean(String val) {
		boolean coercedValue = false;
		// Surrounding blanks and case are ignored, so " YES " is true. Any other value, including
		// null and empty, is false.
		if (val != null && (val.trim().compareToIgnoreCase("yes") == 0)) {
			coercedValue = true;
		}
		return coercedValue;
	}


	/**
	 * Builds the permission map by reading the file configured for the schema.
	 * @param schema The schema object
	 * @return the permissions keyed by user id
	 * @throws ConnectorException
	 */
	private Map<String, List<Permission>> buildPermissionMap( Schema schema)
			throws ConnectorException {
		Map<String, List<Permission>> permMap = null;
		try {
			String currentDirectory = getFileDestination(schema);
			String fileName = this.getFileName(schema);

			InputStream stream = this.getFileStream(fileName, currentDirectory);
			if (stream != null) {
				permMap = this.buildPermissionsMap(stream, schema);
			} else {
				// A missing stream becomes an error rather than an empty permission map.
				throw new ConnectorException("Unable to open filestream  for file: " + fileName);
			}
		} catch (Exception ce) {
			throw new ConnectorException(ce);
		}
		
		return permMap;
	}

	/**
	 * Enhance the map of RecordDefinitions by running the attribute
	 * customizations rule if it is present.
	 * @param schema - Schema.
	 * @return - Map<String,LineRecord> Final Map with customizations applied.
	 */
	@Override
	protected Map<String, LineRecord> getRecordDefinitions(Schema schema) { 
		Map<String, LineRecord> defaultRecordDefs = null;

		// A schema that is neither account nor group passes null defaults to the customization
		// rule.
		if (this.isAccount(schema)) {
			defaultRecordDefs = this.getUserAttributeDefinitions();

		} else if (this.isGroup(schema)) {
			defaultRecordDefs = this.getGroupAttributeDefinitions();
		}

		// The customization rule runs on every call. Only the default definitions built before it
		// are cached.
		return this.runAttrCustomizationRule(schema, defaultRecordDefs);
	}

	
	/**
	 * AbstractRecordIterator sub class that builds RACF records, groups lines
	 * by the identity attribute and attaches the permissions collected for
	 * each record.
	 */
	protected class RACFFileIterator extends AbstractRecordIterator {
		Map<String, List<Permission>> _permissionsMap;

		String _identityAttribute;

		/**
		 * Constructor
		 * 
		 * @param is
		 *            InputStream
		 * @param schema
		 *            Schema
		 * @param perms
		 *            permissions keyed by user id
		 * @param options
		 *            Map of options
		 * @throws ConnectorException
		 */

		public RACFFileIterator(InputStream is, Schema schema, Map<String, List<Permission>> perms,
				Map<String, Object> options)
				throws ConnectorException{
			super(is, schema, options);
			_permissionsMap = perms;
			_identityAttribute = schema.getIdentityAttribute();
		}

		/**
		 * Overrides the getNextCompleteRecord method of the AbstractRecordIterator class
		 * This is so we can add the permissions to the Map as we have a better class 
		 * reference (_permissionsMap) here.
		 */
		
		@Override
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException { 
			Map<String, Object> map = super.getNextCompleteRecord();
			if (map != null) {
				// Records without an identity value are returned without permissions.
				String key = (String) map.get(_identityAttribute);
				if (key != null) {
					// This lookup uses the exact identity value as the HashMap key, while
					// sameRecord groups lines ignoring case. An id that differs only in case from
					// the USERID in a permission record gets no permissions here.
					List<Permission> permList = _permissionsMap.get(key);					
					// directPermissions is only set when at least one permission exists, so
					// records without permissions carry no such key rather than an empty list.
					if (Util.size(permList) > 0) {
						map.put("directPermissions", permList);
					}
				}
			}
			return map;
		}

		/**
		 * Returns true if the newMap contains the same identity as the currently
		 * tracked record.
		 * @return boolean - true when the same records are compared.
		 */
		@Override
		protected boolean sameRecord(Map<String, Object> newMap) { 
			boolean sameRecord = false;
			// Identity Attribute will always be String in RACF
			if ((newMap != null) && (_lastRecord != null)) {
				String id1 = (String) _lastRecord.get(_identityAttribute);
				String id2 = (String) newMap.get(_identityAttribute);
				if (log.isDebugEnabled()) {
					log.debug("id1 [" + id1 + "] id2 [" + id2 + "]");
				}
				// A previous record without an id is never treated as the same record.
				if ((id1 != null) && (id1.compareToIgnoreCase(id2) == 0)) {
					sameRecord = true;
				}
			}

			return sameRecord;
		}

		/**
		 * Returns whether the record should be filtered out.
		 */

		@Override
		protected boolean filter(Map<String, Object> map) throws GeneralException {
			return shouldFilter(map);
		}

		/**
		 * Builds a Map that contains the attributes defined for the line
		 * that we are currently processing. Lines with an unknown code or a
		 * permission record code return null.
		 */
		@Override
		protected Map<String, Object> buildObject(String line) throws ConnectorException {
			Map<String, Object> objMap = null;
			// The line must have at least four characters here. Unlike buildPermissionsMap, a
			// shorter line throws StringIndexOutOfBoundsException instead of being skipped.
			String code = line.substring(0, 4);
			LineRecord attrDef = _tsAttributes.get(code);
			if (attrDef != null) {

				// Permission records are never turned into object attributes. Their lines return
				// null here and are only used through the permission map.
				if (!attrDef.isPermissionAttribute()) {
					objMap = new HashMap<String, Object>();

					// When building our "initial" map always grab the Id of the
					// record
					String seqId = RACFConnector.this.parseValue(new LineRecordField("NAME", 6, 13), line);
					if (seqId != null) {
						// The id is trimmed so that padded values from different record lines
						// compare equal in sameRecord.
						seqId = seqId.trim();
					}
					// A line whose id cannot be parsed fails the iteration with a
					// ConnectorException instead of being skipped.
					if (seqId == null) {
						throw new ConnectorException(
								"Invalid line found could not parse record id from line [" + line + "]");
					}
					objMap.put("NAME", seqId);

					parseFields(attrDef, objMap, line);
				}
			} else {
				if (log.isInfoEnabled()) {
					// Unknown codes are only collected when info logging is enabled, and each code
					// is listed once.
					if (!_codesNotFound.contains(code)) {
						_codesNotFound.add(code);
					}
				}
			}
			return objMap;
		}
	}
}
