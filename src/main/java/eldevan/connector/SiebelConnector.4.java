package eldevan.connector;
import com.siebel.data.SiebelException;
import connector.common.logging.ConnectorLogger;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;

/**
 * The Siebel connector does Aggregation of Accounts and groups
 *
 */


public class SiebelConnector extends AbstractConnector {

    SiebelAggregation siebAccAggr;
    SiebelAggregation siebGrpAggr;
      
    private static ConnectorLogger log;
    
    private Map<String, Map<String, Object>> accounts;
    private Map<String, Map<String, Object>> groups ;

    /**
     * For aggregation the connector has to remember how often it was called to get the next object.
     */
    private boolean m_bMoreUsers1;
    private boolean m_bMoreGroups;
    private int m_nUserPage;
    private int m_nGroupPage;
    
    
    /**
     * One aggregated record: its identity attribute and its attribute map.
     */
    class AggrObject {
        String identityAttr;
        Map<String, Object> attMap;
    }
    
    /**
     * Reads the next object of the current object type from Siebel and puts it into the connector's map,
     * which is cleared first.
     */
    private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException {
            
        // Only "account" and "group" are handled. Comparing from the literal means a null
        // objectType reaches the final else and throws instead of failing with a
        // NullPointerException.
        if ("account".equals(objectType)) {
            // Initialize Siebel
            if (!(siebAccAggr.isInitDone())) {
                try {
                    siebAccAggr.init();
                } catch (SiebelException e1) {
                    // The bean is released before the error propagates, and the caller sees only a
                    // ConnectorException that wraps the Siebel cause.
                    siebAccAggr.release();
                    log.error(() -> {
                        return "Initializing Siebel data bean failed during Aggregation.";
                    }, e1);
                    throw new ConnectorException("Initializing Siebel data bean failed during Aggregation." + e1.getMessage(), e1);
                }
            }


            if (m_bMoreUsers1 == true) {
                // The map is cleared before each read, so the returned map holds at most one
                // account. When no record is left it comes back empty, and that marks the end of
                // aggregation.
                accounts.clear();
                try {
                    // Read the next account from Siebel 
                    AggrObject aggObj = (siebAccAggr.getNextRecord());

                    if (aggObj == null) {
                        // A null record ends paging. Later calls skip the read and return the same
                        // empty map without touching Siebel.
                        m_bMoreUsers1 = false;
                    } else {
                        accounts.put( aggObj.identityAttr,aggObj.attMap );
                        log.debug(() -> { return "Account retrieved: "+ aggObj.identityAttr; });
                    }
                    // This counts every read, including the one that found no record.
                    m_nUserPage++;
                } catch (SiebelException e) {
                    siebAccAggr.release();
                    log.error(() -> {
                        return "Failed to fetch Accounts from Siebel ";
                    }, e);
                    throw new ConnectorException("Failed to fetch Accounts from Siebel " + e.getMessage(), e);
                }

            }
            return accounts;
        } else if ("group".equals(objectType)) {
            // Initialize Siebel
            if (!(siebGrpAggr.isInitDone())) {
                try {
                    siebGrpAggr.init();
                } catch (SiebelException e1) {
                    siebGrpAggr.release();
                    log.error(() -> {
                        return "Initializing Siebel data bean failed during Aggregation. ";
                    }, e1);
                    throw new ConnectorException("Initializing Siebel data bean failed during Aggregation. " + e1.getMessage(), e1);
                }
            }
            // Groups are paged the same way as accounts, one record per call, with an empty map at
            // the end.
            if (m_bMoreGroups  == true) {
                groups.clear();
                try {
                    // Read the next group from Siebel and store it in a map
                    AggrObject aggObj = (siebGrpAggr.getNextRecord());

                    if (aggObj == null) {
                        m_bMoreGroups = false;
                    } else {
                        groups.put(aggObj.identityAttr,aggObj.attMap);
                        log.debug(() -> { return "Group retrieved: "+ aggObj.identityAttr; });
                    }
                    m_nGroupPage++;
                } catch (SiebelException e) {
                    siebGrpAggr.release();
                    log.error(() -> {
                        return "Failed to fetch Entitlements from Siebel ";
                    }, e);
                    throw new ConnectorException("Failed to fetch Entitlements from Siebel " + e.getMessage(), e);
                }
            }
            return groups;
        } else {
            throw new ConnectorException("Unhandled object type: " + objectType);
        }
        
    }

 
}
