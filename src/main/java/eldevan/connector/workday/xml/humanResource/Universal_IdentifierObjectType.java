/*
 * Holds a list of identifier objects plus a descriptor string, and renders the identifiers as a
 * bsvc:Universal_ID_Reference XML element for a Workday request. Callers fill the ID array through
 * setID, or one element at a time through addID, then call toXML. toXML hands each element's
 * markup to that element's own toXML, in array order. The descriptor is stored and returned but is
 * never written into the XML. Every constructor and method body is wrapped in tracing calls on a
 * per-type ConnectorTracingAspect instance, reached through localAspectOf, whose join point
 * descriptors are built once in the static initializer.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Universal_IdentifierObjectType implements WorkdayXMLRequest {
	/**
	 * Null until setID or addID assigns it; toXML treats null the same as an empty array, writing
	 * no child elements.
	 */
	private Universal_IdentifierObjectIDType[] localID;
	/**
	 * Held only for getDescriptor; toXML never reads it, so setting it does not change the
	 * generated XML.
	 */
	private String localDescriptor;
	// Tracing aspect bound to this type; the aspect runtime reaches it through localAspectOf by name
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	/**
	 * One static join point descriptor per traced constructor, method and static initializer, all
	 * filled in by ajc$preClinit; tjp_8 describes the static initialization itself and is handed
	 * to initLogger.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;

	static {
		// Must run first: it fills the ajc$tjp fields, and initLogger two lines below reads
		// ajc$tjp_8, which would still be null otherwise.
		ajc$preClinit();
		// The aspect instance has to exist before any localAspectOf call, because every traced
		// body, including the logger setup on the next line, dereferences it without a null check.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
	}

	/**
	 * Validate property xsd:choice for ID
	 *
	 * @param ids
	 */
	private void validateID(Universal_IdentifierObjectIDType[] ids) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) ids);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public Universal_IdentifierObjectType() {
		// Each traced body has the same shape: build a JoinPoint from the static descriptor plus
		// this and any arguments, report entry, do the work, report exit with the result, and on
		// any Throwable report it and rethrow it.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			this.localID = null;
			this.localDescriptor = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			// Rethrowing a caught Throwable compiles without a throws clause because the try body
			// can only throw unchecked exceptions, so callers see the original exception object
			// and type.
			throw e;
		}
	}

	/**
	 * xsd:choice
	 *
	 * @return Array of Universal_IdentifierObjectIDType
	 */
	public Universal_IdentifierObjectIDType[] getID() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored array reference itself, so a caller that writes into the returned
			// array changes what toXML later emits.
			Universal_IdentifierObjectIDType[] ids = localID;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, ids);
			return ids;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * xsd:choice
	 *
	 * @param ids (Validated)
	 */
	public void setID(Universal_IdentifierObjectIDType[] ids) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) ids);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Validation runs before the assignment, so if validateID throws, the previous array
			// stays in place.
			validateID(ids);
			// Keeps the caller's array rather than a copy; later writes to that array show up in
			// toXML until addID replaces the field.
			this.localID = ids;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * xsd:choice
	 *
	 * @param id
	 */
	public void addID(Universal_IdentifierObjectIDType id) {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, id);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// A null field is first replaced by an empty array so the list conversion below always
			// has an input, and the first added ID ends up at index 0.
			if (localID == null) {
				localID = new Universal_IdentifierObjectIDType[]{};
			}
			// Rebuilds the whole array on each call: convert to a list, append, then copy into a
			// new array of the new length. Example: with two stored IDs, one call leaves a new
			// three-element array with id last. Adding n items one by one therefore copies on the
			// order of n squared elements in total.
			List list = ConverterUtil.toList(localID);
			list.add(id);
			// toArray fills the correctly sized array it is given, so localID always becomes a
			// fresh array, and an array earlier passed to setID is no longer shared with this
			// object.
			localID = (Universal_IdentifierObjectIDType[]) list.toArray(new Universal_IdentifierObjectIDType[list.size()]);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * xsd:string
	 *
	 * @return String
	 */
	public String getDescriptor() {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String descriptor = localDescriptor;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, descriptor);
			return descriptor;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * xsd:string
	 *
	 * @param descriptor
	 */
	public void setDescriptor(String descriptor) {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, descriptor);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.localDescriptor = descriptor;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Convert to XML String
	 *
	 * @return String
	 */
	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			StringBuilder universal_IdentifierObjectTypeString = new StringBuilder();

			// The opening tag has a space before its closing bracket; the opening and closing tags
			// each end with CRLF.
			universal_IdentifierObjectTypeString
					.append("<bsvc:Universal_ID_Reference >\r\n");

			// When the array is null or empty, the output is just the opening and closing tag
			// lines with nothing between them.
			if (this.localID != null) {
				for (Universal_IdentifierObjectIDType universal_IdentifierObjectIDTypeString : this.localID) {
					universal_IdentifierObjectTypeString.append(
							universal_IdentifierObjectIDTypeString.toXML());
				}
			}

			universal_IdentifierObjectTypeString.append(
					"</bsvc:Universal_ID_Reference>\r\n");

			String xml = universal_IdentifierObjectTypeString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
			return xml;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Static accessor that every traced body calls to reach the aspect; it returns whatever the
	 * static initializer stored, so it is non-null once class initialization has finished.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static void ajc$preClinit() {
		// The Factory is tied to this class and its source file name; each makeSJP call pairs a
		// join point kind string with the signature of one traced member, and these descriptors
		// are what the aspect receives on entry, exit and throw.
		Factory factory = new Factory("Universal_IdentifierObjectType.java", Universal_IdentifierObjectType.class);
		ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "", "", ""), 18);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "", "", "", "[Leldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectIDType;"), 30);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateID", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "[Leldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectIDType;", "param", "", "void"), 37);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "[Leldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectIDType;", "param", "", "void"), 46);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectIDType", "param", "", "void"), 58);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescriptor", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "", "", "", "java.lang.String"), 74);
		ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescriptor", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "java.lang.String", "param", "", "void"), 84);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType", "", "", "", "java.lang.String"), 89);
		ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Universal_IdentifierObjectType"), 0);
	}
}
