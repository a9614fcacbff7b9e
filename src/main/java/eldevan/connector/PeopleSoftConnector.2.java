package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.peoplesoft.JavaReflection;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

/**
 * Connector for PeopleSoft.
 */
public class PeopleSoftConnector extends AbstractConnector {

    // ======================================================================
    // Instance fields 
    // ======================================================================
    private Class<?> _oAPI;
    private Class<?> _oSession;
    private Object _sessObject;
    private String _peopleSoftVersion;
    private Class<?>[] _emptyParams;
    private Object[] _emptyParamsValue;
    private PeopleSoft.ComponentInterface _ci;
    private JavaReflection _stub;
    private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;

    private boolean _serverConnected;

    /** Map stores PeopleSoft Error Codes corresponding to Exception name. This is used for finding out the right Exception using the error code availble */
    private Map<String, String> mapErrCodesException;

    /** Map used for storing the Attribute - Value pair. */
    private Map<String, Object> mapAttVal;
    
    private String _ciName;

    // ======================================================================
    // Public methods
    // ======================================================================
    public void initializeCI(Method signature, String componentInterface)
            throws Exception {
        // The name is stored before the lookup so the log messages can name it.
        _ciName = componentInterface;
        Class params[] = {String.class};
        Object paramsVal[] = {_ciName};

        signature = _oSession.getMethod("getCompIntfc", params);
        Object objCI = signature.invoke(_sessObject, paramsVal);
        if (log.isDebugEnabled()) {
         log.debug("PeopleSoftConnector :: configure() : Component Interface detected is : " + _ciName);
        }
        // A null handle goes to errorHandler, which throws only if the session reports pending
        // messages. Otherwise _ci keeps its previous value.
        if(objCI != null) {
            PeopleSoft psft = new PeopleSoft(_stub);
            _ci = psft.getComponentInterface(objCI);
            if (log.isDebugEnabled()) {
             log.debug("PeopleSoftConnector :: configure() : Component Interface creation is successful: " + _ciName);
            }
        }
        else {
            if (log.isDebugEnabled()) {
             log.debug("Unable to get the handle to CI " + _ciName);
            }
            errorHandler();
        }
    }
    
    private PeopleSoft.ComponentInterface getValidatedCI(String componentInterface, boolean mandatory, String attrName) throws Exception {
    	PeopleSoft.ComponentInterface CiObject=null;
    	Method method=null;
    	// An optional, empty name returns null without touching the session.
    	if((mandatory) || Util.isNotNullOrEmpty(componentInterface)) {
    	    if(Util.isNullOrEmpty(componentInterface)) {
    	    	// This throws only when attrName is non-empty. Otherwise the method returns null.
    	    	createErrorForMandatoryAttribute(attrName);
    	    }
    	    else {
    	        Class params[] = {String.class};
    	        Object paramsVals[] = {componentInterface};
                method = _oSession.getMethod("getCompIntfc", params);
                Object objCI = method.invoke(_sessObject, paramsVals);
                if(objCI != null) {
                    PeopleSoft psft = new PeopleSoft(_stub);
                    CiObject = psft.getComponentInterface(objCI);
                }
                else {
                    if (log.isDebugEnabled()) {
                     log.debug("Unable to get the handle to CI " + _ciName);
                    }
                    errorHandler();
                }
    	    }
    	}
    	return CiObject;
    }
    
	private void createErrorForMandatoryAttribute(String attrName) throws ConnectorException {
		
		if( Util.isNotNullOrEmpty(attrName)) {
			if(attrName.equals("account.componentInterface"))
    			throw new ConnectorException("User Component interface is mandatory");
			else if (attrName.equals("group.componentInterface")) 
    			throw new ConnectorException("Group Component Interface is mandatory");
    		else 
    			throw new ConnectorException(attrName+"Component interface is mandatory");
		}
	}
    
    private void errorHandler() {
        errorHandler(null);
    }

	/**
	 * method to handle the PeopleSoft server specific Exception/Error
	 * 
	 * @param e
	 * @throws ConnectorException
	 */
	private void errorHandler(ConnectorException e) throws ConnectorException {

		if (e != null && log.isErrorEnabled()) {
			log.error("Handling exception", e);
		}

		Method method;
		// error Map contains error codes and text from PeopleSoft
		Map errorMap = new HashMap<String, String>();
		if (_oSession != null) {
			try {
				method = _oSession.getMethod("getErrorPending", this._emptyParams);
				Boolean returnValue1 = (Boolean) method.invoke(this._sessObject, this._emptyParamsValue);

				method = _oSession.getMethod("getWarningPending", this._emptyParams);
				Boolean returnValue2 = (Boolean) method.invoke(this._sessObject, this._emptyParamsValue);

				if (returnValue1 || returnValue2) {

					method = _oSession.getMethod("getPSMessages", this._emptyParams);
					Object messageCollection = method.invoke(_sessObject, _emptyParamsValue);

					// Methods are looked up on the first interface the runtime class implements,
					// not on the class itself.
					Class mesgColClass = messageCollection.getClass().getInterfaces()[0];

					method = mesgColClass.getMethod("getCount", this._emptyParams);
					Long count = ((Long) method.invoke(messageCollection, _emptyParamsValue));
					int l = count.intValue();
					Class itemmessages[] = { Long.TYPE };
					Method itemMethod = mesgColClass.getMethod("item", itemmessages);
					for (int i = 0; i < l; i++) {
						// Method.invoke unboxes the int index and widens it to the long parameter
						// of item.
						Object itemmessagesValue[] = { i };
						Object obj_psmessage = itemMethod.invoke(messageCollection, itemmessagesValue);
						Class psmessageClass = obj_psmessage.getClass().getInterfaces()[0];

						// Checking whether psmessageClass is null or not.
						if (psmessageClass != null) {
							method = psmessageClass.getMethod("getText", _emptyParams);
							String error = (String) method.invoke(obj_psmessage, _emptyParamsValue);

							method = psmessageClass.getMethod("getMessageSetNumber", _emptyParams);
							Long setNumber = ((Long) method.invoke(obj_psmessage, _emptyParamsValue));

							method = psmessageClass.getMethod("getMessageNumber", _emptyParams);
							Long mesgNumber = ((Long) method.invoke(obj_psmessage, _emptyParamsValue));
							// The key format must match the keys of mapErrCodesException: set 1,
							// message 2 gives "(1,2)". A repeated set and number overwrites the
							// earlier text.
							errorMap.put("(" + setNumber + "," + mesgNumber + ")", error);
							log.debug("setNumber " + setNumber + " mesgNumber " + mesgNumber + " error " + error);
						}
					}
				}

				// Checking whether error Map is empty or not
				if (!errorMap.isEmpty()) {
					throwException(errorMap);
				}
			} catch (Exception e1) {
				if (log.isErrorEnabled()) {
					log.error("in the catch block of ErrorHandler Exception .....", e1);
				}
				// Every failure inside the try, reflection or otherwise, leaves here as a
				// ConnectorException.
				throw new ConnectorException(e1);
			}
		}

		if (e != null) {
            throw e;
        }
	}

	/**
	 * method to throw the mapped exception from list of peoplesoft errors
	 * 
	 * @throws ConnectorException
	 */
	private void throwException(Map<String, String> errorsMap) {

		if (errorsMap != null) {
			Iterator iterator = errorsMap.entrySet().iterator();

			String exception;
			String errorCode, errorMsg;
			String completeErrorMessage = "";
			for (Map.Entry entry=null;iterator.hasNext();) {
				entry = (Map.Entry) iterator.next();
				errorCode = (String) entry.getKey();
				errorMsg = (String) entry.getValue();

				completeErrorMessage = completeErrorMessage + "ERROR " + errorCode + " : " + errorMsg + " \n";
				exception = mapErrCodesException.get(errorCode);
				if (exception == null || exception.length() == 0) {
					continue;
				}
				if (exception.equalsIgnoreCase("ObjectNotFoundException")) {
					if (log.isErrorEnabled()) {
						log.error("ObjectNotFoundException : " + errorMsg);
					}
					throw new ObjectNotFoundException(getNativeIdentifier(mapAttVal));
				} else if (exception.equalsIgnoreCase("UnsupportedOperationException")) {
					if (log.isErrorEnabled()) {
						log.error("UnsupportedOperationException : " + errorMsg);
					}
					throw new UnsupportedOperationException(errorMsg);
				} else if (exception.equalsIgnoreCase("ObjectAlreadyExistsException")) {
					if (log.isErrorEnabled()) {
						log.error("ObjectAlreadyExistsException : " + errorMsg);
					}
					throw new ObjectAlreadyExistsException(getNativeIdentifier(mapAttVal));
				}
			}// end of for loop
			if (log.isErrorEnabled()) {
				log.error("completeErrorMessage " + completeErrorMessage);
			}
			throw new ConnectorException(completeErrorMessage);
		}// end of if
		else if (log.isDebugEnabled())
			log.debug("error Map is null");
	}

    private void findPeopleToolVersionInternalJar(){

        Class versionClass;
        try {
            // If the class cannot be loaded, that becomes a ConnectorException.
            versionClass = Class.forName("psft.pt8.net.ND");
            extractPeopleToolVersion(versionClass);

        } catch (Exception e) {
            if (log.isErrorEnabled())
            {
                log.error("Exception while finding out PeopleTool version : "+e,e);
            }
            throw new ConnectorException(e);
        }
    }

    private void extractPeopleToolVersion(Class <?>versionClass){

        try{
            Field[] fields=versionClass.getDeclaredFields();
            for (int i = 0, fieldsLength = fields.length; i < fieldsLength; i++) {
                // Access must be forced to read a field that is not public.
                fields[i].setAccessible(true);
                if(fields[i].getName().equals("TOOLS_REL")){
                    // TOOLS_REL must be a static String field. get(null) reads only static fields,
                    // and a field of another type fails the cast. If no such field exists,
                    // _peopleSoftVersion is left unchanged.
                    this._peopleSoftVersion=(String) fields[i].get(null);
                    if(log.isInfoEnabled()){
                        log.info("PeopleToolVersion is  "+_peopleSoftVersion+" for version class: "+versionClass);
                    }
                }
            }
        } catch (Exception e) {

            throw new ConnectorException(e);
        }
    }
    
    /**
 * @see AbstractConnector#testConnection()
 */
public void testConnection() throws ConnectorException {
    // This marks the operation type for the whole connection test.
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.TESTCONNECTION;
    String ciName=null;
    boolean isMandatory=true;
    try {
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        this.configure("account", this.config);
        connectToServer();
        if (_serverConnected)
        {
            // The account CI comes from the typed attribute of objectType. The others use plain
            // config keys. The Roles_RouteControls CI is optional.
            ciName = config.getTypedAttribute("componentInterface", objectType);
            getValidatedCI(ciName, isMandatory, "account.componentInterface");
            ciName = config.getString("group.componentInterface");
            getValidatedCI(ciName, isMandatory, "group.componentInterface");
            ciName = config.getString("Roles_RouteControls.componentInterface");
            getValidatedCI(ciName, !isMandatory, "Roles_RouteControls.componentInterface");
        }
        if (!_serverConnected)
            throw new ConnectorException("Connection to server not established.");
    }
    catch (ConnectorException e) {
        if (log.isErrorEnabled())
            log.error("Exception in Test connection", e);
        throw e;
    }
    catch (Exception exception)
    {
        if (log.isErrorEnabled())
            log.error("Exception in Test connection", exception);
        // Before a connection exists, no session messages can be read, so the cause is wrapped
        // directly. Afterwards errorHandler prefers PeopleSoft's messages and falls back to
        // rethrowing the wrapped cause.
        if (!_serverConnected)
            throw new ConnectorException(exception);
        else
            errorHandler(new ConnectorException(exception));
        }
    finally
    {
        // The session is always closed, also after a successful test.
        this.close();
        }
    }

/**
 * @see AbstractConnector#close()
 */
@Override
public void close() {
    try {
        // The component interface is cancelled before the session disconnects. _ci itself is not
        // cleared.
        resetCI();
        if(this._sessObject != null){
            Method method =  _oSession.getMethod("disconnect",this._emptyParams);
            Boolean closed =  (Boolean)method.invoke(this._sessObject,this._emptyParamsValue);
            // If errorHandler throws here, the session fields below are not cleared.
            if(!closed)
                errorHandler();
            // These are reset only after disconnect has been called on a live session.
            _sessObject = null;
            _serverConnected = false;
            _oAPI = null;
        } else if (log.isInfoEnabled()) {
            // A null session only logs, so calling close twice is harmless.
            log.info("Session object null");
        }
    } catch(Exception e){
        throw new ConnectorException(e);
    }
}

    // ======================================================================
    // Private methods
    // ======================================================================
    
    private void resetCI() {
        if (_ci != null) {
            try {
                if (log.isDebugEnabled())
                    log.debug("Calling Cancel of Component interface..");
                // Cancel failures are logged and swallowed so closing or saving can continue.
                _ci.cancel();

            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Caught exception trying to cancel component interface.",e);
            }
        }
    }
    
    /**
     * Cancels the given component interface, if any.
     * 
     * @param ci
     *            PeopleSoft component interface
     */
    private void resetCI(PeopleSoft.ComponentInterface ci) {
        if (ci != null) {
            try {
                if (log.isDebugEnabled()) {
                 log.debug("Calling Cancel of Component interface..");
                }
                ci.cancel();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                 log.error("Caught exception trying to cancel component interface.", e);
                }
            }
        }
    }
    private void saveCIAndGetHandle(PeopleSoft.ComponentInterface ci, String ciAttr) {
            saveCI(ci, ciAttr);
            resetCI(ci);
            getCI(ci, ciAttr);
    }

    private void saveCI() {
        // A failed save with no pending session messages returns silently.
        boolean resultOper = _ci.save();
        if (!resultOper)
            errorHandler();
    }

    private void saveCI(PeopleSoft.ComponentInterface ci, String ciAttr) {
        boolean resultOper = ci.save();
        if (!resultOper)
            errorHandler();
        // After saving, the CI is cancelled and fetched again through getCI for the same ciAttr.
        // This happens even when errorHandler returned without throwing.
        resetCI(ci);
        getCI(ci, ciAttr);
    }
}
