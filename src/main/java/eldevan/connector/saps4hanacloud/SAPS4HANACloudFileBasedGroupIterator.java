/*
 * Reads a CSV file of group records page by page and yields each row as a map keyed by schema
 * attribute names. The constructor resolves the file, then initialize reads the header, maps each
 * schema attribute to its column index and records the file's line count, failing if the identity
 * attribute has no column. hasNext pulls pages through getGroups, which reopens the file, skips
 * lines already read and builds one map per row. Rows with an empty identity value are dropped and
 * their Business Role IDs are kept for a closing warning.
 */
package eldevan.connector.saps4hanacloud;

import connector.common.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eldevan.ConnectorException;
import eldevan.Schema;
import eldevan.connector.saps4hanacloud.service.SAPS4HANACloudService;
import eldevan.tools.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Iterates over the group records of a CSV file, one page at a time.
 */
public class SAPS4HANACloudFileBasedGroupIterator implements Iterator<Map<String, Object>> {

	/** Commons Logging log object. */
	private static Log log = LogFactory.getLog(SAPS4HANACloudFileBasedGroupIterator.class);

	//Attributes
	private File groupDetailsFile;
	private int pageSize;
	private List<String> groupSchema;
	private Iterator<Map<String, Object>> iterator;
	/**
	 * Maps header column name to column index; initialize fills it and getGroups reads it for
	 * every row.
	 */
	Map<String, Integer> mapping;
	/**
	 * Line count of the whole file, header included, so it bounds the skip offset in hasNext.
	 */
	private int totalRecords;
	private int skip;
	private String nativeIdentityName;
	public List<String> skippedGroupRecords;
	private int pageCounter;



	public SAPS4HANACloudFileBasedGroupIterator(String groupDetailsFile, String ccglib, int pageSize, Schema groupSchema) {

		this.iterator = null;
		this.mapping = new HashMap<>();
		this.totalRecords = 0;
		// the first line holds the column names
		this.skip = 1;
		this.skippedGroupRecords = new ArrayList<>();
		this.pageCounter = 0;
		this.groupDetailsFile = SAPS4HANACloudService.validateAndGetFile(groupDetailsFile, ccglib);
		this.pageSize = pageSize;
		this.groupSchema = groupSchema.getAttributeNames();
		this.nativeIdentityName = groupSchema.getIdentityAttribute();
		// Must run after groupSchema and nativeIdentityName are set, because initialize reads
		// both.
		initialize();

	}

	@Override
	public boolean hasNext() {

		// Reads new pages while the current one is used up and unread lines remain.
		// totalRecords counts the header too, so with 251 lines and pageSize 100, pages start
		// after lines 1, 101 and 201.
		while (this.iterator == null || (!this.iterator.hasNext() && this.skip < this.totalRecords)) {
			// A page can come back empty when every row on it is blank or lacks an identity, so
			// the loop keeps fetching until a row appears or skip reaches totalRecords.
			this.iterator = getGroups().iterator();
		}
		if (!this.iterator.hasNext()){
			if (log.isWarnEnabled()){
				log.warn("List of Business Role Ids skipped due to identity attribute not found '" +
						String.join(",", this.skippedGroupRecords) + "'");
				log.warn("group aggregation finished.");
			}
		}
		return this.iterator.hasNext();
	}

	@Override
	public Map<String, Object> next() {
		// Relies on hasNext having loaded iterator; calling next first hits a null iterator.
		final Map<String, Object> groupRO = iterator.next();
		log.debug("Preparing group RO for native identity '" + groupRO.get(this.nativeIdentityName) + "'");
		return groupRO;
	}

	private List<Map<String, Object>> getGroups(){

		final List<Map<String, Object>> resourceObjects = new ArrayList<>();
		try {
			final List<String> groupList;
			try (Stream<String> lines = Files.lines(this.groupDetailsFile.toPath())) {
				groupList = lines.skip(this.skip).limit(this.pageSize).collect(Collectors.toList());
			}
			groupList.stream().filter(item -> item != null && !"".equals(item)).forEach(singleGroup -> {
				// String.split drops trailing empty fields, so "a,b,," yields only ["a","b"].
				final List<String> attributes = Arrays.stream(singleGroup.split(",")).collect(Collectors.toList());
				final Map<String, Object> resource = new HashMap();
				mapping.forEach((columnName, value) -> {
					// Columns beyond the split fields get "", so with five header columns and row
					// "a,b,," indexes 2 to 4 map to "".
					if (value < attributes.size()){
						resource.put(columnName, attributes.get(value));
					}
					else {
						resource.put(columnName, "");
					}
				});
				final Object nativeID = resource.get(this.nativeIdentityName);
				// The cast holds because every value put into resource is a String.
				if (nativeID != null && Util.isNotNullOrEmpty((String) nativeID)) {
					resourceObjects.add(resource);
				} else {
					// keep at most 30 skipped ids for the warning, then mark the rest with "..."
					if (this.skippedGroupRecords.size() < 30) {
						// Records "" when the schema did not map a "Business Role ID" column.
						this.skippedGroupRecords.add((String) Optional.ofNullable(resource.get("Business Role ID")).orElse(""));
					} else if (this.skippedGroupRecords.size() == 30) {
						this.skippedGroupRecords.add("...");
					}
				}
			});
		}
		catch (Exception ioException) {
			throw new ConnectorException(ioException);
		}
		// Advances by a full page even when rows were filtered, so skip counts lines read, not
		// records returned.
		this.skip += this.pageSize;
		this.pageCounter += 1;

		log.debug("Group RO Count is '" + resourceObjects.size() + "' on page number '" + this.pageCounter + "'");

		return resourceObjects;
	}

	private void initialize(){
		List<String> groups = null;
		try {
			groups = Files.readAllLines(this.groupDetailsFile.toPath());
		} catch (IOException e) {
			throw new ConnectorException(e);
		}
		try {
			// The byte order mark is stripped so the first column name can match the schema; an
			// empty file makes get(0) throw.
			final List<String> columnNames = Arrays.stream(SAPS4HANACloudService.removeUTF8BOM(groups.get(0)).split(",")).collect(Collectors.toList());
			for (String attribute : columnNames) {
				final String tempAttribute = attribute.trim();
				if (this.groupSchema.contains(tempAttribute)) {
					// indexOf uses the untrimmed name to find the position; a repeated column name
					// resolves to its first index.
					this.mapping.put(tempAttribute, columnNames.indexOf(attribute));
				}
			}
			if (this.mapping.containsKey(this.nativeIdentityName)) {
				this.totalRecords = groups.size();
			} else {
				throw new ConnectorException(
						new Message("s4hanacloud_identity_attribute_not_found_error", new Object[]{this.nativeIdentityName}).getMessage());
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
}
