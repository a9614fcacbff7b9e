package eldevan.connector.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;

import connector.common.Util;
import connector.services.aws.IAMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import eldevan.tools.Message;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSConnectorSDK extends AbstractConnector {

    AWSExceptionHandlerService _exceptionService;
    private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType;

    public boolean m_bDebugLogEnabled;
    /**
     * Private variables to store AWS access and secret keys
     */
    private String _awsAccessKey;
    private String _awsSecretKey;
    private AWSConnectorHelper _helper;
    private AmazonIdentityManagement _iamClient;

    // Multi-account state
    private java.util.List<String> _awsAccountIds; // Holds the list of
                                                    // AWS Ids being managed
                                                    // by the application.
    private Map<String, String> _failedAWSAccountsSummary; // Summary of
                                                            // the failed
                                                            // AWS accounts
                                                            // during the
                                                            // Aggregation
    private MultiMap _failedAWSAccountsSummaryForTestConn; // Summary of
                                                            // the failed
                                                            // AWS accounts
                                                            // during the
                                                            // Test
                                                            // Connection
    private String _currentAWSAccountId;
    private Map<String, java.util.List<String>> _aggregationSummary;
    java.util.List<String> _iamObjectTypes;
    public int _pageSize;
    private boolean _isNativeIdentityARN;
    private String _assumeRoleName;
    private boolean _manageAllAccountsIAMData;
    private String _includeAWSAccountIdList;
    private String _excludeAWSAccountIdList;

    public boolean _doneWithUserInlinePolicyAggregation;
    public boolean _doneWithRoleInlinePolicyAggregation;
    public boolean _doneWithGroupInlinePolicyAggregation;

    private static Log log = LogFactory.getLog(AWSConnectorSDK.class);

    /**
     * Validates whether AWS access and secret keys are provided
     *
     * @throws InvalidConfigurationException
     */
    private void initializeAndValidateAccessAndSecretKeys() throws InvalidConfigurationException {
        // Both keys must be present in the configuration. A missing key raises
        // InvalidConfigurationException.
        _awsAccessKey = this.getRequiredString("kid");
        _awsSecretKey = this.getRequiredString("secret");
    }

    @Override
    public java.util.List<Feature> getSupportedFeatures(final String objectType) {
        // All features are supported
        java.util.List<Feature> supportedFeatures = null;
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
        supportedFeatures = java.util.Arrays.asList(Connector.Feature.values());

        return supportedFeatures;
    }

    @Override
    public java.util.List<String> getSupportedObjectTypes() {
        // The group and account types are appended to the list returned by the base class.
        java.util.List<String> objectTypes = super.getSupportedObjectTypes();
        objectTypes.add("group");
        objectTypes.add("account");

        return objectTypes;
    }

    @SuppressWarnings("unchecked")
    public Iterator<Map<String, Object>> IterateNextPage(final Filter filter, final int pageSize, final String marker) {

        // If the helper returns an empty page, this empty iterator is returned unchanged.
        Map nextObject = new HashMap();
        Iterator nextPageIterator = new ArrayList(nextObject.values()).iterator();

        switch (objectType) {
            case "account": {
                _isNativeIdentityARN = isNativeIdentityARN("group");
                // For IAM users, the helper is told whether native identities are ARNs.
                nextObject = _helper.getAllIamUsers(pageSize, marker, _isNativeIdentityARN);
                break;
            }
            case "group": {
                nextObject = _helper.getAllGroups(pageSize, marker);
                break;
            }
            case "Role": {
                nextObject = _helper.getAllRoles(pageSize, marker);
                break;
            }
            case "InlinePolicy": {
                nextObject = _helper.getAllInlinePolicy(pageSize, marker);
                break;
            }
            case "AWSManagedPolicy": {
                nextObject = _helper.getAllPolicies(pageSize, marker, objectType);
                break;
            }
            case "CustomerManagedPolicy": {
                nextObject = _helper.getAllPolicies(pageSize, marker, objectType);
                break;
            }
            // Organizational Objecttypes
            case "AWSAccount": {
                nextObject = _helper.getAllAWSAccounts(pageSize, marker);
                break;
            }
            case "OrganizationUnit": {
                nextObject = _helper.getAllOrganizationUnits(pageSize, marker);
                break;
            }
            case "SCP": {
                nextObject = _helper.getAllSCPs(pageSize, marker);
                break;
            }
            default:
                throw new ConnectorException("Unhandled object type- " + objectType);
        }

        // Page keys are recorded under the account being processed, and only for IAM object types.
        if (_iamObjectTypes.contains(objectType)) {
            populateAggregationSummary(nextObject);
        }

        if (!Util.isEmpty(nextObject)) {
            nextPageIterator = new ArrayList(nextObject.values()).iterator();
        }

        // Log only while further pages remain
        if (Util.isNotNullOrEmpty(_helper.getMarker()) && m_bDebugLogEnabled) {
            log.debug("Finished aggregating data for a chunk. Going for next chunk.");
        }

        return nextPageIterator;

    }

    /**
     * Method to populate Aggregation summary in case of Multi Account Configuration
     *
     */
    @SuppressWarnings("unchecked")
    private void populateAggregationSummary(final Map<String, Map<String, Object>> pageObjects) {
        java.util.List entities = null;
        try {
            // Nothing is recorded when no current account is set, which is the case with
            // single-account aggregation.
            if (Util.isNotNullOrEmpty(_currentAWSAccountId)) {
                if (_aggregationSummary.containsKey(_currentAWSAccountId) && !Util.isEmpty(pageObjects)) {
                    entities = _aggregationSummary.get(_currentAWSAccountId);
                    if (!Util.isEmpty(entities)) {
                        entities.addAll(new ArrayList(pageObjects.keySet()));
                        _aggregationSummary.put(_currentAWSAccountId, entities);
                    }
                } else {
                    entities = new ArrayList();
                    if (!Util.isEmpty(pageObjects)) {
                        entities.addAll(pageObjects.keySet());
                    } else {
                        entities.addAll(new ArrayList());
                    }
                    _aggregationSummary.put(_currentAWSAccountId, entities);
                }
            }
        } catch (final Exception e) {
            log.error("Exception in populating aggregation summary: ", e);
        }
    }

    /**
     * Get IAM objects across the configured AWS accounts, moving on to the next
     * account until a non-empty page is found.
     *
     * @return iterator over the next page of objects
     */
    private Iterator<Map<String, Object>> getAWSAccountsIAMData(final String marker) {
        Iterator nextPageIterator = new ArrayList(new HashMap().values()).iterator();
        do {
            try {
                // The inline policy passes for users, roles and groups are tracked by flags. These
                // flags are reset for each account so the helper starts those passes again instead
                // of carrying over the previous account's progress.
                if (objectType.equals("InlinePolicy")) {
                    _doneWithUserInlinePolicyAggregation = false;
                    _doneWithRoleInlinePolicyAggregation = false;
                    _doneWithGroupInlinePolicyAggregation = false;
                    _helper.setInlinePolicyBooleanAttributesToFalse();
                    _helper.resetExceptionMap();
                }
                buildIAMClientForAWSAccount();
                nextPageIterator = IterateNextPage(null, _pageSize, marker);
            } catch (final InvalidConfigurationException e) {
                throw e;
            } catch (final Exception e) {
                if (!Util.isEmpty(_awsAccountIds)) {
                    log.error("Aggregation failed for account " + _currentAWSAccountId
                            + " so, proceeding with next account " + " Exception: ", e);
                }
                // Only one failure reason is kept per account. A helper exception map recorded
                // just below replaces this entry.
                _failedAWSAccountsSummary.put(_currentAWSAccountId, "Failure reason: " + e);
            }
            if (!Util.isEmpty(_helper.getExceptionMap())) {
                _failedAWSAccountsSummary.put(_currentAWSAccountId, "Failure reason: " + _helper.getExceptionMap());
            }
        } while (!Util.isEmpty(_awsAccountIds) && !nextPageIterator.hasNext());
        return nextPageIterator;
    }

    public Iterator<Map<String, Object>> iterate(final Filter filter) {
        if (log.isInfoEnabled()) {
            final Schema schema = config.getSchema(objectType);
            if (schema != null) {
                log.info("Native Identity for " + objectType + " schema is : " + schema.getIdentityAttribute());
            }
        }
        _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
        initialSetUp();

        // The multi-account path applies only to IAM object types, and they require an assume-role
        // name. If no account ids are prepared, this falls through to a single-client iteration
        // below.
        if (!isRequestForSingleAccount() || _assumeRoleName != null) {
            if (_iamObjectTypes.contains(objectType)) {
                // IAM object types are aggregated per configured AWS account
                // through the assumed role.
                if (_assumeRoleName == null) {
                    throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
                }
                doAWSAccountsBasedAggregation();
                if (!Util.isEmpty(_awsAccountIds)) {
                    return new PageIterator(getAWSAccountsIAMData(null));
                }
            }
        }

        return new PageIterator(IterateNextPage(filter, _pageSize, null));
    }

    /**
     * Prepares the AWS account ids used by multi-account aggregation.
     *
     * @throws ConnectorException
     */
    private void doAWSAccountsBasedAggregation() throws ConnectorException {
        try {
            // AWSManagedPolicy is read from one account only. That is the connector's own account
            // when all accounts are managed or organization types are present, and otherwise the
            // first id in the include list. The exclude list is not consulted here.
            if (objectType.equals("AWSManagedPolicy")) {
                if (_manageAllAccountsIAMData || isOrgObjTypesPresent()) {
                    final String accountId = getAWSAccountId();
                    _awsAccountIds.add(accountId);
                } else if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
                    java.util.List<String> obj = Util.csvToList(_includeAWSAccountIdList);
                    _awsAccountIds.add(obj.get(0));
                } else {
                    throw new InvalidConfigurationException("test_conf_aws_invalid_config_combination", null, null);
                }
            } else {
                prepareAWSAccountIdList();
            }
        } catch (final SdkClientException e) {
            log.error("Aggregation failed with exception: ", e);
            final String errMsg = e.getMessage();
            // Access-denied errors go to the exception service. Every other SDK client error is
            // raised as a connection failure.
            if (errMsg.contains("AccessDeniedException") || errMsg.contains("AccessDenied")) {
                _exceptionService.handleException(e, null, _currOpType);
            } else {
                throw new ConnectionFailedException(e.getMessage(), null, null);
            }
        } catch (final Exception e) {
            log.error("Aggregation failed with exception: ", e);
            throw new ConnectorException("Aggregation failed with exception: ", e);
        }
    }

    /*
     * Build the IAM Service client for the given AWS Account and setup the
     * necessary state.
     */
    private void buildIAMClientForAWSAccount() throws Exception {
        // Each call takes the next account off the front of the queue, so the queue shrinks by one
        // per call. Callers must make sure _awsAccountIds is not empty, because remove(0) on an
        // empty list throws IndexOutOfBoundsException.
        _currentAWSAccountId = _awsAccountIds.remove(0);
        log.info("Processing AWS account Id:- " + _currentAWSAccountId);

        final String assumeRoleARN = IAMUtil.prepareAssumeRoleARN(_currentAWSAccountId, _assumeRoleName);
        try {
            _iamClient = getAWSIAMClient(assumeRoleARN);
            _helper.setIamClient(_iamClient);
        } catch (final AmazonServiceException e) {
            // During test connection, a failure does not stop processing. The message is cut at
            // its first ';' and a ')' is appended, and the result is used as the MultiMap key.
            // Accounts that fail for the same reason are therefore grouped under one key.
            if (_currOpType.equals(AWSExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION)) {
                final String[] accountIdParts = e.getMessage().split(";");
                if (accountIdParts != null && accountIdParts.length >= 1) {
                    final String exceptionMessage = accountIdParts[0] + ")";
                    _failedAWSAccountsSummaryForTestConn.put(exceptionMessage, _currentAWSAccountId);
                }
            } else if ("InvalidClientTokenId".equals(e.getErrorCode())
                    || "SignatureDoesNotMatch".equals(e.getErrorCode())) {
                log.error("Invalid Application configuration  ", e);
                final String errorMessage = new Message("test_conf_aws_invalid_configuration", new Object[0])
                        .getLocalizedMessage();
                throw new InvalidConfigurationException(errorMessage, e);
            } else {
                throw new ConnectorException(e);
            }
        }
    }

    /*
     * If test connection failed for any AWS account, throw an
     * InvalidConfigurationException.
     */
    @SuppressWarnings("unchecked")
    private void checkforTestConnectionException() {
        String exceptionMsg;
        java.util.List<String> accountIdsList;
        if (!Util.isEmpty(_failedAWSAccountsSummaryForTestConn)) {
            final java.util.Set<String> failureKeys = _failedAWSAccountsSummaryForTestConn.keySet();
            final Iterator<String> failureKeyIterator = failureKeys.iterator();
            // Only the first failure reason is reported. The value for that key is the list of
            // account ids that failed with it.
            if (failureKeyIterator.hasNext()) {
                exceptionMsg = (String) failureKeyIterator.next();
                accountIdsList = (java.util.List<String>) _failedAWSAccountsSummaryForTestConn.get(exceptionMsg);
                log.error("Test connection failed for accounts " + accountIdsList + " Failure Reason="
                        + exceptionMsg);
                throw new InvalidConfigurationException(
                        "Test connection failed for accounts " + accountIdsList + " Failure Reason=" + exceptionMsg,
                        "test_conf_aws_account_test_conn_failed_suggesion", null);
            }
        }
    }

    private void prepareAWSAccountIdList() throws Exception {
        // A set removes duplicate account ids, so the processing order is not the order given in
        // the configuration. The include list takes precedence, and the exclude list only filters
        // the all-accounts list. If neither applies, no ids are added.
        final java.util.Set<String> awsAccountIdsSet = new java.util.HashSet<String>();
        if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
            awsAccountIdsSet.addAll(Util.csvToList(_includeAWSAccountIdList));
        } else if (_manageAllAccountsIAMData) {
            awsAccountIdsSet.addAll(_helper.getAllAWSAccountId());
            if (Util.isNotNullOrEmpty(_excludeAWSAccountIdList)) {
                awsAccountIdsSet.removeAll(Util.csvToList(_excludeAWSAccountIdList));
            }
        }

        if (!Util.isEmpty(awsAccountIdsSet)) {
            _awsAccountIds.addAll(awsAccountIdsSet);
        }
        log.debug("List of AWS Account Ids: " + _awsAccountIds);
    }
    
}
