package eldevan.connector.aws;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.InvalidInputException;
import com.amazonaws.services.organizations.model.ListAccountsResult;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentResult;
import com.amazonaws.services.organizations.model.ListPoliciesResult;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.Parent;
import com.amazonaws.services.organizations.model.Policy;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.Root;
import connector.common.Util;
import connector.services.aws.AWSAccountService;
import connector.services.aws.AWSOrganizationUnitService;
import connector.services.aws.IAMUtil;
import connector.services.aws.SCPService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import eldevan.ObjectNotFoundException;
import eldevan.connector.aws.service.AWSExceptionHandlerService;

import org.apache.commons.logging.Log;

public class AWSConnectorHelper {

    private static Log log;
    String awsAccountServiceClassName;
    String scpServiceClassName;
    String awsOrganizationUnitServiceClassName;
    String marker;
    private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;
    AWSAccountService awsAccountService;
    SCPService scpService;
    AWSOrganizationUnitService awsOrganizationUnitService;
    Queue<String> orgARNsQueue;
    String rootARN;
    AWSOrganizations orgClient;
    List<String> attr;

    /**
     * Get one page of AWS accounts along with details
     *
     * @param pageSize Max number of records expected
     * @param marker   The Marker
     * @return AWS accounts keyed by ARN
     */
    public Map<String, Map<String, Object>> getAllAWSAccounts(int pageSize, String marker) {
        // The operation type is recorded before any call that can fail, so the failure is handled
        // as part of aggregation.
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        Map<String, Map<String, Object>> records = null;
        try {
            // Services are created from their configured class name on first use and then reused
            // for later calls.
            if (awsAccountService == null) {
                awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
            }

            ListAccountsResult result = awsAccountService.getAWSAccountListResult(orgClient, null, marker, pageSize);
            this.marker = result.getNextToken();
            List<Account> accountList = awsAccountService.getAWSAccountList(result);
            records = getAWSAccountDetailMap(accountList);
        } catch (Exception e) {
            thowAnExceptionForAggregation(e);
        }
        return records;
    }

    public List<String> getAllAWSAccountId()
            throws Exception {

        if(awsAccountService == null){
            awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
        }

        List<String> accountIdList = new ArrayList<String>();
        List<Account> accounts = awsAccountService.getAWSAccountList(orgClient);
        // A null account list gives an empty id list, not an error.
        if(accounts!=null){
            for (Account acct: accounts){
                accountIdList.add(acct.getId());
            }
        }
        return accountIdList;
    }


    /**
     * Get account details from each account object
     * 
     * @param accounts
     *            List of AWS Accounts
     * @return Map<String, Object> map of AWS Account details
     * @throws Exception
     */
    public Map<String, Map<String, Object>> getAWSAccountDetailMap(List<Account> accounts)
            throws Exception {

        Map<String, Map<String, Object>> accountObjectMap = null;
        Map<String, Object> accountObject = null;
        // A null list is an error. An empty list yields an empty map.
        if (null != accounts) {
            accountObjectMap = new HashMap<String, Map<String, Object>>();
            for (Account account : accounts) {
                accountObject = getAccountDetail(account);
                String accountArn = account.getArn();
                // Accounts with an empty ARN or no details are skipped. A repeated ARN overwrites
                // the earlier entry.
                if (Util.isNotNullOrEmpty(accountArn) && !Util.isEmpty(accountObject)) {
                    accountObjectMap.put(accountArn, accountObject);
                }
            }
        } else {
            throw new Exception("No AWS account present.");
        }
        return accountObjectMap;
    }

    public Map<String, Object> getAccountDetail(Account account)
            throws Exception {

        Map<String, Object> accountObject = null;
        if (null != account) {
            accountObject = new HashMap<String, Object>();
            String accountArn = account.getArn();
            String accountID = account.getId();
            fillValuesInMap(accountObject, "ARN", accountArn);
            fillValuesInMap(accountObject, "AWSAccountId", accountID);
            fillValuesInMap(accountObject, "AWSAccountName", account.getName());
            fillValuesInMap(accountObject, "Email", account.getEmail());
            fillValuesInMap(accountObject, "JoinedMethod", account.getJoinedMethod());
            fillValuesInMap(accountObject, "JoinedTimestamp", account.getJoinedTimestamp());
            fillValuesInMap(accountObject, "Status", account.getStatus());
            // Resolving the parent makes one or two extra Organizations calls per account. It is
            // done only when the OrganizationUnit attribute is requested.
            if(attr !=null && attr.contains("OrganizationUnit")) {
                String parentId = null;
                String ouARN = null;
                try {
                	parentId = getParent(accountID).getId();
                	initializeOrgUnitService();
                	OrganizationalUnit orgUnit = awsOrganizationUnitService.getOrganizationalUnit(orgClient,parentId);
                	ouARN = orgUnit.getArn();
                } catch (InvalidInputException e) {
                	//Given parentId might point to ORGUnit / Root
                	Root root = awsOrganizationUnitService.getRoot(orgClient);
                	if(root.getId().equals(parentId)) {
                		ouARN = root.getArn();
                	}
				}
            fillValuesInMap(accountObject, "OrganizationUnit", ouARN);
        }
    
        }
        return accountObject;
    }


    /**
     * Get Aws Account by its ARN
     * 
     * @param awsAccountARN
     *            ARN of the aws account
     * @return Map with details of the aws Account
     */
    public Map<String, Object> getAWSAccount(String awsAccountARN) throws Exception {

        if(awsAccountService == null){
            awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
        }

        // The lookup takes the native id taken from the ARN, not the ARN itself.
        String awsAccountID = IAMUtil.getNativeIdentity(awsAccountARN);

        Account awsAccount = awsAccountService.getAWSAccount(orgClient, awsAccountID);

        Map<String, Object> accountobject = null;
        if (null != awsAccount) {
            accountobject = getAccountDetail(awsAccount);
        } else {
            throw new ObjectNotFoundException("AWSAccount object not found.");
        }
        return accountobject;

    }

	public Parent getParent(String accountID)
			throws Exception {

        if(awsAccountService == null){
            awsAccountService = (AWSAccountService) getServiceClass(awsAccountServiceClassName);
        }

        Parent parent = awsAccountService.getParent(orgClient,accountID);
        return parent;
    }

    /**
     * Get AWS all service control policies
     *
     * @param pageSize Max number of records expected
     * @param marker   The Marker
     * @return AWS All Service Control Policies
     */
    public Map<String, Map<String, Object>> getAllSCPs(int pageSize, String marker) {
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        Map<String, Map<String, Object>> records=null;
        ListPoliciesResult result;
        try{

            if(scpService == null){
                scpService = (SCPService) getServiceClass(scpServiceClassName);
            }

            result = scpService.getSCPListResult(orgClient,null,marker,pageSize);
            // This stores the next token for the following page. The marker parameter names the
            // page just fetched.
            this.marker = result.getNextToken();
            List<PolicySummary> policyList =  scpService.getSCPList(result);
            records = getSCPDetailMap(policyList);
        } catch (Exception e){
            thowAnExceptionForAggregation(e);
        }
        return records;

    }

    /**
     * Get Service Control Policy list along with details
     *
     * @param policies
     */
    public Map<String, Map<String, Object>> getSCPDetailMap(List<PolicySummary> policies) throws Exception {
        Map<String, Map<String, Object>> scpMap = null;
        Map<String, Object> scpInfoMap =null;
        // A null policy list is an error. An empty list yields an empty map. Entries with an empty
        // ARN or no details are skipped.
        if (null != policies) {
            scpMap = new HashMap<String, Map<String, Object>>();
            for (PolicySummary policy : policies) {
                scpInfoMap=getSCPDetail(policy);
                String arn = policy.getArn();
                if (Util.isNotNullOrEmpty(arn) && !Util.isEmpty(scpInfoMap)) {
                    scpMap.put(arn, scpInfoMap);
                }
            }
        } else {
            throw new Exception("No Service Control Policy present.");
        }
        return scpMap;
    }

    /**
     * Get Service Control Policy detail
     *
     * @param scpARN
     */
    public Map<String, Object> getSCP(String scpARN)
            throws Exception {

        if(scpService == null){
            scpService = (SCPService) getServiceClass(scpServiceClassName);
        }

        String policyID = IAMUtil.getNativeIdentity(scpARN);

        Policy scp = scpService.getPolicy(orgClient, policyID);

        Map<String, Object> scpMap = null;
        if (null != scp) {
            scpMap = populateSCPDetail(scp);
        } else {
            // A missing policy is reported as ObjectNotFoundException rather than as an empty
            // result.
            throw new ObjectNotFoundException("Service Control Policy object not found.");
        }
        return scpMap;
    }

    /**
     * Build the Service Control Policy details from a full policy
     *
     * @param policy
     * @return map of Service Control Policy details
     * @throws Exception
     */
    public Map<String, Object> populateSCPDetail(Policy policy) throws Exception {
        Map<String, Object> scpMap = null;
        // Without a policy summary nothing is filled, and null is returned.
        if (null != policy && null != policy.getPolicySummary()) {
            scpMap = new HashMap<String, Object>();
            PolicySummary policySummary=policy.getPolicySummary();
            fillValuesInMap(scpMap, "ARN", policySummary.getArn());
            fillValuesInMap(scpMap, "SCPId", policySummary.getId());
            fillValuesInMap(scpMap, "SCPName", policySummary.getName());
            // This path stores AWSManaged as a String, or null when the flag is absent.
            // getSCPDetail stores the Boolean as returned.
            Boolean value = policySummary.getAwsManaged();
            String booleanString = value != null ? value.toString() : null;
            fillValuesInMap(scpMap, "AWSManaged",  booleanString );
            fillValuesInMap(scpMap, "Description", policySummary.getDescription());

            if(attr !=null && attr.contains("PolicyJSON")){
                createPermissionsForSCP(scpMap,policySummary.getArn(),policy.getContent());
            }
        }
        return scpMap;
    }

    /**
     * Get Service Control Policy detail
     *
     * @param scp
     */
    public Map<String, Object> getSCPDetail(PolicySummary scp)
            throws Exception {

        Map<String, Object> scpMap = null;
        if (null != scp) {
            scpMap = new HashMap<String, Object>();
            String policyID=scp.getId();
            String arn= scp.getArn();
            fillValuesInMap(scpMap, "ARN", arn);
            fillValuesInMap(scpMap, "SCPId", policyID);
            fillValuesInMap(scpMap, "SCPName", scp.getName());
            fillValuesInMap(scpMap, "AWSManaged",  scp.getAwsManaged() );
            fillValuesInMap(scpMap, "Description", scp.getDescription());

            // This makes one extra getPolicy call per policy on the page, because the summary
            // carries no policy content.
            if(attr !=null && attr.contains("PolicyJSON")){
                String policyJSON = getSCPJSON(policyID);
                createPermissionsForSCP(scpMap,arn,policyJSON);
            }
        }
        return scpMap;
    }

    /**
     * Add the decoded policy JSON and its parsed permissions to the map;
     * failures are logged and not rethrown.
     *
     * @param scpMap
     */
    private void createPermissionsForSCP(Map<String, Object> scpMap,String arn, String scpJSON){

        if(Util.isNotNullOrEmpty(scpJSON)) {
            try {

                // Policy content is URL-decoded before it is stored and parsed, so PolicyJSON and
                // the parser see the same text.
                scpJSON = URLDecoder.decode(scpJSON, "UTF-8");
                fillValuesInMap(scpMap, "PolicyJSON", scpJSON);
                AWSPolicyPermissionParser scpPermParser = new AWSPolicyPermissionParser(scpJSON);
                fillValuesInMap(scpMap, "*permissions*", scpPermParser.getAll());
            }catch (Exception e){
                log.error("Got exception while creating direct permission for SCP::"+arn, e);
            }
        }
    }

    public String getSCPJSON(String policyId) throws Exception {

        if(scpService == null){
            scpService = (SCPService) getServiceClass(scpServiceClassName);
        }
        String policyJson = scpService.getPolicy(orgClient,policyId).getContent();
        return policyJson;
    }


    /**
     * Aggregate all Organization Units
     *
     * @param pageSize
     * @param marker
     * @return Organization Units keyed by ARN
     */
    public Map<String, Map<String, Object>> getAllOrganizationUnits(int pageSize, String marker) {
        Map<String, Map<String, Object>> records = new HashMap<String, Map<String, Object>>();
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        try {
            initializeOrgUnitService();

            // The first call, while rootARN is still empty, returns only the root and queues its
            // ARN. Later calls walk the tree breadth-first: the head of orgARNsQueue is the parent
            // being paged, and each child OU found is appended so its own children are listed in a
            // later call.
            if (!Util.isEmpty(rootARN)) {
                String parentARN = orgARNsQueue.peek();
                String parentId = IAMUtil.getNativeIdentity(parentARN);
                ListOrganizationalUnitsForParentResult result = awsOrganizationUnitService.getOrganizationalUnitsForParent(
                        orgClient, null, marker, pageSize, parentId);
                List<OrganizationalUnit> orgUnits = awsOrganizationUnitService.getOrganizationUnitList(result);
                for (OrganizationalUnit organizationUnit : orgUnits) {
                    records.put(organizationUnit.getArn(), populateOUDetails(organizationUnit, parentARN));
                    orgARNsQueue.add(organizationUnit.getArn());
                }
                // This is the token for the page after this one. It is kept apart from the marker
                // parameter, which names the page just fetched.
                this.marker = result.getNextToken();
                if (Util.isNullOrEmpty(this.marker)) {
                    // The parent is dropped only once its last page is read. While a next token
                    // remains, the next call is given that marker and pages the same head again.
                    orgARNsQueue.poll();
                }
            } else {
                populateRootDetails(records);
                orgARNsQueue.add(rootARN);
            }

        } catch (Exception e) {
            thowAnExceptionForAggregation(e);
        }
        return records;
    }

    /**
     * Also called from getAccountDetail, so the OU service is created only when it is first
     * needed.
     */
    private void initializeOrgUnitService()
            throws Exception {

        if (awsOrganizationUnitService == null) {
            awsOrganizationUnitService = (AWSOrganizationUnitService) getServiceClass(awsOrganizationUnitServiceClassName);
        }
    }
}
