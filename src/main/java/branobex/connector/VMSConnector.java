/*
 * Reads account records from a text listing and turns each block that starts with a "Username"
 * line and ends at a blank line into an "account" ResourceObject. iterateObjects opens the file
 * named by the schema's "file" setting through getFileStream and hands the stream to
 * SysUafIterator. The iterator reads one block at a time, has SysUafParser turn the text into a
 * map, and then filters and shapes the values by the schema. getObject and testConfiguration both
 * drive that iterator and close it in a finally block. main runs the same iterator over a local
 * file and prints each object as XML.
 */
package branobex.connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class VMSConnector extends AbstractFileBasedConnector {

	public static final String CONNECTOR_TYPE = "VMS Connector";

	private static Log log = LogFactory.getLog(VMSConnector.class);

	private static final String NATIVE_USER_TYPE = "user";
	private static final String NATIVE_GROUP_TYPE = "group";
	private static final String CONFIG_FILE_ENCODING = "fileEncoding";

	public VMSConnector(Application config) {
		super(config);
	}

	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * Returns one account schema whose identity and display name are both Username. Privileges,
	 * Authorized Privileges, Default Privileges, Flags and Identifier are multi-valued, so
	 * buildAttributes splits their string values on whitespace. Every other attribute stays a
	 * single string.
	 */
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemas = new ArrayList<Schema>();
		Schema schema = new Schema("account", NATIVE_USER_TYPE);
		schema.setIdentityAttribute("Username");
		schema.setDisplayAttribute("Username");

		AttributeDefinition priDef = new AttributeDefinition("Privileges", "string",
				"List of the authorized and default privileges combined");
		priDef.setMultiValued(true);
		schema.addAttributeDefinition(priDef);

		AttributeDefinition priADef = new AttributeDefinition("Authorized Privileges", "string",
				"List of Authorized Privileges");
		priADef.setMultiValued(true);
		schema.addAttributeDefinition(priADef);

		AttributeDefinition priDDef = new AttributeDefinition("Default Privileges", "string",
				"List of Default Privileges");
		priDDef.setMultiValued(true);
		schema.addAttributeDefinition(priDDef);
		schema.addAttributeDefinition("Username", "string", "Username");
		schema.addAttributeDefinition("Owner", "string", "Owner");
		schema.addAttributeDefinition("Account", "string", "Account");
		schema.addAttributeDefinition("UIC", "string", "UIC");
		schema.addAttributeDefinition("CLI", "string", "CLI");
		schema.addAttributeDefinition("Tables", "string", "Tables");
		schema.addAttributeDefinition("Default", "string", "Default");
		schema.addAttributeDefinition("Network Primary", "string", "Primary Network");
		schema.addAttributeDefinition("Batch Primary", "string", "Primary Batch");
		schema.addAttributeDefinition("Local Primary", "string", "Primary Local");
		schema.addAttributeDefinition("Dialup Primary", "string", "Primary Dialup");
		schema.addAttributeDefinition("Remote Primary", "string", "Primary Remote");
		schema.addAttributeDefinition("Network Secondary", "string", "Secondary Network");
		schema.addAttributeDefinition("Batch Secondary", "string", "Secondary Batch");
		schema.addAttributeDefinition("Local Secondary", "string", "Secondary Local");
		schema.addAttributeDefinition("Dialup Secondary", "string", "Secondary Dialup");
		schema.addAttributeDefinition("Remote Secondary", "string", "Secondary Remote");

		AttributeDefinition flagDef = new AttributeDefinition("Flags", "string", "List of flags");
		flagDef.setMultiValued(true);
		schema.addAttributeDefinition(flagDef);

		AttributeDefinition identDef = new AttributeDefinition("Identifier", "string", "List of identifiers");
		identDef.setMultiValued(true);
		schema.addAttributeDefinition(identDef);

		schemas.add(schema);

		return schemas;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> defs;
		defs = new ArrayList<AttributeDefinition>();
		// "file" is the path that getFileName reads from the schema config. The encoding entry is
		// only described here, because SysUafIterator builds its reader without a charset.
		defs.add(new AttributeDefinition("file", "string"));
		defs.add(new AttributeDefinition(CONFIG_FILE_ENCODING, "string",
				"The file encoding that should be used when reading the file, "
						+ "currently only the default file.encoding will be used."));

		List<AttributeDefinition> base = getBaseAttributes();
		defs.addAll(base);
		return defs;
	}

	private List<AttributeDefinition> getBaseAttributes() {
		List<AttributeDefinition> base = new ArrayList<AttributeDefinition>();
		base.add(new AttributeDefinition("filetransport", "string",
				"Which file transport should be used when retrieving files from this application. (local, scp, ftp)",
				true, "local"));
		base.add(new AttributeDefinition("host", "string",
				"If using ftp or scp enter the name of host from which the file can be transfered."));
		base.add(new AttributeDefinition("transportUser", "string",
				"User to authenticate as when transporting files. NOTE: Only required for ftp and scp transports."));

		base.add(new AttributeDefinition("transportUserPassword", "secret", "User's password."));
		return base;
	}

	@Override
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		return features;
	}

	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		// obj still holds the last record read when nothing matches, so the found flag, not obj,
		// decides the outcome.
		ResourceObject obj = null;
		// This is a linear scan with no filter, so each lookup reads the file from its start until
		// the first match.
		CloseableIterator<ResourceObject> it = iterateObjects(objectType, null, options);
		boolean found = false;
		try {
			while (it.hasNext()) {
				obj = it.next();
				String tempID = obj.getIdentity();
				// compareTo equal to zero means an exact, case-sensitive match on the whole
				// identity string.
				if (identity.compareTo(tempID) == 0) {
					found = true;
					break;
				}
			}
		} finally {
			// Closing in finally releases the stream even when next throws a RuntimeException that
			// wraps a parse error.
			it.close();
		}
		if (!found) {
			throw new ObjectNotFoundException("ObjectNotFound " + identity);
		}

		return obj;
	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {
		Schema schema = getSchema(objectType);
		String sourceFile = getFileName(schema);
		InputStream ifile = null;
		try {
			ifile = getFileStream(sourceFile);
		} catch (GeneralException ge) {
			log.error(ge.getMessage(), ge);
			throw new ConnectorException(ge.getMessage());
		}
		// A local file that is not there gives no stream and no exception.
		if (ifile == null) {
			throw new ConnectorException("Unable to open file " + sourceFile);
		}

		// The caller owns the returned iterator and must close it to release the stream.
		return new SysUafIterator(ifile, schema, options);
	}

	public String getFileName(Schema schema) throws ConnectorException {
		String fileName;
		if (null != (fileName = (String) getRequiredSchemaConfig(schema, "file"))) {
			return fileName;
		}
		return fileName;
	}

	@Override
	public ResourceObject authenticate(String userName, String password)
			throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException {
		return null;
	}

	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		// Null options leave the iterator with an empty option map. The check passes only if at
		// least one complete record can be read and built. A parse error surfaces as a
		// RuntimeException from hasNext, not as ConnectionFailedException.
		CloseableIterator<ResourceObject> it = iterateObjects("account", null, null);
		try {
			if (!it.hasNext()) {
				throw new ConnectionFailedException("Can't access any records.");
			}
		} finally {
			it.close();
		}
	}

	public static void main(String[] args) {

		String fileName = "/Users/jdoe/Development/workspace/identityiq/SYSUAF.LIS_test";
		VMSConnector vmc = new VMSConnector(new Application());
		SysUafIterator it = null;

		try {
			List<Schema> scheemas = vmc.getDefaultSchemas();
			it = new SysUafIterator(new FileInputStream(new File(fileName)), scheemas.get(0), null);
		} catch (FileNotFoundException fe) {
			log.error(fe.getMessage(), fe);
		}
		while (it.hasNext()) {
			ResourceObject ro = it.next();
			try {
				System.out.println(ro.toXml());
			} catch (GeneralException ge) {
				log.error(ge.getMessage(), ge);
			}
		}
		return;
	}
	
	/**
	 * hasNext and _next hold at most one built object between a hasNext call and the next call.
	 * bufReader is the single line source shared by both methods and getNextCompleteRecord.
	 */
	protected static class SysUafIterator extends AbstractObjectIterator {
		private static final String RECORD_BEGIN_MARKER = "Username";
		/**
		 * If the property is missing, the separator falls back to "\n". Lines of a record are
		 * joined with it before parsing.
		 */
		private static final String LINE_SEPERATOR = System.getProperty("line.separator", "\n");
		private BufferedReader bufReader;
		private boolean hasNext;
		protected ResourceObject _next;
		private Map<String, Object> _options;

		public SysUafIterator(InputStream is, Schema schema, Map<String, Object> options) {
			super(schema);
			hasNext = false;
			if (options != null) {
				_options = new Attributes<String, Object>(options);
			} else {
				_options = new Attributes<String, Object>();
			}
			// InputStreamReader without a charset decodes with the platform default encoding.
			bufReader = new BufferedReader(new InputStreamReader(is));
		}

		/**
		 * The id and the name are looked up under the schema's identity and display attribute
		 * names. With the default schema both are Username, so a record without Username gets a
		 * null id and name.
		 */
		private ResourceObject buildObject(Schema schema, Map<String, Object> object, Map<String, Object> options)
				throws ConnectorException {
			String idAttr = schema.getIdentityAttribute();
			String id = (String) object.get(idAttr);
			String nAttr = schema.getDisplayAttribute();
			String name = (String) object.get(nAttr);
			String type = schema.getObjectType();
			ResourceObject ro = new ResourceObject(id, name, type);
			Attributes<String, Object> attrs = buildAttributes(schema, object, options);
			ro.setAttributes(attrs);
			return ro;
		}

		/**
		 * hasNext and next pass null options, which becomes an empty map here. In that case every
		 * schema attribute name is allowed. An "attributeNames" list in options would restrict
		 * output to those names.
		 */
		private Attributes<String, Object> buildAttributes(Schema schema, Map mapObject, Map<String, Object> options)
				throws ConnectorException {

			if (null == options) {
				options = new HashMap<String, Object>();
			}

			List<String> attrNames = null;
			attrNames = (List<String>) options.get("attributeNames");
			if (null == attrNames) {
				attrNames = schema.getAttributeInternalOrNames();
			}
			Attributes<String, Object> attrs = new Attributes<String, Object>();

			List<AttributeDefinition> defs = schema.getAttributes();
			for (Iterator<AttributeDefinition> it = defs.iterator(); it.hasNext();) {
				AttributeDefinition def = it.next();
				String lNameOrInternal = def.getInternalOrName();

				// Schema attributes that are not in the allowed names are skipped. Parsed keys
				// that have no schema definition are never copied.
				if (!attrNames.contains(lNameOrInternal)) {
					if (log.isDebugEnabled()) {
						log.debug("filtering attribute [" + lNameOrInternal + "]");
					}
					continue;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Building attribute [" + lNameOrInternal + "] multi '" + def.isMultiValued() + "'");
					}
				}

				Object val = mapObject.get(lNameOrInternal);
				if (null != val) {
					// A Set from the parser becomes a List in the Set's iteration order and skips
					// coerceValue.
					if (val instanceof Set) {
						List<String> vals = new ArrayList<String>();
						for (Iterator<String> i = ((Set) val).iterator(); i.hasNext();) {
							String v = i.next();
							vals.add(v);
						}
						val = vals;
					} else {
						val = coerceValue(def, val);
						if (def.isMultiValued()) {
							if (val instanceof String) {
								// A runs of whitespace acts as one separator, so "NETMBX  TMPMBX"
								// becomes ["NETMBX", "TMPMBX"].
								val = Arrays.asList(((String) val).split("\\s+"));
							} else
								val = buildList(val);
						}
					}

					if (null != lNameOrInternal && null != val) {
						attrs.put(lNameOrInternal, val);
					}

				} else
				if (log.isDebugEnabled()) {
					log.debug("Value for [" + lNameOrInternal + "] not found!");
				}
			}

			return attrs;
		}

		@Override
		public boolean hasNext() {
			// A cached object is returned again without reading, so repeated hasNext calls do not
			// skip records. Otherwise one record is read and cached. The checked exceptions are
			// wrapped because Iterator.hasNext cannot declare them.
			if (hasNext) {
				return hasNext;
			} else {
				try {
					Map<String, Object> record = getNextCompleteRecord();
					if (record != null) {
						_next = buildObject(getSchema(), record, null);
						if (_next != null) {
							hasNext = true;
							if(log.isDebugEnabled()) {
								log.debug("Next Record" + _next.toXml());
							}
						}
					}
				} catch (ConnectorException e) {
					throw new RuntimeException(e);
				} catch (GeneralException e) {
					throw new RuntimeException(e);
				}
				// At end of input the result stays false on later calls, since readLine keeps
				// returning null.
				return hasNext;
			}
		}

		@Override
		public ResourceObject next() {
			ResourceObject ro = null;
			if (hasNext) {
				// Clearing the flag hands the cached object over exactly once.
				hasNext = false;
				ro = _next;
			} else {
				try {
					// next also works without a prior hasNext by reading the following record
					// directly.
					Map<String, Object> record = getNextCompleteRecord();
					if (record != null) {
						ro = buildObject(getSchema(), record, null);
					}
				} catch (ConnectorException e) {
					throw new RuntimeException(e);
				} catch (GeneralException e) {
					throw new RuntimeException(e);
				}
				
				if (ro == null) {
					// Reached only when no complete record is left in the input.
					throw new NoSuchElementException("No more matching elements");
				}
			}
			return ro;
		}

		/*
		 * Reads lines until a record that starts with the begin marker is
		 * ended by a blank line or the end of input. Returns null when no
		 * complete record could be read.
		 */
		public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
			// Lines before the first "Username" line are dropped, and so are blank lines between
			// records. For example, the lines "Username: A", "Owner: X" and "" give the text
			// "Username: A\nOwner: X\n", which is passed to the parser.
			String currentLine = "";			
			StringBuilder sb = new StringBuilder();
			boolean recordFound = false;
			boolean recordComplete = false;

			while (!recordComplete) {
				try {
					currentLine = bufReader.readLine();
					// trim makes a line of only spaces or tabs count as blank. End of input also
					// closes an open record, so the last record needs no trailing blank line.
					if (currentLine == null || currentLine.trim().length() == 0) {
						if (recordFound) {
							recordComplete = true;
						} else if (currentLine == null) {
							break;
						}
					} else {
						// startsWith is case-sensitive and anchored at column 0, so an indented
						// "Username" line does not open a record.
						if (currentLine.startsWith(RECORD_BEGIN_MARKER)) {
							if (recordFound) {
								// A second marker before any blank line means two records ran
								// together, so reading stops with an error instead of merging
								// them.
								throw new ConnectorException("Multiple begin markers, " + RECORD_BEGIN_MARKER + " within single record");
							}
							recordFound = true;
						}
						if (recordFound) {
							sb.append(currentLine).append(LINE_SEPERATOR);
						}
					}
				} catch (IOException io) {
					// A read error is reported rather than treated as the end of input.
					throw new ConnectorException(io.getMessage());
				}

			}

			Map<String, Object> record = null;
			// recordComplete is false only after a break at end of input with no record started,
			// so null then signals that nothing is left.
			if (recordComplete) {
				record = SysUafParser.parseRecord(sb.toString(), getSchema());
			}
			
			return record;			
		}
		
		@Override
		public void close() {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException ioe) {
				log.error(ioe.getMessage(), ioe);
			}
		}
	}

}
