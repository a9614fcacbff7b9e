package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;

import connector.common.Util;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Driver for managing users and groups in infotype tables of SAP system.
 */
@SuppressWarnings("unchecked")
public class SAPHRInternalConnector extends SAPInternalConnector {
	private static Log log;

	public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER;

	private String _managerRelationshipModel;

	protected JCoDestination _destination;
	
	private boolean _isPartitionAggregation;

	private String _applicationName;
	
	private String _clientNumber;

	/**
	 * Enumeration class to get the manager relationship model type.
	 */
	enum ManagerRelationshipModel {
		/**
		 * The constant names match the configured strings exactly, as compared in
		 * initializeManagerRelationshipModel.
		 */
		SS, OOSP, CUSTOMRULE;
	}

	/**
	 * Null until initializeManagerRelationshipModel runs.
	 */
	ManagerRelationshipModel managerRelationshipModel;

	// SAP HR/HCM specific function
	public JCoFunction _read_table;

	private StringBuilder _sprsl;

	private StringBuilder _mandt;

	private ISAPHRExceptionHandlerService saphrExceptionHandlerService;

	/**
	 * This method get the name of the partition given the name and the index of
	 * the partition
	 * 
	 * @param objectType
	 * @param index
	 * @param partitionNumber
	 * @return Full name of the partition
	 */
	private String getPartitionName(String objectType, int index,
			int partitionNumber) {

		// The index is zero-based but shown one-based. Index 0 with partitionNumber 4 ends in
		// "partition 1 of 4".
		return Util.capitalize(objectType) + " partition " + (index + 1)
				+ " of " + partitionNumber;

	}

	/************************************************************************
	 * 
	 * IterateObjects
	 * 
	 ***********************************************************************/

	/**
	 * Build an iterator over the objects of the partition's object type,
	 * defaulting to accounts. The partition is passed on in the options.
	 */
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
			throws ConnectorException {

		upgrade();
		String objectType = partition.getObjectType();
		// A partition without an object type is read as accounts.
		if (objectType == null) {
			objectType = "account";
		}
		if (log.isDebugEnabled()) {
			log.debug("iterateObjects with partition processing partition: "
					+ partition.getName());
		}
		HashMap ops = new HashMap();
		// Passed under the key the three-argument iterateObjects reads back to switch on partition
		// aggregation.
		ops.put("partition", partition);

		return iterateObjects(objectType, null, ops);

	}

	/**
	 * Return an iterator for the SAP HR driver.
	 * <p>
	 * <b>partition</b> - an optional Partition object; <b>deltaAggregation</b>
	 * - enables delta aggregation. Both cannot be enabled at the same time.
	 * </p>
	 */
	public CloseableIterator<ResourceObject> iterateObjects(String type,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {

		_clientNumber = getStringAttribute("clientNumber");
		// The client number must be exactly three characters. Null, empty or any other length
		// fails here, before any schema lookup or connection; "800" passes, "80" and "0800" do
		// not.
		if ( Util.isNullOrEmpty(_clientNumber) || _clientNumber.length() != 3) {
			throw new ConnectorException("test_connection_saphr_invalid_clientID_error");
		}
		
		upgrade();

		// Initialized here, used in SAPHRIterator
		Schema schema = getSchema(type);

		SAPHRIterator iterator = new SAPHRIterator(schema);
		if (log.isDebugEnabled()) {
			log.debug("Build map rule name configured : "
					+ getAttribute("buildMapRule"));
		}
		try {
			upgrade();
			
			//Initialize the Manager Relationship Model
			initializeManagerRelationshipModel(schema);
			
			if (options != null) {
				// The partition is read from the options on every call. It is null when the key is
				// absent.
				_partition = (Partition) options.get("partition");
				if (_partition != null) {
					_isPartitionAggregation = true;
					if (log.isDebugEnabled()) {
						log.debug("Iterating partition: " + _partition.getName()
								+ " with size " + _partition.getSize()
								+ " for application " + _applicationName);
					}
				}
				// check for delta aggregation
				_isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
				// This exception is thrown inside the try block, so it goes to the exception
				// handler below rather than straight to the caller.
				if(_isPartitionAggregation && _isDeltaAggregation) {
					throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time.");
				}
			}
			iterator.init();
		} catch (Exception e) {
			this.saphrExceptionHandlerService.handleException(e, null,
					ISAPHRExceptionHandlerService.ExceptionOperationTypes.ITERATE);
		}
		// If handleException returns instead of throwing, the iterator is still returned, even
		// though init() may not have completed.
		return iterator;
	}

	public void initializeManagerRelationshipModel(Schema schema) throws ConnectorException {
		//Fetch the value of the manager relationship model attribute populated in the schema.
		_managerRelationshipModel = Util.otos(getSchemaConfig(schema, "managerRelationshipModel", isAccount(schema)));
        
		//Initialize the manager relationship model
		if(Util.isNotNullOrEmpty(_managerRelationshipModel)) {
			if(_managerRelationshipModel.equals("SS")){
				managerRelationshipModel = ManagerRelationshipModel.SS;
			} else if(_managerRelationshipModel.equals("OOSP")){
				managerRelationshipModel = ManagerRelationshipModel.OOSP;
			} else if(_managerRelationshipModel.equals("CUSTOMRULE")) {
				managerRelationshipModel = ManagerRelationshipModel.CUSTOMRULE;
			} else if(log.isInfoEnabled()){
				log.info("Invalid mode manager model ");
			}
			if(log.isInfoEnabled()){
				log.info("Manager relationship model is :- "+ managerRelationshipModel);
			}
		} else {
			managerRelationshipModel = ManagerRelationshipModel.SS;
			if(log.isInfoEnabled()){
				log.info("Manager relationship model is :- "+ managerRelationshipModel);
			}
		}
		
	}
	/***********************************************************************
	 * 
	 * Provisioning
	 * 
	 * 
	 ***********************************************************************/

	/**
	 * Entry point for provisioning to SAP.
	 */
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException {
		ProvisioningResult result = new ProvisioningResult();

		Schema schema = null;

		String operationOption = (String) getStringAttribute("provisionRule");
		String provisioningRule = (String) getStringAttribute("saphrProvisionRule");
		boolean isGlobal = false;
		boolean isOperationRule = false;

		if (log.isDebugEnabled()) {
			log.debug("RULE TYPE IS " + operationOption);
		}
		// An empty option means the global rule. A value other than "globalRule" or
		// "operationRule" runs no rule, and the empty result from above is returned.
		if (!Util.isNullOrEmpty(operationOption)) {
			isGlobal = "globalRule".compareTo(operationOption) == 0;
			isOperationRule = "operationRule".compareTo(operationOption) == 0;
		} else {
			isGlobal = true;
		}
		
		if (plan != null) {
			if (log.isDebugEnabled()) {
				log.debug("Provisioning plan1: " + getLoggingPlan(plan).toXml());
			}

			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			if (Util.size(requests) > 0) {
				if (log.isDebugEnabled()) {
					log.debug(" Account size is  " + Util.size(requests));
				}
				try {
					upgrade();
					if (isGlobal) {
						if (log.isDebugEnabled()) {
							log.debug(" Executing Global Rule :-  "
									+ provisioningRule);
						}
						// The global rule runs once for the whole plan, with a null schema and a
						// null request.
						ProvisioningResult provisiongResult = handleSapHrOperations(
								provisioningRule, schema, plan, null);
						result = provisiongResult;
					} else if(isOperationRule) {
						// Each request gets its own result. The returned result is the one from
						// the last request.
						for (ProvisioningPlan.AbstractRequest req : requests) {
							schema = schemaForRequest(req);

							result = handleSapHrObjectRequest(schema, plan, req);
							// update the request result
							req.setResult(result);
						}
					}
					else{
						if (log.isDebugEnabled()) {
							log.debug(" Provisioning rule is not specified");
						}
					}
				} catch (GeneralException ge) {
					result.addError(ge.getMessage());
				} catch (Exception e) {
					result.addError(e.getMessage());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Final Provisioning plan: "
						+ getLoggingPlan(plan).toXml());
			}
		}
		return result;
	}

	/**
	 * Get the schema to use for the given request. This will return the account
	 * schema if the request isn't for group. Otherwise it will search for a
	 * schema with a native object type that matches the one on the request. If
	 * it doesn't find one it will just use the group schema.
	 * 
	 * @param request
	 *            The request for which to get the schema.
	 * 
	 * @return The schema to use for the given request.
	 * 
	 * @throws SchemaNotDefinedException
	 *             If the schema cannot be found for the given request.
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request)
			throws SchemaNotDefinedException {
		Schema schema = null;

		// Differentiate the schema based on account or group.
		if (request.isGroupRequest()) {
			// If no schema matches the request's own type, the generic "group" schema is used.
			schema = getSchema(request.getType(), false);
			if (null == schema) {
				schema = getSchema("group");
			}
		} else {
			schema = getSchema("account");
		}
		return schema;
	}

	/**
	 * Handle a single object request. Determines operation and calls the
	 * appropriate method.
	 * 
	 * @param schema
	 *            Schema corresponding to the request to be used.
	 * @param plan
	 *            ProvisioningPlan object which contains the elements to be
	 *            provisioned.
	 * @param abstrReq
	 *            Request to be processed.
	 * @return ProvisioningResult with success or error.
	 * @throws Exception
	 */
	private ProvisioningResult handleSapHrObjectRequest(Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)
			throws Exception {

		ProvisioningResult result = null;
		ProvisioningPlan.ObjectOperation op = abstrReq.getOp();
		LoggerUtil.setOperation(op.toString());

		String objectType = schema.getObjectType();
		if (Util.isNotNullOrEmpty(objectType)) {
			LoggerUtil.setObjectType(objectType);
		}
		String provisionigOperationRule = null;
		// Each operation reads its own rule attribute. Operations other than these six return
		// null, and the provision loop then stores that null on the request.
		switch (op) {
		case Create:
			provisionigOperationRule = (String) getStringAttribute("saphrCreateProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Modify:
			provisionigOperationRule = (String) getStringAttribute("saphrModifyProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Delete:
			provisionigOperationRule = (String) getStringAttribute("saphrDeleteProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Disable:
			provisionigOperationRule = (String) getStringAttribute("saphrDisableProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Enable:
			provisionigOperationRule = (String) getStringAttribute("saphrEnableProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		case Unlock:
			provisionigOperationRule = (String) getStringAttribute("saphrUnlockProvisioningRule");
			if (log.isDebugEnabled()) {
				log.debug(" Provisioning rule is " + provisionigOperationRule);
			}
			result = handleSapHrOperations(provisionigOperationRule, schema,
					plan, abstrReq);
			break;
		default:
			if (log.isDebugEnabled()) {
				log.debug("Case not handled for operation " + op);
			}
		}
		return result;
	}

	/***********************************************************************
	 * 
	 * SAP HR Operation Helper Methods -- handle operations and objects
	 * 
	 ***********************************************************************/

	/**
	 * Handle operations on SAP HR/HCM by running the given provisioning rule.
	 * 
	 * @param provisionigOperationRule
	 *            Name of the rule to run.
	 * @param schema
	 *            Schema corresponding to the request.
	 * @param plan
	 *            ProvisioningPlan to be provisioned.
	 * @param request
	 *            Request to be processed, or null for the whole plan.
	 * 
	 * @throws Exception
	 */
	private ProvisioningResult handleSapHrOperations(
			String provisionigOperationRule, Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest request)
			throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		// A missing rule name fails before any connection is opened.
		if (Util.isNullOrEmpty(provisionigOperationRule)) {
			log.info("ProvisioningRule must be specified.");
			result.setStatus("failed");
			result.addError(new Message("error_message_custom_provisioning_configuration"));
		} else {
			try {
				// The destination, server date and RFC_READ_TABLE function are set up before the
				// rule runs, so the rule can use them through the connector.
				_destination = connect();
				initializeServerDate(_destination);
				_read_table = getFunction(_destination, "RFC_READ_TABLE");
				Map map = new HashMap();
				map.put("application", getApplication());
				map.put("destination", _destination);
				map.put("schema", schema);
				map.put("plan", plan);
				map.put("connector", this);
                // "request" is put only for per-operation calls. A global rule sees no "request"
                // key at all.
                if (request != null){
                    map.put("request", request);
                }                
				
				Object tmp = runRule(provisionigOperationRule,map);
				// Any return value that is not a ProvisioningResult, including null, is reported
				// as committed.
				if (tmp instanceof ProvisioningResult){
                    result = (ProvisioningResult) tmp;
                }
				else {
				   
                    result.setStatus("committed");
					log.info("ProvisioningRule must return a ProvisioningResult.");
                    
				}
			} catch (Exception ge) {
                 result.setStatus("failed");
			     result.addError(ge.getMessage());
			}
                        	
		}
		return result;
	}

	@Override
	public String resolveDisplayName(String attributeName) {
		String displayName = ATTRIBUTE_MAPPER.getDisplayName(attributeName);
		// When no display name is mapped, the attribute name itself is used.
		if (Util.getString(displayName) == null) {
			// No mapping present for this, just return input.
			displayName = attributeName;
			if (log.isDebugEnabled()) {
				log.debug("Could not find mapping for [" + attributeName + "]");
			}
		}
		return displayName;
	}

	/**
	 * Initialize the language and client selection options.
	 */
	public void initializeOptionValues() {
		// The builders are appended to, never reset. Calling this twice repeats each clause. With
		// client "800", _mandt gains "MANDT = '800'". The client number is read in iterateObjects.
		_sprsl.append("SPRSL = '");
		_sprsl.append(getLanguage());
		_sprsl.append("'");
		_mandt.append("MANDT = '");
		_mandt.append(_clientNumber);
		_mandt.append("'");
	}

}
