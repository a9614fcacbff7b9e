package eldevan.connector;

import connector.common.Util;
import connector.common.axis2.Axis2ConfigurationContextFactory;
import connector.common.logging.ConnectorLogger;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Log;
import eldevan.LoggerUtil;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayExecutorUtility;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.databinding.ADBException;
import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Human_ResourcesServiceStub;
import workday.com.IntegrationsServiceStub;
import workday.com.Page_type1;
import workday.com.Response_FilterType;

/**
 * Connector that reads workers over the Workday SOAP services and can also be configured for a
 * REST endpoint. setObjectType loads its settings, and prepareHeaders builds the service stubs
 * before each test or iterate call.
 */
public class WorkDay extends AbstractConnector
{
	private static final ConnectorLogger LOGGER;
	
	public boolean		_include_document_worker_data	= false;

	
	private Human_ResourcesServiceStub		_workDayHumanResourceStub	= null;
	private IntegrationsServiceStub _workDayIntegrationServiceStub = null;


	private Get_Workers_RequestType 		_workerRequestType 			= null;
	private Response_FilterType 			_responseFilter 			= null;
	
	private String _userName = null;
	private String _password = null;

	private String _provisioningUser = null;
	private String _provisioningPassword = null;
	
	private int _chunkSize = 500;
	
	private String _defaultCountryCode = "+1";

	private String _defaultPrimaryPhoneType = "telephone";

	private String _defaultPhoneDevice = "telephone";

	private String _defaultPhoneDeviceTypeID = "1063.5";
	
	private boolean _firstIteration 			= true;
	
	//Rest API workers
	private Boolean isRestEnabled = false;
	private String restEndpoint = null;
	private String restTokenEndpoint = null;
	private String restAuthEndpoint = null;
	private String restClientId = null;
	private String restClientSecret = null;
	private String restRefreshToken = null;

	private boolean _isDelta = false;
	
	private String  _serverTimeZone = null;
	
	private String _workerTypeID = null;
	private ArrayList<String> _attributes = null;
	Map<String,String> _attributesMap = null;
	String xsltRequest = null;
	private List<String> integrationSystemID = null;
	private List<String> integrationFields = null;
	private String integrationFieldOverrideServiceName = null;
	
	private Map<String, Map<String, Object>> _accountsMap = new HashMap<String, Map<String, Object>>();
	
	Map<String, String> Primary_Contacts_Map = new HashMap<String, String>();
	public String ATTR_LATEST_WORKER_RECORD = "LATEST_WORKER_RECORD__C";

	
	public String _responsePrefix = "ns1";
	
	private WorkDayExecutorUtility workDayExecutorUtility = null;
	
	public WorkDay(ConnectorConfig config, Log log) throws Exception
	{
		super(config, log);
	}

	public void testConnection() throws ConnectorException
	{
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		// Read headers are enough here, because the liveness check only fetches workers.
		prepareHeaders(true);
		
		try
		{
			checkServerAlive();
		}
		catch (Exception e)
		{
			LOGGER.error(() -> "Test connection failed. Exception: ", e);
			// Every failure, including stub setup errors raised inside the check, is rethrown
			// through exceptionBucketing, so callers only ever see a ConnectorException.
			throw (WorkDayExceptionHandler.exceptionBucketing(e));
		}
	}

	@Override
	public void close() throws ConnectorException
	{
		try
		{
			if (this._workDayHumanResourceStub != null)
				this._workDayHumanResourceStub.cleanup();
			
			this._responseFilter 		= null;
			this._workerRequestType 	= null;
			
			// An empty map is left in place. Only a non-empty map is cleared and set to null.
			if (this._accountsMap != null && this._accountsMap.size() > 0)
			{
				this._accountsMap.clear();
				this._accountsMap = null;
			}
			
			if(this.workDayExecutorUtility != null)
			{
				this.workDayExecutorUtility.closeResources();
			}
			
		}
		catch (Exception e)
		{
			throw (WorkDayExceptionHandler.exceptionBucketing(e));
		}
	}

	@Override
	public void setObjectType(String objectType)
	{
		super.setObjectType(objectType);

		this.integrationSystemID = Util.csvToList(getString("IntegrationSystemID"));
		this.integrationFields = Util.csvToList(getString("Integration_Field"));
		this.integrationFieldOverrideServiceName = getString("Integration_Field_Override_Service");		
		
		this._userName 	        = this.getRequiredString("user");
		this._password 	        = this.getRequiredString("password");
		this._provisioningUser 	= this.getString("provisioningUser");
		this._provisioningPassword 	= this.getString("provisioningPassword");
		
		// Called only to make a missing "url" fail early. The URL itself is read later through
		// WorkDayCommonHelperUtility.getWorkdayUrl.
		this.getRequiredString("url");
		String chunk = config.getString("ChunkSize");
		
		// Without "ChunkSize" the default of 500 stays. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		if (chunk != null) {
			_chunkSize = (Integer.parseInt(chunk));
		}
		
		this.isRestEnabled = this.getBoolean("isRestConfigEnabled");
		// The REST settings are required only when isRestConfigEnabled is true. Otherwise they
		// stay null.
		if(isRestEnabled) {
			this.restEndpoint = this.getRequiredString("restEndpoint");
			this.restTokenEndpoint = this.getRequiredString("tokenEndpoint");
			this.restAuthEndpoint = this.getRequiredString("authEndpoint");
			this.restClientId = this.getRequiredString("clientId");
			this.restClientSecret = this.getRequiredString("clientSecret");
			this.restRefreshToken = this.getRequiredString("refreshToken");
		}
		
		
		this._workerRequestType = new Get_Workers_RequestType();
		this._responseFilter = new Response_FilterType();
		// Reset on every call, so a reconfigured connector starts again from its first iteration.
		this._firstIteration = true;
		
		String servertimeZone= config.getString("ServerTimeZone");
		String customServertimeZone= config.getString("CustomServerTimeZone");
		boolean useCustomTimeZone = !Util.isAnyNullOrEmpty(customServertimeZone);
		// This is true whenever CustomServerTimeZone is non-empty, even if ServerTimeZone also has
		// a value.
		config.setAttribute("useCustomTimeZone",useCustomTimeZone);
		// Precedence is ServerTimeZone, then CustomServerTimeZone, then "UTC". For example, an
		// empty ServerTimeZone with a custom zone set uses the custom zone. The result is written
		// back to config so later reads agree.
		this._serverTimeZone = Util.isAnyNullOrEmpty(servertimeZone) ? (Util.isAnyNullOrEmpty(customServertimeZone)? "UTC":customServertimeZone) : servertimeZone;
		config.setAttribute("ServerTimeZone",this._serverTimeZone);	
		LOGGER.debug(() -> "Time Zone value is : " +_serverTimeZone+" and Difference with PST is : "+WorkDayFullAggregationRequest.getTimeZoneDifferenceWithPST(_serverTimeZone));
		LOGGER.debug(() -> "userName  for read operation = " + _userName+" : userName  for write operation = " + this._provisioningUser+
				" : chunk= "+chunk+" : chunkSize= "+_chunkSize+" :version= "+WorkDayCommonHelperUtility.getWorkdayAPIVersion(config)+" : url="+WorkDayCommonHelperUtility.getWorkdayUrl(config)+
				" : timeout= "+ WorkDayCommonHelperUtility.getWorkdayTimeOut(config)+" : isRestEnabled= "+ this.isRestEnabled +" : restEndpoint= "+this.restEndpoint +
				" : restTokenEndpoint= "+this.restTokenEndpoint +" : restAuthEndpoint= "+this.restAuthEndpoint); 
	}

	/**
	 * Common method to prepare header.
	 * 
	 * @param isOpRead true for read operations
	 * @throws ConnectorException if the service clients cannot be set up
	 */
	private void prepareHeaders(boolean isOpRead) throws ConnectorException
	{

		try
		{
			String workdayUrl =  WorkDayCommonHelperUtility.getWorkdayUrl(config);
			// Write operations use the URL with every "24" replaced by "32". Read operations use
			// it unchanged.
			this._workDayHumanResourceStub = new Human_ResourcesServiceStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, null),isOpRead ? workdayUrl : workdayUrl.replaceAll("24", "32"));
			// The Integrations endpoint always comes from the unmodified URL, with
			// "Human_Resources" swapped for "Integrations", for both reads and writes.
			this._workDayIntegrationServiceStub = new IntegrationsServiceStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, null),workdayUrl.replace("Human_Resources", "Integrations"));

			ServiceClient serviceClientForIntegrations = _workDayIntegrationServiceStub._getServiceClient();
			ServiceClient serviceClientForHumanResource = _workDayHumanResourceStub._getServiceClient();
			// Both clients get the same read/write setup from config.
			WorkDayCommonHelperUtility.setupServiceClient(isOpRead, serviceClientForIntegrations, config);
			WorkDayCommonHelperUtility.setupServiceClient(isOpRead, serviceClientForHumanResource, config);
		}
		catch (Exception e)
		{
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
	}
	
	/**
	 * Checks to see if the server is alive and responding
	 * 
	 * @throws ConnectorException if the request fails
	 */
	public void checkServerAlive() throws ConnectorException, ADBException
	{
		try
		{
			// This builds the smallest possible Get_Workers request: page 1 with a count of 1 per
			// page.
			Get_Workers_Request workerRequest = new Get_Workers_Request();
			Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
			Response_FilterType responseFilter = new Response_FilterType();
			Page_type1 page_type = new Page_type1();
			Count_type1 count_of_account = new Count_type1();
			BigDecimal count_per_page = new BigDecimal(1);
			BigDecimal page_num = new BigDecimal(1);
			// Scale 0 keeps the count and page as whole numbers in the request.
			count_per_page = count_per_page.setScale(0, BigDecimal.ROUND_HALF_EVEN);
			
			workerRequestType.setVersion(WorkDayCommonHelperUtility.getWorkdayAPIVersion(config));
			count_of_account.setCount_type0(count_per_page);
			responseFilter.setCount(count_of_account);
			page_num = page_num.setScale(0, BigDecimal.ROUND_HALF_EVEN);
			page_type.setPage_type0(page_num);
			
			responseFilter.setPage(page_type);
			
			workerRequestType.setResponse_Filter(responseFilter);
			workerRequest.setGet_Workers_Request(workerRequestType);
			
			LOGGER.debug(() ->  "Get Worker Request : " + WorkDayFullAggregationRequest.getWorkdayRequest(Get_Workers_Request.MY_QNAME, workerRequest));
			String soapResp = SoapServiceInvokeUtility.invokeSoapOperation(workerRequest, null, _workDayHumanResourceStub._getServiceClient(), "get_Workers", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput");
			String resp = WorkDayCommonHelperUtility.convertResponseFormat(soapResp);
			// The response is only logged. The check passes whenever the call returns without
			// throwing.
			LOGGER.diag(() ->  "Get Worker Response : " + resp);
			
		}
		catch (Exception e)
		{
			throw WorkDayExceptionHandler.exceptionBucketing(e);
		}
	}
	
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException
	{
		
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType("account");
		
		// This creates fresh stubs on every iterate call and replaces any earlier ones.
		prepareHeaders(true);

		List<String> refIDList = new ArrayList<>();
		// The worker type reference IDs are fetched before the schema configuration is set and the
		// iterators are built.
		refIDList.add("Contingent_Worker_Type_ID");
		refIDList.add("Employee_Type_ID");
		LOGGER.debug(() -> "Fetching reference IDs" );
		fetchReferenceIDsFromMS(refIDList);
		setSchemaConfiguration(false);
		LOGGER.debug(() -> "Started workday aggregation and fetching latest worker records" );
		return getIndependentIterators(filter);		
	}
}
