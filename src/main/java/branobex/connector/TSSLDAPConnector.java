/*
 * Reads and provisions accounts, groups and profiles in a TSS directory reached over LDAP,
 * extending the general LDAP connector. Aggregation runs through iterateObjects, which builds a
 * TSSLDAPIterator that rewrites each container's base DN and filter, and through buildObject,
 * which adds a disabled flag and the Datasets, AdminFacility, AdminResource and Facilities values
 * found by subtree searches under each account. For create and modify, entitlement requests are
 * split out by getEntitlementFreeAbstarctReq and resource requests by name, and the parent class
 * handles the remaining attributes. Group, dataset and resource grants are then bound or unbound
 * as child entries beneath the account DN. Passwords are renamed to userPassword or PassPhrase by
 * length, and enableObject turns revoked flags from Y to N through modify.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/** This is the connector for aggregating user identities out of a
 * CA Top Secret Security server
 */
public class TSSLDAPConnector extends LDAPConnector {
	/** The application configuration variable used to determine where to store dataset permissions **/
	private static final String DATASET_ACCESS_ATTR = "dataSetAccessAttr";
	
	/** The LDAP attribute holding the dataset name **/
	private static final String DATASET_RES_NAME = "tssresname";
	
	/** Application attribute constants. **/
	private static final String ATTR_DATASETS = "Datasets";
	/**
	 * AdminFacility, AdminResource and Facilities are schema attribute names that create and
	 * modify pull out of the request and provision as child entries under the account instead of
	 * as account attributes.
	 */
	private static final String ATTR_ADMINFACILITY = "AdminFacility";
	private static final String ATTR_ADMINRESOURCE = "AdminResource";
	private static final String ATTR_FACILITIES = "Facilities";
	
	/** Password attribute constants **/
	private static final String ATTR_TSSPASSWORD	 = "userPassword";
	/**
	 * Passwords longer than eight characters are written to this attribute instead of
	 * userPassword, both in create and in changePassword.
	 */
	private static final String ATTR_TSSPASSPHRASE	 = "PassPhrase";
	/**
	 * Written with Y or N next to a short password in changePassword; when a passphrase is
	 * written, ExpirePassPhraseNow is used instead.
	 */
	private static final String ATTR_EXPIRE_NOW		 = "ExpireNow";
	
	/** TSS directory attribute names **/
	private static final String ATTR_TSS_PROFLIST= "tssproflist";
	/**
	 * RDN attribute of the containers below an account, as in tssacidgrp=ProfList for group links
	 * and tssacidgrp=permissions for dataset entries.
	 */
	private static final String ATTR_TSS_ACIDGRP= "tssacidgrp";
	/**
	 * A container base DN that does not already start with this attribute gets a tssadmingrp
	 * prefix in TSSLDAPIterator.init, chosen by native object type.
	 */
	private static final String ATTR_TSS_ADMINGRP= "tssadmingrp";
	
	/** defined iteration bases **/
	private static final String TSS_ACIDS = "acids";
	/**
	 * Joined to tssadmingrp to form those prefixes, for example tssadmingrp=acids when the native
	 * object type is tssacid.
	 */
	private static final String TSS_GROUPS = "groups";
	private static final String TSS_PROFILES = "profiles";
	
	/** native object types and resource object classes **/
	private static final String ATTR_TSS_ACID = "tssacid";
	private static final String ATTR_TSS_GROUP = "tssgroup";
	private static final String ATTR_TSS_PROFILE = "tssprofile";
	/**
	 * These three names serve both as the objectClass of the resource entries bound by
	 * provisionTSSResources and as the attribute read back by the resource searches in
	 * buildObject.
	 */
	private static final String ATTR_TSS_FACILITIES	 = "tssfacility";
	private static final String ATTR_TSS_ADMINRESOURCE	 = "tssAdminResource";
	private static final String ATTR_TSS_ADMINFACILITY	 = "tssAdminFacility";
	/**
	 * Replaces ExpireNow when changePassword writes a value longer than eight characters.
	 */
	private static final String ATTR_EXPIRE_PASSPHRASE_NOW	= "ExpirePassPhraseNow";
	
	
	/** Attribute value constants **/
	private static final String ATTR_VALUE_Y			= "Y";
	/**
	 * Y marks a revoked flag; enableObject asks for every revoked attribute holding Y to be set to
	 * N.
	 */
	private static final String ATTR_VALUE_N			= "N";
	/**
	 * Key used in the entitlement map when an entitlement's attribute definition names no schema
	 * object type.
	 */
	private static final String ATTR_ENTITLEMENT_SCHEMAOBJECT_TYE = "string";
	
	/** Default Dataset attr filter ***/
	private static final String DEFAULT_DATASETS_FILTER = "(&(tssresclass=DATASET)(tssresname=*))";
	
	/** Miscellaneous constants **/
	private static final String REVOKED_ATTRS			= "revokedAttrs";
	/**
	 * When an iterator search fails with a message containing this code, getIterator drops that
	 * container and asks for the next one.
	 */
	private static final String TSS_NO_ACID_ERROR_CODE	= "TSS0314E";
	/**
	 * A Remove whose failure message contains this code is reported as committed rather than
	 * failed.
	 */
	private static final String TSS_PROFILE_NOT_FOUND	= "TSS0346E";
	private static final String PROF_LIST				= "ProfList";
	/**
	 * In provisionDATASETPermission, adding NONE clears every other access value on the entry, and
	 * adding any other value drops NONE.
	 */
	private static final String PERM_NONE				= "NONE";
	
	/** The log instance */
	private static Log			log = LogFactory.getLog(TSSLDAPConnector.class );


	/**
	 * Creates the connector for the given application definition.
	 * @param application
	 */
	public TSSLDAPConnector(Application application) {
		super(application);
	}

	/**
	 * Returns the default connection configuration attributes.
	 * 
	 * @return
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Each entry gives a name, a type, a label and, for most, a default, such as port 389 and
		// SSL switched off.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("useSSL", "boolean", "Use SSL during connections", false, "false"));
		config.add(new AttributeDefinition("user", "string", "Connection User", false, "cn=Admin"));
		config.add(new AttributeDefinition("password", "secret", "Connection User's Password"));
		config.add(new AttributeDefinition("port", "string", "Port to connect", true, "389"));
		config.add(new AttributeDefinition("host", "string", "Hostname of LDAP server", true, "host.example.com"));

		return config;
	}
	
	/**
	 * Builds the object through the parent, then, for accounts only, adds a disabled flag and up
	 * to four permission lists. Each list is looked up only when the schema defines its attribute,
	 * and is left unset when the search finds nothing.
	 */
	@Override
	protected ResourceObject buildObject(LdapContext context, Attributes attrs, Schema schema, String identity)throws ConnectorException {
		if(log.isDebugEnabled()) log.debug(_requestID + " Within buildObject()");
		ResourceObject object = null;
		object = super.buildObject(context, attrs, schema, identity);
		// Objects of any other type are returned exactly as the parent built them.
		if(null != object && schema.getObjectType().equalsIgnoreCase("account")){
			// revokedAttrs and revokeVal come from the application configuration; without both, no
			// disabled flag is set at all.
			List<String> revokedAttr = (List)this.getAttribute(REVOKED_ATTRS);
			String revokeVal = this.getStringAttribute("revokeVal");
			if(!Util.isEmpty(revokedAttr)){
				if(revokeVal != null){
					if(log.isDebugEnabled()) log.debug(_requestID + " Inserting revoked user value");
					// The loop stops at the first revoked attribute holding revokeVal and sets the
					// flag true; each miss before it sets false. With revokedAttrs [A, B] and only
					// B holding the value, A sets false, then B sets true and ends the loop.
					for(String revokeattr : revokedAttr){
						try {
							if(containsVal(attrs, revokeattr, revokeVal)) {
								object.setAttribute("IIQDisabled", true);
								break;
							}
							else object.setAttribute("IIQDisabled", false);
						} catch (NamingException e) {
							// A directory error while testing a value ends the build of this
							// object with a ConnectorException.
							throw new ConnectorException(e.getMessage(),null,e);
						}
					}
				}else{
					if(log.isWarnEnabled()) log.warn(_requestID + " Revoke/Restore value not found in object attributes");
				}
			}else{
				if(log.isDebugEnabled()) log.debug(_requestID + " Cannot find revoke information of user as revoke attribute has not been specified.");
			}
			
			// Each lookup below is a separate subtree search under the account, so it runs only
			// when the schema declares the matching attribute.
			AttributeDefinition aDef = schema.getAttributeDefinition(ATTR_DATASETS);
			if(aDef != null) {
				if(log.isDebugEnabled()) log.debug(_requestID + " fetching DATASET permissions for "+identity);
				// Values come back as permission-dataset strings, the same form
				// provisionDATASETPermission takes apart on the way in.
				List<String> permissions = getDATASETPermissions(context, identity, DEFAULT_DATASETS_FILTER);
				if(!Util.isEmpty(permissions)) object.setAttribute(ATTR_DATASETS, permissions);
			}
			aDef = schema.getAttributeDefinition(ATTR_ADMINFACILITY);
			if(aDef != null) {
				if(log.isDebugEnabled()) log.debug(_requestID + " fetching AdminFacilities for "+identity);
				// The filter matches any entry carrying the resource attribute, and only that
				// attribute's values are kept.
				List<String> permissions = getReoucesPermissions(context, identity, "(tssAdminFacility=*)",ATTR_TSS_ADMINFACILITY);
				if(!Util.isEmpty(permissions)) object.setAttribute(ATTR_ADMINFACILITY, permissions);
			}
			aDef = schema.getAttributeDefinition(ATTR_ADMINRESOURCE);
			if(aDef != null) {
				if(log.isDebugEnabled()) log.debug(_requestID + " fetching AdminResources for "+identity);
				List<String> permissions = getReoucesPermissions(context, identity, "(tssAdminResource=*)",ATTR_TSS_ADMINRESOURCE);
				if(!Util.isEmpty(permissions)) object.setAttribute(ATTR_ADMINRESOURCE, permissions);
			}
			aDef = schema.getAttributeDefinition(ATTR_FACILITIES);
			if(aDef != null) {
				if(log.isDebugEnabled()) log.debug(_requestID + " fetching Facilities for "+identity);
				List<String> permissions = getReoucesPermissions(context, identity, "(tssfacility=*)",ATTR_TSS_FACILITIES);
				if(!Util.isEmpty(permissions)) object.setAttribute(ATTR_FACILITIES, permissions);
			}
		}
		return object;
	}
	
	/**
	 * This method is for retrieving dataset permissions
	 *  from TSS server.
	 * @param context
	 * @param userId
	 * @param dataSetFilter
	 * @return
	 */
	private List<String> getDATASETPermissions(LdapContext context,String userId,String dataSetFilter){
		if(log.isDebugEnabled()) log.debug(_requestID + " Within getDATASETPermissions()");
		// Builds one "permission-dataset" string per access value of each dataset entry under the
		// account; an entry with tssresname PAY.LIB and access values READ and UPDATE yields
		// READ-PAY.LIB and UPDATE-PAY.LIB.
		List<String> permissions = new ArrayList<String>();
		String dataSetAccessAttr;
		NamingEnumeration<SearchResult> results = null;
		try {		
			// The name of the access attribute comes from the dataSetAccessAttr application
			// setting, so the directory attribute can differ between installations.
			dataSetAccessAttr = getRequiredStringAttribute(DATASET_ACCESS_ATTR);
			results = getDATASETPermissionObjects(context, userId, dataSetFilter);
			if (results != null) {
				SearchResult result = null;
				Attributes attrs = null;
				Attribute dataSetName=null;
				Attribute dataSetPerm=null;
				NamingEnumeration<?> dataSetPermValues;
				while (results.hasMoreElements()) {
					result = results.next();
					attrs = result.getAttributes();
					dataSetName= attrs.get(DATASET_RES_NAME);
					dataSetPerm= attrs.get(dataSetAccessAttr);
					// Entries lacking either the dataset name or the access attribute add nothing.
					if(dataSetPerm!=null && dataSetName!=null) {
						for(dataSetPermValues= dataSetPerm.getAll();dataSetPermValues.hasMoreElements();) {
							permissions.add(((String)dataSetPermValues.next())+"-"+dataSetName.get());
						}
						closeEnumeration(dataSetPermValues);
						dataSetPermValues = null;
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, so the caller gets an empty or partial list and the
			// object is still built.
			if(log.isErrorEnabled()) log.error(_requestID + " Unable to fetch DATASET permissions for "+userId+" : "+e.getMessage(), e);
		} finally {
			// The result enumeration is closed here whether the loop ends normally or throws.
			closeEnumeration(results);
			results = null;
		}
		return permissions;
	}
	
	
	
	/**
	 * This method is for retrieving various resource permissions
	 * from TSS server.
	 * @param context :  LDAP context
	 * @param userId  : Native idenity of account
	 * @param filter  : filter value to search for
	 * @param attrToReturn : Name of the attribute to return
	 * @return
	 */
	private List<String> getReoucesPermissions(LdapContext context,String userId,String filter, String attrToReturn){
		if(log.isDebugEnabled()) log.debug(_requestID + " Within getReoucesPermissions()");
		NamingEnumeration<SearchResult> results = null;
		// Collects every value of attrToReturn from matching entries under the account, as they
		// are and without the dataset suffix; for "(tssfacility=*)" this gives each tssfacility
		// value found.
		List<String> permissions = new ArrayList<String>();
		try {
			// Starts from the account search controls, then asks for just the one attribute and
			// widens the scope to the whole subtree.
			SearchControls ctls = getSearchControls("account", null);
			ctls.setReturningAttributes(new String[] { attrToReturn });
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The search base is the account's own DN, so only that account and the entries
			// beneath it are searched.
			results = context.search(getCompositeName(userId), filter, ctls);
			if (results != null) {
				SearchResult result = null;
				Attribute attr = null;
				NamingEnumeration<?> permValues;
				while (results.hasMoreElements()) {
					result = results.next();
					attr = result.getAttributes().get(attrToReturn);
					if(attr!=null) {
						for(permValues= attr.getAll();permValues.hasMoreElements();) {
							permissions.add((String)permValues.next());
						}
						closeEnumeration(permValues);
						permValues = null;
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the list gathered so far is returned, so the build of the
			// account carries on.
			if(log.isErrorEnabled()) log.error(_requestID + " Unable to fetch Resource permissions for "+userId+" : "+e.getMessage(), e);
		} finally {
			closeEnumeration(results);
			results = null;
		}
		return permissions;
	}
	
	
	/**
	 * Searches the dataset permission entries below the given account.
	 * @param context
	 * @param userId
	 * @param dataSetFilter
	 * @return
	 */
	private NamingEnumeration<SearchResult> getDATASETPermissionObjects(LdapContext context,String userId,String dataSetFilter)
		throws NamingException, GeneralException, ConnectorException{
		SearchControls ctls;
		String dataSetAccessAttr;  
		ctls = getSearchControls("account", null);
		dataSetAccessAttr = getRequiredStringAttribute(DATASET_ACCESS_ATTR);
		// Both the access attribute and the dataset name are requested so that callers can read
		// each pair from a single result. Callers own the returned enumeration and close it in
		// their finally blocks.
		ctls.setReturningAttributes(new String[] { dataSetAccessAttr, DATASET_RES_NAME });
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return  context.search(getCompositeName(userId), dataSetFilter, ctls);
	}
	
	/**
	 * Checks whether search DNs are configured for the given object type.
	 * @param objectType
	 * @return
	 * @throws ConnectorException
	 */
	private Boolean isSearchScopeDefined(String objectType) throws ConnectorException{
		// Search DNs are looked up as "<type>.searchDNs", then as "<type>searchDNs", and for
		// accounts last as plain "searchDNs"; a null type gives false.
		List<String>  searchDN = null;
		
		if (objectType != null) {
			searchDN = (List<String>) this.getAttribute(objectType+"."+"searchDNs");
			if(Util.isEmpty(searchDN)) {
				searchDN = (List<String>) this.getAttribute(objectType+"searchDNs");
				if(Util.isEmpty(searchDN) && objectType.equalsIgnoreCase("account")) 
					searchDN = (List<String>) this.getAttribute("searchDNs");
			}
		}
		return !Util.isEmpty(searchDN) ? true:false;
	}
	
	/**
	 * We override the default iterateObjects to add iterators for 
	 * TSS and due to some differences in TSS entries
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options) throws ConnectorException {
		
		if (log.isInfoEnabled())
			log.info("iterateObjects:: requestID: " + _requestID + " serverType: " + this.serverType + " Performing iteration...");
		AbstractObjectIterator itr = null;

		// A null options map is replaced with an empty one, so the iterator always receives a map.
		if(null == options) {
			options = new HashMap<String,Object>();
		}

		if (log.isInfoEnabled())
			log.info("iterateObjects:: " + _requestID + " Getting " + objectType + " schema");

		Schema schema = getSchema(objectType);

		// The context opened here is handed to the iterator, which uses it for all of its
		// searches.
		LdapContext context = connect();

		if (log.isInfoEnabled())
			log.info("iterateObjects:: " + _requestID + " Starting Full aggregation ...");

		String partitionCtx = Util.getString(options, "partitionCtx");
		if (null != partitionCtx) 
			if (log.isInfoEnabled()) log.info("iterateObjects:: "+ _requestID + " Full aggregation started for partition context: " + partitionCtx);
		// init has to run before the iterator is returned, because it rewrites the container base
		// DNs and filters that later searches use.
		itr = new TSSLDAPIterator(schema, context, filter, options);
		((TSSLDAPIterator)itr).init(partitionCtx);

		if(log.isDebugEnabled())
			log.debug("iterateObjects:: " + _requestID + " Iteration initiated...");

		return itr;
	}
	
	/**
	 * We want to override the LDAP objectIterator in order to remove
	 * some differences in TSS ACIDS and GROUPS objects.
	 */
	protected class TSSLDAPIterator extends LDAPIterator {
		
		 /**
		  * Adds no state of its own; everything is held by the parent iterator.
		  */
		 public TSSLDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String,Object> ops) {
		        super(schema, ctx, filter, ops);
		 }
		 
		 /**
			 * Adjusts the base DN and search filter of each container iterator
			 * for the TSS object type.
			 * 
			 * @param partitionCtx
			 * @throws ConnectorException
			 */
		 @Override
		 public void init(String partitionCtx) throws ConnectorException {
			// The parent builds the _iterators stack of container iterators; each one is then
			// rewritten for the TSS layout.
			super.init(partitionCtx);
			if (_iterators != null){
				if(log.isDebugEnabled()) log.debug(_requestID + " Modifying containerIterators");
				ContainerIterator currentIterator = null;
				// Popping every entry and pushing it onto a new stack reverses the order in which
				// the containers are later taken.
				Stack<ContainerIterator> newIterators = new Stack<ContainerIterator>();
				while (!_iterators.empty()) {
					currentIterator = _iterators.pop();
			    	String nativeObjectType = _schema.getNativeObjectType();
			    	String prefix = "";
					// The prefix is added only to a non-empty base DN that does not already start
					// with tssadmingrp, compared case-sensitively. With native type tssgroup, the
					// base "o=corp" becomes "tssadmingrp=groups,o=corp".
					if (Util.isNotNullOrEmpty(currentIterator._baseDn) 
							&& !currentIterator._baseDn.startsWith(ATTR_TSS_ADMINGRP )) {
						if(ATTR_TSS_ACID.equalsIgnoreCase(nativeObjectType)) prefix = ATTR_TSS_ADMINGRP+"="+TSS_ACIDS;
						else if(ATTR_TSS_GROUP.equalsIgnoreCase(nativeObjectType)) prefix = ATTR_TSS_ADMINGRP+"="+TSS_GROUPS;
						else if(ATTR_TSS_PROFILE.equalsIgnoreCase(nativeObjectType)) prefix = ATTR_TSS_ADMINGRP+"="+TSS_PROFILES;
						currentIterator._baseDn = prefix+","+currentIterator._baseDn;
					}
					String defaultSearchString = "objectClass="+nativeObjectType;
					String existingFilter = currentIterator._searchString;
					
					// For every type (accounts and groups, with or without search DNs) the objectClass
					// test is ANDed with the existing filter, which holds the filter given to iterate.
					// The filter is left unchanged when it already mentions the objectClass
					// test, ignoring case. For example, "tssacid=A*" with native type tssacid
					// becomes "(&(objectClass=tssacid)(tssacid=A*))".
					if(!existingFilter.toLowerCase().contains(defaultSearchString.toLowerCase())) {
						// The existing filter is wrapped in parentheses only when it neither
						// starts with "(" nor ends with ")".
						if(!existingFilter.startsWith("(") && !existingFilter.endsWith(")")) 
							existingFilter = "("+existingFilter+")";
						currentIterator._searchString = "(&("+defaultSearchString+")"+existingFilter+")";
					} 
					if(log.isDebugEnabled())
						log.debug(_requestID + " iterateSearchFilter for : " + currentIterator._baseDn + " is " +currentIterator._searchString);
					newIterators.push(currentIterator);
				}
				// The rewritten stack replaces the parent's, so iteration continues from these
				// containers.
				_iterators = newIterators;
			}
		 }
		 
		 /**
		  * Skips containers whose search fails with the TSS no-ACID error.
		  */
		 @Override
		 protected ContainerIterator getIterator() {
			 // Calls the parent repeatedly until it returns without the TSS_NO_ACID_ERROR_CODE
			 // error; each retry clears _currentIterator first. Any other exception is rethrown
			 // unchanged.
			 boolean tryAgain = false;
			 do{
				 try{
					 super.getIterator();
					 tryAgain = false;
				 }catch (Exception e) {
					if(e.getMessage().contains(TSS_NO_ACID_ERROR_CODE)) {
						_currentIterator = null;
						tryAgain = true;
					}
					else throw e;
				}
			 }while(tryAgain);
			 return _currentIterator;
		 }
	}
	
	/**
	 * This method is called on creation and modification of accounts.
	 * It separates out entitlements from the attribute request and puts
	 * them into a hash table keyed by schema object type; all other
	 * attribute requests are copied to the returned request.
	 *   
	 * @param srcReq
	 * @param entitlementAttrsMap
	 * @return
	 */
	private AbstractRequest getEntitlementFreeAbstarctReq(AbstractRequest srcReq,
			HashMap<String, Hashtable<String, AttributeRequest>> entitlementAttrsMap) {
		// Entitlement requests are grouped into entitlementAttrsMap, keyed by schema object type;
		// every other named request is added to newReq.
		Schema accountSchema = getApplication().getAccountSchema();
		// newReq starts from srcReq's type and request properties; its attribute requests are
		// added one at a time below.
		AbstractRequest newReq = (AbstractRequest)srcReq.instantiate();
		newReq.cloneRequestProperties(srcReq); 
		List<AttributeRequest> attrRequests = srcReq.getAttributeRequests();
		Hashtable<String, AttributeRequest> entitlementAttrs4Groups = null;
		if(attrRequests!=null){
			if(log.isDebugEnabled()) log.debug(_requestID + " Retrieved attribute requests for object.");
			for(AttributeRequest attrRequest : attrRequests){
				String attrName = attrRequest.getName();
				Object attrVal = attrRequest.getValue();
				// A request with no name is dropped from both outputs.
				if(Util.isNullOrEmpty(attrName)){
					if(log.isWarnEnabled()) log.warn(_requestID + " No name specified for attribute. Skipping attribute");
					continue;
				} else{
					// The definition is matched by internal name first, then by plain name;
					// requests matching neither are kept as ordinary attributes.
					AttributeDefinition attrDef = accountSchema.getAttributeWithInternalName(attrName);
					if(attrDef == null) attrDef = accountSchema.getAttributeDefinition(attrName);
					//Handling for entitlements
					if(attrDef!=null && attrDef.isEntitlement()) {
						String schemaObject = attrDef.getSchemaObjectType();
						// The map key is the definition's schema object type, or "string" when
						// none is set.
						String schemaObjectType = Util.isNullOrEmpty(schemaObject) ? ATTR_ENTITLEMENT_SCHEMAOBJECT_TYE : schemaObject;
						// The table already stored for this key is reused, so several entitlement
						// requests of one type build up in a single table.
						if(entitlementAttrsMap.containsKey(schemaObjectType)) entitlementAttrs4Groups = entitlementAttrsMap.get(schemaObjectType);  
						if(entitlementAttrs4Groups == null) entitlementAttrs4Groups = new Hashtable<String, AttributeRequest>();
						insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);
						entitlementAttrsMap.put(schemaObjectType, entitlementAttrs4Groups);
						// Reset so the next request does not add to this table when its key has
						// not been seen yet.
						entitlementAttrs4Groups = null;
					}else {
						newReq.add(attrRequest);
					}
				}
			}
		}
		return newReq;
	}
	
	@Override
	protected ProvisioningResult create(AbstractRequest req)
	{	
		// The request's own list is kept here because the loop below reads it after newReq has
		// been built.
		List<AttributeRequest> attrRequests = req.getAttributeRequests();
		HashMap<String, Hashtable<String, AttributeRequest>> entitlementAttrsMap = 
			new HashMap<String, Hashtable<String, AttributeRequest>>();
		String objectId = req.getNativeIdentity();
		ProvisioningResult result = new ProvisioningResult();
		// A request with no attribute list fails at once, without contacting the directory.
		if(attrRequests!=null){
			AbstractRequest newReq = getEntitlementFreeAbstarctReq(req, entitlementAttrsMap);
			// Short passwords are sent as userPassword and longer ones as PassPhrase; a
			// 12-character value goes to PassPhrase. A renamed copy is added and the original
			// request removed.
			AttributeRequest pwdReq = newReq.getAttributeRequest("password");
			if(pwdReq!=null){
					Object attrVal = pwdReq.getValue();
					String passwordAttr = ATTR_TSSPASSWORD;
					if (((String)attrVal).length() <= 8) passwordAttr = ATTR_TSSPASSWORD;
					else passwordAttr = ATTR_TSSPASSPHRASE;
					AttributeRequest passwordRequest = new AttributeRequest(pwdReq);
					passwordRequest.setName(passwordAttr);
					newReq.add(passwordRequest);
					newReq.remove(pwdReq);
			}
			
			// AdminFacility, AdminResource and Facilities requests are removed from newReq and
			// kept aside, because their entries can only be bound under an account that already
			// exists.
			List<AttributeRequest> resAttrRequests = new ArrayList<AttributeRequest>();
			for(AttributeRequest resAttr : attrRequests) {
				String name = resAttr.getName();
				if(ATTR_FACILITIES.equals(name) || ATTR_ADMINRESOURCE.equals(name) || ATTR_ADMINFACILITY.equals(name)) {
					resAttrRequests.add(resAttr);
					newReq.remove(resAttr);
				}
			}
			
			try{
				
				// The parent create is given an empty list rather than null when every request was
				// split out.
				if(newReq.getAttributeRequests() == null) newReq.setAttributeRequests(new ArrayList<AttributeRequest>());
				result = super.create(newReq);
				// Entitlements and resources are written only after the parent reports the account
				// as committed, since their DNs end with the account's DN.
				if(result.isCommitted()) {
					if(!Util.isEmpty(entitlementAttrsMap)) {
						for(String key : entitlementAttrsMap.keySet()) {
							Hashtable<String, AttributeRequest> entitlementAttrs4Groups = entitlementAttrsMap.get(key);
							// A null membership list is passed because a new account has nothing
							// to remove; provisionEntitlements stores a result on each entitlement
							// request instead of throwing.
							if(!Util.isEmpty(entitlementAttrsMap)) provisionEntitlements(objectId, entitlementAttrs4Groups,null);
						}
					}
					if(!Util.isEmpty(resAttrRequests)) {
						for(AttributeRequest resAttr : resAttrRequests) {
							// The first resource that fails jumps to the catch, marking the whole
							// result failed even though the account entry was already created.
							provisionTSSResources(objectId, resAttr);
						}
					}
					Schema schema = getSchema(req, req.getType());
					// The returned object is replaced by a fresh read of the created identity,
					// taken after the child entries were written.
					ResourceObject object = getObject(schema.getObjectType(), result.getObject().getIdentity(), null);
					result.setObject(object);
				}
			}catch(Exception e){
				// Any exception leaves a failed result carrying the exception message.
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(e.getMessage());
				if(log.isErrorEnabled()) log.error(_requestID+" Failed to create object ["+objectId+"]: " + e.getMessage(), e);
			}
		}else{
			if(log.isErrorEnabled()) log.error(_requestID + " No attribute requests found for operation.");
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError("No attribute requests found for operation.Cannot proceed.");

		}
		return result;
	}
	
	/**
	 * This method is called in modify() to change the password
	 * @param userId
	 * @param passwordRequest
	 * @throws GeneralException
	 * @throws ConnectorException 
	 * @throws NamingException 
	 */
	private void changePassword(String userId, AttributeRequest passwordRequest) throws GeneralException, ConnectorException, NamingException 
	{
		// The name passed in is replaced below by userPassword or PassPhrase according to length.
		String attrName = passwordRequest.getName();		
		Object attrVal = passwordRequest.getValue();
		Boolean adminReset = false;
		String expireAttr = ATTR_EXPIRE_NOW;
		List<ModificationItem> modsList = new ArrayList<ModificationItem>();
		branobex.object.Attributes passAttributes = passwordRequest.getArgs();
		/** Self Service Password change handling **/
		if(passAttributes!=null) {	
			// Self-service change: the existing comment explains the bind; nothing is written
			// through the admin context, and a failed bind throws NamingException back to modify.
			if(passAttributes.containsKey("currentPassword")) {
				if(log.isDebugEnabled()) log.debug(_requestID + " Application "+serverType + " inside currentPassword != null");
				// binding with "current/new" as password changes it
				String password = passAttributes.get("currentPassword") +"/"+(String)attrVal;
				Hashtable<String, String> env =getConnectionSettings(userId, password);
				LdapContext authContext = new InitialLdapContext(env, null);
				closeContext(authContext);
				authContext = null;
				if(log.isDebugEnabled()) log.debug(_requestID + " Modify self-service password successful");
				return;
			}
			// preExpire decides whether the new password is expired immediately, which is written
			// as the ExpireNow or ExpirePassPhraseNow value.
			adminReset = passAttributes.getBoolean("preExpire");
		}
		
		// "secret12", at 8 characters, goes to userPassword with ExpireNow; any value of 9 or more
		// characters goes to PassPhrase with ExpirePassPhraseNow.
		if (((String)attrVal).length() <= 8) attrName = ATTR_TSSPASSWORD;
		else {
			attrName = ATTR_TSSPASSPHRASE;
			expireAttr = ATTR_EXPIRE_PASSPHRASE_NOW;
		}
		// Both changes are ADD_ATTRIBUTE items; the expire flag is Y when preExpire is true and N
		// otherwise.
		modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,getBasicAttribute(attrName, attrVal)));
		if(adminReset) modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,getBasicAttribute(expireAttr, ATTR_VALUE_Y)));
		else modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,getBasicAttribute(expireAttr, ATTR_VALUE_N)));
		// The native identity is used directly as the entry name on the shared ldapCtx.
		ldapCtx.modifyAttributes(userId,modsList.toArray(new ModificationItem[modsList.size()]));
		if(log.isDebugEnabled()) log.debug(_requestID + " Modify password successful");
		return;
	}
	
	/**
	 * Modifies an existing object.
	 * @param req
	 * @return
	 */
	@Override
	protected ProvisioningResult modify(AbstractRequest req)
	{
		List<AttributeRequest> attrRequests = req.getAttributeRequests();
		String objectId = req.getNativeIdentity();
		HashMap<String, Hashtable<String, AttributeRequest>> entitlementAttrsMap = 
			new HashMap<String, Hashtable<String, AttributeRequest>>();
		ProvisioningResult result = new ProvisioningResult();
		// The schema is read up front because the membership lookup below needs its entitlement
		// attributes.
		Schema schema = getSchema(req, req.getType());
		if(attrRequests!=null){
			AbstractRequest newReq = getEntitlementFreeAbstarctReq(req, entitlementAttrsMap);
			// The current account is read only when entitlements are requested; if the read fails,
			// obj stays null and a Set removes no old memberships.
			if(!Util.isEmpty(entitlementAttrsMap)) {
				ResourceObject obj = null;
				try {
					obj = getObject("account", objectId, null);
				} catch(Exception e) {
					if(log.isWarnEnabled()) log.warn(_requestID + " Unble to find object "+objectId+" : "+e.getMessage());
				}
				List<String> memberOfEntitlements = new ArrayList<String>();
				// memberOfEntitlements is shared across keys and is cleared and refilled only when
				// an entitlement attribute of the same schema object type has a value on the
				// account.
				for(String key : entitlementAttrsMap.keySet()) {
					if(obj != null) {
						List<AttributeDefinition> defList = schema.getEntitlementAttributes();
						for(AttributeDefinition def : defList){
							Object value = obj.getAttribute(def.getInternalOrName());
							if(key.equalsIgnoreCase(def.getSchemaObjectType()) && value !=null) {
								memberOfEntitlements.clear();
								// The account's entitlement value is expected to be a collection
								// of strings.
								memberOfEntitlements.addAll((Collection<String>)value);
								break;
							}
						}
					}
					Hashtable<String, AttributeRequest> entitlementAttrs4Groups = entitlementAttrsMap.get(key);
					// Entitlements are provisioned before the password and other attributes, and
					// their failures are stored on the individual requests rather than on the
					// result returned here.
					if(!Util.isEmpty(entitlementAttrsMap)) provisionEntitlements(objectId, entitlementAttrs4Groups,memberOfEntitlements);
				}
			}

			AttributeRequest pwdReq = newReq.getAttributeRequest("password");
			if(pwdReq!=null){
				// The password is taken out of newReq and handled by changePassword; a failure
				// returns at once, before resources or other attributes are touched.
				newReq.remove(pwdReq);
				try{
					changePassword(objectId, pwdReq);
				}catch(Exception e){
					if(log.isErrorEnabled()) log.error(_requestID+" Failed to modify password for ["+objectId+"] : " + e.getMessage(), e);
					result.setStatus(ProvisioningResult.STATUS_FAILED);
					result.addError("Failed to modify password for ["+objectId+"] : " + e.getMessage());
					return result;
				}
			}
			
			if(newReq.getAttributeRequests() == null) newReq.setAttributeRequests(new ArrayList<AttributeRequest>());
			// Resource requests are read from the original list, provisioned directly and removed
			// from newReq only after they succeed; the first failure returns with the remaining
			// changes not applied.
			for(AttributeRequest resAttr : attrRequests) {
				String name = resAttr.getName();
				if(ATTR_FACILITIES.equals(name) || ATTR_ADMINRESOURCE.equals(name) || ATTR_ADMINFACILITY.equals(name)) {
					try {
						provisionTSSResources(objectId, resAttr);
					}catch(Exception e){
						if(log.isErrorEnabled()) log.error(_requestID+" Failed to modify ["+objectId+"] : " + e.getMessage(), e);
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addError("Failed to modify ["+objectId+"] : " + e.getMessage());
						return result;
					}
					newReq.remove(resAttr);
				}
			}
			// The remaining attribute requests go to the parent modify, and its result replaces
			// the one built here.
			result = super.modify(newReq);

		}else{
			if(log.isErrorEnabled()) log.error(_requestID + " No attribute requests found for operation.");
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError("No attribute requests found for operation.Cannot proceed.");
		}
		return result;
	}
	
	/**
	 * Provisions the given entitlements and stores a result on each request.
	 * @param userId
	 * @param entitlementAttrs
	 * @param memberOfEntitlements
	 */
	private void provisionEntitlements(String userId,
			Hashtable<String, AttributeRequest> entitlementAttrs,
			List<String> memberOfEntitlements){

		ProvisioningResult result = null;
		if(entitlementAttrs !=null && !entitlementAttrs.isEmpty()){
			// Each key of the table is an entitlement value and maps to the request that asked for
			// it; each request gets its own result.
			for(String entitlementId : entitlementAttrs.keySet()){
				AttributeRequest req = entitlementAttrs.get(entitlementId);
				if(req != null){
					result = new ProvisioningResult();
					try{
						String attrName = req.getName();
						Operation op = req.getOp();
						// Dataset entitlements take a separate path; every other entitlement is
						// treated as a group link.
						if(ATTR_DATASETS.equalsIgnoreCase(attrName)){							
							provisionDATASETPermission(userId, entitlementId, op);
						}else{
							// A Set with known memberships first removes each current group; a
							// failed removal marks the result failed, but the loop still tries the
							// remaining groups.
							if(op == Operation.Set && !Util.isEmpty(memberOfEntitlements)) {
								List<String> removedEntitlements = new ArrayList<String>();
								for(String memberOfEntitlement : memberOfEntitlements) {
									try{
										provisionGroup(userId, memberOfEntitlement, Operation.Remove);
										removedEntitlements.add(memberOfEntitlement);
									}catch(Exception exception) {
										if(log.isErrorEnabled()) log.error(_requestID + " Error occured while setting group "+entitlementId+"Unable to remove user "+userId+" from "+memberOfEntitlement+" : "+exception.getMessage());
										result.setStatus(ProvisioningResult.STATUS_FAILED);
										result.addError("Error occured while setting group "+entitlementId+"Unable to remove user "+userId+" from "+memberOfEntitlement+" : "+exception.getMessage());
									}
								}
								// Groups removed successfully are dropped from the shared list, so
								// a later entitlement of the same call does not remove them again.
								memberOfEntitlements.removeAll(removedEntitlements);
								// A Set with an empty value only clears memberships and is
								// committed without adding a group.
								if( (entitlementId == null || entitlementId.isEmpty()) && !result.isFailed()){
									result.setStatus(ProvisioningResult.STATUS_COMMITTED);
									req.setResult(result);
									continue;
								}
								// When any removal failed, each error is passed to shouldRetry and
								// the new group is not added.
								if(result.isFailed()) {
									for(Message m : (List<Message>)result.getErrors()) {
										shouldRetry(null,m.getMessage(),result);
									}
									req.setResult(result);
									continue;
								}
							}
							// Add binds the group link, Remove unbinds it, and Set binds it after
							// the removals above.
							provisionGroup(userId, entitlementId, op);
						}
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					}catch(Exception e){
						// A Remove that fails with the TSS_PROFILE_NOT_FOUND code is counted as
						// committed.
						if(ProvisioningPlan.Operation.Remove == req.getOp() && 
								e.getMessage().contains(TSS_PROFILE_NOT_FOUND)) {
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							req.setResult(result);
							continue;
						}
						if(log.isErrorEnabled()) log.error(_requestID+" Cannot "+req.getOp().toString()+" entitlement "+entitlementId+" for user:"+userId+".",e);
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addError("Cannot "+req.getOp().toString()+" entitlement "+entitlementId+e.getMessage());
					}
					// Each error message of a failed result is passed to shouldRetry along with
					// the result.
					if(result.isFailed()) {
						for(Message m : result.getErrors()) {
							shouldRetry(null,m.getMessage(),result);
						}
					}
				req.setResult(result);
				}
			}
		}
		return;
	}
	
	
	/**
	 * This method is for provisioning 
	 * datasets to TSS server.
	 * @param userId
	 * @param entitlementId
	 * @param op
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws NamingException
	 */
	private void provisionDATASETPermission(String userId,String entitlementId, Operation op)throws GeneralException, ConnectorException, NamingException {
		NamingEnumeration<SearchResult> results;
		String dataSetAccessAttr;
		if(Util.isNotNullOrEmpty(entitlementId)){
			// The value is split at its first '-': "READ-PAY.LIB" gives permission READ and
			// dataset PAY.LIB. A value without '-' makes the second substring throw
			// StringIndexOutOfBoundsException.
			String dataSetName = entitlementId.substring(entitlementId.indexOf('-')+1);
			String permissionValue = entitlementId.substring(0, entitlementId.indexOf('-'));
			dataSetAccessAttr = getRequiredStringAttribute(DATASET_ACCESS_ATTR);
			// Matches dataset entries by exact resource name, looked up under the account.
			String filter = "(&("+"tssresclass=DATASET"+")("+DATASET_RES_NAME+"="+dataSetName+"))"; 
			results=getDATASETPermissionObjects((LdapContext)ldapCtx, userId, filter);
			try {
			if(results.hasMoreElements()) {
				List<ModificationItem> modsList = new ArrayList<ModificationItem>();
				SearchResult result = null;
				Attribute attr = null;
				Attributes permAttrs = null;
				Attribute dataSetPerm=null;
				NamingEnumeration<?> dataSetPermValues;
				while (results.hasMoreElements()) {
					result = results.next();
					permAttrs = result.getAttributes();
					dataSetPerm= permAttrs.get(dataSetAccessAttr);
					// attr starts as a copy of the entry's current access values and becomes the
					// replacement value written back.
					attr = new BasicAttribute(dataSetAccessAttr);
					if(dataSetPerm!=null) {
						for(dataSetPermValues= dataSetPerm.getAll();dataSetPermValues.hasMoreElements();) {
							attr.add(dataSetPermValues.next());
						}
						closeEnumeration(dataSetPermValues);
						dataSetPermValues = null;
					} 
					// Add with current values {READ, NONE} and permission UPDATE gives {READ,
					// UPDATE}; adding NONE leaves only NONE.
					if(op == Operation.Add) {// Add
						if(PERM_NONE.equalsIgnoreCase(permissionValue)) {
							attr.clear();
						} else {
							attr.remove(PERM_NONE);
						}
						attr.add(permissionValue);
					} else if(op == Operation.Remove) { // Remove
						// Remove leaves entries that do not hold the value untouched.
						if(attr.contains(permissionValue)) attr.remove(permissionValue);
						else continue;
					} else {
						// Set replaces every current value with the single permission.
						attr.clear();
						attr.add(permissionValue);
					}	
					
					modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,attr));
					ldapCtx.modifyAttributes(result.getNameInNamespace(),modsList.toArray(new ModificationItem[modsList.size()]));
					// A non-NONE Add stops after the first matching entry; the other cases go on
					// to every matching entry.
					if(op == Operation.Add && !PERM_NONE.equalsIgnoreCase(permissionValue)) break;
				}
			} else {
				// With no entry for the dataset, Add and Set bind a new one and Remove does
				// nothing. For PAY.LIB the DN is
				// tssresname=PAY.LIB,tssresclass=DATASET,tssacidgrp=permissions,<userId>.
				if(op == Operation.Add  || op == Operation.Set) {
					BasicAttributes attrs = new BasicAttributes(true);
					attrs.put(getBasicAttribute("objectClass", ATTR_TSS_PROFLIST));
					attrs.put(getBasicAttribute(dataSetAccessAttr, permissionValue));
					StringBuilder entitlementDN = new StringBuilder();
					entitlementDN.append(DATASET_RES_NAME);
					entitlementDN.append("="+dataSetName);
					entitlementDN.append(","+"tssresclass=DATASET");
					entitlementDN.append(","+"tssacidgrp=permissions");
					entitlementDN.append(","+userId);
					LdapName ldName = new LdapName(entitlementDN.toString());
					   
					ldapCtx.bind(ldName, null, attrs);
				}
			}
			} finally {
			// The search results are closed even when a modify or bind throws.
			closeEnumeration(results);
			results = null;
			}
		}else {
			if(log.isErrorEnabled()) log.error(_requestID + " please provide appropriate entitlement value");
			// An empty or null entitlement value is rejected before any search is run.
			throw new ConnectorException("Please provide appropriate entitlement value",null, null);
		}	
		return;
	}
	
	/**
	 * This method is for provisioning resource
	 * permissions to users in TSS
	 * @param userId
	 * @param resource
	 * @throws NamingException
	 * @throws ConnectorException
	 */
	private void provisionTSSResources(String userId, AttributeRequest resource) throws NamingException, ConnectorException {
		if(resource!=null){
			String resName = resource.getName();
			Object resValue = resource.getValue();
			String objectClass = new String();
			String resourceDN = new String();
			Operation op =resource.getOperation();
			List<String> values =  new ArrayList<String>();
			// The value may be one string or a collection of strings, and each string becomes its
			// own entry.
			if(resValue instanceof String)
				values.add((String) resValue);
			else values.addAll((Collection<String>) resValue);
			for(String value :values) {
				// Each resource kind has its own container and objectClass; Facilities with value
				// FAC1 gives tssfacility=FAC1,tssacidgrp=Facilities,<userId> with class
				// tssfacility.
				switch(resName) {
				case ATTR_ADMINRESOURCE :
					resourceDN ="tssAdminResource="+value+","+"tssacidgrp=AdminResource"+",";
					objectClass = ATTR_TSS_ADMINRESOURCE;
					break;
				case ATTR_ADMINFACILITY :
					resourceDN ="tssAdminFacility="+value+","+"tssacidgrp=AdminFacility"+",";
					objectClass = ATTR_TSS_ADMINFACILITY;
					break;
				case ATTR_FACILITIES :
					resourceDN ="tssfacility="+value+","+"tssacidgrp=Facilities"+",";
					objectClass = ATTR_TSS_FACILITIES;
					break;
				}
				BasicAttributes attrs = new BasicAttributes(true);
				attrs.put(getBasicAttribute("objectClass", objectClass));
				resourceDN +=userId;
				LdapName ldName = new LdapName(resourceDN);
				// Add and Set both bind one entry per value, and Set does not unbind other
				// entries; Remove unbinds the entry, and other operations do nothing.
				if(op == Operation.Add || op == Operation.Set) ldapCtx.bind(ldName, null, attrs);
				else if(op == Operation.Remove) ldapCtx.unbind(ldName);
			}
		}else{
			// A null request is logged and rejected with a ConnectorException.
			if(log.isErrorEnabled()) log.error(_requestID + " no attribute request found");
			throw new ConnectorException("no attribute request found",null, null);
		}	

		return;
	}
	
	/**
	 * Provisions group to user if operation is Add or Set, 
	 * removes it if operation is Remove.
	 * @param userId
	 * @param entitlementId
	 * @param op
	 */
	private void provisionGroup(String userId,String entitlementId,Operation op) throws GeneralException, ConnectorException, NamingException {
		// The group link is an entry of class tssproflist named
		// tssproflist=<group>,tssacidgrp=ProfList,<userId>, where the group comes from
		// getDNComponentValue applied to the entitlement value.
		BasicAttributes attrs = new BasicAttributes(true);
		attrs.put(getBasicAttribute("objectClass", ATTR_TSS_PROFLIST));
		String groupId = getDNComponentValue(entitlementId,1);
		StringBuilder entitlementDN = new StringBuilder();
		entitlementDN.append(ATTR_TSS_PROFLIST);
		entitlementDN.append("="+groupId);
		entitlementDN.append(","+ATTR_TSS_ACIDGRP);
		entitlementDN.append("="+PROF_LIST);
		entitlementDN.append(","+userId);
		LdapName ldName = new LdapName(entitlementDN.toString());
		// Add and Set both bind the link, Remove unbinds it, and any other operation changes
		// nothing.
		if(op == Operation.Add || op == Operation.Set) ldapCtx.bind(ldName, null, attrs);
		else if(op == Operation.Remove) ldapCtx.unbind(ldName);
		return;
	}
		
	/**
	 * This method enables previously disabled accounts. Revoked attributes
	 * holding Y are set to N.
	 *@param req
	 */
	@Override
	protected ProvisioningResult enableObject(AbstractRequest req){
		String userId = "";
		ProvisioningResult result = null;
		NamingEnumeration<? extends Attribute> attrs = null;
		try {
			userId = req.getNativeIdentity();

			// A request without a native identity fails before the directory is read.
			if (Util.isNullOrEmpty(userId)){
				throw new ConnectorException(" No object id specified for enable provisioning request. Cannot proceed with request.",null,null);
			}
			if (log.isInfoEnabled()) log.info(_requestID + " Enabling object:" + userId);
			
			// Without configured revokedAttrs there is nothing to reset, so the request fails.
			List<String> revokedAttrs = (List<String>) getAttribute(REVOKED_ATTRS);
			if(Util.isEmpty(revokedAttrs))
				throw new ConnectorException(" No revokedAttrs attribute is specified. Operation not allowed",null,null);
			Attributes ldapAttrs = null;
			// Only the configured revoked attributes of the account are read.
			ldapAttrs = ldapCtx.getAttributes(userId, revokedAttrs.toArray(new String[revokedAttrs.size()]));
			attrs = ldapAttrs.getAll();
			List<AttributeRequest> attrRequests = new ArrayList<AttributeRequest>();
			while(attrs.hasMoreElements()){
				Attribute attr = attrs.nextElement();
				// Only the first value of each attribute is checked. With revokedAttrs [A, B], A
				// holding Y and B holding N, a single request setting A to N is built.
				if(ATTR_VALUE_Y.equalsIgnoreCase((String)attr.get())) 
					attrRequests.add(new AttributeRequest(attr.getID(),Operation.Set,ATTR_VALUE_N));
			}
			// When no attribute holds Y, the request fails with "Account already enabled."
			if(Util.isEmpty(attrRequests)) throw new ConnectorException(" Account already enabled.",null,null);

			// The Set requests are appended to the incoming request and sent through modify, which
			// passes them to the parent modify as ordinary attributes.
			if(req!=null) req.addAll(attrRequests);
			result = modify(req);
			if (log.isInfoEnabled()) log.info(_requestID + " Enabled account");
		} catch (Exception e) {
			// A failure before modify runs leaves result null, so a new failed result is created
			// here.
			if(result == null) result = new ProvisioningResult();
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getMessage());
			if(log.isErrorEnabled()) log.error(_requestID+" Failed to enable object ["+userId+"]: " + e.getMessage(), e);
		} finally {
			// The attribute enumeration is closed whether enabling succeeded or failed.
			closeEnumeration(attrs);
			attrs = null;
		}
		return result;
	}

}
