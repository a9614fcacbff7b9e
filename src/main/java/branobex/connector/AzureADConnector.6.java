package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

    private Map _jsonObject;
    private boolean _partitionedAggregation;
    private boolean _isFirstPartition;
    private static String DEFAULT_MS_VERSION;
    private Iterator<branobex.object.ResourceObject> _iteratorObject;
    private String _filter;
    boolean _first;

    boolean _deltaAggregation;
    private String _objectType;
    private ConfigurationDetails configDetails;
    private AccessTokenManager tokenManager;
    private Set<String> DELTA_SUPPORTED_OBJECTS;
    private Map<String, Map<String, Object>> riskyUsersMap;
	private static ConnectorLogger logger;

    /**
     * List all the ResourceObjects for object type account and group
     *
     * @param objectType The type of account or object requested
     * @return CloseableIterator
     * @throws ConnectorException if we cannot get all ResourceObject
     */

    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(final String objectType, final Filter filter,
                                                            final Map<String, Object> options) throws ConnectorException {

        logger.debug(() -> "Inside iterateObjects");
        setOperation("iterate");
        final Schema schema = this.getSchema(objectType);
        this.populateAttributeList(schema);
        this._objectType = objectType;
		_deltaAggregation = Util.getBoolean(options, "deltaAggregation");
        this.initialize();

        // Only a full, non-partitioned aggregation may write the refreshed token back to the
        // application.
        if (!_deltaAggregation && !_partitionedAggregation)
            this.tokenManager.setUpdateRefreshTokenInApp(true);

        if (_deltaAggregation) {
            logger.info(() -> "Initiating Delta Aggregation");
            if (!DELTA_SUPPORTED_OBJECTS.contains(objectType)) {
                logger.warn(() -> "Delta Aggregation is not applicable for  '" + objectType + "' object type ");
				// Object types without delta support end the delta run with no objects rather than
				// falling back to a full read.
				return new EmtpyCloseableIterator();
			}

            final String deltaCookie = this.getDeltaLinkAttribute(objectType);

            final String deltaLink = getStringAttribute(deltaCookie);

            // With no stored delta link, the flag is cleared so the rest of this method runs a
            // full aggregation, including the risky-user load.
            if (deltaLink != null) {
                return new DeltaSyncIterator(schema);
            } else {
                this._deltaAggregation = false;
                logger.info(() -> "No delta cookie found.Initiating full " + objectType + " aggregation");
            }
        }

        // Use the partition string, if any, as the account filter.
        if (objectType.equals("account")) {
            logger.debug(() -> "Populate filter variable for object type account ");
            if (!Util.isEmpty(options) && options.get("partitionString") != null) {
                this._filter = (String) options.get("partitionString");
                logger.debug(() -> "Filter = " + this._filter);
            }
        }

        // Get generic filter
        String genericFilter = this.getFilterStrings();

        // Without partitions, a non-empty generic filter replaces any earlier value. With
        // partitions, it is appended to the partition string with " and ".
        if (!_partitionedAggregation) {

            if (objectType.equals("group")) {
                genericFilter = prepareGroupFilter(genericFilter);
            }

            // set filter string
            if (Util.isNotNullOrEmpty(genericFilter)) {
                this._filter = genericFilter;
            }

        } else {
            if (this._filter != null) {
                if (genericFilter != null)
                    this._filter += " and " + genericFilter;
            } else {
                this._filter = genericFilter;
            }
        }

        // Get filter string, if any.
        if (null != filter && Util.isNotNullOrEmpty(filter.toString())) {
            // A caller's filter overrides every filter built above. Double quotes become single
            // quotes and "==" becomes "eq", so name=="x" turns into name eq 'x'.
            this._filter = filter.toString().replace("\"", "'").replace("==", "eq");

        }

        if (objectType.equals("account")) {
            if (filter == null) {
                // get license details
                try {
                    // License details are loaded once per partitioned run, on the first partition,
                    // or on every non-partitioned run. A failure is only logged.
                    if ((_partitionedAggregation && _isFirstPartition) || !_partitionedAggregation) {
                        populateLicenseDetail();
                        if (_isFirstPartition) {
                            this._isFirstPartition = false;
                        }
                    }
                } catch (final Exception e) {
                    logger.error(() -> "Exception occurred while getting license details. ", e);
                }
            }
        }

        // Unlike license details, a failure here aborts the whole iteration.
        if (!_deltaAggregation && objectType.equals("account")
                && isRiskyUserAttributesAddedInAccountSchema()) {
            try {
                populateRiskyUsersDetails(null, null);
            } catch (final Exception e) {
                final String message = getExceptionMessage(e);
                logger.error(() -> "Exception occurred in Iterate Objects - " + "populateRiskyUsersDetails - " + message,
                        e);
                throw new ConnectorException("Exception occurred in Iterate Objects - " +
                        "populateRiskyUsersDetails.  Error message - " + message);
            }
        }
        try {
            this._first = true;

            // The map's values are copied into a list, so the iterator does not walk the map
            // itself.
            this._iteratorObject = new ArrayList<>(getObjectsMap().values()).iterator();
        } catch (final Exception e) {
            final String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred in Iterate Objects" + message, e);
            throw new ConnectorException("Exception occurred in Iterate Objects.  Error message - " + message);
        }
        logger.debug(() -> "Exiting iterate(Filter)");
        return new AzureADIterator(schema);
    }

    /**
     * Method to get the risky users details
     *
     * @param riskyUsersURL - risky users url
     * @param userId        - azure user ids
     * @throws Exception
     */
    private void populateRiskyUsersDetails(final String riskyUsersURL, final String userId) throws Exception {

        if (Util.isNotNullOrEmpty(riskyUsersURL)) {
            this.processReadRequest(riskyUsersURL);
        } else {
            final StringBuilder riskyUserBase = new StringBuilder(configDetails.getResourceBase("msGraph"));
            riskyUserBase.append(AzureADConnector.DEFAULT_MS_VERSION);
            if(Util.isNotNullOrEmpty(userId)) {
                // Single quotes are doubled to keep the id inside the OData string literal
                riskyUserBase.append("identityProtection/riskyUsers").append("?$filter=id eq '")
                        .append(userId.replace("'", "''")).append("'");
            }else {
                // Without a user id, every risky user that is not deleted is requested.
                riskyUserBase.append("identityProtection/riskyUsers").append("?$filter=isDeleted eq false");
            }
            this.processReadRequest(riskyUserBase.toString());

        }

        // The page is copied and the shared map is cleared before the recursive call for the next
        // page, so pages do not mix.
        final Map objectMap = new HashMap(this._jsonObject);
        this._jsonObject.clear();
        if (!Util.isEmpty(objectMap)) {
            List objectList = null;
            objectList = (List) objectMap.get("value");
            if (!Util.isEmpty(objectList)) {
                for (final Object obj : objectList) {
                    final Map riskyUserObj = (Map) obj;
                    updateRiskyUsersMap(riskyUserObj);
                }
            }

            final String nextPage = (String) objectMap.get("@odata.nextLink");

            // Pages are followed recursively until a response has no @odata.nextLink, so the call
            // depth grows with the page count.
            if (Util.isNotNullOrEmpty(nextPage)) {
                this.populateRiskyUsersDetails(nextPage, null);
            }
        }
    }

    private void updateRiskyUsersMap(final Map<String, Object> riskyUserObj) {
        // The map is also replaced when it exists but is empty.
        if (Util.isEmpty(this.riskyUsersMap)) {
            this.riskyUsersMap = new HashMap<>();
        }
        final Map detailsMap = new HashMap();
        final String userPrincipalName = (String) riskyUserObj.get("userPrincipalName");
        // Entries without a userPrincipalName are skipped. A later entry with the same name
        // replaces the earlier one. The identity fields are removed so only risk attributes stay
        // under the name key.
        if (!Util.isNullOrEmpty(userPrincipalName)) {
            detailsMap.putAll(riskyUserObj);
            detailsMap.remove("id");
            detailsMap.remove("userDisplayName");
            detailsMap.remove("userPrincipalName");
            this.riskyUsersMap.put(userPrincipalName, detailsMap);
            logger.debug(() -> "Risk data added for user : " + userPrincipalName);
        }
    }

    /**
     * The attribute name depends on whether the Microsoft Graph API is used. Types other than
     * account and group give null.
     */
    public String getDeltaLinkAttribute(final String objectType) {
        String deltaLink = null;
        switch (objectType) {
            case "account":
                deltaLink = (configDetails.getUseMSGraphAPI()) ? "accountDeltaToken"
                        : "accountDeltaLink";
                break;

            case "group":
                deltaLink = (configDetails.getUseMSGraphAPI()) ? "groupDeltaToken"
                        : "groupDeltaLink";
                break;

            default:
                break;
        }

        return deltaLink;
    }
}
