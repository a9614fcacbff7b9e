/*
 * Holds one typed identifier value and renders it as an XML fragment for a Workday request. The
 * value string and a Transaction_Log_TypeReferenceEnumeration type are set through setters. toXML
 * writes the type's own XML, then the escaped value and a closing bsvc:ID tag. Every public method
 * and the constructor use the same tracing pattern: they build a JoinPoint from a static part
 * prepared in ajc$preClinit, report entry, exit with the result, or a thrown Throwable to the
 * class's ConnectorTracingAspect, and then rethrow any Throwable. The static initializer must
 * finish first, so that those static parts and the aspect instance exist before any traced call.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Transaction_Log_TypeObjectIDType implements WorkdayXMLRequest {
	/**
	 * Identifier value; it is null until setString is called, and while it is null toXML writes
	 * nothing.
	 */
	private String localString;

	/**
	 * Auto generated getter method
	 * 
	 * @return java.lang.String
	 */
	public String getString() {
		// The JoinPoint is built outside the try so the catch can pass it to traceMethodThrow;
		// ajc$tjp_1 must already have been assigned by the static initializer.
		JoinPoint tjp = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			String result = localString;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			// Rethrows the same Throwable after tracing it, so callers see the original failure
			// unchanged.
			throw t;
		}
	}

	/**
	 * Auto generated setter method
	 * 
	 * @param param
	 *            .
	 */
	public void setString(String param) {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_2, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);

			// Stored as given with no check; null is allowed and makes toXML return an empty
			// string.
			this.localString = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	@Override
	public String toString() {
		// Not traced; String.valueOf gives the text "null" instead of throwing when no value is
		// set.
		return String.valueOf(localString);
	}

	/**
	 * Type half of the identifier; toXML needs both this and localString to be non-null before it
	 * writes anything.
	 */
	private Transaction_Log_TypeReferenceEnumeration localType;

	/**
	 * Auto generated getter method
	 * 
	 * @return
	 *         eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeReferenceEnumeration
	 */
	public Transaction_Log_TypeReferenceEnumeration getType() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_3, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			Transaction_Log_TypeReferenceEnumeration result = localType;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	/**
	 * Auto generated setter method
	 * 
	 * @param param
	 *            .
	 */
	public void setType(Transaction_Log_TypeReferenceEnumeration param) {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_4, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);

			// Stored as given; the type's own toXML output forms the start of this object's
			// fragment.
			this.localType = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	@Override
	public String toXML() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			StringBuilder transaction_Log_TypeObjectIDTypeString = new StringBuilder();

			// Both parts are required. If either is null the builder stays empty and the method
			// returns "", so a parent's output simply leaves this ID out.
			if ((this.localType != null) && (this.localString != null)) {
				transaction_Log_TypeObjectIDTypeString.append(localType.toXML());
				// With localString "42" this appends "42</bsvc:ID>\r\n". The value is XML-escaped,
				// and lines end in CRLF.
				transaction_Log_TypeObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", escapeXml(localString)));
			}
			String result = transaction_Log_TypeObjectIDTypeString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	/**
	 * Replaces & first so the entities added by later replacements are not escaped again. For
	 * example, "a<b&c" becomes "a&lt;b&amp;c", whereas replacing < first would end as
	 * "a&amp;lt;b&amp;c". The value must be non-null, which toXML ensures through its null check.
	 */
	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Static join-point descriptions filled by ajc$preClinit: ajc$tjp_0 for the constructor,
	 * ajc$tjp_1 to ajc$tjp_5 for getString, setString, getType, setType and toXML, and ajc$tjp_6
	 * for class initialization, which is passed to initLogger.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;

	/**
	 * One aspect instance shared by all objects of this class; localAspectOf returns it to every
	 * traced method.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

	static {
		// Must run before the aspect is created and initLogger is called, because initLogger
		// receives ajc$tjp_6, which stays null until ajc$preClinit assigns it.
		ajc$preClinit();
		// The aspect instance is created with this class's fully qualified name.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
	}

	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Each static part records the kind of join point and the member's signature as strings, so
	 * renaming a member or changing its parameters means updating the matching string here too.
	 */
	private static void ajc$preClinit() {
		org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory(
				"Transaction_Log_TypeObjectIDType.java", Transaction_Log_TypeObjectIDType.class);

		ajc$tjp_0 = factory.makeSJP(
				"constructor-execution",
				factory.makeConstructorSig("1",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType", "", "", ""), 20);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getString",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType", "", "", "", "java.lang.String"),
				32);
		ajc$tjp_2 = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("1", "setString",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType", "java.lang.String", "param", "",
						"void"), 42);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getType",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType", "", "", "",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeReferenceEnumeration"), 55);
		ajc$tjp_4 = factory.makeSJP(
				"method-execution",
				factory
						.makeMethodSig("1", "setType",
								"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType",
								"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeReferenceEnumeration", "param", "", "void"),
				65);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "toXML",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType", "", "", "", "java.lang.String"), 70);
		ajc$tjp_6 = factory.makeSJP("staticinitialization", 
				factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType"), 0);
	}

	public Transaction_Log_TypeObjectIDType() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
			// Fields start null, so a new object's toXML returns an empty string until both
			// setters have been called.
			localString = null;
			localType = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
			throw t;
		}
	}
}
