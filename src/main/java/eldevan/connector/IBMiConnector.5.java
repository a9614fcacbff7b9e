package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.User;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.Schema;

public class IBMiConnector extends AbstractConnector {
    private static ConnectorLogger log;

    private boolean m_bMoreUsers = false;
    private boolean m_bMoreGroups = false;
    private String user = null;
    
    AS400 _system;
    Enumeration _userEnum;
    Map<String, List<String>> authorizationListDetails = null;
    
    private Map<String, Map<String, Object>> account;
    private Map<String, Map<String, Object>> group;
     
    private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException {
        
        // Both flags are reset on every call, so a call that reads no profile reports that nothing
        // more remains.
        m_bMoreUsers = m_bMoreGroups = false;
                
        if ("account".equals(objectType)) {
            try {
                if (_userEnum == null) {  //Set only once for first Single call, rest calls refresh from there only
                    // Setup runs only while _userEnum is null; once it is set, later calls just
                    // read the next entry.
                    getConnection();
                    prepare();
                    loadDefaultFunctions();
                    
                    schema = config.getSchema("account");
                    buildAdditionalAttrMap(schema);
                    
                    log.debug(() -> "Account aggregation started");
                }
                
                // One profile is read per call; empty profile names are skipped
                while (true) {
                    if (_userEnum != null && _userEnum.hasMoreElements()) {
                        User u = (User) _userEnum.nextElement();
                        String uName = u.getUserProfileName();
                        
                        if (uName == null || uName.trim().isEmpty()) {
                            // A blank name is treated as a skippable entry only while the
                            // connection is alive; with a dead link it is reported as a connection
                            // failure.
                            if (_system.isConnectionAlive() == true) {
                                log.warn(() -> "Null or empty User Profile skipped.");
                                // Skipping moves on to the next entry in the same call, so one
                                // call can pass over several blank profiles.
                                continue;
                            }
                            throw new ConnectorException("Failed to connect to IBMi Machine.");
                        }
                        buildMap(u, true, authorizationListDetails);
                        // This flag does not survive the last profile: the block below resets it
                        // to false in the same call. So true means more profiles remain after this
                        // one.
                        m_bMoreUsers = true;
                    }

                    // True both when the enumeration is exhausted and when setup never produced
                    // one. Either way the connection is closed.
                    if ((_userEnum != null && !_userEnum.hasMoreElements()) || _userEnum == null) {
                        //To avoid any reference is left
                        m_bMoreUsers = false;
                        closeConnection();
                        // Dropping the map makes buildAdditionalAttrMap load it again on the next
                        // aggregation, since it only builds the map while it is null.
                        authorizationListDetails = null;
                        
                        log.debug(()-> "AULT map cleared");
                        
                        log.debug(()-> "Account aggregation ended");
                    }
                    break;
                }
            } catch (Exception e) {
                log.error(() -> "Account aggregation failed. ", e);
                // The full exception is logged above, but only its message is carried in the
                // rethrown ConnectorException.
                throw new ConnectorException(e.getMessage());
            }
            
            return account;
        } else if ("group".equals(objectType)) {
            try {
                if (_userEnum == null) {
                    getConnection();
                    prepare();
                    loadDefaultFunctions();
                    
                    schema = config.getSchema("group");
                    buildAdditionalAttrMap(schema);
                    
                    log.debug(() -> "Group aggregation started");
                }
                
                // One profile is read per call; empty profile names are skipped
                while (true) {
                    if (_userEnum != null && _userEnum.hasMoreElements()) {
                        User u = (User) _userEnum.nextElement();
                        String uName = u.getUserProfileName();
                        
                        if (uName == null || uName.trim().isEmpty()) {
                            if (_system.isConnectionAlive() == true) {
                                log.warn(() -> "Null or empty Group Profile skipped.");
                                continue;
                            }
                            throw new ConnectorException("Failed to connect to IBMi Machine.");
                        }
                        buildMap(u, false, authorizationListDetails);
                        m_bMoreGroups = true;
                    }

                    if ((_userEnum != null && !_userEnum.hasMoreElements()) || _userEnum == null) {
                        log.debug(() -> "Group aggregation ended");
                        
                        //To avoid any reference is left
                        m_bMoreGroups = false;
                        closeConnection();
                        authorizationListDetails = null;
                    }
                    
                    log.debug(() -> "AULT map cleared");
                    break;
                }
            } catch (Exception e) {
                log.error(() -> "Group aggregation failed. ", e);
                throw new ConnectorException(e.getMessage());
            }
            
            return group;
        }
        
        // Any other object type returns the account map without reading a profile.
        return account;
    }
    
    private void buildAdditionalAttrMap(Schema schema) {
        try {
            boolean needsAuthorizationListAttributes = false;

            if (schema != null) {
                List<String> schemaList = schema.getAttributeNames();
                
                if (schemaList != null) {
                    needsAuthorizationListAttributes = schemaList.contains("AUTL");

                    // The authorization list map is loaded only when the schema names AUTL, and at
                    // most once until it is cleared.
                    if ((needsAuthorizationListAttributes == true) && (authorizationListDetails == null)) {
                        authorizationListDetails = buildAUTLMap();
                        
                        log.debug(() -> "AULT map created");
                    }

                    buildAttributeMap("*ALL", schemaList);
                }
            }
        } catch (Exception e) {
            // Failures here are logged but not thrown, so aggregation goes on without the extra
            // attributes.
            log.error(() -> "Exception in buildAdditionalAttrMap " + e);
        }
    }
    
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Every feature is reported, whatever the object type.
        return Arrays.asList(Connector.Feature.values());
    }
    
    @Override
    public List<String> getSupportedObjectTypes() {
        List<String> objectTypes = super.getSupportedObjectTypes();
        objectTypes.add("group");
        
        return objectTypes;
    }
    
    @Override
    public void close() {
        closeConnection();
    }
}
