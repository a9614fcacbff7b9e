/*
 * Models an organization reference that holds an array of OrganizationObjectIDType entries and a
 * descriptor string, and renders the entries inside one Organization_Reference element. toXML
 * always writes the opening and closing wrapper lines with CRLF endings and places each entry's
 * own toXML output between them in array order. Entries can be supplied all at once with setID or
 * one at a time with addID, which rebuilds the array on each call. As in the ID type, the public
 * methods, the private validateID hook and the constructor trace entry, exit and thrown Throwables
 * through a ConnectorTracingAspect instance. The static initializer creates that instance after
 * preClinit builds the join point parts.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Acts as the container level: its toXML hands the rendering of each ID to
 * OrganizationObjectIDType.toXML and adds only the wrapper element.
 */
public class OrganizationObjectType implements WorkdayXMLRequest {

	/**
	 * field for ID This was an Array!
	 */

	private OrganizationObjectIDType localID[];

	/**
	 * Getter method
	 * 
	 * @return OrganizationObjectIDType[]
	 */
	public OrganizationObjectIDType[] getID() {
		JoinPoint thisJoinPoint = Factory.makeJP(getIDPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			// Returns the stored array itself, not a copy, so changing its elements changes what
			// toXML writes.
			OrganizationObjectIDType[] result = localID;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Validation hook for the ID array; performs no checks.
	 */
	private void validateID(OrganizationObjectIDType[] param) {
		// The cast selects the single-argument makeJP overload, so the whole array is recorded as
		// one argument instead of being taken as the argument array.
		JoinPoint thisJoinPoint = Factory.makeJP(validateIDPoint, this, this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            ID
	 */
	public void setID(OrganizationObjectIDType[] param) {
		JoinPoint thisJoinPoint = Factory.makeJP(setIDPoint, this, this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			// validateID runs before the assignment, so a Throwable raised during it leaves the
			// previous array in place.
			validateID(param);

			this.localID = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Add method for the array for convenience
	 * 
	 * @param param
	 *            OrganizationObjectIDType
	 */
	public void addID(OrganizationObjectIDType param) {
		JoinPoint thisJoinPoint = Factory.makeJP(addIDPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			// A null array is replaced with an empty one, so the conversion below always receives
			// an array.
			if (localID == null) {
				localID = new OrganizationObjectIDType[] {};
			}

			// Each call turns the current entries into a list, appends param and builds a new
			// array one element longer. For example, with two entries, a third call yields a new
			// three-element array, while an array obtained earlier from getID still has two
			// elements.
			List list = ConverterUtil.toList(localID);
			list.add(param);
			// The cast is needed because the list is raw; toArray fills the presized new array and
			// returns it.
			localID = (OrganizationObjectIDType[]) list
					.toArray(new OrganizationObjectIDType[list.size()]);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJoinPoint, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * field for Descriptor
	 */
	private java.lang.String localDescriptor;

	/**
	 * Getter method
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getDescriptor() {
		JoinPoint thisJoinPoint = Factory.makeJP(getDescriptorPoint, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);
			java.lang.String result = localDescriptor;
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
	 *            Descriptor
	 */
	public void setDescriptor(java.lang.String param) {
		JoinPoint thisJoinPoint = Factory.makeJP(setDescriptorPoint, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJoinPoint);

			this.localDescriptor = param;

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
			StringBuilder organizationObjectTypeString = new StringBuilder();
			// The wrapper is written even when there are no IDs, so an empty object still yields
			// the opening and closing Organization_Reference lines.
			organizationObjectTypeString.append("<bsvc:Organization_Reference>\r\n");
			if (localID != null) {
				// Entries are rendered in array order and concatenated directly. An entry whose
				// string or type is null adds nothing, because its toXML returns an empty string.
				for (OrganizationObjectIDType loc : localID) {
					organizationObjectTypeString.append(loc.toXML());
				}
			}
			organizationObjectTypeString.append("</bsvc:Organization_Reference>\r\n");
			String result = organizationObjectTypeString.toString();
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
	 * One static part per traced member plus static initialization; preClinit fills them once and
	 * all instances share them.
	 */
	private static JoinPoint.StaticPart constructorPoint;
	private static JoinPoint.StaticPart getIDPoint;
	private static JoinPoint.StaticPart validateIDPoint;
	private static JoinPoint.StaticPart setIDPoint;
	private static JoinPoint.StaticPart addIDPoint;
	private static JoinPoint.StaticPart getDescriptorPoint;
	private static JoinPoint.StaticPart setDescriptorPoint;
	private static JoinPoint.StaticPart toXmlPoint;
	private static JoinPoint.StaticPart clinitPoint;
	static {
		// This call must come before initLogger, which reads the clinitPoint that preClinit
		// assigns.
		preClinit();
		// localAspectOf returns this field, so any traced call made before this assignment would
		// get null.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.OrganizationObjectType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(clinitPoint);
	}
	
	public OrganizationObjectType() {
		JoinPoint thisJoinPoint = Factory.makeJP(constructorPoint, this, this);
		try {
			// The fields are set only after entry tracing succeeds. If that tracing throws,
			// traceConstructorThrow reports it and construction ends with the original Throwable.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(thisJoinPoint);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, t);
			throw t;
		}
		 // Both fields start null; toXML then writes only the wrapper lines, and addID replaces
		 // the null array with an empty one before appending.
		 localID = null;
		 
		 localDescriptor = null;
		try {
			// Exit tracing has its own try block, so a failure here is reported through
			// traceConstructorThrow after the fields are already set.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(thisJoinPoint);			
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(thisJoinPoint, t);
			throw t;
		}
	}

	/**
	 * Returns the tracing aspect instance of this type.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		// Returns the static aspect instance shared by every traced member of this class.
		return aspectInstance;
	}

	/**
	 * Creates the static join points used for tracing.
	 */
	private static void preClinit() {
		// The signature strings and trailing numbers are passed to the Factory unchanged; each
		// part becomes the static context for one traced member.
		Factory factory = new Factory("OrganizationObjectType.java",
				OrganizationObjectType.class);
		constructorPoint = factory
				.makeSJP(
						"constructor-execution",
						factory
								.makeConstructorSig(
										"1",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"", "", ""), 17);
		getIDPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getID",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"",
										"",
										"",
										"[Leldevan.connector.workday.xml.humanResource.OrganizationObjectIDType;"),
						29);
		// validateID gets its own join point, so each setID call produces a validateID trace
		// nested inside the setID trace.
		validateIDPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"2",
										"validateID",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"[Leldevan.connector.workday.xml.humanResource.OrganizationObjectIDType;", "param", "", "void"),
						36);
		setIDPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setID",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"[Leldevan.connector.workday.xml.humanResource.OrganizationObjectIDType;", "param", "", "void"), 45);
		addIDPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"addID",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectIDType", "param", "", "void"), 57);
		getDescriptorPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getDescriptor",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"", "", "", "java.lang.String"), 74);
		setDescriptorPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setDescriptor",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"java.lang.String", "param", "", "void"), 84);
		toXmlPoint = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"toXML",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType",
										"", "", "", "java.lang.String"), 89);
		// Used only by initLogger in the static block, which runs once when the class is
		// initialized.
		clinitPoint = factory
				.makeSJP(
						"staticinitialization",
						factory
								.makeInitializerSig(
										"8",
										"eldevan.connector.workday.xml.humanResource.OrganizationObjectType"),
						0);
	}

}
