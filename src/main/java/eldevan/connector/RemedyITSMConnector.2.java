package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.QuerySourceValues;
import com.bmc.arsys.api.StatusInfo;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Log;

/**
 * Connector for Remedy ITSM that reports the group and account object types and every Feature
 * value; init() reads the config and logs in through ARServerUser.
 */
public class RemedyITSMConnector extends AbstractConnector {

    private ARServerUser _arServer;
    private String _serverName;
    private String _admin;
    private String _password;
    private int _pageSize;
    private int _port;

    private boolean useAccIDBasedQualifier;
    private boolean useGrpIDBasedQualifier;
    private String customAccQualifier;
    private String customGrpQualifier;

    private String _appType;
    private int _id;
    private String _form;
    private Filter _filter;
    private QualifierInfo _qualInfo;
    private List<Entry> _listPriFormEntries;
    private List<QuerySourceValues> _querySourceValues;
    private OutputInteger _nMatches;
    private String _strQualification;
    private int _cnt;
    String endId;
    long end;
    private static ConnectorLogger log = ConnectorLogger.getLogger(RemedyITSMConnector.class);
    Iterator<Map<String, Object>> it;
    boolean _first;
    private Map<String, Map<String, Object>> _accounts;
    private Map<String, Map<String, Object>> _groups;
    private String operation;

    /**
     * Loads the objects map and returns an iterator over its values.
     */
    public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
        // The cause's text is used for the message, falling back to the exception's own message
        // when there is no cause or its text is empty.
        try {
            // Each call replaces the stored iterator with one over the values of a fresh
            // getObjectsMap() result.
            this.it = getObjectsMap().values().iterator();
        } catch (Exception e) {
            String errorMsg = "";
            if (e.getCause() != null) {
                errorMsg = e.getCause().toString();
            }
            if (errorMsg.isEmpty()) {
                errorMsg = e.getMessage();
            }
            // errorMsg is reassigned above, so the lambda needs this effectively final copy.
            String errMsg = errorMsg;
            log.error(() -> "IterateNextPage failed with exception" + errMsg, e);
            throw new ConnectorException("Exception occurred " + errorMsg, e);
        }
        return this.it;
    }

    /**
     * Both constructors set the same defaults: page size 500, port 0 and ID-based qualifiers on
     * for accounts and groups.
     */
    public RemedyITSMConnector() throws Exception {
        super();
        useAccIDBasedQualifier = true;
        useGrpIDBasedQualifier = true;
        customAccQualifier = null;
        customGrpQualifier = null;
        _id = 0;
        _form = "";
        _cnt = 0;
        endId = "PPL000000000000";
        end = 0;
        it = null;
        _first = true;
        _accounts = new HashMap<String, Map<String, Object>>();
        _groups = new HashMap<String, Map<String, Object>>();
        operation = "UPDATE";

        _serverName = null;
        _admin = null;
        _password = null;
        _pageSize = 500;
        _port = 0;
        _appType = null;
        _id = 0;
        _form = null;
        _filter = null;
        _qualInfo = null;
        _listPriFormEntries = null;
        _querySourceValues = null;
        _nMatches = null;
        _strQualification = null;
        log.debug(() -> "inside default constructor of RemedyITSMConnector");
    }

    public RemedyITSMConnector(ConnectorConfig config, Log log) throws Exception {
        super(config, log);
        useAccIDBasedQualifier = true;
        useGrpIDBasedQualifier = true;
        customAccQualifier = null;
        customGrpQualifier = null;
        _id = 0;
        _form = "";
        _cnt = 0;
        endId = "PPL000000000000";
        end = 0;
        it = null;
        _first = true;
        _accounts = new HashMap<String, Map<String, Object>>();
        _groups = new HashMap<String, Map<String, Object>>();
        operation = "UPDATE";

        _serverName = null;
        _admin = null;
        _password = null;
        _pageSize = 500;
        _port = 0;
        _appType = null;
        _id = 0;
        _form = null;
        _filter = null;
        _qualInfo = null;
        _listPriFormEntries = null;
        _querySourceValues = null;
        _nMatches = null;
        _strQualification = null;
        log.debug("Inside parameterised constructor of RemedyITSMConnector");
    }

    @Override
    public void close() {
        // Logout only happens once init has created the server object; before init, close does
        // nothing.
        if (_arServer != null) {
            log.debug(() -> "Before logout");
            _arServer.logout();
            log.debug(() -> "After logout");
        }
    }

    /**
     * Get the set of features supported by this Connector.
     */
    @Override
    public List<Feature> getSupportedFeatures(String objectType) {
        return Arrays.asList(Feature.values());

    }

    /**

     * Get the set of objects types supported by this Connector.

     */

    @Override
    public List<String> getSupportedObjectTypes() {

        // Adds to the list returned by the superclass in place, so that list must be mutable.
        List<String> types = super.getSupportedObjectTypes();

        types.add("group");
        types.add("account");

        return types;

    }

    private void init()
 {
        String port = null;

        _serverName = this.config.getString("serverName");
        // Port is optional, and a missing or blank value leaves _port at 0. A non-numeric value
        // makes parseInt throw NumberFormatException outside the ARException catch below.
        if (this.config.getString("port") != null) {
            port = config.getString("port").trim();
        }

        if (port != null && !port.isEmpty()) {
            this._port = Integer.parseInt(port);
        }

        _admin = config.getString("admin");
        _password = config.getString("password");

        _arServer = new ARServerUser();

        // Each flag defaults to true when its key is absent; a present key is read with
        // getBoolean.
        this.useAccIDBasedQualifier = this.config.getConfig().containsKey("useAccIDBasedQualifier") ? this.config
                .getBoolean("useAccIDBasedQualifier") : true;
        this.useGrpIDBasedQualifier = this.config.getConfig().containsKey("useGrpIDBasedQualifier") ? this.config
                .getBoolean("useGrpIDBasedQualifier") : true;
        this.customAccQualifier = this.config.getString("customAccountQualifier");
        this.customGrpQualifier = this.config.getString("customAccountQualifier");

        log.debug(() -> "serverName - " + this._serverName);
        log.debug(() -> "_admin - " + this._admin);
        try {

            _arServer.setServer(_serverName);
            // A blank port string is still non-null after trim, so setPort is called with 0 in
            // that case.
            if (port != null) {
            _arServer.setPort(this._port);
            }
            _arServer.setUser(this._admin);
            _arServer.setPassword(this._password);
            _arServer.login();
            log.debug(() -> "Login successful");
            // Login can return normally and still leave entries in the last status list. Any entry
            // with message number 59 fails init with a ConnectorException.
            List info = _arServer.getLastStatus();
            if (info != null) {
                int infoLen = info.size();
                for (int i = 0; i < infoLen; i++) {
                    if (((StatusInfo) info.get(i)).getMessageNum() == 59L) {
                        log.debug(() -> "User name is incorrect, no such user exists");
                        throw new ConnectorException("No such user exists.");
                    }
                }
            }
        } catch (ARException e) {
            throw new ConnectorException("Exception Occurred in init " + e.getMessage(), e);
        }

    }

    public void testConnection() throws ConnectorException {
        try {
            // Each call runs a full init, which builds a new ARServerUser and logs in. Any
            // failure, including a bad port value, is rethrown as a ConnectorException.
            init();
        } catch (Exception e) {
            log.error(() -> "Test Connection failed " + e.getMessage(), e);
            throw new ConnectorException("Test Connection failed with exception - " + e.getMessage(), e);
        }
    }


}
