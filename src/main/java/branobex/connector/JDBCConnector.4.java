package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Connector implementation for JDBC databases.
 *
 */
public class JDBCConnector extends AbstractConnector {
    private static ConnectorLogger log;

    /**
     * Provisions each request of the plan using the global rule or the
     * operation specific rules, depending on the configured rule type.
     *
     * @throws ConnectorException
     * @see branobex.connector.AbstractConnector#provision(branobex.object.ProvisioningPlan)
     */
    @Override
	public ProvisioningResult provision(final ProvisioningPlan plan) throws GeneralException,
			ConnectorException {
        ProvisioningResult result = null;
        Schema schema = null;
        final String operationOption = this.getStringAttribute("provisionRule");
        String provisioningRule = this.getStringAttribute("jdbcProvisionRule");
        boolean isGlobal = false, isOperationRule = false;

        log.debug(() -> "RULE TYPE IS " + operationOption);
        // A missing option falls back to the global rule. Any other value besides the two exact,
        // case-sensitive names matches neither branch, so nothing is provisioned.
        if (null != operationOption) {
            isGlobal = ("globalRule".compareTo(operationOption) == 0);
            isOperationRule = ("operationRule".compareTo(operationOption) == 0);
        } else {
            isGlobal = true;
        }

        if (null != plan) {
            final String logPlan = getLoggingPlan(plan).toXml();
            log.debug(() -> "Provisioning plan: " + logPlan);
            List requests = plan.getAllRequests();
            if (Util.size(requests) > 0) {
                // The logging context takes the native identity of the first request only, even
                // when the plan holds several.
                String nativeIdentity = ((ProvisioningPlan.AbstractRequest)requests.get(0)).getNativeIdentity();
                LoggerUtil.setNativeIdentity(nativeIdentity);
                log.debug(() -> " Account size is  " + Util.size(requests));
                try {
                    if (isGlobal) {
                        for (Iterator i = requests.iterator(); i.hasNext();) {
                            ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest)i.next();
                            schema = this.schemaForRequest(req);

                            // In global mode without a jdbcProvisionRule, every request is skipped
                            // with no error, so the method returns null.
                            if (null != provisioningRule) {
                            	log.debug(() -> " Executing Global Rule :-  " + provisioningRule);
                                result = this.handleJDBCOperations(provisioningRule, schema, plan, req);
                                req.setResult(result);
                            }
                        }
                    } else if (isOperationRule){
                        for (Iterator i = requests.iterator(); i.hasNext();) {
                            ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest)i.next();
                            schema = this.schemaForRequest(req);
                            result = this.handleObjectRequest(schema, plan, req);
                            req.setResult(result);
                        }
                    } else {
                        log.debug(() -> " Provisioning rule is not specified");
                    }
                } catch (GeneralException e) {
                    log.error(() -> "GeneralException occured in provisioning operation while handling Object Request. ", e);
                    // An exception stops the remaining requests. The error goes onto the last
                    // completed request's result, which is the same object already attached to
                    // that request. A new result is created only when none exists.
                    if (null == result) {
                        result = new ProvisioningResult();
                    }
                    result.addError(e.getMessage());
                } catch (Exception e) {
                    log.error(() -> "Exception occured in provisioning operation while handling Object Request. ", e);
                    if (null == result) {
                        result = new ProvisioningResult();
                    }
                    result.addError(e.getMessage());
                }
            }
            log.debug(() -> "provision complete: ");
            // The plan is logged again because each request now carries its result.
            final String postPlan = getLoggingPlan(plan).toXml();
            log.debug(() -> postPlan);
        }

        // Holds only the result of the last request handled, and is null when the plan is null,
        // has no requests, or no rule ran. Each request also keeps its own result through
        // setResult.
        return result;
    }

    /**
     * Returns the schema that matches the object type of the request.
     *
     * @param req
     * @return schema
     * @throws SchemaNotDefinedException
     */
    private Schema schemaForRequest(ProvisioningPlan.AbstractRequest req)
    throws SchemaNotDefinedException {
    	Schema schema;
        // A group request first looks for a schema named by its own type, then falls back to the
        // generic group schema. Every other request uses the account schema.
        if (req.isGroupRequest()) {
            schema  = this.getSchema(req.getType(), false);
            if (null == schema) {
                schema = this.getSchema("group");
            }
        } else {
            schema  = this.getSchema("account");
        }
        return schema;
    }

    /**
     * Handle each operation in the provisioning plan based on operation specific
     * provisioningRules defined on the application.
     * 
     * @param schema
     * @param plan
     * @param abstrReq
     * @return result
     * @throws Exception
     */
    private ProvisioningResult handleObjectRequest(Schema schema,
            ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)
            throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        ProvisioningPlan.ObjectOperation op = abstrReq.getOp();
        String provisionigOperationRule = null;

        LoggerUtil.setOperation(op.toString());
        if (abstrReq.isGroupRequest()) {
            LoggerUtil.setObjectType("group");
        }
        if (abstrReq.isAccountRequest()) {
            LoggerUtil.setObjectType("account");
        }

        // Any operation not listed here returns an empty result without calling a rule.
        switch (op) {

        case Create: //Create
            provisionigOperationRule = this.getStringAttribute("jdbcCreateProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Create");
            break;

        case Modify: //Modify
            provisionigOperationRule = this.getStringAttribute("jdbcModifyProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Modify");
            break;

        case Delete: //Delete
            provisionigOperationRule = this.getStringAttribute("jdbcDeleteProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Delete");
            break;

        case Disable: //Disable
            provisionigOperationRule = this.getStringAttribute("jdbcDisableProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Disable");
            break;

        case Enable: //Enable
            provisionigOperationRule = this.getStringAttribute("jdbcEnableProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Enable");
            break;

        case Unlock: //Unlock
            provisionigOperationRule = this.getStringAttribute("jdbcUnlockProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Unlock");
            break;
        default:
        	log.debug(() -> "Case not handled ");
        }

        return result;
    }
    
    /**
     * Check the existence of operation specific rule before calling it
     *
     * @param provisionigOperationRule
     * @param schema
     * @param plan
     * @param abstrReq
     * @param operation
     * @return result
     * @throws Exception
     */
    private ProvisioningResult handleObjectRuleWithCheck(
                                    final String provisionigOperationRule,
                                    Schema schema, ProvisioningPlan plan,
                                    ProvisioningPlan.AbstractRequest abstrReq,
                                    final String operation) throws Exception {
        ProvisioningResult result = new ProvisioningResult();

        // A missing operation rule only logs a warning and returns an empty result with no error,
        // so the request does not show as failed.
        if (null != provisionigOperationRule) { //Not null check
        	
        	log.debug(() -> "ProvisioningRule Rule is " + provisionigOperationRule);
        	
            result = this.handleJDBCOperations(provisionigOperationRule,
                    schema, plan, abstrReq);

        } else {
           	log.warn(() -> "ProvisioningRule must be specified for " + operation + " operation");
        }
        return result;
    }

    private ProvisioningResult handleJDBCOperations(String ruleName,
            Schema schema, ProvisioningPlan plan,
            ProvisioningPlan.AbstractRequest request) throws Exception {
        java.sql.Connection con = null;
        ProvisioningResult provisioningResult = new ProvisioningResult();
        ResourceObject object = null;
        
        try {
            // Each request opens its own connection, and the finally block closes it even when the
            // rule or the read-back fails.
            con            = this.getConnection(schema, null);
            Map ruleHash    = new HashMap();
          
            ruleHash.put("application", getApplication());
            ruleHash.put("connection", con);
            ruleHash.put("schema", schema);
            ruleHash.put("plan", plan);

            // The rule receives no request entry when the request is null.
            if (null != request) {
                ruleHash.put("request", request);
            }
            Object ruleResult = this.runRule(ruleName, ruleHash);
            
            // Read the object back unless the request deleted it.
            if (null != request && !request.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                String objectType = "account";
                if (request.isGroupRequest()) {
                    objectType = "group";
                }
                
				object = getObject(objectType, request.getNativeIdentity(), null);
				
			}
            
            // Only a ProvisioningResult from the rule gets the read-back object attached. Any
            // other return value is reported as committed with no object.
            if (ruleResult instanceof ProvisioningResult) {
            	provisioningResult = (ProvisioningResult) ruleResult;
            	provisioningResult.setObject(object);
            } else {
            	provisioningResult.setStatus("committed");
            	log.warn(() -> "ProvisioningRule must return a ProvisioningResult.");
            }
            
        } catch (Exception ex) {
            String message = ex.getMessage();
            provisioningResult.addError(message);
            shouldRetry(ex, null, provisioningResult);
           
        } finally {
        	JDBCUtil.closeConnection(con);
        }
        
        return provisioningResult;
    }
}
