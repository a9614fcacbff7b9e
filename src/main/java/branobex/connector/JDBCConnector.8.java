package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.connector.jdbc.JDBCExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class JDBCConnector extends AbstractConnector {
    private static ConnectorLogger log;
    private Collator _collator;

    /**
     * Close failures are logged, not thrown, so cleanup never masks an earlier error.
     */
    protected void closeResult(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (SQLException e) {
            log.error(() -> {
                return "Failure closing JDBC result set: " + e.getMessage();
            }, e);
        }
    }

    private boolean jdbcExcBucket;

    /**
     * Verifies that the object's identifier follows the previous one in the configured sort order.
     */
    private void checkOrder(ResourceObject other, String lastId) throws ConnectorException {
        Exception ce = null;
        // A null lastId marks the first object, so there is nothing to compare it with.
        if (lastId != null) {
            Collator collator = getCollator();
            String id = buildIdentifier(other);
            boolean isSortedDescending = getBooleanAttribute("sortedDescending");
            boolean supportUnstructuredData = getBooleanAttribute("supportUnstructuredData");
            if (supportUnstructuredData) {
                // Both identifiers get the same treatment so the collator compares like with like.
                id = encloseSpecialChar(id);
                lastId = encloseSpecialChar(lastId);
            }
            if (isSortedDescending == false) {
                // Equal identifiers pass. Only a step against the configured direction is an
                // error.
                if (collator.compare(id, lastId) < 0) {
                    ce = new Exception(new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_ascending_merge_exception_error", lastId, id).getLocalizedMessage());
                }
            } else  {
                if (collator.compare(id, lastId) > 0) {
                    ce = new Exception(new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_descending_merge_exception_error", lastId, id).getLocalizedMessage());
                }
            }
            if (ce != null) {
                // The flag picks the exception type: NoSuchElementException with a suggestion
                // text, or ConnectorException wrapping the ordering message.
                if (jdbcExcBucket) {
                    throw new NoSuchElementException(new Message(Message.Type.Info, "jdbc_msg_with_suggestion", new Object[] {InvalidConfigurationException.class.getSimpleName(), new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_merge_exception_error_suggestion").toString(), new Message(Message.Type.Info, null, JDBCExceptionOperationTypes.ITERATE, null).toString()}).toString() + ce);
                } else { 
                    throw new ConnectorException(ce);
                }
            }
        }
    }

    private Collator getCollator() throws ConnectorException {
        // Built once and cached. Later changes to the collator attributes do not affect this
        // instance.
        if (_collator == null) {
            String clan = getStringAttribute("collatorClassName");
            // A configured class name takes precedence over the locale attributes. The class needs
            // a public no-arg constructor and must be a Collator subclass.
            if (Util.isNullOrEmpty(clan)) {
                Locale loc = null;
                String lang = getStringAttribute("collatorLocalLang");
                if (lang != null) {
                    String country = getStringAttribute("collatorLocalCountry");
                    String variant = getStringAttribute("collatorLocalVariant");
                    if (Util.getString(variant) == null) {
                        // Fall back to the "collatorLocalVarient" attribute when the variant is
                        // blank.
                        variant = getStringAttribute("collatorLocalVarient");
                    }
                    // All three parts are needed for a full locale. Otherwise only the language is
                    // used.
                    if (lang != null && country != null && variant != null) {
                        loc = new Locale(lang, country, variant);
                    } else {
                        loc = new Locale(lang);
                    }
                }
                // Neither attribute is set, so use the JVM default locale.
                if (loc == null) {
                    loc = Locale.getDefault();
                }
                this._collator = Collator.getInstance(loc);
            } else {
                try {
                    Class<?> c = Class.forName(clan);
                    this._collator = (Collator) c.newInstance();
                } catch (Exception e) {
                    throw new ConnectorException("Failed to create collator object of type " + clan + ": " + e.toString());
                }
                if (this._collator == null) {
                    throw new ConnectorException("Collator class instance is null.");
                }
            }
        }
        return this._collator;
    }

    private AttributeDefinition duplicateInObjectTypeNamespace(AttributeDefinition ad, String objectType) {
        AttributeDefinition groupAttrDef = new AttributeDefinition();
        // Only the name is carried over, prefixed with the object type. "name" under "group"
        // becomes "group.name".
        groupAttrDef.setName(objectType + "." + ad.getInternalOrName());
        return groupAttrDef;
    }

    private String buildIdentifier(ResourceObject obj) {
        String id;
        if (obj == null) {
            id = null;
        } else {
            // A multiplex identity, when present, replaces the identity and instance altogether.
            String tmpStr = obj.getStringAttribute("IIQMultiplexIdentity");
            if (tmpStr != null) {
                id = tmpStr;
            } else {
               id = obj.getIdentity();
               String instance = Util.getString(obj.getInstance());
               if (instance != null) {
                   // The instance is appended without a separator, so identity "a1" with instance
                   // "b" gives "a1b".
                   id += instance;
               }
            }
        }
        return id;
    }

    String createFilterString(Filter filter) throws ConnectorException {
        SQLFilterVisitor v;
        try {
            v = new SQLFilterVisitor();
            // Visitor failures surface as ConnectorException.
            filter.accept(v);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
        return v.getStringValue();
    }

    Object escapeSQLValue(Object obj) {
        return this.escapeSQLValue(obj, true);
    }

    /**
     * Doubles single quotes and backslash-escapes '%', '_' and '\' in string values,
     * optionally wrapping the result in single quotes. Other values are returned unchanged.
     */
    Object escapeSQLValue(Object obj, boolean quoteString) {
        if (obj instanceof String) {
            StringBuilder sb = new StringBuilder((String) obj);
            if (quoteString) {
                sb.insert(0, '\'');
            }
            // Start after the inserted opening quote so it is not doubled. Each insertion steps i
            // past the added character, so the original one is not escaped twice. Unquoted
            // "O'Brien_x" becomes "O''Brien\_x"; quoted, it becomes "'O''Brien\_x'".
            int i = quoteString ? 1 : 0;
            while (i < sb.length()) {
                char c = sb.charAt(i);
                if ('\'' == c) {
                    sb.insert(i, '\'');
                    ++i;
                } else if ('%' == c || '_' == c || '\\' == c) {
                    sb.insert(i, '\\');
                    ++i;
                }
                ++i;
            }
            if (quoteString) {
                sb.append('\'');
            }
            return sb.toString();
        }
        return obj;
    }

    private static Object applySQLIgnoreCase(Object obj, boolean ignoreCase) {
        if (obj instanceof String) {
            String str = (String) obj;
            // Non-string values pass through unchanged.
            obj = "UPPER(" + str + ")";
        }
        return obj;
    }

    private static Object applyJavaIgnoreCase(Object obj, boolean ignoreCase) {
        if (obj instanceof String) {
            String str = (String) obj;
            // Uses the JVM default locale for case conversion.
            obj = str.toUpperCase();
        }
        return obj;
    }

    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount,
                                                 Filter filter, Map<String, Object> ops)
            throws ConnectorException {

        List<Partition> partitions = new ArrayList<Partition>();

        Schema schema = getSchema(objectType);
        boolean enabled = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));

        if (enabled) {

            List<String> sqls = Util.asList(getSchemaConfig(schema, "partitionStatements", isAccount(schema)));
            List<String> origSqls = sqls;
            List<String> partitionNames = Util.asList(getSchemaConfig(schema, "partitionNames", isAccount(schema)));
            List<String> origPartitionNames = partitionNames;
            List<String> filteredSqls = new ArrayList<String>();
            List<String> filteredPartitionNames = new ArrayList<String>();

            // Check to make sure we have SQL statements.
            if (Util.size(sqls) <= 0) {
                throw new ConnectorException(
                        "Partitioning was enabled on the application, but there are no configured statements.");
            }

            // Filter null SQL statements from the lists
            try {
                this.filterNullStatements(origSqls, filteredSqls, origPartitionNames, filteredPartitionNames);
            } catch (GeneralException e) {
                log.error(() -> "Failed to properly filter null SQL statements.  There is a coding error.", e);
                // Fall back to the unfiltered statements; the name list keeps whatever was
                // filtered before the failure.
                filteredSqls = origSqls;
            }

            int numSqls = filteredSqls.size();
            int numPartitionNames = filteredPartitionNames.size();

            if (Util.size(filteredSqls) > 0) {

                for (int i = 0; i < numSqls; i++) {

                    String sql = filteredSqls.get(i);
                    String partitionName = null;
                    // Partitions without a configured name get a generated one.
                    if (i < numPartitionNames) {
                        partitionName = filteredPartitionNames.get(i);
                    }

                    Partition p = new Partition();
                    p.setName(getPartitionName(objectType, i, filteredSqls.size(), sql, partitionName));
                    p.setAttribute("partitionStatement", sql);
                    p.setObjectType(objectType);

                    partitions.add(p);
                }
            }
        }

        // Callers get null, not an empty list, when partitioning is off or no statement survives
        // filtering.
        return (partitions.size() > 0) ? partitions : null;
    }

    private void filterNullStatements(List<String> origSqls, List<String> filteredSqls, List<String> origPartitionNames, List<String> filteredPartitionNames) throws GeneralException{


        if( Util.isEmpty(origSqls)){
            throw new GeneralException("Unable to filter SQL statements right now because illegal arguments were passed.");

        }
        if((!Util.isEmpty(origSqls))){
            int numSqls = origSqls.size();
            int numPartitionNames = (Util.isEmpty(origPartitionNames)) ? 0 : origPartitionNames.size();

            for( int i = 0; i < numSqls; i++ ){
                String tempSql = origSqls.get(i);
                if( tempSql != null ){
                    // Statements that are blank or start with "--" after trimming are dropped.
                    // Null entries are dropped too, and so is the partition name at the same
                    // index.
                    if( tempSql.trim().startsWith("--") || Util.isNothing(tempSql) ){
                        //This portion simply filters the sql to check if the sql statement starts with '--' or is null or whitespace and if that is the case, does not add it to the 'good' list.
                    } else{
                        filteredSqls.add(tempSql);
                        //make sure there are partition names to partition and i is within the index for the filtered names
                        if( (numPartitionNames > i) ){
                            filteredPartitionNames.add(origPartitionNames.get(i));
                        }
                    }
                }
            }
        }

    }

    private String getPartitionName(String objectType, int i, int numPartitions, String sql,
                                    String partitionName) {
        if (Util.isNullOrEmpty(partitionName)) {
            // Default names number partitions from 1, for example "Account partition 2 of 3. SQL
            // executed = ...".
            partitionName =
                    Util.capitalize(objectType) + " partition " + (i + 1) + " of " + numPartitions + ". "
                    + "SQL executed = " + sql;
        }
        /**
         * We can shave it and only showing up to MAX_PARTITION_NAME_LENGTH.
         **/
        int MAX_PARTITION_NAME_LENGTH = 450;
        int suggestedLength = MAX_PARTITION_NAME_LENGTH;
        Application app = getApplication();
        int lengthOfAppName = 0;
        if (app != null && !Util.isNullOrEmpty(app.getName())) {
            lengthOfAppName = app.getName().length();
        }
        // Reserve room for the application name plus three characters. For an application named
        // "HR" the cap is 450 - 5 = 445; shorter names are kept whole.
        int lengthOfAppReferral = lengthOfAppName + 3;
        int endIndex = suggestedLength - lengthOfAppReferral;
        int maxAcceptedIndex = partitionName.length();
        int safestFinalIndex = Math.min(maxAcceptedIndex, endIndex);
        String finalPartitionName = partitionName.substring(0, safestFinalIndex);

        return finalPartitionName;
    }

    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
            throws ConnectorException {

        String objectType = partition.getObjectType();

        // Partitions without an object type are read as accounts.
        if (objectType == null)
            objectType = "account";

        Map<String, Object> ops = new HashMap<String, Object>();
        // The partition travels in the options map under "partition", with no filter.
        ops.put("partition", partition);

        return iterateObjects(objectType, null, ops);
    }

}
