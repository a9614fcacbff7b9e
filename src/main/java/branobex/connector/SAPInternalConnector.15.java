package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.rfc.exceptions.RfcException;
import connector.common.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

@SuppressWarnings({ "ucd", "unchecked" })
public class SAPInternalConnector extends AbstractConnector {
    private static Log                        log;

    /**
     * For Pass Through Authentication to SAP Portal.
     */
    public boolean                            _isAuthReq                                   = false;

    // _authUser and _authPasswd replace the application's user and password only for the first
    // connect in connectForAuth.
    public String                             _authUser                                    = null;

    public String                             _authPasswd                                  = null;

    // checkForExceptionsInTable only ever sets this to false, on error number 124.
    public boolean                            _isEntityExisting;

    /**
     * Flag checks if role to be skipped during getObjectAll successfully.
     */
    public boolean                            _skipInactiveRoles                           = false;

    /**
     * Initialized from SAP System Date.
     */

    public String                             _aggrDate;

    /**
     * Used to format date.
     */
    private DateFormat                        serverDateFormatter                          = null;

    // This field is static and shared by all instances. connectForAuth loads it only while it is
    // null.
    public static ResourceObject              _object                                      = null;

    private static JoinPoint.StaticPart       ajc$tjp_94;
    private static JoinPoint.StaticPart       ajc$tjp_95;
    private static JoinPoint.StaticPart       ajc$tjp_96;
    private static JoinPoint.StaticPart       ajc$tjp_97;
    private static JoinPoint.StaticPart       ajc$tjp_98;
    private static JoinPoint.StaticPart       ajc$tjp_99;
    private static JoinPoint.StaticPart       ajc$tjp_100;
    private static JoinPoint.StaticPart       ajc$tjp_101;
    private static JoinPoint.StaticPart       ajc$tjp_102;
    private static JoinPoint.StaticPart       ajc$tjp_103;
    private static JoinPoint.StaticPart       ajc$tjp_104;
    private static JoinPoint.StaticPart       ajc$tjp_105;

    /**
     * Authenticates the pass through user against the SAP system and then
     * restores the application's own credentials.
     * 
     * @throws ConnectorException
     */
    public void connectForAuth() throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException,
	    ConnectionFailedException {

	// The join point built from ajc$tjp_94 goes to the tracing aspect on entry, normal exit and
	// throw, and the throwable is rethrown unchanged. Every method below follows the same pattern
	// with its own ajc$tjp field.
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_94, this, this);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    JCoDestination destinationOriginal = null;
	    String USER = null;
	    String PWD = null;
	    Application app = null;
	    boolean inException = false;
	    Attributes attrs = null;
	    Properties properties = null;
	    try {

		app = getApplication();
		Object userNamFromApp = app.getAttributeValue("user");

		if (userNamFromApp != null) {
		    USER = (String) userNamFromApp;
		}

		Object passFromApp = (String) app.getAttributeValue("password");
		if (passFromApp != null) {
		    PWD = (String) passFromApp;
		}

		// The application's own user and password were saved in USER and PWD first. Now the
		// pass-through credentials are written into the application and pushed to the provider, so
		// the next connect authenticates as the pass-through user.
		app.setAttribute("user", _authUser);
		app.setAttribute("password", _authPasswd);
		attrs = app.getAttributes();
		properties = getProperties(attrs);
		getProvider().setApplicationAttributes(app, properties);
		getProvider().connectByDestinationProvider(app.getName(), true);

		/**
		 * Put the Original values back.
		 */
		app.setAttribute("user", USER);
		app.setAttribute("password", PWD);
		attrs = app.getAttributes();
		properties = getProperties(attrs);
		// The provider is reset to the application's own credentials before connecting again, so
		// calls on destinationOriginal run under the application account and not the pass-through
		// user.
		getProvider().setApplicationAttributes(app, properties);
		destinationOriginal = getProvider().connectByDestinationProvider(app.getName(),
			false);

	    } catch (JCoException jce) {

		// Setting inException keeps the finally block from loading the account after any failure.
		inException = true;

		/**
		 * Put the Original values back.
		 */
		app.setAttribute("user", USER);
		app.setAttribute("password", PWD);

		// The original credentials are restored even though the JCo error is rethrown below. A
		// failure here is only logged, so it cannot replace that error.
		try {
		    attrs = app.getAttributes();
		    properties = getProperties(attrs);
		    getProvider().setApplicationAttributes(app, properties);

		    destinationOriginal = getProvider().connectByDestinationProvider(app.getName(),
			    false);

		} catch (Exception e) {
		    if (log.isWarnEnabled()) {
			log.warn("Exception in destination init. " + e.getMessage());
		    }
		}

		int err = jce.getGroup();

		switch (err) {

		// Group 103 goes to handleException. If that throws nothing, the switch breaks and the
		// method goes on to the finally block with inException set.
		case 103:
		    /**
		     * Call Exception handler that will find the exact exception
		     * and throw an appropriate exception to IIQ.
		     */
		    handleException(jce);
		    break;

		case 102:
		    throw new ConnectionFailedException(
			    "Server is DOWN or Connection parameters are incorrect.\n", jce);

		default:
		    throw new ConnectionFailedException(jce);
		}
	    }

	    catch (ObjectNotFoundException e) {

		inException = true;
		throw e;
	    } catch (ExpiredPasswordException e) {

		inException = true;

		/**
		 * Set Resource Object.
		 */
		e.setResourceObject(_object);
		throw e;
	    } catch (AuthenticationFailedException e) {

		inException = true;
		throw e;
	    } catch (ConnectorException e) {

		// The catches above rethrow their exception unchanged. Any other ConnectorException or
		// exception is wrapped in a new ConnectorException.
		inException = true;
		throw new ConnectorException(e);
	    } catch (Exception e) {

		inException = true;
		throw new ConnectorException(e);
	    } finally {
		// The account is read here only when both connects succeeded and _object is still null.
		// Because _object is static, one loaded value is shared by every connector instance, and
		// later calls skip this read while it stays set.
		if (_object == null && !inException) {

		    // Set expired password in Resource Object.
		    if (newUser(destinationOriginal, _authUser)) {

			// When newUser reports the pass-through user on the application's destination, the
			// account is loaded and an ExpiredPasswordException carrying it is thrown from the
			// finally block, so the caller gets it even though both connects succeeded.
			_object = getObject("account", _authUser, null);
			throw new ExpiredPasswordException(_authUser, _object);
		    } else {
			if (_object == null) {
			    _object = getObject("account", _authUser, null);
			}
		    }
		}
		// _isAuthReq is cleared on every exit path, including thrown exceptions.
		_isAuthReq = false;
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Method to handle Exception.
     * 
     * @param e
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     * @throws ConnectorException
     */
    public void handleException(JCoException e) throws ObjectNotFoundException, AuthenticationFailedException,
	    ExpiredPasswordException, ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_95, this, this, e);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    // This walks exactly three cause levels: the cause of e, that cause's cause, which must be
	    // an RfcException, and the cause of that one. If any link is missing, the method returns
	    // without throwing.
	    Throwable cause1 = e.getCause();
	    if (cause1 != null) {
		if (log.isDebugEnabled()) {
		    log.debug("Inside cause1 " + cause1);
		}
		Throwable cause2 = cause1.getCause();
		if (cause2 != null && cause2 instanceof RfcException) {
		    if (log.isDebugEnabled()) {
			log.debug("Inside cause2 " + cause2);
		    }
		    RfcException rf1 = (RfcException) cause2.getCause();
		    if (rf1 != null) {
			String errorMsgNum = rf1.getMessageNumber();
			// An empty message number is taken as a failed logon. Number 341 with RFC_NO_AUTHORITY
			// as its first parameter becomes an authorization failure. Any other number returns
			// without throwing.
			if (Util.isNotNullOrEmpty(errorMsgNum)) {
			    log.debug("Got rfcException messageNumber  " + errorMsgNum);

			    if (errorMsgNum.equalsIgnoreCase("341")) {

				String[] msgParams = rf1.getMessageParameters();
				// With no message parameters the JCo exception is wrapped instead, so msgParams[0]
				// is never read from an empty array.
				if (Util.isEmpty(msgParams)) {
				    throw new ConnectorException(e);
				}
				if (msgParams[0].equalsIgnoreCase("RFC_NO_AUTHORITY")) {
				    throw new ConnectorException("Authorization failed.");
				}
			    }
			} else {
			    throw new AuthenticationFailedException();
			}
		    }
		}
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e1) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e1);
	    throw e1;
	}
    }

    /**
     * Checks the RETURN structure of the given function.
     * Note: this method will throw exception only if there is an error message
     * in the return structure. For a warning just write it as warn.
     * 
     * @param function
     *            JCoFunction object to be traversed for return structure.
     * @throws ConnectorException
     */
    public void checkForExceptions(JCoFunction function) throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_96, this, this, function);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    // failIfNotExists is false, so a function without a RETURN export structure returns
	    // quietly.
	    JCoStructure returnTable = getStructure(function, "RETURN", false);
	    if (returnTable != null) {
		String type = returnTable.getString("TYPE");

		if (isErrorType(type)) {
		    /**
		     * Throw an exception with error string.
		     */
		    throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
			    + returnTable.getString("MESSAGE") + "]");
		}

		String bapiMessage = returnTable.getString("MESSAGE");

		if (Util.isNotNullOrEmpty(bapiMessage)) {
		    /**
		     * At this point it will check for warnings - if any -write
		     * it in warn log.
		     */
		    if (type.equals("W")) {
			if (log.isWarnEnabled()) {
			    log.warn("Warning from SAP while executing function [" + function.getName() + " ] "
				    + bapiMessage);
			}
		    }
		}
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * 
     * This method checks the Return Table for BAPI return messages and accoding
     * to the type of messages raises exceptions pr adds warnings.
     * 
     * @param function
     *            JCoFunction object to be traversed for return table.
     * @param request
     *            AbstractRequest object.
     * @throws ConnectorException
     */
    @SuppressWarnings("deprecation")
    private void checkForExceptionsInTable(JCoFunction function, ProvisioningPlan.AbstractRequest request)
	    throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_97, this, this, function,
		request);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    /**
	     * Get RETURN Table.
	     */
	    JCoTable returnTable = getTable(function, "RETURN");

	    // One ProvisioningResult gathers errors and warnings from all rows and replaces the
	    // request's result at the end.
	    ProvisioningResult provResult = new ProvisioningResult();
	    List<Message> listWarnings = new ArrayList<Message>();
	    if (returnTable != null) {
		if (!returnTable.isEmpty()) {
		    // isEmpty is checked first, so the do-while's first read always lands on a real row.
		    returnTable.firstRow();
		    do {
			/**
			 * Set TYPE.
			 */
			String type = returnTable.getString("TYPE");

			/**
			 * Checking for error - starts.
			 */
			if (isErrorType(type)) {

			    String messNumStr = returnTable.getString("NUMBER");
			    String bapiMessage = returnTable.getString("MESSAGE");

			    if (Util.isNotNullOrEmpty(messNumStr)) {
				// Error number 124 clears _isEntityExisting. The row is still recorded as an error
				// below.
				if (messNumStr.equals("124")) {
				    _isEntityExisting = false;

				    if (log.isErrorEnabled()) {
					log.error("Exception " + returnTable.getString("MESSAGE"));
				    }
				}
			    }
			    /**
			     * Add the error message to provResult object.
			     */
			    if (request != null && Util.isNotNullOrEmpty(bapiMessage)) {

				/** ENTRY IGNORED * */
				if (!((Util.getString(bapiMessage)).contains("entry is ignored") || (Util
					.getString(bapiMessage)).contains("entry ignored"))) {

				    provResult.addError(bapiMessage);
				    request.setResult(provResult);

				}
			    }
			    /**
			     * Throw an exception.
			     */
			    String exceptionMsg = getCustomizeMessage(returnTable, messNumStr);
			    // Only the license errors handled by getCustomizeMessage stop the loop at once.
			    // Other error rows are collected and the loop continues.
			    if (Util.isNotNullOrEmpty(exceptionMsg)) {
				throw new ConnectorException(exceptionMsg);}
			}
			/**
			 * Warning.
			 */
			else {

			    String customizeMessage = returnTable.getString("MESSAGE");
			    if (Util.isNotNullOrEmpty(customizeMessage)) {

				// Add warning in case of BAPI return message
				// type is 'W'.
				if (type.equals("W")) {
				    if (log.isWarnEnabled()) {
					log.warn("Warning from SAP while executing function [" + function.getName()
						+ "]" + customizeMessage);
				    }
				    listWarnings.add(new Message(customizeMessage));
				}
			    }
			}

		    }

		    while (returnTable.nextRow());
		    // Warnings already on the request's result are kept and the new ones appended. For
		    // example, 1 existing warning plus 2 rows of type W gives 3 warnings.
		    if (listWarnings != null) {
			List<Message> warningList = new ArrayList<Message>();
			if (request != null) {
			    if (request.getResult() != null) {
				if (!Util.isEmpty(request.getResult().getWarnings())) {
				    warningList = request.getResult().getWarnings();
				}
			    }
			}
			warningList.addAll(listWarnings);
			provResult.addWarning(warningList);
		    }

		    if (request != null) {
			request.setResult(provResult);
		    }

		    /**
		     * Throw an exception with error string.
		     */
		    if (!(Util.isEmpty(provResult.getErrors()))) {
			// This is thrown after the result is set, so the request keeps the collected errors.
			// The message text comes from the row the cursor is on after the loop, which need not
			// be an error row.
			throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
				+ returnTable.getString("MESSAGE") + "]");
		    }
		}
	    }

	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Builds a customized message for license assignment errors (message
     * class BV, numbers 256, 258 and 261); returns null for any other message.
     */
    private String getCustomizeMessage(JCoTable returnTable, String messNumStr) {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_98, this, this, returnTable,
		messNumStr);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    String customizeMessage = null;
	    String licNm = null;
	    String messID = returnTable.getString("ID");
	    if (Util.isNotNullOrEmpty(messID)) {
		// Only message ID BV is considered. 261 maps to one license name and 256 or 258 to
		// another, and any other ID or number leaves the result null.
		if (messID.equals("BV") && Util.isNotNullOrEmpty(messNumStr)) {

		    if (messNumStr.equals("261")) {
			licNm = "Multi-Client/System User";
		    }
		    if (messNumStr.equals("256")
			    || messNumStr.equals("258")) {

			licNm = "Substitute";
		    }
		    if (!(Util.isEmpty(licNm))) {
			if (log.isDebugEnabled()) {
			    log.debug("Exception while assignment of license data with associated metadata :"
				    + returnTable.getString("MESSAGE"));
			}
			// Example: ID BV with number 258 gives "Requested Contractual User Type ID
			// 'Substitute' required additional meta data , for which provisioning is not
			// supported."
			customizeMessage = "Requested Contractual User Type ID " + "'" + licNm + "' "
				+ "required additional meta data , for which provisioning is not supported.";
		    }

		}
	    }
	    String result = customizeMessage;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    customizeMessage);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Checks and returns true if the given return parameter represents an error
     * type.
     * 
     * @param type
     * @return true for any non-empty type other than S, W and I.
     */

    protected boolean isErrorType(String type) {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_99, this, this, type);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    boolean isErrorType = false;
	    // A null or empty type is never an error. Any other letter, such as E or A, is.
	    if (Util.isNotNullOrEmpty(type)) {
		if (!type.equals("S") && !type.equals("W") && !type.equals("I")) {
		    isErrorType = true;
		}
	    }
	    boolean result = isErrorType;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    Conversions.booleanObject(isErrorType));
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Retrives exportStructure according to given parameters. *
     * 
     * @param function
     *            JCoFunction object to lookup for the structure.
     * @param structureName
     *            Name of the structure to be returned.
     * 
     * @param failIfNotExists
     *            Boolean value ihat indicates if exception to be thrown for
     *            missing structure.
     * @throws ConnectorException
     * 
     */

    public JCoStructure getStructure(JCoFunction function, String structureName, boolean failIfNotExists)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_100, this, this, new Object[] { function,
		structureName, Conversions.booleanObject(failIfNotExists) });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    JCoStructure structure = null;

	    // Any throwable from the lookup, including an unknown structure name, is swallowed unless
	    // failIfNotExists is true, and null is returned.
	    try {
		structure = function.getExportParameterList().getStructure(structureName);

	    } catch (Throwable t) {
		if (failIfNotExists) {
		    throw new ConnectorException(t);
		}
	    }
	    JCoStructure result = structure;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, structure);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Retrives import Structure according to given parameters. *
     * 
     * @param function
     *            JCoFunction object to lookup for the structure.
     * @param structureName
     *            Name of the structure to be returned.
     * 
     * @param failIfNotExists
     *            Boolean value ihat indicates if exception to be thrown for
     *            missing structure.
     * @throws ConnectorException
     * 
     */

    public JCoStructure getImportStructure(JCoFunction function, String structureName, boolean failIfNotExists)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_101, this, this, new Object[] {
		function, structureName, Conversions.booleanObject(failIfNotExists) });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    JCoStructure importStructure = null;

	    // This works like getStructure but reads the import parameter list. Failures give null
	    // unless failIfNotExists is true.
	    try {
		importStructure = function.getImportParameterList().getStructure(structureName);

	    } catch (Throwable t) {
		if (failIfNotExists) {
		    throw new ConnectorException(t);
		}
	    }
	    JCoStructure result = importStructure;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    importStructure);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Retrives import String according to given parameters. *
     * 
     * @param function
     *            JCoFunction object to lookup for the String.
     * @param stringName
     *            Name of the import parameter to be returned.
     * 
     * @param failIfNotExists
     *            Boolean value ihat indicates if exception to be thrown for
     *            missing String.
     * @throws ConnectorException
     * 
     */

    public String getImportString(JCoFunction function, String stringName, boolean failIfNotExists)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_102, this, this, new Object[] { function,
		stringName, Conversions.booleanObject(failIfNotExists) });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    String importString = null;

	    // Failures give null unless failIfNotExists is true.
	    try {
		importString = function.getImportParameterList().getString(stringName);

	    } catch (Throwable t) {
		if (failIfNotExists) {
		    throw new ConnectorException(t);
		}
	    }
	    String result = importString;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    importString);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Returns list of role names from the given table, each prefixed with its
     * SUBSYSTEM when one is set. Inactive roles are skipped if configured.
     * 
     * @param function
     *            JCoFunction object.
     * @param tableKey
     *            Name of Table to be looked in.
     * @throws ConnectorException
     */
    public List<String> buildCUARoleNames(JCoFunction function, String tableKey) throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_103, this, this, function, tableKey);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    List<String> complexValue = new ArrayList<String>();
	    JCoTable roleTable = getTable(function, tableKey);

	    int rowCount = roleTable.getNumRows();

	    for (int ii = 0; ii < rowCount; ++ii) {
		/**
		 * Moves the cursor to row ii.
		 */
		roleTable.setRow(ii);
		String actValSubsystem = Util.getString(roleTable.getString("SUBSYSTEM"));
		String actValRole = Util.getString(roleTable.getString("AGR_NAME"));
		String actValOrgFlag = Util.getString(roleTable.getString("ORG_FLAG"));
		String actValToDate = Util.getString(roleTable.getString("TO_DAT"));
		String actValFromDate = Util.getString(roleTable.getString("FROM_DAT"));

		// A role whose dates cannot be parsed is still kept.
		boolean inactiveRole = false;
		// Dates are parsed as yyyy-MM-dd. A role is inactive when TO_DAT is before _aggrDate or
		// FROM_DAT is after it, so a role ending on the aggregation date itself is kept.
		if (_skipInactiveRoles) {
		    try {

			serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			Date roleEndDate = serverDateFormatter.parse(actValToDate);
			Date roleStartDate = serverDateFormatter.parse(actValFromDate);
			// If _aggrDate cannot be parsed, every row fails here and every role is kept.
			Date sysDate = serverDateFormatter.parse(_aggrDate);
			if (roleEndDate.compareTo(sysDate) < 0 || roleStartDate.compareTo(sysDate) > 0) {
			    inactiveRole = true;
			}
		    } catch (Exception e) {

			if (log.isDebugEnabled()) {
			    log.debug("Exception occured while parsing date for getting role : " + actValRole + e);
			}
		    }
		}
		if (!inactiveRole) {

		    String sType = actValRole;
		    if (Util.isNotNullOrEmpty(actValSubsystem)) {
			// Example: subsystem X and role R give "X\R", joined by a single backslash.
			sType = actValSubsystem + "\\" + actValRole;
		    }

		    // Rows with any ORG_FLAG value are left out, whatever their dates.
		    if (Util.isNullOrEmpty(actValOrgFlag)) {

			complexValue.add(sType);
		    }

		}

	    }
	    List<String> result = complexValue;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    complexValue);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Returns list of profile names from the given table, each prefixed with
     * its SUBSYSTEM when one is set.
     * 
     * 
     * @param function
     *            JCoFunction object.
     * @param tableKey
     *            Name of Table to be looked in.
     * @throws ConnectorException
     */
    public List<String> buildCUAProfileNames(JCoFunction function, String tableKey) throws ConnectorException {
	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_104, this, this, function, tableKey);
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    List<String> complexValues = new ArrayList<String>();
	    JCoTable returnTable = getTable(function, tableKey);
	    int rowCount = returnTable.getNumRows();

	    for (int ii = 0; ii < rowCount; ++ii) {
		/**
		 * Moves the cursor to row ii.
		 */
		returnTable.setRow(ii);

		String actValSubsystem = Util.getString(returnTable.getString("SUBSYSTEM"));
		String actValProfile = Util.getString(returnTable.getString("PROFILE"));

		// There is no date or flag filtering here. Every row is added, even one with an empty
		// profile name.
		String sType = actValProfile;
		if (Util.isNotNullOrEmpty(actValSubsystem)) {

		    sType = actValSubsystem + "\\" + actValProfile;
		}
		complexValues.add(sType);
	    }
	    List<String> result = complexValues;
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint,
		    complexValues);
	    return result;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

    /**
     * Returns list of values of the given column in the given table.
     * 
     * @param function
     *            JCoFunction object.
     * @param tableKey
     *            Name of Table to be looked in.
     * @param returnKeyValue
     *            Column whose values are retrieved.
     * @throws ConnectorException
     */
    public List<String> getColumnValues(JCoFunction function, String tableKey, String returnKeyValue)
	    throws ConnectorException {

	final JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_105, this, this, new Object[] { function,
		tableKey, returnKeyValue });
	try {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

	    List<String> genericRetVales;
	    // This delegates to the seven-argument overload with the last four arguments null.
	    List<String> result = genericRetVales = getColumnValues(function, tableKey, returnKeyValue, null, null,
		    null, null);
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
	    return genericRetVales;
	} catch (Throwable e) {
	    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, e);
	    throw e;
	}
    }

}
