package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Internal SAPHR Connector.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {

    private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);
        
    private final DateFormat _dateFormatter;

    private String _managerRelationshipModel;
    
    public String _parentOrg;
    
    private HashMap<String, String> _supervisorCache;

    private Date _serverDate;
    
    /**
     * Rule state kept in the connector and passed to the custom manager rule.
     */
    public HashMap<String, Object> _ruleState;
    
    ManagerRelationshipModel managerRelationshipModel;
    
    public JCoFunction _get_comm_detail;
    
    public String _sapHRManagerRule;
    
    /**
     * SAP code to Name or Filter string
     */
    private Map<String, String> COMMUNICATION_MAP = new HashMap<String, String>();

     /**
     * Populate the communication data for select employees.
     * This is done manually similar to base class.  We will add objects
     * to the Attributes so that the correlation rule can find them later.
     */
	private void getCommData(JCoDestination client,
			Attributes<String, Object> attrs,
			Employee employee,
			List<String> allow) {
		StringBuilder logmsg = new StringBuilder("Building Communication data");
		String id = employee.getEmployeeId();
		logApplicationNameAndEmployeeId(id, logmsg);
		// This is a single function object shared across employees, so the employee number is
		// overwritten on each call.
		JCoFunction function = _get_comm_detail;
		function.getImportParameterList().setValue("EMPLOYEENUMBER", id);
		//call to update COMMUNICATION_MAP on the change of configuration, 
		//specially when value or name of communication is changed
		updateCommunicationMap();
		try {
			setIntervals(function, employee);
			executeAndComputeTime(client, function, false, allow);
			JCoTable commTable = getTable(function, "COMMUNICATION");
			if (!commTable.isEmpty()) {
				Attributes commAttrs = new Attributes();
				int rows = commTable.getNumRows();
				for (int i=0; i<rows; ++i) {
					commTable.setRow(i);
					String subType = Util.getString(commTable.getString("SUBTYPE"));
					
					/* before setting the value for comm-type check whether mapping for subtype is
					 * present or not in COMMUNICATION_MAP else name needs to be resolved.
					 */
					String commType = COMMUNICATION_MAP.containsKey(subType) ? COMMUNICATION_MAP.get(subType) : 
						Util.getString(commTable.getString("NAMEOFCOMMTYPE"));
					String id2 = Util.getString(commTable.getString("ID"));
					if(Util.isNotNullOrEmpty(id2))
					{
						StringBuilder logmssg = new StringBuilder("commType ["+ commType+"]");
						logApplicationNameAndEmployeeId(id, logmssg);
						String diaplayCommType=resolveDisplayName(commType);
						// The first non-empty ID for a resolved display type wins; later rows that
						// map to the same name are ignored.
						if (!commAttrs.containsKey(diaplayCommType))
							commAttrs.put(diaplayCommType, id2);
					}
				}//end of for
				// attrs is changed only when at least one row had a non-empty ID.
				if (!commAttrs.isEmpty())
					attrs.putAll(commAttrs);
			}
			// Rows are cleared after reading so they do not carry over to the next employee's call
			// on the shared function. This is skipped when an exception is thrown.
			commTable.clear();
		} catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Getting exception while reading communication data for employee " +
                          employee + ". Exception: " + e.getMessage(), e);
		} 
	}
    
        
    /**
     * Impliment the logic to get supervisor for user. The logic is differ in case of SAP_HR_SS_MODE, SAP_HR_OOSP_MODE
     * and SAP_HR_CUSTOM_MODE
     * @param destination
     * @param id
     * @param posId
     * @param schema
     * @return
     * @throws Exception 
     */
	private String getSupervisor(JCoDestination destination,String id, String posId, Schema schema) throws Exception
	{
		String supervisor=null;
		switch(managerRelationshipModel){
		case SAP_HR_SS_MODEL:
			supervisor = getSupervisorBySSModel(destination, id,posId);
			break;
		case SAP_HR_OOSP_MODEL:
				supervisor = getSupervisorByOOSPModel(destination,id,posId);
			break;
		case SAP_HR_CUSTOM_MODEL:
				supervisor =getSupervisorByCustomModel(destination,id,schema,posId);
			break;
		// An unmatched model leaves the supervisor null.
		default:
			break;
		}			
		if (log.isDebugEnabled())
			log.debug(" Supervisor id : " + supervisor+" Employee id : "+ id+" Position id : "+posId);
		return supervisor;
	}
	
	/**
     * Logic for populating supervisor when "SAP_HR_CUSTOM_MODE" is selected.
     * The supervisor is the result of the configured manager rule.
     *  
     * @param destination - SAP jco destination to query.
     * @param id - The unique ID of the identity currently being aggregated
     * @param schema
     * @param position
     * @throws ConnectorException 
     */
    public String getSupervisorByCustomModel(JCoDestination destination, String id, Schema schema,String position)  throws ConnectorException 
    {
		
    	String supervisor=null;
    	Map<String, Object> ruleContext = new HashMap<String, Object>();
    	Object SAPCustomManager=null;
    	if (log.isDebugEnabled())
			log.debug("SAP_HR_CUSTOM_MODE is selected for employee id:- "+ id+ " and application name is :-" 
					+getApplication().getName());	
		String objectType=schema.getObjectType();
		// The rule context is filled only for the CUSTOMRULE model; otherwise the rule runs with
		// an empty context.
		if(_managerRelationshipModel.equals("CUSTOMRULE"))
	     {
				   ruleContext.put("application", getApplication());    
				   ruleContext.put("destination", destination);
				   ruleContext.put("schema", schema);
				   ruleContext.put("state", _ruleState);
				   ruleContext.put("connector", this);
				   ruleContext.put("employeeID",id); 
				   ruleContext.put("position", position);
				   ruleContext.put("objectType", objectType);				   
	     }
		try
		{
			// A GeneralException from the rule is logged and SAPCustomManager stays null.
			SAPCustomManager= runRule(_sapHRManagerRule, ruleContext);
		}catch(GeneralException e)
		{
			if (log.isErrorEnabled())
				log.error("Exception occurred while populating supervisor in custom manager model"+e);
		}
		supervisor= Util.otos(SAPCustomManager);		
		return supervisor;
	}
    
    /**
	 * Logic for populating supervisor when "SAP_HR_SS_MODE" is selected
	 * 
	 * 
	 * @param destination
	 *            - SAP jco destination to query.
	 * @param id
	 *            - The unique ID of the identity currently being aggregated
	 * @return
	 */
    private String getSupervisorBySSModel(JCoDestination destination,String id,String position) throws ConnectorException {
    	if (log.isDebugEnabled())
			log.debug("SAP_HR_SS_MODE is selected for employee id:- "+id);
		// Check if employee position is there or not
		String supervisor=null;
		// With no position there is nothing to look up, and null is returned.
		if(Util.isNotNullOrEmpty(position))
		{
			//Check if the (SUP-ID)Chief Position Id is available from Cache 
			if(!Util.isEmpty(_supervisorCache))
			{
				supervisor = _supervisorCache.get(position);
				if(supervisor!= null && log.isDebugEnabled())
					log.debug("Using cached copy of supervisor id ["+supervisor+"] for position["+position+"]");				
			}
			//Not cached, look up the supervisor
			if(supervisor == null)
				supervisor=lookupSupervisor(destination, id,position);
			// Only a found supervisor is cached, so a position without one is looked up again for
			// every employee who holds it.
			if (supervisor != null && _supervisorCache != null)
			{
				_supervisorCache.put(position, supervisor);//super position will be cache by position id
			}
    	}    	
		return supervisor;
    }
		
	/**
     * Logic for populating supervisor when "SAP_HR_OOSP_MODE" is selected.
     * The supervisor is found through the chief position of the organization of the
     * employee's position, moving up to parent organizations when needed.
     * Results are cached by position.
     *   
     * @param destination - SAP jco destination to query.
     * @param id - The unique ID of the identity currently being aggregated
     * @param position
     * @throws ConnectorException 
     */
	private String getSupervisorByOOSPModel(JCoDestination destination, String id,String position) throws ConnectorException 
	{
		// Reset for each employee, because getSupervisorOfEmployee overwrites _parentOrg while
		// climbing and a value from the previous employee must not leak into this one.
		_parentOrg = null;
		if (log.isDebugEnabled())
			log.debug("SAP_HR_OOSP_MODE is selected for employee id:- " + id + " and application name is :-" 
					+ getApplication().getName());
		String supervisor = null;
		// With no position there is no organization to search, so null is returned.
		if(Util.isEmpty(position))
			return supervisor;
		if(! Util.isEmpty(_supervisorCache) && _supervisorCache.containsKey(position)){
			supervisor = _supervisorCache.get(position);
			if (log.isDebugEnabled())
				log.debug("Using cached copy of supervisor id [" + supervisor + "] for position[" + position + "]");	
		}
		else{
			String orgUnitForPosition = getOrganizationOfPosition(destination, position, id);
			//now get the supervisors
			supervisor = getSupervisorOfEmployee(destination, position, orgUnitForPosition, id);
			if(log.isDebugEnabled())
				log.debug("Employee ID | " +id+ " and Supervisor(s) | " +supervisor+ " and application name is :-" + getApplication().getName());

			if (Util.isNullOrEmpty(supervisor))
				if (log.isDebugEnabled())
					log.debug("Employee ID | " +id+ " have no supervisor and parent organization and application name is :-" 
							+ getApplication().getName());
			
			// Null or empty results are cached too, and line 238 checks containsKey, so a position
			// with no supervisor is not queried again. This differs from the SS model, which
			// caches only non-null values.
			if (_supervisorCache != null)
				_supervisorCache.put(position, supervisor);
		}		
		return supervisor;
	}
	
	/*
	 * Gives the supervisor of this employee   
	 */

	private String getSupervisorOfEmployee(JCoDestination destination, String position, String orgUnitForPosition,String id) throws ConnectorException
	{
		String supervisor = null;		
		String chiefPosition;
		//get chief position for this org
		chiefPosition = getChiefPosition(destination, orgUnitForPosition, position, id);		
		// With no chief position for the organization, no supervisor can be derived and null is
		// returned.
		if(Util.isNotNullOrEmpty(chiefPosition))
		{
			//Employee is holding current position as it's chief position, so check the parent organization
			if(chiefPosition.equals(position)){
				if (log.isDebugEnabled())
					log.debug(getEmployeeOOSPDetails(id, position, orgUnitForPosition)+ " employee is chief of current organization. So proceeding to check parent organization. ");
				_parentOrg = getParentOrganization(destination, orgUnitForPosition,position,id);
				if(Util.isNullOrEmpty(_parentOrg))
				{
					supervisor = null;
					if (log.isDebugEnabled())
						log.debug(getEmployeeOOSPDetails(id, chiefPosition, orgUnitForPosition)+ " Employee have no supervisor and parent organization and application name is :-" 
							+ getApplication().getName());
				}	
				else
				{
					if (log.isDebugEnabled())
						log.debug(getEmployeeOOSPDetails(id, chiefPosition, orgUnitForPosition)+ " have a parent organization="+_parentOrg);
					//do recursive call	
					supervisor = getSupervisorOfEmployee(destination, position, _parentOrg,id);					
				}			
			}
			else
			{
				supervisor = getEmployeePositionRelation(destination, chiefPosition, orgUnitForPosition, position,id);
			}
		}
		return supervisor;
	}

	private String getEmployeePositionRelation(JCoDestination destination, String chiefPosition,
			 String orgUnit,String position,String id) throws ConnectorException
	{
	
		String todayDate = _dateFormatter.format(_serverDate);
		String supervisorEmployeID = null;
		//Case-1 this is supervisor under chiefPosition only
		List<String> activeSupervisor = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		fields.add("SOBID");// empl_id 
		fields.add("BEGDA");// effective date
		List<String> options = new ArrayList<String>();
		options.add(" OTYPE = 'S' ");
		options.add(" PLVAR = '01' ");
		options.add(" RELAT = '008' ");
		options.add(" SCLAS = 'P' ");
		// Relationships that ended before the server's current date are excluded; only current or
		// future ones are returned.
		options.add(createQueryString("ENDDA >= '", todayDate));
		options.add(createQueryString("OBJID = '", chiefPosition));
		List<String> postionTextResultData = new ArrayList<String>();
		// get employee's ID holding his superiors
		postionTextResultData = querySAPTable(destination,"HRP1001", options, fields, "DATA", "#");
		// process result
		if(!Util.isEmpty(postionTextResultData))
		{
			for(String postion : Util.iterate(postionTextResultData)){
				if(Util.isNotNullOrEmpty(postion)){
					 String[] postionDetails = postion.split("#");                                  
			    	 String supervisor = postionDetails[0];				     			
			     	 String startDate = postionDetails[1];					    
			     	 populateSupervisorForFutureData(supervisor,startDate);	
			     	 if(!Util.isEmpty(supervisor) && !Util.isEmpty(startDate)){
			     		 //now if this employee has future dated position 
			     		if(startDate.compareTo(todayDate) > 0){
			     			 if(log.isDebugEnabled())	
			 					log.debug("supervisor="+supervisor+"#effectiveDate="+startDate+" is future dated");
			     		}
			     		else{
			 				//add these supervisor in activeSupervisor list
			     			activeSupervisor.add(supervisor.trim());
			         	} 
			     	 }
				}
		     }
			//Case-2 check for the supervisors having multiple supervisors
			supervisorEmployeID = !Util.isEmpty(activeSupervisor) ? activeSupervisor.get(activeSupervisor.size() - 1):getSupervisorOfParentOrg(destination, orgUnit, position, id);
		}// end of if
		else //Case-3 employee holding this position, chiefPosition vacant
		{
			if (log.isDebugEnabled())
				log.debug(getEmployeeOOSPDetails(id, position, orgUnit) + " chiefposition [" + chiefPosition + "] not holding any employee");
			// The chief position has no current holder, so the supervisor is taken from the parent
			// organization.
			supervisorEmployeID = getSupervisorOfParentOrg(destination, orgUnit, position, id);
		}
		if (log.isDebugEnabled())
			log.debug(getEmployeeOOSPDetails(id, position, orgUnit)+ "having active supervisor"+activeSupervisor);
		if(log.isDebugEnabled()){
			log.debug("Employee id="+id+" supervisor id="+supervisorEmployeID);
		}
		return supervisorEmployeID;
	}

	private String getSupervisorOfParentOrg(JCoDestination destination,
			String orgUnit,String position, String employeeId) throws ConnectorException {
		String parentOgrUnit = null;
		String supervisorEmployeID = null;
		
		if (log.isDebugEnabled())
			log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)+
					   " is having future hired supervisor need to check with parent organization.");
		parentOgrUnit = getParentOrganization(destination, orgUnit, position, employeeId);
		if (log.isDebugEnabled())
			log.debug(getEmployeeOOSPDetails(employeeId, position, orgUnit)+" Parent Organization Id =" + parentOgrUnit);
		// With no parent organization, the top of the hierarchy has been reached and null is
		// returned.
		if(!Util.isNullOrEmpty(parentOgrUnit))
		{
			// This recurses back into getSupervisorOfEmployee with the employee's original
			// position, so the chief-of-own-org check still applies at every level.
			supervisorEmployeID = getSupervisorOfEmployee(destination, position,parentOgrUnit,employeeId);
		}
		return supervisorEmployeID;
	}

}
