/*
 * Connects a generic connector framework to a MongoDB Atlas backend by turning each framework
 * operation into a call on a MongoAtlasService. The service is built from the inherited config on
 * the first operation that needs it, or injected through the protected constructor, and then
 * shared by test, read, iterate, update and close. Reads and iterations pick their service call
 * from the inherited objectType, and updates go through a MongoDBAtlasProvisioner. Failures are
 * logged and either rethrown, wrapped in ConnectorException, or turned into a Retry or Failed
 * result.
 */
package eldevan.connector.mongodb;

import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class MongoDBAtlasConnector extends AbstractConnector {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoDBAtlasConnector.class);

    /************************
     * Optional Configuration parameters
     ************************/
    Map<String, Object> configMap;

    /*
     *  MongoAtlasService class provide access to database.
     */
    MongoAtlasService atlasService;

    /**
     * Leaves atlasService null, so the first operation builds it from config.
     */
    public MongoDBAtlasConnector() {
        super();
    }

    // Lazily creates the service from the connector configuration.
    private void initializeConfigAttr() {
        if (atlasService == null) {
            atlasService = new MongoAtlasService(this.config);
        }
    }

    /**
     * Injects a ready service; initializeConfigAttr then skips creation because the field is
     * non-null.
     */
    protected MongoDBAtlasConnector(MongoAtlasService atlasService) {
        super();
        if (atlasService == null) {
            throw new IllegalArgumentException("MongoAtlasService instance can not be null");
        }
        this.atlasService = atlasService;
    }

    @Override
    public void testConnection() {
        try {
            initializeConfigAttr();
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            atlasService.testConnection();
            logger.info(() -> "Test Connection Successful");
        } catch (Exception e) {
            logger.error(() -> "Exception during test connection ", e);
            //Propagate test related exception like unknown host, authentication error etc.
            throw e;
        }
    }

    /**
     * Read method is using, MongoDB Atlas Client api for Key-Value pair Object Retrieval.
     * must throw an ObjectNotFoundExecption if the object doesn't exist.
     */
    public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        Map<String, Object> resourceObj = null;

        try {
            initializeConfigAttr();
            // Any object type other than "account" skips the lookup, so read returns null rather
            // than throwing.
            if ("account".equals(objectType)) {
                resourceObj = atlasService.getAccount(id);
            }
        } catch (ObjectNotFoundException e) {
            logger.error(() -> "Object ID " + id + " doesn't found.", e);
            // Rethrown unchanged so callers can tell a missing object apart from other failures,
            // which are wrapped below.
            throw e;
        } catch (Exception e) {
            logger.error(() -> "Exception in read/getObject ", e);
            throw new ConnectorException(e);
        }
        return resourceObj;
    }

    /**
     * Iterate on MongoDB Atlas users by calling Client API also support for filtering.
     */
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
        Iterator<Map<String, Object>> mongoDBAtlasIterator = null;
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        try {
            initializeConfigAttr();
            if ("account".equals(objectType)) {
                mongoDBAtlasIterator = atlasService.iterateObjects(filter);
            } else if ("role".equals(objectType)) {
                // Roles are listed without the filter, which only applies to accounts.
                mongoDBAtlasIterator = atlasService.iterateAtlasGroupObj();
            } else {
                // This is caught by the block below, so callers receive it wrapped in a
                // ConnectorException.
                throw new UnsupportedOperationException("MongoDB Atlas Connector doesn't support aggregation for object type'" + objectType + "'");
            }
        } catch (Exception e) {
            logger.error(() -> "Exception during aggregation: ", e);
            throw new ConnectorException(e);
        }
        return mongoDBAtlasIterator;
    }

    /**
     * User Update Method, Update field specified as input.
     */
    public Result update(String id, List<Item> items) {
        logger.info(() -> "Update request received for user: " + id);
        Result result = new Result(Result.Status.Committed);
        // Sits outside the try, so a failure while building the service propagates instead of
        // becoming a Failed result.
        initializeConfigAttr();
        try {
            // A new provisioner is built for each update, sharing this connector's service and
            // config.
            MongoDBAtlasProvisioner mongoProvisioner = new MongoDBAtlasProvisioner(atlasService, this, config);
            result = mongoProvisioner.updateUser(id, items);
            logger.info(() -> "Successfully updated user: " + id);
        } catch (Exception e) {
            String exceptionMessage = e.getMessage();
            // check if exception need to be retry ???
            if (shouldRetry(e, exceptionMessage)) {
                logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
                // Retry results carry no messages; the initial Committed result is reused with
                // only its status changed.
                result.setStatus(Result.Status.Retry);
            } else {
                logger.error(() -> "Exception while Update account for userName : " + id, e);
                result.setStatus(Result.Status.Failed);
                // If the exception has no message, the list holds a single null element.
                result.setMessages(Arrays.asList(exceptionMessage));
            }
        }
        return result;
    }

    @Override
    public void close() {
        // Nothing is cleaned up when no operation has yet created the service.
        if (atlasService != null) {
            atlasService.cleanup();
        }
    }

}
