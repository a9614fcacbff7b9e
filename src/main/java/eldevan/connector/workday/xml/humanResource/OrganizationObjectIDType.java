/*
 * Pairs a string value with an OrganizationReferenceEnumeration and renders them as one ID
 * element. The enumeration's own toXML output comes first, then the escaped value, the closing ID
 * tag and a CRLF. Output is produced only when both fields are set; otherwise toXML returns an
 * empty string. The constructor and every public method wrap their work in the same entry, exit
 * and throw tracing through a ConnectorTracingAspect instance. The static initializer creates that
 * instance after preClinit has built the static join point parts, and this order must hold because
 * each traced call fetches the instance first and initLogger needs clinitPoint.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * OrganizationObjectIDType bean class
 */
public class OrganizationObjectIDType implements WorkdayXMLRequest {

	/**
	 * field for _string
	 */

	private java.lang.String localString;

	/**
	 * Getter method
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getString() {
		// The join point is built from getStringPoint with this object as both this and target.
		// Entry is traced, the field is read, and exit is traced with the value that is returned.
		JoinPoint thisJoinPoint = Factory.makeJP(getStringPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			java.lang.String result = localString;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
			return result;
		} catch (Throwable t) {
			// Each failure is reported once and rethrown as the same Throwable, so callers see the
			// original exception.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            _string
	 */
	public void setString(java.lang.String param) {
		JoinPoint thisJoinPoint = Factory.makeJP(setStringPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

			// The value is stored as given with no validation; a null value suppresses all output
			// from toXML.
			this.localString = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * field for Type
	 */

	private eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration localType;

	/**
	 * Getter method
	 * 
	 * @return eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration
	 */
	public eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration getType() {
		JoinPoint thisJoinPoint = Factory.makeJP(getTypePoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration result = localType;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            Type
	 */
	public void setType(
			eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration param) {
		JoinPoint thisJoinPoint = Factory.makeJP(setTypePoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

			// Only the reference is kept, and toXML calls the enumeration's toXML when rendering,
			// not when the setter runs.
			this.localType = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toXML() {
		JoinPoint thisJoinPoint = Factory.makeJP(toXmlPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			StringBuilder organizationObjectIDTypeString = new StringBuilder();
			// Both fields must be non-null; if either one is null, nothing is appended and the
			// result is an empty string. The check also keeps escapeXml from receiving null.
			if ((localString != null) && (localType != null)) {
				// The type's markup is appended first, so the escaped value follows it directly
				// with no separator.
				organizationObjectIDTypeString.append(localType.toXML());
				// The value is escaped and then passed as a MessageFormat argument. Arguments are
				// inserted verbatim and only the pattern is parsed, so a literal apostrophe added
				// to the pattern would start a quoted section. For example, the value R&D yields
				// R&amp;D</bsvc:ID> followed by CRLF after the opening tag.
				organizationObjectIDTypeString.append(MessageFormat.format(
						"{0}</bsvc:ID>\r\n", escapeXml(localString)));
			}
			String result = organizationObjectIDTypeString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Static tracing state shared by all instances. It is assigned once in the static initializer
	 * and is not reassigned anywhere else in this class.
	 */
	private transient static ConnectorTracingAspect aspectInstance;
	private static JoinPoint.StaticPart constructorPoint;
	private static JoinPoint.StaticPart getStringPoint;
	private static JoinPoint.StaticPart setStringPoint;
	private static JoinPoint.StaticPart getTypePoint;
	private static JoinPoint.StaticPart setTypePoint;
	private static JoinPoint.StaticPart toXmlPoint;
	private static JoinPoint.StaticPart clinitPoint;

	static {
		// This call must come before initLogger, which reads the clinitPoint that preClinit sets.
		preClinit();
		// The instance is created from the fully qualified class name; localAspectOf returns null
		// until this line has run.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(clinitPoint);
	}
	
	public OrganizationObjectIDType() {
		// Entry tracing runs before the fields are set. If it throws, traceConstructorThrow
		// reports the Throwable and construction stops.
		JoinPoint thisJoinPoint = Factory.makeJP(constructorPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(thisJoinPoint);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, t);
			throw t;
		}
		 	
		// Both fields start null, so a new object renders as an empty string.
		localString = null;
		
		localType = null;
		try {
			// Exit tracing is in its own try block, so a failure here is reported separately from
			// an entry failure.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(thisJoinPoint);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Replaces XML special characters with their entity references.
	 */
	private static String escapeXml(String value) {
		// The value must be non-null, which toXML ensures by checking localString first. For
		// example, it's becomes it&apos;s.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			// The ampersand is its own case and each input character is examined exactly once, so
			// the entities produced for other characters are not escaped a second time.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the tracing aspect instance of this type.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		// Returns the static aspect instance that every traced member of this class uses.
		return aspectInstance;
	}

	/**
	 * Creates the static join points used for tracing.
	 */
	private static void preClinit() {
		// Builds one static join point per traced member plus one for static initialization. The
		// strings describe each signature, and the numbers are passed through unchanged.
		Factory factory = new Factory("OrganizationObjectIDType.java",
				OrganizationObjectIDType.class);
		constructorPoint = factory
				.makeSJP(
						"constructor-execution",
						factory
								.makeConstructorSig(
										"1",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType",
										"", "", ""), 19);
		getStringPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getString",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType",
										"", "", "", "java.lang.String"), 31);
		setStringPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setString",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType",
										"java.lang.String", "param", "", "void"), 41);
		getTypePoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getType",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType",
										"",
										"",
										"",
										"eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration"),
						50);
		setTypePoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setType",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType",
										"eldevan.connector.workday.xml.humanResource.OrganizationReferenceEnumeration", "param", "", "void"), 60);
		toXmlPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"toXML",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType",
										"", "", "", "java.lang.String"), 65);
		// Used only by initLogger in the static block.
		clinitPoint = factory
				.makeSJP(
						"staticinitialization",
						factory
								.makeInitializerSig(
										"8",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType"),
						0);
	}

}
