package branobex.connector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Schema;

/**
 * Converts the {@link ResultSet} to an <tt>branobex.object.Attributes</tt> object.
 */
public class SqlServerAttributeBuilder {
	
	/**
	 * Private set of attributes to ignore
	 */
	private final Set<String> attributeToIgnore;
	
	private static Log log = LogFactory.getLog(SqlServerAttributeBuilder.class);

	public SqlServerAttributeBuilder() {
		// These names are matched exactly against getInternalOrName, and matching columns are
		// never read.
		attributeToIgnore = new HashSet<String>(3);
		attributeToIgnore.add("roles");
		attributeToIgnore.add("permissions");
		attributeToIgnore.add("native_identity");
		attributeToIgnore.add("DBUser");
		attributeToIgnore.add("correlatevar");
	}
	
	public Attributes<String, Object> buildAttributes(Schema schema, ResultSet result)
	throws ConnectorException {
		Attributes<String, Object> spAttrs = new Attributes<String, Object>();
		
		List<AttributeDefinition> defs = schema.getAttributes();
		for (AttributeDefinition def : defs) {
			String name = def.getInternalOrName();
			
			if (log.isDebugEnabled()) {
				log.debug("Building attribute [" + name + "] multi '"
						+ def.isMultiValued() + "'");
			}
			
			// Check if this attribute is set to 'ignore'
			if (attributeToIgnore.contains(name)) {
				if (log.isDebugEnabled()) {
					log.debug("Filtering internal attribute [" + name
							+ "]");
				}
				
				continue;
			}
			
			Object value = getAttribute(result, name);
			if (null != value) {
				// A sid value skips coerceValue because it is turned into a string here instead.
				if (name.equals("sid")) {
					value = getSid(value);
				} else {
				    value = CollectorServices.coerceValue(def, value);
				}
				
				if (def.isMultiValued()) {
					List<String> list = null;
					if (value instanceof String) {
						list = CollectorServices.buildStringList((String) value, true);
					} else {
					    list = CollectorServices.buildList(value);
					}
					
					// Empty lists are left out, so an absent multi-valued attribute means no
					// values.
					if (null != list && list.size() > 0) {
						spAttrs.put(name, list);
					}
				} else {
					spAttrs.put(name, value);
				}
			}
			
		}
		
		return spAttrs;
	}
	
	private Object getSid(Object value) throws ConnectorException {
		//SID is stored as a byte[] -- convert it to a string Id
		byte[] sidBytes = (byte[]) value;
		Object response = null;
		
		// Any exception from the conversion, such as an array too short for the count (a SQL
		// login's sid is not a Windows SID), is logged and leaves the result null.
		try {
			response = SIDToString(sidBytes);
		} catch (Exception e) {
			log.warn("Unable to convert sid value to a string: " + e);
		}
		
		return response;
	}

	private Object getAttribute(ResultSet result, String name)
	throws ConnectorException {
		try {
			// A column missing from the result set raises ConnectorException rather than being
			// skipped.
			return result.getObject(name);
		} catch (SQLException ex) {
			throw new ConnectorException("Unable to retrieve attribute [ "
					+ name + " ] from result set.", ex);
		}
	}
	
	/**
	 * Converts a byte array containing a SID to its string equivalent.
	 */
	private String SIDToString(byte[] SID) {
		String strSID = "S";

		//add SID revision level
		long version = SID[0];
		strSID += "-" + Long.toString(version);
	
		//get the authority
		long authority = SID[4];
		for (int i = 0; i < 4; i++) {
			authority = authority << 8;
			authority += (SID[4 + i] & 0xFF);
		}

		strSID += "-" + Long.toString(authority);
	
		//count of sub-authorities, read from bytes 2 and 1
		long count = SID[2];
		count = count << 8;
		count += (SID[1] & 0xFF);
	
		//iterate all the sub-auths, 4 bytes each
		for (int j = 0; j < count; j++) {
			// Each sub-authority spans four bytes at offsets 8+4j to 11+4j, with the highest
			// offset taken as most significant, so bytes 01 00 00 00 read as 1.
			long subAuthority = SID[11 + j * 4] & 0xFF;
			for (int k = 1; k < 4; k++) {
				subAuthority = subAuthority << 8;
				subAuthority += (SID[11 - k + j * 4] & 0xFF); //must be LittleEndian
			}

			strSID += "-" + Long.toString(subAuthority);
		}
	
		return strSID;	
	}
}
