/*
 * Wraps one optional string value and renders it as a bsvc:parent_type attribute fragment that
 * belongs inside some enclosing element's opening tag. The value is written through the setter and
 * read back through the getter or toString. toXML emits only an attribute followed by a closing
 * bracket, not a full element. Every member except toString runs inside entry, exit and throw
 * tracing calls on a per-type ConnectorTracingAspect instance set up in the static initializer.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Universal_IdentifierReferenceEnumeration implements WorkdayXMLRequest {
	/**
	 * Null until set; when null, toXML returns an empty string and toString returns the text null.
	 */
	private String localUniversal_IdentifierReferenceEnumeration;
	// Tracing aspect bound to this type; the aspect runtime reaches it through localAspectOf by name
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;

	static {
		// Fills the join point descriptors before initLogger reads ajc$tjp_4, and before any
		// traced constructor or method can run.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Universal_IdentifierReferenceEnumeration");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
	}

	public Universal_IdentifierReferenceEnumeration() {
		// Traced like the setters: entry, work, exit, and on any Throwable a throw report followed
		// by a rethrow of the same exception.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			this.localUniversal_IdentifierReferenceEnumeration = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	/**
	 *
	 * @return Universal_IdentifierReferenceEnumeration
	 */
	public String getUniversal_IdentifierReferenceEnumeration() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String enumeration = localUniversal_IdentifierReferenceEnumeration;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, enumeration);
			return enumeration;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 *
	 * @param enumeration
	 */
	public void setUniversal_IdentifierReferenceEnumeration(String enumeration) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, enumeration);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.localUniversal_IdentifierReferenceEnumeration = enumeration;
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
		// Untraced, unlike the other members; String.valueOf turns a null value into the
		// four-letter text null instead of throwing.
		return String.valueOf(localUniversal_IdentifierReferenceEnumeration);
	}

	/**
	 * Convert to XML
	 *
	 * @return String
	 */
	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			StringBuilder universal_IdentifierReferenceEnumerationString = new StringBuilder();

			// Emits nothing at all when the value is unset, so the output then carries neither the
			// attribute nor the closing bracket.
			if (localUniversal_IdentifierReferenceEnumeration != null) {
				// Produces an attribute followed by the closing bracket of an opening tag.
				// Example: value ABC gives bsvc:parent_type="ABC">. MessageFormat inserts the
				// argument as literal text, so braces or quotes inside the value are not read as
				// pattern syntax.
				universal_IdentifierReferenceEnumerationString.append(MessageFormat.format("bsvc:parent_type=\"{0}\">",
						localUniversal_IdentifierReferenceEnumeration));
			}

			String xml = universal_IdentifierReferenceEnumerationString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
			return xml;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Returns the instance stored by the static initializer; every traced body here goes through
	 * this accessor.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static void ajc$preClinit() {
		// One makeSJP call per descriptor field, each pairing a join point kind with the signature
		// of the traced member; the initializer descriptor goes last, into ajc$tjp_4.
		Factory factory = new Factory("Universal_IdentifierReferenceEnumeration.java", Universal_IdentifierReferenceEnumeration.class);
		ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierReferenceEnumeration", "", "", ""), 20);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUniversal_IdentifierReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierReferenceEnumeration", "", "", "", "java.lang.String"), 27);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setUniversal_IdentifierReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierReferenceEnumeration", "java.lang.String", "param", "", "void"), 37);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierReferenceEnumeration", "", "", "", "java.lang.String"), 47);
		ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierReferenceEnumeration"), 0);
	}
}
