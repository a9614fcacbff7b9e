package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

@SuppressWarnings({ "unused", "unchecked", "deprecation", "serial" })
public abstract class MembershipIterator {

	protected Collection<MembershipSearch> _groupMembershipSearches;
	protected Schema _schema;
	protected ADLDAPConnector _connectorInstance;
	protected Map<String, LdapContext> _domainSettingContextMap;
    protected AbstractObjectIterator<ResourceObject> _iterator;
    protected String _baseDN;
    protected RPCService _rpcService;

	protected ConnectorLogger _log;

	/**
	 * Creates the iterator for a collection of membership searches, without an RPC service.
	 */
	@SuppressWarnings("static-access")
	public MembershipIterator(ADLDAPConnector connectorInstance, AbstractObjectIterator<ResourceObject> iterator, Schema schema, Collection<MembershipSearch> searches) {
		_log = ConnectorLogger.getLogger(MembershipIterator.class);
		this._iterator = iterator;
		this._groupMembershipSearches = searches;
		this._connectorInstance = connectorInstance;
		this._schema = schema;
	}

	/**
	 * Creates the iterator for a single membership search using the given RPC service.
	 * @param iterator - this is the group iterator
	 */
	@SuppressWarnings("static-access")
	public MembershipIterator(ADLDAPConnector connectorInstance, AbstractObjectIterator<ResourceObject> iterator, Schema schema, MembershipSearch singleSearch, RPCService rpcService) {
		_log = ConnectorLogger.getLogger(MembershipIterator.class);
		this._iterator = iterator;
		
		// A single search is wrapped in a list so that ldapIteratorInit handles both constructors
		// the same way.
		this._groupMembershipSearches = new ArrayList<MembershipSearch>();
		this._groupMembershipSearches.add(singleSearch);
		this._connectorInstance = connectorInstance;
		this._schema = schema;
		this._rpcService = rpcService;
	}
	
	// Membership reads request only the DN and member attributes.
	public static Map<String, Object> createGroupMembershipOptions() {
        Map ops = new HashMap();
        List attrs = new ArrayList();
        attrs.add(ADLDAPConnector.ATTR_DN);
        attrs.add(ADLDAPConnector.ATTR_MEMBER);
        ops.put("attributeNames", attrs);
        return ops;
    }


	/**
	 * to check whether conenctor is in multi-domain mode
	 */
	private boolean isMutliDomain() {
		// Multi-domain mode is on exactly when the domainSettings list has entries.
		List<String> domainDNs = (List)_connectorInstance.getAttribute("domainSettings");
		boolean multiDomain = !Util.isEmpty(domainDNs);
		return multiDomain;
	}

	/**
	 * method to get a LdapContext object for the given DN, this will create a new context if the existing context for the DN fails validation.
	 * @throws ConnectorException
	 */
	@SuppressWarnings("static-access")
	private LdapContext getContext(String baseDN) throws ConnectorException {
	    boolean multiDomain = isMutliDomain();
	    //if connector is not in multi-domain mode, then simply return the ldapContext to iterate over containers.
	    if(!multiDomain) {
	        return _connectorInstance.connect();
	    } else {
	        LdapContext ctx = null;
	        //verify whether the current context is valid to fetch data for given baseDN
            try {
                // A null context here means no domain entry in domainSettings covers this base DN.
                ctx = _connectorInstance.getContextForDN(_domainSettingContextMap, baseDN);
                if(ctx == null) {
                    String domainDN = ADUtil.lookupDNFromDomainCtxMap(_domainSettingContextMap, baseDN);
                    String domainMissingMsg = Util.isEmpty(domainDN) ? ("The searchDN " + _baseDN + " does not have domain defined in domainSettings") : "";
                    throw new ConnectorException("Unable to get context for searchDN: " + _baseDN + domainMissingMsg);
                }
                //if we are not able to authenticate the context of the domain, try creating a new context for the domain
                if(!ConnectionManager.validateLDAPContext(ctx, baseDN)) {
                    
                    _log.warn(() -> { return "Failed Validation for context of domain: " + baseDN; });
                    ctx = _connectorInstance.createContextForDN(baseDN, _rpcService);
                    //set the _domainSettingContextMap with new context created
                    //a context it replaces is closed here, those left in the map are closed by close()
                    LdapContext staleCtx = _domainSettingContextMap.put(ADUtil.removeSpacesFromDN(baseDN), ctx);
                    if (staleCtx != null && staleCtx != ctx) {
                        _connectorInstance.closeContext(staleCtx);
                    }
                    _log.debug(() -> { return "New context created for domain: " + baseDN; });
                }
                if (ctx != null) {
                    _log.debug(()-> { return "Adding extendedDN control to the ldapContext to get DN values in extended format"; });
                    // The extended-DN control is added only when a group schema exists and its
                    // native identity is a GUID. Otherwise DN values come back in the normal
                    // format.
                    if (_connectorInstance.getApplication().getSchema("group") != null && ADUtil.isNativeIdentityGUID(_connectorInstance.getSchema("group"))) {
                        List<Control> controlList = new ArrayList<Control>();
                        Control extendedDNControl = ExtendedDN.getExtendedDNControl();
                        controlList.add(extendedDNControl);
                        ADUtil.addControlsToTheLDAPContext(ctx, controlList);
                    }
                }
            } catch (Exception e) {
                _log.error(() -> { return _connectorInstance.get_requestID() + " Exception occured in getContext(): "; }, e);
                throw new ConnectorException(e.getMessage()); 
            }
            return ctx;
	    }
	}
	
	protected boolean hasNext() {
	    return _iterator.hasNext();
    }

	protected ResourceObject next() {
	    return _iterator.next();
    }

	protected Integer get_requestID() {
		return _connectorInstance.get_requestID();
	}

	protected void initializeDomainContextMap(String domainDN) throws ConnectorException, GeneralException {
		// This overload passes no RPC service when building the domain context map.
		initializeDomainContextMap(domainDN, null);
		return ;
	}

	protected void initializeDomainContextMap(String domainDN, RPCService rpcService) throws ConnectorException, GeneralException {
        if(isMutliDomain()) {
        	_domainSettingContextMap = _connectorInstance.createDomainCtxMapFromDomainSetting(true, domainDN, rpcService);
        }
	}

	// By default the base DN itself is used as the container name.
	protected String getContainerName(String baseDn) {
		return baseDn;
	}


	/**
	 * Adds a container iterator for each membership search to the LDAP iterator.
	 * @throws ConnectorException
	 */ 
    @SuppressWarnings("rawtypes")
    protected void ldapIteratorInit() throws ConnectorException {
        try {
            _log.debug(() -> { return (get_requestID() + " Initializing GroupMembershipIterator object."); });
            //validate that the _iterator object is instance of LDAPIterator
            if(!(_iterator instanceof LDAPConnector.LDAPIterator)) {
                throw new ConnectorException("Invalid Iterator type, Excepted " + LDAPConnector.LDAPIterator.class + " got " + _iterator.getClass());
            }
            LDAPConnector.LDAPIterator typedcastedIterator = (LDAPConnector.LDAPIterator)_iterator;
            // Each search overwrites _baseDN before anything else, so getContext and its error
            // messages always refer to the search currently being set up.
            for (MembershipSearch search : Util.iterate(_groupMembershipSearches)) {
                String filterString = getFilterString(search);
                _baseDN = search.getBaseDN();
                // In multi-domain mode the map is built only once, from the domain of the first
                // search's base DN, and later searches reuse it. In single-domain mode it stays
                // null, so this call repeats for every search and does nothing.
                if(_domainSettingContextMap == null) {
                    this.initializeDomainContextMap(_connectorInstance.getDomainDNFromSearchDN(_baseDN), _rpcService);
                }
                SearchControls ctls = getSearchControls(_schema.getObjectType(), createGroupMembershipOptions());
                LdapContext ctx = this.getContext(_baseDN);
                if(ctx != null) {
                    // A container iterator is created for each search that yields a context.
                    // Searches without one are only logged and skipped.
                    LDAPConnector.ContainerIterator containerIter = _connectorInstance.new ContainerIterator(_schema, ctx, getContainerName(_baseDN), filterString, ctls);
                    typedcastedIterator.getIterators().push(containerIter);
                    _log.debug(() -> { return (get_requestID() + " Inserted Containeriterator object for " + _baseDN + ";filter:" + filterString); });
                } else {
                    _log.debug(() -> { return (get_requestID() + " Could not create LDAPContext for: " + _baseDN); });
                }
            }
            // Fails only when no search produced a container iterator. The exception is then
            // wrapped into a ConnectorException below.
            if(typedcastedIterator.getIterators().empty()) {
                _log.warn(() -> { return (get_requestID() + " No containers specified to iterate."); });
                throw new GeneralException("No containers specified to iterate.");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    
    /**
     * Abstract method to return the filter-string.
     * @param search
     * @throws ConnectorException
     */
    protected abstract String getFilterString(MembershipSearch search) throws ConnectorException;
    
    protected abstract SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException;

    /**
     * Method which is used to preload the membership table  of connector.
     * @throws ConnectorException
     */
    public abstract void preloadMembership(boolean prepareMemcache) throws ConnectorException;

    /**
     * abstract method to initialize the group-membership-cache of the connector.
     * @throws ConnectorException
     */
    public abstract void init() throws ConnectorException ;

    
    public void close() {
        this._iterator.close();
        _connectorInstance.closeContextForDomains(_domainSettingContextMap);
        // The RPC call to dispose the shell is made only when a request ID is present.
        if(get_requestID() != null) {
        	_connectorInstance.initiateRPCToDisposeShell();
        }
    }
}
