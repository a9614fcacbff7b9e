package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import branobex.object.Attributes;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.RegExStreamParser;

/**
 * Connector for delimited files.
 */
public class DelimitedFileConnector extends AbstractFileBasedConnector {

	/**
	 * Logger.
	 */
	private static ConnectorLogger log;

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
}
