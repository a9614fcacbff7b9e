package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.RFC4180LineIterator;
import branobex.tools.RFC4180LineParser;

public class DelimitedFileConnector extends AbstractFileBasedConnector {
    private static ConnectorLogger log;

    private static Map<String, Boolean> _runPreIteraterule;

    /**
     * This is designed as an inner class so that it can leverage the higher level function of the connector. That
     * connector reference is also used to lookup the field-level schema information
     *
     */
    public class DelimitedContentsIterator extends FileContentsIterator {
        private char _delimiter;

        private RFC4180LineIterator _lineIterator;
        private RFC4180LineParser _parser;
        private int _columnLen;

        // Used to indicate we have a row from the last batch to process on the next go around
        private String _lastLine;
        private Map<String, Object> _lastMap;

        // Accumulated merge map
        private List<String> _mergeColumns;
        private String _indexColumn;

        // Indicates the file is sorted so no need to generate a cache
        private boolean _sorted;

        // Holds the cache of objects if we're merging an unsorted file
        private Iterator<Map<String, Object>> _cacheIterator;

        private String _commentCharacter;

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
    } //  DelimitedContentsIterator
}
