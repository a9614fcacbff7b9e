/*
 * Adapts the generic LDAP connector to a Domino directory by supplying Domino-specific schemas,
 * default settings and search bases. getDefaultSchemas builds an account schema and a group
 * schema, both identified by "dn". getDefaultAttributes edits the parent's list of default
 * settings in place. buildObject lets the parent build each object and then, for groups only,
 * replaces the numeric GroupType code with a text label. getBaseDN and getGroupMembershipSearchDn
 * read configured DNs and turn the literal "RootDSE" into null before handing them back to the
 * parent.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * LDAP based connector for IBM Lotus Domino.
 */
public class DominoLDAPConnector extends LDAPConnector {

	private static Log _log = LogFactory
			.getLog(DominoLDAPConnector.class);
	/**
	 * Native type names passed with "account" and "group" to the Schema constructors in
	 * getDefaultSchemas.
	 */
	public static final String NATIVE_DOMINO_ACCOUNT = "dominoPerson";
	public static final String NATIVE_DOMINO_GROUP = "dominoGroup";
	/**
	 * Same name as the literal "GroupType" in the group schema, so the value mapGroupType rewrites
	 * is the one that schema defines.
	 */
	public static final String ATTR_GROUP_TYPE = "GroupType";
	public static final String CONNECTOR_TYPE = "IBM Lotus Domino";

	public DominoLDAPConnector(Application application) {
		super(application);
	}

	/**
	 *
	 * This method returns the connector type to BranoBex IdentityIQ
	 * 
	 */
	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * This method is used when the
	 * schema is refreshed. It contains a list of all possible attributes that
	 * exist for all dominoObjects.
	 * 
	 */
	@Override
	public List<Schema> getDefaultSchemas() {

		// The account schema is added first and the group schema second, so callers see them in
		// that order.
		List<Schema> schemas = new ArrayList<Schema>();
		// Create default dominoObject account schema
		Schema account = new Schema("account", NATIVE_DOMINO_ACCOUNT);
		account.setDisplayAttribute("displayName");
		// Both schemas use "dn" as identity, and each also adds a "dn" definition so the identity
		// attribute is part of its attribute list.
		account.setIdentityAttribute("dn");

		// Account attribute definitions
		account.addAttributeDefinition("creatorsName", "string",
				"Name of the admin that created the account");
		account.addAttributeDefinition("C", "string", "Country");
		account.addAttributeDefinition("businessCategory", "string",
				"business category");

		account.addMultiValuedAttributeDefinition("carLicense", "string",
				"vehicle license or registration plate");
		// This single cn definition object is added to both the account and the group schema, so
		// any later change to it shows up in both.
		AttributeDefinition cn = new AttributeDefinition("cn", "string",
				"common name(s) for which the entity is known by");
		cn.setMultiValued(true);
		account.addAttributeDefinition(cn);
		account.addAttributeDefinition("dn", "string",
				"distinguished name for which the entity is known by");
		account.addAttributeDefinition("departmentNumber", "string",
				"identifies a department within an organization");
		account.addAttributeDefinition("Comment", "string",
				"descriptive information");
		account.addAttributeDefinition("destinationIndicator", "string",
				"destination indicator");
		account.addAttributeDefinition("displayName", "string",
				"preferred name to be used when displaying entries");
		account.addAttributeDefinition("employeeNumber", "string",
				"numerically identifies an employee within an organization");
		account.addAttributeDefinition("employeeType", "string",
				"type of employment for a person");
		account.addMultiValuedAttributeDefinition("facsimileTelephoneNumber",
				"string", "Facsimile (Fax) Telephone Number");
		account.addAttributeDefinition("FirstName", "string",
				"first name(s) for which the entity is known by");

		// Account attribute definitions
		AttributeDefinition ad = new AttributeDefinition("groups", "string",
				"List of groups a user is a member");
		ad.setMultiValued(true);
		account.addAttributeDefinition(ad);

		account.addAttributeDefinition("homeFax", "string", "home fax number");
		account.addAttributeDefinition("homePhone", "string",
				"home telephone number");
		account.addAttributeDefinition("homePostalAddress", "string",
				"home postal address");
		account.addAttributeDefinition("initials", "string",
				"initials of some or all of names, but not the surname(s).");
		account.addAttributeDefinition("internationaliSDNNumber", "string",
				"international ISDN number");
		account.addAttributeDefinition("l", "string", "city");
		account.addAttributeDefinition("InternetAddress", "string",
				"RFC822 Mailbox");
		account.addAttributeDefinition("middleName", "string", "Middle name");
		account.addAttributeDefinition("manager", "string", "DN of manager");
		account.addAttributeDefinition("mobile", "string",
				"mobile telephone number");
		account.addAttributeDefinition("O", "string",
				"organization this object belongs to");
		account.addAttributeDefinition("OU", "string",
				"organizational unit this object belongs to");
		account.addAttributeDefinition("pager", "string",
				"pager telephone number");
		account.addAttributeDefinition("physicalDeliveryOfficeName", "string",
				"Physical Delivery Office Name");
		account.addAttributeDefinition("postOfficeBox", "string",
				"Post Office Box");
		account.addAttributeDefinition("postalAddress", "string",
				"postal address");
		account.addAttributeDefinition("postalCode", "string", "postal code");
		account.addAttributeDefinition("preferredDeliveryMethod", "string",
				"preferred delivery method");
		account.addAttributeDefinition("preferredLanguage", "string",
				"preferred written or spoken language for a person");
		account.addAttributeDefinition("registeredAddress", "string",
				"registered postal address");
		account.addAttributeDefinition("roomNumber", "string", "room number");
		account.addAttributeDefinition("Assistant", "string",
				"DN of secretary");
		account.addAttributeDefinition("seeAlso", "string",
				"DN of related object");
		account.addAttributeDefinition("sn", "string",
				"last (family) name(s) for which the entity is known by");
		account.addAttributeDefinition("st", "string",
				"state or province which this object resides in");
		account.addAttributeDefinition("street", "string",
				"street address of this object");
		account.addAttributeDefinition("telephoneNumber", "string",
				"Telephone Number");
		account.addAttributeDefinition("teletexTerminalIdentifier", "string",
				"Teletex Terminal Identifier");
		account.addAttributeDefinition("telexNumber", "string", "Telex Number");
		account.addAttributeDefinition("Title", "string",
				"title associated with the entity");
		account.addAttributeDefinition("uid", "string", "user identifier");
		ad = new AttributeDefinition("objectClass", "string",
				"object classes of the entity");
		ad.setMultiValued(true);
		account.addAttributeDefinition(ad);
		schemas.add(account);

		// Create default dominoGroup schema
		Schema group = new Schema("group", NATIVE_DOMINO_GROUP);
		// Capital "DisplayName" here, unlike the account's "displayName", so each display
		// attribute matches a definition in its own schema.
		group.setDisplayAttribute("DisplayName");
		group.setIdentityAttribute("dn");
		// Adds the same cn instance created for the account schema rather than a copy.
		group.addAttributeDefinition(cn);

		ad = new AttributeDefinition("member", "string",
				"unique member of a group");
		ad.setMultiValued(true);
		group.addAttributeDefinition(ad);
		group.addAttributeDefinition("dn", "string", "Directory Path");
		group.addAttributeDefinition("O", "string",
				"organization this object belongs to");
		group.addAttributeDefinition("OU", "string",
				"organizational unit this object belongs to");
		group.addAttributeDefinition("ListOwner", "string", "owner (of the object)");
		group.addAttributeDefinition("Comment", "string",
				"descriptive information");
		group.addAttributeDefinition("DisplayName", "string", "Display Name of the object");
		group.addAttributeDefinition("GroupType", "string", "Type of the object");
		group.addAttributeDefinition("LocalAdmin", "string", "Administrator of the object");
		group.addAttributeDefinition("DocumentAccess", "string", "Accessof the object");
		schemas.add(group);
		
		return schemas;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {

		// The parent's list is changed in place and returned as is; a null list skips the loop and
		// null is returned.
		List<AttributeDefinition> defaultAttrs = super
				.getDefaultAttributes();

		if (defaultAttrs != null) {
			for (AttributeDefinition def : defaultAttrs) {

				// Definitions whose internal-or-name is null are left unchanged.
				String name = def.getInternalOrName();
				if (name != null) {
					// compareTo returning 0 means an exact, case-sensitive match, so "User" would
					// not get the Administrator default.
					if ("user".compareTo(name) == 0) {
						def.setDefaultValue("Administrator");
					}
					
					if ("searchDN".compareTo(name) == 0) {
						// Replaces whatever search DN default the parent gave with an empty
						// string.
						def.setDefaultValue("");
					}

				}
			}
		}

		return defaultAttrs;
	}

	/**
	 * Builds the resource object; for groups the GroupType value is mapped
	 * to a readable text value.
	 * 
	 */
	@Override
	protected ResourceObject buildObject(LdapContext context,
			Attributes attrs, Schema schema, String identity)
			throws ConnectorException {
		// The parent builds the object first, so the mapping below works on the raw value it
		// stored.
		ResourceObject resObj = super.buildObject(context, attrs, schema,
				identity);
		// Only group objects are mapped; account objects are returned exactly as the parent built
		// them.
		if (isGroup(schema)) {
			mapGroupType(resObj);
		}
		return resObj;
	}

	/**
	 * Map the dominoGroup type to a readable value.
	 * 
	 */
	private void mapGroupType(ResourceObject obj) {
		String type = obj.getStringAttribute(ATTR_GROUP_TYPE);
		// Mapping runs only when Util.getString gives a non-null result for the raw value;
		// otherwise GroupType is left untouched.
		if (Util.getString(type) != null) {
			String mappedType = "Unknown/Other";
			// Example: a raw value of "2" becomes "Access Control List only", while "7" matches no
			// case and keeps "Unknown/Other".
			int intType = Util.atoi(type);
			switch (intType) {
			case 0:
				mappedType = "Multi-purpose";
				break;
			case 1:
				mappedType = "Mail only";
				break;
			case 2:
				mappedType = "Access Control List only";
				break;
			case 3:
				mappedType = "Deny List only";
				break;
			case 4:
				mappedType = "Servers only";
				break;
			}
			// Overwrites the stored code, so after buildObject a group's GroupType holds the label
			// and no longer holds the number.
			obj.put(ATTR_GROUP_TYPE, mappedType);
		}
	}

	/**
	 * Returns true if the base DN is RootDSE (case-insensitive).
	 */
	private boolean isRootDSE(String baseDN) {
		boolean rootDSE = false;
		// Example: "RootDSE", "rootdse" and "ROOTDSE" all match, while null or any other string
		// gives false.
		if ((baseDN != null) && ("rootdse".compareToIgnoreCase(baseDN) == 0)) {
			rootDSE = true;
		}
		return rootDSE;
	}
	
	/**
	 * Get the search DN to find memberships.
	 */
	@Override
	protected String[] getGroupMembershipSearchDn() throws ConnectorException {
		getAttributes();
		// The membership search base comes from its own "groupMemberSearchDN" setting, separate
		// from the per-schema searchDN used by getBaseDN.
		String baseDN = getStringAttribute("groupMemberSearchDN");
		// Special handling for RootDSE
		if(isRootDSE(baseDN)) {
			baseDN = null;
		}
		// Always exactly one element, which is null when the setting was RootDSE or the lookup
		// gave null.
		String[] result = new String[] { baseDN };
		return result;
	}

	/**
	 * Get the base DN from the schema type to use for the searching for.
	 * A RootDSE base DN is returned as null.
	 */
	@Override
	protected String getBaseDN(Schema schema) throws ConnectorException {

		String baseDN = null;
		if (isAccount(schema)) {
			// Accounts and other schema types read the same "searchDN" key and differ only in the
			// boolean passed to getSchemaConfig.
			baseDN = (String) getSchemaConfig(schema, "searchDN", true);
		} else {
			baseDN = (String) getSchemaConfig(schema, "searchDN", false);
		}
		
		// Special handling for RootDSE
		if(isRootDSE(baseDN)) {
			// A RootDSE setting is returned to the caller as null, in the same way as
			// getGroupMembershipSearchDn.
			baseDN = null;
		}
		return baseDN;
	}
	
}
