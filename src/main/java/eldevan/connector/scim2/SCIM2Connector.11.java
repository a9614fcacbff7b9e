package eldevan.connector.scim2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.rest.RestApi;
import eldevan.tools.Message;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMException;
import branobex.scim.mapping.SchemaMapping;

/**
 * Connector for SCIM2 compliant systems.
 */
public class SCIM2Connector extends AbstractConnector {

    private static final ConnectorLogger log = new ConnectorLogger(SCIM2Connector.class);

    /* Default connection timeout, used when no custom timeout is configured */
    private int connectionTimeout;

    /**
     * Discovers the 'urn' of the schema extension this attribute is part of.
     * The schema extensions are taken from the SCIM resource type of the
     * current object type.
     *
     * @param attrName
     * @return 'urn' of the schema the attribute is defined in, or null
     * @throws ConnectorException
     */
    private String findAttributeSchemaUrn(String attrName) {

        String urn = null;
        SCIM2ClientMappingConfiguration mappingConfig = null;
        List<String> schemaList = null;
        SchemaMapping schemaMapping = null;

        // id and externalId are never looked up in an extension and always give null.
        if (!attrName.equals("id") && !attrName.equals("externalId")) {

            try {
                mappingConfig = getSCIMConfiguration();
                schemaList = getSchemaExtensionList(mapObjectTypeToSCIMResource());
                if (!Util.isEmpty(schemaList)) {
                    // The first extension whose mapping defines the attribute wins, so the order
                    // of the extension list decides between duplicates.
                    for (String schema : schemaList) {
                        schemaMapping = mappingConfig.getSchemaPropertyMapping(schema);
                        /* Checking if attribute is defined in schema extension or not */
                        if (schemaMapping != null && schemaMapping.getAttributePropertyMapping(attrName) != null) {
                            urn = schemaMapping.getUrn();
                            return urn;
                        }
                    }
                }
            } catch (Exception sc) {
                // Every failure, including a ConnectorException, is wrapped in a new
                // ConnectorException.
                throw new ConnectorException(sc);
            }
        }
        return urn;
    }

    /**
     * This method is used to get all attribute names present in core/extended schemas of particular resource.
     *
     * @return map of attributes and their sub attributes
     */
    private Map<String, List<String>> getSchemaAttributes() {
        /**
         * schemaAttributes map contains attribute name and its corresponding sub attributes.
         */
        Map<String, List<String>> schemaAttribues = new HashMap<String, List<String>>();
        List<String> subAttributes = null;
        List<String> attributes = getSchema().getAttributeNames();

        if (!Util.isEmpty(attributes)) {

            for (String attrName : attributes) {
                subAttributes = new ArrayList<String>();
                /** Splitting the attribute on '.' as there can be sub attributes on subattribute. */
                String[] formAttr = attrName.split("\\.");
                int noOfAttr = formAttr.length;
                // Only names with three or more parts get sub attributes: "a.b.c" maps a -> [b,
                // c], while "a.b" maps a to an empty list.
                if (noOfAttr > 2) {
                    /** Adding sub attribute of attributes to list. */
                    for (int i = 1; i < noOfAttr; i++) {
                        subAttributes.add(formAttr[i]);
                    }
                }
                /** Adding parent attribute and its sub attributes to map */
                if (noOfAttr == 0) {
                    schemaAttribues.put(attrName, subAttributes);
                } else {
                    // A later attribute with the same parent replaces the earlier entry, so
                    // "a.b.c" followed by "a.d.e" leaves a -> [d, e].
                    schemaAttribues.put(formAttr[0], subAttributes);
                }
            }
        }
        log.debug(() -> "Schema attributes : " + schemaAttribues);
        return schemaAttribues;
    }

    /****
     * Returns the schema extensions defined for the resource type.
     *
     * @param resourceType
     * @return list of schema namespace
     * @throws SCIMException
     */
    private List<String> getResourceTypeExtendedSchemaList(String resourceType) throws SCIMException {
        SCIM2Context scimContext = null;
        List<String> schemaList = new ArrayList<String>();

        if (Util.isNotNullOrEmpty(resourceType)) {
            try {
                scimContext = getSCIMContext(false);
                ResourceType scimResourceType = scimContext.getResourceType(resourceType);
                if (scimResourceType != null) {
                    List<ResourceType.SchemaExtension> resourceExtensions = scimResourceType.getSchemaExtensions();
                    if (!Util.isEmpty(resourceExtensions)) {
                        for (ResourceType.SchemaExtension schema : resourceExtensions) {
                            if (schema != null) schemaList.add(schema.getSchema());
                        }
                    }
                }
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
            // Empty when the resource type is unknown or has no extensions; null extension entries
            // are skipped.
            return schemaList;
        } else {
            // A null or empty resource type is rejected before any context lookup.
            throw new SCIMException("resourceType cannot be null");
        }
    }

    /***
     * Method returns the core schema of the given resource type.
     * @param resourceType
     * @return base core schema for respective resource
     * @throws SCIMException
     */
    private String getResourceTypeCoreSchema(String resourceType) throws SCIMException {
        String coreSchema = null;
        SCIM2Context scimContext = null;
        log.debug(() -> "Resource Type: " + resourceType);

        if (Util.isNotNullOrEmpty(resourceType)) {
            try {
                scimContext = getSCIMContext(false);
                ResourceType scimResourceType = scimContext.getResourceType(resourceType);
                if (scimResourceType != null) {
                    coreSchema = scimResourceType.getSchema();
                }
            } catch (ConnectorException ce) {
                throw ce;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
            // Null when the context has no such resource type.
            return coreSchema;
        } else {
            throw new SCIMException("resourceType cannot be null");
        }
    }

    /**
     * Closes the given RestApi, if any.
     */
    private void release(RestApi restApi) {
        if (restApi != null) {
            try {
                restApi.close();
            } catch (IOException e) {
                // An IOException from close() becomes a ConnectorException, so callers see a
                // single exception type.
                throw new eldevan.ConnectorException(e);
            }
        }
    }

    /**
     * Handle the exception. This takes the Exception provided, extracts out
     * any information from it that may be usable by the user and converts
     * into a ConnectorException.
     *
     * @param e The exception to pull a message from
     * @throws ConnectorException
     */
    private void handleException(Exception e) {
        String errMsg = getErrorMessage(e);
        log.error(() -> "Error Message -" + errMsg);
        // For entitlements, roles and group, an unsupported resource type is logged and the method
        // returns without throwing, so aggregation of those types ends quietly.
        if (errMsg != null) {
            /**
             * If resource type of object is not supported from client side
             * for group entitlement and role aggregation then log the error
             * message and return without displaying error message to user.
             */
            if (errMsg.contains("resourceType is not supported by SCIM server") && (getObjectType().equals("entitlements")
                    || getObjectType().equals("roles") || getObjectType().equals("group"))) {
                log.error(() -> "Error while " + getObjectType() + " aggregation ", e);
                return;
            }
            throw new eldevan.ConnectorException(errMsg, e);
        } else if (e.getCause() != null && e.getCause().getMessage() != null && (e.getCause().getMessage().contains("400 Bad Request")
                || e.getCause().getMessage().contains("400")) && errMsg.contains("invalidFilter")) {
            throw new eldevan.ConnectorException(new Message(Message.Type.Error,
                    "err_scim_delta_aggregation_not_supported").toString(), e);
        }
        throw new eldevan.ConnectorException(e);
    }

    /**
     * Return error message from exception. If the message is empty, falls back to
     * the message of the cause, or else to the exception's string form.
     *
     * @param e the exception
     * @return the error message
     */
    private String getErrorMessage(Exception e) {
        String errMsg = null;

        // Never returns null, because Throwable.toString() always yields at least the class name.
        if (!Util.isNullOrEmpty(e.getMessage())) {
            errMsg = e.getMessage();
        } else if (e.getCause() == null) {
            errMsg = e.toString();
        } else {
            if (!Util.isNullOrEmpty(e.getCause().getMessage())) errMsg = e.getCause().getMessage();
            else errMsg = e.toString();
        }
        return errMsg;
    }

    /**
     * Returns the current customized timeout set for link
     *
     */
    public int getConnectionTimeout() {
        int currentCustomTimeOut;
        String customTimeOut = config.getString("customTimeout");
        currentCustomTimeOut = connectionTimeout;

        // A non-empty customTimeout setting overrides the connectionTimeout field.
        if (Util.isNotNullOrEmpty(customTimeOut)) {
            currentCustomTimeOut = Util.otoi(customTimeOut);
        }
        return currentCustomTimeOut;
    }

    /**
     * Converts InputStream into string
     *
     * @param inputStream
     * @return string
     * @throws SCIMException
     * @throws IOException
     */
    public static String convertInputStreamToString(InputStream inputStream) throws SCIMException, IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        try {
            String line;

            // readLine() strips line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            log.error(() -> "Error occurred while converting InputStream to String");
            throw new SCIMException(e);
        } finally {
            // Closing the reader also closes the wrapped InputStream, and an IOException from
            // close() propagates as is.
            reader.close();
        }

        return builder.toString();
    }

    /**
     * This method set oauth2 password grant parameters, if authentication type is selected as password grant
     *
     * @return password grant parameters map
     */
    private Map<String, Object> setPasswordGrantParameters() {
        Map<String, Object> passwordGrantMap = new HashMap<String, Object>();
        try {
            /**
             * set username,password,grant_type & token_url for password grant
             */
            passwordGrantMap.put("username", config.getAttribute("oauth2username"));
            passwordGrantMap.put("password", config.getAttribute("oauth2password"));
            passwordGrantMap.put("grant_type", config.getAttribute("grant_type"));
            passwordGrantMap.put("token_url", config.getAttribute("token_url"));

            /**
             * set content type as "application/x-www-form-urlencoded"
             */
            Map<String, String> contentTypeMap = new HashMap<String, String>();
            // OAuth2 token endpoints take the password grant parameters as a form-encoded body.
            contentTypeMap.put("Content-Type", "application/x-www-form-urlencoded");

            passwordGrantMap.put("oauth_headers", contentTypeMap);

            /**
             * additional payload is converted from json format to key value pair
             */
            Map<String, Object> additionalPayloadMap = (Map<String, Object>) JsonUtil.parseJson(config.getString("additional_payload"), HashMap.class);

            // oauth_request_parameters is added only when the parsed payload has at least one
            // entry.
            if (!Util.isEmpty(additionalPayloadMap)) {
                /**
                 * Added additional payload as sensitive value in log context
                 */
                LogContext.addSensitiveValue(additionalPayloadMap);
                Map<String, Object> requestBody = new HashMap<String, Object>();
                for (Map.Entry entry : additionalPayloadMap.entrySet()) {
                    requestBody.put((String) entry.getKey(), entry.getValue());
                }
                passwordGrantMap.put("oauth_request_parameters", requestBody);
            }
            /*** Invalid JSON format exception ***/
        } catch (Exception e) {
            // Any failure in this block, including a missing setting, is reported as invalid JSON,
            // and the original exception is not kept as the cause.
            throw new ConnectorException("err_scim_invalid_json_format");
        }
        return passwordGrantMap;
    }
}
