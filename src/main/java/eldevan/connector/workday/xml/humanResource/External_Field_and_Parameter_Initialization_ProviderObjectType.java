/*
 * Holds a list of provider ID entries plus a descriptor, and renders the IDs inside a
 * Provider_Reference element through toXML. IDs arrive either all at once through setID, which
 * passes the array through validateID and then stores it, or one at a time through addID, which
 * rebuilds the array with the new entry at the end. toXML walks the array in order and
 * concatenates each entry's own toXML output between fixed opening and closing lines. The
 * constructor and every instance method record entry, exit with the result, or a thrown error
 * through the class's ConnectorTracingAspect instance, whose join-point descriptors the static
 * initializer builds once.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class External_Field_and_Parameter_Initialization_ProviderObjectType implements WorkdayXMLRequest {

	/**
	 * Null until setID or addID runs. Element order is the order the IDs appear in the XML, and a
	 * null element makes toXML throw NullPointerException.
	 */
	private External_Field_and_Parameter_Initialization_ProviderObjectIDType localID[];

	/**
	 * Set only by setDescriptor and returned unchanged by getDescriptor.
	 */
	private String localDescriptor;

	public External_Field_and_Parameter_Initialization_ProviderObjectType() {
		super();
		// Wraps the static constructor descriptor, built by the static initializer before any
		// instance exists, with this object as both this and target.
		final JoinPoint point = Factory.makeJP(ajc$constructorJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			localID = null;
			localDescriptor = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (final Throwable e) {
			// Any failure is logged as a throw and rethrown unchanged; every traced method below
			// repeats this catch pattern.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	public External_Field_and_Parameter_Initialization_ProviderObjectIDType[] getID() {
		final JoinPoint point = Factory.makeJP(ajc$method$02$getIDJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, localID);
			// Returns the stored array itself, or null if nothing was set; changes a caller makes
			// to its elements show up in later toXML output.
			return localID;
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Performs no checks: its body only records entry and exit, so null arrays and null elements
	 * pass through to setID.
	 */
	private void validateID(
	    final External_Field_and_Parameter_Initialization_ProviderObjectIDType param[]) {
		// the array is passed as a single argument, not as the argument list
		final JoinPoint point = Factory.makeJP(ajc$method$03$validateIDJoinPoint, this, this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setID(
	    final External_Field_and_Parameter_Initialization_ProviderObjectIDType[] param) {
		// the array is passed as a single argument, not as the argument list
		final JoinPoint point = Factory.makeJP(ajc$method$04$setIDJoinPoint, this, this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Validation runs before the store, so anything thrown from validateID would leave the
			// previous array in place.
			validateID(param);
			// Keeps the caller's array reference without copying, so later writes into that array
			// change what toXML emits.
			this.localID = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void addID(
	    final External_Field_and_Parameter_Initialization_ProviderObjectIDType param) {
		final JoinPoint point = Factory.makeJP(ajc$method$05$addIDJoinPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// A null array is first replaced with an empty one, so the conversion below always has
			// an array to work on.
			if (localID == null) {
				localID = new External_Field_and_Parameter_Initialization_ProviderObjectIDType[] {};
			}
			// The array is turned into a list, param is appended, and toArray then fills a fresh
			// array of the new size. For example, with two IDs held, a third call yields a new
			// three-element array with param last, while arrays returned earlier by getID keep
			// their two elements.
			final List list = ConverterUtil.toList(localID);
			// A null param is appended as a null element.
			list.add(param);
			localID = (External_Field_and_Parameter_Initialization_ProviderObjectIDType[]) list
			    .toArray(new External_Field_and_Parameter_Initialization_ProviderObjectIDType[list
			        .size()]);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public String getDescriptor() {
		final JoinPoint point = Factory.makeJP(ajc$method$06$getDescriptorJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, localDescriptor);
			return localDescriptor;
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setDescriptor(final String param) {
		final JoinPoint point = Factory.makeJP(ajc$method$07$setDescriptorJoinPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// No validation is done; null is stored as is.
			this.localDescriptor = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (final Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	@Override
	public String toXML() {
		final JoinPoint point = Factory.makeJP(ajc$method$08$toXMLJoinPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			final StringBuilder external_Field_and_Parameter_Initialization_ProviderObjectTypeString = new StringBuilder();
			// The opening and closing lines are written unconditionally, so with no IDs the result
			// is just these two lines.
			external_Field_and_Parameter_Initialization_ProviderObjectTypeString
			    .append("<bsvc:Provider_Reference>\r\n");
			if (localID != null) {
				// Each entry adds its own fragment in array order. An entry lacking its string or
				// type adds nothing, so two IDs with one incomplete produce a single ID fragment
				// between the wrapper lines.
				for (final External_Field_and_Parameter_Initialization_ProviderObjectIDType id : localID) {
					external_Field_and_Parameter_Initialization_ProviderObjectTypeString.append(id.toXML());
				}
			}
			external_Field_and_Parameter_Initialization_ProviderObjectTypeString
			    .append("</bsvc:Provider_Reference>\r\n");
			final String xml = external_Field_and_Parameter_Initialization_ProviderObjectTypeString.toString();
			// The finished text is handed to the exit trace before it is returned.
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
	 * Returns the per-class aspect instance used by every traced member; it is assigned in the
	 * static block.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return External_Field_and_Parameter_Initialization_ProviderObjectType.tracingAspectInstance;
	}

	static {
		// Join points are built first because initLogger below and every traced member read the
		// descriptors this call stores.
		External_Field_and_Parameter_Initialization_ProviderObjectType
		    .ajc$createJoinPoints();
		// The aspect instance is keyed by this class's fully qualified name.
		tracingAspectInstance = ConnectorTracingAspect
		    .ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType");
		External_Field_and_Parameter_Initialization_ProviderObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
		    .initLogger(
		        External_Field_and_Parameter_Initialization_ProviderObjectType.ajc$staticInitializerJoinPoint);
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
		// The factory attaches this source name and class to each descriptor it creates.
		final Factory _AJ_factory = new Factory(
		    "External_Field_and_Parameter_Initialization_ProviderObjectType.java",
		    External_Field_and_Parameter_Initialization_ProviderObjectType.class);
		ajc$constructorJoinPoint = _AJ_factory.makeSJP("constructor-execution",
		    _AJ_factory
		        .makeConstructorSig(
		            "1",
		            "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		            "", "", ""), 19);
		ajc$method$02$getIDJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "getID",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "", "", "",
		                "[Leldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType;"), 31);
		// Array types are named in JVM form, as a leading [L, the element class name and a
		// semicolon, matching what Class.getName returns for an array.
		ajc$method$03$validateIDJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "2",
		                "validateID",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "[Leldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType;",
		                "param", "", "void"), 38);
		ajc$method$04$setIDJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "setID",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "[Leldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType;",
		                "param", "", "void"), 48);
		ajc$method$05$addIDJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "addID",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectIDType",
		                "param", "", "void"), 61);
		ajc$method$06$getDescriptorJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "getDescriptor",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "", "", "", "java.lang.String"), 82);
		ajc$method$07$setDescriptorJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "setDescriptor",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "java.lang.String", "param", "", "void"), 92);
		ajc$method$08$toXMLJoinPoint = _AJ_factory
		    .makeSJP(
		        "method-execution",
		        _AJ_factory
		            .makeMethodSig(
		                "1",
		                "toXML",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType",
		                "", "", "", "java.lang.String"), 97);
		ajc$staticInitializerJoinPoint = _AJ_factory
		    .makeSJP(
		        "staticinitialization",
		        _AJ_factory
		            .makeInitializerSig(
		                "8",
		                "eldevan.connector.workday.xml.humanResource.External_Field_and_Parameter_Initialization_ProviderObjectType"),
		        0);
	}

	/**
	 * These descriptor fields sit after the static block with no initializer. Adding one would
	 * execute after the block in textual order and overwrite what ajc$createJoinPoints stored,
	 * leaving tracing with a reset value.
	 */
	private static JoinPoint.StaticPart ajc$constructorJoinPoint;

	private static JoinPoint.StaticPart ajc$method$02$getIDJoinPoint;

	private static JoinPoint.StaticPart ajc$method$03$validateIDJoinPoint;

	private static JoinPoint.StaticPart ajc$method$04$setIDJoinPoint;

	private static JoinPoint.StaticPart ajc$method$05$addIDJoinPoint;

	private static JoinPoint.StaticPart ajc$method$06$getDescriptorJoinPoint;

	private static JoinPoint.StaticPart ajc$method$07$setDescriptorJoinPoint;

	private static JoinPoint.StaticPart ajc$method$08$toXMLJoinPoint;
}
