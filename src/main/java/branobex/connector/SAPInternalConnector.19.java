package branobex.connector;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class SAPInternalConnector extends AbstractConnector {

	public boolean _enabled;

	private int queryInClauseRange;
	
	public boolean _isDeltaAggregation;
	public String _aggrDate;
	public String _aggrTime;	
	private DateFormat dateFormatter;
	private ISAPDirectExceptionHandlerService sapDirectExceptionHandlerService;
	
	private static Log log;	
	enum ObjectType { UNKNOWN, ACCOUNT, PROFILE, ROLE, }
	
	enum OperationTypes
	{
		UNKNOWN,
		TESTCONFIGURATION,
		ITERATEOBJECT,
		GETOBJECT
	}

	protected class SAPJCOAccountIterator extends SAPJCOIterator {

	public SAPJCOAccountIterator(Schema schema) {
	super(schema);
	}


	@Override
	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	public ResourceObject getNextObject() throws ConnectorException {
	ResourceObject resourceObject = null;
	String nextUser = _objectNames.next().toString();
	LoggerUtil.setNativeIdentity(nextUser);
	try{
	resourceObject = buildAccountObject(_destination, _schema, nextUser,getRuleState(), null);  	  
	}catch(Exception ex){
	sapDirectExceptionHandlerService.handleException(ex, null, ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ITERATE);
	}

	return resourceObject;
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	@Override
	public Iterator<Object> getObjectIds() throws ConnectorException {
		Iterator<Object>  objectIds;
		if(_isDeltaAggregation)			
			objectIds = getDeltaAggregationIds();
		else
			objectIds = getAggregationIds();
		return objectIds;
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
		String lastAggrDate = null;
		String lastAggrTime = null;
		Object attrValue = null;
		Map attrValueMap = null;
		List stringValuesList = getListAttribute("deltaAggregation");
		if (!Util.isEmpty(stringValuesList)) {
			// Only the first entry is read, and only if it is a Map; any other shape leaves the
			// date null and fails below.
			attrValue = stringValuesList.get(0);
			if ((attrValue != null) && (attrValue instanceof Map)) {
				attrValueMap = (Map) attrValue;
				lastAggrDate = Util.getString(attrValueMap,"lastAggregationDate");
				lastAggrTime = Util.getString(attrValueMap,"lastAggregationTime");
			}
			if(log.isDebugEnabled())			
				log.debug("last agg date is  "+(lastAggrDate)+"Last Agg time is " +lastAggrTime);
		}

		if(Util.isNothing(lastAggrDate))
			throw new ConnectorException(" Last aggregation date needs to be set in configuration");
		if(Util.isNothing(lastAggrTime))
			lastAggrTime="00:00:00";
		
		// For example, "2024-01-05" and "08:30:00" give "2024-01-05 08:30:00", which must match
		// the strict pattern in validateDate.
		String completeDate= (new StringBuilder((lastAggrDate))).append(" ").append(lastAggrTime).toString();
		boolean validDate = validateDate(completeDate);
		if(!validDate)
			throw new ConnectorException("Unparsable date "+ completeDate);
		Set <Object> userIds = new HashSet<Object>() ;

		buildDeltaData(userIds, lastAggrDate, lastAggrTime);
		buildRoleDeltaData(userIds, lastAggrDate, lastAggrTime);
		return userIds.iterator();

	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private boolean validateDate(String completeDate)
	{
		boolean validDate =true;

		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With lenient parsing off, out-of-range fields such as month 13 fail instead of rolling
		// into the next year.
		dateFormatter.setLenient(false);

		try
		{
			dateFormatter.parse(completeDate);
		}
		catch (Exception e) 
		{
			// Parse failures are logged and reported as false, so the caller can raise its own
			// error naming the full string.
			validDate=false;
			log.error("Parse error for date ",e);
		}
		return validDate;
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private void buildDeltaData(Set <Object> userIds ,String lastAggrDate, String lastAggrTime) throws ConnectorException {

		//-- this method gets the usernames changed since the last aggregation from the custom function /SAILPOIN/USR_CHANGE_DOC_USERS


		JCoTable tab = null ;
		Object jo = null;
		JCoFunction getUserData =null;
		// Runs before the range is set, since the window ends at _aggrDate and _aggrTime.
		getServerDateTime(_destination);
		getUserData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_USERS");

		getUserData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
		getUserData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
		getUserData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
		getUserData.getImportParameterList().setValue("IV_TTIME", _aggrTime);
		// Every change category flag is set, so any listed kind of user change puts the user in
		// the result.
		getUserData.getImportParameterList().setValue("IV_USER_CRT", "X");
		getUserData.getImportParameterList().setValue("IV_USER_DEL", "X");
		getUserData.getImportParameterList().setValue("IV_PASS", "X");
		getUserData.getImportParameterList().setValue("IV_TYPE", "X");
		getUserData.getImportParameterList().setValue("IV_ALOCK_S", "X");
		getUserData.getImportParameterList().setValue("IV_ALOCK_D", "X");
		getUserData.getImportParameterList().setValue("IV_FLOCK_S", "X");
		getUserData.getImportParameterList().setValue("IV_FLOCK_D", "X");
		getUserData.getImportParameterList().setValue("IV_TVAL", "X");
		getUserData.getImportParameterList().setValue("IV_ACCNT", "X");
		getUserData.getImportParameterList().setValue("IV_GROUP", "X");
		getUserData.getImportParameterList().setValue("IV_PROF_ASS", "X");
		getUserData.getImportParameterList().setValue("IV_PROF_DEL", "X");
		getUserData.getImportParameterList().setValue("IV_VIEW", "C");
		getUserData.getImportParameterList().setValue("IV_ARCHIVE","X");

		executeFunction(this._destination,getUserData);
		jo = getUserData.getExportParameterList().getValue("ET_CDRED_OUTPUT");
		// Any other result type adds no ids, and nothing is reported.
		if(jo instanceof JCoTable){                
			tab = (JCoTable)jo;
			for(int look=0; look<tab.getNumRows(); look++){
				tab.setRow(look);                    
				userIds.add(tab.getString("BNAME"));
			}     
		}
		if(log.isDebugEnabled())
			log.debug(" Delta Ids  "+userIds);

	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private void buildRoleDeltaData(Set <Object> userIds ,	String lastAggrDate, String lastAggrTime) throws ConnectorException {

		//-- this method gets the usernames with role changes since the last aggregation from the custom function /SAILPOIN/USR_CHANGE_DOC_ROLES


		JCoTable tab = null ;
		Object jo = null;
		JCoFunction getUserData =null;
		// Fetches the server time again, so this role query's window may end later than the
		// account query's.
		getServerDateTime(_destination);
		getUserData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_ROLES");

		getUserData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
		getUserData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
		getUserData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
		getUserData.getImportParameterList().setValue("IV_TTIME", _aggrTime);
		getUserData.getImportParameterList().setValue("IV_ROLE", "X");
		getUserData.getImportParameterList().setValue("IV_ARCHIVE","X");

		executeFunction(this._destination,getUserData);
		jo = getUserData.getExportParameterList().getValue("ET_CDRED_OUTPUT");
		if(jo instanceof JCoTable){                
			tab = (JCoTable)jo;
			for(int look=0; look<tab.getNumRows(); look++){
				tab.setRow(look);                    
				userIds.add(tab.getString("BNAME"));
			}     
		}
		if(log.isDebugEnabled())
			log.debug(" Delta Ids for roles "+userIds);

	}



	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	private Iterator<Object> getAggregationIds() throws ConnectorException{
	// Blank user names are skipped. An empty result gives null, not an empty iterator, so callers
	// must check for null.
	Stack <Object>userIds = new Stack<Object>();
	JCoTable getUserList;

	//- Call BAPI_USER_GETLIST to get User list
	JCoFunction getUserFunc = getFunction(_destination, "BAPI_USER_GETLIST");
	// Limits on the user list call are applied only when _enabled is set.
	if(_enabled)
		setLimitsToBapiUserGetList(getUserFunc,_schema);	        
	executeFunction(_destination,getUserFunc);
	getUserList = getTable(getUserFunc, "USERLIST");

	//-- This gets the user names and pushes them into the stack userIds
	for(int loop=0; loop<getUserList.getNumRows(); loop++){            
		getUserList.setRow(loop);
		String userName = getUserList.getString("USERNAME");
		if (Util.isNotNullOrEmpty(userName)) {
			userIds.push(userName);
		}
	}
	if(log.isDebugEnabled())
		log.debug("USERIDS: "+userIds.size()+"["+Util.listToCsv(new ArrayList<Object>(userIds))		);
	return ((userIds.size() > 0)? userIds.iterator(): null);
	}

	@connector.common.logging.annotation.Trace(type = connector.common.logging.annotation.Trace.MethodType.mt)
	public void close() {
	try{
	// Stored in connector state before saving, so the current range is kept for the next run.
	setConnectorState("queryInClauseRange", String.valueOf(queryInClauseRange));

	saveConnectorState();

	
	// Delta runs already fetched the server time while building their id set, so only full runs
	// fetch it here. This keeps one window end per run, which becomes the next delta start.
	if(!_isDeltaAggregation){
	getServerDateTime(_destination);
	}

	// Store this aggregation's server date and time as the start point of the next delta aggregation
	Application application =getApplication();		
	Attributes<String, Object > attributes = null;
	Map attrValueMap = new HashMap();
	Map temp = null;
	attrValueMap.put("lastAggregationDate",_aggrDate);
	attrValueMap.put("lastAggregationTime",_aggrTime);

	application.setAttribute("deltaAggregation",attrValueMap);
	if(log.isDebugEnabled())
	{
	attributes = application.getAttributes();
	if(attributes!=null){
	temp = attributes.getMap();
	log.debug(" Delta Aggregation Date and Time Details = "+temp.get("deltaAggregation"));
	}
	}
	}catch(Exception e)
	{
	log.error("Exception during close method ", e);
	}

	}
	}

}
