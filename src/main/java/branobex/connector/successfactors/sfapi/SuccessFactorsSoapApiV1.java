package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.server.SFAPIServiceStub;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.Query;
import com.successfactors.sfapi.sfobject.QueryMore;
import com.successfactors.sfapi.sfobject.QueryMoreResponse;
import com.successfactors.sfapi.sfobject.QueryResponse;
import com.successfactors.sfapi.sfobject.SFObject;
import com.successfactors.sfapi.sfobject.SFParameter;

import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import branobex.connector.successfactors.SuccessFactorsStatisticMeter;

/**
 *
 * This class contains methods to execute various operations over SOAP like authentication, querying SF for initial
 * data, query the next pages of data etc. One instance of this class of one session in which various SOAP APIs can be
 * called.
 *
 */
public class SuccessFactorsSoapApiV1 {
    /** logger */
    private static Log log = LogFactory.getLog(SuccessFactorsSoapApiV1.class);
    SuccessFactorsSessionV1 session;
    private SFAPIServiceStub fProxy;
    private boolean isExecuted;

    /**
     * Each instance owns one session; isExecuted starts false so only the first initialQuery call
     * logs its timing.
     */
    public SuccessFactorsSoapApiV1(String endpoint, String companyId, String username, String password, String timeOut) {
        isExecuted = false;
        session = new SuccessFactorsSessionV1(endpoint, companyId, username, password, timeOut);

    }

    /**
     *
     * This method creates a new session and returns true if the session is valid
     *
     */
    public boolean authenticate() throws RemoteException {
        // With no session this returns false without any remote call.
        if (session == null)
            return false;

        session.createNewSession();

        // authorize() calls this cached stub directly, so authenticate() must have run first or
        // fProxy is still null.
        fProxy = session.fProxy;
        return session.isSessionValid();

    }

    /**
     * This method is used to execute simple query to validate SOAP credentials
     */
    public boolean authorize() throws SFWebServiceFaultException, RemoteException {
        boolean result = false;
        if (session == null)
            return result;

        // maxRows is set to 1 below, so this check fetches at most one row and only proves the
        // query is accepted and returns data.
        String sfqlToAuthorize = "select person from CompoundEmployee";

        Query query = getQuery(sfqlToAuthorize, null);

        log.info("Query being fired for authorization is -----> " + sfqlToAuthorize);

        SFParameter param = new SFParameter();
        param.setName("maxRows");
        param.setValue("1");

        query.addParam(param);

        QueryResponse response = null;
        try {
            Instant startTime = SuccessFactorsStatisticMeter.getTime();
            log.debug("Time before executing the SOAP authorize method: " + startTime);
            // This uses the stub cached by authenticate(), not getSFAPI(), so an expired session
            // is not renewed here.
            response = fProxy.query(query);
            if (log.isDebugEnabled()) {
                log.debug("Time taken in milliseconds to execute the SOAP authorize method: " + SuccessFactorsStatisticMeter.getTimeDiff(startTime));
            }
        } catch (SFWebServiceFaultException e) {
            log.error("Authorization failed for SOAP ", e);
            // The fault is rethrown unchecked with the server's error code and message in the
            // text, so callers see a RuntimeException rather than SFWebServiceFaultException.
            throw new RuntimeException("Authorization failed for SOAP " + e.getFaultMessage().getSFWebServiceFault().getErrorCode() + " error message- " + e.getFaultMessage().getSFWebServiceFault().getErrorMessage());
        }

        // A null response leaves result false; only zero rows counts as a failure and throws.
        if (response != null) {

            if (response.getResult().getNumResults() > 0) {
                log.info("SOAP authorization is successful");
                result = true;
            } else {
                log.error("Authorization failed for SOAP");
                throw new RuntimeException("Authorization failed for SOAP");
            }
        }
        return result;
    }

    /**
     * private method that creates a Query object to fire SFQL query to query initial set of employee records
     * @param querytoFire
     * @param paramArray
     */
    private Query getQuery(String querytoFire, SFParameter[] paramArray) {
        Query query = new Query();
        if (paramArray != null) {
            query.setParam(paramArray);
        }
        query.setQueryString(querytoFire);

        return query;
    }

    /**
     * Private method to create a valid SFAPI stub
     */
    private SFAPIServiceStub getSFAPI() throws SFWebServiceFaultException, RemoteException {
        // This local shadows the field; the field set by authenticate() is not updated here.
        SFAPIServiceStub fProxy = null;
        // Returns null when there is no session.
        if (session == null) {
            return fProxy;
        }
        // An invalid or expired session is replaced before every query, so callers need not
        // re-authenticate between pages.
        if (!session.isSessionValid()) {
            session.createNewSession();
        }
        fProxy = session.getValidSession();

        return fProxy;

    }

    /**
     * This method is invoked to query SF for querying Initial data and it in turn calls initialQuery() method
     *
     * @param queryString
     * @param maxRows
     */
    public Map<String, Object> query(String queryString, String maxRows) throws SFWebServiceFaultException, RemoteException {
        return initialQuery(queryString, maxRows);
    }

    /**
     * This method is used to make initial query call to SF and it returns aggregated result set of initial query response
     *
     * @param queryString
     * @param maxRows
     */
    public Map<String, Object> initialQuery(String queryString, String maxRows) throws SFWebServiceFaultException, RemoteException {

        // Stays null if the call returns no response.
        Map<String, Object> queryMap = null;

        // Creating query param with value maxRows
        SFParameter[] paramArray = null;
        SFParameter param = new SFParameter();
        param.setName("maxRows");
        // maxRows is passed through as given, as a string; the server decides how it is read.
        param.setValue(maxRows);
        paramArray = new SFParameter[1];
        paramArray[0] = param;

        SFAPIServiceStub fProxy = getSFAPI();

        QueryResponse response = null;
        try {
            Instant startTime = SuccessFactorsStatisticMeter.getTime();

            // Timing is logged only on the first call for this instance; later page requests skip
            // it.
            if(!isExecuted) {
                log.debug("Time before executing the initialQuery: " + startTime);
            }
            response = fProxy.query(getQuery(queryString, paramArray));
            if(!isExecuted) {
                log.debug("Time taken in milliseconds to execute the initialQuery: " + SuccessFactorsStatisticMeter.getTimeDiff(startTime));
            }
            isExecuted = true;
        } catch (SFWebServiceFaultException sfwfe) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while fetching initial page", sfwfe);
            }
            // Faults on the first page are rethrown, unlike queryMore(), which logs and returns
            // null.
            throw sfwfe;

        }

        if (response != null) {
            queryMap = createResultMap(response);
        }
        return queryMap;

    }

    /**
     * This method returns next page of result set to a query call when more data is available
     *
     * @param querySessionId
     */
    private Map<String, Object> queryMore(String querySessionId) throws SFWebServiceFaultException, RemoteException {

        Map<String, Object> queryMoreMap = null;
        SFAPIServiceStub fProxy = getSFAPI();
        QueryMoreResponse response = null;
        QueryMore _queryMore = new QueryMore();
        _queryMore.setQuerySessionId(querySessionId);

        try {
            response = fProxy.queryMore(_queryMore);
        } catch (SFWebServiceFaultException sfwfe) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while fetching next page for query session =" + querySessionId + ". ", sfwfe);
                log.error("SFWebServiceFaultException Details :- " + sfwfe.getLocalizedMessage() + "Cause " + sfwfe.getFaultMessage());
            }

            // A failed next page yields null, the same value as an absent response, so callers
            // cannot tell a fault from an empty result.
            return queryMoreMap;

        }

        if (response != null) {
            queryMoreMap = createResultMapForQueryMore(response);
        }
        return queryMoreMap;

    }

    /**
     * Produces the same three keys as createResultMap(), "querySessionId", "hasMore" and "data",
     * so first and later pages can be read the same way.
     */
    private Map<String, Object> createResultMapForQueryMore(QueryMoreResponse response) {
        Map<String, Object> aggregatedQueryResultMap = new HashMap<String, Object>();
        aggregatedQueryResultMap.put("querySessionId", response.getResult().getQuerySessionId());
        aggregatedQueryResultMap.put("hasMore", response.getResult().getHasMore());
        SFObject[] aggregatedQueryResultData = response.getResult().getSfobject();
        aggregatedQueryResultMap.put("data", aggregatedQueryResultData);
        return aggregatedQueryResultMap;
    }


    /**
     * "data" holds the raw SFObject array, unparsed; parseQueryResult() turns rows into field
     * maps.
     */
    private Map<String, Object> createResultMap(QueryResponse response) {
        Map<String, Object> aggregatedQueryResultMap = new HashMap<String, Object>();
        aggregatedQueryResultMap.put("querySessionId", response.getResult().getQuerySessionId());
        aggregatedQueryResultMap.put("hasMore", response.getResult().getHasMore());
        SFObject[] aggregatedQueryResultData = response.getResult().getSfobject();
        aggregatedQueryResultMap.put("data", aggregatedQueryResultData);
        return aggregatedQueryResultMap;
    }

    /**
     * This method parses QueryResult response object stores interesting information in a String key-value pair map
     * @param result
     */
    public List<Map<String, Object>> parseQueryResult(com.successfactors.sfapi.sfobject.QueryResult result) {

        List<Map<String, Object>> aggregatedData = new ArrayList<Map<String, Object>>();

        // sfobject[] contains each row of data in the response trying to parse each data node and construct aggregated
        // data map which would be returned to caller
        for (SFObject sfobject : result.getSfobject()) {
            if (log.isDebugEnabled()) {
                log.debug("Parsing data for person with id[" + sfobject.getSFObjectChoice_type0() + "]");
            }

            OMElement[] data = sfobject.getExtraElement();
            for (OMElement record : data) {
                // record map to store information from each row about current employee
                Map<String, Object> recordMap = new HashMap<String, Object>();
                // Only elements named "person" become records; any other element in the row is
                // skipped without adding a map.
                if (record instanceof Element && "person".equals(((Element) record).getLocalName())) {
                    Element person = (Element) record;
                    // get interesting fields from basic person information
                    recordMap = parseCategoryInformation(person, getBasicPersonInterestingFields());
                    // get interesting fields from personal info
                    Element categoryElement = getCategoryElement(person, "personal_information");
                    // The two field lists share no names, so putAll adds personal information
                    // without overwriting person_id or date_of_birth.
                    if (categoryElement != null) {
                        recordMap.putAll(parseCategoryInformation(categoryElement, getPersonalInformationInterestingFields()));
                    }

                    aggregatedData.add(recordMap);
                }

            }
        }

        return aggregatedData;

    }

    /**
     * This method looks for child elements of person tag and retrieves element represented by a category passed as parameter
     * @param person An element with tagname <person>
     * @param categoryName The name of the category for which element is to be retrieved like personal_information, employment_information
     * @return Element with tagname of categoryName
     */
    private Element getCategoryElement(Element person, String categoryName) {
        // getElementsByTagName searches all descendants, not only direct children, so the first
        // match in document order is taken and later ones are ignored.
        Node categoryNode = person.getElementsByTagName(categoryName).item(0);
        return (Element) categoryNode;
    }

    /**
     * This method parses elements found under category and returns result as a Map with category field names as key and its values as data
     *
     * @param parent Element representing category like<employment information>
     * @param categoryFieldsOfInterest tag names of the fields for which data is to be fetched
     */
    private Map<String, Object> parseCategoryInformation(Element parent, String[] categoryFieldsOfInterest) {
        Map<String, Object> categoryData = new HashMap<String, Object>();
        for (int i = 0; i < categoryFieldsOfInterest.length; i++) {

            String value = getNodeValue(parent, categoryFieldsOfInterest[i]);
            // Fields absent from the response are left out of the map instead of being stored as
            // null.
            if (value != null) {
                categoryData.put(categoryFieldsOfInterest[i], value);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(categoryData);
        }
        return categoryData;
    }

    /**
     * This method retrieves value of elementName placed under element
     * @param element
     * @param elementName
     */
    private String getNodeValue(Element element, String elementName) {

        // Like getCategoryElement(), this reads only the first descendant with the name; for
        // example, a nested tag of the same name appearing before the direct child would be the
        // one returned.
        NodeList nodeList = element.getElementsByTagName(elementName);
        String value = null;
        if (nodeList != null) {
            Node node = nodeList.item(0);
            if (node != null) {
                value = node.getTextContent();
            }
        }

        return value;
    }

    /**
     * This method returns list of interesting fields for which data has to be retrieved for basic person node
     */
    private String[] getBasicPersonInterestingFields() {
        // Read straight from the person element; the descendant search can reach these tags at any
        // depth.
        String[] personalInfoSubFields = {"person_id", "date_of_birth"};
        return personalInfoSubFields;
    }
    
    /**
     * This method returns list of interesting fields for which data has to be retrieved for personal info node
     */
    private String[] getPersonalInformationInterestingFields() {

        // Looked up only under the first personal_information element of the person.
        String[] personalInfoSubFields = {"first_name", "last_name", "formal_name", "gender", "married_status", "nationality", "start_date"};
        return personalInfoSubFields;
    }

    public void cleanup() {
        // Safe to call when no session was created.
        if(session!= null) {
        session.cleanup();
        }
    }

}
