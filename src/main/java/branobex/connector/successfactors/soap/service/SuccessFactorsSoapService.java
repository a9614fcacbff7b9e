/*
 * Builds CompoundEmployee queries for batches of user IDs, sends them through a SOAP client and
 * turns each returned record into a ResourceObject. getUserAccountsEmpInfo drives the path:
 * createQueryString takes one page of IDs off the caller's list through getCSVList, createSFObject
 * runs the query and retries once with a new client on an INVALID_SESSION fault, and createRoList
 * parses each record into either a schema-built object or an incomplete one carrying
 * FutureActions. The caller's list shrinks with every page taken, so repeated calls walk through
 * it page by page.
 */
package branobex.connector.successfactors.soap.service;

import com.successfactors.sfapi.fault.SFWebServiceFault;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.SFObject;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.successfactors.SuccessFactorsAccountAggregator;
import branobex.connector.successfactors.sfapi.SuccessFactorsResponseParser;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapApi;
import branobex.connector.successfactors.util.SFUtil;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class SuccessFactorsSoapService {

	private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsSoapService.class);
	
	private final Map<String, Object> applicationAttributes;
	private final Map<String, String> sfConfigMap;
	/**
	 * Grows by every ID that getCSVList takes, including empty ones; nothing in this class clears
	 * it.
	 */
	private List<String> currentListInExecution = new ArrayList<>();
	/**
	 * Number of IDs left in the caller's list after the last page was taken.
	 */
	private int currentProcessingListSize;
	private SuccessFactorsResponseParser sfapiResponseParser;
	private SuccessFactorsSoapApi soapApi;
	private Schema schema;
	private String additionalEntities;
	
	public SuccessFactorsSoapService(Map<String, Object> applicationAttributes, SuccessFactorsResponseParser sfapiResponseParser, Schema schema)
			throws ConnectorException {
		this.applicationAttributes = applicationAttributes;
		// applicationAttributes must really be an Attributes instance, or this cast throws
		// ClassCastException.
		this.sfConfigMap = SFUtil.populateSFConfigMap((Attributes<String, Object>) applicationAttributes);
		// Must run after sfConfigMap is set, because the client's URL and credentials come from
		// that map.
		this.soapApi = initializeSFApi();
		this.sfapiResponseParser = sfapiResponseParser;
		this.schema = schema;
		this.additionalEntities = SFUtil.populateAdditionalEntities( applicationAttributes );
	}
	
	/**
	 * this method calculate correct page size provide by application.
	 */
	public int getPageSize() {
		int pageSize = 200;
		String aggPageSize = (String) applicationAttributes.get("aggPageSize");
		if (Util.isNotNullOrEmpty(aggPageSize)) {
			pageSize = Util.otoi(aggPageSize);
			// A zero or negative configured value, for example "0" or "-5", falls back to the
			// default of 200.
			if (pageSize <= 0) {
				pageSize = 200;
			}
		}
		return pageSize;
	}
	
	/**
	 * Removes up to pageSize users from the head of the list and returns them
	 * as a comma separated list of quoted values.
	 */
	public String getCSVList(List<String> userList, int pageSize) {
		String user;
		StringBuilder sb = new StringBuilder();
		if (userList != null) {
			int listSize = userList.size();
			if (listSize > 0) {
				// Always removes index 0, so the loop stops after pageSize removals or when the
				// list runs out; a list of 5 with pageSize 2 gives two quoted IDs and leaves 3.
				for (int i = 0; i < pageSize && i < listSize; i++) {
					currentListInExecution.add(userList.get(0));
					user = userList.remove(0);
					// Null or empty IDs are still removed from the list but are not quoted into
					// the result.
					if (Util.isNotNullOrEmpty(user)) {
						sb.append("'").append(user).append("'").append(",");
					}
				}
				currentProcessingListSize = userList.size();
			}
			log.debug(() ->"Proccess for next Users size  = "+ currentListInExecution.size());
		}
		int sbLength = sb.length();
		if (sbLength > 0) {
			// Drops the trailing comma, so 'a','b', becomes 'a','b'; when nothing was appended the
			// result is an empty string.
			sb.setLength(sbLength - 1);
		}
		return sb.toString();
	}

	public String createQueryString(List<String> listToProcess) throws ConnectorException {
		// Checked before getCSVList runs, because that call removes entries from the caller's
		// list.
		if (Util.isEmpty(listToProcess)) {
			throw new ConnectorException("No query can be created as list is empty ");
		}
		String usersList = getCSVList(listToProcess, getPageSize());
		String query = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// serverDateFormatted must be a value SimpleDateFormat.format accepts, such as a Date, or
		// this throws IllegalArgumentException.
		String formattedDate = format.format(applicationAttributes.get("serverDateFormatted"));
		String contingentQueryCondition = " isContingentWorker in('true','false') and ";
		String baseQuery = "select person,personal_information,address_information,email_information,phone_information,employment_information,job_information";
		String fromCondition = " from CompoundEmployee";
		if (Util.isNotNullOrEmpty(additionalEntities)) {
			baseQuery += "," + additionalEntities + fromCondition ;
		} else {
			baseQuery += fromCondition ;
		}
		// If every taken ID was null or empty, usersList is empty and the clause reads IN().
		String condition = "  user_id IN(" + usersList + ") ORDER BY start_date DESC";
		String whereString = " where ";
		String effectiveDateQuery = " effective_end_date >= to_date('" + formattedDate
				+ "','yyyy-mm-dd') and ";
		String finalCondition = null;
		finalCondition = effectiveDateQuery + condition;
		boolean skipContingentWorkers = Util.otob(applicationAttributes.get("skipContingentWorkers"));
		// When contingent workers are not skipped, the query asks for both true and false
		// isContingentWorker values, giving "... where  isContingentWorker in('true','false') and
		// effective_end_date >= to_date(...) and   user_id IN(...) ORDER BY start_date DESC".
		if (!skipContingentWorkers) {
			query = baseQuery + whereString + contingentQueryCondition + finalCondition;
		} else {
			query = baseQuery + whereString + finalCondition;
		}
		String queryStringTOLog = query;
		log.debug(() -> "query to get the soap response for users:-" + queryStringTOLog);
		return query;
	}
	
	
	/**
	 * Runs the query, re-creating the SOAP client once if the session has expired.
	 */
	public SFObject[] createSFObject(String query, SuccessFactorsSoapApi successFactorsSoapApi)
			throws ConnectorException {
		Map<String, Object> aggData = null;
		try {
			log.debug(() -> "Fetching data from SOAP API");
			aggData = successFactorsSoapApi.query(query, Util.itoa(getPageSize()));
		} catch (SFWebServiceFaultException e) {
			boolean isSessionInactive = false;
			try {
				isSessionInactive = isSessionInactive(e);
				if (isSessionInactive) {
					// Only the local parameter is replaced; the soapApi field keeps the old
					// client, so the next getUserAccountsEmpInfo call starts with it again.
					successFactorsSoapApi = initializeSFApi();
					aggData = successFactorsSoapApi.query(query, Util.itoa(getPageSize()));
				}
			} catch (RemoteException | SFWebServiceFaultException ex) {
				throw new ConnectorException(ex);
			}
			// Faults other than an expired session are rethrown, wrapping the first fault.
			if (!isSessionInactive) {
				throw new ConnectorException(e);
			}

		} catch (RemoteException re) {
			throw new ConnectorException(re);
		} catch (Exception re) {
			// Transport errors are logged before being wrapped; other exceptions are wrapped
			// without logging.
			if (re.getMessage() != null && re.getMessage().contains("Transport error")) {
				log.error(() -> re.getMessage(), re);
			}
			throw new ConnectorException(re);
		}
		SFObject[] data = null;
		// data stays null when the response map is empty or has no "data" entry, and createRoList
		// then returns an empty list.
		if (!Util.isEmpty(aggData)) {
			Object sfArrayObj = aggData.get("data");
			if (sfArrayObj != null) {
				data = (SFObject[]) sfArrayObj;
			}
		}

		return data;
	}
	
	private SuccessFactorsSoapApi initializeSFApi() {
		String soapVersion = (String) applicationAttributes.get("soapApiVersion");

		if (soapVersion == null) {
			soapVersion = "v1";
		}
		// With no soapApiVersion set this becomes apiUrl + "/sfapi/v1/soap".
		String soapURL = sfConfigMap.get("apiUrl") + "/sfapi/" + soapVersion + "/soap";
		log.debug(() -> "SOAP url being fired is ------->" + soapURL );
		String companyID = sfConfigMap.get("companyId");
		String userName = sfConfigMap.get("userName");
		String password = sfConfigMap.get("password");
		String apiTimeout = sfConfigMap.get("apiTimeout");
		log.info(() ->"Timeout configured is --------> "+ apiTimeout + " minutes");

		return new SuccessFactorsSoapApi(soapURL, companyID, userName, password, apiTimeout);

	}
	
	private static boolean isSessionInactive(SFWebServiceFaultException e) {
		boolean isSessionInvalid = false;
		String errorMessage;
		SFWebServiceFault fault = e.getFaultMessage();
		if (fault != null) {
			com.successfactors.sfapi.fault.SFWebServiceFaultException exception = fault.getSFWebServiceFault();
			if (exception != null) {
				errorMessage = exception.getErrorCode();
				// Only the INVALID_SESSION error code, compared without case, counts as an expired
				// session.
				if (errorMessage.equalsIgnoreCase("INVALID_SESSION")) {
					isSessionInvalid = true;
				}
			}
		}
		return isSessionInvalid;
	}

	public List<ResourceObject> getUserAccountsEmpInfo(List<String> list) throws ConnectorException {
		String queryString;
		SFObject[] sfObjects;
		queryString = createQueryString(list);
		sfObjects = createSFObject(queryString, soapApi);
		return createRoList(sfObjects);
	}

	private List<ResourceObject> createRoList(SFObject[] data) throws ConnectorException {
		List<ResourceObject> roList = new ArrayList<>();
		Map<String, Object> parsedRecord = null;
		log.debug(() ->"Creating list of resorurce objects.");
		if (data != null) {
			for (SFObject obj : data) {
				try {
					parsedRecord = sfapiResponseParser.parse(obj, null, null, SuccessFactorsAccountAggregator.TYPE.USER);
					ResourceObject ro = buildResourceObject(schema, parsedRecord);
					roList.add(ro);
				} catch (Exception e) {
					// A COE0020 message stops the whole batch; any other failure is logged and
					// only that record is skipped.
					if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("COE0020")) {
						throw new ConnectorException(e);
					} 
					else if(e.getMessage() != null && e.getMessage().contains("Transport error")) {
						log.warn(() -> "Error while creating RO list : ", e);
					}
						log.warn(() -> "Exception in aggregation with createRoList method."
								+ "The error details are :", e);
					}
			}
		}
		// buildResourceObject returns null for empty parsed records, and those entries are dropped
		// here.
		roList.removeIf(Objects::isNull);
		return roList;
	}

	private ResourceObject buildResourceObject(Schema schema, Map<String, Object> rawData) {
		if (rawData == null || Util.isEmpty(rawData)) {
			return null;
		}
		ResourceObject ro = null;
		ResourceObject partialRo = null;
		if (!Util.isEmpty(rawData)) {
			Object futureJobInfo = rawData.get("FutureActions");
			Object patrtialObject = rawData.get("isPartial");
			// Any non-null isPartial value, even a false one, selects the incomplete object path.
			if (patrtialObject != null) {
				partialRo = createPartialRo(rawData, partialRo,futureJobInfo);
				ro = partialRo;
			} 
		}
		if (partialRo == null) {
			ro = new ResourceObject();
			// An anonymous subclass is used to reach defaultTransformObject; the object created on
			// the line above is replaced by its result.
			ro = new AbstractConnector(null) { }.defaultTransformObject(schema, rawData);
		}
		ResourceObject roToLog = ro;
		log.diag(() ->"Printing ResourceObject" + roToLog);
		return ro;
	}

	private ResourceObject createPartialRo(Map<String, Object> rawMap, ResourceObject partialRo , Object futureJobInfo) {
		String futureJob = null;
		// PersonID must be a String or absent, or this cast throws ClassCastException.
		String nativeIdentity = (String) rawMap.get("PersonID");
		Object displayNameObj = rawMap.get("FormalName");
		String displayName = null;
		if(displayNameObj instanceof String) {
			displayName = (String) displayNameObj;
		}
		if(futureJobInfo instanceof String) {
			futureJob = (String) futureJobInfo;
		}
		// A FormalName or FutureActions value that is not a String is passed on as null.
		partialRo = new ResourceObject(nativeIdentity, displayName, "account");
		partialRo.setIncomplete(true);
		fillFutureInfoInPartialRo(partialRo,futureJob);
		return partialRo;
	}

	private ResourceObject fillFutureInfoInPartialRo(ResourceObject partialRo, String futureJob) {
		
		// The attribute is set even when futureJob is null.
		partialRo.setAttribute("FutureActions", futureJob);
		
		return partialRo;
	}
}
