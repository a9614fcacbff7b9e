package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.RFC4180LineParser;

public class DelimitedFileConnector extends AbstractFileBasedConnector {

	private static ConnectorLogger log = ConnectorLogger.getLogger(DelimitedFileConnector.class);

    	public boolean isGroupSchema(Schema schema) {
		Application app = getApplication();
		// False when either the application or the schema is missing. Otherwise a schema counts as
		// a group schema only if the application defines a group attribute for its object type.
		return (app != null && schema != null) ? (app.getGroupAttribute(schema.getObjectType()) != null) : false;
	}

    /* (non-Javadoc)
     * @see branobex.connector.AbstractFileBasedConnector#getDefaultAttributes()
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
		// The order of this list is the order in which the definitions are returned.
		List DefaultAttrs = new ArrayList();

	// ->	Defines how to split the file content into tokens
		    AttributeDefinition defaultDelimiter = new AttributeDefinition("delimiter", "string","Specify a delimiter which will be used to split the file content into tokens using the parsing rules defined in RFC4180. You must specify either this option or the regularExpression option.");
		    DefaultAttrs.add(defaultDelimiter);
		    // Each parsing option is listed twice: once under its plain name and once through
		    // duplicateInNamespace.
		    DefaultAttrs.add(duplicateInNamespace(defaultDelimiter));
		    
		    AttributeDefinition regEx=new AttributeDefinition("regularExpression", "string","Regular expression that will be used to split the file contents into into tokens. You must specify either this option or the delimiter option.");
		    DefaultAttrs.add(regEx);
		    DefaultAttrs.add(duplicateInNamespace(regEx));
			AttributeDefinition regExMultiLine = new AttributeDefinition("regExMultiLineMode", "boolean","When using regularExpression select this option to enable regexp's multi-line mode when the data in the file spans more then one line.", false);
			DefaultAttrs.add(regExMultiLine);
			DefaultAttrs.add(duplicateInNamespace(regExMultiLine));

	// ->	Optional settings that effect parsing
			//Attribute to determine if the first line in the file is the header or not

		    AttributeDefinition rowHeader= new AttributeDefinition ("hasHeader", "boolean","Select this option if the delimited file has a header. It has two purposes. First, if enabled this option will skip the first line in the file and will not include it in the dataset. Additionally, if there isn't a list of columNames configiured on the application, it will read and use the column names from the first line of the file.");
		    DefaultAttrs.add(rowHeader);
		    DefaultAttrs.add(duplicateInNamespace(rowHeader));
			//->	Number of Lines to Skip at the beginning of a file (ie NOT including the header)
		    AttributeDefinition rowsSkip=new AttributeDefinition("numberOfLinesToSkip", "int","If hasHeader mode is enabled the first line will be skipped, AND then the specified number of lines will be skipped.  If hasHeader is NOT enabled then just the number of lines will be skipped.");
		    DefaultAttrs.add(rowsSkip);
		    DefaultAttrs.add(duplicateInNamespace(rowsSkip));
			//->	Prefix which marks a line as a comment that the connector should skip
			branobex.object.AttributeDefinition commentChar=new AttributeDefinition("commentCharacter", "string","Allows a string to be specified and if any line in the data file starts with that value, it will be skipped. The name implies a single character can only be entered, but the connector supports any sequence of characters.");
			DefaultAttrs.add(commentChar);
			DefaultAttrs.add(duplicateInNamespace(commentChar));
			//->	Rule converting the tokens of each row into a map
			DefaultAttrs.add(new AttributeDefinition("buildMapRule", "string","A rule that will be called for each row in the datafile, the rule will convert the string tokens from the data file and to a Map representation. The default behavior builds a map with the contents keyed by the column name."));			//->	Stop parsing when a line has the wrong number of columns
			branobex.object.AttributeDefinition wrongColLen=new AttributeDefinition("stopIfLineHasWrongColumnLength", "boolean","If true, parsing will stop if there a line is encountered that does not match the number of columns listed on the application either by the first line or by the explicit column list.", false);
			DefaultAttrs.add(wrongColLen);
			DefaultAttrs.add(duplicateInNamespace(wrongColLen));

			//Add the base and merge attributes, each also duplicated into the namespace
		List baseAttrs=getBaseAttributes();
		DefaultAttrs.addAll(baseAttrs);
		// The base and merge lists each get a namespaced copy as well, so both forms are returned.
		DefaultAttrs.addAll(addInNamespace(baseAttrs));
		List mergeAttrs=getMergeAttributess();
		DefaultAttrs.addAll(mergeAttrs);
		DefaultAttrs.addAll(addInNamespace(mergeAttrs));
		return DefaultAttrs;
    }

	protected List<AttributeDefinition> getMergeAttributess() {
		List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
		//The required bit to make merging happen
		attributes.add(new AttributeDefinition("mergeRows", "boolean", "If the data for an identity spans multiple lines and has to be merged, select this option."));
		attributes.add(new AttributeDefinition("isCaseInsensitiveMerge", "boolean", "If we are merging and we want that to merge without regard to case."));
		attributes.add(new AttributeDefinition("indexColumn", "string", "If merging rows, specify which column name stores the unique identifier."));
		attributes.add(new AttributeDefinition("isSortedByIndexColumn", "boolean", "If merging rows AND the data is sorted by the index column, select this option. Sorting the data by the specified index column will help increase performance."));
		
		// This is multi-valued, and its order must match the column order in the file.
		AttributeDefinition attrDef = new AttributeDefinition("columnNames", "string", "Column names and order as they are listed in the input file");
		attrDef.setMultiValued(true);
		attributes.add(attrDef);
		
		// Only attributes2 is added to the list. Reassigning attrDef does not change the
		// columnNames definition that was already added.
		AttributeDefinition attributes2 = attrDef = new AttributeDefinition("mergeColumns", "string", "If merging rows, configure which rows should be merged.  You can further customize which rows are merged by specifying a merge map rule, to do the merging.");
		attributes2.setMultiValued(true);
		attributes.add(attributes2);
		attributes.add(new AttributeDefinition("mergeMapsRule", "string", "A rule that will be called for each row that have matching index columns. The rule will recieve the exising map along with the newly parsed map.  The default behavior builds a combined Map using the original object and mergings attributes specified in the mergeAttributes config item."));
		return attributes;
	}
	
	public List<AttributeDefinition> getBaseAttributes() {
		List baseAttrs = new ArrayList();
		//Destination File Locations
		baseAttrs.add(new AttributeDefinition("filetransport", "string", "Which file transport should be used when retrieving files from this application. (local, scp, ftp)", true, "local"));
		baseAttrs.add(new AttributeDefinition("host", "string", "If using ftp or scp enter the name of host from which the file can be transfered."));
	    baseAttrs.add(new AttributeDefinition("transportUser", "string", "User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports."));
	    baseAttrs.add(new AttributeDefinition("transportUserPassword", "secret", "User's password."));
	    baseAttrs.add(new AttributeDefinition("file", "string", "FileName"));
		baseAttrs.add(new AttributeDefinition("fileEncoding", "string", "The file encoding that should be used when readig the file, if left blank the default file.encoding will be used."));
		AttributeDefinition mapResourceObjectRule = new AttributeDefinition("mapToResourceObjectRule", "string", "A rule that will be called for each unique map created from the datafile, the rule should convert (potentially merged) Map object built from the data file to a ResourceObject. The default behavior builds a ResourceObject using the schema to build a resource object.");
		baseAttrs.add(mapResourceObjectRule);

		AttributeDefinition filterStringAttr = new AttributeDefinition("filterString", "string", "String representation of the sailpint.object.Filter object which can be used to filter certain lines from the data set.");
		baseAttrs.add(filterStringAttr);
		// Empty records are filtered by default.
		AttributeDefinition filterEmptyRecordsAttr = new AttributeDefinition("filterEmptyRecords", "boolean", "Option to allow filtering records empty records parsed from the data source. This is useful when the data will contain lines that contain only the delimeter.", false, Boolean.valueOf(true));
		baseAttrs.add(filterEmptyRecordsAttr);
	    
	    //Add preIterateRule attribute
		AttributeDefinition preIterataRuleAttr = new AttributeDefinition("preIterateRule", "string", "Rule called before the iteration process begins.", false);
		baseAttrs.add(preIterataRuleAttr);
	    
	    //Add postIterateRule attribute
		AttributeDefinition postIterateRuleAttr = new AttributeDefinition("postIterateRule", "string", "Rule called after the iteration process has completed.", false);
		baseAttrs.add(postIterateRuleAttr);

		// Partition settings default to auto mode. The object count has no default and applies
		// only in manual mode.
		baseAttrs.add(new AttributeDefinition("partitionMode", "string", "Partition Mode ( auto or manual )", false, "auto"));
		baseAttrs.add(new AttributeDefinition("partitionObjectCount", "string", "Numner of objects per partition (Manual Mode Only)", false, null));
		
		return baseAttrs;
	}

	protected List<AttributeDefinition> getPartitionConfigs(
	) {
		List partAttrs = new ArrayList<AttributeDefinition>();
		// These are the same two partition definitions that close getBaseAttributes.
		partAttrs.add(new AttributeDefinition("partitionMode", "string", "Partition Mode ( auto or manual )", false, "auto"));
		partAttrs.add(new AttributeDefinition("partitionObjectCount", "string", "Numner of objects per partition (Manual Mode Only)", false, null));
		return partAttrs;
	}


	public List<Schema> getDefaultSchemas() {
 		// There are no default schemas, so callers receive null, not an empty list.
 		return null;

	}

    public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {
	    List<String> columnNames = null;
		Schema schema = null;

		//Create a mocked-up schema from the object type
		Schema mockedUpSchema = new Schema(objectType, objectType);

		//Try to do this from the column names attribute if it is set
		columnNames = getColumnNames(mockedUpSchema);
		// Configured column names take priority, and the file is not opened at all in that case.
		// The file header is read only when no column names are set.
		if (Util.size(columnNames) > 0) {
			schema = stringListToSchema(objectType, columnNames);
		} else {
		    // otherwise we'll have to read the column names from the file header
		    boolean hasHeader = getBooleanAttribute("hasHeader");
		    
		    if (hasHeader) {
		    	String fileDest = null;
		    	String filename = null;
		    	InputStream fileStream = null;
		    	BufferedReader buffer = null;

		    	try {
			    	fileDest = getFileDestination(mockedUpSchema);
			    	filename = getFileName(mockedUpSchema);
			    	//A group schema without its own file has no header to read
			    	if (isGroupSchema(mockedUpSchema) && (String)getSchemaConfig(mockedUpSchema, "file", false)==null){
			    		return null;
			    	}
	    	    	fileStream = getFileStream(filename, fileDest);
	    	    	// A null stream is reported as an error that names the file, not as an empty
	    	    	// schema.
	    	    	if (fileStream == null) {
	    	    		throw new  ConnectorException(new Message(
	    	    				"err_msg_delimited_filestream_error", filename));
	    	    	}

	    	    	buffer = createBufferedReader(new BufferedInputStream(
	    	    			fileStream));
	    	    	//Figure out what the connector should use as a delimiter for the file
	    	    	Character delimiter = getDelimiter(mockedUpSchema);
	    	    	
	    	    	// Header discovery always needs a delimiter, even though regularExpression is
	    	    	// offered as an alternative for parsing.
	    	    	if (delimiter == null) {
						throw new ConnectorException(new Message(
								"err_msg_delimited_delimiter_not_defined"));
					}

	    	    	//read the columns names from the header
					RFC4180LineParser lineParser = new RFC4180LineParser(delimiter);
					// Reads the first line of the file as the column names. Only the delimiter
					// path can do this, so a header file configured with regularExpression alone
					// fails discovery at the delimiter check.
					columnNames = readColumnsFromHeader(lineParser, buffer);

		    	} catch (GeneralException e1) {
					// Wraps GeneralException from the file and config helpers, because this method
					// only declares ConnectorException.
					throw new ConnectorException(e1);
			} finally {
	    	    // make sure we close the streams
	    	    try {
		    	    // Errors while closing are only logged, so they never replace the schema being
		    	    // returned or the exception already being thrown.
		    	    if (fileStream != null) {
		    	    	fileStream.close();
		    	    	fileStream = null;
		    	    }
		    	    if (buffer != null) {
		    	    	buffer.close();
		    	    	buffer = null;
		    	    }
	    	    } catch (Exception e) {	    	    	
				log.error(() -> "Error cleaning up file streams.", e);	    	    	
	    	    }
			}
		    } else {
	    	// Without column names and without hasHeader there is no source for the schema, so
	    	// discovery fails for this object type.
	    	throw new ConnectorException(new Message("err_msg_delimited_header_column_error", objectType));
	    
		    }
		    
			// Reached only after the header has been read, since the other branch always throws.
			schema = stringListToSchema(objectType, columnNames);
		}
		return schema;
	}

	public List<Application.Feature> getSupportedFeatures() {
    	List<Application.Feature> features = new ArrayList<Application.Feature>();
    	
    	features.add(Application.Feature.DIRECT_PERMISSIONS);
        features.add(Application.Feature.NO_RANDOM_ACCESS);
        features.add(Application.Feature.DISCOVER_SCHEMA);
    	
    	return features;
	}

	protected InputStream runPreIterateRule(Schema schema)
			throws GeneralException {
		InputStream is = null;
		
		String ruleName = getStringAttribute("preIterateRule");
        if (ruleName != null) {
            // The rule receives application, log, schema and stats under these keys.
            Map ruleContext = new HashMap();
            ruleContext.put("application", getApplication());
            // The stats map is created once and then kept in the field, so the rule can add to the
            // same map that is used after this call.
            if (_fileStats == null) {
                _fileStats = new HashMap<String, Object>();
            }
            ruleContext.put("log", log.getInnerLogger());
            ruleContext.put("schema", schema);
            ruleContext.put("stats", _fileStats);
            Object temp = runRule(ruleName, ruleContext);
            
            // The rule may pass back an InputStream, which is then returned to the caller
            if (temp != null) {
            	// The rule may return null, which means the default stream is used. Any other
            	// non-stream value is rejected.
            	if (!(temp instanceof InputStream)) {
            		throw new GeneralException("Cannot pass back a value that is not an InputStream!");
            	} else {
            		is = (InputStream) temp;
            	}
            }
        }
		
		// This is null when no preIterateRule is configured or when the rule returns nothing.
		return is;
	}

}
