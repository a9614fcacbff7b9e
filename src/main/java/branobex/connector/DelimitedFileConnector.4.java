package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.RFC4180LineParser;

/**
 * Connector that reads accounts and groups from delimited flat text files, with partitioning support.
 */
public class DelimitedFileConnector extends AbstractFileBasedConnector
{
    /**
     * Logger.
     */
    private static ConnectorLogger log = ConnectorLogger.getLogger(DelimitedFileConnector.class);

    /**
     * The data caches.
     * 
     * The key is the application name to allow multiple caches for the same connector/app combo.
     */
    public static Map<String, Map<String, DataCache>> _dataCaches;

    /**
     * Number of partitions generated, keyed by application name.
     */
    private static Map<String, Integer> _patitions = new HashMap<String, Integer>();

    /**
     * Class used to cache iterator during aggregation for performance.
     *
     */
    private static class DataCache
    {
        /**
         * Cache hash.
         */
        private Map<String, ResourceObject> _cache;

        /**
         * Resource object iterator.
         */
        private CloseableIterator<ResourceObject> _iterator;

        /**
         * Constructor.
         * @param iterator {@link CloseableIterator}s.
         * @param properties {@link Attributes}
         * @throws ConnectorException
         */
        public DataCache(CloseableIterator<ResourceObject> iterator, Attributes<String, Object> properties) throws ConnectorException
        {
            // The properties argument is not read here; the cache is filled entirely from the
            // iterator.
            _iterator = iterator;
            _cache = new HashMap<String, ResourceObject>();
            // Drains the whole iterator up front, so every later lookup is a map hit and the
            // iterator is spent once the constructor returns.
            buildCache();
        }
        
        /**
         * @param id key
         * @return {@link ResourceObject}
         * @throws ConnectorException
         */
        public ResourceObject getObject(String id) throws ConnectorException
        {
            ResourceObject ro = null;
            if (_cache != null) {
                // Returns null when no object has that identity.
                ro = _cache.get(id);
            }
            return ro;
        }

        /**
         * @throws ConnectorException
         */
        private void buildCache() throws ConnectorException
        {
            // Starts from an empty map, so calling this again never keeps objects from an earlier
            // build.
            _cache = new HashMap<String, ResourceObject>();

            if (_iterator != null) {
                ResourceObject ro = null;
    
                while (_iterator.hasNext()) {
                    ro = _iterator.next();
                    // Keyed by identity: when two objects share an identity, the one read later
                    // replaces the earlier.
                    _cache.put(ro.getIdentity(), ro); 
                }
            }
        }
    }

    /**
     * Generate a list of columns from the first line of a file.  
     * @return List of Column names.
     * @throws ConnectorException
     */
    protected List<String> readColumnsFromHeader(RFC4180LineParser parser, BufferedReader buffer) throws ConnectorException
    {
        List<String> cols = new ArrayList<String>();

        String line = null;
        ArrayList<String> header = null;

        try {
            // Read the first line to get the name of the columns.
            line = buffer.readLine();
            // Only the first line is read, which leaves the reader positioned at the first data
            // row.
            header = parser.parseLine(line);

            if (Util.size(header) > 0) {
                for (String col : header) {
                    if (col != null) {
                        cols.add(col.trim());
                    } else {
                        // Null header cells are kept as null entries so later column positions
                        // still line up with the data.
                        cols.add(col);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the header surfaces as a ConnectorException.
            throw new ConnectorException(new Message("err_msg_delimited_header_error").toString() +
                                         " " +
                                         new Message("err_msg_delimited_connector_exception", e.toString()).toString());
        }

        // Callers get null, not an empty list, when the header yields no columns.
        return (cols.size() > 0 ? cols : null);
    }

    /**
     * @param schema {@link Schema}
     * @return SPECIFIED DELIMITER
     * @throws ConnectorException
     */
    protected Character getDelimiter(Schema schema) throws ConnectorException
    {
        Character delimiter = null;
        
        String delimiterStr = (String)getSchemaConfig(schema, "delimiter");
        if (Util.getString(delimiterStr) != null) {
            if (delimiterStr.length() > 1) {
                if (delimiterStr.startsWith("\\u")) {
                    delimiter = (char)Integer.parseInt(delimiterStr.substring(2));
                    log.debug(()-> { return "delimiter was more then one character and started with \\u treating it as a unicode character."; });
                } else {
                    // Any other delimiter longer than one character is rejected.
                    throw new ConnectorException(new Message("err_msg_delimited_delimiter_is_not_correct"));
                }
            } else if (delimiterStr.length() == 1) {
                delimiter = delimiterStr.charAt(0);
            }
        }
        
        // Null when no delimiter is configured or the configured value is empty.
        return delimiter;
    }

    /**
     * @param defs List or {@link AttributeDefinition}
     * @return new list of attribute definitions with namespace columns
     */
    private List<AttributeDefinition> addInNamespace(List<AttributeDefinition> defs)
    {
        List<AttributeDefinition> allDefs = new ArrayList<AttributeDefinition>();

        if (Util.size(defs) > 0) {
            for (AttributeDefinition def : defs) {
                allDefs.add(duplicateInNamespace(def));
            }
        }

        return allDefs;
    }

    /**
     * @param def  {@link AttributeDefinition}
     * @return def {@link AttributeDefinition}
     */
    private AttributeDefinition duplicateInNamespace(AttributeDefinition def)
    {
        return duplicateInNamespace(def, "group");
    }

    /**
     * @param def {@link AttributeDefinition})
     * @param namespace Namespace
     * @return def namespace attribute
     */
    private AttributeDefinition duplicateInNamespace(AttributeDefinition def, String namespace)
    {
        AttributeDefinition groupAttrDef = new AttributeDefinition();
        // Works on a copy so the definition passed in is left unchanged.
        groupAttrDef.assimilate(def);
        // Prefix the name with the namespace.
        groupAttrDef.setName(namespace + "." + def.getInternalOrName());

        return groupAttrDef;
    }

    /**
     * Clear previously cached data created from delimiter file connector step.
     */
    public static void clearDataCache()
    {
        if (_dataCaches != null) {
            _dataCaches.clear();
        }
    }

    /**
     * @return String name of the application
     * @throws ConnectorException connector exception
     */
    private String getCacheKey() throws ConnectorException
    {
        String cacheKey = null;

        Application app = getApplication();
        if (app != null) {
            cacheKey = app.getName();
        } else {
            // The application name is the cache key, so caching cannot proceed without an
            // application.
            throw new ConnectorException(new Message("err_msg_delimited_application_is_null"));
        }

        return cacheKey;
    }

    /**
     * @param schema {@link Schema}
     * @param iterator {@link CloseableIterator}s.
     * @return {@link DataCache}
     * @throws ConnectorException
     */
    private synchronized DataCache getDataCache(Schema schema, CloseableIterator<ResourceObject> iterator) throws ConnectorException
    {
        DataCache cache = null;

        if (_dataCaches == null) {
            _dataCaches = new HashMap<String, Map<String, DataCache>>();
        }

        String cacheKey = getCacheKey();

        Map<String, DataCache> typeCache = _dataCaches.get(cacheKey);

        if (typeCache == null) {
            typeCache = new HashMap<String, DataCache>();
        }

        // Caches are nested: application name first, then schema object type.
        cache = typeCache.get(schema.getObjectType());

        // The iterator is consumed only when no cache exists yet for this application and object
        // type; on later calls the iterator passed in is not read.
        if (cache == null) {
            cache = new DataCache(iterator, getAttributes());
            typeCache.put(schema.getObjectType(), cache);
            // Registers the type map as well, since a map created just above is not yet stored.
            _dataCaches.put(cacheKey, typeCache);
        }

        return cache;
    }

    /**
     * @param partition {@link Partition}
     * @return {@link CloseableIterator}s
     * @throws ConnectorException connector exception
     */
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException
    {
        if (partition == null) {
            throw new ConnectorException(new Message("err_msg_delimited_partition_is_null"));
        }
        
        // parse objectype on partition
        String objectType = partition.getObjectType();
        if (objectType == null) {
            // A partition without an object type is read as accounts.
            objectType = "account";
        }
        // get required schema for target objectype
        Schema schema = getSchema(objectType);
      
        CloseableIterator<ResourceObject> source;
        try {
            // get the required iterator 
            source = getIterator(getStream(schema), schema, null);
        } catch (GeneralException e) {
            // The GeneralException is replaced by a connector message.
            throw new ConnectorException(new Message("err_msg_delimited_error_retrieving_iterator"));
        }
        // The full file iterator is wrapped so only the objects belonging to this partition are
        // returned.
        CloseableIterator<ResourceObject> it = new PartitionIterator(source, partition);
        return it;
    }

    /**
     * @param objectType Object type.
     * @param suggestedPartitionCount Suggested number of partitions to generate.
     * @param filter  Filter used to screen unnecessary objects.
     * @param ops Various options that can be used by connectors.
     * @return a list of partition objects.
     * @throws ConnectorException connection exception.
     */
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException
    {
        List<Partition> partitions = null;
        
        Schema schema = getSchema(objectType);
        boolean isGroupSchema = isGroupSchema(schema);

        String mode = null;
        if (isGroupSchema) {
            mode = (String)getSchemaConfig(getSchema(objectType), "partitionMode", false);
        } else {
            mode = (String)getSchemaConfig(getSchema(objectType), "partitionMode", true);
        }
        
        boolean auto = true;
        // -1 means no forced partition size, leaving sizing to the calculator.
        int forcedSize = -1;
        if (Util.nullSafeCompareTo(mode, "manual") == 0) {
            // Only "manual" turns off automatic partitioning; a missing mode keeps it on.
            auto = false;
            
            // Check for a configuration override for the partition size...
            String forcedSizeStr = null;
            if (isGroupSchema) {
                forcedSizeStr = (String)getSchemaConfig(getSchema(objectType), "partitionObjectCount", false);
            } else {
                forcedSizeStr = (String)getSchemaConfig(getSchema(objectType), "partitionObjectCount", true);
            }
            if (forcedSizeStr != null) {
                forcedSize = Util.atoi(forcedSizeStr);
                // A configured size below 1 is raised to 1, so every partition holds at least one
                // object.
                if (forcedSize < 1) {
                    log.warn(() -> { return "Partition object size was set to 0, defaulting to 1.";});
                    forcedSize = 1;
                }    
            }
        }

        Map<String, Object> options = new HashMap<String, Object>();
        
        // Use the iterateObjects API on the connector to retrieve the objectType and filter against the iterator. 
        CloseableIterator<ResourceObject> it = iterateObjects(objectType, filter, options);
        
        // Setup the partition calculator.
        PartitionCalculator calc = new PartitionCalculator(objectType, suggestedPartitionCount, forcedSize, ops, it);
        try { 
            calc.analyze();
            partitions = calc.getPartitions(auto);
            String applicationName = getApplication().getName();
            // Records how many partitions were generated for this application.
            _patitions.put(applicationName, partitions.size());
        } finally {
            // The iterator is closed even when analysis or partitioning throws.
            if (it != null) {
                it.close();
                it = null;
            }
        }
        
        return partitions;
    }
}
