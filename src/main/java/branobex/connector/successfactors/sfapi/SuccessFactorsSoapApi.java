/*
 * Runs SFQL queries against the SuccessFactors SOAP API and turns the responses into plain maps.
 * authenticate opens the session and stores its proxy in fProxy, which authorize then uses
 * directly, so authenticate must run before authorize. initialQuery instead gets its stub from
 * getSFAPI, which renews an invalid session, and packs querySessionId, hasMore and the returned
 * SFObjects into a map. parseQueryResult walks the DOM elements inside each SFObject and builds
 * one field map per person element. cleanup hands release of the session back to
 * SuccessFactorsSession.
 */
package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.server.SFAPIServiceStub;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.Query;
import com.successfactors.sfapi.sfobject.QueryMore;
import com.successfactors.sfapi.sfobject.QueryMoreResponse;
import com.successfactors.sfapi.sfobject.QueryResponse;
import com.successfactors.sfapi.sfobject.QueryResult;
import com.successfactors.sfapi.sfobject.SFObject;
import com.successfactors.sfapi.sfobject.SFParameter;

import connector.common.logging.ConnectorLogger;

import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import branobex.connector.successfactors.SuccessFactorsStatisticMeter;

public class SuccessFactorsSoapApi {

	private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsSoapApi.class);
	
	SuccessFactorsSession session;	

	/**
	 * Set only by authenticate and read only by authorize; the query methods use the stub that
	 * getSFAPI returns instead.
	 */
	private SFAPIServiceStub fProxy;
	
	/*
	 * For logging purpose, boolean value to ensure initial query logs are printed only once.
	 * */
	private boolean isExecuted;
	
	/**
	 * isExecuted starts false so that the first initialQuery made through this instance logs its
	 * timing.
	 */
	public SuccessFactorsSoapApi(String endpoint, String companyId, String username, String password, String timeOut) {
		isExecuted = false;
		session = new SuccessFactorsSession(endpoint, companyId, username, password, timeOut);
	}
	
	/**
	 * Creates a new session and keeps its proxy object.
	 * @return true if the created session is valid, false if there is no session
	 * @throws RemoteException
	 */
	public boolean authenticate() throws RemoteException {
		
		if (session == null) {
			return false;
		}
		
		session.createNewSession();
		// The proxy is copied after createNewSession so that authorize can query without going
		// back through the session.
		this.fProxy = session.fProxy;
		return session.isSessionValid();
		
	}

	/**
	 * Function responsible for authorizing purpose on the basis of SFQL query 
	 * @return true if the query returns at least one result
	 * @throws SFWebServiceFaultException
	 * @throws RemoteException 
	 */
	public boolean authorize() throws SFWebServiceFaultException, RemoteException {
		
		if (session == null) {
			return false;
		}
		
		boolean isAuthorized = false;
		// With maxRows set to 1, this query is a one-row probe: any single CompoundEmployee result
		// proves the account may read the data.
		final String sfqlToAuthorize = "select person from CompoundEmployee";
		Query query = getQuery(sfqlToAuthorize, null);

		log.debug(() -> "Query to execute for SOAP authorization is -----> " + sfqlToAuthorize );

		//Add parameter maxRow as 1 in query for authorize the query
		SFParameter param = new SFParameter();
		param.setName("maxRows");
		param.setValue("1");
		query.addParam(param);
		
		QueryResponse response = null;
		try {
			Instant startTime = SuccessFactorsStatisticMeter.getTime();
			log.debug(() -> "Time before executing the SOAP authorize request: " + startTime);
			response = fProxy.query(query);
			log.debug(() -> "Time taken in milliseconds to execute the SOAP authorize request: " + SuccessFactorsStatisticMeter.getTimeDiff(startTime));
		} catch (SFWebServiceFaultException sfwsfe) {
			log.error(() -> "Authorization failed for SOAP ", sfwsfe);
			// The fault is wrapped in an unchecked RuntimeException carrying the fault's error
			// code and message, so callers see a RuntimeException rather than the declared
			// SFWebServiceFaultException.
			throw new RuntimeException(
					"Authorization failed for SOAP " + sfwsfe.getFaultMessage().getSFWebServiceFault().getErrorCode()
							+ " error message- " + sfwsfe.getFaultMessage().getSFWebServiceFault().getErrorMessage());
		}

		// A null response returns false without throwing, while a response with zero results
		// throws.
		if (response != null) {
			if (response.getResult().getNumResults() > 0) {	
				log.info(() -> "SOAP authorization is successful");
				isAuthorized = true;
			} else {
				log.error(() -> "Authorization failed for SOAP");
				throw new RuntimeException("Authorization failed for SOAP");
			}
		}
        return isAuthorized;
	}
	
	/**
	 * Builds a query for the given SFQL string with optional parameters
	 * @param querytoFire
	 * @param paramArray
	 * @return the query
	 */
	private Query getQuery(String querytoFire, SFParameter[] paramArray) {
		Query query = new Query();
		
		// A null array leaves the query's parameters as the Query constructor set them; authorize
		// relies on this and adds maxRows afterwards.
		if(paramArray !=null ) {
			query.setParam(paramArray);
		}
		query.setQueryString(querytoFire);
		return query;
	}
	
	private SFAPIServiceStub getSFAPI() throws SFWebServiceFaultException, RemoteException {
		SFAPIServiceStub fProxy = null;

		if (session == null) {
			return null;
		}
		
		// An invalid session is renewed before the stub is fetched. Null comes back when there is
		// no session or getValidSession yields no stub.
		if (!session.isSessionValid()) {
			session.createNewSession();
		}

		fProxy = session.getValidSession();
		
		if (fProxy == null) {
			return null;
		}
		return fProxy;
	}
	
	/**
	 * Returns only the first page, exactly as initialQuery builds it.
	 */
	public Map<String, Object> query(final String queryString, String maxRows)
			throws SFWebServiceFaultException, RemoteException {
		Map<String, Object> result = null;

		result = initialQuery(queryString, maxRows);

		return result;
	}

	public Map<String, Object> initialQuery(final String queryString, String maxRows)
			throws SFWebServiceFaultException, RemoteException {
		Map<String, Object> result = null;

		SFParameter[] paramArray = null;

		SFParameter param = new SFParameter();
		param.setName("maxRows");
		// maxRows is passed through as a string, for example "500", with no parsing or range
		// check.
		param.setValue(maxRows);
		paramArray = new SFParameter[1];
		paramArray[0] = param;

		SFAPIServiceStub fProxy = getSFAPI();

		QueryResponse response = null;
		Instant startTime;
		try {
			startTime = SuccessFactorsStatisticMeter.getTime();
			// isExecuted is set only after a query succeeds, so if the first query throws, the
			// next call logs timing again; once it succeeds, later calls stay silent.
			if(!isExecuted) {
				log.debug(() -> "Time before executing the initialQuery: " + startTime);
			}
			response = fProxy.query(getQuery(queryString, paramArray));
			if(!isExecuted) {
				log.debug(() -> "Time taken in milliseconds to execute the initialQuery: " + SuccessFactorsStatisticMeter.getTimeDiff(startTime));
				isExecuted = true;
			}
		} catch (SFWebServiceFaultException sfwfe) {
			log.error(() ->"Exception occured while fetching initial page", sfwfe);
			// The fault is logged and rethrown unchanged, unlike authorize, which wraps it in a
			// RuntimeException.
			throw sfwfe;
		}

		// A null response gives a null map rather than an empty one.
		if (response != null) {
			result = createResultMap(response);

		}
		return result;
	}

	@SuppressWarnings({ "unused" })
	private Map<String, Object> queryMore(String querySessionId)
			throws SFWebServiceFaultException, RemoteException {

		SFAPIServiceStub fProxy = getSFAPI();

		// The querySessionId comes from the map of an earlier page and tells the server which
		// result set to continue.
		QueryMore _queryMore = new QueryMore();
		_queryMore.setQuerySessionId(querySessionId);

		QueryMoreResponse response = null;
		try {
			response = fProxy.queryMore(_queryMore);
		} catch (SFWebServiceFaultException sfwfe) {
			log.error(() -> "Exception occured while fetching next page for query session =" + querySessionId + ". ", sfwfe);
			log.error(() -> "SFWebServiceFaultException Details :- " + sfwfe.getLocalizedMessage() + "Cause "
					+ sfwfe.getFaultMessage());
			// Faults here are logged and turned into a null result rather than thrown.
			return null;
		}

		Map<String, Object> result = null;
		if (response != null) {
			result = createResultMapForQueryMore(response);
		}

		return result;
	}
	
	/**
	 * Uses the same keys as createResultMap so that callers can handle first and later pages the
	 * same way.
	 */
	private Map<String, Object> createResultMapForQueryMore(QueryMoreResponse result) {
		Map<String, Object> aggResult = new HashMap<>();
		aggResult.put("querySessionId", result.getResult().getQuerySessionId());
		aggResult.put("hasMore", result.getResult().getHasMore());
		SFObject[] aggData = result.getResult().getSfobject();
		aggResult.put("data", aggData);
		return aggResult;
	}

	private Map<String, Object> createResultMap(QueryResponse result) {
		Map<String, Object> aggResult = new HashMap<>();
		aggResult.put("querySessionId", result.getResult().getQuerySessionId());
		aggResult.put("hasMore", result.getResult().getHasMore());
		SFObject[] aggData = result.getResult().getSfobject();
		aggResult.put("data", aggData);
		return aggResult;
	}
	
	/**
	 * Each DOM element named "person" in an SFObject's extra elements becomes one map, so an
	 * SFObject holding two person elements adds two entries. Elements that are not DOM Elements,
	 * or have another name, are skipped.
	 */
	public List<Map<String, Object>> parseQueryResult(QueryResult result) {
		List<Map<String, Object>> aggData = new ArrayList<>();
		for(SFObject sfobject: result.getSfobject()) {
			log.debug(()->"Parsing data for person with id[" + sfobject.getSFObjectChoice_type0()+"]");
			for(Object r: sfobject.getExtraElement()) {
				if(r instanceof Element) {
					if("person".equals(((Element) r).getLocalName())) {
						Map<String, Object> categoryData = new HashMap<>();
						Element person = (Element)r;
						categoryData = parseCategoryInformation(person, getBasicPersonInterestingFields());
						
						Element personal_information = getCategoryElement(person, "personal_information");
						if (personal_information != null) {
							// The personal_information fields are merged into the person map; the
							// two field lists share no names, so nothing is overwritten.
							categoryData.putAll(parseCategoryInformation(personal_information, getPersonalInformationInterestingFields()));
						}

						aggData.add(categoryData);
					}
				}
			}
		}
		return aggData;
	}

	private Element getCategoryElement(Element person, String categoryName) {
		// getElementsByTagName searches all descendants, so the first match at any depth is
		// returned; item(0) is null when there is none, and the cast keeps it null.
		Node n = person.getElementsByTagName(categoryName).item(0);
		return (Element)n;
	}

	private Map<String, Object> parseCategoryInformation(Element parent, String[] categoryFieldsOfInterest) {
		Map<String, Object> categoryData = new HashMap<>();
		
		for(int j = 0; j < categoryFieldsOfInterest.length; j++) {
			String value = getNodeValue(parent, categoryFieldsOfInterest[j]);
			// Fields that are absent are left out of the map rather than stored as null.
			if(value != null) {
				categoryData.put(categoryFieldsOfInterest[j], value);
			}
		}
		
		log.debug(() ->"Category data " + categoryData);
		return categoryData;
	}

	private String getNodeValue(Element element, String elementName) {
		// Because the search covers all descendants, a basic field looked up on the person element
		// matches the first element with that name anywhere below it, in document order.
		NodeList personalInformationElements = element.getElementsByTagName(elementName);
		String value = null;
		
		if(personalInformationElements != null) {
			Node firstNameNode = personalInformationElements.item(0);
			if(firstNameNode != null) {
				// getTextContent joins the text of all of the node's descendants, so a field with
				// child elements yields their combined text.
				value = firstNameNode.getTextContent();
			}
		}
		return value;
	}

	/**
	 * These fields are read from the person element itself, not from its personal_information
	 * category.
	 */
	private String[] getBasicPersonInterestingFields() {
		String personalInfoSubFields[] = {
				"person_id",
				"date_of_birth",
		};
		return personalInfoSubFields;
	}
	
	/**
	 * Personal Information fields from person category
	 * @return the field names
	 */
	private String[] getPersonalInformationInterestingFields() {
		String personalInfoSubFields[] = {
				"first_name",
				"last_name",
				"formal_name",
				"gender",
				"married_status",
				"nationality",
				"start_date"
		};
		return personalInfoSubFields;
	}

	/**
	 * Safe to call when no session exists; any release of the session is left to
	 * SuccessFactorsSession.cleanup.
	 */
	public void cleanup() {
		if(session != null) {
			session.cleanup();
		}
	}
}
