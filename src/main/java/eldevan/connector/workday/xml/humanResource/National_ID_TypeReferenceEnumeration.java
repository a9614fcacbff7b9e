/*
 * Holds one string value and renders it as the start of an ID element whose type attribute carries
 * that value, with XML special characters replaced by entity references. The constructor and each
 * public method report entry, exit or any thrown Throwable to a ConnectorTracingAspect instance,
 * using a JoinPoint built from one of the static join point parts. The static initializer must
 * build those parts and create the aspect instance before any traced call runs, because every
 * traced call first fetches the instance through localAspectOf. The value starts as null, is
 * replaced only by the setter, and decides in toXML whether anything is written.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class National_ID_TypeReferenceEnumeration implements
		WorkdayXMLRequest {
	/**
	 * field for National_ID_TypeReferenceEnumeration
	 */

	protected String localNational_ID_TypeReferenceEnumeration;

	/**
	 * Getter method
	 * 
	 * @return java.lang.String
	 */
	public String getNational_ID_TypeReferenceEnumeration() {
		// Builds this call's join point from getterPoint, with this object as both the executing
		// object and the target. Each traced member below follows the same entry, body, exit
		// pattern.
		JoinPoint thisJoinPoint = Factory.makeJP(getterPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			String result = localNational_ID_TypeReferenceEnumeration;
			// The exit trace receives the same reference that is returned, so a null field is
			// traced and returned as null.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
			return result;
		} catch (Throwable t) {
			// Any Throwable, Error included, is reported and then rethrown unchanged. This
			// compiles without a throws clause because the try block throws no checked exception.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            National_ID_TypeReferenceEnumeration
	 */
	public void setNational_ID_TypeReferenceEnumeration(String param) {
		JoinPoint thisJoinPoint = Factory.makeJP(setterPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

			// No check is made here; a null value makes toXML return an empty string.
			this.localNational_ID_TypeReferenceEnumeration = param;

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
			StringBuilder national_ID_TypeReferenceEnumerationString = new StringBuilder();
			// With the value X the result is <bsvc:ID bsvc:type="X">. With a null value the
			// builder stays empty and an empty string is returned. The check also keeps escapeXml
			// from receiving null.
			if (localNational_ID_TypeReferenceEnumeration != null) {
				// opening tag only; the ID value and closing tag are appended by the caller
				national_ID_TypeReferenceEnumerationString
						.append(MessageFormat
								.format("<bsvc:ID bsvc:type=\"{0}\">",
										escapeXml(localNational_ID_TypeReferenceEnumeration)));
			}
			String result = national_ID_TypeReferenceEnumerationString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Tracing aspect instance and join points
	 */
	private transient static ConnectorTracingAspect aspectInstance;
	/**
	 * Each static part identifies one traced member; preClinit fills them once and all instances
	 * share them.
	 */
	private static JoinPoint.StaticPart constructorPoint;
	private static JoinPoint.StaticPart getterPoint;
	private static JoinPoint.StaticPart setterPoint;
	private static JoinPoint.StaticPart toXmlPoint;
	private static JoinPoint.StaticPart clinitPoint;

	static {
		// preClinit must run first, because initLogger below reads clinitPoint, which stays null
		// until preClinit assigns it.
		preClinit();
		// Until this assignment completes, localAspectOf returns null, so any traced call made
		// earlier would fail with a NullPointerException.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.National_ID_TypeReferenceEnumeration");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(clinitPoint);
	}
	
	public National_ID_TypeReferenceEnumeration() {
		JoinPoint thisJoinPoint = Factory.makeJP(constructorPoint, this, this);
		try {
			// Entry and exit tracing sit in separate try blocks, so a failure in either is
			// reported through traceConstructorThrow and rethrown, before or after the field is
			// set.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(thisJoinPoint);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, t);
			throw t;
		}
	 	
		// The field is set to its default null, so a new object renders as an empty string until
		// the setter is called.
		localNational_ID_TypeReferenceEnumeration = null;
		try {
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
		// The caller must pass a non-null value. The builder starts at the input length and grows
		// as entities lengthen the text; for example, a<b&c becomes a&lt;b&amp;c.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			// Quotes are escaped because the value is placed inside a double-quoted attribute; for
			// example, a"b becomes a&quot;b.
			case '"': sb.append("&quot;"); break;
			// The apostrophe is replaced as well, so the escaped text cannot end a single-quoted
			// attribute either.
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
		// Returns the shared static instance that every traced member of this class goes through.
		return aspectInstance;
	}

	/**
	 * Creates the static join points used for tracing.
	 */
	private static void preClinit() {
		// Source name, member names, parameter and return type strings, and the trailing numbers
		// are passed to the Factory as given. The parts built here are the static context that the
		// tracing calls receive.
		Factory factory = new Factory(
				"National_ID_TypeReferenceEnumeration.java",
				National_ID_TypeReferenceEnumeration.class);
		constructorPoint = factory
				.makeSJP(
						"constructor-execution",
						factory
								.makeConstructorSig(
										"1",
										"eldevan.connector.workday.xml.humanResource.National_ID_TypeReferenceEnumeration",
										"", "", ""), 21);
		getterPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getNational_ID_TypeReferenceEnumeration",
										"eldevan.connector.workday.xml.humanResource.National_ID_TypeReferenceEnumeration",
										"", "", "", "java.lang.String"), 28);
		setterPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setNational_ID_TypeReferenceEnumeration",
										"eldevan.connector.workday.xml.humanResource.National_ID_TypeReferenceEnumeration",
										"java.lang.String", "param", "", "void"), 38);
		toXmlPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"toXML",
										"eldevan.connector.workday.xml.humanResource.National_ID_TypeReferenceEnumeration",
										"", "", "", "java.lang.String"), 43);
		// This part is used only by initLogger in the static block, not by any per-call join
		// point.
		clinitPoint = factory
				.makeSJP(
						"staticinitialization",
						factory
								.makeInitializerSig(
										"8",
										"eldevan.connector.workday.xml.humanResource.National_ID_TypeReferenceEnumeration"),
						0);
	}
}
