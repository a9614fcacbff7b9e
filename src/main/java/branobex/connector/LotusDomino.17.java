package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.List;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Lotus Domino connector handling password, Create, Delete, Disable, Enable,
 * Modify and Unlock requests.
 */
public class LotusDomino extends AbstractIQserviceConnector {

	private static ConnectorLogger log;

	/**
	 * Attaches an empty result before dispatching, so the request carries a result even when no
	 * branch matches. Password, Disable, Enable and Unlock requests must be AccountRequests, or
	 * the casts throw ClassCastException.
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
		objectReq.setResult(result);
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
    
        // A password request is handled on its own; the operation is not
        // processed in that case.
        ProvisioningPlan.AttributeRequest attrReqst = objectReq.getAttributeRequest("password");
        if (attrReqst != null) {
            log.debug(() -> "Before setPassword((AccountRequest) objectReq);");
            // The other attribute requests on this request are not applied here; only setPassword
            // runs.
            setPassword((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After setPassword((AccountRequest) objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
            log.debug(() -> "Before create(objectReq);");            
            create(objectReq);
            log.debug(() -> "After create(objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Delete)) {
            log.debug(() -> "Before delete(objectReq);");
            delete(objectReq);
            log.debug(() -> "After delete(objectReq);");            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Disable)) {
            log.debug(() -> "Before disable((AccountRequest)objectReq);");            
            disable((ProvisioningPlan.AccountRequest)objectReq);
            log.debug(() -> "After disable((AccountRequest)objectReq);");
            // Process any attr requests (modify on disable)
            if (null != objectReq.getAttributeRequests() && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Enable)) {
            log.debug(() -> "Before enable((AccountRequest)objectReq);");
            enable((ProvisioningPlan.AccountRequest)objectReq);
            log.debug(() -> "After enable((AccountRequest)objectReq);");
            
            // Process any attr requests (modify on enable)
            if (null != objectReq.getAttributeRequests() && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");                
            }            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Unlock)) {
            log.debug(() -> "Before unlock((AccountRequest)objectReq);");            
            unlock((ProvisioningPlan.AccountRequest)objectReq);
            log.debug(() -> "After unlock((AccountRequest)objectReq);");                
            
            // Process any attr requests (modify on unlock)
            if (null != objectReq.getAttributeRequests() && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");                
            }            
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Modify)) {
            log.debug(() -> "Before modify(objectReq);");
            modify(objectReq);
            log.debug(() -> "After modify(objectReq);");                
        }        
	}
    
    /**
	 * Overriding parent getService to add "password" attribute to be encrypted.	
     * @throws ConnectorException 
	 */
    @Override
    protected RPCService getService() throws ConnectorException {
    	// Called for each service lookup, so every returned service has "password" marked as
    	// encrypted.
    	RPCService service = super.getService();
    	service.addEncryptedAttribute("password");
    	return service;
    }

    private void processResponse(RpcResponse response) throws GeneralException {
    	if ( response.hasErrors() ) { 
    		List errList = response.getErrors();
    		// Errors are flagged but none are listed, so no exception is thrown and processing
    		// continues.
    		if ( ( null ==  errList ) || ( errList.size() == 0 ) ) {
        		List messageList = response.getMessages();
        		if ( ( null !=  messageList ) 
        			&& ( messageList.size() > 0 ) ) {
        			messageList.addAll(messageList);
        		}
    		} else {
    			// All error entries are joined as comma-separated text into one exception message.
    			String errStr = Util.listToCsv(errList);
    			throw new GeneralException("Error(s) reported back from the IQService. " + errStr);
    		}
    		
    	}
    }
}
