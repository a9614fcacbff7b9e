/*
 * Runs a DirSync delta search for one domain as a Callable, so several domains can be fetched in
 * parallel. It pages through every result without keeping entries, so that the iterator advances
 * to the final sync cookies. It then returns them keyed by domain. Any failure, or an empty cookie
 * map, yields a map holding only the domain DN mapped to null, so callers always get an entry for
 * the domain.
 */
package branobex.connector.activedirectory;

import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import branobex.connector.ADLDAPConnector;
import branobex.connector.RPCService;
import branobex.object.Schema;

public class CookieFetcher implements Callable<Map<String, HashMap<String, String>>> {
  private static ConnectorLogger _log = ConnectorLogger.getLogger(CookieFetcher.class);
  private String _domainDN;
  private String _searchDN;
  private Schema _schema;
  private ADLDAPConnector _connectorInstance;
  private RPCService _rpcService;
  
  public CookieFetcher(ADLDAPConnector connectorInstance, Schema schema, String domainDN, String searchDN, RPCService rpcService) {
    _domainDN = domainDN;
    _searchDN = searchDN;
    _schema = schema;
    _connectorInstance = connectorInstance;
    _rpcService = rpcService;
  }
  
  public Map<String, HashMap<String, String>> call()
    throws Exception
  {
    boolean hasMore = true;
    Map<String, HashMap<String, String>> cookieMap = null;
    Map<String, Object> options = new HashMap();
    // Asks the iterator to start a fresh DirSync rather than resume from a stored cookie.
    options.put("initializeDirSync", Boolean.valueOf(true));
    
    cookieMap = new HashMap();
    try {
      // DirSyncIterator is an inner class, so it must be created through the connector instance.
      ADLDAPConnector.DirSyncIterator dirSync = _connectorInstance.new DirSyncIterator(_schema, options, false);
      dirSync.init(_schema, _domainDN, _searchDN, _rpcService);
      
      _log.debug(() -> new StringBuilder().append("Initiating delta cookie search for domain: ").append(_domainDN).toString());
      
      // The first page is requested before the loop so the loop body always has a result set to
      // drain.
      dirSync.searchDelta();
      // Drain every page of results until searchDelta reports nothing further
      while (hasMore)
      {
        if (dirSync.getResultSet() != null) {
          while (dirSync.getResultSet().hasMoreElements()) {
            // Entries are read and discarded; only the cookie state the iterator builds up matters
            // here.
            dirSync.getResultSet().next();
          }
        }
        hasMore = dirSync.searchDelta();
      }
      cookieMap = dirSync.getCookieMap();
    } catch (Exception e) {
      _log.error(() -> new StringBuilder().append("Failed to get cookie for domain : ").append(_domainDN).toString(), e);
    }
    if ((cookieMap == null) || (cookieMap.size() == 0)) {
      cookieMap = new HashMap();
      cookieMap.put(_domainDN, null);
    }
    return cookieMap;
  }
}
