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
				ro = (ResourceObject) _cache.get(id);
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
	
	private static Map<String, Integer> _patitions = new HashMap<String, Integer>();
	private static Map<String, Integer> _patitionsIndex = new HashMap<String, Integer>();
	private static Map<String, Boolean> _runPreIteraterule = new HashMap<String, Boolean>();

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
		
		try {
			InputStream stream = getStream(schema);
			iterator = getIterator(stream, schema, options);
		} catch (GeneralException ge) {
			throw new ConnectorException(ge);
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
		try {
			InputStream stream = this.getStream(schema);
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
				// The option value must be a String. Any other type fails this cast with a
				// ClassCastException.
				String clearCache = (String)options.get(OPTION_CLEAR_CACHE);
				boolean clear = Util.atob(clearCache);
				if (clear){
					//for debugging print out a message to the log file
					log.debug(() -> "Clearing cache, options has clearCache flag enabled.");
					String cacheKey = getCacheKey();
					// The static cache map may never have been created, so the null check comes
					// before the removal.
					if (_dataCaches != null){
						_dataCaches.remove(cacheKey);
					}
				}
				DataCache cache = getDataCache(schema, iterator);
				ResourceObject resource = (ResourceObject) cache.getObject(identity);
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
	
}
