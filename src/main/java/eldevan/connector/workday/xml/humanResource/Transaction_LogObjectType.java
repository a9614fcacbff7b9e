/*
 * Groups any number of Transaction_LogObjectIDType identifiers into one Event_Reference XML
 * element. IDs live in an array that setID replaces outright and addID grows one element at a
 * time; toXML wraps the concatenated output of each ID, in array order, between the opening and
 * closing tags. A descriptor string is kept with a getter and setter but toXML never writes it.
 * Every constructor and method is traced through a shared ConnectorTracingAspect, using static
 * parts prepared once when the class is initialized.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  Transaction_LogObjectType bean class
 */
@SuppressWarnings("all")
public class Transaction_LogObjectType implements WorkdayXMLRequest {

        /**
         * Shared by all instances and assigned once by the static initializer; localAspectOf hands
         * it to each traced method.
         */
        private static transient ConnectorTracingAspect aspectInstance;


	/**
	 * A new instance has no ID array and no descriptor, so toXML yields an Event_Reference element
	 * with nothing inside it.
	 */
	public Transaction_LogObjectType() {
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
        * field for ID
        */
        private Transaction_LogObjectIDType[] localID;


	/**
	 * Auto generated getter method
	 * 
	 * @return Transaction_LogObjectIDType[]
	 */
	public Transaction_LogObjectIDType[] getID() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Returns the stored array reference itself, which is null until setID or addID has
			// run.
			Transaction_LogObjectIDType[] result = localID;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * validate the array for ID
	 */
	protected void validateID(Transaction_LogObjectIDType[] param) {
		// The casts to Object select the makeJP overload that takes one argument, so the whole
		// array is recorded as a single argument instead of being matched to the Object[] overload
		// and spread out; setID uses the same casts.
		JoinPoint point = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Only tracing runs here, so every array, null and empty ones included, is passed on
			// to the assignment in setID.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Auto generated setter method
	 * 
	 * @param param
	 *            ID
	 */
	public void setID(Transaction_LogObjectIDType[] param) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

			// Validation comes before the assignment, so an exception thrown from it would leave
			// the previous array in place.
			validateID(param);

			// The array is stored by reference, so later writes into the caller's array change
			// what toXML renders.
			this.localID = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Auto generated add method for the array for convenience
	 * 
	 * @param param
	 *            Transaction_LogObjectIDType
	 */
	public void addID(Transaction_LogObjectIDType param) {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

			// A null array is replaced by an empty one so that the list conversion below always
			// starts from an array.
			if (localID == null) {
				localID = new Transaction_LogObjectIDType[] {};
			}

			// Converts to a list, appends, and copies back into a new array one element longer:
			// with two IDs stored, the call leaves three, the new one last. The same ID object may
			// be added more than once and is then rendered once per entry.
			List list = ConverterUtil.toList(localID);
			list.add(param);
			// Passing an array of exactly list.size() lets toArray fill it instead of allocating
			// another, and its element type is what makes the cast hold. The field now points to a
			// fresh array, so an array obtained from getID earlier keeps its old length, and each
			// add copies the whole array.
			this.localID = (Transaction_LogObjectIDType[]) list
					.toArray(new Transaction_LogObjectIDType[list.size()]);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	/**
	 * field for Descriptor
	 */

	private String localDescriptor;


	/**
	 * Auto generated getter method
	 * 
	 * @return String
	 */
	public String getDescriptor() {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String result = localDescriptor;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	/**
	 * Auto generated setter method
	 * 
	 * @param param
	 *            Descriptor
	 */
	public void setDescriptor(String param) {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

			// Nothing in toXML reads the descriptor, so setting it changes no output.
			this.localDescriptor = param;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}


	/**
	 * 
	 * @return the Event_Reference element wrapping the XML of every ID
	 */
	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

			StringBuilder transaction_LogObjectType = new StringBuilder();
			// The wrapper tags are written even when there are no IDs, so a null or empty array
			// gives just the opening and closing tags on two CR LF lines.
			transaction_LogObjectType.append("<bsvc:Event_Reference>\r\n");

			// A null array is skipped rather than iterated; IDs whose value or type is unset add
			// an empty string, so the element can be empty even when IDs are present.
			if (this.localID != null) {
				for (Transaction_LogObjectIDType l_id : this.localID) {
					// IDs are written in array order, each ending in its own CR LF, so with two
					// complete IDs the output is four lines: the opening tag, two ID elements and
					// the closing tag.
					transaction_LogObjectType.append(l_id.toXML());
				}
			}


			transaction_LogObjectType.append("</bsvc:Event_Reference>\r\n");
			String result = transaction_LogObjectType.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}


	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return aspectInstance;
	}

	/**
	 * Static parts: 0 the constructor, 1 to 7 getID, validateID, setID, addID, getDescriptor,
	 * setDescriptor and toXML in that order, and 8 the static initializer handed to initLogger.
	 */
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_0;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_1;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_2;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_3;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_4;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_5;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_6;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_7;
	private static org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_8;

	// join points must exist before the per-type tracing aspect is created and its logger initialised
	static {
		ajc$preClinit();
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType");
		aspectInstance.initLogger(ajc$tjp_8);
	}

	private static void ajc$preClinit() {
		// The Factory records this file name and class for every static part built below.
		Factory factory = new Factory(
				"Transaction_LogObjectType.java",
				Transaction_LogObjectType.class);
		ajc$tjp_0 = factory.makeSJP(
				"constructor-execution",
				factory
						.makeConstructorSig(
								"1",
								"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
								"", "", ""), 18);
		
		
		// Array types in these signatures use the JVM form [L...; for the ID element type, so they
		// must be edited by hand if that class is renamed or moved to another package.
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "getID",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
				"", "", "",
				"[Leldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType;"),
				30);

		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"4", "validateID",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
				"[Leldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType;",
				"param", "", "void"), 37);

		ajc$tjp_3 = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setID",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
										"[Leldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType;",
										"param", "", "void"), 46);

		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1",
				"addID",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectIDType",
				"param", "", "void"), 58);

		ajc$tjp_5 = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"getDescriptor",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
										"", "", "", "java.lang.String"), 75);

		ajc$tjp_6 = factory
				.makeSJP(
						"method-execution",
						factory
								.makeMethodSig(
										"1",
										"setDescriptor",
										"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
										"java.lang.String", "param", "", "void"), 85);


		// Signature strings here must match the real method; a renamed or retyped method would
		// otherwise be traced under its old signature.
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig(
				"1", "toXML",
				"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType",
				"", "", "", "java.lang.String"), 90);

		ajc$tjp_8 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8",
						"eldevan.connector.workday.xml.humanResource.Transaction_LogObjectType"), 0);

	}

} // end of class
