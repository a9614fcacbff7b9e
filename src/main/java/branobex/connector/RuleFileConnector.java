package branobex.connector;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * This Connector provides a mechanism for parsing files which are too complicated to be parsed with 
 * a regular expression.  A Rule is used to parse the next record of the file and selects the values 
 * from the file rather than a regular expression.
 */
public class RuleFileConnector extends DelimitedFileConnector {
    
    private static ConnectorLogger	log = ConnectorLogger.getLogger(RuleFileConnector.class);
	
    public static final String CONNECTOR_TYPE = "Rule File Parsing Connector";

    /**
     * Name of the Parameter used to pass in the Name of the 
     * Rule used for parsing each row of the flat file
     */
    public static final String CONFIG_PARSE_RULE = "parseRule";

    /**
     * Constructor
     *
     * @param app the application this connector reads for
     */
    public RuleFileConnector(Application app) {
        super(app);
    }

    /**
     * @see AbstractConnector#getConnectorType()
     */
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Overriden to return custom version of the iterator.  This iterator
     * will parse each row using the configured parse rule.
     * @see AbstractFileBasedConnector#getIterator(InputStream, Schema, Map)
     */
    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream  stream,
                                                            Schema       schema,
                                                            Map<String, Object> options) 
                    throws ConnectorException {
        return new RuleBasedParsingIterator(stream, schema, options);
    }

    /**
     * @see branobex.connector.AbstractConnector#getDefaultAttributes()
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> configParms =  getBaseAttributes();
        configParms.add(new AttributeDefinition(CONFIG_PARSE_RULE, "string",
                "A rule that will be called by the connecto to return each record from the file.  This "
                + "rule should be used in places where parsing the file using a regular expression cannot be used.  "
                + "This rule gets the File Stream and should retun a Map representation of the record.", true));
        return configParms;
    }

    /**
     * Iterator that calls the configured parse rule to
     * read each record from the file.
     */
    protected class RuleBasedParsingIterator extends
                    DelimitedFileConnector.FileContentsIterator {
        
        private BufferedReader _reader;
        
        private String _parseRuleName;
        
        /**
         * Constructor for the Iterator.
         * 
         * @param  is InputStream which can be used to parse the
         * file in the iterator.  This iterator will close the stream.
         * @param schema The schema defining the row.
         * @param options Options passed to the schema.
         * @throws ConnectorException if the parse rule is not configured
         */
        public RuleBasedParsingIterator(InputStream is, Schema schema,
                                        Map<String, Object> options) 
                      throws ConnectorException {
            super(is, schema, options);
            try {
                // A missing parse rule fails while the iterator is being built, before any line of
                // the file is read.
                this._parseRuleName = getRequiredStringAttribute(CONFIG_PARSE_RULE);
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
            
            // The reader is taken once and kept, so the lines skipped below are consumed before
            // the rule's first call.
            this._reader = this.getBufferedReader();
            
            // Skip the lines that were skipped.  Read until the number
            // of lines has been read.  The rule doesn't need to know that
            // they were skipped.
            int skipLines = getIntAttribute("numberOfLinesToSkip");
            // Zero or a negative count skips nothing.
            if(skipLines > 0) {
                AbstractFileBasedConnector.skipLines(this._reader, 
                                                     skipLines);
            }
            
        }
        
        /**
         * The next record from the rule that the schema's filterString doesn't filter out.
         */
        @Override
        public Map<String,Object> getNextCompleteRecord() 
            throws ConnectorException, GeneralException {
            Map<String,Object> nextRow = getNextRecord();
            while ( (nextRow != null) && shouldFilter(nextRow) ) {
                nextRow = getNextRecord();
            }
            return nextRow;
        }

        /**
         *  Parse the next line of the stream by calling the rule
         */
        private Map<String,Object> getNextRecord() 
            throws ConnectorException, GeneralException {
            
            Map<String,Object> nextRow = null;
            
            Map<String,Object> ruleArgs = new HashMap<String,Object>();
            ruleArgs.put("application", getApplication());
            ruleArgs.put("config", getAttributes());
            ruleArgs.put("schema", this.getSchema());
            ruleArgs.put("inputStream", this._bis);
            ruleArgs.put("reader", this._reader);            
            // The iterator's state field is passed on every call, which lets the rule keep values
            // between records.
            ruleArgs.put("state", this._state);

            // The same reader goes to the rule on every call, so its position carries from one
            // record to the next. The rule decides how many lines make up one record.
            Object resp = runRule(this._parseRuleName, ruleArgs);
            
            // A null result is returned as null. Any non-null result that is not a Map fails the
            // read with a ConnectorException.
            if(null != resp ){
                if (!(resp instanceof Map) ) {
                    throw new ConnectorException("Parsing rule must return a MAP");
                }
                // Only the outer type is checked here, so keys and values are used as the rule
                // supplied them.
                nextRow = (Map<String,Object>)resp;
            }
            
            return nextRow;
        }
        
        @Override
        public void close() {
            try {
                // The reader is closed before the stream. Each field is nulled after closing, so a
                // repeated close() does not close it again.
                if (null != this._reader) {
                    this._reader.close();
                    this._reader = null;
                }
                
                if (null != this._bis) {
                    this._bis.close();
                    this._bis = null;
                }
                
                // An IOException from an earlier close is only logged. It also skips the closes
                // after it, including this one.
                super.close();
            } catch (IOException io) {
                //Log IO Exception
                RuleFileConnector.log.warn(
                        () -> "Error closing reader while closing reader.", io);
            }
        }
    }
}
