/*
 * Wraps a version-selected SuccessFactors implementation in the AbstractConnector operations, so
 * callers use one connector whatever the version. Each delegated operation first records its
 * operation type in _currOpType and sets the logger operation. It then calls the matching method
 * on sfObj and passes any exception to sfExceptionHandler with that type. getRESTConnection casts
 * sfObj to SuccessFactorsConnectorImpl and caches the REST API object once it is obtained.
 */
package branobex.connector;

import connector.common.Util;

import java.util.Map;

import eldevan.ConnectorServices;

import branobex.connector.successfactors.IMSFExceptionHandlerService;
import branobex.connector.successfactors.SFExceptionHandlerService;
import branobex.connector.successfactors.SFFactory;
import branobex.connector.successfactors.SuccessFactorsConnectorImpl;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Provides a unified Connector interface that delegates to the version specific
 * SuccessFactors connector implementation obtained from the SFFactory class.
 * Exceptions raised by the implementation are passed to the SuccessFactors
 * exception handler.
 */
public class SuccessFactorsConnector extends AbstractConnector {

	private Application app;
	SFFactory sfFactory;
	AbstractConnector sfObj;
	SuccessFactorsRestApi restConn;
	private IMSFExceptionHandlerService sfExceptionHandler;

	/**
	 * This is one field shared by all calls on this instance, so the type given to the handler is
	 * whatever the latest operation wrote.
	 */
	private IMSFExceptionHandlerService.ExceptionOperationTypes _currOpType;
	
    public SuccessFactorsConnector(Application application) {
        super(application);
        // testConfiguration also sets this value itself before delegating.
        _currOpType = IMSFExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;
        app = application;
        sfExceptionHandler = new SFExceptionHandlerService();
        // The factory receives this wrapper as well as the application.
        sfFactory = new SFFactory(application, this);
        //If version attribute is null or empty default value to 1.0
        String version = (String) getAttribute("version");
        if (Util.isNullOrEmpty(version)) {
          version = "1.0";
        }

		// sfObj is built only here, and every later delegated call and getImplObject use this one
		// object.
		sfObj = sfFactory.getSuccessFactorConnectorImpl(version);
    }
    
    public SuccessFactorsConnectorImpl getImplObject() {
        // The cast throws ClassCastException if the factory returned a connector of another class.
        return (SuccessFactorsConnectorImpl)sfObj;
    }

    public void setConnectorServices(ConnectorServices connServices)
    {
        super.setConnectorServices(connServices);
        // The services are forwarded because the delegate keeps its own state and does not read
        // the wrapper's.
        sfObj.setConnectorServices(connServices);
    }

     /*
      * OVERRIDDEN THIS METHOD TO PROPAGATE EXCEPTION TO PROPER EXCEPTION HANDLER
      * @see branobex.connector.AbstractConnector#testConfiguration()
     */
 
    public void testConfiguration()
        throws ConnectorException {
        _currOpType = IMSFExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        try {
            sfObj.testConfiguration();
        } catch (Exception e) {
            sfExceptionHandler.handleException(e, null, _currOpType);
        }
    }

    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException
    {
            _currOpType = IMSFExceptionHandlerService.ExceptionOperationTypes.GETOBJECT;
            LoggerUtil.setOperation(LoggerUtil.opGetObject);
            ResourceObject ro = null;
            try {
                ro = sfObj.getObject(objectType, identity, options);
            } catch (Exception e) {
                // If the handler returns instead of throwing, ro stays null and null is returned
                // to the caller.
                sfExceptionHandler.handleException(e, identity, _currOpType);
            }
            return ro;
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException
    {
        _currOpType = IMSFExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        CloseableIterator<ResourceObject> lri = null;
        try {
            lri = sfObj.iterateObjects(objectType, filter, options);
        } catch (Exception e) {
            // As in getObject, no identity is passed, and a returning handler leaves lri null.
            sfExceptionHandler.handleException(e, null, _currOpType);
        }
        return lri;
    }
    
    @SuppressWarnings("static-access")
	@Override
    public ProvisioningResult provision(final ProvisioningPlan plan)
        throws ConnectorException, GeneralException
    {
        _currOpType = IMSFExceptionHandlerService.ExceptionOperationTypes.MODIFY;
        LoggerUtil.setOperation(LoggerUtil.opModify);
        // plan must not be null, since its native identity is read before the try block.
        LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
        ProvisioningResult provisioningResult = new ProvisioningResult();
        // This preset result is returned only when the delegate throws and the handler returns; a
        // successful delegate call replaces the object entirely.
        provisioningResult.setStatus("committed");
        try {
            provisioningResult = sfObj.provision(plan);
        } catch (Exception e) {
            sfExceptionHandler.handleException(e, null, _currOpType);
        }
        return provisioningResult;
    }

    public SuccessFactorsRestApi getRESTConnection() throws ConnectorException {
		try {
				// Once a connection is stored, later calls skip the lookup; a failure leaves
				// restConn null, so the next call tries again.
				if (restConn == null) {
					restConn = getImplObject().getRESTConnection();
				}
		}
		catch (Exception exp) {
			// Any failure is wrapped in ConnectorException, including a ClassCastException from
			// getImplObject.
			throw new ConnectorException(exp);
		}
		return restConn;
	}

}
