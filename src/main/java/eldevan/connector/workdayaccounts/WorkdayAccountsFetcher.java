/*
 * Pages through Workday accounts for a fixed set of employee and contingent worker IDs and hands
 * them out one map at a time through the Iterator interface. hasNext fetches pages lazily through
 * getWorkdayAccountsFetcher, which sends the request and passes the reply to
 * processWorkdayAccountResponse. That method reads the page count, runs the XSLT on the reply and
 * lets getObjectFromXMLResponse build account maps keyed by object id. pageCount, totalPages and
 * stopIteration are shared state that each processed reply advances, so pages must be handled in
 * order from the first. next formats each account against the account schema and relies on a prior
 * hasNext call having set the page iterator.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPathConstants;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import workday.com.Get_Workday_Account_Request;

public class WorkdayAccountsFetcher implements Iterator<Map<String, Object>> {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsFetcher.class);
    private ConnectorConfig config;
    /**
     * Number of accounts asked for per request; 500 unless the config holds a non-empty pageSize
     * value.
     */
    private int pageSize;

    private List<String> employeeIds;
    private List<String> contingentWorkers;
    private Get_Workday_Account_Request workdayAccountsRequest;
    private WorkdayAccountsConfigService accountConfig;
    /**
     * One-based number of the next page to request; only processWorkdayAccountResponse advances
     * it, once per reply.
     */
    private int pageCount;
    /**
     * Read from the first reply only; later replies are assumed to report the same total.
     */
    private int totalPages;
    /**
     * Set once the page just processed is the last, so hasNext stops fetching after its accounts
     * are used up.
     */
    private boolean stopIteration;
    private String xsltRequest;
    /**
     * Iterator over the current page's accounts; stays null until the first hasNext call.
     */
    private Iterator<Map<String, Object>> it;
    private WorkdayAccountsVariableUtility accountUtility;

    public WorkdayAccountsFetcher(ConnectorConfig config, List<String> employeeIds, List<String> contingentWorkers,
            WorkdayAccountsConfigService accountConfig, String xsltRequest) {
        this.pageSize = 500;
        this.employeeIds = new ArrayList<String>();
        this.contingentWorkers = new ArrayList<String>();
        this.workdayAccountsRequest = null;
        this.accountConfig = null;
        this.pageCount = 1;
        this.totalPages = 0;
        this.stopIteration = false;
        this.xsltRequest = null;
        it = null;
        this.accountUtility = null;

        this.config = config;
        // A missing or empty setting leaves the default of 500; otherwise Util.otoi converts the
        // string.
        String pageSize = this.config.getString("pageSize");
        if (Util.isNotNullOrEmpty(pageSize))
            this.pageSize = Util.otoi(pageSize);

        this.employeeIds = employeeIds;
        this.contingentWorkers = contingentWorkers;

        this.accountConfig = accountConfig;
        this.xsltRequest = xsltRequest;
        this.accountUtility = accountConfig.getWorkdayAccountsVariableUtility();
    }


    /**
     * Builds and sends the request for the given page, then turns the reply into an iterator over
     * that page's kept accounts. Any failure goes to WorkdayAccountsExceptionHandler as an ITERATE
     * operation.
     */
    public Iterator<Map<String, Object>> getWorkdayAccountsFetcher(int pageNumber) {

        logger.debug(() -> {
            return "Started iterating page " + pageNumber + " startTime: " + new Date();
        });

        Iterator<Map<String, Object>> it = null;
        try {
            workdayAccountsRequest = WorkdayAccountsRequest.createGetWorkdayAccountsRequest(employeeIds,
                    contingentWorkers, pageNumber, pageSize);

            String response = WorkdayAccountsService.executeGetWorkdayAccountsRequest(workdayAccountsRequest,
                    accountConfig);

            Map<String, Map<String, Object>> workerRoMap = processWorkdayAccountResponse(response);
            it = workerRoMap.values().iterator();
        } catch (Exception e) {
            WorkdayAccountsExceptionHandler workdayAccountsExceptionHandler = new WorkdayAccountsExceptionHandler();
            workdayAccountsExceptionHandler.handleException(e, null,
                    WorkdayAccountsExceptionHandlerService.ExceptionOperationTypes.ITERATE);
        }

        // Still null here when the handler returns normally after an exception, because the local
        // was never assigned.
        return it;
    }


    /**
     * Parses the reply, updates the paging state, applies the XSLT and returns the accounts keyed
     * by id, with security groups added when the schema asks for them.
     */
    public Map<String, Map<String, Object>> processWorkdayAccountResponse(String workdayAccountResponse)
            throws Exception {
        Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();

        logger.info(() -> {
            return "Received response from Workday for page " + pageCount + " End Time : " + new Date();
        });

        logger.debug(() -> {
            return "Get Workday account Response : " + workdayAccountResponse;
        });

        Document xmlRespDoc = XmlUtil.getDocument((workdayAccountResponse.toString()));

        Map<String, String> namespaceMappings = new HashMap<String, String>();
        namespaceMappings.put("ns1", "urn:com.workday/bsvc");

        // Integer.parseInt throws NumberFormatException if Total_Pages is absent, because the
        // XPath string result is then empty.
        if (pageCount == 1) {
            this.totalPages = Integer.parseInt(((String) XmlUtil.getXpathExpression(
                    "/ns1:Get_Workday_Account_Response/ns1:Response_Results/ns1:Total_Pages/text()", namespaceMappings)
                    .evaluate(xmlRespDoc, XPathConstants.STRING)));

            logger.debug(() -> {
                return "processWorkdayResponse totalCount---->" + totalPages;
            });
        }

        // With totalPages 3, pages 1 and 2 leave the flag false and page 3 sets it, leaving
        // pageCount at 4; a total of 0 stops after the first page.
        if (this.pageCount >= this.totalPages)
            stopIteration = true;

        pageCount++;

        NodeList workerList = (NodeList) XmlUtil
                .getXpathExpression("/ns1:Get_Workday_Account_Response/ns1:Response_Data", namespaceMappings)
                .evaluate(xmlRespDoc, XPathConstants.NODESET);

        if (workerList != null) {
            logger.debug(() -> {
                return ("Account received : " + workerList.getLength());
            });

            // The whole reply, not only the Response_Data nodes, is handed to the XSLT.
            StringBuilder workersXmlResponse = new StringBuilder(workdayAccountResponse);

            logger.debug(() -> {
                return "XML Response from workday :" + workersXmlResponse.toString();
            });

            String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, xsltRequest);
            logger.debug(() -> {
                return "XML Result after XSLT applied on XML response :" + formatedresult;
            });
            workerRoMap = getObjectFromXMLResponse(formatedresult);
            // Security groups cost extra work and are filled in only when the account schema
            // declares USER_BASED_SECURITY_GROUPS, and only for a page that kept an account: a
            // request naming no account asks for the groups of every account.
            List<String> attrNames = config.getSchema("account").getAttributeNames();
            if (attrNames.contains("USER_BASED_SECURITY_GROUPS") && !workerRoMap.isEmpty())
                WorkdayAccountsHelper.fetchSecGroupsInWorkerMap(workerRoMap, config);
        }

        return workerRoMap;
    }

    /**
     * Streams the XSLT output, which is expected to hold object elements with an id, each holding
     * attribute elements with a name and optional value children. It returns one map per kept
     * object, keyed by id.
     */
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();

        Map<String, Object> object = null;

        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // Turning off external entities keeps the parser from resolving entity references to
        // outside resources.
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        XMLStreamReader xmlr;
        try {
            xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));

            int eventType = xmlr.getEventType();
            // Collects text across CHARACTERS events, since the parser may split one text node
            // into several events.
            StringBuilder chars = new StringBuilder();

            String id = null;
            String property = null;
            String element = null;
            List<String> values = null;

            boolean widFound = false;
            while (xmlr.hasNext()) {

                eventType = xmlr.next();

                switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:

                    element = xmlr.getLocalName();
                    if ("object".equals(element)) {
                        object = new HashMap<String, Object>();
                        id = xmlr.getAttributeValue("", "id");

                    } else if ("attribute".equals(element)) {
                        property = xmlr.getAttributeValue("", "name");
                        values = new ArrayList<String>();

                        if (!widFound) {
                            if ("WORKER_WID".equals(property)) {
                                widFound = true;
                            }

                        }

                    } else if ("value".equals(element)) {
                        // do nothing
                    }

                    break;

                case XMLStreamConstants.CHARACTERS:

                    chars.append(xmlr.getText());
                    break;

                case XMLStreamConstants.END_ELEMENT:

                    element = xmlr.getLocalName();
                    // Because the buffer is reset at every end tag, content holds only the text
                    // since the previous end tag, such as a value's text or an attribute's direct
                    // text.
                    final String content = chars.toString().trim();
                    chars = new StringBuilder();

                    final String finalId = id;
                    final String finalProperty = property;

                    if ("attribute".equals(element)) {

                        // Attributes with value children are stored as lists; otherwise the
                        // trimmed direct text is stored as a string, even when it is empty.
                        if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                            object.put(property, values);
                        } else {
                            if (!Util.isNotNullOrEmpty(content)) {
                                logger.debug(() -> {
                                    return "For Worker Id [" + finalId
                                    + "] unable to fetch Attribute [" + finalProperty
                                    + "] Please check provided XPATH or check whether worker ["
                                    + finalId + "] have permission to access ["
                                    + finalProperty
                                    + "]";
                                });
                            }

                            if (Util.isNotNullOrEmpty(property)) {
                                if (property.equalsIgnoreCase("ACCOUNT_DISABLED")) {
                                    // The extra *disabled* flag is true only for the text 1, so 0
                                    // or an empty text gives false, while ACCOUNT_DISABLED itself
                                    // still stores the raw string.
                                    boolean iiqDisabled = content.equalsIgnoreCase("1");
                                    object.put("*disabled*", iiqDisabled);
                                }
                                object.put(property, content);
                            }
                        }

                    } else if ("object".equals(element)) {

                        // Don add terminated user accounts to IIQ account
                        if (Util.isEmpty(object) || accountUtility.getActiveWorkerIDs().contains(id)
                                || accountUtility.getTerminatedWorkerIDs().contains(id)
                                || !object.containsKey("USERID")
                                || !Util.isNotNullOrEmpty((String) object.get("USERID"))) {

                            // An object is dropped when it is empty, when its id is in
                            // accountUtility's active or terminated worker ID set, or when it
                            // lacks a non-empty USERID; continue moves on to the while loop's next
                            // event and skips the break.
                            final Map<String, Object> finalObject = object;

                            logger.debug(() -> {
                                return "No user id found for worker so skipping it " + finalId
                                        + " object: " + finalObject;
                            });
                            continue;
                        }

                        // A repeated id replaces the map stored earlier under it.
                        retVal.put(id, object);
                    } else if ("value".equals(element)) {
                            // Adds to the list of the attribute whose start tag came last.
                            values.add(content);
                    }

                    break;

                default:
                    break;
                }
            }
        } catch (XMLStreamException e) {
            logger.error(() -> {
                return "Exception while parsing xml ";
            }, e);
            // Rethrown after logging so the caller's exception handling still sees the parse
            // failure.
            throw (e);
        }
        return retVal;
    }

    @Override
    public boolean hasNext() {

        // The first call fetches page pageCount, which is 1, then re-enters so the loop below runs
        // with the iterator set.
        if (it == null) {
            it = getWorkdayAccountsFetcher(pageCount);
            return hasNext();
        }

        // Keeps fetching while the current page is used up and more pages remain, so a page whose
        // accounts were all filtered out is passed over. For example, an empty page 2 of 3 leads
        // straight to page 3.
        while (!it.hasNext() && !stopIteration) {

            logger.debug(() -> {
                return "Navigating to next page " + pageCount;
            });

            it = getWorkdayAccountsFetcher(pageCount);
        }
        return it.hasNext();
    }

    @Override
    public Map<String, Object> next() {
        // Throws NoSuchElementException when the current page is used up, so callers should check
        // hasNext first, which also loads the next page.
        Map<String, Object> account = it.next();
        if (!Util.isEmpty(account)) {
            // Formatting changes the returned map against the account schema's attribute
            // definitions before it is logged and handed out.
            WorkdayAccountsHelper.formatResourceObject(account,
                    config.getSchema("account").getAttributes());

            logger.debug(() -> {
                return "Worker Account for ID " + account.get("FILENUMBER") + " : "
                        + account;
            });

        }
        return account;

    }


}
