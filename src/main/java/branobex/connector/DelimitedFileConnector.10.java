package branobex.connector;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Connector implementation that processes delimited text files.
 */
public class DelimitedFileConnector
    extends AbstractFileBasedConnector
{

    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    private static ConnectorLogger log;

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
