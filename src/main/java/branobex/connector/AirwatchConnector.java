/*
 * Connects provisioning and aggregation to a remote REST API for users, devices and device
 * profiles. Every call builds a fresh RestClient through getClient, which also rebuilds the shared
 * _header map (tenant code and JSON headers) that the next request must pass. provision treats
 * every object request as a group, and sends account requests either to profile install and remove
 * or to unlock and delete with a device wipe; outcomes are set on the plan, the request or each
 * attribute request rather than returned. getObject reads one user or device, and iterateObjects
 * aggregates accounts page by page and groups from a single profile search. Whether users or
 * devices are handled depends on whether a target application is set; without one, aggregation
 * first makes sure a child " - Devices" application exists that proxies the main one.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.http.client.RestClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.GenericRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Most state lives in instance fields shared across calls: _header, _result and _app are
 * overwritten by each request, so methods that read them depend on whichever call set them last,
 * and the inner iterators read and write the outer _objects and _iteratorObject fields rather than
 * their own.
 */
public class AirwatchConnector extends AbstractConnector {

	public static final String PASS = "password";
	public static final String SECURITY_PIN = "SecurityPIN";

	public static final String RESOURCE_USER = "user";
	public static final String RESOURCE_GROUP = "group";

	// Attributes
	public static final String ATTR_USER = "user";
	public static final String ATTR_USERNAME = "UserName";
	public static final String ATTR_DISABLED = "Status";
	public static final String ATTR_OSTYPE = "os";
	public static final String ATTR_NAME = "Name";

	public static final String ATTR_PROFILE_ID = "Id";    
	public static final String ATTR_APPNAME = "ApplicationName";

	public static final String ADMIN_NAME = "admin";
	public static final String ADMIN_PASSWORD = "adminPassword";
	public static final String API_KEY = "apikey";
	public static final String CONFIG_HOST = "config_host";
	/**
	 * Name of the application attribute that sets the search page size; advance falls back to
	 * "100" when it is null or empty.
	 */
	public static final String Page_Size = "pageSize";

	/**
	 * Paths appended after the configured host and "/API/v1" in getClient; the device and user
	 * paths end in a slash so an id can be appended directly, while the groups path needs one
	 * added by the caller.
	 */
	public static final String AIRWATCH_DEVICE_URL = "/mdm/devices/";
	public static final String AIRWATCH_SYSTEM_USERS = "/system/users/";
	public static final String AIRWATCH_SYSTEM_GROUPS = "/system/groups";
	public static final String AIRWATCH_MDM_PROFILE = "/mdm/profiles/";

	// Device Attributes
	public static final String UDID = "Udid";
	public static final String SERIALNUMBER = "SerialNumber";
	public static final String MACADDRESS = "MacAddress";
	public static final String IMEI = "Imei";
	public static final String ASSETNUMBER = "AssetNumber";
	public static final String DEVICEFRIENDLYNAME = "DeviceFriendlyName";
	public static final String LOCATIONGROUPNAME = "LocationGroupName";
	public static final String LOCATION = "Location";
	public static final String USERID = "UserId";
	public static final String USEREMAIL = "UserEmailAddress";
	public static final String OWENERSHIP = "Ownership";
	public static final String PLATFORMNAME = "Platform";
	public static final String PLATFORMLOC = "PlatformLocation";
	public static final String MODEL = "Model";
	public static final String OS = "OperatingSystem";
	public static final String PHNUMBER = "PhoneNumber";
	public static final String LASTSEEN = "LastSeen";
	public static final String ENROLLSTATUS = "EnrollmentStatus";
	public static final String COMPLIANCESTATUS = "ComplianceStatus";
	public static final String COMPSTATUS = "CompromisedStatus";
	public static final String LASTENROLLON = "LastEnrolledOn";
	public static final String LASTCOMPLCHKON = "LastComplianceCheckOn";
	public static final String LASTCOMPRCHECKON = "LastCompromisedCheckOn";
	public static final String COMPSUMMRY = "ComplianceSummary";
	public static final String ATTR_ID = "Id";
	public static final String ATTR_LOCGRP = "LocationGroupId";
	public static final String ATTR_PLATFORMID = "PlatformId";
	public static final String ATTR_MODELID = "ModelId";
	public static final String ATTR_PROFILES = "Profiles";
	public static final String ATTR_APPS = "Applications";

	private static final String CONNECTOR_TYPE_AWATCH = "AirWatch";
	private static final String OBJECT_TYPE_GROUP = "Group";
	private static final String OBJECT_TYPE_USER="User";
	private static final String AGGREGATE_DEVICE_APP = "aggregateDeviceApp";
	private static final String AGGREGATE_DEVICE_PROFILE = "aggregateDeviceProfile";
	private static final String DEVICE_SECURITY_PIN = "SecurityPIN";
	private static final String ENTIRE_DEVICE_WIPE ="Entire Device Wipe";
	/**
	 * Attribute names of the device schema built by getDeviceSchema, in schema order; Profiles
	 * becomes a multi-valued managed entitlement and Applications a multi-valued attribute, the
	 * rest single strings. ATTR_PROFILE_ID is "Id", which is also the identity attribute.
	 */
	public static String[] flds = new String[] { 
		ATTR_PROFILE_ID, 
		ATTR_PROFILES,
		COMPSUMMRY, 
		LASTCOMPRCHECKON, 
		LASTENROLLON, 
		COMPSTATUS, 
		COMPLIANCESTATUS, 
		ATTR_APPS, 
		ENROLLSTATUS, 
		LASTSEEN, 
		PHNUMBER, 
		OS, 
		MODEL, 
		PLATFORMLOC, 
		PLATFORMNAME, 
		OWENERSHIP, 
		USEREMAIL,
		ATTR_USERNAME,
		USERID, 
		LOCATIONGROUPNAME, 
		DEVICEFRIENDLYNAME, 
		ASSETNUMBER, 
		IMEI, 
		MACADDRESS, 
		SERIALNUMBER, 
		UDID
	};

	private static final String PROFILE_SCHEMA_IDENTITY_ATTR = ATTR_PROFILE_ID;
	private static final String PROFILE_SCHEMA_DISPLAY_ATTR = "ProfileName";

	/**
	 * Parallel arrays read by index in getProfileSchema: the display name "ProfileId" pairs with
	 * internal name "Id", and ProfileName pairs with itself, so both arrays must keep the same
	 * length and order.
	 */
	public static final String[] profileSchemaFldsNames = new String[]{ "ProfileId", PROFILE_SCHEMA_DISPLAY_ATTR };
	public static final String[] profileSchemaFldsInternalNames = new String[]{ PROFILE_SCHEMA_IDENTITY_ATTR, PROFILE_SCHEMA_DISPLAY_ATTR };
	
	/**
	 * Operation names passed to getErrorMessageForProfileAddOrRemove to choose the 400 message;
	 * they are compared ignoring case.
	 */
	public static final String PROFILE_ADD="ProfileAdd";
	public static final String PROFILE_REMOVE="ProfileRemove";

	private static Log log = LogFactory.getLog(AirwatchConnector.class);


	// Behaviors and Globals
	private Application _appCache;
	private boolean groupAggrinProgress;
	/**
	 * Request headers rebuilt on every getClient call; each caller passes this map to the client
	 * it just got, so a later getClient call replaces the headers any earlier client would be
	 * given.
	 */
	private Map<String,String> _header;
	/**
	 * Aggregated objects keyed by the Id read from each record; advance adds each page here and
	 * the iterator removes entries as it hands them out, so the map holds only the unread part of
	 * the current page.
	 */
	private Map<String,ResourceObject> _objects;
	/**
	 * Iterator over the values of _objects, shared by every AwatchIterator of this connector;
	 * close sets it to null.
	 */
	private Iterator<ResourceObject> _iteratorObject;
	/**
	 * Id of the record that advance converted last.
	 */
	String __mplexId;
	int _accountPsn;
	public static long lastIterationDone = 0l;

	ProvisioningPlan _incommingPlan;
	String _actionFieldsRule;
	/**
	 * Last result built by setStatusForAccountRequest or an error path; changeGroup marks it
	 * failed, relying on modifyEntity having set it just before.
	 */
	ProvisioningResult _result;
	boolean _doDefaultPasswordFields;
	boolean _disablePersonConnection;

	Date _accountRequestStart;
	boolean isAppGenrator;
	ArrayList<String> admins;
	boolean _includeAccounts;

	/**
	 * Application looked up by name in the last handled request; checkDeleteDeviceRequest reads
	 * its defaultWipeFromCertification attribute, so a request handler must set it first.
	 */
	Application _app;
	/**
	 * Holds the aggregateDeviceApp and aggregateDeviceProfile switches, filled by initParameters
	 * and read through getInitParameter.
	 */
	Map<String,Object> _initParamMap;

	/**
	 * Starts with empty object and parameter maps and with accounts included; no request state
	 * exists until provisioning or aggregation runs.
	 */
	public AirwatchConnector(Application app) {
		super(app);
		_appCache = null;
		groupAggrinProgress = false;
		_objects = new HashMap<String,ResourceObject>();
		_iteratorObject = null;

		_result = null;

		_accountRequestStart = null;
		isAppGenrator = false;
		admins = null;
		_includeAccounts = true;
		_app = null;
		_initParamMap = new HashMap<String,Object>();

	}

	/**
	 * Returns a client for host + "/API/v1" + myquery, configured with the admin name and
	 * decrypted password, and resets _header with the decrypted API key as aw-tenant-code. For
	 * host H and query "/system/users/42" the URL is H/API/v1/system/users/42. A null query is
	 * logged and yields null before the application is checked; a missing application raises
	 * ConnectorException.
	 */
	public RestClient getClient(String myquery) throws Exception {
		RestClient _client;
		if (myquery == null) {
			log.error("querystring can not be null");
			return null;
		}
		_client = new RestClient();

		Application app = getApplication();
		if (app == null) {
			throw new ConnectorException("Missing Application");
		}

		StringBuffer myurl = new StringBuffer(getRequiredStringAttribute(CONFIG_HOST));
		myurl.append("/API/v1");
		myurl.append(myquery);

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Url : ").append(myurl).toString());
		}

		Map config = new HashMap();
		config.put("url", myurl.toString());
		config.put("username", getRequiredStringAttribute(ADMIN_NAME));
		config.put("password", getRequiredEncryptedAttribute(ADMIN_PASSWORD));

		// The header map is a field, not part of the client configuration, so every caller passes
		// _header to its get, post or delete call.
		_header = new HashMap<String,String>();
		_header.put("aw-tenant-code", getRequiredEncryptedAttribute(API_KEY));
		_header.put("Content-Type", "application/json");
		_header.put("Accept", "application/json");
		_client.configure(config);
		return _client;
	}

	public String getConnectorType() {
		return CONNECTOR_TYPE_AWATCH;
	}

	/**
	 * Only the proxy feature is advertised here; provisioning and unlock are added to the child
	 * device application in createChildApplication.
	 */
	public List<Application.Feature> getSupportedFeatures() {
		ArrayList features = new ArrayList();
		features.add(Application.Feature.PROXY);
		return features;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// The four connection settings read by getClient, each marked required.
		List atts = new ArrayList();
		atts.add(new AttributeDefinition(CONFIG_HOST, "string", "AirWatch Host", true));
		atts.add(new AttributeDefinition(ADMIN_NAME, "string", "Airwatch Admin", true));
		atts.add(new AttributeDefinition(ADMIN_PASSWORD, "string", "Airwatch Admin Password", true));
		atts.add(new AttributeDefinition(API_KEY, "string", "API KEY", true));
		return atts;
	}

	/**
	 * Object requests are all handled as groups and account requests as users. An exception
	 * escaping either handler is logged, passed to shouldRetry with a new result and recorded as
	 * an error on the plan. The method always returns null, so callers find outcomes on the plan,
	 * each request or each attribute request.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {	

		LoggerUtil.setOperation(LoggerUtil.opModify);
		try {

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Provisioning plan: ").append(getLoggingPlan(plan).toXml()).toString());
			}


			List objRequests = plan.getObjectRequests();

			if ( objRequests != null ) {
				Iterator i = objRequests.iterator();
				while ( i.hasNext() ) {
					ProvisioningPlan.ObjectRequest objReq = (ProvisioningPlan.ObjectRequest) i.next();
					String type = null;
					// The group type is fixed here, so modifyEntity and deleteEntity use the
					// /system/groups paths for every object request.
					type = OBJECT_TYPE_GROUP;
					handleRequests(objReq,type);
				}
			}
			// handleAccountRequests chooses the path for each account request by its operation.
			List accountRequests = plan.getAccountRequests();
			if (accountRequests != null) {
				handleAccountRequests(accountRequests,OBJECT_TYPE_USER);
			}
		}
		catch (Exception e) {
			if(log.isErrorEnabled())
				log.error(e);
			// A new result replaces any earlier _result and is handed with the exception to
			// shouldRetry before the exception is added as its error.
			_result = new ProvisioningResult();
			shouldRetry(e,null,_result);
			_result.addError(e);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Provisioning Result [ ").append(_result.toXml()).append(" ] ").toString());
			}

			plan.setResult(_result);
		}
		return null;
	}


	/**
	 * Splits every list-valued attribute request into one request per element. For Profiles with
	 * value [p1, p2] the request becomes two Profiles requests valued "p1" and "p2"; a
	 * single-valued request is kept as the same object, and one holding an empty list is dropped.
	 * Elements are cast to String. Nothing changes when no request holds a list.
	 */
	private void breakAttrReq(AccountRequest acctReq) throws Exception {
		boolean attrValueAsListFlag = false;

		List resultAttrList = new ArrayList();
		List existingAttrList = new ArrayList();

		attrValueAsListFlag = isAttrValueAsListPresent(acctReq);
		if(attrValueAsListFlag) {
			List attrList = acctReq.getAttributeRequests();

			for(int i =0; i<attrList.size(); i++) {
				if(attrList.get(i) != null) {
					if(((AttributeRequest)attrList.get(i)).getValue() instanceof List) {
						List valueList = (List)((AttributeRequest)attrList.get(i)).getValue();
						if(!Util.isEmpty(valueList)) {
							Iterator valueListIt = valueList.iterator();
							while(valueListIt.hasNext()) {
								String str = (String)valueListIt.next();
								// Each clone carries one element as its value, so every profile is
								// installed or removed through its own attribute request and gets
								// its own result.
								AttributeRequest tempAttrRqst = (AttributeRequest)((AttributeRequest)attrList.get(i)).clone();
								tempAttrRqst.setValue(str);
								resultAttrList.add(tempAttrRqst);
							}
						}
					} else {
						AttributeRequest tempAttrRqst = (AttributeRequest)attrList.get(i);
						resultAttrList.add(tempAttrRqst);
					}
					AttributeRequest existingAttrRqst = (AttributeRequest)attrList.get(i);
					existingAttrList.add(existingAttrRqst);
				}
			}

			// After removal and addAll the requests keep their original order with each list
			// expanded in place; removing first matters because single-valued requests are
			// re-added as the same instances.
			for(int k =0; k<existingAttrList.size(); k++) {
				acctReq.remove((GenericRequest)existingAttrList.get(k));
			}

			acctReq.addAll(resultAttrList);
		}

	}

	/**
	 * True as soon as one non-null attribute request has a List value, even an empty one; false
	 * when there are no requests.
	 */
	private boolean isAttrValueAsListPresent(AccountRequest acctReq) {
		boolean flag = false;
		List attrList = acctReq.getAttributeRequests();
		if(!Util.isEmpty(attrList)) {
			for(int i =0; i<attrList.size(); i++) {
				if(attrList.get(i) != null) {
					if(((AttributeRequest)attrList.get(i)).getValue() instanceof List) {
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Builds the request body from the attribute requests as name to value toString; a later
	 * request with the same name overwrites an earlier one, and a null value fails on toString.
	 */
	private Map<String,String> reqtoMap(AbstractRequest objReq,String Type) {
		Map req = new HashMap<String,String>();

		List attrRequests = objReq.getAttributeRequests();
		Iterator iterator = attrRequests.iterator();  
		while (iterator.hasNext()) {
			AttributeRequest attr = (AttributeRequest) iterator.next();
			req.put(attr.getName().toString(),attr.getValue().toString());
		}
		return req;
	}

	/**
	 * Looks up the request's application by name and rejects it when missing or without a proxy,
	 * so only proxied applications such as the child device application reach the switch. A
	 * missing operation counts as Modify. Modify posts an update and then, when a Group attribute
	 * is present, a location-group change; Delete and Unlock go to their entity methods.
	 */
	private void handleRequests(AbstractRequest objectReq,String objTtype) throws Exception {
		try {
			String appName = objectReq.getApplicationName();
			ObjectOperation op = objectReq.getOp();
			_app = (Application)getConnectorServices().getObject(Application.class, appName);
			if (_app != null && _app.getProxy() == null) {
				throw new ConnectorException("Provisioning operations are not supported for user");
			}
			boolean isUser = false;	
			if (_app == null) {
				throw new GeneralException("Unable to find application named[" + appName + "]");
			}
			if (op == null) {
				op = ObjectOperation.Modify;
			}
			if(_app.getProxy() == null) {
				isUser = true;
			}

			switch(op) {
			case Modify : 
				modifyEntity(objectReq,isUser,objTtype);
				if(isGroupReq(objectReq,objTtype)) {
					changeGroup(objectReq,isUser);
				}
				break;
			case Delete  : 
				deleteEntity(objectReq,isUser,objTtype);
				break;
			case Unlock  :
				unlockEntity(objectReq,isUser);
				break;
			default	: 
				throw new Exception("Unsupported operation.");
			}

		} catch (Exception e) {

			// An exception carrying status 202 is recorded as committed. Any other exception
			// becomes an error result on the request instead of being thrown.
			if(isAccepted(e)) { setStatusForAccountRequest(objectReq,"committed",null,null); }
			else {
				// The failure stays on this request instead of propagating, so the remaining
				// requests of the plan still run.
				if(log.isErrorEnabled())
					log.error(e);
				_result = new ProvisioningResult();
				shouldRetry(e,null,_result);
				_result.addError(e);

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Provisioning Result [ ").append(_result.toXml()).append(" ] ").toString());
				}
				objectReq.setResult(_result);
			}
		}
	}

	/**
	 * Null requests and requests whose operation is missing or not Modify, Unlock or Delete are
	 * passed over and get no result. Modify requests are split by breakAttrReq before the profile
	 * handling so that each profile becomes its own attribute request.
	 */
	private void handleAccountRequests(List<AccountRequest> accountRequests,String objTtype) throws Exception {
		for (AccountRequest acctReq : accountRequests) {
			if (acctReq != null) {
				String acctProvisionType = findProvisionTypeForAccount(acctReq);
				if (null != acctProvisionType) {
					if (acctProvisionType.equals("Profiles")) {
						breakAttrReq(acctReq);
						handleRequestsForProfiles(acctReq,OBJECT_TYPE_USER);
					} else if (acctProvisionType.equals("UnlockOrDelete")) {
						handleRequestsForEntityWipe(acctReq,OBJECT_TYPE_USER);
					}
				}
			}
		}
	}

	/**
	 * Maps Modify to "Profiles" and Unlock or Delete to "UnlockOrDelete"; any other or missing
	 * operation yields null.
	 */
	private String findProvisionTypeForAccount(AccountRequest acctReq) throws Exception {
		String acctProvisionType = null;

		ObjectOperation op = acctReq.getOp();
		if (op != null) {
			if (ObjectOperation.Modify.equals(op)) {
				acctProvisionType = "Profiles";
			} else if (ObjectOperation.Unlock.equals(op) || ObjectOperation.Delete.equals(op)) {
				acctProvisionType = "UnlockOrDelete";
			}
		}

		return acctProvisionType;
	}

	/**
	 * Dispatches exactly like handleRequests, so an Unlock sends ClearPasscode and a device Delete
	 * runs the wipe-and-delete sequence; failures other than an accepted 202 are set on the
	 * request rather than thrown.
	 */
	private void handleRequestsForEntityWipe(AbstractRequest objectReq,String objTtype) throws GeneralException {
		try {
			String appName = objectReq.getApplicationName();
			ObjectOperation op = objectReq.getOp();
			_app = (Application)getConnectorServices().getObject(Application.class, appName);
			if (_app != null && _app.getProxy() == null) {
				throw new ConnectorException("Provisioning operations are not supported for user");
			}
			boolean isUser = false;	
			if (_app == null) {
				throw new GeneralException("Unable to find application named[" + appName + "]");
			}
			if (op == null) {
				op = ObjectOperation.Modify;
			}
			if(_app.getProxy() == null) {
				isUser = true;
			}

			switch(op) {
			case Modify : 
				modifyEntity(objectReq,isUser,objTtype);
				if(isGroupReq(objectReq,objTtype))
				{
					changeGroup(objectReq,isUser);
				}
				break;
			case Delete  : 
				deleteEntity(objectReq,isUser,objTtype);
				break;
			case Unlock  :
				unlockEntity(objectReq,isUser);
				break;
			default	: 
				throw new Exception("Unsupported operation.");
			}

		} catch (Exception e) {

			// Same rule as handleRequests: status 202 counts as committed.
			if(isAccepted(e)) { setStatusForAccountRequest(objectReq,"committed",null,null); }
			else {
				if(log.isErrorEnabled())
					log.error(e);
				_result = new ProvisioningResult();
				shouldRetry(e,null,_result);
				_result.addError(e);

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Provisioning Result [ ").append(_result.toXml()).append(" ] ").toString());
				}
				objectReq.setResult(_result);
			}
		}
	}

	/**
	 * Walks the cause chain looking for a RestClient connection exception with status 202. A
	 * ConnectorException wrapping such an exception returns true; a chain with only other
	 * statuses, or none, returns false.
	 */
	private boolean isAccepted(Throwable e) {
		while (e != null) {
			if (e instanceof RestClient.ConnectionProblemException && ((RestClient.ConnectionProblemException)e).getStatus() == 202) {
				return true;
			}
			e = e.getCause();
		}
		return false;
	}

	/**
	 * Only Modify requests are handled; each non-null attribute request is one profile for the
	 * device named by the account's native identity. Add installs it, Remove removes it, other
	 * operations are ignored. Each attribute request gets its own committed or error result, so
	 * one failed profile does not stop the rest; only a failure outside those inner blocks puts an
	 * error on the account request.
	 */
	private void handleRequestsForProfiles(AccountRequest acctReq,String objTtype) throws Exception {
		try {
			ObjectOperation acctOp = acctReq.getOp();
			if (acctOp != null && acctOp.equals(ObjectOperation.Modify)) {

				List attributeList = acctReq.getAttributeRequests();
				if (attributeList != null) {
					for (int i = 0; i < attributeList.size(); i++) {
						if (attributeList.get(i) != null) {

							AttributeRequest attrRqstObj = (AttributeRequest)attributeList.get(i);

							if (attrRqstObj != null) {

								String deviceId = acctReq.getNativeIdentity();
								String finalProfileId;

								// Values containing "Value" are taken as a printed one-entry map
								// and reduced to the text after "=" minus its last character:
								// "{Value=15}" splits into "{Value" and "15}", giving "15". Any
								// further "=" parts are ignored.
								if(attrRqstObj.getValue().toString().contains("Value")) {
									String profileId="";
									profileId =(String)attrRqstObj.getValue();
									String arr[] = profileId.split("=");
									String str = arr[1];
									finalProfileId = str.substring(0, str.length()-1);				 
								}
								else	
									finalProfileId = (String)attrRqstObj.getValue();
								Operation attrOp = attrRqstObj.getOp();
								if (Operation.Add.equals(attrOp)) {
									try {
										performProfileAddOrRemoveOperation(Operation.Add.toString(), finalProfileId, deviceId,attrRqstObj);

										ProvisioningResult result = new ProvisioningResult();
										result.setStatus("committed");

										attrRqstObj.setResult(result);
									} catch (Exception e) {
										if(log.isErrorEnabled()) {
											log.error(e.getMessage(),e);
										}

										ProvisioningResult result = new ProvisioningResult();
										shouldRetry(e,null,result);

										// A known status prefix is turned into a message key; when
										// none is produced the exception itself is recorded.
										String expStr = e.getMessage();
										String errorStr = getErrorMessageForProfileAddOrRemove(expStr,PROFILE_ADD);

										if(!Util.isNullOrEmpty(errorStr))
											result.addError(errorStr);
										else									
											result.addError(e);
										attrRqstObj.setResult(result);

										if (log.isDebugEnabled() && result != null) {
											log.debug(new StringBuilder("Attribute Result : ").append(result.toXml()).toString());
										}
									}
								}
								else if (Operation.Remove.equals(attrOp)) {
									try {
										performProfileAddOrRemoveOperation(Operation.Remove.toString(), finalProfileId, deviceId,attrRqstObj);

										ProvisioningResult result = new ProvisioningResult();
										result.setStatus("committed");

										attrRqstObj.setResult(result);
									} catch (Exception e) {						
										if(log.isErrorEnabled()) {
											log.error(e.getMessage(),e);
										}

										ProvisioningResult result = new ProvisioningResult();
										shouldRetry(e,null,result);
										String expStr = e.getMessage();
										String errorStr = getErrorMessageForProfileAddOrRemove(expStr,PROFILE_REMOVE);

										if(!Util.isNullOrEmpty(errorStr))
											result.addError(errorStr);
										else
											result.addError(e);
										attrRqstObj.setResult(result);

										if (log.isDebugEnabled() && result != null) {
											log.debug(new StringBuilder("Attribute Result : ").append(result.toXml()).toString());
										}
									}
								}

							}

						}
					}
				} 
			}
		} catch(Exception e) {
			if(log.isErrorEnabled()) {
				log.error(e.getMessage(),e);
			}

			ProvisioningResult result = new ProvisioningResult();
			shouldRetry(e,null,result);

			// errorHandler recognises only 403, 401 and 404 prefixes; for any other failure the
			// exception itself is recorded on the account request.
			String expStr = e.getMessage();
			String errorStr = errorHandler(expStr);

			if(!Util.isNullOrEmpty(errorStr))
				result.addError(errorStr);
			else
				result.addError(e);

			acctReq.setResult(result);

			if (log.isDebugEnabled() && result != null) {
				log.debug(new StringBuilder("Account Result : ").append(result.toXml()).toString());
			}
		}
	}



	/**
	 * Posts a body holding only DeviceId to /mdm/profiles/{profileId}/install for "Add" or /remove
	 * for "Remove"; opName is compared with the Operation names that handleRequestsForProfiles
	 * passes.
	 */
	private void performProfileAddOrRemoveOperation(String opName, String profileId, String deviceId,AttributeRequest attrRqstObj) throws Exception {

		Map load = new HashMap();
		load.put("DeviceId", deviceId);

		String queryString=null;

		if(opName.equals("Add"))
			queryString = new StringBuilder("/mdm/profiles/").append(profileId).append("/install").toString(); 
		else if(opName.equals("Remove"))
			queryString = new StringBuilder("/mdm/profiles/").append(profileId).append("/remove").toString();

		RestClient clientObj = null;

		clientObj = getClient(queryString);	
		clientObj.post(load,_header);
	}

	/** This method handling all possible error message for AirWatch profile add or remove operation **/

	private String getErrorMessageForProfileAddOrRemove(String errorMsg, String operationName) {
		String msg=null;

		// Chooses a message key by the status code that starts the exception message. For "400 ...
		// not enrolled" both operations share one key, and any other 400 gets an add- or
		// remove-specific key. A null message gives null, and so does a 400 whose operation name
		// matches neither constant, so the caller records the raw exception. Unlisted codes fall
		// to the general key.
		if (errorMsg != null) {

			if(errorMsg.startsWith("403")) { 
				msg="error_message_403_for_air_watch_profile_add_or_remove";
			}
			else if(errorMsg.startsWith("401")) { 
				msg="error_message_401_for_air_watch_profile_add_or_remove";
			}
			else if(errorMsg.startsWith("404")) { 
				msg="error_message_404_for_air_watch_profile_add_or_remove";
			}
			else if(errorMsg.startsWith("400")) { 
				if(operationName.equalsIgnoreCase(PROFILE_ADD)) {
					if(errorMsg.contains("not enrolled")) {
						msg="error_message_400_for_air_watch_profile_add_or_remove";
					}
					else {
						msg="error_message_400_for_air_watch_profile_add";
					}
				}
				else if(operationName.equalsIgnoreCase(PROFILE_REMOVE)) { 
					if(errorMsg.contains("not enrolled")) {
						msg="error_message_400_for_air_watch_profile_add_or_remove";
					}
					else {
						msg="error_message_400_for_air_watch_profile_remove";
					}
				}
			} 
			else if(errorMsg.startsWith("500")) { 
				msg="error_message_500_for_air_watch_profile_add_or_remove";
			}
			else {
				msg="error_message_general_for_air_watch_profile_add_or_remove";
			}
		}

		return msg;
	}

	/**
	 * True if any attribute request is named "Group", ignoring case.
	 */
	private boolean isGroupReq(AbstractRequest accountReq,String type) {
		boolean found = false;

		List attrRequestsn = accountReq.getAttributeRequests();
		Iterator iterator = attrRequestsn.iterator();  
		while (iterator.hasNext()) {
			AttributeRequest attrRequest = (AttributeRequest) iterator.next();
			if (attrRequest.getName().equalsIgnoreCase("Group")) {
				found = true;
				break;
			}
		} 
		return found;
	}

	/**
	 * Posts the request's attributes plus its native identity as "Id" to
	 * /system/users/{Id}/changelocationgroup for users, otherwise to /mdm/device/{Id}. On failure
	 * it marks the result set by the preceding modifyEntity as failed before wrapping the
	 * exception, so it must run after modifyEntity in the Modify case.
	 */
	private void changeGroup(AbstractRequest accountReq,boolean isUser) throws ConnectorException {
		String queryString = null;
		accountReq.toMap();
		String Id = accountReq.getNativeIdentity();
		Map load = reqtoMap(accountReq,OBJECT_TYPE_USER);
		load.put("Id", Id);
		try {
			if (isUser) {
				queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(Id).append("/changelocationgroup").toString());
			} 
			else {
				queryString = new String(new StringBuilder("/mdm/device/").append(Id).toString());
			}
			RestClient client = null;
			client = getClient(queryString);
			client.post(load,_header);
		} catch( Exception e) {
			_result.setStatus("failed");
			throw new ConnectorException(e);
		}	
	}

	/**
	 * Posts the attributes to /system/groups/{Id}/update for groups or /system/users/{Id}/update
	 * for users; device modifies are refused. The committed status is set only after the post
	 * returns without throwing.
	 */
	private void modifyEntity(AbstractRequest request,boolean isUser,String type) throws Exception {
		String queryString = null;
		String Id = request.getNativeIdentity();
		Map load = reqtoMap(request,type);
		if(type.equalsIgnoreCase(OBJECT_TYPE_GROUP)) {
			queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_GROUPS).append("/").append(Id).append("/update").toString());
		} else {
			if(isUser) {
				queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(Id).append("/update").toString());
			} else {
				throw new Exception("Modify device not supported.");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Operation modify : ");
		}
		RestClient client = null;
		client = getClient(queryString);
		client.post(load,_header);
		setStatusForAccountRequest(request,"committed",null,null);
	}	

	/**
	 * No default schemas are offered; the method returns null.
	 */
	public List<Schema> getDefaultSchemas() {
		List schemas = null;
		return schemas;
	}

	/**
	 * The object type and whether a target application is set choose what to read: account without
	 * a target is a user, account with a target is a device, and group becomes role or profile,
	 * both refused. Any other object type leaves type null, and the failure that follows is
	 * wrapped in a ConnectorException.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,Map<String, Object> options) throws SchemaNotDefinedException,
	ObjectNotFoundException, ConnectionFailedException,
	ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		LoggerUtil.setNativeIdentity(identity);
		LoggerUtil.setObjectType("account");

		ResourceObject obj = null;
		Application target = getTargetApplication();
		String type = null;
		if (objectType.equalsIgnoreCase("account") && target == null) {
			type = ATTR_USER;
		} else if (objectType.equalsIgnoreCase("account") && target != null) {
			type = "device";
		} else if (objectType.equalsIgnoreCase(RESOURCE_GROUP) && target == null) {
			type = "role";
		} else if (objectType.equalsIgnoreCase(RESOURCE_GROUP) && target != null) {
			type = "profile";
		}
		try {
			obj = getAirwatchObject(type,identity);
		} catch( Exception e) {	
			// Only the two not-found messages become ObjectNotFoundException. Any other failure is
			// rethrown as a ConnectorException.
			String errMsg =  e.getMessage();
			if(!Util.isNullOrEmpty(errMsg)) {
				if(errMsg.contains("Device not found for this request") || errMsg.contains("User not found or does not have access to retrieve the details")) {
					throw new ObjectNotFoundException(errMsg);
				}
				if(log.isErrorEnabled())
					log.error("Unable to fetch the object from Airwatch server");
			}
			throw new ConnectorException(e);
		}
		return obj;
	}

	/**
	 * Routes the internal type to a user or device read; role, profile and unknown types throw.
	 */
	private ResourceObject getAirwatchObject(String _objectType,String _Id) throws Exception {
		ResourceObject resObj = null;

		if (_objectType.equalsIgnoreCase(ATTR_USER)) { 
			resObj = getUserWithResourceObject(_Id);
		} else if (_objectType.equalsIgnoreCase("device")) {
			resObj = getDeviceWithResourceObject(_Id);
		} else if(_objectType.equalsIgnoreCase("role")) {
			throw new Exception("getObject for role is not supported.");
		} else if(_objectType.equalsIgnoreCase("profile")) {
			throw new Exception("getObject for profile is not supported.");
		} else { 
			throw new Exception("Object type not found.");
		}
		return resObj;
	}

	/**
	 * GETs /system/users/{id} and converts the map with an AWUserIterator's converter, which
	 * treats a record without Platform as a user. A null response yields null; a non-map response
	 * is only logged.
	 */
	private ResourceObject getUserWithResourceObject(String id) throws Exception {

		ResourceObject resObj = null;
		Object response = null;
		String queryString = null;	
		queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(id).toString());

		try {
			RestClient _client = getClient(queryString);
			response = _client.get(_header);

			if (response == null) {
				if (log.isWarnEnabled()) {
					log.warn("No Users found: ");
				}
			} else if (!(response instanceof Map)) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuilder("Invalid getUser response: ").append(response).toString());
				}
			}

			if (response != null) {
				Map map = (Map)response;
				AWUserIterator itr = new AWUserIterator();
				resObj = itr.getResourceObject("account",map);
			}
		} catch (Exception e) { 
			throw e; 
		}
		return resObj;
	}

	/**
	 * GETs /mdm/devices/{id} and converts it the same way; a record with Platform counts as a
	 * device, so its profiles and apps are fetched as the aggregation switches allow.
	 */
	private ResourceObject getDeviceWithResourceObject(String id)throws Exception {

		ResourceObject resObj = null;
		Object response = null;
		String queryString = null;	
		queryString = new String(new StringBuilder(AIRWATCH_DEVICE_URL).append(id).toString());

		try {
			RestClient _client = getClient(queryString);
			response = _client.get(_header);

			if (response == null) {
				if (log.isWarnEnabled()) {
					log.warn("No Users found: ");
				}
			} else if (!(response instanceof Map)) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuilder("Invalid getUser response: ").append(response).toString());
				}
			}

			if (response != null) {
				Map map = (Map)response;
				AWUserIterator itr = new AWUserIterator();
				resObj = itr.getResourceObject("account",map); 
			}
		} catch (Exception e) { 
			throw e;
		}
		return resObj;
	}

	/**
	 * With a target application the connector works on devices and loads the aggregation switches
	 * first; without one it makes sure the child device application exists. Filters are ignored.
	 * account yields the paging AWUserIterator, group the profile AWGroupIterator, and other types
	 * throw.
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
					throws ConnectorException {

		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);

		Application target = getTargetApplication();

		if (target != null) {
			target.getSchema(objectType);
			initParameters();
		} else {
			getSchema(objectType);
			createChildApplication(getApplication().getName());
		}

		if (filter != null) {
			if (log.isWarnEnabled()) {
				log.warn("Ignoring iterateObjects filter");
			}
		}

		CloseableIterator iterator;

		if (objectType.equals("account")) {
			iterator = new AWUserIterator();
		} else  if (objectType.equals(RESOURCE_GROUP)) {
			iterator = new AWGroupIterator();
		} else {
			throw new ConnectorException("This Type Of aggregation is not supported");
		}
		return iterator;

	}

	/**
	 * Uses the target application's schema for the object type, so it needs a target application;
	 * the group iterator reaches it through getResourceObject.
	 */
	public ResourceObject buildResourceObjectFromMap(String objectType, Map src) {
		Schema schema = getTargetApplication().getSchema(objectType);
		return super.buildResourceObjectFromMap(schema, src);
	}

	/**
	 * Returns an empty object when the type or map is null instead of failing.
	 */
	private ResourceObject getResourceObject(String objectType, Map src) throws ConnectorException {
		ResourceObject ro = new ResourceObject();
		if (objectType != null && src != null) {
			ro = buildResourceObjectFromMap(objectType, src);
		}
		return ro;
	}


	/**
	 * Base of the paging iterator: advance fills the shared _objects map with one page and returns
	 * it, hasNext walks its values, and next hands back what hasNext found. Callers must call
	 * hasNext before every next.
	 */
	private abstract class AwatchIterator implements CloseableIterator<ResourceObject>
	{
		/**
		 * _master holds the current page's records and _psn the position in it; page is the next
		 * page number to request, starting at 0.
		 */
		List _master;
		List _devicesList;	
		int _psn = 0;
		public int page = 0;
		ResourceObject obj = null;
		boolean hasNext = false;
		boolean _first = true;
		/**
		 * UserName to Id for each converted user record.
		 */
		Map<String,String> usercorr = new HashMap();
		public abstract Map<String,ResourceObject> advance();

		@Override
		public boolean hasNext() {
			try {
				if ( _first || !_iteratorObject.hasNext()) {
					_first = false;
					log.debug("Fetching next page");
					_iteratorObject = iterateNextPage();
					this.hasNext = _iteratorObject.hasNext();
				}

				while (this.hasNext) {
					obj = _iteratorObject.next();
					// Removing through the values view removes the entry from _objects, so the map
					// is empty again by the time the next page is fetched.
					remove();
					if (obj != null) break;
					this.hasNext = _iteratorObject.hasNext();		
				}

			} catch (Exception e) {
				close();
				log.error("Exception occurred in hasNext.  ", e);
				throw new RuntimeException("Failed to Aggregate " + e.getMessage());
			} 
			finally {
				if (!this.hasNext) {	
					log.debug("Closing _iteratorObj");
					close();
				}	
			}
			return this.hasNext;
		}

		public void remove() {
			log.debug("removing current");
			_iteratorObject.remove();		
		}

		/**
		 * Returns the element found by the last hasNext; calling next twice without hasNext
		 * returns the same object.
		 */
		public ResourceObject next() 
		{
			return obj;
		}

		/**
		 * Replaces the shared iterator with one over the map that advance returns; failures become
		 * a ConnectorException.
		 */
		public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
			log.debug("Inside IterateNextPage");
			try {
				_iteratorObject = advance().values().iterator();

			} catch (Exception e) {
				log.error("Exception occurred.  ", e);
				throw new ConnectorException(e.getMessage());
			}
			return _iteratorObject;
		}

		public void close() 
		{
			if (_iteratorObject != null)
			{
				_iteratorObject = null;
			}

		}
	}

	/**
	 * Pages through devices when a target application is set and through users otherwise; its
	 * converter also serves getObject for single records.
	 */
	private class AWUserIterator extends AwatchIterator
	{
		String _objType;
		StringBuffer appName;

		AWUserIterator() 
		{
			_objType = "account";
		}


		/**
		 * Requests one page and converts every record on it into _objects. With page 2 and the
		 * default size the device query is /mdm/devices/search?page=2&pagesize=100. The page
		 * counter advances only when a response arrives, and records come from the "Devices" or
		 * "Users" key, a single non-list value being wrapped in a list. A null response adds
		 * nothing, which leaves _objects empty and ends the iteration.
		 */
		public Map<String,ResourceObject> advance() {

			_psn = 0;
			ResourceObject obj = null;	

			Application targetAppp = getTargetApplication();
			Application mainApp = getApplication();
			String queryString = null;
			String pageSize = (String)getAttribute(Page_Size);
			if (Util.isNullOrEmpty(pageSize)) {
				pageSize = "100";
			}

			Object response = null;
			try
			{
				String acntString = null;
				appName = new StringBuffer(mainApp.getName());
				appName.append(" - Devices");		
				if (targetAppp != null) {
					queryString = new StringBuilder("/mdm/devices/search?page=").append(page).append("&pagesize=").append(pageSize).toString();
					acntString = "Devices";
				}  else {
					queryString = new StringBuilder("/system/users/search?page=").append(page).append("&pagesize=").append(pageSize).toString();
					acntString = "Users";
				}

				log.debug(new StringBuilder("queryString : ").append(queryString).toString());
				RestClient client = getClient(queryString);
				response = client.get(_header);

				if (response == null) {
					_master = null;
					log.warn("No Users found: ");
				} else if (!(response instanceof Map)) {
					log.error(new StringBuilder("Invalid getUser response: ").append(response).toString());
				}

				if (response != null) {
					log.debug(new StringBuilder("Response:").append(response).toString());
					Map user = (Map)response;
					page++;
					Object o = user.get(acntString);
					if (o instanceof List) {
						_master = (List)o;
					} else {
						_master = new ArrayList<Object>();
						_master.add(o);
					}
					log.debug(new StringBuilder("Master : ").append(_master).toString());
				}
				// Collect every entry of the page; obj is reset after each one
				while ((obj == null) && _master != null && _psn < _master.size()) {
					log.debug(new StringBuilder("PSN :").append(_psn).toString());
					Map account = (Map)_master.get(_psn);
					// The key is read before getResourceObject replaces Id with its nested Value,
					// and records with equal keys overwrite each other in _objects.
					__mplexId = Util.getString(account,"Id");
					log.debug(new StringBuilder("Mplex : ").append(__mplexId).toString());
					_psn++;     
					obj = getResourceObject(_objType, account);
					_objects.put(__mplexId, obj);
					obj = null;
				}
			}
			catch (RestClient.ConnectionProblemException cpe)
			{
				// A 500 on the page request, like any other connection status, aborts with a
				// RuntimeException.
				if (cpe.getStatus() == (500)) {
					log.error(cpe);
					throw new RuntimeException("Received response status 500 on Airwatch request for page " + page + ".  error: " + cpe.getError(), cpe);
				} else 	{ 
					log.error(cpe);
					throw new RuntimeException("There was a problem connecting to Airwatch while requesting id  Status " + cpe.getStatus() + ".  error: " + cpe.getError(), cpe);
				}
			}
			catch (Exception e)
			{
				log.error(e);
				throw new RuntimeException("There were problems getting a response from Airwatch while requestin users.", e);
			}
			return _objects;
		}

		/**
		 * GETs /mdm/devices/search without paging and returns the "Devices" entries, a single
		 * value wrapped in a list, or null when there is no response.
		 */
		private List getDevices() throws Exception {
			List devices = null ;

			String queryString = new String("/mdm/devices/search");
			RestClient client = getClient(queryString);
			Object response = client.get(_header);

			if (response == null) {
				if (log.isWarnEnabled()) {
					log.warn("No more devices");
				}
			} else if (!(response instanceof Map)) {
				if (log.isErrorEnabled()) {
					log.error(new StringBuilder("Invalid getUser response: ").append(response).toString());
				}
			}

			if (response != null) {
				Map d = (Map)response;
				Object o = d.get("Devices");
				if (o instanceof List) {
					devices = (List)o;
				} else {
					devices = new ArrayList<Object>();
					devices.add(o);
				}
			}
			return devices;
		}

		/**
		 * Replaces a nested field by one of its sub-values under a new name: src {A={B=7}} with
		 * adjustMap(src, "A", "B", "C") becomes {C=7}. A missing field fails with
		 * NullPointerException.
		 */
		void adjustMap(Map src,String fldName,String subField,String newField) {
			Map fld = (Map)src.get(fldName);
			src.put(newField,fld.get(subField));
			src.remove(fldName);
		}

		/**
		 * A record with a Platform value is a device, one without is a user. The nested Id map is
		 * flattened to its Value, so {Value=15} becomes 15. Users are noted in usercorr and built
		 * with the main application's account schema; devices lose LocationGroupId, ModelId and
		 * PlatformId and are built with a fresh device schema after profiles and apps are added.
		 * For accounts, a user whose Status is "false" or a device whose EnrollmentStatus is
		 * "Unenrolled" gets the disabled flag set to "true".
		 */
		private ResourceObject getResourceObject(String objectType, Map src) throws ConnectorException {
			ResourceObject obj = null;
			Schema schema = null;
			String os = Util.getString(src,PLATFORMNAME);
			try {
				Map id = (Map)src.get(ATTR_ID);
				src.remove(ATTR_ID);
				src.put(ATTR_ID,id.get("Value"));
				if (os == null) {
					os = "user";
					usercorr.put(src.get("UserName").toString(),id.get("Value").toString());
				} else {
					src.remove(ATTR_LOCGRP);
					src.remove(ATTR_MODELID);
					src.remove(ATTR_PLATFORMID);
				}
				Application resApp = getApplication();
				resApp.getProxy();
				if (!os.equalsIgnoreCase("user")) {

					schema = getDeviceSchema();
					try {
						getDeviceEntitlement(src);
					} catch(RestClient.ConnectionProblemException e){
						// A connection exception while enriching never drops the device: statuses
						// outside 200 to 299 are logged, and for any status the device is still
						// built without the lists not yet fetched.
						if (e.getStatus() < 200 || e.getStatus() > 299) {
							log.error(new StringBuilder("Skipping Device: ").append(src.get("Id").toString()).append(" for Iteration as Exception has occurred:- ").append(e.getMessage()).toString());
						}
					}
				} else {
					schema = resApp.getAccountSchema();
				}
				obj = buildResourceObjectFromMap(schema,src);	
			} catch (  Exception  e) {
				throw new ConnectorException(e.getMessage());
			}
			if (objectType.equals("account")) {
				if (os.equalsIgnoreCase("user")) {
					if (src != null && src.get(ATTR_DISABLED) != null && "false".compareTo(src.get(ATTR_DISABLED).toString()) == 0) {
						obj.put("IIQDisabled", "true");							
					}
				} else {
					if (src != null && src.get(ENROLLSTATUS) != null && "Unenrolled".compareTo(src.get(ENROLLSTATUS).toString()) == 0) {
						obj.put("IIQDisabled", "true");
					}
				}
			}
			return obj;
		}

		/**
		 * Each list is fetched unless its switch holds a value other than "true"; an unset switch
		 * counts as on, so both lists are fetched by default.
		 */
		void getDeviceEntitlement(Map src) throws Exception {
			// Device will always display Profiles in the Schema, but its value depends on the flag if false then blank
			if (getInitParameter(AGGREGATE_DEVICE_PROFILE) == null || getInitParameter(AGGREGATE_DEVICE_PROFILE).equals("true")) {
				src = addAttribute(src,ATTR_PROFILES,getDeviceProfile(src.get(ATTR_ID).toString()));
			}	
			if (getInitParameter(AGGREGATE_DEVICE_APP) == null || getInitParameter(AGGREGATE_DEVICE_APP).equals("true")) {                    
				src = addAttribute(src,ATTR_APPS,getDeviceApp(src.get(ATTR_ID).toString()));
			}		
		}

		/**
		 * Stores the value only under Applications or Profiles, ignoring case; other names leave
		 * the map unchanged. The map is changed in place and returned.
		 */
		private Map addAttribute(Map _map,String _name, Object _value) throws Exception{
			if (_name.equalsIgnoreCase(ATTR_APPS)) {				
				_map.put(_name,(List)_value);
			} else if (_name.equalsIgnoreCase(ATTR_PROFILES)) {
				_map.put(_name,(List)_value);
			}
			return _map;
		}

		/**
		 * GETs /mdm/devices/{id}/apps and collects the ApplicationName of each DeviceApps entry,
		 * skipping entries without one; a null response gives an empty list.
		 */
		private List<String> getDeviceApp(String _deviceId) throws Exception {
			StringBuffer _deviceAppUrl = new StringBuffer(AIRWATCH_DEVICE_URL);             
			RestClient client = null;
			Object response = null;
			getApplication();
			List<String> _deviceAppNameList = new ArrayList<String>();
			_deviceAppUrl.append(_deviceId);
			_deviceAppUrl.append("/apps");
			client = getClient(_deviceAppUrl.toString());
			response = client.get(_header);
			if (response != null) {               
				Map _mapOfApp = (Map)response;
				Object _objectOfApp = _mapOfApp.get("DeviceApps");
				List _appList = null;
				if(_objectOfApp instanceof List) {                    
					_appList = (List)_objectOfApp;                    
				} else {
					_appList = new ArrayList<Object>();
					_appList.add(_objectOfApp);
				}
				Iterator<Map> _deviceAppIterator = _appList.iterator();
				while (_deviceAppIterator.hasNext()) {     
					Map _app = _deviceAppIterator.next();
					if (_app.get("ApplicationName") != null) {				
						_deviceAppNameList.add(_app.get("ApplicationName").toString());
					}    				
				}            
				return _deviceAppNameList;
			}
			return _deviceAppNameList;
		}
		/**
		 * GETs /mdm/devices/{id}/profiles and keeps each entry's Id in the same reduced form
		 * profile provisioning uses: "{Value=15}" yields "15". These ids make up the Profiles
		 * entitlement, matching the Id identity of the profile schema. Entries without an Id are
		 * skipped; a null response gives an empty list.
		 */
		private List<String> getDeviceProfile(String _deviceId) throws Exception {

			StringBuffer _deviceProfileUrl = new StringBuffer(AIRWATCH_DEVICE_URL);             
			RestClient client = null;
			Object response = null;
			getApplication();
			List<String> _deviceProfileNameList = new ArrayList<String>();
			_deviceProfileUrl.append(_deviceId);
			_deviceProfileUrl.append("/profiles");
			client = getClient(_deviceProfileUrl.toString());
			response = client.get(_header);
			if (response != null) {
				Map _mapOfProfile = (Map)response;
				Object _objectOfProfile = _mapOfProfile.get("DeviceProfiles");
				List _profileList = null;

				if(_objectOfProfile instanceof List) {                    

					_profileList = (List)_objectOfProfile; 
				} 
				else {
					_profileList = new ArrayList<Object>();
					_profileList.add(_objectOfProfile);
				}         

				Iterator<Map> _deviceAppIterator = _profileList.iterator();
				while (_deviceAppIterator.hasNext()) {     
					Map _profile = _deviceAppIterator.next();
					if (_profile.get("Id") != null) {	
						String result = null;
						String arr[] = _profile.get("Id").toString().split("=");
						result = arr[1];
						result = result.substring(0, result.length()-1);
						_deviceProfileNameList.add(result);			            
					}    				
				}            
				return _deviceProfileNameList;
			}
			return _deviceProfileNameList;
		}
	}

	/**
	 * Aggregates profiles as groups: the first advance makes one search request and keeps an
	 * iterator over its Profiles list, and later calls only step through it. hasNext prefetches
	 * into _next and next returns that or advances itself, so next also works without hasNext and
	 * returns null at the end.
	 */
	private class AWGroupIterator implements CloseableIterator<ResourceObject>
	{
		ResourceObject _next;
		String _objType;
		Iterator _groupIt = null;

		AWGroupIterator() 
		{
			_objType = RESOURCE_GROUP;
		}

		public boolean hasNext() 
		{
			if (_next == null) {
				_next = advance();
			}

			if (_next != null) {
				return true;
			}
			return false;
		}

		public ResourceObject next() 
		{
			ResourceObject obj = _next;

			if (obj == null) {
				obj = advance();
			}

			this._next = null;

			return obj;
		}

		public void close() {}

		public ResourceObject advance(){
			ResourceObject resourceObj = null;
			Object response = null;

			try{
				// Only the first call fetches; an empty or missing list leaves an empty iterator,
				// so the aggregation yields no groups instead of failing.
				if(_groupIt == null){
					String queryString = "/mdm/profiles/search";
					RestClient client = getClient(queryString);
					response = client.get(_header);			

					if(response == null){
						if(log.isErrorEnabled()){
							log.error("No Profile found For Airwatch Device");
						}

						throw new ConnectorException("No Profile Found For Airwatch Device");
					}
					else if (!(response instanceof Map)){						
						if(log.isErrorEnabled()){
							log.error("Invalid response From Airwatch While Performing Airwatch Profile Group Aggregation");
						}
						throw new ConnectorException("Invalid response From Airwatch While Performing Airwatch Profile Group Aggregation");
					}
					Map profilesMap = (Map)response;
					List profileList = null;
					if(profilesMap != null){
						Object oProfileList = profilesMap.get(ATTR_PROFILES);
						if(oProfileList != null)
						{
							if(oProfileList instanceof List){						
								profileList =  (List)oProfileList;
							}else{
								profileList = new ArrayList<Object>();						
								profileList.add(oProfileList);
							}						
						}
						if(!Util.isEmpty(profileList)){
							_groupIt = profileList.iterator();
						} else {
							_groupIt = new ArrayList<Object>().iterator();
						}
					}
				}
				try{
					// Empty profile maps are skipped; the loop stops at the first converted
					// profile.
					while((resourceObj == null) && (_groupIt.hasNext()) ){
						Map profileObj = (Map)_groupIt.next();
						if(!Util.isEmpty(profileObj)){         
							resourceObj = getResourceObject(_objType,profileObj);
						}
					}
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error(e.getMessage(),e);						
					}				
					throw e;					
				}

			} catch (Exception e) {			
				// Every failure, including a null or non-map response, surfaces as a
				// RuntimeException carrying a localized message and the original cause.
				if(log.isErrorEnabled()){
					log.error(e.getMessage(),e);
				}
				throw new RuntimeException(new Message("airwatch_profile_group_aggregation_exception_message").getLocalizedMessage(),e);
			}

			return resourceObj;
		}		
	}

	/**
	 * Returns the "<main> - Devices" application, such as "Main - Devices" for a main application
	 * named "Main", from the cache, by lookup, or by creating it. Only a newly created application
	 * is cached; one found by lookup is looked up again on the next call.
	 */
	public Application createChildApplication(String mainAppName) throws ConnectorException {
		Application app = null;
		String deviceApp = mainAppName + " - Devices";
		try {
			app = _appCache;
			if (app == null) {
				app = (Application)getConnectorServices().getObject(Application.class, deviceApp);
			}

			if (app == null) {
				// Creation runs under the class lock. The new application proxies the main one and
				// carries the device and profile schemas and the delete template. It is cached
				// once it is saved.
				synchronized (AirwatchConnector.class) {
					app = (Application)getConnectorServices().getObject(Application.class, deviceApp);
					if (app != null) {
						return app;
					}
					Application proxy = getApplication();
					app =  new Application();
					app.setName(deviceApp);
					app.setProxiedName(deviceApp);
					app.setType(proxy.getType());
					app.setOwner(getApplication().getOwner());
					// Setting the proxy is what lets handleRequests accept requests that name this
					// application.
					app.setProxy(proxy);
					app.addSchema(getDeviceSchema());
					app.addSchema(getProfileSchema());
					app.addFeature(Application.Feature.PROVISIONING);
					app.addFeature(Application.Feature.UNLOCK);
					// The delete template adds Wipe and SecurityPIN fields, whose values
					// checkDeleteDeviceRequest reads when a device is deleted.
					List deviceTemplates = buildStubTemplatesForDeleteDevice(app,getDeviceSchema().getObjectType());
					app.setOldTemplates(deviceTemplates);
					getConnectorServices().saveObject(app);
					_appCache = app;
				}
			}
		}catch(Exception e){
			throw new ConnectorException(e);
		}
		return app;
	}

	/**
	 * Caches both aggregation switches from the target application; it needs a target application,
	 * so iterateObjects calls it only in device mode.
	 */
	public void initParameters() {
		_initParamMap.put(AGGREGATE_DEVICE_APP,getTargetApplication().getAttributeValue(AGGREGATE_DEVICE_APP));
		_initParamMap.put(AGGREGATE_DEVICE_PROFILE, getTargetApplication().getAttributeValue(AGGREGATE_DEVICE_PROFILE));
	}


	/**
	 * Returns the cached switch value, falling back to the main application's attribute of the
	 * same name when the cached value is null or empty; getDeviceEntitlement treats a null result
	 * as on.
	 */
	public String getInitParameter(String initParameter) {
		String paramValue = null;
		if (_initParamMap != null) {
			paramValue = (String)_initParamMap.get(initParameter);
			if (Util.isNullOrEmpty(paramValue)) {
				paramValue = (String)getApplication().getAttributeValue(initParameter);
				_initParamMap.put(initParameter,getApplication().getAttributeValue(paramValue));
			}
		}
		return paramValue;
	}

	/**
	 * Builds a new schema on every call from flds: all strings, identity Id, display
	 * DeviceFriendlyName, and Profiles as the group attribute tied to the group schema type.
	 */
	public Schema getDeviceSchema() {
		Schema schema = new Schema("account","account");
		List defs = new ArrayList();
		for (int i = 0 ; i < flds.length ; i++) {
			AttributeDefinition def = new AttributeDefinition();
			def.setName(flds[i]);
			def.setInternalName((flds[i]));
			if (flds[i].equalsIgnoreCase(ATTR_PROFILES)) { 
				def.setEntitlement(true);
				def.setMulti(true);
				def.setManaged(true);
			}
			if (flds[i].equalsIgnoreCase(ATTR_APPS)) { 
				def.setMulti(true);
			}
			def.setType("string");
			defs.add(def);
		}
		schema.setAttributes(defs);
		schema.setIdentityAttribute(ATTR_ID);
		schema.setDisplayAttribute(DEVICEFRIENDLYNAME);
		schema.setGroupAttribute(ATTR_PROFILES,RESOURCE_GROUP);
		return schema;
	}

	/**
	 * Two string attributes from the parallel name arrays, with identity Id and display
	 * ProfileName; this is the group schema the device Profiles entitlement points to.
	 */
	public Schema getProfileSchema() {
		Schema schema = new Schema(RESOURCE_GROUP,ATTR_PROFILES);
		List attrList = new ArrayList();
		for (int i = 0 ; i < profileSchemaFldsNames.length; i++) {
			AttributeDefinition attrDefObj = new AttributeDefinition();
			attrDefObj.setName(profileSchemaFldsNames[i]);	
			attrDefObj.setInternalName(profileSchemaFldsInternalNames[i]);
			attrDefObj.setType("string");
			attrList.add(attrDefObj);
		}

		schema.setAttributes(attrList);
		schema.setIdentityAttribute(PROFILE_SCHEMA_IDENTITY_ATTR);
		schema.setDisplayAttribute(PROFILE_SCHEMA_DISPLAY_ATTR);
		return schema;
	}

	/**
	 * For "account" the single template is a Delete form with a Wipe choice defaulting to
	 * "Enterprise Wipe Only", the other choice being the full device wipe, and a secret
	 * SecurityPIN field, both marked for review. Any other schema type still gets one template,
	 * with no name or fields.
	 */
	public List<Template> buildStubTemplatesForDeleteDevice(Application app,String schemaType) {
		List templates = new ArrayList();
		Template template = new Template();

		if ("account".equals(schemaType)) {
			template.setName(new Message("con_prov_policy_air_account").getLocalizedMessage());
			template.setUsage(Template.Usage.Delete);
			List fields = new ArrayList();			
			Field wipeField = createField("Wipe",new Message("con_prov_policy_air_wipe").getLocalizedMessage(), "string", "Enterprise Wipe Only", true);			
			List allowedValues = new ArrayList();
			allowedValues.add("Enterprise Wipe Only");
			allowedValues.add(ENTIRE_DEVICE_WIPE);
			wipeField.setAllowedValues(allowedValues);
			fields.add(wipeField);
			Field securityPinField = createField(SECURITY_PIN, SECURITY_PIN, "secret", null, true);
			fields.add(securityPinField);
			if (Util.size(fields) > 0) {
				template.setFields(fields);
				template.setSchemaObjectType("account");
			}
		}
		templates.add(template);
		return templates;
	}

	/**
	 * Copies the five values onto a new field; the default may be null, as for SecurityPIN.
	 */
	private Field createField(String _attrName,String _setPrompt,String _attrType,String _defaultVal,boolean _reviewRequired){
		Field field = new Field();
		field.setName(_attrName);
		field.setPrompt(_setPrompt);
		field.setType(_attrType);
		field.setDefaultValue(_defaultVal);
		field.setReviewRequired(_reviewRequired);			
		return field;

	}

	/**
	 * Sends one device search; success needs no particular response. On failure the message is
	 * chosen in order: a 403, 401 or 404 prefix through errorHandler, then checks on the
	 * exception's lowercased text. Because those checks run in order, text mentioning a timeout
	 * keeps the exception's own message even if it also mentions a connect failure; unmatched text
	 * becomes the message itself, lowercased.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		String msg = null;
		String _query = "/mdm/devices/search";
		try {
			RestClient client = getClient(_query);
			Object response = client.get(_header);
			if (response != null) {
				log.debug("Connection Successful");
			}
		} catch(Exception e){
			msg = errorHandler(e.getMessage());
			if (msg == null) {
				String exptString = e.toString().toLowerCase();
				if(Util.isNotNullOrEmpty(exptString)) {
					if(exptString.contains("TimeoutException".toLowerCase()) || exptString.contains("javax.naming.CommunicationException".toLowerCase())) {
						msg = e.getMessage();
					}
					else if(exptString.contains("connectexception".toLowerCase())) {
						msg = new Message("error_message_server_unreachable_for_air_watch").toString();
					}
					else if(exptString.contains("java.net.socketexception".toLowerCase()) || exptString.contains("java.net.unknownhostexception".toLowerCase())) {
						msg = new Message("error_message_unknownhost_for_air_watch").toString();
					}
					else {
						msg = exptString;

						if (log.isErrorEnabled())
							log.error(new StringBuilder("Connection failed ").append(e.getMessage()).toString());
					}
				}
			}	
			if (log.isErrorEnabled()) {
				log.error(new StringBuilder("Connection failed ").append(msg).toString());
			}
			throw new ConnectorException(msg);
		}
	}

	/**
	 * Maps 403, 401 and 404 message prefixes to fixed texts; any other or null message gives null
	 * so callers fall back to their own handling.
	 */
	private String errorHandler(String errorMsg) {
		String msg = null;
		if (errorMsg != null) {
			if(errorMsg.startsWith("403"))
				msg = "User is not Authorized";
			else if(errorMsg.startsWith("401"))
				msg = "Authentication credentials are missing or wrong";
			else if(errorMsg.startsWith("404"))
				msg = "The requested resource not found";
		}			
		return msg;
	}

	/**
	 * Every call replaces _result, so the result last set on a request is also the one changeGroup
	 * later marks failed. A failure to render the result for debug logging is logged and does not
	 * stop the result from being set.
	 */
	private void setStatusForAccountRequest(AbstractRequest accountReq,String status,String requestId,String error) {
		//Create provisioning result and set it on the request

		_result = new ProvisioningResult();
		if (status != null) { _result.setStatus(status); }
		if (error != null) { _result.addError(error); }
		if (requestId != null) { _result.setRequestID(requestId); }

		if (log.isDebugEnabled()) {
			try {
				log.debug(new StringBuilder("Provisioning Result [ ").append(_result.toXml()).append(" ] ").toString());
			} catch (GeneralException e) {
				if (log.isErrorEnabled())
					log.error("Unable to log Provisioning Result ", e);
			}
		}

		accountReq.setResult(_result);

	}				

	/**
	 * Posts the attributes to /system/groups/{Id}/creategroup for groups or /system/users/adduser
	 * for users; devices are refused. Committed is set only after the post succeeds.
	 */
	private void create(AbstractRequest request,boolean isUser,String type) throws Exception {
		String queryString = null;
		String Id = request.getNativeIdentity();
		Map load = reqtoMap(request,type);
		if(type.equalsIgnoreCase(OBJECT_TYPE_GROUP)) {
			queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_GROUPS).append("/").append(Id).append("/creategroup").toString());
		} else {
			if(isUser) {
				queryString = new String("/system/users/adduser");
			} else {
				throw new UnsupportedOperationException("Create device not supported.");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Operation create : ");
		}
		RestClient client = getClient(queryString);
		client.post(load,_header);
		setStatusForAccountRequest(request,"committed",null,null);
	}	


	/**
	 * Devices only: posts an empty body to the ClearPasscode command; a user unlock is refused.
	 */
	private void unlockEntity(AbstractRequest accountReq,boolean isUser) throws Exception{

		LoggerUtil.setOperation(LoggerUtil.opUnlock);
		String queryString = null;
		Object body = null;
		String Id = accountReq.getNativeIdentity();

		if(isUser) {
			throw new UnsupportedOperationException("Unlock user operation is not supported");
		} else {
			queryString = new String(new StringBuilder(AIRWATCH_DEVICE_URL).append(Id).append("/commands?command=ClearPasscode").toString());		
		}

		if (log.isDebugEnabled()) {
			log.debug("Operation unlock : ");
		}
		RestClient client = getClient(queryString);
		client.post(body,_header);

		setStatusForAccountRequest(accountReq,"committed",null,null);
	}

	/**
	 * Users are posted to /activate and devices to the Lock command, each with an empty body.
	 */
	private void lockEntity(AbstractRequest accountReq,boolean isUser) throws Exception{

		String queryString = null;
		Object body = null;
		String Id = accountReq.getNativeIdentity();

		if(isUser) {
			queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(Id).append("/activate").toString());
		} else {
			queryString = new String(new StringBuilder(AIRWATCH_DEVICE_URL).append(Id).append("/commands?command=Lock").toString());
		}

		if (log.isDebugEnabled()) {
			log.debug("Operation lock : ");
		}

		RestClient client = getClient(queryString);
		client.post(body,_header);
		setStatusForAccountRequest(accountReq,"committed",null,null);
	}

	/**
	 * Users only: posts an empty body to /deactivate.
	 */
	private void disableEntity(AbstractRequest accountReq,boolean isUser) throws Exception{

		String queryString = null;
		Object body = null;
		String Id = accountReq.getNativeIdentity();

		if(isUser) {
			queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(Id).append("/deactivate").toString());
		}
		else {
			throw new UnsupportedOperationException("Disable device is not supported");
		}

		if (log.isDebugEnabled()) {
			log.debug("Operation disable : ");
		}

		RestClient client = getClient(queryString);
		client.post(body,_header);
		setStatusForAccountRequest(accountReq,"committed",null,null);
	}

	/**
	 * Users only: posts an empty body to /activate.
	 */
	private void enableEntity(AbstractRequest accountReq,boolean isUser) throws Exception{

		String queryString = null;
		Object body = null;
		String Id = accountReq.getNativeIdentity();

		if(isUser) {
			queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(Id).append("/activate").toString());
		}
		else {
			throw new UnsupportedOperationException("Enable device is not supported");
		}

		if (log.isDebugEnabled()) {
			log.debug("Operation enable : ");
		}

		RestClient client = getClient(queryString);
		client.post(body,_header);
		setStatusForAccountRequest(accountReq,"committed",null,null);
	}

	/**
	 * Groups and users are deleted with a DELETE to their /delete path; a device instead goes
	 * through deleteMobDevice and returns early, so the shared committed step below is not reached
	 * for it.
	 */
	private void deleteEntity(AbstractRequest request,boolean isUser,String type) throws Exception {
		String queryString = null;
		String Id = request.getNativeIdentity();
		if(type.equalsIgnoreCase(OBJECT_TYPE_GROUP)) {
			queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_GROUPS).append("/").append(Id).append("/delete").toString());
		} else {  
			Id = request.getNativeIdentity();
			if(isUser) {
				queryString = new String(new StringBuilder(AIRWATCH_SYSTEM_USERS).append(Id).append("/delete").toString());
			}
			else {
				deleteMobDevice(request);
				setStatusForAccountRequest(request,"committed",null,null);
				return;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Operation delete user : ");
		}
		RestClient client = getClient(queryString);
		client.delete(null,null, _header);
		setStatusForAccountRequest(request,"committed",null,null);
	}

	/**
	 * Reads the delete form values: a Wipe value equal to the full device wipe sets the flag, and
	 * a non-null SecurityPIN is copied. Only when the request has no attribute requests does the
	 * defaultWipeFromCertification attribute of _app decide the flag. The map always holds the
	 * boolean under the full device wipe key; for Wipe set to the full device wipe and SecurityPIN
	 * p it is {flag=true, SecurityPIN=p}.
	 */
	private Map checkDeleteDeviceRequest(AbstractRequest _accountRequest) {
		List _attrRequests = _accountRequest.getAttributeRequests();
		// if device wipe parameter not available we will fetch the device wipe value using default wipe from certification
		boolean isDeviceWipe=false;
		Map deleteDeviceAttrMap = new HashMap();
		if (!Util.isEmpty(_attrRequests)) {
			for (AttributeRequest attrReq : (List<AttributeRequest>)_attrRequests) {
				if(attrReq.getName().equals("Wipe") && attrReq.getValue().toString().equals(ENTIRE_DEVICE_WIPE)){				
					isDeviceWipe=true;
				}
				if(attrReq.getName().equals(SECURITY_PIN)){
					if(attrReq.getValue()!=null){
						deleteDeviceAttrMap.put(SECURITY_PIN,attrReq.getValue().toString());
					} else {
						if(log.isWarnEnabled()) {
							log.warn("warning_message_air_watch_device_securitypin_empty");
						}
					}

				}
			}
		} else {
			Object wipeCert = _app.getAttributeValue("defaultWipeFromCertification");
			if (wipeCert != null) {
				String defaultWipeFromCert = wipeCert.toString();
				if (!Util.isNullOrEmpty(defaultWipeFromCert)) {
					if(defaultWipeFromCert.equalsIgnoreCase(ENTIRE_DEVICE_WIPE)) {						
						isDeviceWipe=true;
						if (log.isDebugEnabled()) {
							log.debug("Operation device wipe triggered from certification process");
						}
					}
				}
			}
		}
		deleteDeviceAttrMap.put(ENTIRE_DEVICE_WIPE,isDeviceWipe);
		return deleteDeviceAttrMap;
	}	

	/**
	 * Sends a wipe command and then deletes the device, in that order; a failed wipe throws before
	 * the delete. With a PIN the wipe flag is removed so the body holds only SecurityPIN,
	 * otherwise the body is null. The flag chooses the full device wipe, enterprise wipe being
	 * used otherwise, and the same body goes with both the wipe and the delete.
	 */
	private void deleteMobDevice(AbstractRequest request) throws Exception {
		Map deleteDeviceAttrMap= checkDeleteDeviceRequest(request);
		Boolean deviceWipe=(Boolean) deleteDeviceAttrMap.get(ENTIRE_DEVICE_WIPE);
		String securityPin=null;
		//The security PIN is sent as request body only when one was given
		if(deleteDeviceAttrMap.get(SECURITY_PIN)!=null){
			securityPin=(String) deleteDeviceAttrMap.get(SECURITY_PIN);
		}
		if(Util.isNotNullOrEmpty(securityPin)){
			deleteDeviceAttrMap.remove(ENTIRE_DEVICE_WIPE);					
		}else{
			deleteDeviceAttrMap=null;
		}		

		String Id = request.getNativeIdentity();
		if(deviceWipe){
			deviceWipe(Id,deleteDeviceAttrMap);
		} else {
			enterpriseWipe(Id,deleteDeviceAttrMap);
		}		
		deleteDevice(Id,deleteDeviceAttrMap); 
		return;
	}

	/**
	 * Posts the DeviceWipe command with the optional PIN body; failures propagate unchanged.
	 */
	private void deviceWipe(String _Id,Map deleteDeviceAttrMap) throws Exception {
		String queryString = new String(new StringBuilder(AIRWATCH_DEVICE_URL).append(_Id).append("/commands?command=DeviceWipe").toString());

		try {
			if (log.isDebugEnabled()) {
				log.debug("Operation device wipe : ");
			}
			RestClient client = getClient(queryString);
			client.post(deleteDeviceAttrMap,_header);
		} catch( Exception e){
			throw e;
		}
	}

	/**
	 * Posts the EnterpriseWipe command, used when the full wipe was not chosen; failures propagate
	 * unchanged.
	 */
	private void enterpriseWipe(String _Id,Map deleteDeviceAttrMap) throws Exception {    	 
		String queryString = new String(new StringBuilder(AIRWATCH_DEVICE_URL).append(_Id).append("/commands?command=EnterpriseWipe").toString());

		try {
			if (log.isDebugEnabled()) {
				log.debug("Operation enterprise wipe : ");
			}
			RestClient client = getClient(queryString);
			client.post(deleteDeviceAttrMap,_header);
		} catch( Exception e) {
			throw e;
		}
	}

	/**
	 * Sends DELETE /mdm/devices/{id} with the same optional PIN body as the wipe; failures
	 * propagate unchanged.
	 */
	private void deleteDevice(String _Id,Map body) throws Exception {
		String queryString = new String(new StringBuilder(AIRWATCH_DEVICE_URL).append(_Id).toString());

		try {
			if (log.isDebugEnabled()) {
				log.debug("Operation delete device : ");
			}
			RestClient client = getClient(queryString);
			client.delete(null,null, _header,body);
		} catch( Exception e){
			throw e;
		}
	}
}
