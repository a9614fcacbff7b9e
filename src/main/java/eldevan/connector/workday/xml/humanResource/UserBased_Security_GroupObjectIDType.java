/*
 * Pairs an identifier string with a type reference and renders them as a single bsvc:ID XML
 * element whose bsvc:type attribute comes from that reference. Callers set both fields through
 * setString and setType, then call toXML. The identifier text passes through escapeXml, while the
 * type value is read directly from the reference object's field. All members except toString and
 * escapeXml run inside tracing calls on a per-type ConnectorTracingAspect instance prepared by the
 * static initializer.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class UserBased_Security_GroupObjectIDType implements WorkdayXMLRequest {
	/**
	 * Protected, so code in this package and subclasses can assign it directly without going
	 * through the traced setter.
	 */
	protected String localString;
	/**
	 * toXML reads this reference's localUserBased_Security_GroupReferenceEnumeration field
	 * directly rather than going through a getter on that type.
	 */
	protected UserBased_Security_GroupReferenceEnumeration localType;
	// Tracing aspect bound to this type; the aspect runtime reaches it through localAspectOf by name
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;

	static {
		// Must precede the aspect setup because initLogger on the next lines reads ajc$tjp_6,
		// which this call assigns.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
	}

	/**
	 * Neither field is set here. Both must be assigned before toXML.
	 */
	public UserBased_Security_GroupObjectIDType() {
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	/**
	 * xsd:string
	 *
	 * @return string
	 */
	public String getString() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String string = localString;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, string);
			return string;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * xsd:string
	 *
	 * @param localString
	 */
	public void setString(String localString) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, localString);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The parameter shadows the field, so this. is needed; without it the assignment would
			// only change the parameter and the field would stay null.
			this.localString = localString;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Convert to string
	 *
	 * @return string
	 */
	@Override
	public String toString() {
		// Untraced; a null identifier yields the text null rather than an exception.
		return String.valueOf(localString);
	}

	/**
	 * @return UserBased_Security_GroupReferenceEnumeration
	 */
	public UserBased_Security_GroupReferenceEnumeration getType() {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			UserBased_Security_GroupReferenceEnumeration type = localType;
			// Returns the stored reference itself, so changes made through it also change the type
			// written by toXML.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, type);
			return type;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * @param type
	 */
	public void setType(UserBased_Security_GroupReferenceEnumeration type) {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, type);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.localType = type;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Convert to XML
	 *
	 * @return XML
	 */
	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			StringBuilder xml = new StringBuilder();

			// Builds the start tag with the type value as the attribute. Example: type value ABC
			// and string a<b give <bsvc:ID bsvc:type="ABC">a&lt;b</bsvc:ID> followed by CRLF.
			xml.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",
					localType.localUserBased_Security_GroupReferenceEnumeration));
			// Escaping happens before formatting, and MessageFormat inserts the argument as
			// literal text, so the entities produced by escapeXml reach the output unchanged.
			xml.append(MessageFormat.format("{0}</bsvc:ID>\r\n", escapeXml(localString)));

			String result = xml.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Returns null for null input; otherwise replaces the five XML special characters with their
	 * predefined entities.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand has to be replaced first: replacing it later would also rewrite the & that
		// starts each entity already produced, so < would end up as &amp;lt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Returns the instance stored by the static initializer; every traced body here reaches the
	 * aspect through this accessor.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static void ajc$preClinit() {
		// One makeSJP call per descriptor field, each pairing a join point kind with the signature
		// of a traced member; escapeXml and toString get none because they are not traced.
		Factory factory = new Factory("UserBased_Security_GroupObjectIDType.java", UserBased_Security_GroupObjectIDType.class);
		ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType", "", "", ""), 8);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType", "", "", "", "java.lang.String"), 21);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType", "java.lang.String", "param", "", "void"), 31);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType", "", "", "", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupReferenceEnumeration"), 54);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupReferenceEnumeration", "param", "", "void"), 64);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType", "", "", "", "java.lang.String"), 71);
		ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectIDType"), 0);
	}
}
