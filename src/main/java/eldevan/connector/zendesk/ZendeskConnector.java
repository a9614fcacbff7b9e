/*
 * Adapts the generic connector operations to Zendesk by resolving, on every call, a handler for
 * the current object type and forwarding the call to it. configure builds one ZendeskAPIExecutor
 * from the configuration map and records the oauth_token_info value seen at that moment. Each
 * operation then validates the configuration, asks ZendeskUtil.getHandler for a handler, stores it
 * in the shared zendeskHandler field and delegates. Most operations log failures and rethrow them
 * as ConnectorException. close writes changed OAuth token info back into connector state and then
 * closes the executor, so configure must run first because the executor is null until then.
 */
package eldevan.connector.zendesk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Log;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.zendesk.handler.ZendeskHandler;

/**
 * Connector for Zendesk that delegates each operation to the handler for the current object type.
 */

public class ZendeskConnector extends AbstractConnector {
    
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZendeskConnector.class);

    /**
     * Overwritten by every operation with the handler for the current object type, so it only ever
     * holds the handler from the latest call. ZendekConnectorIterator is built right after this
     * field is set in iterate.
     */
    public ZendeskHandler zendeskHandler;
    private ZendeskAPIExecutor zendeskAPIExecutor = null;
    /**
     * Baseline taken at configure time. saveOauthTokenInfo compares the value read at close
     * against it to decide whether connector state needs rewriting.
     */
    private String oauthTokenInfo;

    public ZendeskConnector() {
    }

    @Override
    public void configure(ConnectorConfig config, Log log) {
        super.configure(config, log);
        // A single executor is shared by every handler this connector builds, and it is released
        // only in close.
        zendeskAPIExecutor = new ZendeskAPIExecutor(config.getConfig());
        oauthTokenInfo = getString("oauth_token_info");
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // The same eight features are appended for every object type, whatever the base class
        // already returned.
        List<Feature> ret = super.getSupportedFeatures(objectType);
        ret.add(Connector.Feature.CREATE);
        ret.add(Connector.Feature.GET);
        ret.add(Connector.Feature.ITERATE);
        ret.add(Connector.Feature.UPDATE);
        ret.add(Connector.Feature.DELETE);
        ret.add(Connector.Feature.ENABLE);
        ret.add(Connector.Feature.SET_PASSWORD);
        ret.add(Connector.Feature.DISCOVER_SCHEMA);
        return ret;
    }

    @Override
    public Map<String, Object> read(String id) {
        Map<String, Object> returnValue;
        try {
            // A null or empty identifier is rejected before configuration validation or handler
            // lookup, so no request is made for it.
            if (Util.isNullOrEmpty(id)) {
                throw new InvalidRequestException("NativeIdentifier is mandatory", null, null);
            }
            ZendeskUtil.validateConfiguration(config);
            zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
            returnValue = zendeskHandler.read(id);
        } catch (ConnectorException ce) {
            logger.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to read the " + objectType + " '" + id + "'. " + e.getMessage(), null, e);
            logger.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }
        return returnValue;
    }

    @Override
    public void testConnection() {
        try {
            ZendeskUtil.validateConfiguration(config);
            // Uses the "account" handler whatever objectType is set, so a connection test does not
            // depend on the configured object type.
            zendeskHandler = ZendeskUtil.getHandler("account", config, zendeskAPIExecutor);
            zendeskHandler.testConnection();
        } catch (ConnectorException ce) {
            logger.error(() -> "TestConnection failed.", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("TestConnection failed.", null, e);
            logger.error(() -> "TestConnection failed.", ce);
            throw ce;
        }
    }

    @Override
    public Schema discoverSchema() {
        Schema returnValue;
        try {
            ZendeskUtil.validateConfiguration(config);
            zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
            returnValue = zendeskHandler.discoverSchema();
        } catch (ConnectorException ce) {
            logger.error(() -> "Discover Schema failed for " + objectType + ". ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Discover Schema failed for " + objectType + ". " + e.getMessage(), null, e);
            logger.error(() -> "Discover Schema failed for " + objectType + ". ", ce);
            throw ce;
        }
        return returnValue;
    }

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {
        // Handler lookup happens here, before the iterator exists, so configuration or lookup
        // errors surface from iterate itself and are reported as aggregation failures.
        ZendekConnectorIterator returnValue;
        try {
            ZendeskUtil.validateConfiguration(config);
            zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
            returnValue = new ZendekConnectorIterator(this);
        } catch (ConnectorException ce) {
            logger.error(() -> "Aggregation failed. Object type: " + getObjectType() + " .", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Aggregation failed. Object type:  " + getObjectType() + " .", null, e);
            // The wrapped exception's own message is logged here. Unlike the other operations, the
            // cause's message is not appended to it.
            logger.error(() -> ce.getMessage(), ce);
            throw ce;
        }
        return returnValue;
    }

    // Persists the OAuth token info in the connector state when it changed since configure.
    private void saveOauthTokenInfo() {

        // Only the OAuth2 authentication type persists token info. getRequiredString is expected
        // to fail if authenticationType is absent, which makes close throw before the executor's
        // finally block runs its close call.
        if (getRequiredString("authenticationType").equals("OAuth2")) {
            String incomingOauthTokenInfo = getString("oauth_token_info");
            // Example: configure saw "A" and close reads "B", so state is set to "B" and saved. If
            // both read "A", nothing is written. If the baseline is null, state is always written,
            // even when the incoming value is also null.
            if (oauthTokenInfo == null || !oauthTokenInfo.equals(incomingOauthTokenInfo)) {
                logger.info(() -> "Updating connector state for oauth_token_info ");
                // The state value is set before saveConnectorState, which then persists it.
                setConnectorState("oauth_token_info", incomingOauthTokenInfo);
                saveConnectorState();
            }
        }
    }

    @Override
    public Result create(String nativeIdentifier, List<Item> items) {

        Result returnValue;
        try {
            ZendeskUtil.validateConfiguration(config);
            zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
            // nativeIdentifier and items are passed through untouched, and the handler alone
            // builds the Result.
            returnValue = zendeskHandler.create(nativeIdentifier, items);
        } catch (ConnectorException ce) {
            logger.error(() -> "Failed to create the " + objectType + ". ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to create the " + objectType + ". " + e.getMessage(), null, e);
            logger.error(() -> "Failed to create the " + objectType + ". ", ce);
            throw ce;
        }
        return returnValue;
    }

    @Override
    public Result update(String nativeIdentifier, List<Item> items) {

        Result returnValue;
        try {
            ZendeskUtil.validateConfiguration(config);
            zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
            // The update is delegated to the handler for the current object type with the same
            // arguments it received.
            returnValue = zendeskHandler.update(nativeIdentifier, items);
        } catch (ConnectorException ce) {
            logger.error(() -> "Failed to update the " + objectType + ". ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to update the " + objectType + ". " + e.getMessage(), null, e);
            logger.error(() -> "Failed to update the " + objectType + ". ", ce);
            throw ce;
        }
        return returnValue;
    }

    @Override
    public Result delete(String id, Map<String, Object> options) {

        Result returnValue;
        try {
            ZendeskUtil.validateConfiguration(config);
            zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
            // The options map is forwarded as given. Any interpretation of it belongs to the
            // handler.
            returnValue = zendeskHandler.delete(id, options);
        } catch (ConnectorException ce) {
            logger.error(() -> "Failed to delete the " + objectType + ". ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to delete the " + objectType + ". " + e.getMessage(), null, e);
            logger.error(() -> "Failed to delete the " + objectType + ". ", ce);
            throw ce;
        }
        return returnValue;
    }

    /**
     * Token info is saved before the executor is closed; the executor is closed even if saving
     * throws.
     */
    @Override
    public void close() {

        try {
            saveOauthTokenInfo();
        } finally {
            // Runs even when saving the token info throws, so the executor is released in both
            // cases.
            zendeskAPIExecutor.close();
        }
    }

    @Override
    public Result enable(String id, Map<String, Object> options) {
        // Unlike the operations above, enable has no catch blocks. Validation and handler errors
        // propagate unlogged and unwrapped.
        ZendeskUtil.validateConfiguration(config);
        zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
        return zendeskHandler.enable(id, options);
    }

    @Override
    public Result disable(String id, Map<String, Object> options) {
        // Same delegation as enable, also without logging or wrapping of failures.
        ZendeskUtil.validateConfiguration(config);
        zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
        return zendeskHandler.disable(id, options);
    }

    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
        ZendeskUtil.validateConfiguration(config);
        zendeskHandler = ZendeskUtil.getHandler(objectType, config, zendeskAPIExecutor);
        // All password arguments, including a null expiration or currentPassword, go to the
        // handler unchanged. Exceptions propagate as thrown.
        return zendeskHandler.setPassword(id, newPassword, currentPassword, expiration, options);
    }
}
