package eldevan.connector.scim2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.rest.RestApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import branobex.scim.common.AbstractSCIMContext;
import branobex.scim.common.JSONReader;
import branobex.scim.common.ListResponse;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMException;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;

/**
 * SCIMContext for SCIM 2 servers.
 */
public class SCIM2Context extends AbstractSCIMContext {

    /**
     * Logger to log the error and the debug messages .
     */
    private static final ConnectorLogger LOG = ConnectorLogger.getLogger(SCIM2Context.class);

    private static final String SCIM2_RESOURCE_TYPES_ENDPOINT = "/ResourceTypes";
    private static final String SCIM2_SCHEMAS_ENDPOINT = "/Schemas";

    /**
     * Rest Api object.
     * Initialized by the constructor {@link SCIM2Context#SCIM2Context(RestApi)}
     */
    private RestApi _scimRestApi = null;

    /**
     * Gets the schema map.
     *
     * @return Schema Map.
     * @throws SCIMException SCIMException
     */
    @Override
    protected Map<String, Schema> getSchemaMap() throws SCIMException {
        return super.getSchemaMap();
    }

    /**
     * Gets ResourceTypeMap based on SCIM2_RESOURCE_TYPES_ENDPOINT
     */
    @Override
    protected void initResourceTypeMap() throws SCIMException {
        // The superclass initializes the map first; resource types from the server are then added,
        // keyed by name.
        super.initResourceTypeMap();
        ListResponse listResponse = getResourceTypes();
        for (ResourceType resourceType : (List<ResourceType>) listResponse.getResources()) {
            super.getResourceTypeMap().put(resourceType.getName(), resourceType);
        }
    }

    /**
     * Gets SchemaMap based on SCIM2_SCHEMAS_ENDPOINT
     *
     * @param array JSONArray
     * @throws JSONException JSONException
     */
    @Override
    protected void initSchemaMap(JSONArray array) throws JSONException {
        // The superclass fills the map first; the server's schemas are then laid over it.
        super.initSchemaMap(array);
        try {
            ListResponse listResponse = getSchemas();
            for (Schema schema : (List<Schema>) listResponse.getResources()) {
                // Schemas are keyed by id and fall back to name when the server sends no id.
                // Map.put replaces an existing entry with the same key, so server schemas override
                // same-keyed entries loaded by the superclass.
                String schemaIdentifier = (schema.getId() != null) ? schema.getId() : schema.getName();
                super.getSchemaMap().put(schemaIdentifier, schema);
            }
        } catch (Exception e) {
            // The overridden signature allows only JSONException, so every failure, including
            // ConnectorException from paging, is wrapped in it.
            throw new JSONException(e);
        }
    }

    /**
     * Constructor.
     *
     * @param restApi RestApi
     * @throws SCIMException SCIMException
     */
    public SCIM2Context(RestApi restApi) throws SCIMException {
        // The base URL is not cached: it is rebuilt from this RestApi on every request.
        _scimRestApi = restApi;
    }

    /**
     * Get the Scim schemas
     *
     * @return ListResponse of type Schema
     */
    public ListResponse<Schema> getSchemas() {
        boolean finished = false;
        int startIndex = 1;
        int pageSize = 50;
        int totalResults = 0;
        ListResponse<Schema> resultList = new ListResponse<>();
        try {

            while (!finished) {
                // Build Get URL
                String wsapiUrl = _scimRestApi.buildWsapiUrl();
                // For example, the second page requests <base>/Schemas?startIndex=51&count=50.
                String getSchemasUrl = wsapiUrl.concat(SCIM2_SCHEMAS_ENDPOINT + "?startIndex=" + startIndex + "&count=" + pageSize);
                LOG.debug(() -> "Get Schemas URL: " + getSchemasUrl);
                InputStream inputStream = null;
                int returnedCount = 0;
                try {
                    inputStream = _scimRestApi.doRawGet(getSchemasUrl);
                    // Get the list response
                    ListResponse<Schema> listResponse = readSchemaList(inputStream);
                    totalResults = listResponse.getTotalResults();

                    // Extract resources
                    if (listResponse != null && !Util.isEmpty(listResponse.getResources())) {
                        for (Schema schema : listResponse.getResources()) {
                            resultList.addResource(schema);
                            returnedCount++;
                        }
                    }
                } finally {
                    // Closed in finally, so every page's stream is released even if parsing or
                    // paging throws.
                    closeInputStream(inputStream);
                }
                // SCIM paging is 1-based: advance by the number of items returned and stop once the
                // next start index passes the reported total or a page comes back empty. For
                // example, with totalResults 120 and full pages, pages start at 1, 51 and 101, then
                // startIndex becomes 121 and the loop ends. A total of 0 still costs one request.
                startIndex = startIndex + returnedCount;
                if (returnedCount == 0 || totalResults < startIndex) {
                    finished = true;
                }
            }
        } catch (Exception exception) {
            if (exception instanceof IOException) {
                // For an IOException, its cause is wrapped when present, otherwise the exception
                // itself.
                throw new ConnectorException((exception.getCause() != null) ? exception.getCause() : exception);
            } else {
                // Catch other type of exceptions, if needed
                throw new ConnectorException(exception);
            }
        }
        return resultList;
    }

    /**
     * Parse and read Schema List from the data provided from the API.
     * @param inputStream  -- data read from the API.
     * @return  -- list of schemas as Scim2 object ListResponse.
     * @throws SCIMException
     * @throws IOException
     */
    public ListResponse<Schema> readSchemaList(InputStream inputStream) throws SCIMException, IOException  {
        // The empty body makes an anonymous subclass, which keeps the Schema type argument
        // readable at runtime through its generic superclass.
        ListResponse<Schema> schemaList = new ListResponse<Schema>() {
        };
        // A null stream yields an empty list. Common attributes are still appended to it.
        if (inputStream != null) {
            JSONReader jreader = new JSONReader(this);
            final String responseStr = SCIM2Connector.convertInputStreamToString(inputStream);
            LOG.debug(() -> "Response returned: " + responseStr);
            jreader.fromString(responseStr, schemaList);
        }

        // This calls the superclass overload that takes the list, not the Schema overload defined
        // below.
        super.appendCommonAttributes(schemaList);
        return schemaList;
    }

    /**
     * Get the resource types
     *
     * @return ListResponse of type ResourceType
     */
    public ListResponse<ResourceType> getResourceTypes() {
        boolean finished = false;
        int startIndex = 1;
        int pageSize = 50;
        int totalResults = 0;
        ListResponse<ResourceType> resultList = new ListResponse<>();
        try {
            while (!finished) {
                //Build Get URL
                String wsapiUrl = _scimRestApi.buildWsapiUrl();
                String getResourceTypesUrl = wsapiUrl.concat(SCIM2_RESOURCE_TYPES_ENDPOINT + "?startIndex=" + startIndex + "&count=" + pageSize);
                LOG.debug(() -> "Get Resource Types URL: " + getResourceTypesUrl);

                InputStream inputStream = null;
                int returnedCount = 0;
                try {
                    inputStream = _scimRestApi.doRawGet(getResourceTypesUrl);
                    // From the stream, get resource type list
                    ListResponse<ResourceType> listResponse = readResourceTypeList(inputStream);
                    totalResults = listResponse.getTotalResults();

                    // Extract resources
                    if (listResponse != null && !Util.isEmpty(listResponse.getResources())) {
                        for (ResourceType resourceType : listResponse.getResources()) {
                            resultList.addResource(resourceType);
                            returnedCount++;
                        }
                    }
                } finally {
                    closeInputStream(inputStream);
                }
                // Same 1-based paging rule as getSchemas: with totalResults 120 and full pages,
                // requests start at 1, 51 and 101, and a total of 0 stops after the first request.
                startIndex = startIndex + returnedCount;
                if (returnedCount == 0 || totalResults < startIndex) {
                    finished = true;
                }
            }
        } catch (Exception exception) {
            // A NullPointerException that carries a message is rethrown as
            // IllegalArgumentException with that message. Anything else becomes
            // ConnectorException.
            if (exception instanceof NullPointerException && exception.getMessage() != null) {
                //Throw appropriate Exception based on a message
                throw new IllegalArgumentException(exception.getMessage());

            } else if (exception instanceof IOException) {
                throw new ConnectorException((exception.getCause() != null) ? exception.getCause() : exception);
            } else {
                // Catch other type of exceptions, if needed
                throw new ConnectorException(exception);
            }
        }
        return resultList;
    }

    /**
     * Parse and read Resource type list from the data provided from the API.
     * @param inputStream -- data read from the API.
     * @return list of resource type as Scim2 object ListResponse.
     * @throws SCIMException
     * @throws IOException
     */
    public ListResponse<ResourceType> readResourceTypeList(InputStream inputStream) throws SCIMException, IOException  {
        // Anonymous subclass for the same reason as in readSchemaList. Unlike that method, no
        // common attributes are appended here.
        ListResponse<ResourceType> resourceTypesList = new ListResponse<ResourceType>() {};
        if (inputStream != null) {
            JSONReader jreader = new JSONReader(this);
            final String responseStr = SCIM2Connector.convertInputStreamToString(inputStream);
            LOG.debug(() -> "Response returned: " + responseStr);
            jreader.fromString(responseStr, resourceTypesList);
        }
        return resourceTypesList;
    }

    /**
     * Adds the common attributes like "id" to the schema.
     *
     * @param abstractSchema -- the schema to which attributes are added.
     */
    protected void appendCommonAttributes(final Schema abstractSchema) {
        // A null schema is ignored. An existing "id" attribute is left as it is; one is only added
        // when missing.
        if (abstractSchema != null) {
            SchemaAttribute attribute = abstractSchema.getAttribute("id");
            if (attribute == null) {
                attribute = new SchemaAttribute();
                attribute.setName("id");
                attribute.setType(SchemaAttribute.Type.STRING);
                attribute.setCaseExact(true);
                attribute.setRequired(true);
                attribute.setMutability(SchemaAttribute.Mutability.readOnly);
                attribute.setReturned(SchemaAttribute.Returned.ALWAYS);
                abstractSchema.addAttribute(attribute);
            }
        }
    }

    /**
     * Loads the bundled fixed-schema JSON array. The stream is closed even when parsing throws.
     */
    protected JSONArray getJSONArrayOfSchema() throws JSONException, IOException {
        final String FIXED_SCHEMA_RESOURCE = "branobex/scim/common/scimFixedSchemas.json";

        // Find the resource by name in the classloader where AbstractSCIMContext
        // was loaded.
        ClassLoader schemaLoader = AbstractSCIMContext.class.getClassLoader();
        // A null class loader means the bootstrap loader, so the system loader is used instead.
        if (null == schemaLoader) {
            schemaLoader = ClassLoader.getSystemClassLoader();
            if (null == schemaLoader) {
                throw new NullPointerException("ClassLoader was null");
            }
        }

        InputStream in = schemaLoader.getResourceAsStream(FIXED_SCHEMA_RESOURCE);
        JSONArray returnValue = null;
        try {
            returnValue = new JSONArray(new JSONTokener(in));
        } finally {
            if (null != in) {
                in.close();
            }
        }
        return returnValue;
    }

    /**
     * Overriding super.getSchema and making HTTP GET (from endpoint) call
     * for Schema Id.
     *
     * @param schemaId Schema Id
     * @return Schema Schema Object
     * @throws SCIMException SCIMException
     */
    @Override
    public Schema getSchema(String schemaId) throws SCIMException {
        // Locally known schemas are served first. Only a miss triggers GET /Schemas/{schemaId},
        // and the result is not stored in the map.
        Schema returnSchema = super.getSchema(schemaId);
        if (returnSchema == null) {
            returnSchema = new Schema();
            // Build Get URL
            String wsapiUrl = _scimRestApi.buildWsapiUrl();
            // schemaId is appended to the path exactly as given.
            String schemaUrl = wsapiUrl.concat(SCIM2_SCHEMAS_ENDPOINT + "/" + schemaId);

            LOG.debug(() -> {
                return "Get Schema URL: " + schemaUrl;
            });
            InputStream inputStream = null;
            try {
                inputStream = _scimRestApi.doRawGet(schemaUrl);
                JSONReader jreader = new JSONReader(this);
                final String responseStr = SCIM2Connector.convertInputStreamToString(inputStream);
                LOG.debug(() -> {
                    return "Response returned: " + responseStr;
                });
                jreader.fromString(responseStr, returnSchema);
            } catch (Exception e) {
                LOG.warn(() -> {
                    return "Schema not found:" + schemaId + " , " + e.getMessage();
                });
                returnSchema = null;
            } finally {
                closeInputStream(inputStream);
            }
        }
        return returnSchema;
    }

    /**
     * Overriding super.getResourceType and making HTTP GET (from endpoint)
     * call for ResourceType Id.
     *
     * @param resourceTypeIdOrName ResourceType Id
     * @return ResourceType ResourceType Object
     * @throws SCIMException SCIMException
     */
    @Override
    public ResourceType getResourceType(String resourceTypeIdOrName) throws SCIMException {

        // Locally known resource types are served first. Only a miss triggers GET
        // /ResourceTypes/{id or name}.
        ResourceType returnResourceType = super.getResourceType(resourceTypeIdOrName);
        if (returnResourceType == null) {
            returnResourceType = new ResourceType();
            // Build Get URL
            String wsapiUrl = _scimRestApi.buildWsapiUrl();
            String resourceTypeUrl = wsapiUrl.concat(SCIM2_RESOURCE_TYPES_ENDPOINT + "/" + resourceTypeIdOrName);

            LOG.debug(() -> {
                return "Get ResourceType URL: " + resourceTypeUrl;
            });

            InputStream inputStream = null;
            try {
                inputStream = _scimRestApi.doRawGet(resourceTypeUrl);
                JSONReader jreader = new JSONReader(this);
                final String responseStr = SCIM2Connector.convertInputStreamToString(inputStream);
                LOG.debug(() -> {
                    return "Response returned: " + responseStr;
                });
                jreader.fromString(responseStr, returnResourceType);
            } catch (Exception e) {
                LOG.warn(() -> {
                    return "ResourceType not found:" + resourceTypeIdOrName + " , " + e.getMessage();
                });
                returnResourceType = null;
            } finally {
                closeInputStream(inputStream);
            }
        }
        return returnResourceType;
    }

    /**
     * Method to close the InputStream
     *
     * @param inputStream input stream to be closed
     */
    private void closeInputStream(InputStream inputStream)  {
        // Close failures are only logged. If they were thrown, they would replace an exception
        // already propagating from the caller's try block.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.warn(() -> {
                    return "Unable to close inputStream, " + e.getMessage();
                });
            }
        }
    }
}
