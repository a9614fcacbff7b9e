/*
 * Streams delta changes of Oracle Fusion HCM person records as account maps by paging through up
 * to four delta endpoints in a fixed order: non effective, effective, non effective future, then
 * effective future. The constructor decides which endpoints exist, based on the last aggregation
 * date and on whether an effective date offset is configured. hasNext loads the next page from the
 * current phase and, once nothing is left, stamps and saves a new last aggregation date. Each page
 * also stores sub resource attributes by person number, and next merges them into the flattened
 * account map. hasNext must run before each next, since only hasNext loads pages.
 */
package eldevan.connector.oraclefusionhcm;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.ConnectorConfig;
import eldevan.ObjectNotFoundException;

public class OracleFusionHCMDeltaIterator implements Iterator<Map<String, Object>> {

    /**
     * Class tag passed to every LoggingUtil call, so log lines name this iterator.
     */
    private static final Class<OracleFusionHCMDeltaIterator> CLASS = OracleFusionHCMDeltaIterator.class;

    /*
     * Iterator over the currently fetched records
     */
    private Iterator<Resource> iterator = null;

    /*
    * attributes provided by endpoint
    */
    private Map<String, Object> attributes = null;

    /*
        per day delta endpoint configuration
    */
    private EndpointConfig nonEffectiveDeltaAggEndpoint = null;
    /**
     * Left null when the effective delta for the day of the last aggregation is already done;
     * hasNext then treats the effective phase as finished.
     */
    private EndpointConfig effectiveDeltaAggEndpoint = null;
    /*
        per day delta endpoint configuration for future dated changes
    */
    private EndpointConfig nonEffectiveFutureDeltaAggEndpoint = null;
    /**
     * Set only when an effectiveDateOffset is given and the effective delta for that day is not
     * yet done.
     */
    private EndpointConfig effectiveFutureDeltaAggEndpoint = null;
    /*
        config holding connector attributes
    */
    private ConnectorConfig config = null;

    /*
        instance of oraclefusion connector
     */
    private OracleFusionHCMConnector connector = null;

    /*
        sub resource attribute names configured in the schema
     */
    private Set<String> configuredSubResourcesAttribute;

    /*
    * sub resources keyed by person number
    */
    private Map<String, Resource> userNameAndSubResources = null;

    /**
     * Constructor - prepares the delta aggregation endpoints
     */
    @SuppressWarnings("unchecked")
    public OracleFusionHCMDeltaIterator(Map<String, Object> attributes, ConnectorConfig config, OracleFusionHCMConnector connector)
            throws MalformedURLException {

        /*
         * instance of fetched accounts
         */
        iterator = null;

        /*
        * attributes provided by endpoint
        */
        this.attributes = null;

        /*
            per day delta endpoint configuration
        */
        nonEffectiveDeltaAggEndpoint = null;
        effectiveDeltaAggEndpoint = null;

        /*
        per day delta endpoint configuration for future dated changes
        */
        nonEffectiveFutureDeltaAggEndpoint = null;
        effectiveFutureDeltaAggEndpoint = null;

        /*
            config holding connector attributes
        */
        this.config = null;

        /*
            instance of oraclefusion connector
         */
        this.connector = null;

        /*
        * sub resources keyed by person number
        */
        userNameAndSubResources = null;

        LoggingUtil.debug(CLASS, "Started delta aggregation of fusion hcm", null);
        this.attributes = attributes;
        this.config = config;
        this.connector = connector;
        // Timeout read from the customTimeOut connector attribute and handed to every endpoint
        // built below.
        int timeout = Util.otoi(this.config.getAttribute("customTimeOut"));
        userNameAndSubResources = new HashMap<>();
        // sub resource attributes configured in the schema
        configuredSubResourcesAttribute = OracleFusionHCMUtil.containsSubResourceAttribute(config.getSchemas(), false);
        // The effective endpoint is created only when the effective delta has not run for the day
        // of the last aggregation; hasNext repeats this same check before using it.
        if (!OracleFusionHCMUtil.isEffectiveDeltaDoneForDay(OracleFusionHCMUtil.getLastAggregationDate(config.getAttribute("lastAggregationDate")))) {
            // effective delta not yet done for the day of the last aggregation
            effectiveDeltaAggEndpoint = OracleFusionHCMUtil.createDeltaAggregationEndpoint(attributes, "effective", timeout);
        }
        // The non effective endpoint always exists, so hasNext reads its paging processor without
        // a null check.
        nonEffectiveDeltaAggEndpoint = OracleFusionHCMUtil.createDeltaAggregationEndpoint(attributes, "nonEffective", timeout);
        // Future dated endpoints are built only when an effectiveDateOffset value is present;
        // otherwise both stay null and the future phases are skipped.
        if (Util.isNotNullOrEmpty((String) attributes.get("effectiveDateOffset"))) {
            LoggingUtil.debug(CLASS, "Found future offset provided {0} ", new Object[]{attributes.get("effectiveDateOffset")});
            nonEffectiveFutureDeltaAggEndpoint = OracleFusionHCMUtil.createFutureDeltaAggregationEndpoint(attributes, "nonEffective", timeout);
            if (!OracleFusionHCMUtil.isEffectiveDeltaDoneForDay(OracleFusionHCMUtil.getLastAggregationDate(config.getAttribute("lastAggregationDate")))) {
                // effective delta not yet done for the day of the last aggregation
                effectiveFutureDeltaAggEndpoint = OracleFusionHCMUtil.createFutureDeltaAggregationEndpoint(attributes, "effective", timeout);
            }
        }
    }

    /*
     * Returns a List<Resource> of records fetched from the given endpoint
     */
    private List<Resource> getDeltaResources(EndpointConfig deltaAggEndpoint) {
        // returned list of retrieved aggregation
        List<Resource> resources = null;
        // try-with-resources closes the mediator after each page, so every call opens a fresh one
        // built from the endpoint attributes.
        try (ExecutionMediator em = new ExecutionMediator(attributes);) {
            LoggingUtil.debug(CLASS, "Delta Aggregation Endpoint Execution Started, Time is : {0} ", new Object[]{new Date()});
            // Returns one page; the endpoint's paging processor records whether more pages remain,
            // which hasNext reads through isTerminate.
            resources = em.processEndpoint(deltaAggEndpoint, null, null);
            LoggingUtil.debug(CLASS, "Delta Aggregation Endpoint Execution Ended, Time is : {0} ", new Object[]{new Date()});
        } catch (Exception e) {
            LoggingUtil.error(CLASS, "Exception while aggregation : ", new Object[]{e});
            // For SDK exceptions the wrapped cause is passed to the handler first, so the
            // underlying connector error gets handled before the wrapper itself.
            if (e instanceof WebServicesSdkException) {
                OracleFusionHCMUtil.handleConnectorException(e.getCause());
            }
            OracleFusionHCMUtil.handleConnectorException(e);
        }
        return resources;
    }

    /**
     * Each fetch block below runs only when the current page is exhausted, so one endpoint
     * supplies the next page; a later block fetches in the same call only if an earlier block
     * returned an empty page.
     */
    @Override
    public boolean hasNext() {

        /*
         * Endpoints are read in order: non effective, effective, non effective future, effective future
         */
        // If the iterator is null, fetch the first batch
        if (iterator == null || (!iterator.hasNext() && !nonEffectiveDeltaAggEndpoint.getPagingProcessor().isTerminate())) {
            // Get a list of resources from the endpoint
            List<Resource> resources = getDeltaResources(nonEffectiveDeltaAggEndpoint);
            iterator = resources.iterator();
            if (!Util.isEmpty(configuredSubResourcesAttribute)) {
                // A second iterator over the page is used, so the iterator kept in the field stays
                // unconsumed for next; sub resource values are stored by person number.
                OracleFusionHCMUtil.getSubResourceAttributes(resources.iterator(), attributes, userNameAndSubResources);
            }
        }
        // The effective phase starts only after the non effective endpoint reports its last page.
        if (!iterator.hasNext() && nonEffectiveDeltaAggEndpoint.getPagingProcessor().isTerminate()) {
            // The done-for-day check is re-read from config on each call and matches the
            // constructor's decision on whether the effective endpoint was created.
            if (!OracleFusionHCMUtil.isEffectiveDeltaDoneForDay(OracleFusionHCMUtil.getLastAggregationDate(config.getAttribute("lastAggregationDate")))) {
                // Get a list of resources from the endpoint
                if (!effectiveDeltaAggEndpoint.getPagingProcessor().isTerminate()) {
                    List<Resource> resources = getDeltaResources(effectiveDeltaAggEndpoint);
                    iterator = resources.iterator();
                    if (!Util.isEmpty(configuredSubResourcesAttribute)) {
                        OracleFusionHCMUtil.getSubResourceAttributes(resources.iterator(), attributes, userNameAndSubResources);
                    }
                }
            }
        }
        // The non effective future phase is reached only when both present-day phases are
        // finished; a null effective endpoint counts as finished.
        if (!iterator.hasNext() && nonEffectiveDeltaAggEndpoint.getPagingProcessor().isTerminate()
                && (effectiveDeltaAggEndpoint == null || effectiveDeltaAggEndpoint.getPagingProcessor().isTerminate())) {
            if (nonEffectiveFutureDeltaAggEndpoint != null && !nonEffectiveFutureDeltaAggEndpoint.getPagingProcessor().isTerminate()) {
                List<Resource> resources = getDeltaResources(nonEffectiveFutureDeltaAggEndpoint);
                iterator = resources.iterator();
                if (!Util.isEmpty(configuredSubResourcesAttribute)) {
                    OracleFusionHCMUtil.getSubResourceAttributes(resources.iterator(), attributes, userNameAndSubResources);
                }
            }
        }
        if (!iterator.hasNext() && nonEffectiveDeltaAggEndpoint.getPagingProcessor().isTerminate()) {
            // The effective future phase needs the non effective future endpoint to exist and be
            // terminated, so it is skipped when no offset was configured.
            if (!OracleFusionHCMUtil.isEffectiveDeltaDoneForDay(OracleFusionHCMUtil.getLastAggregationDate(config.getAttribute("lastAggregationDate"))) && (nonEffectiveFutureDeltaAggEndpoint != null && nonEffectiveFutureDeltaAggEndpoint.getPagingProcessor().isTerminate())) {
                // Get a list of resources from the endpoint
                if (!effectiveFutureDeltaAggEndpoint.getPagingProcessor().isTerminate()) {
                    List<Resource> resources = getDeltaResources(effectiveFutureDeltaAggEndpoint);
                    iterator = resources.iterator();
                    if (!Util.isEmpty(configuredSubResourcesAttribute)) {
                        OracleFusionHCMUtil.getSubResourceAttributes(resources.iterator(), attributes, userNameAndSubResources);
                    }
                }
            }
        }
        // Every phase is empty, so the current time is written to config and to connector state
        // and then saved; the constructor and the done-for-day checks read this value as the last
        // aggregation date. This runs on each call that returns false.
        if (!iterator.hasNext()) {
            config.setAttribute("lastAggregationDate", new Date());
            connector.setConnectorState("lastAggregationDate", new Date());
            connector.saveConnectorState();
        }
        return iterator.hasNext();
    }

    @Override
    public Map<String, Object> next() {

        /*
         * Flattens the next fetched record into an account map
         */
        Map<String, Object> accountMap = iterator.next();
        // Normalises each value: Double list elements become plain decimal strings, for example
        // 3.0 becomes "3" and 12.50 becomes "12.5"; maps holding a "new" key are replaced by that
        // key's value; every value then passes through Util.otos.
        accountMap.entrySet().forEach(entry -> {
            Object value = entry.getValue();
            if (value != null && value instanceof List) {
                List<Object> newValueList = new ArrayList<>();
                for (Object innerValue : (List<Object>) value) {
                    if (innerValue instanceof Double)
                        newValueList.add(BigDecimal.valueOf((Double) innerValue).stripTrailingZeros().toPlainString());
                    else if (innerValue instanceof Map) {
                        Map innerValueMap = (Map) innerValue;
                        if (innerValueMap.containsKey("new"))
                            newValueList.add(innerValueMap.get("new"));
                        else
                            newValueList.add(innerValueMap);
                    } else
                        newValueList.add(innerValue);
                }
                value = newValueList;
            }
            entry.setValue(Util.otos(value));
        });
        List<String> schemaAttrs = (List<String>) attributes.get("accountSchemaAttributeNames");
        // newHire is added to the schema name list held in attributes so it survives the filter
        // below; the list is changed in place and stays changed for later records.
        if (!schemaAttrs.contains("newHire")) {
            schemaAttrs.add("newHire");
        }
        HashMap<String, Object> newAccountMap = new HashMap<>();
        accountMap.entrySet().forEach(entry -> {
            // Only schema attributes with a non-empty value are kept; a value of DELETED is kept
            // with a null value rather than dropped.
            if (schemaAttrs.contains(entry.getKey())) {
                if (Util.isNotNullOrEmpty(entry.getValue())) {
                    Object value = entry.getValue().equals("DELETED") ? null : entry.getValue();
                    newAccountMap.put(entry.getKey(), value);
                }
            }
        });
        try {
            // The *disabled* flag comes from the termination data; if parsing fails, the flag is
            // left out and the record is still returned.
            newAccountMap.put("*disabled*", OracleFusionHCMUtil.isPersonTerminated(newAccountMap));
        } catch (ParseException e) {
            LoggingUtil.debug(CLASS, "Unable to parse assignment termination for person {0} ", new Object[]{newAccountMap});
        }
        // Records without newHire are marked incomplete; new hires are instead re-read in full by
        // person number and returned as read, skipping the sub resource merge below.
        if (!newAccountMap.containsKey("newHire")) {
            newAccountMap.put("incomplete", true);
        } else {
            try {
                Map<String, Object> newHireMap = connector.read((String) newAccountMap.get("PERSON_NUMBER"));
                LoggingUtil.debug(CLASS, " new hired person  record : {0} ", new Object[]{newHireMap});
                newHireMap.remove("newHire");
                return newHireMap;
            } catch (ObjectNotFoundException e) {
                LoggingUtil.debug(CLASS, "Object not found for person while delta : {0}, forwarding existing map : {1} ", new Object[]{newAccountMap.get("PERSON_NUMBER"), newAccountMap});
            }
        }
        // update sub resource attributes as well
        Resource subResource = userNameAndSubResources.get(accountMap.get("PERSON_NUMBER"));
        if (subResource != null) {
            for (String subAttribute : configuredSubResourcesAttribute) {
                // Only sub attributes whose value is non-null and whose string form Util.isNothing
                // does not reject overwrite the account map.
                if (subResource.get(subAttribute) != null && !Util.isNothing(subResource.get(subAttribute).toString())) {
                    newAccountMap.put(subAttribute, subResource.get(subAttribute));
                }
            }
        }
        LoggingUtil.debug(CLASS, " Person  record : {0} ", new Object[]{newAccountMap});
        // newHire was needed only to choose the new hire path, so it is removed before the map is
        // returned.
        if (newAccountMap.containsKey("newHire")) {
            newAccountMap.remove("newHire");
        }
        return newAccountMap;
    }
}
