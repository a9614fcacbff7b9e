package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class SAPInternalConnector extends AbstractConnector{

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    public Partition _partition;
    /**
     * Static, so one value is shared by every connector instance. authenticate clears it on each
     * call.
     */
    public static ResourceObject _object;
    public boolean _isAuthReq=false;
    public String _authUser;
    public String _authPasswd;
    public boolean _selfService;
    public String _prodPasswordValue;

    private ISAPDirectExceptionHandlerService sapDirectExceptionHandlerService;

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

        String objecttype = partition.getObjectType() ;
        if( Util.isNullOrEmpty(objecttype))
            objecttype = "account";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("partition", partition);

        // The partition travels to the iterator in the options map under the key "partition".
        return iterateObjects(objecttype, null, map);
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
                                                 Map<String,Object> options)
            throws ConnectorException {

        if(log.isDebugEnabled()) {
            log.debug("Inside getIterator Partition");
        }

        List<Partition> partitions = new ArrayList<Partition>();;
        Schema   s = getSchema(objectType);
        boolean partition = Util.otob(getSchemaConfig(s, "partitionMode", isAccount(s)));
        if ( partition ) {
            List<String> statements = Util.asList( getSchemaConfig(s, "partitionStatements", isAccount(s)) );
            if ( Util.size( statements ) > 0 ) {
                statements = filterNullStatements(statements);

                // every configured statement may have been null
                if ( Util.size( statements ) > 0 ){
                    for(int i = 0; i < statements.size(); i++) {
                        String statement = statements.get(i);
                        Partition p = new Partition();
                        p.setName( getPartitionName( objectType, i, statements.size(), statement ) );
                        p.setAttribute( "partitionStatement", statement );
                        p.setObjectType(objectType);
                        partitions.add(p);
                    }
                }
            } else {
                // This is raised only when the configured list is empty. A list holding only null
                // entries reaches the null return instead.
                throw new ConnectorException("Partitioning was " +
                        "enabled on the application, but there are no configured statements.");
            }
        }

        // Callers get null, not an empty list, when partitioning is off or every statement was
        // null.
        return ( partitions.size() > 0 ) ? partitions : null;
    }


    /**
     * This method sets Low and High values in selection parameter of BAPI_USER_GETLIST
     */
    public void setLimitsToBapiUserGetList(JCoFunction function, Schema schema) throws ConnectorException {

        try {
            if (_partition == null) {
                throw new ConnectorException("Partitioning was enabled on the application, "
                        + "but there are no configured statements.");
            }
            if(log.isDebugEnabled()) {
                log.debug("Partition is " + _partition);
            }

            String query = (String) _partition.getAttribute("partitionStatement");
            if(log.isDebugEnabled()) {
                log.debug("Partition statement is " + query);
            }

            if (Util.isNotNullOrEmpty(query)) {
                // When validatePartition returns false, no selection row is added and no error is
                // raised.
                if (validatePartition(query)) {
                    JCoFieldIterator iterator = null;
                    String firstVal = null;
                    String lastVal = null;
                    int len = query.trim().length();
                    // The upper bound is the last character of the statement raised by one code
                    // point. Because BT is an inclusive range, names that extend the upper prefix
                    // still fall inside it. For "A-C", LOW is "A" and HIGH is "D", so "CZZZ" is
                    // included. For "AA-CZ", LOW is "AA" and HIGH is "C[".
                    char lastChar = (char) (query.charAt(len - 1) + 1);
                    String ch = String.valueOf(lastChar);
                    // Everything before the first '-' is the lower bound. A statement without '-'
                    // makes indexOf return -1, and substring then throws, which is wrapped below.
                    firstVal = query.substring(0, query.indexOf('-')).trim();
                    lastVal = query.substring(query.indexOf('-') + 1,
                            len - 1).trim()
                            + ch;
                    if(log.isDebugEnabled()) {
                        log.debug("first val is " + firstVal + " lastVal is " + lastVal);
                    }

                    JCoTable table = getTable(function, "SELECTION_EXP");
                    if (table != null) {
                        // appendRow makes the new row current, so the field iterator below writes
                        // into that row only.
                        table.appendRow();
                        iterator = table.getFieldIterator();
                    }


                    if (iterator != null) {
                        while (iterator.hasNextField()) {
                            JCoField field = iterator.nextField();
                            // The row selects USERNAME BT LOW..HIGH. Field names are matched
                            // without regard to case.
                            if (field.getName().equalsIgnoreCase("PARAMETER")) {
                                field.setValue("USERNAME");
                            }
                            if (field.getName().equalsIgnoreCase("OPTION")) {
                                field.setValue("BT");
                            }
                            if (field.getName().equalsIgnoreCase("LOW")) {
                                field.setValue(firstVal);
                            }
                            if (field.getName().equalsIgnoreCase("HIGH")) {
                                field.setValue(lastVal);
                            }
                        }
                    }
                }
            } else {
                throw new ConnectorException("A partition configured during iteration, "
                        + "but the partition did not contain a statement to execute.");
            }
        } catch (Exception e) {
            // Every failure is wrapped again, including the ConnectorExceptions thrown above.
            throw new ConnectorException(e);
        }

    }

    private String getPartitionName(String objectType, int i, int n, String statement) {

        // For index 0 of 3 statements, this reads "... partition 1 of 3. Statement = ...".
        String name = Util.capitalize(objectType) + " partition " + (i + 1) + " of " + n + ". Statement = " + statement;

        return name;
    }

    private List<String> filterNullStatements(List<String> statements) {

        List<String> filteredList = new ArrayList<String>();

        if (!Util.isEmpty(statements)) {
            for (String string : statements) {
                if (Util.isNothing(string)) {
                    log.warn("Found null partition statement in JDBC configuration for app '" + getApplication().getName()
                            + "' skipping invalid parition...");
                } else {
                    filteredList.add(string);
                }
            }
        }

        return filteredList;
    }

    /**
     * Test configuration establishes a connection with the target
     * application using the credentials of the application definition.
     * <p/>
     * We execute a ping command against the destination which will
     * report any errors on failure.
     *
     * @throws ConnectionFailedException
     * @throws ConnectorException
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            LoggerUtil.setApplication(getApplication().getName());
            LoggerUtil.setAppType(getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            // This clears credentials left by an earlier authenticate before connecting.
            _isAuthReq = false;
            _authUser = null;
            _authPasswd = null;
            JCoDestination dest = connect();
            if (dest == null) {
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));
            }
            dest.ping();
        } catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP.", e);
        } catch (Exception e) {
            sapDirectExceptionHandlerService.handleException(e, null,
                    ISAPDirectExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
        }
    }

    /**
     * Authenticates the given user against the target system with the
     * given credentials. When SAP reports an authorization failure for a
     * user whose initial password still has to be changed, an
     * ExpiredPasswordException carrying the account is thrown.
     *
     * @param userName
     * @param password
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     */
    @Override
    public ResourceObject authenticate(String userName, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        try {

            if (log.isInfoEnabled())
                log.info("Inside authenticate  for user " + userName);

            if (_object != null) {
                _object = null;
            }

            JCoDestination desti = null;
            _isAuthReq = true;

            if (!Util.isNotNullOrEmpty(userName) || !Util.isNotNullOrEmpty(password)) {
                throw new AuthenticationFailedException("Username and password is required");
            }

            if (log.isDebugEnabled())
                log.debug("userName " + userName);

            // The upper-cased name is the one used for the USR02 lookup and carried by
            // ExpiredPasswordException.
            _authUser = userName.toUpperCase();
            _authPasswd = password;
            try {
                connectForAuth();
            } catch (ConnectorException ce) {
                boolean changePasswordScenario = false;
                // This is rethrown unchanged so an expired password is not reported as a wrong
                // password.
                if (ce instanceof ExpiredPasswordException) {
                    throw ce;
                } else {
                    String msg = ce.getMessage();
                    // Only this message leads to the new-user check. Any other connection failure
                    // is a plain authentication failure.
                    if (Util.isNotNullOrEmpty(msg) && msg.contains("Authorization failed."))
                        changePasswordScenario = true;
                }

                if (changePasswordScenario) {

                    Application app = getApplication();
                    Attributes attrs = app.getAttributes();
                    Properties properties = getProperties(attrs);
                    // This reconnects with the application's own configured properties, because
                    // the user's credentials were just rejected.
                    getProvider().setApplicationAttributes(app, properties);
                    desti = getProvider().connectByDestinationProvider(app.getName(), true);
                    // A rejected user that still counts as new is reported as expired, together
                    // with its account object.
                    if (newUser(desti, _authUser)) {
                        _object = getObject("account", _authUser, null);
                        throw new ExpiredPasswordException(_authUser, _object);
                    } else {
                        throw new AuthenticationFailedException("Username or password is not correct.");
                    }
                } else {
                    throw new AuthenticationFailedException("Username or password is not correct.");
                }
            }
        } catch (ObjectNotFoundException obe) {
            throw obe;
        } catch (ExpiredPasswordException epe) {
            // Re-attaches the account. If the exception came straight from connectForAuth, _object
            // may still be null here.
            epe.setResourceObject(_object);
            throw epe;
        } catch (AuthenticationFailedException afe) {
            throw afe;
        } catch (ConnectorException ce) {
            throw new ConnectorException(ce);
        } catch (Exception e) {
            throw new ConnectorException(e);

        } finally {
            // Reset on every exit, success or failure.
            _isAuthReq = false;
        }

        return _object;
    }

    /**
     * A user counts as new when it never logged on (LTIME 000000) and its
     * password state in USR02 is 1, 2 or 3.
     */
    public boolean newUser(JCoDestination dest, String userName) throws ConnectorException {

        boolean userCreated = false;
        List<String> conditions = new ArrayList<String>();
        // quotes are doubled so the name stays inside the literal
        conditions.add("BNAME = '" + String.valueOf(userName).replace("'", "''") + "'");
        List<String> fields = new ArrayList<String>();
        fields.add("LTIME");
        fields.add("PWDSTATE");

        String field_separator = ",";
        List<String> userList = null;

        if (log.isDebugEnabled())
            log.debug("Executing RFC_READ_TABLE call to USR02 table");
        // Rows come back as "LTIME,PWDSTATE" because of the field order and separator given here.
        userList = querySAPTable(dest, "USR02", conditions, fields, "DATA", field_separator);

        if (!Util.isEmpty(userList)) {
            Iterator iterator = userList.iterator();
            while (iterator.hasNext()) {
                String user_name = (String) iterator.next();

                if (Util.isNotNullOrEmpty(user_name)) {
                    // For a row "000000,1", ltime is "000000" and pwdstate is "1", so the user
                    // counts as new. A row without a comma makes substring throw.
                    String ltime = user_name.substring(0, user_name.indexOf(","));
                    String pwdstate = user_name.substring(user_name.indexOf(",") + 1, user_name.length());
                    pwdstate = pwdstate.trim();
                    // A single matching row is enough. Later rows cannot reset the flag.
                    if (ltime.equalsIgnoreCase("000000") && (pwdstate.equals(new String("1")) || pwdstate.equals(new String("2")) || pwdstate.equals(new String("3")))) {
                        userCreated = true;
                    }

                }
            }
        }

        return userCreated;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {

        Attributes attr = new Attributes();
        // Reset per plan so a previous plan's self-service state is not reused.
        _selfService = false;
        ProvisioningResult finalResult = new ProvisioningResult();
        finalResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        if (log.isDebugEnabled())
            log.debug("Provisioning started.");

        if (null != plan) {
            try {

                String prodPwdvalue = null;
                // This falls back to "X" when the attribute is not set.
                _prodPasswordValue = (prodPwdvalue = getStringAttribute("productivePasswordValue")) != null ? prodPwdvalue : "X";

                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan: ");
                    log.debug(getLoggingPlan(plan).toXml());
                }

                List<Identity> requesters = plan.getRequesters();
                String nativeIdentity = plan.getNativeIdentity();
                if (Util.isNotNullOrEmpty(nativeIdentity)) {
                    // Self-service means the plan's native identity equals the name of one of its
                    // requesters.
                    Iterator it = Util.iterate(requesters).iterator();
                    while (it.hasNext()) {
                        Identity reqtr = (Identity) it.next();
                        if (null != reqtr) {
                            if (nativeIdentity.equals(reqtr.getName())) {
                                _selfService = true;
                                break;
                            }

                        }

                    }

                    // The "requester" plan argument is consulted only when the plan lists no
                    // requesters.
                    if (Util.isEmpty(requesters)) {
                        attr = plan.getArguments();
                        if (!Util.isEmpty(attr)) {
                            String requesterName = attr.getString("requester");
                            if (Util.isNotNullOrEmpty(requesterName)) {
                                if (nativeIdentity.equals(requesterName)) {
                                    _selfService = true;
                                }
                            }
                        }
                    }

                }

                List<AbstractRequest> allRequests = plan.getAllRequests();
                if (Util.size(allRequests) > 0) {
                    ProvisioningResult result = null;
                    AbstractRequest acctReq;
                    for (Iterator<AbstractRequest> reqI = allRequests.iterator(); reqI.hasNext(); ) {
                        acctReq = reqI.next();

                        try {
                            // Each request gets its own result, so one failing request does not
                            // stop the others.
                            result = new ProvisioningResult();
                            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            handleObjectRequest(acctReq);
                        } catch (Exception rfce) {

                            result.setStatus(ProvisioningResult.STATUS_FAILED);

                            if (log.isErrorEnabled())
                                log.error("\nException occured in handling Object Request. ", rfce);
                            shouldRetry(rfce, null, result);
                            if (log.isErrorEnabled())
                                log.error("Set status retry");

                            result.addError(rfce.getMessage());
                            // Warnings and errors already on the request's result are copied,
                            // because setResult below replaces that result.
                            ProvisioningResult sapAcctResult = acctReq.getResult();

                            if (sapAcctResult != null) {
                                if (!Util.isEmpty(sapAcctResult.getWarnings())) {
                                    for (Message m : sapAcctResult.getWarnings()) {
                                        result.addWarning(m.getMessage());
                                    }
                                }
                                if (!Util.isEmpty(sapAcctResult.getErrors())) {
                                    for (Message m : sapAcctResult.getErrors()) {
                                        result.addError(m.getMessage());
                                    }
                                }
                            }
                            acctReq.setResult(result);
                            continue;
                        }
                        // Warnings are kept for the same reason on the success path.
                        ProvisioningResult sapAcctResult = acctReq.getResult();
                        if (sapAcctResult != null && !Util.isEmpty(sapAcctResult.getWarnings())) {
                            for (Message warnMsg : sapAcctResult.getWarnings()) {
                                result.addWarning(warnMsg.getMessage());
                            }
                        }

                        // Deleted objects are not read back. Every other committed request returns
                        // the object as it now stands.
                        if (result.getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && !acctReq.getOp().equals(ObjectOperation.Delete)) {
                            String objectType = Connector.TYPE_ACCOUNT;
                            if (acctReq.isGroupRequest()) {
                                objectType = Connector.TYPE_GROUP;
                            }
                            // A failure here is outside the per-request try. It reaches the outer
                            // catch and aborts the remaining requests.
                            result.setObject(getObject(objectType, acctReq.getNativeIdentity(), null));
                        }
                        acctReq.setResult(result);

                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Final Provisioning plan: ");
                    log.debug(getLoggingPlan(plan).toXml());
                }

            } catch (Exception pex) {
                if (log.isErrorEnabled())
                    log.error("\nException occured in handling Object Request. ", pex);
                finalResult.addError(pex.getMessage());
                finalResult.setStatus(ProvisioningResult.STATUS_FAILED);
                throw new GeneralException(pex);
            }

        } else {
            throw new GeneralException("No plan found for requested operation");
        }

        if (log.isDebugEnabled())
            log.debug("Provisioning completed.");

        // This is always COMMITTED. Per-request outcomes are stored on each request's own result.
        return finalResult;
    }

}
