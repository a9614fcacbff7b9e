/*
 * Fetches Workday workers one page at a time and hands each page's worker IDs to a
 * WorkdayAccountsFetcher that the caller iterates. getWorkers runs the paged request through the
 * SDK and passes the response to processWorkdayResponse. That method reads page and worker counts
 * with regexes, stores organization role maps in fields and extracts the IDs. Paging state lives
 * in fields, so one instance must process pages in order starting from page 1.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import workday.com.Get_Workers_Request;

public abstract class WorkdayAccountsAbstractIterator {

    ConnectorConfig config;
    /**
     * Default page size, replaced in the constructor when the config key "pageSize" is set.
     */
    int pageSize=500;
    Get_Workers_Request request=null;
    WorkdayAccountsConfigService accountConfig=null;
    Iterator<Map<String,Object>> it=null;
    /**
     * Counts processed responses from 1; the total page count is read only while it is 1, and it
     * is incremented after each response.
     */
    int pageCount=1;
    /**
     * Set once the processed count reaches the total, e.g. with 3 total pages it becomes true on
     * the third response.
     */
    boolean stopIteration=false;
    Integer _totalPages=0;
    String xsltRequest=null;
    String xsltRequestForAccounts=null;
    /**
     * Replaced on every page, so it holds only the roles of the latest response.
     */
    HashMap<Object,Object> workerRoleList=new HashMap<Object,Object> ();
    HashMap<Object,Object> workerRoleWithOrgList=new HashMap<Object,Object> ();
    String orgRoleXpath=null;
    boolean includeRoles=false;
    WorkdayAccountsVariableUtility accountUtility=null;

    private ConnectorLogger LOGGER;

    public WorkdayAccountsAbstractIterator(ConnectorConfig config,WorkdayAccountsConfigService accountConfig,String xsltRequest,String xsltRequestForAccounts,boolean includeRoles,ConnectorLogger log){
        this.LOGGER = log;
        this.config=config;
        this.includeRoles=includeRoles;
        this.accountConfig=accountConfig;
        this.xsltRequest=xsltRequest;
        this.xsltRequestForAccounts=xsltRequestForAccounts;
        String pagesize=this.config.getString("pageSize");
        if(Util.isNotNullOrEmpty(pagesize))
            this.pageSize= Util.otoi(pagesize);
        this.accountUtility=accountConfig.getWorkdayAccountsVariableUtility();
        orgRoleXpath=this.config.getString("organizationRoleXpath");
        // Default XPath to the Organization_Role_ID, used when "organizationRoleXpath" is not
        // configured.
        if(Util.isNothing(orgRoleXpath))
             orgRoleXpath="ns1:Worker_Data/ns1:Role_Data/ns1:Organization_Role_Data/ns1:Organization_Role/ns1:Organization_Role_Reference/ns1:ID[@ns1:type='Organization_Role_ID']";
    }

    public Iterator<Map<String,Object>> getWorkers(String workerRequest,int pageNumber){
        
    	LOGGER.debug(() -> "Started iterating for Workers on page " + pageNumber + " startTime: " + new Date());
        try {
            Date startDate = new Date();
            LOGGER.info(() -> "Started request execution, time : " + startDate);
            String workerResponse = WorkDayCommonHelperUtility.convertResponseFormat(WorkdayAccountsService.executeWorkdayRequestViaSdk(workerRequest,pageNumber, config));

            Date endDate = new Date();
            long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
            // Converting to minutes truncates, so a 90 second request logs 1 and anything under a
            // minute logs 0.
            long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            LOGGER.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
            Map<String,List<String>> result=this.processWorkdayResponse(workerResponse);
            // The fetcher gets the "EmployeeIDs" and "ContingentWorkerIDs" lists; a key missing
            // from the map yields null.
            return new WorkdayAccountsFetcher(config, result.get("EmployeeIDs"), result.get("ContingentWorkerIDs"), accountConfig, xsltRequestForAccounts);
        }catch(Exception e ) {
            String msg = "Exception while aggregating workday account for page : " + pageNumber + " : " + e.getMessage();
            LOGGER.error(() -> msg, e);
            // Every failure, including a parse failure, is rethrown as a ConnectorException that
            // names the page.
            throw new ConnectorException(msg,e);
        }
    }

    private Map<String,List<String>> processWorkdayResponse(String workerRespone) throws Exception{
       
        Map<String, List<String>> workerIDs = new HashMap<>();
        Matcher totalPageMatch = WorkdayAccountsConstant.TOTAL_PAGES_REGEX.matcher(workerRespone);
        // The result of find() is not checked; without a match, group(1) throws and getWorkers
        // wraps it.
        totalPageMatch.find();
        Matcher workerReceivedMatch = WorkdayAccountsConstant.PAGE_RESULT_REGEX.matcher(workerRespone);
        workerReceivedMatch.find();
        // The total page count is read from the first response only
        if (pageCount == 1) {
            _totalPages = Integer.parseInt(totalPageMatch.group(1));
            LOGGER.debug(() -> "processWorkdayResponse Total Pages ---->" + this._totalPages);
        }
        // Uses the count before the increment below.
        if (pageCount >= _totalPages) {
            stopIteration = true;
        }
        this.pageCount+=1;
        int workerReceived=Integer.parseInt(workerReceivedMatch.group(1));
        // Logged after the increment, so the page number shown is one higher than the page just
        // processed.
        LOGGER.info(() -> "Workers received : " + workerReceived + " in page : " + this.pageCount);
        workerRoleList=WorkdayAccountsHelper.getOrganizationRoles(workerRespone, orgRoleXpath);
        workerRoleWithOrgList=WorkdayAccountsHelper.getOrganizationRolesWithOrgs(workerRespone);
        workerIDs = WorkdayAccountsHelper.getWorkerIDs(workerRespone,xsltRequest);  
        return workerIDs;
    }
}
