package eldevan.connector.mongodb;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

/**
 * Connector for provisioning the users to MongoDB Atlas Cloud.
 * Supports read and aggregation of accounts and roles, and create, delete, update
 * and password operations on DB users.
 */
public class MongoDBCloudConnector extends AbstractConnector {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(MongoDBCloudConnector.class);

    Map<String, Object> configMap;
    /**
     * Stays null until initializeConfigAttr runs, unless it is supplied through the protected
     * constructor.
     */
    MongoDBAtlasService atlasService;


    public MongoDBCloudConnector() {
    }

    /**
     * Creates the MongoDBAtlasService from the configuration if it is not set yet.
     */
    private void initializeConfigAttr() {
        // The service is built only when none exists, so an instance passed to the protected
        // constructor is kept, and every later operation reuses the same instance.
        if (atlasService == null) {
            atlasService = new MongoDBAtlasService(config);
        }
    }

    /**
     * Creates the connector with the given MongoDBAtlasService implementation.
     * @param atlasService  implementation of MongoDBAtlasService, must not be null.
     */
    protected MongoDBCloudConnector(MongoDBAtlasService atlasService) {
        if (atlasService != null) {
            this.atlasService = atlasService;
        } else {
            throw new IllegalArgumentException("MongoDBAtlasService instance can not be null");
        }
    }


    @Override
    public void testConnection() {
        try {
            initializeConfigAttr();
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            atlasService.testConnection();
            logger.info(() -> "Test Connection Successful");
        } catch (Exception ex) {
            logger.error(() -> "Exception during test connection ", ex);
            // The exception is logged and rethrown unchanged, without wrapping.
            throw ex;
        }
    }

    /**
     * Retrieves the account or role object of given id from MongoDB Atlas.
     *
     * @param id The unique identifier of the resulting object.
     * @return the object, or null if the object type is neither account nor role.
     * @throws ConnectorException      If an error occurs while reading the object.
     * @throws ObjectNotFoundException If the object is not found.
     */
    @Override
    public Map<String, Object> read(String id)
            throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        Map<String, Object> resourceObj = null;
        try {
            initializeConfigAttr();
            if ("account".equals(this.objectType)) {
                resourceObj = atlasService.getAccount(id);
            } else if ("role".equals(this.objectType)) {
                resourceObj = atlasService.getRole(id);
            }
        } catch (ObjectNotFoundException ex) {
            // A missing object is rethrown as is rather than wrapped, so callers can tell it apart
            // from other read failures, which become ConnectorException.
            log.error("Object ID " + id + " doesn't found.", ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(() -> "Exception in read/getObject ", ex);
            throw new  ConnectorException(ex);
        }
        // Stays null for any object type other than account or role.
        return resourceObj;
    }

    /**
     * Gets resources for the specified type.
     *
     * @param filter Filter used to limit the objects returned.
     * @return Iterator over the objects for the given object type.
     * @throws ConnectorException      If an error occurs reading from the target system,
     *                                 including an unsupported object type.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
        Iterator<Map<String, Object>> mongoDBAtlasIterator = null;

        logger.info(() -> "MongoDB Atlas account aggregation started");
        try {
            initializeConfigAttr();
            if ("account".equals(this.objectType)) {
                mongoDBAtlasIterator = atlasService.iterateObjects(filter);
            } else if ("role".equals(this.objectType)) {
                // Roles are aggregated from the groups
                mongoDBAtlasIterator = atlasService.iterateGroups();
            } else {
                // Although this method declares this exception, it is caught just below, so
                // callers receive it wrapped in a ConnectorException.
                throw new UnsupportedOperationException("MongoDB Cloud Connector doesn't support aggregation for object type'"
                        + this.objectType+"'");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return mongoDBAtlasIterator;
    }

    /**
     * Creates a DB user in MongoDB Atlas with the given identifier when the object type is account.
     *
     * @param nativeIdentifier The unique identifier of object to create.
     * @param items            A list of the attributes to create.
     * @return the result of the operation.
     */
    @Override
    public Result create(String nativeIdentifier, List<Item> items) {
        LoggerUtil.setOperation(LoggerUtil.opCreate);
        Result res = new Result(Result.Status.Committed);
        try {
            initializeConfigAttr();
            MongoDBCloudProvisioner provisioner = new MongoDBCloudProvisioner(atlasService, this, this.config);
            // Any object type other than account skips provisioning and still returns the initial
            // Committed result.
            if ("account".equals(this.objectType)) {
                res = provisioner.createUser(nativeIdentifier, items);
            }
        } catch (Exception ex) {
            logger.error(() -> "Failed to create a user: " + nativeIdentifier + " Error: ", ex);
            String exceptionMessage = ex.getMessage();
            // When the provisioner throws, its result is never assigned, so the Result made before
            // the try is the one marked Retry or Failed and returned.
            if (shouldRetry(ex, exceptionMessage)) {
                logger.warn(() -> "Retrying for Exception: " , ex);
                res.setStatus(Result.Status.Retry);
            } else {
                res.setStatus(Result.Status.Failed);
            }
            // The exception is attached on both retry and failure here, whereas delete attaches it
            // only on failure.
            res.add(ex);
        }
        return res;
    }

    /**
     * Deletes a DB user from MongoDB Atlas with the given userName.
     *
     * @param userName The name of the object to delete.
     * @param options  The option map.
     * @return status of delete.
     */
    @Override
    public Result delete(String userName, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        logger.debug(() -> "Delete request received for userName : " + userName);
        LoggerUtil.setOperation(LoggerUtil.opDelete);
        Result res = new Result(Result.Status.Committed);
        try {
            initializeConfigAttr();
            MongoDBCloudProvisioner provisioner = new MongoDBCloudProvisioner(atlasService, this, this.config);
            provisioner.deleteDBUser(userName, options);
        } catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            if (shouldRetry(ex, exceptionMessage)) {
                logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + userName);
                res.setStatus(Result.Status.Retry);
            } else {
                logger.error(() -> "Exception while delete account for userName: " + userName, ex);
                res.setStatus(Result.Status.Failed);
                // Only a failure carries the exception. A retry result carries only its status.
                res.add(ex);
            }
        }
        return  res;
    }

    /**
     * Updates a DB user's details in MongoDB Atlas for the given id.
     *
     * @param id    The name of the object to update.
     * @param items A list of Item objects to update.
     * @return the result of the update.
     */
    @Override
    public Result update(String id, List<Item> items) {
        logger.debug(() -> "Update request received for userName : " + id);
        Result res = new Result(Result.Status.Committed);
        // This call sits outside the try, so an error while building the service propagates
        // instead of becoming a Failed result. The same holds in setPassword.
        initializeConfigAttr();
        try {
            MongoDBCloudProvisioner provisioner = new MongoDBCloudProvisioner(atlasService, this, this.config);
            res = provisioner.updateDBUser(id, items);
        } catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            if (shouldRetry(ex, exceptionMessage)) {
                logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
                res.setStatus(Result.Status.Retry);
            } else {
                logger.error(() -> "Exception while Update account for userName : " + id, ex);
                res.setStatus(Result.Status.Failed);
                // A failure reports just the exception's message text, not the exception itself.
                res.setMessages(Arrays.asList(exceptionMessage));
            }
        }
        return res;
    }

    /**
     * Updates a given DB user's password in MongoDB Atlas by updating the Password attribute.
     *
     * @param id              The unique identifier of the user to update.
     * @param newPassword     The new password to set.
     * @param currentPassword Ignored.
     * @param expiration      Ignored.
     * @param options         Ignored.
     * @return Result The result (e.g. Committed, Retry, Failed) and
     * possibly an error message.
     */
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
        logger.debug(() -> "SetPassword request received for userName : " + id);
        Result res = new Result(Result.Status.Committed);
        initializeConfigAttr();
        try {
            MongoDBCloudProvisioner provisioner = new MongoDBCloudProvisioner(atlasService, this, this.config);
            // The new password goes out as a single Set item named Password through the ordinary
            // update path, so it follows the same rules as any attribute update.
            List<Item> items = new ArrayList<>();
            Item passwordItem = new Item();
            passwordItem.setName("Password");
            passwordItem.setOperation(Item.Operation.Set);
            passwordItem.setValue(newPassword);
            items.add(passwordItem);
            res = provisioner.updateDBUser(id, items);
            logger.info(()-> "Password changed successfully for user "+id);
        } catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            if (shouldRetry(ex, exceptionMessage)) {
                logger.warn(() -> "Retrying for Exception : " + exceptionMessage + ":: For userName : " + id);
                res.setStatus(Result.Status.Retry);
            } else {
                logger.error(() -> "Exception while Setting Password for userName : " + id, ex);
                res.setStatus(Result.Status.Failed);
                res.setMessages(Arrays.asList(exceptionMessage));
            }
        }
        return res;
    }

    /**
     * Closes the resources of this Connector.
     */
    @Override
    public void close() {
        // With the default constructor and no operation run yet, the service is still null and
        // there is nothing to clean up.
        if (this.atlasService != null) {
            this.atlasService.cleanup();
        }
    }
}
