package branobex.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;

/**
 * This is the abstract parent class to all connectors that
 * reach records of data as lines in a document.
 *
 * For all the connectors that inherit this object it is assumed that there is
 * at least one xml configuration object of type <i>LineRecord</i> that represents
 * the layout of the document and is associated to the application account and group
 * schemas. If there is no layout associated to an account schema obviously no attributes
 * will be returned.
 *
 * This class manages extracting data from the document based on the layout defined by the
 * LineRecord objects
 *
*/
public abstract class RecordParsingConnector extends DelimitedFileConnector {

	/**
	 * Reference to our commons logging object
	 */
	public static Log log = LogFactory.getLog(RecordParsingConnector.class);

	/** Attribute configuration key for an optional Rule to run once we've de-marshalled the attr Map **/
    public static final String CONFIG_TS_ATTRIBUTE_RULE = "Top Secret Attribute Customization Rule";

    /** Attribute configuration key for an optional Rule to run once we've de-marshalled the attr Map **/
    public static final String CONFIG_RACF_ATTRIBUTE_RULE = "RACF Attribute Customization Rule";

    /** Attribute configuration key for an optional Rule to run once we've de-marshalled the attr Map **/
    public static final String CONFIG_ATTRIBUTE_RULE = "Attribute Customization Rule";

	/**
	 * Base constructor to set the application context
	 *
	 * @param application Application to which this connector is associated
	 */
	public RecordParsingConnector(Application application) {
		super(application);
	}

	protected abstract Map<String, LineRecord> getRecordDefinitions(Schema schema);

	/**
	 * Coerces a String to either a true or a false value
	 */
	protected abstract boolean coerceToBoolean(String value);

	/**
	 * Gets the attribute value of a specific field from a line of a document.
	 *
	 * @param field The field object that contains instructions on how to extract the attribute.
	 * @param line The line of the document to be extracted from.
	 * @return The extracted value of a line from a document
	 */
	public String parseValue(LineRecordField field, String line) {
		// Field positions are 1-based and inclusive. For start 1 and end 8, parseValue(line, 0, 8)
		// returns the first eight characters.
		int start = field.getStart();
		int end = field.getEnd();
		String val = parseValue(line, start - 1, end);

		return Util.getString(val);
	}

	/**
	 * Reads information about an attribute definition and parses its
	 * value from a line.
	 *
	 * @param attr is the attribute object to be parsed
	 * @param line The line of the document to be extracted from.
	 * @return Map containing the parsed values
	 */
	public Map<String,Object> parseFieldToMap(LineRecord attr, String line) {
	    Map<String, Object> object = new HashMap();

        if ( attr != null ) {
            List<LineRecordField> fields = attr.getFields();

            for ( LineRecordField lrf : fields ) {
                if ( log.isDebugEnabled() ) {
                    log.debug("Parsing field [" + lrf.getName() + "]");
                }

                String val = parseValue(lrf, line);

                if ( val != null ) {
                    if ( lrf.isBoolean() ) {
                        // False booleans are not stored, so a missing key means false. True is
                        // stored as the string "true".
                        if ( coerceToBoolean(val) ) {
                            putValue(object, lrf.getName(), "true");
                        }
                    } else {
                        putValue(object, lrf.getName(), val);
                    }
                }
            }
        }

        return object;
    }

	/**
	 * Gets the attribute value of a specific field from a line of a document.
	 *
	 * @param source The line of the document to be extracted from.
	 * @param startIndex The substring start value
	 * @param rightMost The substring end value
	 * @return The extracted value of a line from a document
	 */
	public String parseValue(String source, int startIndex, int rightMost) {
		String val = null;

		// A null or empty source gives null, and so does a start beyond the clipped end.
		if ( source != null && source.length() > 0 ) {
			int rIndex = rightMost;

			// An end past the line is clipped. On a 10-character line, a field from 12 to 20 gives
			// start 11 and end 10, so it yields null rather than throwing.
			if ( rIndex > source.length() ) {
				rIndex = source.length();
			}

			//Sanity check
			if ( startIndex <= rIndex ) {
				val = source.substring(startIndex, rIndex);
			}
		}

		return val;
	}



	public void addRecordDef(Map<String, LineRecord> map, LineRecord rec) {
		if ( rec != null ) {
			// Records are keyed by id, so a later record with the same id replaces the earlier
			// one. A null record is ignored.
			map.put(rec.getId(), rec);
		}
	}

	/**
	 * Helper method to convert line records into attribute definitions
	 *
	 * @param attrMap Map of all the line records
	 * @return a list of AttributeDefinition objects
	 */
	protected List<AttributeDefinition> convertRecordDefinitionsToAttributeDefs(Map<String, LineRecord> attrMap) {
	  	List<AttributeDefinition> objs = new ArrayList();

	  	if ( attrMap != null ) {
	  		Collection<LineRecord> lrCollection = attrMap.values();

	  		for ( LineRecord lr : lrCollection ) {
	  			// Permission records produce no attribute definitions. Unnamed fields are skipped
	  			// too.
	  			if (!lr.isPermissionAttribute())
	  			{
	  				List<LineRecordField> fields = lr.getFields();

                    for ( LineRecordField lrf : fields) {
                        String name = lrf.getName();

                        if ( name != null ) {
							// Every field is typed string unless it is flagged boolean.
							String type = "string";

							if ( lrf.isBoolean() ) {
								type = "boolean";
							}

							AttributeDefinition ad = new AttributeDefinition(name, type);

							if ( lrf.isMulti() ) {
								ad.setMulti(true);
							}

							objs.add(ad);
                    	}
                	}
	  			}
	  		}
	  	}

	  	return objs;
	}


	protected Map<String, LineRecord> runAttrCustomizationRule(Schema schema, Map<String, LineRecord> attrMap) {
		try {
			String attrRule = getRuleName();

			if ( attrRule != null ) {
				Map<String, Object> ruleContext = new HashMap();

				ruleContext.put("application", getApplication());
				ruleContext.put("config", getAttributes());
				ruleContext.put("schema", schema);

				// Adding our default attributes in case the rule wants to
				// mangle up these values.
				ruleContext.put("defaultAttributes", attrMap);

				Object ruleResult = runRule(attrRule, ruleContext);

				// The rule's result replaces the definitions only when it is a Map. Any other
				// result, or a rule error, keeps the defaults passed in.
				if ( ruleResult instanceof Map ) {
					attrMap = (Map) ruleResult;
				} else {
					log.error("Attribute Rule didn't return a map, using the defaults.");
				}
            }
		} catch (GeneralException ex) {
			if ( log.isErrorEnabled() ) {
	    		log.error("Error running rule. " + ex.getMessage(), ex);
    		}
		}

		return attrMap;
	}

	/**
	 * Prints all the values of an objects map if the debug mode is enabled.
	 *
	 * @param title is the string to display before the contents of the map
	 * @param object is the Map containing the parsed values.
	 */
	protected void printObject(String title, Map<String, Object> object) throws GeneralException {
		// The map is serialised to XML only when debug logging is on.
		if ( log.isDebugEnabled() ) {
			if ( object != null ) {
				log.debug(title + " Object :" + XMLObjectFactory.getInstance().toXml(object));
			} else {
				log.debug("Map is null.");
			}
		}
	}

	/**
	 * Prints each char and its index location. Helpful when trying to debug a line longer than
	 * the average screen width.
	 */
	private static void annotateLine(String line) {
		// Output goes to standard output, not to the log.
		char [] linechars = line.toCharArray();

		for ( int i=0; i<linechars.length; i++ ) {
			char ch = linechars[i];
			System.out.println("Char[" + ch + "] at position[" + i + "]");
		}
	}

	/**
     * Helper function to pull the generic, ts or RACF attribute customization rule
     */
    protected String getRuleName() throws GeneralException {
        // The generic rule takes precedence, then the Top Secret rule, then the RACF rule.
        String attrRule = getStringAttribute(CONFIG_ATTRIBUTE_RULE);

        if ( attrRule == null ) {
            attrRule = getStringAttribute(CONFIG_TS_ATTRIBUTE_RULE);
        }

        if ( attrRule == null ) {
            attrRule = getStringAttribute(CONFIG_RACF_ATTRIBUTE_RULE);
        }

        return attrRule;
    }

    protected Schema getSchemaInternal(String type) {
	    Schema schema = null;

	    try {
	    	schema = getSchema(type);
	    } catch (SchemaNotDefinedException ex) {
	    	if ( log.isDebugEnabled() ) {
	    		log.debug("getSchemaInternal : " + ex.getMessage());
	    	}
        }

	    // This never returns null. A missing schema is replaced by an empty Schema named after the
	    // type.
	    if ( schema == null ) {
	    	schema = new Schema(type, type);
	    }

	    return schema;
    }

    /**
	 * Puts a values in the account map only if the value is not null and not empty.
	 * Also, it performs a little cleansing of the data and removes any
	 * instances of multiple spaces that isn't using for formatting.
	 */
	public static void putValue(Map<String, Object> map, String key, String val) {
		if ( val != null ) {
			String cleanVal = Util.getString(val.trim());

			// Values that are empty after trimming are never stored. A stored value replaces any
			// earlier value under the same key.
			if ( cleanVal != null && cleanVal.length() > 0 ) {
				// Runs of two or more whitespace characters between word characters become one
				// space, so "JOHN   SMITH" becomes "JOHN SMITH". Runs next to punctuation are
				// kept.
				cleanVal = cleanVal.replaceAll("\\b\\s{2,}\\b", " ");
				map.put(key, cleanVal);
			}
		}
	}

    /**
     * This is the parent iterator class for the parsing records. To add a new
     * parser a new iterator must inherit from this class.
     *
     * This class supports the use of an XML object to determine layout and merge columns.
     *
     * This class support the use of a key named "mergeColumns" for records that may span
     * more than one line. This attribute requires a list of columns in which data will
     * be merged.
     * When data spans multiple lines and the column isn't listed in this attribute any first
     * value found will be retained.
     * ex: of the layout in spreadsheet.
     * Line 1 : Account : Primary Name : Nickname : Telephone
     * Line 2 : Account : Primary Name : Secondary First Name : Secondary last name
     *
     * mergeColumns = Telephone
     *
     * Result : Account : Primary Name : Nickname : Telephone : Secondary First Name : Secondary last name
     *
     * The resulting object will contain primary name and nickname from line 1 on top of all the
     * values from line 2. Only the Telephone will be merged.
     *
     */
    protected abstract class AbstractRecordIterator extends FileContentsIterator {

    	/**
    	 * Reference to the input stream
    	 */
    	BufferedReader _reader;

    	/**
    	 * Our location for the merge columns defined in the application xml
    	 */
    	List<String> _mergeColumns;

    	/**
    	 * Reference to last record obtained in the parse iterator
    	 */
    	Map<String, Object> _lastRecord;

    	/**
    	 * Reference to the line parsing schema
    	 */
    	Map<String, LineRecord> _tsAttributes;

    	String _dirtyLine;
    	List<String> _accountTypes;
    	List<String> _groupTypes;
    	Integer _lineNum;
    	List<String> _codesNotFound;

    	/**
    	 * Constructor to set up the input stream and the schema for this iterator
    	 *
    	 * @param is Input stream to parse
    	 * @param schema Schema document defining the layout of the input stream
    	 */
    	public AbstractRecordIterator(InputStream is, Schema schema, Map<String, Object> ops) throws ConnectorException {
    		super(is, schema, ops);
    		_lastRecord = null;

    		try {
    			_reader = getBufferedReader();
        		// Header lines are skipped here, before any record is read through getNextLine.
        		skipLines(schema, _reader);

        		if ( _codesNotFound == null ) {
        			_codesNotFound = new ArrayList();
        		}

        		_lineNum = new Integer(1);

        		// This must run before setMergeColumns, which reads _tsAttributes to build the
        		// default merge list.
        		_tsAttributes = getRecordDefinitions(getSchema());

        		setMergeColumns();
			} catch (GeneralException ex) {
	    		throw new ConnectorException(ex);
			}
    	}

	    /**
	     * A configured "mergeColumns" list replaces the defaults entirely. Without one, the list
	     * is directPermissions plus every multi-valued field in the record definitions.
	     */
	    private void setMergeColumns() throws GeneralException {
			_mergeColumns = getListAttribute("mergeColumns");

        	if ( _mergeColumns == null ) {
        		_mergeColumns = new ArrayList();
				_mergeColumns.add("directPermissions");
        		Collection<LineRecord> lrCollection = _tsAttributes.values();

        		for ( LineRecord lr : lrCollection ) {
        			if (lr.hasMultiValuedField())
        			{

		        		List<LineRecordField> fields = lr.getFields();

		        		for ( LineRecordField lrf : fields ) {
		        			if ( lrf.isMulti() ) {
		                    	_mergeColumns.add(lrf.getName());
		        			}
		        		}
        			}
        		}
        	}
    	}

    	protected abstract Map<String, Object> buildObject(String line) throws ConnectorException;

	   	protected abstract boolean filter(Map<String, Object> object) throws GeneralException;

	   	protected abstract boolean sameRecord(Map<String, Object> object);

	    @Override
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
		    String line = null;

    		while ( (line = getNextLine()) != null ) {
    			String cleanLine = Util.getString(line.trim());

				// The length test uses the untrimmed line, so any line under 12 characters is
				// skipped even if it has text, and a blank line is skipped whatever its length.
				if ( cleanLine == null || line.length() < 12 ) {
					if ( log.isInfoEnabled() ) {
	    				log.info("Empty or invalid line found and being skipped." +
	    								"[" + line + "]");
				 	}

				 	continue;
				}

				Map<String, Object> object = buildObject(line);

				if ( object == null ) {
	        		continue;
	        	}

	        	// The first built object becomes the accumulation target before the same-record
	        	// test, so there is always a previous record to merge into or return.
	        	if ( _lastRecord == null ) {
	        		log.debug("Last record == null! -- must be the first object?");
	        		_lastRecord = object;
	        	}

	        	if ( sameRecord(object) ) {
	        		_lastRecord = mergeMaps(_schema, _lastRecord, object, _mergeColumns);
	        		printObject("MERGE", _lastRecord);
	        	} else {
		        	log.debug("No merge, returning object.");

					// A true result from filter drops the accumulated record; the new object then
					// starts the next record and the loop keeps reading.
					if (filter(_lastRecord))
					{
						// don't include this on the next record
						_lastRecord = object;
					}
					else
					{
						// make a copy
	        			Map<String, Object> copy = new HashMap(_lastRecord);
	        			// The returned map is a copy, and accumulation restarts on a fresh copy of
	        			// the new object, so later merges never change a map already handed to the
	        			// caller.
	        			_lastRecord = new HashMap(object);

	        			return copy;
					}
	        	}
	        }

    		// fall through, once there are no more lines to check we return the last record
    		// or null if there is none left.

			Map<String, Object> copy = null;

			// At end of input an empty or filtered last record gives null. Clearing _lastRecord
			// means every later call also returns null.
			if ( _lastRecord != null ) {
				if (!Util.isEmpty(_lastRecord) && !filter(_lastRecord)) {
					copy = new HashMap(_lastRecord);
		        }

		        _lastRecord = null;
			}

		    printObject("END", copy);
			return copy;
		}

	    /**
	     * Closes the input stream reference as required by the iterator
	     */
	    @Override
	    public void close() {
	    	try {
	    		if ( log.isInfoEnabled() ) {
	    			// Missing codes are sorted and reported only when info logging is on. The list
	    			// is cleared afterwards.
	    			Collections.sort(_codesNotFound);
	    			log.info("===============");

	    			Iterator<String> it = _codesNotFound.iterator();

	    			while ( it.hasNext() ) {
	    				String code = it.next();
	    				log.info("Missing mapping for code [" + code + "]");
	    			}

	    			_codesNotFound.clear();
				}

				// The reader is closed before _bis. An IOException here skips the remaining
				// closes.
				if ( _reader != null ) {
					_reader.close();
					_reader = null;
				}

				if ( _bis != null ) {
					_bis.close();
					_bis = null;
				}

				super.close();
				_tsAttributes = null;

			} catch (IOException ex) 	{
	    		if ( log.isWarnEnabled() ) {
	    			log.warn("Error closing reader while closing reader." + ex.getMessage(), ex);
	    		}
			}
		}

	    /**
	     * Gets and returns the next line from the stream.
	     *
	     * @return next line of the stream, null is returned if there is no more lines to process
	     */
	    protected String getNextLine() throws ConnectorException {
	   		String line = null;

	    	try {
		    	// A line left over by a subclass in _dirtyLine is returned before anything more is
		    	// read from the stream.
		    	if ( _dirtyLine != null ) {
		    		line = _dirtyLine;
		    		_dirtyLine = null;

				    if ( log.isDebugEnabled() ) {
		    			log.debug("reusing left over line[" + line + "]");
		    		}
			    } else {
			    	line = _reader.readLine();

			    	if ( log.isDebugEnabled() ) {
					     log.debug("line [" + line + "]");
		    		}
			    }

				// The counter goes up on every call, including reuse of a left-over line and the
				// null at end of stream.
				_lineNum = new Integer(_lineNum.intValue() + 1);
			} catch (IOException ex) {
				throw new ConnectorException(ex);
			}

	        return line;
	    }

		/**
		 * Same parsing as parseFieldToMap, but into a map the caller supplies. Fields with the
		 * same name overwrite earlier values.
		 */
		public void parseFields(LineRecord attr, Map<String, Object> object, String line) {
	    	if ( attr != null ) {
	      		List<LineRecordField> fields = attr.getFields();

	         	for ( LineRecordField lrf : fields ) {
					if ( log.isDebugEnabled() ) {
		    			log.debug("Parsing field [" + lrf.getName() + "]");
	    			}

		        	String val = parseValue(lrf, line);

		        	if ( val != null ) {
		              	if ( lrf.isBoolean() ) {
		              		// Don't store false boolean values
		              		if ( coerceToBoolean(val) ) {
			              		putValue(object, lrf.getName(), "true");
		              		}
		                } else {
		              		putValue(object, lrf.getName(), val);
						}
		            }
	          }
	      }
	   }
	}
}
