package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class DelimitedFileConnector extends AbstractFileBasedConnector {
    private static ConnectorLogger log = ConnectorLogger.getLogger(DelimitedFileConnector.class);

    // Per application name: whether the pre-iterate rule has already been run.
    private static Map<String, Boolean> _runPreIteraterule = new HashMap<String, Boolean>();
    
    @Override
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> mergedObject) {
        Attributes config = getAttributes();
        if(config == null){
            config = new Attributes();
        }

        // The merge-column list is stored under this key only while the key holds null. If there
        // are no merge columns, null is stored again and the list is recomputed on every call.
        // When getAttributes() returns null, the value goes into a local Attributes and is not
        // kept.
        Object currentVal = config.get("dontTranformCsvsToListAttrs");
        if(currentVal == null) {
            List<String> dontTransform = null;
            try{
                List<String> mergeColumns = getMergeColumns(schema);
                if(Util.size(mergeColumns) > 0){
                    dontTransform = new ArrayList<String>();
                    for(String e : mergeColumns){
                        // Merge columns for which Util.getString returns null are left out.
                        if(Util.getString(e) != null){
                            dontTransform.add(e);
                        }
                    }
                }
            } catch (ConnectorException e){
                // Wrapped because this override declares no checked exceptions.
                throw new RuntimeException(e);
            }

            config.put("dontTranformCsvsToListAttrs", dontTransform);
        }
        
        if(!Util.isEmpty(mergedObject)){
            
            // The identity check applies only when no mapping rule is set and the transport is
            // "local".
            if(getStringAttribute("mapToResourceObjectRule") == null && "local".compareTo(getStringAttribute("filetransport"))==0){
                String idAttrName = getEffectiveAttribute(schema, schema.getIdentityAttribute());
                
                String identity = (String)coerceValue(new AttributeDefinition("identifier", "string"), mergedObject.get(idAttrName));
                if(Util.isEmpty(identity)){
                    log.error(() -> "Identity attribute [" + idAttrName + "]" + " was not found. Object [" + mergedObject + "]");
                    
                    throw new RuntimeException("Identity attribute [" + idAttrName + "]" + " was not found.");
                }
            }
        }
        return super.buildResourceObjectFromMap(schema, mergedObject);
    }

    /**
     * Parses a list of column headers into a map keyed by the headers with the
     * (trimmed) values of the row.
     * @param columns List of column headers
     * @param row List of raw values
     * @return Map of data
     */
    public static Map<String, Object> defaultBuildMap(final List<String> columns, final List<String> row) {
        return defaultBuildMap(columns, row, true);
    }

    /**
     * Columns past the end of the row are skipped, and null or empty values are left out of the
     * map, but the index still advances so later columns stay aligned. For example, columns [a, b,
     * c] and row [" x", ""] give {a="x"} when trimming.
     */
    public static Map<String, Object> defaultBuildMap(final List<String> columns, final List<String> row, final boolean trimValues) {
        int index = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        for (String column : columns) {
            if (row.size() > index) {
                final String value = row.get(index);
                if (value != null && value.length() > 0) {
                    map.put(column, (trimValues) ? (value.trim()) : (value));
                } else {
                    log.debug(() -> "Attribute [" + column + "] was null in file.");
                }
            }
            index++;
        }
        return map;
    }

    /**
     * Opens the file for the schema, then gives the pre-iterate rule a chance to supply a
     * different stream. If either step fails, the application's entry is removed from
     * _runPreIteraterule so the rule runs again on the next call.
     */
    private InputStream getStream(Schema schema) throws ConnectorException {
        String preRule = getStringAttribute("preIterateRule");
        String filePath = (String) getSchemaConfig(schema, "file");

        // When a pre-iterate rule exists and no file is configured, the file is not opened and the
        // rule alone must supply the stream.
        boolean filePathNullWithRule = (preRule != null && filePath == null);

        String appName = this.getApplication().getName();
        InputStream bufferedStream = null;

        try {
            if(!filePathNullWithRule){ 
                String fileDestination = getFileDestination(schema);
                filePath = getFileName(schema);   
                bufferedStream = this.getFileStream(filePath, fileDestination);
                if (bufferedStream == null) {
                    if (_runPreIteraterule.containsKey(appName)) {
                        _runPreIteraterule.remove(appName);
                    }
                    
                    throw new ConnectorException(new Message("err_msg_delimited_filestream_error", filePath));
                }
            }
            
            // the pre-iterate rule may supply an alternate stream
            InputStream altStream = null;
            
            // The rule runs when this application has no entry or a false entry. It is skipped
            // while the entry stays true, which is until a failure below removes it.
            boolean runPreIterateRule = (_runPreIteraterule.get(appName) == null || !_runPreIteraterule.get(appName)); 
            if(runPreIterateRule) {
                // mark the rule as run for this application before running it
                _runPreIteraterule.put(appName, true);
                altStream = this.runPreIterateRule(schema);
            }

            // A stream from the rule replaces the file stream. The file stream is closed first,
            // and a failure to close it is only logged.
            if (altStream != null) { 
                try {            
                    if (bufferedStream != null ) {
                        bufferedStream.close();
                    }
                } catch (IOException io) {
                    log.error(() -> {
                        String errorCloseMessage = "Error closing stream from data when attaching to alternate stream.";
                        return errorCloseMessage;
                    }, io);
                }

                bufferedStream = altStream;
            }
                          
            // Reached with no stream when the file was skipped and the rule was not run or
            // returned nothing.
            if (bufferedStream == null) {
                if (_runPreIteraterule.containsKey(appName)) {
                    _runPreIteraterule.remove(appName);
                }
                
                throw new ConnectorException(new Message("err_msg_delimited_no_stream_returned"));
            }
        } catch (GeneralException e) {
            if (_runPreIteraterule.containsKey(appName)) {
                _runPreIteraterule.remove(appName);
            }
            throw new ConnectorException(e);
        }

        return bufferedStream;
    }

    private boolean mergeRows(Schema schema) throws ConnectorException {

        boolean merge = false;
        Object o = getSchemaConfig(schema, "mergeRows");
        if (o != null) {
            merge = Util.otob(o);
        }
        return merge;
    }

    public String getFileDestination(Schema schema) throws ConnectorException {
        return (String) getSchemaConfig(schema, "fileDestination");
    }

    private String getIndexColumn(Schema schema) throws ConnectorException {
        String value = (String) getSchemaConfig(schema, "indexColumn");
        if (value == null) {
            // An index column is required, so a missing value is an error rather than a default.
            throw new ConnectorException(new Message("err_msg_delimited_index_column_is_null"));
        }
        return value;
    }

    private String getFilterString(Schema schema) throws ConnectorException {
        return (String) getSchemaConfig(schema, "filterString");
    }

    private List<String> getMergeColumns(Schema schema) throws ConnectorException {
        return (List<String>) getSchemaConfig(schema, "mergeColumns");
    }

    private int getNumberOfLinestoSkip(Schema schema) throws ConnectorException {
        int num = 0;
        Object o = getSchemaConfig(schema, "numberOfLinesToSkip");
        if (o != null) {
            num = Util.atoi(o.toString());
        }
        return num;
    }

    private boolean isCaseInsensitiveMerge(Schema schema) throws ConnectorException {
        boolean value = false;
        Object o = getSchemaConfig(schema, "isCaseInsensitiveMerge");
        if (o != null) {
            value = Util.otob(o);
        }
        return value;
    }

    private boolean isDataSorted(Schema schema) throws ConnectorException {
        // Data is treated as sorted by the index column unless configured otherwise.
        boolean value = true;
        Object o = getSchemaConfig(schema, "isSortedByIndexColumn");
        if (o != null) {
            value = Util.otob(o);
        }
        return value;
    }

    public List<String> getColumnNames(Schema schema) throws ConnectorException {
        return (List<String>) getSchemaConfig(schema, "columnNames");
    }

    public String getFileName(Schema schema) throws ConnectorException {
        String filePath = (String) getRequiredSchemaConfig(schema, "file");

        return filePath;
    }

    public String getCommentCharacter(Schema schema) throws ConnectorException {
        return (String) getSchemaConfig(schema, "commentCharacter");
    }

    public boolean filterEmptyRecords(Schema schema) throws ConnectorException {
        // Empty records are filtered unless configured otherwise.
        boolean filter = true;
        Object o = getSchemaConfig(schema, "filterEmptyRecords");
        if (o != null) {
            filter = Util.otob(o);
        }
        return filter;
    }

    public BufferedReader createBufferedReader(BufferedInputStream bis) throws ConnectorException {

        BufferedReader br = null;

        String fileEncoding = getStringAttribute("fileEncoding");
        // An unknown encoding name becomes a ConnectorException. Without a setting, the platform
        // default charset is used.
        if (fileEncoding != null) {
            try {
                br = new BufferedReader(new InputStreamReader(bis, fileEncoding));
            } catch (UnsupportedEncodingException e) {
                throw new ConnectorException(e);
            }

        } else {
            br = new BufferedReader(new InputStreamReader(bis));
        }

        return br;
    }
}
