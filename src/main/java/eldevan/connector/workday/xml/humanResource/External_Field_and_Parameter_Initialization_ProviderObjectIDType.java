/*
 * Holds one provider ID value and its reference type, and renders them as a Workday XML ID
 * fragment through toXML, which yields text only when both are set. The constructor, both setters,
 * the getter and toXML each record entry, exit with the result, or a thrown error through the
 * class's ConnectorTracingAspect instance. They use join-point descriptors that the static
 * initializer builds once, before any instance exists. toString is left untraced.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class External_Field_and_Parameter_Initialization_ProviderObjectIDType implements WorkdayXMLRequest {

	/**
	 * ID text; it is written into toXML output only when localType is also non-null, and otherwise
	 * it can be read only through toString.
	 */
	private String localString;

	/**
	 * Reference type whose own toXML output is written directly before the ID text; a null value
	 * suppresses the whole fragment.
	 */
	private External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration localType;

	public External_Field_and_Parameter_Initialization_ProviderObjectIDType() {
		super();
		// Wraps the static constructor descriptor, filled in by the static initializer before any
		// instance can exist, with this instance as both this and target.
		final JoinPoint point = Factory.makeJP(ajc$constructorJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			localString = null;
			localType = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	public void setString(final String param) {
		final JoinPoint point = Factory.makeJP(ajc$method$02$setStringJoinPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// There is no matching getter, so after this call the value is visible only through
			// toString and toXML.
			this.localString = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	@Override
	public String toString() {
		// String.valueOf turns an unset ID into the text null rather than throwing; this call is
		// not traced.
		return String.valueOf(localString);

	}

	public External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration getType() {
		final JoinPoint point = Factory.makeJP(ajc$method$03$getTypeJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The value is passed to the exit trace before being returned, so the log shows what
			// the caller received.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, localType);
			return localType;
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setType(
	    final External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration param) {
		final JoinPoint point = Factory.makeJP(ajc$method$04$setTypeJoinPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// No validation is done; null is accepted and makes toXML return an empty string.
			this.localType = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	@Override
	public String toXML() {
		final JoinPoint point = Factory.makeJP(ajc$method$05$toXMLJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			final StringBuilder external_Field_and_Parameter_Initialization_ProviderObjectIDTypeString = new StringBuilder();
			// Both parts are needed. With the type set and string X1, the output is the type's
			// fragment followed by X1</bsvc:ID> and CRLF; if either is null, the result is the
			// empty string.
			if ((localString != null) && (localType != null)) {
				external_Field_and_Parameter_Initialization_ProviderObjectIDTypeString.append(localType.toXML());
				// The pattern contains no quotes, so MessageFormat substitutes localString for {0}
				// exactly as given.
				external_Field_and_Parameter_Initialization_ProviderObjectIDTypeString.append(MessageFormat.format(
				    "{0}</bsvc:ID>\r\n", localString));
			}
			final String xml = external_Field_and_Parameter_Initialization_ProviderObjectIDTypeString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
			return xml;
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/*
	 * Auto Generated Code to enable Logging and Tracing ASPECT
	 */
	@SuppressWarnings("all")
	private static final transient ConnectorTracingAspect tracingAspectInstance;

	/**
	 * Returns the per-class aspect instance that every traced member uses; it is assigned in the
	 * static block after the join points exist.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return External_Field_and_Parameter_Initialization_ProviderObjectIDType.tracingAspectInstance;
	}

	static {
		// Join points must be created first, because initLogger below reads
		// ajc$staticInitializerJoinPoint and every traced member reads its own descriptor.
		External_Field_and_Parameter_Initialization_ProviderObjectIDType
		    .ajc$createJoinPoints();
		// The aspect instance is keyed by this class's fully qualified name.
		tracingAspectInstance = ConnectorTracingAspect
		    .ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType");
		External_Field_and_Parameter_Initialization_ProviderObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
		    .initLogger(
		        External_Field_and_Parameter_Initialization_ProviderObjectIDType.ajc$staticInitializerJoinPoint);
	}

	/**
	 * Join point created to provide <i>tracingAspectInstance</i> initialization
	 * support.
	 */
	private static JoinPoint.StaticPart ajc$staticInitializerJoinPoint;

	/**
	 * Create join points for this class.
	 */
	private static void ajc$createJoinPoints() {
		// The factory ties every descriptor it makes to this source name and class.
		final Factory _AJ_factory = new Factory(
		    "External_Field_and_Parameter_Initialization_ProviderObjectIDType.java",
		    External_Field_and_Parameter_Initialization_ProviderObjectIDType.class);
		ajc$constructorJoinPoint = _AJ_factory.makeSJP("constructor-execution",
		    _AJ_factory
		        .makeConstructorSig(
		            "1",
		            "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType",
		            "", "", ""), 21);
		ajc$method$02$setStringJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "setString",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType",
		                "java.lang.String", "param", "", "void"), 34);
		ajc$method$03$getTypeJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "getType",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType",
		                "",
		                "",
		                "",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration"),
		        47);
		ajc$method$04$setTypeJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "setType",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderReferenceEnumeration",
		                "param", "", "void"), 57);
		ajc$method$05$toXMLJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "toXML",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType",
		                "", "", "", "java.lang.String"), 63);
		ajc$staticInitializerJoinPoint = _AJ_factory
		    .makeSJP(
		        "staticinitialization",
		        _AJ_factory
		            .makeInitializerSig(
		                "8",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType"),
		        0);
	}

	/**
	 * These descriptor fields are declared after the static block with no initializer. Giving any
	 * of them an initializer would run after the block in textual order and overwrite the value
	 * ajc$createJoinPoints stored.
	 */
	private static JoinPoint.StaticPart ajc$constructorJoinPoint;

	private static JoinPoint.StaticPart ajc$method$02$setStringJoinPoint;

	private static JoinPoint.StaticPart ajc$method$03$getTypeJoinPoint;

	private static JoinPoint.StaticPart ajc$method$04$setTypeJoinPoint;

	private static JoinPoint.StaticPart ajc$method$05$toXMLJoinPoint;
}
