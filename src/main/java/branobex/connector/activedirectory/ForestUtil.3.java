package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.object.Application;

public class ForestUtil {

	/**
	 * The tracing logger. 
	 */
	private static ConnectorLogger _log;
	
	/**
	 * Map of DN vs corresponding cached ldap context. 
	 */
	private Map<String, LdapContext> _contextMapToResolveSID;
	
	/**
	 * The private ADLDAPConnector instance. 
	 */
	private ADLDAPConnector _connectorInstance;
	
	private Map<String, Integer> _cacheMembershipsCount;
	
	
    /**
	 * This is method to retrieve the domain security
	 * identifier based on the domain DN
	 *
	 * @param ctx The active directory context
	 * @param domainDN
	 * @return domain sid
	 * @throws NamingException
	 */
	private String getObjectSecurityIdentifierDomain(LdapContext ctx, final String domainDN) throws NamingException{
		
		// Stays "" when no domainDNS object is found under domainDN.
		String domainSID = "";
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		
		NamingEnumeration result = ctx.search(_connectorInstance.getCompositeName(domainDN, ctx), 
				"(&(objectClass=domainDNS))",
				searchControls);
		if (result.hasMoreElements()){
			SearchResult searchResult = (SearchResult) result.nextElement();
			Attributes attributes = searchResult.getAttributes();
			// objectSid is binary and is converted to its "S-..." string form.
			domainSID = ADLDAPConnector.SIDToString((byte[])attributes.get(ADLDAPConnector.ATTR_OBJECT_SID).get());
		}
		
		
		// This effectively final copy is needed because the logging lambda cannot capture the
		// reassigned domainSID.
		final String ldSID = domainSID;
		//Trace Logging
		_log.debug(() -> new StringBuilder("Returning Sid for").append(domainDN).append(" - ").append(ldSID).toString());
		
		return domainSID;
	}
    
    /**
	 * Get the domain security identifier contained in the specified identifier.
	 * @param identifier 
     * @return The domain security identifier
	 */
	private String getDomainSecurityIdentifier(String identifier){
		
		String userDomainSid = "";		
		// Keeps only "S" plus the first six dash groups, which drops the trailing RID. Example:
		// "S-1-5-21-111-222-333-1104" gives "S-1-5-21-111-222-333". Returns "" when no such run is
		// found.
		Pattern domainSidPattern = Pattern.compile("S(-\\d*){6}");
		Matcher cnMatcher = domainSidPattern.matcher(identifier);
		if (cnMatcher.find()){
			userDomainSid = cnMatcher.group();
		}
		return userDomainSid;
	}
	
	/**
	 * Retrieve the objectSid from identifier
	 * @param identifier 
	 * @return objectsid
	 */
	private String getForeignUserObjectSid(String identifier){
		
		String foreignIdentityObjectSID = "";	
		
		// Matches the whole run of dashes and digits after the first "S", so the RID is kept.
		// Example: "S-1-5-21-111-222-333-1104" is returned unchanged. Returns "" when nothing
		// matches.
		Pattern userSidPattern = Pattern.compile("S[-\\d]+");
		Matcher sidMatcher = userSidPattern.matcher(identifier);
		if (sidMatcher.find()){
			foreignIdentityObjectSID = sidMatcher.group();
		}
		return foreignIdentityObjectSID;
	}
	
	/**
	 * Query Active Directory for the provided objectSid and return the DN and objectGUID of the user.
	 * @param objectSid 
	 * @param rootDN RootDN where search should be performed
	 * @return
	 * @throws NamingException 
	 * @throws ConnectorException
	 */
	private Map<String, Object> queryManagedSystemForObjectSid(String objectSid, String rootDN) throws Exception {
		
		
		//Trace Logging
		_log.debug(() -> new StringBuilder("Getting DN for the security identifier: ").append(objectSid).append(", with 'rootDN' as: ").append(rootDN).toString());
		
		Map<String, Object> userAttrs = new HashMap<>();
	
		LdapContext domainCtx = null;
		
		// Cached contexts are keyed by removeSpacesFromDN(rootDN), so every lookup, store and
		// replacement must use that same key form.
		if (!Util.isEmpty(_contextMapToResolveSID) && _contextMapToResolveSID.containsKey(removeSpacesFromDN(rootDN))) {
			domainCtx = _contextMapToResolveSID.get(removeSpacesFromDN(rootDN)); 
		} else {
			domainCtx = createContextForDN(rootDN);
			_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
		}
		if (domainCtx != null) {
			
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchControls.setReturningAttributes(new String[]{ADLDAPConnector.ATTR_DN, ADLDAPConnector.ATTR_OBJECT_GUID});
			
			NamingEnumeration result = null;
			
			try{
				result = domainCtx.search(getCompositeName(rootDN, domainCtx),
						new StringBuilder("(&(objectSid=").append(objectSid).append(")(objectClass=user)(objectCategory=person))").toString(),
						searchControls);
				
			} catch(NamingException ex){
				
				//Trace Logging
				_log.info(() -> new StringBuilder("ObjectSid look up failed with cached context ").append(ex.getMessage()).append(", Performing retry").toString());
				
				// The cached context may have gone stale, so it is closed, rebuilt, re-cached and
				// tried once more. A second NamingException propagates to the caller.
				_connectorInstance.closeContext(domainCtx);
				domainCtx = createContextForDN(rootDN);
				_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
				
				result = domainCtx.search(getCompositeName(rootDN, domainCtx),
						new StringBuilder("(&(objectSid=").append(objectSid).append(")(objectClass=User)(objectCategory=person))").toString(),
						searchControls);
				
				//Trace Logging
				_log.debug(() -> "ObjectSid look up succeeded on retry with new ldapContext");
			}
			
			// Only the first match is used. With no context or no match, an empty map is returned.
			if (result != null && result.hasMoreElements()) {
				SearchResult searchResult = (SearchResult) result.nextElement();
	            Attributes attributes = searchResult.getAttributes();
	            userAttrs.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(attributes, ADLDAPConnector.ATTR_DN));
	            // objectGUID is read as raw bytes and converted to its string form.
	            userAttrs.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString((byte[]) attributes.get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));
			}
		}
		return userAttrs;
	}
	
	/**
	 * Retrieve attributes from managed system for the provided object.
	 * @param identity 
	 * @return
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	private Map<String, Object> queryManagedSystemForUserAttributes(String identity, List<String> attrsToReturn) {
		
		//Trace Logging
		_log.debug(() -> new StringBuilder("Contacting managed system to fetch the attributes for: ").append(identity).toString());
		
		Map<String, Object> userAttributes = null;
		LdapContext domainCtx = null;
		
		try {
			// Unlike the SID lookup, this context is never cached. It is built per call and closed
			// in the finally block.
			domainCtx = createContextForDN(_connectorInstance.getDomainDNFromSearchDN(identity));
			if (domainCtx != null) {
			
			
				NamingEnumeration attrs = domainCtx.getAttributes(identity, attrsToReturn.toArray(new String[attrsToReturn.size()])).getAll();
				
				userAttributes = new HashMap<>();
				while (attrs.hasMoreElements()) {
					Attribute attr = (Attribute) attrs.nextElement();
					// Attribute.get() keeps only one value of a multi-valued attribute.
					userAttributes.put(attr.getID(), attr.get());
				}
			}
		} catch (Exception e) {
			
			//Trace Logging
			_log.warn(() -> new StringBuilder("Unable to fetch requested attributes for ").append(identity).append(" ").append(e.getMessage()).toString());
		} finally {
			_connectorInstance.closeContext(domainCtx);
			domainCtx = null;
		}
		// Callers always get a non-null map.
		return Util.isEmpty(userAttributes) ? Collections.emptyMap() : userAttributes;	
	}	
	
	
	/**
	 * Returns the total count of cached memberships over all DNs
	 */
	public int getCacheMembershipsCount() {
		
		int membershipsCount = 0;
		// Sums the stored counts across all DNs.
		for (String dn : Util.safeIterable(_cacheMembershipsCount.keySet())) {
			membershipsCount += _cacheMembershipsCount.get(dn);
		}
		return membershipsCount;
	}	

	/**
	 * Sets membership count corresponding to a DN in cache
	 * @param dn 
	 * @param count
	 */
	public void setMembershipCountForDn(String dn, int count) {
		// Counts are silently dropped when no map is present.
		if (_cacheMembershipsCount != null ) {
			_cacheMembershipsCount.put(dn, count);
		}
	}
	
	/**
	 * Prints cache membership count for diagnostic purposes 
	 */
	public void printCacheMembershipsCount() {
			
		if (!Util.isEmpty(_cacheMembershipsCount)) {
			for (String dn : _cacheMembershipsCount.keySet()) {
				// The message supplier is built only when info logging is enabled.
				_log.info(() -> new StringBuilder("Total memberships for ").append(dn).append(" are ").append(_cacheMembershipsCount.get(dn)).toString()); 
			}
		}
	}
	
	/**
	 * Clear membership counts for all DNs in cache
	 */
	public void clearMembershipCountForAllDns() {
		
		if (_cacheMembershipsCount != null) {
			_cacheMembershipsCount.clear();
		}
	}
	
	/**
	 * Delegates call to connector
	 * @param name
	 */
	public boolean getBooleanAttribute(String name) {
		return _connectorInstance.getBooleanAttribute(name);
	}
	
	/**
	 * Delegates call to connector
	 * 
	 */
	public int get_requestID() {
		return _connectorInstance.get_requestID();
	}
	
	/**
	 * Delegates call to connector
	 */
	public Application getApplication() {
		return _connectorInstance.getApplication();
	}
	
	/**
	 * Delegates call to connector
	 */
	public Object getAttribute(String name) {
		return _connectorInstance.getAttribute(name);
	}
	
}
