/*
 * Reads people and accounts from an ITIM directory over LDAP, building on the Tivoli Directory
 * Server connector. It adds ITIM fields to the parent's account schemas and narrows the user
 * search filter to people placed under the configured search DN. In buildObject it turns role and
 * org-unit DNs into names over a separate connection and marks objects disabled from their status
 * value. createAccountApplications searches erServiceItem entries and derives one application per
 * valid service, with its own search DN, filter and schema taken from the server's LDAP schema.
 * That schema is loaded once and cached, and each Service holds the open context, so every Service
 * query must run before createAccountApplications closes it.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Resolver;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.ldap.LDAPUtil;
import branobex.tools.ldap.ObjectClass;
import branobex.tools.ldap.Schema;

/**
 * A Connector for reading/aggregating accounts from ITIM.  This extends
 * the Tivoli Directory Server connector so that it can handle the different
 * object structure of ITIM user and account objects.
 *
 */
public class ITIMLDAPConnector extends TivoliDSConnector {
    
    // Externally accessible constants.

    public static final String CONNECTOR_TYPE = "IBM Tivoli Identity Manager";
    
    // Internal ITIM attribute names.
    public static final String ATTR_ITIM_GLOBAL_ID = "erglobalid";
    /**
     * Attribute name of the multi-valued list of role DNs read from the entry; ATTR_ROLES is the
     * derived attribute that holds the resolved role names.
     */
    public static final String ATTR_ITIM_ROLES = "erroles";
    public static final String ATTR_ROLES = "ITIM roles";
    /**
     * Attribute holding the DN of the person's parent org unit; ATTR_ORG_UNIT receives that unit's
     * ou name.
     */
    public static final String ATTR_ITIM_ORG_UNIT = "erparent";
    public static final String ATTR_ORG_UNIT = "ITIM org unit";
    /**
     * Person status is read with a default of -1, so an entry without it is treated as active.
     */
    public static final String ATTR_ITIM_PERSON_STATUS = "erpersonstatus";
    public static final String ATTR_ITIM_ACCOUNT_STATUS = "erAccountStatus";
    public static final String ATTR_INACTIVE = "inactive";

    // ITIM person statuses
    public static final int STATUS_ACTIVE = 0;
    /**
     * Only the value 1 counts as inactive; any other number, including the -1 default for a
     * missing status, leaves the object enabled.
     */
    public static final int STATUS_INACTIVE = 1;
    
    private static final Log log = LogFactory.getLog(ITIMLDAPConnector.class);
        
    /**
     * Lazily loaded LDAP schema, shared by every Service of this connector instance; see
     * getSchema.
     */
    private Schema schema;

    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor(s)
    //
    ////////////////////////////////////////////////////////////////////////

    public ITIMLDAPConnector(Application application) {
        super(application);
    }

    
    ////////////////////////////////////////////////////////////////////////
    //
    // Connector API
    //
    ////////////////////////////////////////////////////////////////////////
    
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    public List<branobex.object.Schema> getDefaultSchemas() {
        // The parent's schema list is changed in place and returned, so callers get the parent's
        // definitions plus the ITIM ones.
        List<branobex.object.Schema> schemas = super.getDefaultSchemas();
        
        AttributeDefinition att = null;

        // Each definition is built once and the same instance is added to every account schema in
        // the list.
        att =
            new AttributeDefinition(ATTR_ITIM_GLOBAL_ID, "string", "ITIM global identifier");
        AttributeDefinition itimRoles =
            new AttributeDefinition(ATTR_ITIM_ROLES, "string", "ITIM roles DNs");
        // Only the raw role DN attribute is flagged multi-valued here.
        itimRoles.setMultiValued(true);
        AttributeDefinition roles =
            new AttributeDefinition(ATTR_ROLES, "string", "ITIM roles names");
        AttributeDefinition orgUnit =
            new AttributeDefinition(ATTR_ITIM_ORG_UNIT, "string",
                                    "ITIM organizational unit DN");
        AttributeDefinition orgUnitName =
            new AttributeDefinition(ATTR_ORG_UNIT, "string",
                                    "ITIM organizational unit name");
        
        // This is the status attribute on the person object.
        AttributeDefinition status =
            new AttributeDefinition(ATTR_ITIM_PERSON_STATUS, "int", "ITIM raw person status");
        AttributeDefinition inactive =
            new AttributeDefinition(ATTR_INACTIVE, "boolean", "ITIM person inactive (based on status)");

        // Only schemas whose object type is "account" are extended; every other type passes
        // through unchanged.
        for (branobex.object.Schema schema : schemas) {
            String objectType = schema.getObjectType();
            if ("account".equals(objectType)) {
                schema.addAttributeDefinition(att);
                schema.addAttributeDefinition(itimRoles);
                schema.addAttributeDefinition(roles);
                schema.addAttributeDefinition(orgUnit);
                schema.addAttributeDefinition(orgUnitName);
                schema.addAttributeDefinition(status);
                schema.addAttributeDefinition(inactive);
            }
            else if ("group".equals(objectType)) {
                // Groups get no extra attributes.
            }
        }

        return schemas;
    }

    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config =
            super.getDefaultAttributes();

        // Only the searchDN entry gets a new default; every other inherited attribute keeps its
        // parent default.
        for (AttributeDefinition att : config) {
             if ("searchDN".equals(att.getName())) {
                 att.setDefaultValue("erglobalid=00000000000000000000,ou=example,dc=com");
             }
        }
        
        return config;
    }
    
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = super.getSupportedFeatures();
        
        // Adds ENABLE to the parent's feature list, which buildObject supports by setting the
        // disabled flag from the ITIM status.
        features.add(Application.Feature.ENABLE);
        
        return features;
    }

    @Override
    protected String buildDefaultFilterString(String nativeType)
        throws ConnectorException, GeneralException {

        // Non-user types keep the parent's filter; only user types are replaced below.
        String searchString = super.buildDefaultFilterString(nativeType);

        // Example: with searchDN "ou=org,dc=ex" and a user type X the filter becomes
        // (&(|(erparent=*ou=orgChart,ou=org,dc=ex)(erparent=ou=org,dc=ex))(objectClass=X)),
        // matching people directly in the search DN or anywhere whose parent DN ends in the org
        // chart below it.
        if (isUserType(nativeType)) {
        String searchDN = getRequiredStringAttribute("searchDN");

        // ITIM is not hierachical so we need to check to see if the
        // parent organizational unit is either below
        // 'ou=orgChart,<searchDN>' or is the search DN itself.
            searchString = "(&(|(erparent=*ou=orgChart," + searchDN + ")" +
                       "(erparent=" + searchDN + "))" +
                       "(objectClass="+nativeType+"))";        
        }
        return searchString;
    }

    /**
     * Add the given set of LDAP attributes to a ResourceObject.
     */
    protected ResourceObject buildObject(LdapContext ctx, Attributes attrs, branobex.object.Schema schema, String identity)
        throws ConnectorException {
        
        // A second context is opened for the role and org-unit lookups, separate from the ctx
        // passed in, and closed in the finally block even when a lookup fails.
        DirContext context = null;
        ResourceObject obj = null;

        try {
            // The parent builds the object from the raw LDAP attributes; everything below only
            // adds derived attributes to it.
            obj = super.buildObject(ctx, attrs, schema, identity);
            context = connect();
            if (isAccount(schema)) {
            	// The choice rests on the schema's base DN: person schemas get roles, org unit,
            	// the inactive flag and the disabled flag, while account schemas get only the
            	// disabled flag.
            	boolean isPersonSchema = isPersonSchema(schema);
            	if (isPersonSchema) {
            		// Translate role DNs to roles names
            		List<String> roleDNs = (List)obj.getAttributes().getList(ATTR_ITIM_ROLES);
            		// When the entry has no role DNs, ATTR_ROLES is not set at all rather than set
            		// to an empty list.
            		if (null != roleDNs) {
            			List<String> roleNames = new ArrayList<String>();
            			// The list is stored before it is filled, so the object ends up holding
            			// every name that resolved; DNs whose entry no longer exists give null and
            			// are skipped.
            			obj.put(ATTR_ROLES, roleNames);
            			for (String roleDN : roleDNs) {
            				String roleName = getRoleName(context, roleDN);
            				if (null != roleName)
            					roleNames.add(roleName);
            			}
            		}
            	
            		// Translate org unit DN to name
            		String orgUnitDN = obj.getStringAttribute(ATTR_ITIM_ORG_UNIT);
            		// The org-unit name may be stored as null when getOrgUnitName finds no entry
            		// for the DN.
            		if (null != orgUnitDN) {
            			String orgName = getOrgUnitName(context, orgUnitDN);
            			obj.put(ATTR_ORG_UNIT, orgName);
            		}

					// Person status - active/inactive
					int personStatus = obj.getAttributes().getInt(
							ATTR_ITIM_PERSON_STATUS, -1);
					// Example: status 1 gives inactive true and sets the disabled flag; status 0,
					// or a missing status read as -1, gives false and leaves the disabled flag
					// unset rather than false.
					boolean inactive = (STATUS_INACTIVE == personStatus);
					obj.put(ATTR_INACTIVE, inactive);
					if (inactive) {
						obj.put("IIQDisabled", new Boolean(true));
					}
            	}
            	else {
                					// Account status - active/inactive
                					int accountStatus = obj.getAttributes().getInt(
                							ATTR_ITIM_ACCOUNT_STATUS, -1);
                					// The account path reads erAccountStatus instead of the person
                					// status, and unlike the person path it does not store
                					// ATTR_INACTIVE.
                					boolean inactive = (STATUS_INACTIVE == accountStatus);

                					if (inactive) {
                						obj.put("IIQDisabled", new Boolean(true));
                					}
            	}
            }
            
        } catch(GeneralException ge) {
            // Lookup failures other than a missing entry reach the caller as a ConnectorException.
            throw new ConnectorException(ge);
        } finally {
	        if (null != context)
	            closeContext(context);
        }
        
        return obj;
    }
    
    /**
     * Determine if this is a person schema, or an account schema.
     * Only person accounts get updated with roles/org unit info.
     * 
     * @param schema
     * @return true if person schema
     * @throws ConnectorException
     */
    private boolean isPersonSchema(branobex.object.Schema schema) throws ConnectorException {
    	// The base DN is lowercased, so "ou=Accounts,o=corp" starts with "ou=accounts," and counts
    	// as an account schema; any other base DN is treated as a person schema.
    	String baseDN = getBaseDN(schema);
    	return !(baseDN.toLowerCase().startsWith("ou=accounts,"));    	
    }
    
    /**
     * Get the role name for a role dn.
     */
    private String getRoleName(DirContext ctx,
            String roleDN) throws GeneralException {
    	
    	String roleName = null;
    	
    	try {
    		// Reads the errolename attribute of the role entry named by the DN.
    		roleName = LDAPUtil.getAttributeValue(ctx, roleDN, "errolename");
    	}
    	catch (GeneralException e) {
    		// ignore no such object exception here...
    		Throwable t = e.getCause();
    		// Walks the whole cause chain, since the NameNotFoundException may be wrapped more
    		// than once inside the GeneralException.
    		while ((null != t) &&
    				!(t instanceof NameNotFoundException)) {
    			t = t.getCause();
    		}
    		if ((null != t) &&
    				(t instanceof NameNotFoundException)) {
    			// A role entry that no longer exists yields null, which buildObject skips; any
    			// other failure is rethrown.
    			roleName = null;
    		}
    		else {
    			throw e;
    		}
    	}
    	
    	return roleName;
    }
    
    /**
     * Get the organizationalUnit name for a organizationalUnit dn.
     */
    private String getOrgUnitName(DirContext ctx,
            String orgUnitDN) throws GeneralException {
    	
    	String orgName = null;
    	
    	try {
    		// Uses the entry's ou value as the display name of the org unit.
    		orgName = LDAPUtil.getAttributeValue(ctx, orgUnitDN, "ou");
    	}
    	catch (GeneralException e) {
    		// ignore no such object exception here...
    		Throwable t = e.getCause();
    		// Same cause-chain walk as getRoleName: a missing org-unit entry gives null, and every
    		// other error propagates.
    		while ((null != t) &&
    				!(t instanceof NameNotFoundException)) {
    			t = t.getCause();
    		}
    		if ((null != t) &&
    				(t instanceof NameNotFoundException)) {
    			orgName = null;
    		}
    		else {
    			throw e;
    		}
    	}
    	
    	return orgName;
    }

    /**
     * Construct application objects to be used to aggregate and manage
     * services in ITIM.
     */
    public List<Application> createAccountApplications(Resolver resolver,
                                                       String appNamePrefix,
                                                       String appNameSuffix)
        throws GeneralException, ConnectorException {

        List<Application> apps = new ArrayList<Application>();
        // Each service application is derived from this connector's own application, so it starts
        // with a copy of its settings and schemas.
        Application itimApp = super.getApplication();
        DirContext ctx = null;

        try {
            // The context must stay open for the whole loop, because each Service keeps it for its
            // account-class and schema lookups.
            ctx = connect();
            List<Service> services = getServices(ctx);
            for (Service service : services) {
                // Derive the new app from this one and rename it to
                // represent the service.
                Application newApp = (Application) itimApp.derive(resolver);
                // Clear the persistent identity that we just cloned.
                newApp.clearPersistentIdentity();
                // The new application is added before it is configured; later failures abort the
                // whole call, and the list is never returned.
                apps.add(newApp);
                
                String name = service.getName();
                if (null != appNamePrefix) {
                    // A space is inserted only when the prefix lacks one; for example prefix "HR",
                    // service "Mail" and suffix " (ITIM)" give "HR Mail (ITIM)".
                    String space = (appNamePrefix.endsWith(" ")) ? "" : " ";
                    name = appNamePrefix + space + name;
                }
                if (null != appNameSuffix) {
                    String space = (appNameSuffix.startsWith(" ")) ? "" : " ";
                    name = name + space + appNameSuffix;
                }

                newApp.setName(name);
                newApp.setType(CONNECTOR_TYPE);
                newApp.setConnector(ITIMLDAPConnector.class.getName());

                // Accounts are searched under ou=accounts below the search DN.
                String dn = getRequiredStringAttribute("searchDN");
                // Example: a searchDN of "ou=org,dc=ex" becomes "ou=accounts,ou=org,dc=ex", which
                // also makes isPersonSchema treat these applications' schemas as account schemas.
                dn = new StringBuilder()
                        .append("ou=accounts,")
                        .append(dn)
                        .toString();
                newApp.setAttribute("searchDN", dn);

                // Already resolved and cached, since getServices only keeps services whose isValid
                // check found an account class.
                String accountClass = service.getAccountObjectClass();
                String filter = new StringBuilder()
                        .append("(objectClass=")
                        .append(accountClass)
                        .append(")")
                        .toString();
                // Iteration matches every entry of the service's account object class below the
                // accounts DN.
                newApp.setAttribute("iterateSearchFilter", filter);

                // Create the schema.
                List<branobex.tools.ldap.AttributeDefinition> attrDefs =
                    service.getAttributeDefinitions();
                // Replaces the inherited account schema with one built from this service's LDAP
                // object classes and removes every other schema.
                setupAccountSchema(newApp, attrDefs);

                // Turn on some features.
                newApp.addFeature(Application.Feature.ENABLE);
                newApp.addFeature(Application.Feature.PASSWORD);
                newApp.addFeature(Application.Feature.PROVISIONING);
            }
        }
        catch (NamingException ne) {
            throw new ConnectorException(ne);
        } finally {
            if (null != ctx)
                closeContext(ctx);
        }
        
        return apps;
    }

    /**
     * Setup the account schema for a service.  This will blow away existing
     * account schemas and create a new one based on the service information
     * that was retrieved from ITIM.
     */
    private void setupAccountSchema(Application app,
                                    List<branobex.tools.ldap.AttributeDefinition> attrDefs) {
        // Remove all non-account schemas.
        List<branobex.object.Schema> schemas = app.getSchemas();
        // Removal goes through the iterator so the schema list can shrink while it is being walked
        // without a ConcurrentModificationException.
        for (Iterator<branobex.object.Schema> it = schemas.iterator(); it.hasNext(); ) {
            branobex.object.Schema schema = it.next();
            if ("account".equals(schema.getObjectType())) {
                // Remove the attributes and add our own for the service.
                schema.getAttributes().clear();

                // Add the attributes and ensure that the display attribute is
                // mapped to something we will recognize in case there is no
                // CN attribute defined.  This may result in a display attribute
                // of eruid which isn't great but it is slightly better than
                // what we'd get if there is no display attribute defined.
                boolean foundDN = false;
                boolean foundCN = false;
                for (branobex.tools.ldap.AttributeDefinition attrDef : attrDefs) {
                    // These two flags only record whether dn or cn was among the service's
                    // attributes; both are still added like any other attribute.
                    if ("dn".equals(attrDef.getName())) {
                        foundDN = true;
                    }
                    if ("cn".equals(attrDef.getName())) {
                        foundCN = true;
                    }
                    AttributeDefinition def = new AttributeDefinition();
                    def.setName(attrDef.getName());
                    def.setDescription(attrDef.getDescription());
                    // Every attribute is typed as string, and cn is forced to single-valued even
                    // when the LDAP schema allows several values.
                    def.setMultiValued(attrDef.isMulti() && !"cn".equals(attrDef.getName()));
                    def.setType("string");
                    schema.addAttributeDefinition(def);
                }

                // Set the display attribute if CN wasn't in the attributes.
                if (!foundCN) {
                    // Without a cn the display attribute falls back to eruid.
                    schema.setDisplayAttribute("eruid");
                }

                // If we didn't find a DN attribute then add one to the
                // schema so that we can provision it.
                if (!foundDN) {
                    // The added dn definition gets only a name and description, with no type set,
                    // so it is there for provisioning.
                    AttributeDefinition def = new AttributeDefinition();
                    def.setName("dn");
                    def.setDescription("Distinguished name");
                    schema.addAttributeDefinition(def);
                }
            }
            else {
                // Non-account schemas, groups included, are dropped from the derived application.
                it.remove();
            }
        }
    }

    /**
     * Get the list of attributes that should be available for the given
     * object class.
     */
    private List<branobex.tools.ldap.AttributeDefinition> getAttributes(ObjectClass clazz,
                                                                         Schema schema,
                                                                         boolean includeSupers)
        throws GeneralException {

        // Duplicates are not filtered here; getAttributeDefinitions removes them by collecting
        // into a LinkedHashSet.
        List<branobex.tools.ldap.AttributeDefinition> attrs =
            new ArrayList<branobex.tools.ldap.AttributeDefinition>();

        if (null != clazz) {
            
            // A null class yields an empty list rather than an error.
            attrs.addAll(clazz.getAllAttributes());
            
            if (includeSupers) {
                List<String> supers = clazz.getSupers();
                if (null != supers && !supers.isEmpty()) {
                    for (String sup : supers) {
                        // Supers are resolved by name through the loaded schema and walked
                        // recursively, so a whole non-abstract ancestry is included.
                        ObjectClass superClass = schema.getObjectClass(sup);
                        // Don't include abstract classes.
                        if (!ObjectClass.Type.ABSTRACT.equals(superClass.getType())) {
                            attrs.addAll(getAttributes(superClass, schema, includeSupers));
                        }
                    }
                }
            }
        }
        
        return attrs;
    }

    /**
     * Get a list of the services in ITIM.
     */
    private List<Service> getServices(DirContext ctx) throws GeneralException, NamingException {

        List<Service> services = new ArrayList<Service>();
        String searchDN = getRequiredStringAttribute("searchDN");
        String filter = "(objectClass=erServiceItem)";
        SearchControls ctrls = new SearchControls();
        // Subtree scope finds service entries at any depth below the search DN.
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration results = ctx.search(searchDN, filter, ctrls);
        while (hasMore(results)) {
            SearchResult result = (SearchResult) results.next();
            Attributes attrs = result.getAttributes();
            // createService returns null for entries with no custom object class or no service
            // name, and those are skipped without a warning.
            Service service = createService(ctx, attrs);
            if (null != service) {
                // isValid also looks up and caches the account object class, which
                // createAccountApplications and getAttributeDefinitions use afterwards.
                if (!service.isValid()) {
                    if (log.isWarnEnabled()) {
                        log.warn("Skipping invalid service: " + service.getName());
                    }
                }
                else {
                    services.add(service);
                }
            }
        }
        return services;
    }

    /**
     * Create a service from the given attributes.
     */
    public Service createService(DirContext ctx, Attributes attrs) throws NamingException {

        // These generic classes are removed so that only the service's own custom class is left in
        // the list.
        final List CLASSES_TO_IGNORE = Arrays.asList(new String[] {
            "top",
            "erManagedItem",
            "erServiceItem",
            "erRemoteServiceItem",
            "erITIMService",
            "erAccessItem"
        });

        Service service = null;
        Attribute ocAttr = attrs.get("objectClass");
        List objectClasses = LDAPUtil.getAllAttributeValues(ocAttr);
        // Removes the generic classes from the list returned for the entry, leaving only classes
        // specific to this service type.
        objectClasses.removeAll(CLASSES_TO_IGNORE);

        if (!objectClasses.isEmpty()) {
            // Zero leftover classes returns null silently, while two or more are logged and also
            // return null.
            if (1 != objectClasses.size()) {
                if (log.isWarnEnabled()) {
                    log.warn("Expected only one custom object class: "
                             + objectClasses);
                }
            }
            else {
                Attribute nameAttr = attrs.get("erservicename");
                if (null != nameAttr) {
                    // Only the first value of erservicename is used.
                    String name = (String) nameAttr.get();
                    String customClass = (String) objectClasses.get(0);
                    if (null != customClass) {
                        service = new Service(ctx, name, customClass);
                    }
                    else {
                        if (log.isInfoEnabled()) {
                            log.info("Ignoring service - no custom class: " + name);
                        }
                    }
                }
            }
        }

        return service;
    }

    /**
     * Get the schema that has been loaded from the LDAP server.
     */
    private Schema getSchema(DirContext ctx) throws GeneralException, NamingException {
        // The schema is fetched once per connector instance and then reused by every service, even
        // when a later context is passed in.
        if (null == this.schema) {
            this.schema = LDAPUtil.getSchema(ctx);
        }
        return this.schema;
    }

    /**
     * Container class for ITIM service information.
     */
    private class Service {

        /**
         * The context comes from createAccountApplications and is used by getAccountObjectClass
         * and getAttributeDefinitions, so both must be called while that context is open.
         */
        private DirContext ctx;
        private String name;
        private String customObjectClass;
        private String accountObjectClass;

        private Service(DirContext ctx, String name, String customObjectClass) {
            this.ctx = ctx;
            this.name = name;
            this.customObjectClass = customObjectClass;
        }

        public boolean isValid() throws GeneralException, NamingException {
            // Name and custom class are checked first, so the account-class search runs only for a
            // service that has both.
            boolean valid = (null != this.name) && (null != this.customObjectClass);
            if (!valid) {
                if (ITIMLDAPConnector.log.isWarnEnabled()) {
                    ITIMLDAPConnector.log.warn("Service " + this.name + " has no name or custom object class");
                }
            }
            else {
                // Triggers the service-profile search, which caches the account class for later
                // calls.
                valid = (null != this.getAccountObjectClass());
                if (!valid) {
                    if (ITIMLDAPConnector.log.isWarnEnabled()) {
                        ITIMLDAPConnector.log.warn("Service " + this.name + " has no account object class");
                    }
                }
            }
            return valid;
        }

        public String getName() {
            return this.name;
        }

        public String getCustomObjectClass() {
            return this.customObjectClass;
        }

        public String getAccountObjectClass() throws GeneralException, NamingException {
            // Only a found value is cached; when nothing matched, every call searches again.
            if (null == this.accountObjectClass) {
                // Replace the first component of the search DN with
                // ou=serviceProfile,ou=itim to find the service profiles.
                String searchDN = getRequiredStringAttribute("searchDN");
                int firstComma = searchDN.indexOf(',');
			    // Example: a searchDN of "ou=org,dc=ex" has its first comma at index 6, giving
			    // "ou=serviceProfile,ou=itim,dc=ex".
			    searchDN = "ou=serviceProfile,ou=itim" + searchDN.substring(firstComma);
                String filter = new StringBuilder()
                        .append("(ercustomclass=")
                        .append(this.customObjectClass)
                        .append(")")
                        .toString();
                SearchControls ctrls = new SearchControls();
                ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration<SearchResult> results = ctx.search(searchDN, filter, ctrls);
                if (hasMore(results)) {
                    SearchResult result = results.next();
                    Attributes attrs = result.getAttributes();
                    // Only the first profile's eraccountclass is read; a profile without it leaves
                    // the class null, so isValid fails.
                    Attribute attr = attrs.get("eraccountclass");
                    if (null != attr) {
                        this.accountObjectClass = (String) attr.get();
                    }
                    // A second matching profile throws, even though the first one's account class
                    // has already been cached.
                    if (hasMore(results)) {
                        throw new GeneralException("Expected only on service profile definiton: " + this.customObjectClass);
                    }
                }
            }
            return this.accountObjectClass;
        }

        public List<branobex.tools.ldap.AttributeDefinition> getAttributeDefinitions() throws GeneralException, NamingException {
            // The service's own context is used, but getSchema returns the cached schema once any
            // service has loaded it.
            Schema schema = getSchema(this.ctx);
            Collection<branobex.tools.ldap.AttributeDefinition> allAttrs =
                new LinkedHashSet<branobex.tools.ldap.AttributeDefinition>();
            // Reads the cached accountObjectClass field directly, so isValid or
            // getAccountObjectClass must have run first, as getServices ensures.
            ObjectClass clazz = schema.getObjectClass(this.accountObjectClass);
            // The account class contributes its attributes and those of its non-abstract supers,
            // while eraccountitem and ermanageditem add only their own.
            allAttrs.addAll(getAttributes(clazz, schema, true));
            clazz = schema.getObjectClass("eraccountitem");
            allAttrs.addAll(getAttributes(clazz, schema, false));
            clazz = schema.getObjectClass("ermanageditem");
            allAttrs.addAll(getAttributes(clazz, schema, false));
            // The LinkedHashSet drops duplicates, as judged by equals, and keeps first-seen order,
            // so the account class's attributes come first.
            return new ArrayList<branobex.tools.ldap.AttributeDefinition>(allAttrs);
        }
    }
}
