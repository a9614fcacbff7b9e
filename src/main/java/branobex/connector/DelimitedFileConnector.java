package branobex.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import branobex.object.AttributeDefinition;
import branobex.tools.RFC4180LineParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import branobex.object.Partition;
import connector.common.logging.ConnectorTracingAspect;
import java.util.Iterator;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.tools.RFC4180LineIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import branobex.search.MapMatcher;
import java.util.NoSuchElementException;
import branobex.tools.RegExStreamParser;


public class DelimitedFileConnector extends AbstractFileBasedConnector {

	/**
	 * In-memory cache of the objects read from a file, keyed by identity.
	 * The file is read once and all objects are kept for later lookups.
	 * 
	 * @see getObject(String, String, Map) for the use case.
	 */
	private static class DataCache {
		// keys should be unique for Dictionary and Map and only
		// the last entry would be kept.
		private Map<String, ResourceObject> _cache;

		private CloseableIterator<ResourceObject> _iterator;

		/**
		 * Constructor of the cache.
		 * 
		 * @param iterator
		 *            CloseableIterator A File based iterator to retrieve
		 *            the proper data and store it in a cache for easy retrieval.
		 * @param attrs
		 *            Attributes<String,Object> The config attributes.
		 * @throws ConnectorException
		 */
		public DataCache(CloseableIterator<ResourceObject> iterator, Attributes<String, Object> attrs) throws ConnectorException {
			this._iterator = iterator;
			// initialize maps.
			this._cache = new HashMap<String, ResourceObject>();
			this.buildCache();
		}

		/**
		 * 
		 * @param id
		 *            String getObject by id.
		 * @return ResourceObject object stored in cache.
		 * @throws ConnectorException
		 */
		public ResourceObject getObject(String id) throws ConnectorException {
			ResourceObject ro = null;
			if (_cache != null) {
				ro = _cache.get(id);
			}
			return ro;
		}

		/**
		 * Builds the cache by reading all objects of the iterator.
		 * 
		 * @throws ConnectorException
		 *             thrown if the iterator fails
		 */
		private void buildCache() throws ConnectorException {
			// Replaces the map set up in the constructor, so a cache always reflects exactly one
			// full pass over the iterator.
			_cache = new HashMap<String, ResourceObject>();
			if (_iterator != null) {
				// Reads the iterator to its end. Callers get nothing back until the whole file has
				// been parsed.
				while (_iterator.hasNext()) {
					ResourceObject ro = (ResourceObject) _iterator.next();
					// When identities repeat, put overwrites, so only the last row with a given
					// identity is kept. A null identity is stored under the null key, which
					// HashMap allows.
					_cache.put(ro.getIdentity(), ro);
				}

			}
		}
	}

	private static ConnectorLogger log = ConnectorLogger.getLogger(DelimitedFileConnector.class);

	private static final String DEFAULT_APPLICATION_OBJECT_TYPE = "group";
	public static final String CONNECTOR_TYPE = "DelimitedFile";

	public static final String CONFIG_FILENAME = "file";
	public static final String CONFIG_USE_CACHE = "useMemoryCache";
	public static final String CONFIG_DELIMITER = "delimiter";
	public static final String CONFIG_REGEX = "regularExpression";
	public static final String CONFIG_REGEX_MULTILINED_MODE = "regExMultiLineMode";
	public static final String CONFIG_HAS_HEADER = "hasHeader";
	public static final String CONFIG_COLUMN_NAMES = "columnNames";
	public static final String CONFIG_FILTER = "filterString";
	public static final String CONFIG_FILTER_EMPTY_RECORDS = "filterEmptyRecords";
	public static final String CONFIG_SIMPLE_SEARCH_STRING = "simpleSearchString";
	public static final String CONFIG_MERGE_ROWS = "mergeRows";
	public static final String CONFIG_MERGE_COLUMNS = "mergeColumns";
	public static final String CONFIG_IS_CASE_INSENSITIVE_MERGE = "isCaseInsensitiveMerge";
	public static final String CONFIG_INDEX_COLUMN = "indexColumn";
	// not to be confused with MERGE, this is an indicator that the file is
	// sorted by the index column.
	public static final String CONFIG_IS_SORTED = "isSortedByIndexColumn";

	// some files may have comments in its headers which need to be skipped
	public static final String CONFIG_LINES_TO_SKIP = "numberOfLinesToSkip";

	public static final String CONFIG_COLUMN_LENGTH_STRICT = "stopIfLineHasWrongColumnLength";

	// should quotes around a field be ignored?
	public static final String CONFIG_IGNORE_QUOTES = "ignoreQuotes";
	public static final String OPTION_CLEAR_CACHE = "clearCache";

	public static final String CONFIG_COMMENT_CHARACTER = "commentCharacter";
	public static final String CONFIG_FILE_DESTINATION = "fileDestination";
	public static final String CONFIG_PARSE_TYPE = "parseType";
	public static final String CONFIG_DELIMITED_PARSE_TYPE = "delimited";
	public static final String CONFIG_REGEXP_PARSE_TYPE = "regexp";
	public static final String CONFIG_PRE_ITERATE_RULE = "preIterateRule";
	public static final String CONFIG_POST_ITERATE_RULE = "postIterateRule";
	public static final String CONFIG_FILE_ENCODING = "fileEncoding";

	public static final String CONFIG_SPACE = " ";

	/**
	 * Flag to indicate whether the connector is running as an aggregator instead of a provisioner.
	 */
	public boolean isAggregation = false;
	
	/**
	 * Static and possibly null. Every access has to check it before use.
	 */
	public static Map<String, Map<String, DataCache>> _dataCaches = null;
	
	private static Map<String, Integer> _patitions = Collections.synchronizedMap(new HashMap<String, Integer>());
	private static Map<String, Integer> _patitionsIndex = Collections.synchronizedMap(new HashMap<String, Integer>());
	private static Map<String, Boolean> _runPreIteraterule = Collections.synchronizedMap(new HashMap<String, Boolean>());

	private static final String ATT_START_OBJECT = "startObject";
	private static final String ATT_END_OBJECT = "endObject";
	public static final String CONFIG_PARTITION_OBJECT_COUNT = "partitionObjectCount";

	public DelimitedFileConnector(Application app) {
		super(app);
		isAggregation = false;
	}

	public String getConnectorType() {
		return DelimitedFileConnector.CONNECTOR_TYPE;
	}

	/**
	 * The purpose of this method is to simply retrieve the resultant data
	 * specified by this connector. The result will be the type of CSV file
	 * defined.
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options) throws ConnectorException {
		CloseableIterator<ResourceObject> iterator = null;
		Schema schema = getSchema(objectType);
		String appName = this.getApplication().getName();
		// Static map keyed by application name and shared by all instances. An existing entry is
		// never reset here.
		if ( !_runPreIteraterule.containsKey(appName)){
			_runPreIteraterule.put(appName, false);
		}
		
		InputStream stream = null;
		try {
			stream = getStream(schema);
			iterator = getIterator(stream, schema, options);
		} catch (GeneralException ge) {
			throw new ConnectorException(ge);
		} finally {
			if (iterator == null) {
				closeStream(stream);
			}
		}
		
		return iterator;
	}
	
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)throws SchemaNotDefinedException, ObjectNotFoundException, 
		ConnectionFailedException, ConnectorException	{
		ResourceObject ro = null;
		// Replaces a null options map so the clearCache lookup below cannot fail.
		if (options == null){
			options = new HashMap<String, Object>();
		}
		
		Schema schema = getSchema(objectType);
		if (schema == null) {
			throw new SchemaNotDefinedException(new Message("err_msg_delimited_schema_not_found", new Object[] { objectType }).toString());
		}
		
		CloseableIterator<ResourceObject> iterator = null;
		InputStream stream = null;
		try {
			stream = this.getStream(schema);
			iterator = this.getIterator(stream, schema, options);
			boolean hasCache = getBooleanAttribute(CONFIG_USE_CACHE);
			// without the cache, scan the file for the identity
			if (!hasCache) {
				// Stops at the first row whose identity matches. Later duplicates are never seen,
				// which differs from the cache path, where the last duplicate wins.
				while (iterator.hasNext()) {
					ResourceObject next = (ResourceObject) iterator.next();
					String id = next.getIdentity();
					// nullSafeCompare so we can match on null id's
					if (Util.nullSafeCompareTo(identity, id) == 0) {
						ro = next;
						break;
					}
				}
			} else {
				// The option value may be a String or a Boolean.
				Object clearCache = options.get(OPTION_CLEAR_CACHE);
				boolean clear = Util.otob(clearCache);
				if (clear){
					//for debugging print out a message to the log file
					log.debug(() -> "Clearing cache, options has clearCache flag enabled.");
					String cacheKey = getCacheKey();
					// The static cache map may never have been created, so the null check comes
					// before the removal.
					synchronized (DelimitedFileConnector.class) {
						if (_dataCaches != null){
							_dataCaches.remove(cacheKey);
						}
					}
				}
				DataCache cache = getDataCache(schema, iterator);
				ResourceObject resource = cache.getObject(identity);
				if (resource != null ){
					// Returns a clone, not the instance held in the shared cache.
					ro = (ResourceObject)resource.clone();
				}
			}
			// Both the scan and the cache lookup end up here. A missing identity always surfaces
			// as ObjectNotFoundException, never as a null return.
			if (ro == null){
				throw new ObjectNotFoundException("Object : "+ identity + " of type: "+objectType+" does not exist.");
			}
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		} catch (CloneNotSupportedException e) {
			ro = null;
			throw new ConnectorException(e);
		}finally{
			// Closes the iterator on every path: match, no match, or exception.
			if (iterator != null){
				iterator.close();
			} else {
				closeStream(stream);
			}
		}

		return ro;
	}



	protected CloseableIterator<ResourceObject> getIterator(InputStream stream, Schema schema, Map<String, Object> options) throws GeneralException, ConnectorException {
		FileContentsIterator iterator = null;
		Character delimiter = getDelimiter(schema);
		String regEx = (String) getSchemaConfig(schema, CONFIG_REGEX);
		String parseType = (String) getSchemaConfig(schema, CONFIG_PARSE_TYPE);
		// An explicit parse type takes precedence. "delimited" requires a delimiter and "regexp"
		// requires a regular expression, and either one fails if its input is missing.
		if (Util.isNotNullOrEmpty(parseType) && parseType.equals(CONFIG_DELIMITED_PARSE_TYPE)) {
			if (null != delimiter)
				iterator = new DelimitedContentsIterator(delimiter, stream, schema, options);
			else
				throw new ConnectorException(new Message("err_msg_delimited_found_empty_parsing_text", new Object[] { parseType }));
		} else if (Util.isNotNullOrEmpty(parseType) && parseType.equals(CONFIG_REGEXP_PARSE_TYPE)) {
			boolean mergeRows = mergeRows(schema);
			if (Util.isNotNullOrEmpty(regEx) && null == iterator) {
				if (mergeRows) {
					if (isDataSorted(schema))
						iterator = new RegExSortedMultiLinedIterator(regEx, stream, schema, options);
					else
						iterator = new RegExUnSortedMultiLinedIterator(regEx, stream, schema, options);
				} else
					iterator = new RegExSingleLinedIterator(regEx, stream, schema, options);
			} else
				throw new ConnectorException(new Message("err_msg_delimited_found_empty_parsing_text", new Object[] { parseType }));
		} else {
			// no parse type set: decide by the delimiter or the regular expression
			if (delimiter != null) {
				iterator = new DelimitedContentsIterator(delimiter, stream, schema, options);
			} else if (Util.isNotNullOrEmpty(regEx)) {
				boolean mergeRows = mergeRows(schema);
				// Merged rows use the sorted iterator only when the schema says the file is sorted
				// by the index column.
				if (mergeRows) {
					if (isDataSorted(schema))
						iterator = new RegExSortedMultiLinedIterator(regEx, stream, schema, options);
					else
						iterator = new RegExUnSortedMultiLinedIterator(regEx, stream, schema, options);
				} else
					iterator = new RegExSingleLinedIterator(regEx, stream, schema, options);

			} else {
				throw new ConnectorException(new Message("err_msg_parse_text_type_empty"));
			}
		}
		return iterator;
	}

	
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException
	{
		String objectType = "account";
		// Tests against the "account" schema. When none is defined, a bare schema is used so the
		// file can still be opened.
		Schema schema = getSchema(objectType, false);
		if(schema == null)
		{
			schema = new Schema(objectType, objectType);
		}
		CloseableIterator<ResourceObject> iterator = null;
		InputStream stream = null;
		try
		{
			stream = getStream(schema);
			iterator = getIterator(stream, schema, null);
			if(iterator == null)
			{
				throw new Exception(new Message("err_msg_delimited_iterator_is_null").toString());
			}
			ResourceObject  resource = null;
			boolean isNonEmpty = false;
			// Only the first object is read. An empty file counts as a failed test.
			if(iterator.hasNext())
			{
				isNonEmpty = true;
				resource = (ResourceObject) iterator.next();
				if(resource == null)
				{
					throw new ConnectorException(new Message("err_msg_delimited_object_is_null"));
				}
			}
			if(!isNonEmpty)
				throw new ConnectorException(new Message("err_msg_delimited_object_is_empty"));
		} catch (Throwable t){
			if(stream != null)
			{
				schema = getSchema(objectType, false);
				StringBuilder sb = new StringBuilder();
				sb.append(new Message("err_msg_delimited_iterate_failure").toString()+" ");
				if(schema == null)
					sb.append(new Message("err_msg_delimited_schema_not_defined") + " ");
				else
				{
					if(schema.getIdentityAttribute() == null)
						sb.append(new Message("err_msg_delimited_identity_attribute_not_defined") + " ");
					if(Util.size(schema.getAttributes()) == 0)
						sb.append(new Message("err_msg_delimited_attributes_not_defined") + " ");
				}
				sb.append(new Message("err_msg_delimited_connector_exception", t));
				throw new ConnectorException(sb.toString());
			}
			else
			{
				throw new ConnectorException(new Message("err_msg_delimited_retrieve_stream_error").toString()+" "+new Message("err_msg_delimited_connector_exception", t).toString());
			}
		} finally {
			// When an iterator was built, it is closed instead of the stream. The stream is closed
			// directly only when no iterator exists, and a close failure is just logged.
			if (iterator != null) {
				iterator.close();
			} else if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					log.error(() -> "Exception closing stream after test.", ex);
				}
			}
		}
	}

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
		
		// Only mergeColumnsDef is added to the list. Reassigning attrDef does not change the
		// columnNames definition that was already added.
		AttributeDefinition mergeColumnsDef = attrDef = new AttributeDefinition("mergeColumns", "string", "If merging rows, configure which rows should be merged.  You can further customize which rows are merged by specifying a merge map rule, to do the merging.");
		mergeColumnsDef.setMultiValued(true);
		attributes.add(mergeColumnsDef);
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

		    	} catch (GeneralException e) {
					// Wraps GeneralException from the file and config helpers, because this method
					// only declares ConnectorException.
					throw new ConnectorException(e);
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
            Object ruleResult = runRule(ruleName, ruleContext);
            
            // The rule may pass back an InputStream, which is then returned to the caller
            if (ruleResult != null) {
            	// The rule may return null, which means the default stream is used. Any other
            	// non-stream value is rejected.
            	if (!(ruleResult instanceof InputStream)) {
            		throw new GeneralException("Cannot pass back a value that is not an InputStream!");
            	} else {
            		is = (InputStream) ruleResult;
            	}
            }
        }
		
		// This is null when no preIterateRule is configured or when the rule returns nothing.
		return is;
	}
    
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
            closeStream(bufferedStream);
            if (_runPreIteraterule.containsKey(appName)) {
                _runPreIteraterule.remove(appName);
            }
            throw new ConnectorException(e);
        }

        return bufferedStream;
    }

    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                log.error(() -> "Error closing stream.", e);
            }
        }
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
                    delimiter = (char)Integer.parseInt(delimiterStr.substring(2), 16);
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
        synchronized (DelimitedFileConnector.class) {
            if (_dataCaches != null) {
                _dataCaches.clear();
            }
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

        synchronized (DelimitedFileConnector.class) {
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
      
        CloseableIterator<ResourceObject> source = null;
        InputStream stream = null;
        try {
            // get the required iterator 
            stream = getStream(schema);
            source = getIterator(stream, schema, null);
        } catch (GeneralException e) {
            // The GeneralException is replaced by a connector message.
            throw new ConnectorException(new Message("err_msg_delimited_error_retrieving_iterator"));
        } finally {
            if (source == null) {
                closeStream(stream);
            }
        }
        // The full file iterator is wrapped so only the objects belonging to this partition are
        // returned.
        return new PartitionIterator(source, partition);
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
            _patitions.put(applicationName, Util.size(partitions));
        } finally {
            // The iterator is closed even when analysis or partitioning throws.
            if (it != null) {
                it.close();
                it = null;
            }
        }
        
        return partitions;
    }
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;
    private static JoinPoint.StaticPart ajc$tjp_44;
    private static JoinPoint.StaticPart ajc$tjp_45;
    private static JoinPoint.StaticPart ajc$tjp_46;
    private static JoinPoint.StaticPart ajc$tjp_47;
    private static JoinPoint.StaticPart ajc$tjp_48;
    private static JoinPoint.StaticPart ajc$tjp_49;
    private static JoinPoint.StaticPart ajc$tjp_50;

    /**
     * Builds the tracing join point descriptors for the connector's methods.
     */
    private static void ajc$preClinit() {
        // The file name and class passed here label every descriptor built below. Each descriptor
        // is independent of the others, so the order of the assignments that follow does not
        // matter. Their textual order sorts the field names as strings, which puts tjp_10 before
        // tjp_2.
        Factory factory = new Factory("DelimitedFileConnector.java", DelimitedFileConnector.class);
        // A staticinitialization descriptor has no parameters or exceptions. Its initializer
        // signature carries only the modifier mask and the class name.
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.DelimitedFileConnector"), 77);
        // In these signature strings, parameter types, parameter names and declared exceptions are
        // colon-separated lists, and an empty string means none. The type list and the name list
        // must have the same number of entries. For this constructor that is one Application type
        // paired with the name app.
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Application", "app", ""), 153);
        // Modifier strings are hexadecimal java.lang.reflect.Modifier masks rather than decimal
        // numbers. For example, "1" is public, "2" private, "4" protected and "9" public static.
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getBaseAttributes", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 569);
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getPartitionConfigs", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 631);
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultSchemas", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 651);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "discoverSchema", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException",
                "branobex.object.Schema"), 661);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 716);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "runPreIterateRule", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.tools.GeneralException", "java.io.InputStream"), 730);
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "buildResourceObjectFromMap", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema:java.util.Map", "schema:mergedObject", "", "branobex.object.ResourceObject"),
                762);
        // Both defaultBuildMap overloads are public static ("9") and share a name. They differ
        // only in the parameter list, so tjp_17 and tjp_18 must keep distinct type strings to stay
        // apart.
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "defaultBuildMap", "branobex.connector.DelimitedFileConnector",
                "java.util.List:java.util.List", "cols:record", "", "java.util.Map"), 854);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "defaultBuildMap", "branobex.connector.DelimitedFileConnector",
                "java.util.List:java.util.List:boolean", "cols:record:trimValues", "", "java.util.Map"), 869);
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getStream", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.io.InputStream"),
                902);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getConnectorType", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.String"), 158);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "mergeRows", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 967);
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getFileDestination", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 981);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getIndexColumn", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 986);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getFilterString", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 996);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getMergeColumns", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.util.List"), 1003);
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getNumberOfLinestoSkip", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "int"), 1011);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isCaseInsensitiveMerge", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 1022);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isDataSorted", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 1034);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getColumnNames", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.util.List"), 1049);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getFileName", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"),
                1060);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options",
                "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 178);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getCommentCharacter", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"),
                1068);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "filterEmptyRecords", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "boolean"), 1076);
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createBufferedReader", "branobex.connector.DelimitedFileConnector",
                "java.io.BufferedInputStream", "bis", "branobex.connector.ConnectorException",
                "java.io.BufferedReader"), 1090);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "readColumnsFromHeader", "branobex.connector.DelimitedFileConnector",
                "branobex.tools.RFC4180LineParser:java.io.BufferedReader", "parser:buffer",
                "branobex.connector.ConnectorException", "java.util.List"), 1107);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getDelimiter", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.Character"),
                1140);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "addInNamespace", "branobex.connector.DelimitedFileConnector",
                "java.util.List", "defs", "", "java.util.List"), 1160);
        // Like defaultBuildMap, duplicateInNamespace has two overloads. This descriptor is the
        // one-argument form, and tjp_37 is the form that also takes a namespace.
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "duplicateInNamespace", "branobex.connector.DelimitedFileConnector",
                "branobex.object.AttributeDefinition", "def", "", "branobex.object.AttributeDefinition"), 1171);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "duplicateInNamespace", "branobex.connector.DelimitedFileConnector",
                "branobex.object.AttributeDefinition:java.lang.String", "def:namespace", "",
                "branobex.object.AttributeDefinition"), 1175);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "clearDataCache", "branobex.connector.DelimitedFileConnector", "", "", "",
                "void"), 2141);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCacheKey", "branobex.connector.DelimitedFileConnector", "", "",
                "branobex.connector.ConnectorException", "java.lang.String"), 2147);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getObject", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options",
                "branobex.connector.SchemaNotDefinedException:branobex.connector.ObjectNotFoundException:branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException",
                "branobex.object.ResourceObject"), 198);
        // The mask "22" is hexadecimal 0x22, which is private (0x02) plus synchronized (0x20).
        // This descriptor therefore records getDataCache as a private synchronized method.
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("22", "getDataCache", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema:branobex.tools.CloseableIterator", "schema:iterator",
                "branobex.connector.ConnectorException", "branobex.connector.DelimitedFileConnector$DataCache"), 2157);
        // This iterateObjects takes a Partition. The one in tjp_3 takes an object type, a filter
        // and options, so the two overloads are separated only by their parameter strings.
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Partition", "partition", "branobex.connector.ConnectorException",
                "branobex.tools.CloseableIterator"), 2238);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getIteratorPartitions", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:int:branobex.object.Filter:java.util.Map",
                "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException",
                "java.util.List"), 2265);
        // The lambda descriptors use "100a", which is 0x1000 synthetic plus 0x8 static plus 0x2
        // private. Lambda bodies with no captured values list empty parameter strings. Those
        // taking arguments, such as lambda$3 and lambda$4, use the placeholder names arg0 and
        // arg1.
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$0", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 226);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$1", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 426);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$2", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 705);
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$3", "branobex.connector.DelimitedFileConnector",
                "java.lang.String:java.util.Map", "arg0:arg1", "", "java.lang.Object"), 805);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$4", "branobex.connector.DelimitedFileConnector",
                "java.lang.String", "arg0", "", "java.lang.Object"), 883);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$5", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 939);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$6", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 1147);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getIterator", "branobex.connector.DelimitedFileConnector",
                "java.io.InputStream:branobex.object.Schema:java.util.Map", "stream:schema:options",
                "branobex.tools.GeneralException:branobex.connector.ConnectorException",
                "branobex.tools.CloseableIterator"), 277);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$7", "branobex.connector.DelimitedFileConnector", "", "", "",
                "java.lang.Object"), 2295);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConfiguration", "branobex.connector.DelimitedFileConnector", "", "",
                "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "void"), 362);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "isGroupSchema", "branobex.connector.DelimitedFileConnector",
                "branobex.object.Schema", "schema", "", "boolean"), 441);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 455);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getMergeAttributess", "branobex.connector.DelimitedFileConnector", "", "",
                "", "java.util.List"), 526);
    }

    /**
     * Reads delimited rows from the file contents for a schema. It keeps its own parser, line
     * iterator and merge settings separate from the enclosing connector's.
     */
    public class DelimitedContentsIterator extends FileContentsIterator {

        /**
         *  The delimiter used by parser to split the lines
         */
        private char _delimiter;

        /**
         * The line iterator used to read the lines
         */
        private RFC4180LineIterator _lineIterator;

        /**
         * The line parser to break up the data line
         */
        private RFC4180LineParser _parser;

        private Map<String,Object> _lastMap;

        private String _lastLine;

        /**
         * The list of columns we need to look for dups
         */
        private List<String> _mergeColumns;

        /**
         * The index column we need to ensure there are no dups for
         */
        private String _indexColumn;

        private int _columnLen;

        /**
         * Flag to track if we are in sorted mode
         */
        private boolean _sorted;

        /**
         * Iterator to support sorted iteration
         */
        private Iterator<Map<String,Object>> _cacheIterator;

        /**
         * Comment character used while parsing the file
         */
        private String _commentCharacter;

        /**
         * This type has its own tracing aspect instance, separate from the one held by the
         * enclosing connector.
         */
        private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
        /**
         * These descriptors stay null until they are assigned. Anything that reads them before the
         * static block runs sees null.
         */
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;
        private static JoinPoint.StaticPart ajc$tjp_2;
        private static JoinPoint.StaticPart ajc$tjp_3;
        private static JoinPoint.StaticPart ajc$tjp_4;
        private static JoinPoint.StaticPart ajc$tjp_5;
        private static JoinPoint.StaticPart ajc$tjp_6;
        private static JoinPoint.StaticPart ajc$tjp_7;
        private static JoinPoint.StaticPart ajc$tjp_8;
        private static JoinPoint.StaticPart ajc$tjp_9;
        private static JoinPoint.StaticPart ajc$tjp_10;
        private static JoinPoint.StaticPart ajc$tjp_11;
        private static JoinPoint.StaticPart ajc$tjp_12;
        private static JoinPoint.StaticPart ajc$tjp_13;
        private static JoinPoint.StaticPart ajc$tjp_14;
        private static JoinPoint.StaticPart ajc$tjp_15;
        private static JoinPoint.StaticPart ajc$tjp_16;
        private static JoinPoint.StaticPart ajc$tjp_17;

        static {
            // Descriptor setup comes first here. The logger initialisation two lines down reads
            // tjp_17, and that field must already be assigned at that point.
            ajc$preClinit();
            // The aspect instance is created before localAspectOf is called on the next line. That
            // call depends on the instance already existing.
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.DelimitedFileConnector$DelimitedContentsIterator");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_17);
        }

        public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
            return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
        }

        /**
         * Setup order matters. The parser is configured before the header is read, so the header
         * uses the same delimiter and quote rules. Lines are skipped after the header and before
         * the line iterator wraps the same reader, so iteration starts at the first data line.
         */
        public DelimitedContentsIterator(char delimiter, InputStream in,
                                         Schema schema, Map<String, Object> options) throws ConnectorException {
            super(in, schema, options);
            _lastLine = null;
            _lastMap = null;

            _delimiter = delimiter;
            _sorted = isDataSorted(schema);
            boolean ignoreQuotes = Util.otob(getSchemaConfig(schema, "ignoreQuotes"));
            _parser = new RFC4180LineParser(_delimiter);
            if (ignoreQuotes) {
                _parser.setIgnoreQuotes(ignoreQuotes);
            }

            BufferedReader buffer = getBufferedReader();

            /**
             * Read in the header columns - for delimited files, the header contains the list of columns Check to see if
             * this CSV file actually has a header and that we are ignoring it... this is a "new" attribute to support
             * scenarios where the header is missing or altered and we still want to be able to process it.
             */
            boolean hasHeader = Util.otob(getSchemaConfig(schema, "hasHeader"));
            // The header line is consumed whenever hasHeader is set, even if the schema columns
            // then replace it, so it is never read as data.
            if (hasHeader) {
                _columns = readColumnsFromHeader(_parser, buffer);
            }

            // Columns defined in the application schema take precedence over the header
            List<String> definedColumns = getColumnNames(schema);
            if (Util.size(definedColumns) > 0) {
                _columns = definedColumns;
            }

            // If we don't have any columns at this point... throw exception...
            if (Util.size(_columns) == 0) {
                // remove the cache once an exception occurs.
                if (_runPreIteraterule.containsKey(getApplication().getName())) {
                    _runPreIteraterule.remove(getApplication().getName());
                }
                throw new ConnectorException(new Message(
                        "err_msg_delimited_missing_attribute_columnnames"));
            }
            // The column count is passed to the parser so that rows can be checked against it.
            _columnLen = (_columns != null) ? _columns.size() : -1;
            _parser.setNumberOfColumns(_columnLen);

            // Check for a config option that allows us to skip lines with the
            // incorrect number of columns
            boolean beStrict = getBooleanAttribute(
                    "stopIfLineHasWrongColumnLength");
            // Rows with the wrong number of columns are tolerated unless
            // stopIfLineHasWrongColumnLength is true.
            if (!beStrict) {
                _parser.tolerateMissingColumns(true);
            } else {
                _parser.tolerateMissingColumns(false);
            }

            // Now check to see if we need to skip lines in the file...
            skipLines(schema, buffer);

            // Allocate the line reader that has special processing for quotes
            _lineIterator = new RFC4180LineIterator(buffer);

            // The line iterator gets the same quote setting as the parser, so quoted line breaks
            // are handled the same way by both.
            if (ignoreQuotes) {
                _lineIterator.setIgnoreQuotes(ignoreQuotes);
            }

            // If we're merging with a map, we need to extract out the merge column
            // for lookup/locate...
            if (mergeRows(schema)) {
                // _indexColumn stays null unless merge columns exist, and that is what sends
                // getNextCompleteRecord down the cache path.
                _mergeColumns = getMergeColumns(schema);
                if (_mergeColumns != null) {
                    _indexColumn = getIndexColumn(schema);
                }
            }

            // Check to see if we should ignore lines that begin with a certain string,
            // for example "#" or "!"
            _commentCharacter = getCommentCharacter(schema);
        }

        /**
         * Returns the next line - either the one we have stored due to a "didn't match index" case, or just go get
         * another one.
         *
         * @return The next line, or null at the end of the stream.
         */
        private String getNextLine() throws IOException {
            // A row that ended the previous object is replayed here first, so it is read exactly
            // once more before the underlying iterator advances.
            String next = null;
            if (_lastLine != null) {
                next = _lastLine;
                _lastLine = null;
            } else {
                next = _lineIterator.readLine();
            }

            return next;
        }

        /**
         * Check to see if the line starts with a comment character. Checks to see if comment character is null
         *
         * @param line The line to search.
         * @return true if the line starts with the comment, false otherwise.
         */
        private boolean startsWithComment(String line) {
            // A null comment setting disables comment filtering. The setting is matched as a
            // prefix and may be longer than one character.
            if (_commentCharacter != null && line != null) {
                return line.startsWith(_commentCharacter);
            }
            return false;
        }

        /**
         * Checks whether the raw line should be filtered before it is parsed. Filter either comment lines or empty
         * lines based on settings.
         *
         * @param line line to check if we think we should be filtered
         * @return true if the line should be filtered
         */
        private boolean shouldFilterRawLine(String line) {
            boolean ret = false;

            if (line != null) {
                if (startsWithComment(line)) {
                    ret = true;
                } else if (_filterEmptyRecords && line.trim().length() == 0) {
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * Assembles an object from the input stream, merging consecutive rows with the same index values when
         * merging is enabled.
         *
         * @return Complete object with all of its attributes or null if there are no more objects (stream ended)
         */
        public Map<String, Object> assembleObject(Schema schema) throws ConnectorException {
            Map<String, Object> result = null;
            String rawLine = null;
            boolean mergeRows = mergeRows(schema);
            boolean keepStats = getBooleanAttribute("keepStats");
            try {
                // Start assembly if we're merging, then go get another line
                // to check for column match...
                if (mergeRows) {
                    List<String> mergeColumns = getMergeColumns(schema);

                    // While we have more lines to read...
                    // if while matching the index column we have mismatched
                    // field values up to any of the merge indexes, we need to
                    // "unget" the row and force the code to start over

                    while ((rawLine = getNextLine()) != null) {

                        // Filter comment lines or skip empty lines before processing them
                        if (shouldFilterRawLine(rawLine)) {
                            continue;
                        }
                        Date start = new Date();
                        if (keepStats) {
                            String difference = Util.computeDifference(new Date(), new Date());
                            log.info(() -> "Gotback next result:" + difference);
                        }
                        List<String> line = _parser.parseLine(rawLine);
                        Map<String, Object> partial = null;
                        // Check filter string before continuing processing
                        if (shouldFilterSimpleString(line)) {
                            continue;
                        }
                        // A non-null _lastMap means a replayed row is waiting to start this
                        // object; a non-null result means an object is already being accumulated.
                        if (result != null || _lastMap != null) {
                            // Check the last map to see if we have a break
                            // point (last object in the stream)
                            if (_lastMap != null) {
                                result = _lastMap;
                                _lastMap = null;
                                // This is the replayed row that ended the previous object: its
                                // parsed form is dropped and its stored map seeds the new object
                                // instead. For index values 1, 1, 2, the first call merges both 1
                                // rows and stops at 2; the next call starts from the stored 2 row.
                                continue;
                            } else {
                                // Start merging with the index column...
                                partial = buildMap(line, _columns);

                                // A filtered row is skipped without ending the current object; the
                                // next row is still compared against it.
                                if (shouldFilter(partial)) {
                                    partial = null;
                                    continue;
                                }
                                if (keepStats) {
                                    String difference = Util.computeDifference(start, new Date());
                                    log.info(() -> "NestedbuildMap: " + difference);
                                    start = new Date();
                                }

                                // Run the map checker to look at indexes
                                // to see if we're in or out of scope for this
                                // objectt...
                                if (!rowInScope(result, partial)) {
                                    // Store it off and stop processing for
                                    // now...
                                    _lastLine = rawLine;
                                    // The raw line and its map are stored together: getNextLine
                                    // replays the line, and the _lastMap branch above turns it
                                    // into the start of the next object.
                                    _lastMap = partial;
                                    if (keepStats) {
                                        String difference = Util.computeDifference(start, new Date());
                                        log.info(() -> "Goback To Previous Took: " + difference);
                                    }
                                    break;
                                } else {
                                    // Merge the rows together by using previous row as the accumulator
                                    result = mergeMaps(schema, result, partial, mergeColumns);
                                    if (keepStats) {
                                        String difference = Util.computeDifference(start, new Date());
                                        log.info(() -> "MergeProcessTook: " + difference);
                                    }
                                }
                            }
                        } else {
                            result = buildMap(line, _columns);
                            if (shouldFilter(result)) {
                                result = null;
                                continue;
                            }
                            if (keepStats) {
                                String difference = Util.computeDifference(start, new Date());
                                log.info(() -> "InitialBuildMapTook: " + difference);
                            }
                        }
                        if (keepStats) {
                            String difference = Util.computeDifference(new Date(), new Date());
                            log.info(() -> "About to fetch next, if there are any... " + difference);
                        }
                    }
                } else {
                    // This path reads the iterator directly and ignores _lastLine, which only the
                    // merge path sets. It returns the first row that passes every filter, or null
                    // at end of stream.
                    while ((rawLine = _lineIterator.readLine()) != null) {

                        // Filter comment lines or skip empty lines before processing them
                        if (shouldFilterRawLine(rawLine)) {
                            continue;
                        }

                        List<String> line = _parser.parseLine(rawLine);
                        if (shouldFilterSimpleString(line)) {
                            continue;
                        }
                        result = buildMap(line, _columns);
                        if (!shouldFilter(result)) {
                            break;
                        } else {
                            result = null;
                        }
                    }
                }
            } catch (IOException ioe) {
                // Every failure, including runtime ones, reaches callers as a ConnectorException.
                throw new ConnectorException(ioe);
            } catch (GeneralException ge) {
                throw new ConnectorException(ge);
            } catch (Exception ex) {
                throw new ConnectorException(ex);
            }

            // In merge mode the last object is returned when the stream ends; null means no rows
            // remained.
            return result;
        }

        /*
         * This is actually a comparator that checks to see if the current data we have for indexes
         * matches what we able to construct from what's returned in our new map.
         *
         * @param existing Object we're assembling currently.
         *
         * @param map The new map of attributes we've just read.
         *
         * @return true if we're in scope to merge this data; false if we have encountered the next
         * object in the input stream
         */
        private boolean rowInScope(Map<String, Object> existing,
                                   Map<String, Object> map) throws ConnectorException {
            boolean inScope = false;
            int matches = 0;
            int numIndexes = 0;

            // Check the support for single or comma delimited list of columns
            String indexColumnStr = getIndexColumn(getSchema());
            // The index setting may name several comma-separated columns, for example "a,b". A row
            // is in scope only when every listed column matches.
            List<String> indexColumns = Util.csvToList(indexColumnStr);

            if (indexColumns != null) {
                numIndexes = indexColumns.size();
                Iterator<String> it = indexColumns.iterator();
                while (it.hasNext()) {
                    String index = it.next();
                    Object obj = map.get(index);
                    // Both rows must carry every index value, because a missing value cannot
                    // decide the object boundary and throws instead.
                    if (obj == null)
                        throw new ConnectorException(new Message("err_msg_delimited_new_obj_index_value_is_null", index));

                    // Get the index value of the object being assembled
                    Object existingObj = existing.get(index);

                    if (existingObj == null)
                        throw new ConnectorException(new Message("err_msg_delimited_existing_obj_index_value_is_null", index));

                    // Compare the string forms of both index values
                    String existingStrValue = Util.otos(existingObj);
                    String strValue = Util.otos(obj);
                    if (strValue.compareTo(existingStrValue) == 0) {
                        matches++;
                    } else {
                        // Case is ignored only when the schema enables case-insensitive merge;
                        // otherwise the first differing index ends the comparison.
                        if (isCaseInsensitiveMerge(getSchema()) &&
                                strValue.compareToIgnoreCase(existingStrValue) == 0) {
                            // Continue on case insensitive match...
                            matches++;
                        } else {
                            log.debug(() -> "Index value for [" + index + "] didn't match." + existingStrValue + " " + strValue);
                            break;
                        }
                    }
                }
            }

            // If no index columns are configured, no row is in scope, so each row becomes its own
            // object.
            if (numIndexes > 0 && numIndexes == matches) {
                inScope = true;
            }

            return inScope;
        }

        /**
         * Chooses to get next from stream or to return the record from a cache if merging is necessary and the file is
         * not sorted.
         */
        @Override
        public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
            Map<String, Object> completedObject = null;

            // A cache is needed only for merging an unsorted file; _indexColumn is set only when
            // merging is enabled and merge columns are configured.
            if (_sorted || _indexColumn == null) {
                // If the data is sorted OR we have nothing to sort..get the
                // next single object on the stream
                completedObject = assembleObject(getSchema());
            } else if (!_sorted) {
                // If we're not sorted we need a full-on cache, so when we
                // hit getNext...
                if (_cacheIterator == null) {
                    Map<String, Map<String, Object>> cache = buildCache();
                    Collection<Map<String, Object>> unsortedObjects = null;

                    // Hey...but just because we think we have data
                    // doesn't mean we've actually done anything...
                    // Trust but verify...
                    if (cache != null) {
                        unsortedObjects = cache.values();
                    }

                    if (unsortedObjects != null) {
                        _cacheIterator = unsortedObjects.iterator();
                    }
                }

                // Great, we've got a cache now we can get the next...
                if (_cacheIterator != null && _cacheIterator.hasNext()) {
                    completedObject = _cacheIterator.next();
                }
            }

            return completedObject;
        }


        /**
         * Build the lookup map from the input stream
         * @throws GeneralException  If configuration or logical errors occur
         * @throws ConnectorException If an I/O error occurs while reading
         * @return Map of user objects keyed by the index column value
         */
        private Map<String, Map<String, Object>> buildCache() throws ConnectorException, GeneralException {

            Map<String, Map<String, Object>> cache = new HashMap<>();

            String rawLine = null;
            try {
                // Reading stops at end of input, when readLine returns null. An IOException at any
                // point is rethrown as a ConnectorException.
                while ((rawLine = _lineIterator.readLine()) != null) {
                    //Do not process comments or empty lines
                    if (shouldFilterRawLine(rawLine)) {
                        continue;
                    }

                    List<String> line = _parser.parseLine(rawLine);
                    // This counts every parsed non-comment row, including rows later filtered or
                    // skipped for a missing index value.
                    _processed++;
                    printProgress();

                    //Build the raw map from the columns
                    Map<String, Object> map = buildMap(line, _columns);

                    //If this map should be filtered, then kill it
                    if (shouldFilter(map)) {
                        // A filtered row is never put into the cache. The null is not read again.
                        map = null;

                    } else {
                        // The cast throws ClassCastException if buildMap stored a non-String value
                        // under the index column.
                        String indexValue = (String) map.get(_indexColumn);
                        if (indexValue == null) {
                            log.debug(() -> "Value for " + _indexColumn + "was not found, skipping...");

                        } else {
                            // The existing entry goes first and the current row second, so
                            // mergeMaps sees the rows in file order.
                            Map<String, Object> existing = cache.get(indexValue);
                            if (existing != null) {
                                //Merge the objects together
                                Map<String, Object> merged = mergeMaps(getSchema(), existing, map, _mergeColumns);
                                cache.put(indexValue, merged);

                            } else {
                                //Put in the new entry into the cache
                                cache.put(indexValue, map);
                            }


                        }
                    }

                }

            } catch (IOException e) {
                throw new ConnectorException(e);
            }

            // Returns an empty map for an empty file. Rows without an index value are dropped. A
            // HashMap does not keep the file's row order.
            return cache;
        }

        @Override
        public void close() {
            // Nulling the field after closing lets close run more than once without closing the
            // line iterator again. The iterator is closed before super.close.
            if (_lineIterator != null) {
                _lineIterator.close();
                _lineIterator = null;
            }

            super.close();
        }
    }


    /**
     * Base class to iterate over a file and create ResourceObjects.
     * Handles filtering and search string.
     */
    public abstract class FileContentsIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * Contains our connector configuration map.
         */
        protected Attributes<String, Object> _options;

        /**
         * List of columns in the raw file
         */
        protected List<String> _columns;

        /**
         * Simple search string read from the simpleSearchString attribute.
         */
        protected String _simpleSearchString;

        /**
         * The Filter that is provided by the filterString attribute of your schema
         * This can be null.
         * For example,
         *      <pre>
         *          &lt;Attributes&gt;
         *            &lt;Map&gt;
         *              &lt;entry key="id" value="id"/&gt;
         *              &lt;entry key="filterString" value="(id =&quot;12345&quot;)"/&gt;
         *            &lt;/Map&gt;
         *          &lt;/Attributes&gt;
         *      </pre>
         */
        protected Filter _objectFilter;


        /**
         * The Next ResourceObject to return.  This is due to needing to filter
         * out a record and we need to do it in the hasNext loop.
         */
        protected ResourceObject _next;


        /**
         * Buffered Version of the input stream.
         */
        BufferedInputStream _bis;

        /**
         * Matcher for the query filter, kept around to avoid re-initializing.
         */
        private MapMatcher _matcher;

        /**
         * Whether empty records should be filtered out of the stream.
         */
        protected boolean _filterEmptyRecords;

        /**
         * Whether or not the iterator has processed to the end of the stream
         */
        protected boolean _iteratedToEnd;

        /**
         * Intermediate state variable that we can use to pass data between
         * Iterator calls
         */
        protected Map<String, Object> _state;

        /**
         * Counter for number of rows returned at the end of the process
         */
        protected long _returned;

        /**
         * Counter for number of rows processed
         */
        protected long _processed;

        /**
         * Counter to keep track of how many entries have been merged out
         * of the input stream.
         */
        protected long _merged;


        /**
         * The start time for the current block.
         */
        protected Date _blockStart;


        /**
         * Uses the optional filterString.  It is watered down, but uses
         * a class Filter to parse the string, and the MapMatcher performs
         * filtering on the generated map.
         *
         * @throws ConnectorException If a problem occurs during initialization
         */
        public FileContentsIterator(InputStream inputStream,
                                    Schema schema, Map<String, Object> options)
                throws ConnectorException {
            // The schema is handed to the superclass, and getSchema later reads it from there.
            super(schema);

            this._state = new HashMap<>();
            this._blockStart = new Date();
            this._objectFilter = null;
            this._simpleSearchString = null;
            this._next = null;
            this._returned = 0;
            this._merged = 0;
            this._processed = 0;

            // A null options map becomes an empty Attributes, so _options is never null after
            // this.
            if (options != null) {
                this._options = new Attributes(options);
            } else {
                this._options = new Attributes<>();
            }

            //********************
            //Initialize the Buffered Stream Instance Variable (_bis)
            //********************
            //See if we can reuse this
            if (inputStream instanceof BufferedInputStream) {
                // An already buffered stream is used as is, which avoids a second layer of
                // buffering.
                this._bis = (BufferedInputStream) inputStream;
            } else {
                this._bis = new BufferedInputStream(inputStream);
            }
            //********************
            //Initialize the Column Names
            //********************
            _columns = getColumnNames(schema);

            //********************
            //Exposing the Simple Search String.
            //********************
            this._simpleSearchString = getStringAttribute("simpleSearchString");

            //********************
            //Setup our filtering
            //********************
            String filterString = getFilterString(schema);
            // A null or empty filterString leaves _objectFilter null, so shouldFilter only applies
            // the empty-record check.
            if (filterString != null && filterString.length() > 0) {
                _objectFilter = Filter.compile(filterString);
            }


            //********************
            //Check to see if we should filter empty records out of the stream
            //********************
            _filterEmptyRecords = filterEmptyRecords(schema);

        }

        /**
         * Synchronized so that it can be called concurrently.
         * <p>
         * Reads the next complete record and turns it into a ResourceObject.
         *
         * @return Whether there is another entry
         */
        @Override
        public synchronized boolean hasNext() {
            boolean hasNext = false;

            try {
                //Return the next record in the stream
                Map<String, Object> nextMap = getNextCompleteRecord();

                if (nextMap != null) {
                    _processed = _processed + 1;
                    printProgress();

                    //Turn this into the file into a ResourceObject
                    _next = buildResourceObjectFromMap(getSchema(), nextMap);

                    //Just in case we need to remove this one because we filtered it out
                    if (_next != null) {
                        hasNext = true;
                        // toXml runs on every record whatever the log level. The lambda needs a
                        // final local to capture it.
                        final String recordXml = _next.toXml();
                        log.debug(() -> "Next Record: " + recordXml);
                    }
                }

            } catch (ConnectorException | GeneralException e) {
                // Wrap the exception in a runtime exception
                throw new RuntimeException(e);
            }

            // This also runs when buildResourceObjectFromMap returns null, so a null object ends
            // the iteration here. It sets the flag on the enclosing connector instance.
            if (!hasNext) {
                DelimitedFileConnector.this.isAggregation = true;
                log.debug(() -> "Returned [" + _returned + "], Merged [" + _merged + "], Processed [" + _processed + "]");
            }

            return hasNext;
        }


        /**
         * Certain use cases may require an empty user to be cut out of the stream
         * When we iterate through a csv file, we can encounter cases when all of the
         * comma delimited fields are terminated by the row delimiter.
         *
         * @param object The map that we are filtering
         * @return Whether the object should be filtered for any reason
         * @throws GeneralException If a logical error occurs
         */
        public boolean shouldFilter(Map<String, Object> object) throws GeneralException {
            //Filter out empty objects if set
            if (object != null && object.size() == 0 && _filterEmptyRecords) {
                log.debug(() -> "Filtering empty record. Encountered a map with no keys.");
                // An empty record returns here before the query filter is consulted. An empty map
                // with _filterEmptyRecords off still goes on to the query filter.
                return true;

                //Now off to the query filter
            } else if (_objectFilter != null) {
                //Build up the matcher if needed
                if (_matcher == null) {
                    // The matcher is built on first use and then reused. _objectFilter is not
                    // reassigned after the constructor, so one matcher serves the whole stream.
                    _matcher = new MapMatcher(_objectFilter);
                }

                // A null map is never filtered by the query filter.
                return ((object != null) && _matcher.matches(object));
            }
            //Nothing is triggered, so do not filter
            return false;
        }
	
        /**
         * Check whether this line should be filtered for a 'simple' string.
         */
        protected boolean shouldFilterSimpleString(List<String> line)
        {
            boolean result = false;
            if(_simpleSearchString != null)
            {
                // List.contains compares whole fields with equals, so a field must equal the
                // search string exactly. True means the line is dropped.
                if(!line.contains(_simpleSearchString))
                {
                    result = true;
                }
            }
            return result;
        }        	
        
        
        /**
         * Get the next account
         */
        @Override
        public ResourceObject next()
        {
            // This does not advance; _next must be set beforehand. Calling next twice without
            // refreshing _next returns the same object and counts it twice.
            if(_next == null)
            {
                throw new NoSuchElementException("No more matching elements");
            }            
            _returned++;            
            return _next;
        }
	
        public abstract Map<String,Object> getNextCompleteRecord() throws ConnectorException, GeneralException;
              	
        
        public Map<String,Object> buildMap(List<String> record, List<String> cols) throws GeneralException, ConnectorException
        {
            Map<String,Object> result = null;

            String buildRule = getStringAttribute("buildMapRule");
            
            if(buildRule != null)
            {
                // The rule always gets empty lists, never null.
                if(record == null)
                {
                    record = new ArrayList<>();
                }
                
                if(cols == null)
                {
                    cols = new ArrayList<>();
                }
                
                Map<String, Object> buildRuleParameters = new HashMap<>();
                buildRuleParameters.put("application", getApplication());
                buildRuleParameters.put("schema", getSchema());
                buildRuleParameters.put("state", _state);
                buildRuleParameters.put("record", record);
                buildRuleParameters.put("cols", cols);
                
                Object ruleResult = null;
                ruleResult = runRule(buildRule, buildRuleParameters);
                // A null or non-Map result from the rule is rejected.
                if ( ruleResult instanceof Map )
                    result = (Map) ruleResult;
                else
                    throw new ConnectorException(new Message("err_msg_delimited_build_rule_error"));
            }
            else
            {
                result = defaultBuildMap(cols, record);
            }            
            
            return result;		
        }
		
        @Override
        public void close() 
        {
            closeResources();
						
            if ( _state != null )
            {
                _state.clear();
                _state = null;
            }
            int partitionCount = 0;
            int partitionIndexCount = 0;
            boolean lastClose = false;
            String app=getApplication().getName();
            synchronized (DelimitedFileConnector.class) {
            if(_patitions.get(app) != null) {
                partitionCount=_patitions.get(app).intValue();
            }
            if (_patitionsIndex.get(app)!=null){
                // The first close for an application stores 0, and each later close stores one
                // more. With a partition count of 3, the closes store 0, 1, 2 and 3, and the rule
                // runs at the close that stores 3.
                partitionIndexCount=_patitionsIndex.get(app).intValue()+1;
                _patitionsIndex.put(app,partitionIndexCount);
            }else {
                _patitionsIndex.put(app,0);
            }
            // the post iterate rule runs only once the last partition has been closed
            if(partitionCount==0||partitionCount==partitionIndexCount){
                // Clearing the entries lets the next run for the same application start counting
                // from scratch.
                _patitions.remove(app);
                _patitionsIndex.remove(app);
                _runPreIteraterule.remove(app);
                lastClose = true;
            }else{
                log.debug(()-> "Did not iterate to end post iterate rule not executed.");
            }
            }
            // The rule runs outside the lock, so other connectors need not wait for it.
            if(lastClose && isAggregation){
                runPostIterateRule();
            }

        }
        
        protected void runPostIterateRule()
        {
            try 
            {
                String postIterateRule = getStringAttribute("postIterateRule");
                if (postIterateRule != null)
                {
                    Map ruleParameters = new HashMap();
                    ruleParameters.put("application", getApplication());
                    ruleParameters.put("log", log.getInnerLogger());
                    ruleParameters.put("schema", getSchema());
                    
                    // A new map, so the entries added below do not change _fileStats.
                    Map stats = new HashMap();
                    if(_fileStats != null)
                    {
                        stats.putAll(_fileStats);
                    }
                    
                    // This counts processed records, not the ones returned by next.
                    stats.put("objectsIterated", _processed);
                    stats.put("columnNames", _columns);
                    
                    ruleParameters.put("stats", stats);
                    runRule(postIterateRule, ruleParameters);
                }
            } 
            catch (GeneralException e)
            {
                // The error is logged rather than thrown, so close still completes.
                log.error(()-> "Unable to execute post iterate rule.", e);
            }            
        }
        
        protected void printProgress()
        {
            try 
            {
                // This also logs when _processed is 0. Failures are only logged, so progress
                // reporting never stops the iteration.
                if(_processed%1000==0) 
                {
                    String ds = Util.computeDifference(_blockStart, new Date());
                    log.info(()-> "Processing/Merging " + _processed + " " + ds);
                    _blockStart = new Date();
                }
            } 
            catch (Exception e) 
            {
                log.error(()-> e.getMessage(), e);
            }		
            
        }
        
        protected void skipLines(Schema schema, BufferedReader reader) throws ConnectorException 
        {
            int linesToSkip = getNumberOfLinestoSkip(schema);
            // A zero or negative count skips nothing.
            if (linesToSkip > 0) {
                AbstractFileBasedConnector.skipLines(reader, linesToSkip);
            }
        }
        
        public BufferedReader getBufferedReader() throws ConnectorException
        {
            return createBufferedReader(_bis);
        }

    }

	/**
	 * Partition Calculator.  Will try to divide the object
	 * into a numbered partitions so they can be processed easier.
	 */
	private class PartitionCalculator {
		
		/**
		 * Default threads. 10 will be used if nothing is determined from configuration.
		 */
		final static int DEFAULT_SUGGESTED_THREAD_COUNT = 10;
		
		/** The number of total objects in the source object. **/
		int totalCount;
		
		/** The number of threads, partitions, we suggest. **/
		int suggestedPartitionCount;
		
		/** The size of the partition, if we are forcing it. */
		int forcedPartitionObjectSize;
		
		/** Options. */
		Map<String, Object> ops;
		
		/** Iterator over the objects to count. **/
		CloseableIterator<ResourceObject> it;
		
		/** Object type, can be null. **/
		String objectType;
		
		/**
		 * Constructor.  The suggestedPartitionCount indicates how many partitions are desired at a minimum,
		 * though if the number of available objects is smaller then the suggestedPartitionCount, it
		 * will reduce the number to get at least 1 per partition.
		 * 
		 * If forcedPartitionObject size is not -1, it forces the partition size to that value.
		 * 
		 * @param type Object type.
		 * @param suggestPartitionCount
		 * @param forcedSize. 
		 * @param options Map of options that should have the partition behavior used / required.
		 * @param iterator The iterator.
		 */
		public PartitionCalculator(final String type, final int suggestPartitionCount, final int forcedSize, final Map<String, Object> options, final CloseableIterator<ResourceObject> iterator) {
			// A zero or negative suggestion falls back to the default of 10.
			if (suggestPartitionCount <= 0) {
				this.suggestedPartitionCount = DEFAULT_SUGGESTED_THREAD_COUNT;
			} else {
				this.suggestedPartitionCount = suggestPartitionCount;
			}

			this.ops = options;
			this.it = iterator;
			this.objectType = type;
			
			// -1 means no forced size, which leaves the field at 0. The non-auto path later raises
			// that to 1.
			if (forcedSize != -1) {
				if (forcedSize < 1) {
					log.warn(() ->"Forced partition size was less then one. " + forcedSize);
					this.forcedPartitionObjectSize = 1;
				} else {
					this.forcedPartitionObjectSize = forcedSize;
				}
			}
		}
		
		/**
		 * Read through the iterator and count how many records there are.
		 * 
		 * @throws ConnectorException
		 */
		public void analyze() throws ConnectorException {
			// Counting consumes the iterator, so it cannot be reused to read the records
			// afterwards.
			if (it != null) {
				while (it.hasNext()) {
					it.next();
					totalCount++;
				}
			}
		}
		
		/**
		 * Splits the counted objects into partitions.
		 * 
		 * @param auto true to derive the partitions from the suggested count, false to use the forced size.
		 * @return The partitions, null if there are none.
		 */
		public List<Partition> getPartitions(final boolean auto) {
			final List<Partition> partitions = new ArrayList<Partition>();
			int leftOvers = 0;
			
			// With no objects, no partitions are built and null is returned instead of an empty
			// list.
			if (totalCount > 0) {
				int numberOfPartitions = suggestedPartitionCount;
				int numberOfObjectsPerPartition = -1;
				
				if (auto) {
					if (totalCount < numberOfPartitions) {
						numberOfPartitions = calculatePartitionCount(numberOfPartitions);
					}
					
					// This should be at least1 because we would have decreased numberOfPartitions if not.
					numberOfObjectsPerPartition = totalCount / numberOfPartitions;	
					
					// Leftovers... Partitions will be responsible for 'place-holdering' these.
					leftOvers = totalCount % numberOfPartitions;
				} else {
					if (forcedPartitionObjectSize < 1) {
						log.warn(() -> "Forced partition size was less then one, defaulting to 1. [" + forcedPartitionObjectSize + "]");
						forcedPartitionObjectSize = 1;
					}
					
					numberOfObjectsPerPartition = forcedPartitionObjectSize;
					// A forced size above the total collapses to a single partition holding
					// everything.
					if (totalCount < numberOfObjectsPerPartition) {
						numberOfObjectsPerPartition = totalCount;
					}
					
					// For forced sizes, 25 objects with size 10 gives 2 full partitions and 20
					// handled. The 5 leftovers add a third partition, whose end is reset to start
					// plus leftovers, giving 20-25.
					numberOfPartitions = totalCount/numberOfObjectsPerPartition;
					
					// sanity check
					if (numberOfPartitions < 1) {
						numberOfPartitions = 1;
					}
					
					final int handled = numberOfObjectsPerPartition * numberOfPartitions;
					if (handled < totalCount) {
						leftOvers = totalCount - handled;
						
						if (leftOvers > 0) {
							// Adds 1 more.
							numberOfPartitions++;
						}
					}	
				}

				int start = 0;
				int end = 0;
				int lastPartionSize = numberOfObjectsPerPartition;
				for(int i=0; i < numberOfPartitions; i++) {
					if (i > 0) {
						// Start moves by the previous partition's actual size, including any
						// leftover it took, so the ranges stay contiguous without gaps or overlap.
						start += lastPartionSize;
					}
					end += numberOfObjectsPerPartition;

					// Auto mode hands one leftover to each of the first partitions. For example,
					// 23 objects in 10 partitions gives 2 per partition with 3 leftovers, so the
					// ranges are 0-3, 3-6, 6-9, 9-11 and so on up to 21-23.
					if (auto && leftOvers > 0) {	// Add leftovers to all partitions in auto mode.					
						end++;
						leftOvers--;
					} else if (!auto && leftOvers > 0 && i == numberOfPartitions-1) {
						// Or add leftovers to the last partition, only.
						end = start + leftOvers; 
					}
					
					lastPartionSize = end - start;
					
					final Attributes<String, Object> attrs = new Attributes<String, Object>();
					attrs.put("startObject",  start);
					attrs.put("endObject",  end);
					
					if (_fileStats != null) {
						attrs.putAll(_fileStats);
					}
					
					final Partition partition = new Partition();
					partition.setName(getPartitionName(start, end));
					partition.setSize(lastPartionSize);
					partition.setAttributes(attrs);
					
					partitions.add(partition);

					partition.setObjectType(this.objectType);
				}
			}
			
			//invalid case, return null instead
			return Util.size(partitions) > 0 ? partitions : null;
		}

		/**
		 * @param start The start number.
		 * @param end The end number.
		 * @return The partition name.
		 */
		private String getPartitionName(final int start, final int end) {	
			String type = this.objectType;
			if (this.objectType == null) { 
				type = "account"; 
			}
			// Ranges are stored zero-based with an exclusive end, so the name shows start+1. The
			// range 0-3 reads as "... 1 to 3".
			return Util.capitalize(type) + "s " +(start+1) + " to " +end;
		}
		
		/**
		 * Will always create a partition count that is >= 1.
		 * @param initial The suggested partition count.
		 * @return The partition count, no larger than the total count.
		 */
		private int calculatePartitionCount(int initial) {
			// This is inefficient, but it is a small computation.
			int partitionSize = 0;

			// This steps down until the count no longer exceeds totalCount. Because getPartitions
			// only calls it when totalCount > 0, the loop ends at 1 or more. For example, 4
			// objects with 10 suggested gives 4 partitions of 1.
			while (partitionSize == 0) {
				if (this.totalCount < initial) {
					initial--;
				} else {
					partitionSize = initial;
				}
			}

			return partitionSize;
		}
	}
	
	/**
	 * Iterates over the range of a source iterator
	 * that a partition describes.
	 */
	protected class PartitionIterator implements CloseableIterator<ResourceObject> {
		/** The source iterator.**/
		CloseableIterator<ResourceObject> sourceIterator;
		
		/** The partition object. **/
		Partition partition;
		
		/** The start point of the source iterator. */
		int start;
		
		/** The end point of the source iterator. */
		int end;
		
		/** The current record processed. **/
		int current;

		/** Resets the counters. **/
		private PartitionIterator() {
			current = start = end = 0;
		}
		
		/**
		 * Constructor.
		 * 
		 * @param source
		 * @param partitionConfig
		 */
		public PartitionIterator(final CloseableIterator<ResourceObject> source, final Partition partitionConfig) { 
			this();
			this.sourceIterator = source;
			this.partition = partitionConfig;
			// startObject is inclusive and endObject exclusive, as written by getPartitions.
			this.start = partition.getInteger("startObject");
			this.end = partition.getInteger("endObject");

			if (this.sourceIterator == null) {
				throw new RuntimeException("Null iterator unable to partition.");
			}
			
			validate();
			
			fastForward();
		}
		
		/**
		 * Ensures we can validate the input 
		 * file before partitioned processing.
		 */
		private void validate() {
			if (!getBooleanAttribute("disablePartitionValidation")) {
				if (_fileStats != null) {
					final Date lastModDate = (Date) _fileStats.get("lastModDate");
					if (lastModDate != null) {
						final Date partitionsModDate = (Date) partition.getAttribute("lastModDate");
						
						// The partition carries the file stats copied in getPartitions. A
						// different modification date here means the file changed after the ranges
						// were counted, so the ranges may no longer line up with the records.
						if (lastModDate.compareTo(partitionsModDate) != 0) {
							throw new RuntimeException("Last modified date has changed during partitioning.");
						}
					}
				}
			}
		}
		
		/**
		 * Pushes the iterator forward to start at the
		 * correct place in the input.
		 */
		private void fastForward() {
			if (start > 0) {
				// If the source runs out before start, skipping stops early and hasNext then
				// reports no data.
				while(current < start) {
					if (sourceIterator.hasNext()) {
						sourceIterator.next();
						current++;
					} else {
						break;
					}
				}
			}
		}
		
		/**
		 * Check still has data.
		 */
		@Override
		public boolean hasNext() {
			boolean result = false;
			// The counter advances inside hasNext, not next, so each call that returns true uses
			// up one slot of the range. Calling hasNext twice without next skips a record's slot.
			// The short-circuit keeps current unchanged once the source is exhausted.
			if (sourceIterator.hasNext() && current++ < end) { 
				result = true;
			} 
			return result;
		}
		
		/**
		 * Return the next one.
		 */
		@Override
		public ResourceObject next() {
			return sourceIterator.next();
		}
		
		/**
		 * Close the source iterator.
		 */
		@Override
		public void close() {
			if (sourceIterator != null) {
				sourceIterator.close();
				// Clearing the reference makes a second close a no-op.
				sourceIterator = null;
			}
		}
	}
	
	/**
	 * Handles RegEx based files.  It should use the 
	 * RegEx Parser class.
	 * 
	 *
	 */
	public class RegExSingleLinedIterator extends FileContentsIterator {
		
		/** The parser producing the tokens of each record. */
		private RegExStreamParser _parser;
		
		/**
		 * Our next object, if available.  
		 */
		protected Map<String, Object> _nextMap;
		
		/**
		 * Open the iterator for the input stream.
		 * 
		 * @param regEx 
		 * @param is 
		 * @param schema
		 * @param options
		 * @throws ConnectorException
		 */
		public RegExSingleLinedIterator(final String regEx, final InputStream is, final Schema schema, final Map<String, Object> options) 
			throws ConnectorException 
		{
			super(is, schema, options);

			this._lines = null;
			this._nextMap = null;
			this._parser = null;
			
			try {
				this._parser = new RegExStreamParser(getBufferedReader(), regEx);
				final boolean multiLineMode = getBooleanAttribute("regExMultiLineMode");
				this._parser.setMultiLinedMode(multiLineMode);
				
				final int linesToSkip = getIntAttribute("numberOfLinesToSkip");
				// Only positive values are passed on; zero or negative skips nothing.
				if (linesToSkip > 0) {
					this._parser.setNumLinesToSkip(linesToSkip);
				}
				
				this._lines = this._parser.getTokenIterator();
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}
		}

		/**
		 * The tokens of each record from the parser.
		 */
		protected CloseableIterator<List<String>> _lines;
		
		/**
		 * Grab the next complete record that is not filtered.
		 * 
		 * @return The map row of the file.
		 * @throws ConnectorException 
		 * @throws GeneralException 
		 */
		@Override
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			Map<String, Object> nextObject = null;
			
			// Filtered lines and rows are dropped and the loop pulls again. The method returns
			// null once the tokens are exhausted.
			while (null == nextObject && _lines.hasNext()) {
				List<String> line = _lines.next();
				if (shouldFilterSimpleString(line)) {
					continue;
				}
				
				nextObject = buildMap(line, _columns);
				if (shouldFilter(nextObject)) {
					nextObject = null;	// Filtered.
					continue;			// Pull another.
				}

				if (nextObject == null) {
					// Skipped, probably did not match filter.
					continue;
				}
			}
			
			return nextObject;
		}
		
		/**
		 * make sure we close the file.
		 */
		@Override
		public void close() {
			// The token iterator is closed before the underlying stream, and clearing the field
			// makes a repeated close a no-op.
			if (_lines != null) {
				_lines.close();
				_lines = null;
			}
			
			super.close();
		}
	}

    /**
     * Supports unsorted files
     * Must read entire file and apply regEx, store in-memory
     * and then stream
     *
     */
    public class RegExUnSortedMultiLinedIterator extends RegExSortedMultiLinedIterator {

        Iterator<Map<String,Object>> _cacheIterator;

        public RegExUnSortedMultiLinedIterator( String regEx, InputStream is,
                                                        Schema schema, Map<String, Object> opts)
            throws GeneralException, ConnectorException {
            super( regEx, is, schema, opts);

            this._cacheIterator = null;
        }

        /**
         *
         * Returns the next record from the cache, building the cache on the first call.
         *
         * @throws ConnectorException
         * @throws GeneralException
         */
        @Override
        public Map<String,Object> getNextCompleteRecord()
            throws ConnectorException, GeneralException {
            // The cache is built only on the first call. buildCache always returns a map, so
            // afterwards the iterator is never null. An empty input gives an empty iterator, and
            // every call then returns null without rereading.
            if ( _cacheIterator == null ) {
                Collection<Map<String, Object>> allRecords = null;
                // This reads the whole stream and keeps every record in memory. Records come out
                // in HashMap order, not file order, and each index value appears only once.
                Map<String, Map<String, Object>> recordMap = buildCache();
                if ( recordMap != null ) {
                    allRecords = recordMap.values();
                }

                if ( allRecords != null ) {
                    _cacheIterator = allRecords.iterator();
                }
            }

            Map<String,Object> map = null;
            if ( _cacheIterator != null && _cacheIterator.hasNext() ) {
                map = _cacheIterator.next();
            }

            return map;
        }

        /**
         *  This method reads all lines from the input stream and:
         *  <br/>
         *  - merges them together if they have the same value in the indexColumn.
         *  - stores in the cache map.
         *
         * @return Map - map containing attributes as key, value pairs.
         * @throws ConnectorException
         * @throws GeneralException
         */
        private Map<String, Map<String, Object>> buildCache()
            throws ConnectorException, GeneralException {
            Map<String, Map<String, Object>> cacheMap = new HashMap<>();

            // Unlike the sorted iterator, this needs no ordering: lines with the same index value
            // can be anywhere in the file.
            while (_lines.hasNext()) {
                List<String> line = (List<String>)_lines.next();
                // Counted before filtering, so filtered and skipped lines are included in the
                // progress total.
                _processed++;
                printProgress();

                if ( shouldFilterSimpleString(line) ) {
                    continue;
                }

                Map<String, Object> attrMap = buildMap( line, this._columns);

                if ( shouldFilter(attrMap) ) {
                    attrMap = null;
                    continue;
                }

                // A line with no index value cannot be grouped and is dropped entirely instead of
                // being merged.
                String indexColValue = (String)attrMap.get(this._indexColumn);
                if ( indexColValue == null ) {
                    log.debug(()-> "Value for " + this._indexColumn + " was not found, skipping...");
                    continue;
                }

                Map<String, Object> cacheValue = cacheMap.get(indexColValue);

                if ( cacheValue != null ) {
                    /*
                    If we have a cached value, merge and update the cached value.
                     */
                        Map<String, Object> mergedMap = mergeMaps( this.getSchema(),
                            cacheValue,
                            attrMap,
                            this._mergeColumns);
                        // The merged result replaces the cached entry, so later lines with this
                        // key merge into everything seen so far.
                        cacheMap.put( indexColValue, mergedMap);
                } else {
                    /*
                    Otherwise add the new map to the cache.
                     */
                    cacheMap.put( indexColValue, attrMap);
                }
            }
            return cacheMap;
        }


    }



    /**
     * Iterator class implementation to support multi-lined text records spread across multiple lines
     * and columns store in the same file.
     *
     */
    public class RegExSortedMultiLinedIterator extends RegExSingleLinedIterator {

        protected List<String> _mergeColumns;

        protected String _indexColumn;


        /**
         * Constructs the iterator.
         *
         * @param regEx The regular expression to use when parsing each line.
         * @param is The input stream to read the records from.
         * @param schema The schema to build the records with.
         * @param options The options to apply to this iterator.
         *
         * @throws GeneralException
         */
        public RegExSortedMultiLinedIterator( String regEx, InputStream is,
           Schema schema, Map<String, Object> options)
            throws GeneralException, ConnectorException {

            super( regEx, is, schema, options);
            // Null means no group is pending yet, so the first call starts with the first
            // unfiltered line.
            this._nextMap = null;
            this._indexColumn = null;

            this._indexColumn = getIndexColumn(schema);
            this._mergeColumns = getMergeColumns(schema);
            this._columns = getColumnNames( schema);
            // Lines are mapped by column position, so a schema without column names cannot build
            // any record.
            if ( this._columns == null || this._columns.size() == 0 ) {
                throw new ConnectorException( new Message("err_msg_delimited_missing_attribute_columnnames"));
            }
        }

        /**
         * Returns the next record in the input stream, reading additional lines, if necessary, to build the data completely.
         *
         * @throws ConnectorException
         * @throws GeneralException
         */
        @Override
        public Map<String,Object> getNextCompleteRecord()
            throws ConnectorException, GeneralException {
            /*
            Current record being returned or set aside for the next invocation of this method.
             */
            Map<String, Object> currentMap = null;

            //If we have iterated over records, this will not be empty.
            String currentIndexColValue = null;

            // _nextMap carries the first line of the next group over from the previous call. Its
            // key becomes the group being collected now.
            if ( _nextMap != null ) {
                /*
                Get the index value from the stored map.
                 */
                currentIndexColValue = (String)_nextMap.get(_indexColumn);
            }


            // This only groups correctly if lines sharing an index value are next to each other.
            // If the same key reappears later, it is returned as a separate record.
            loop:
            for ( ;_lines.hasNext(); ) {

                List<String> line =  (List<String>)_lines.next();
                if ( shouldFilterSimpleString(line) ) {
                    continue loop;
                }

                Map<String, Object> attrMap = buildMap( line, this._columns);
                if ( shouldFilter(attrMap) ) {
                    attrMap = null;
                    continue loop;
                }

                String indexColValue = (String)attrMap.get(_indexColumn);
                if ( indexColValue == null ) {
                    log.debug(()-> "Value for " + _indexColumn + " was not found, skipping...");
                    continue loop;
                }

                if ( currentIndexColValue == null ) {
                    /*
                    First time into the loop
                     */
                    currentIndexColValue = indexColValue;
                    _nextMap = attrMap;
                } else if (currentIndexColValue.compareTo(indexColValue) == 0) {
                    /*
                    We are matching on key value.
                     */
                    /*
                    We have a match, merge the data
                     */
                    _nextMap = mergeMaps( this.getSchema(),
                                          _nextMap,
                                          attrMap,
                                          _mergeColumns);
                    // Counts each extra line folded into a record, not the number of records.
                    _merged++;
                } else {

                    /*
                    We did NOT match on indexColValue,
                    so we have moved to the next key value.
                     */
                    /*
                    1 - Set the current map to be returned
                    2 - Store the next to be process
                     */
                    currentMap = _nextMap;
                    // The line that ended this group is held back as the start of the next call's
                    // group, so it is not lost.
                    _nextMap = attrMap;
                    break;

                }

            } /*End for loop*/

            /*
            This condition handles when we need to return the last map.
             */
            if ( currentMap == null && _nextMap != null ) {
                // At end of input, the held group is returned once. Clearing _nextMap makes later
                // calls return null.
                currentMap = _nextMap;
                _nextMap = null;
            }

            return currentMap;
        }

    }
	
}
