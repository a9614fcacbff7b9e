package branobex.connector;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.search.MapMatcher;
import branobex.tools.GeneralException;
import branobex.tools.RFC4180LineIterator;
import branobex.tools.RFC4180LineParser;

public class DelimitedFileConnector extends AbstractFileBasedConnector {

    private static ConnectorLogger log;

    /**
     * Set to true once a contents iterator has run out of records.
     */
    public boolean isAggregation;

    /**
     * Iterator over delimited file contents.  Rows that share the value of the
     * merge index column are merged into a single map.
     */
    public class DelimitedContentsIterator extends FileContentsIterator {

        /**
         * The columns whose values are merged when several rows share the
         * same index value.
         */
        private List<String> _mergeColumns;

        /**
         * Name of the column used to merge rows.  This should be a unique
         * column that is used as the "rollup" column.
         */
        private String _indexColumn;


        /**
         * Line iterator to hand to the parser.
         * WARNING:
         *
         *     <strong>
         *         It Must Be Closed or Compression Resources Will Not Be Reclaimed
         *     </strong>
         */
        private RFC4180LineIterator _lineIterator;

        /**
         * Parser for the _lineIterator
         */
        private RFC4180LineParser _parser;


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
                        final String tmpStr = _next.toXml();
                        log.debug(() -> "Next Record: " + tmpStr);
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

    }
}
