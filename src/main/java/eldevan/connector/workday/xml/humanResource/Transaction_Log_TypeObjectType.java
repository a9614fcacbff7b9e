/*
 * Groups any number of Transaction_Log_TypeObjectIDType identifiers, plus a descriptor string, and
 * renders the identifiers inside a bsvc:Transaction_Type_Reference element for a Workday request.
 * Identifiers arrive either as a whole array through setID or one at a time through addID, which
 * rebuilds the array. toXML wraps the concatenated toXML output of each element in opening and
 * closing tags. Like the ID type, every method and the constructor report entry, exit and any
 * Throwable to a shared ConnectorTracingAspect, using JoinPoints built from static parts that the
 * static initializer prepares, so that initializer must complete before any instance is used.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Transaction_Log_TypeObjectType implements WorkdayXMLRequest {
	/**
	 * Identifier array; it is null until setID or addID runs, and toXML treats null and empty
	 * alike.
	 */
	private Transaction_Log_TypeObjectIDType[] localID;

	/**
	 * Returns the stored array itself, not a copy, so changes made to its elements are seen by
	 * toXML.
	 */
	public Transaction_Log_TypeObjectIDType[] getID() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			Transaction_Log_TypeObjectIDType[] result = localID;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	/**
	 * Called by setID before the array is stored; its body consists only of the trace calls, so no
	 * array, null included, is rejected.
	 */
	private void validateID(Transaction_Log_TypeObjectIDType[] param) {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_2, (Object) this, (Object) this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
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
	public void setID(Transaction_Log_TypeObjectIDType[] param) {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_3, (Object) this, (Object) this, (Object) param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);

			validateID(param);

			// Stores the caller's array reference, so later changes the caller makes to that array
			// show up in toXML output.
			this.localID = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	/**
	 * Auto generated add method for the array for convenience
	 * 
	 * @param param
	 *            eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType
	 */
	public void addID(Transaction_Log_TypeObjectIDType param) {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_4, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			// A null array is first replaced by an empty one so the list conversion below has
			// something to convert; the first addID therefore yields a one-element array.
			if (localID == null) {
				localID = new Transaction_Log_TypeObjectIDType[] {};
			}

			// The array becomes a list and param is appended. The list is then copied into a new
			// array of exactly list.size() elements: with 2 stored IDs, the result is a 3-element
			// array with param last.
			List list = ConverterUtil.toList(localID);
			list.add(param);
			// localID now points at the newly built array, so an array obtained earlier from getID
			// does not reflect this addition.
			this.localID = (Transaction_Log_TypeObjectIDType[]) list.toArray(new Transaction_Log_TypeObjectIDType[list.size()]);

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	/**
	 * Descriptor text, kept alongside the IDs and reached through getDescriptor and setDescriptor;
	 * toXML's output does not include it.
	 */
	private String localDescriptor;

	/**
	 * Auto generated getter method
	 * 
	 * @return java.lang.String
	 */
	public String getDescriptor() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			String result = localDescriptor;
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
	public void setDescriptor(String param) {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_6, this, this, param);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);

			this.localDescriptor = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	@Override
	public String toXML() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_7, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
			StringBuilder transaction_Log_TypeObjectTypeString = new StringBuilder();

			// The opening and closing tags are always written, so with no IDs the result is just
			// the two tag lines, each ending in CRLF.
			transaction_Log_TypeObjectTypeString.append("<bsvc:Transaction_Type_Reference>\r\n");

			if (localID != null) {
				// Each element's fragment is appended in array order. An ID missing its type or
				// value contributes an empty string. A null element throws here, and that
				// Throwable is traced and then rethrown.
				for (Transaction_Log_TypeObjectIDType id : localID) {
					transaction_Log_TypeObjectTypeString.append(id.toXML());
				}
			}

			transaction_Log_TypeObjectTypeString.append("</bsvc:Transaction_Type_Reference>\r\n");

			String result = transaction_Log_TypeObjectTypeString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, result);
			return result;
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
			throw t;
		}
	}

	/**
	 * Static join-point descriptions from ajc$preClinit: ajc$tjp_0 for the constructor, ajc$tjp_1
	 * to ajc$tjp_7 for getID, validateID, setID, addID, getDescriptor, setDescriptor and toXML,
	 * and ajc$tjp_8 for class initialization.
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

	/**
	 * A single aspect instance shared by every object of this class and returned by localAspectOf.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

	static {
		// Runs first so that ajc$tjp_8 is assigned before initLogger receives it.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
	}

	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	/**
	 * Signatures are given as strings, with array types in JVM descriptor form such as [L...;, so
	 * changing a member's name or parameter types means updating its string here as well.
	 */
	private static void ajc$preClinit() {
		org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory(
				"Transaction_Log_TypeObjectType.java", Transaction_Log_TypeObjectType.class);

		ajc$tjp_0 = factory.makeSJP(
				"constructor-execution",
				factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType", "", "", ""), 18);
		ajc$tjp_1 = factory
				.makeSJP("method-execution", factory.makeMethodSig("1", "getID",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType", "", "", "",
						"[Leldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType;"), 30);
		ajc$tjp_2 = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("2", "validateID",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType",
						"[Leldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType;", "param", "", "void"), 37);
		ajc$tjp_3 = factory
				.makeSJP("method-execution", factory.makeMethodSig("1", "setID",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType",
						"[Leldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType;", "param", "", "void"), 45);
		ajc$tjp_4 = factory
				.makeSJP("method-execution", factory.makeMethodSig("1", "addID",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType",
						"eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectIDType", "param", "", "void"), 54);
		ajc$tjp_5 = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("1", "getDescriptor", "eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType",
						"", "", "", "java.lang.String"), 68);
		ajc$tjp_6 = factory.makeSJP(
				"method-execution",
				factory.makeMethodSig("1", "setDescriptor", "eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType",
						"java.lang.String", "param", "", "void"), 76);
		ajc$tjp_7 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType", "",
						"", "", "java.lang.String"), 81);
		ajc$tjp_8 = factory.makeSJP("staticinitialization",
			factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Transaction_Log_TypeObjectType"), 0);
	}

	public Transaction_Log_TypeObjectType() {
		JoinPoint tjp = Factory.makeJP(ajc$tjp_0, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
			// With both fields null, a new object's toXML yields just the empty wrapper element
			// until IDs are added.
			localID = null;
			localDescriptor = null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
		} catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
			throw t;
		}
	}

}
