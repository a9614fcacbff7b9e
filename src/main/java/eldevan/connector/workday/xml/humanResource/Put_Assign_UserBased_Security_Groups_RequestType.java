/*
 * Builds the XML for a bsvc Put_Assign_User-Based_Security_Groups_Request element. The element can
 * carry an optional version attribute and wraps the XML text of a nested
 * Assign_UserBased_Security_Groups_DataType. Callers fill the object through its setters and then
 * call toXML, which reads the version and payload fields and joins the opening tag, the payload
 * and the closing tag into one string. Every constructor and method also reports entry, exit and
 * any thrown exception to a ConnectorTracingAspect shared by the class. It does this with join
 * point descriptions prepared once in the static initializers.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Request object whose XML form comes from toXML, the WorkdayXMLRequest method it overrides.
 */
public class Put_Assign_UserBased_Security_Groups_RequestType implements
		WorkdayXMLRequest {
	/**
	 * Nested payload; when it is null, toXML writes the request element with nothing between its
	 * tags.
	 */
	protected Assign_UserBased_Security_Groups_DataType localAssign_UserBased_Security_Groups_Data;

	/**
	 * Mirrors whether the payload is non-null. It is false after construction and reset by each
	 * call to the payload setter. toXML tests the payload field itself, not this flag.
	 */
	protected boolean localAssign_UserBased_Security_Groups_DataTracker;

	/**
	 * Value for the version attribute; null leaves the attribute out of the opening tag.
	 */
	protected String localVersion;

	/**
	 * One tracing aspect shared by all instances, assigned in the second static block.
	 */
	private static ConnectorTracingAspect aspectInstance;
	/**
	 * One static join point description per traced member; each call pairs its description with
	 * the current instance to build the runtime join point handed to the aspect.
	 */
	private static final JoinPoint.StaticPart tjpConstructor;
	private static final JoinPoint.StaticPart tjpGetAssignData;
	private static final JoinPoint.StaticPart tjpSetAssignData;
	private static final JoinPoint.StaticPart tjpGetVersion;
	private static final JoinPoint.StaticPart tjpSetVersion;
	private static final JoinPoint.StaticPart tjpToXML;
	private static final JoinPoint.StaticPart tjpInit;

	static {
		// The factory ties every description built below to this class.
		Factory localFactory = new Factory(
				"Put_Assign_UserBased_Security_Groups_RequestType.java",
				Put_Assign_UserBased_Security_Groups_RequestType.class);
		tjpConstructor = localFactory.makeSJP(
				"constructor-execution",
				localFactory
						.makeConstructorSig("1",
								"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType",
								"", "", ""), 14);
		tjpGetAssignData = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig("1",
										"getAssign_UserBased_Security_Groups_Data",
										"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType",
										"",
										"",
										"",
										"eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_DataType"),
						18);
		tjpSetAssignData = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"setAssign_UserBased_Security_Groups_Data",
										"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType",
										"eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_DataType",
										"param", "", "void"), 22);
		tjpGetVersion = localFactory.makeSJP("method-execution",
				localFactory.makeMethodSig("1", "getVersion",
						"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType",
						"", "", "", "java.lang.String"), 34);
		tjpSetVersion = localFactory.makeSJP("method-execution",
				localFactory.makeMethodSig("1", "setVersion",
						"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType",
						"java.lang.String", "param", "", "void"), 38);
		tjpToXML = localFactory.makeSJP("method-execution", localFactory
				.makeMethodSig("1", "toXML",
						"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType", "",
						"", "", "java.lang.String"), 43);
		tjpInit = localFactory
				.makeSJP(
						"staticinitialization",
						localFactory
								.makeInitializerSig("8",
										"eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType"),
						0);
	}

	static {
		// Must run after the block above, because initLogger reads tjpInit, which is only assigned
		// there.
		aspectInstance = ConnectorTracingAspect
				.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Put_Assign_UserBased_Security_Groups_RequestType");
		aspectInstance.initLogger(tjpInit);
	}

	/**
	 * Leaves both the payload and the version null, so a fresh instance serializes to an empty
	 * request element with no attribute.
	 */
	public Put_Assign_UserBased_Security_Groups_RequestType() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpConstructor, this, this);
		try {
			aspectInstance.traceConstructorEntry(localJoinPoint);
			this.localAssign_UserBased_Security_Groups_DataTracker = false;
			aspectInstance.traceConstructorExit(localJoinPoint);
		} catch (Throwable localThrowable) {
			aspectInstance.traceConstructorThrow(localJoinPoint,
					localThrowable);
			// The exception is rethrown unchanged after it is logged, so tracing never hides a
			// failure from the caller.
			throw localThrowable;
		}
	}

	/**
	 * Getter method
	 * 
	 * @return Assign_UserBased_Security_Groups_DataType
	 */
	public Assign_UserBased_Security_Groups_DataType getAssign_UserBased_Security_Groups_Data() {
		JoinPoint localJoinPoint = Factory
				.makeJP(tjpGetAssignData, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			Assign_UserBased_Security_Groups_DataType localObject = this.localAssign_UserBased_Security_Groups_Data;
			aspectInstance.traceMethodExit(localJoinPoint, localObject);
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            Assign_UserBased_Security_Groups_Data
	 */
	public void setAssign_UserBased_Security_Groups_Data(
			Assign_UserBased_Security_Groups_DataType param) {
		JoinPoint localJoinPoint = Factory.makeJP(tjpSetAssignData, this, this,
				param);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);

			// A null argument clears the flag along with the payload, so this setter also serves
			// to remove the payload.
			if (param != null) {
				this.localAssign_UserBased_Security_Groups_DataTracker = true;
			} else {
				this.localAssign_UserBased_Security_Groups_DataTracker = false;
			}

			this.localAssign_UserBased_Security_Groups_Data = param;

			aspectInstance.traceMethodExit(localJoinPoint, null);
			return;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Getter method
	 * 
	 * @return String
	 */
	public String getVersion() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpGetVersion, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			String localObject = this.localVersion;
			aspectInstance.traceMethodExit(localJoinPoint, localObject);
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Setter method
	 * 
	 * @param param
	 *            Version
	 */
	public void setVersion(String param) {
		JoinPoint localJoinPoint = Factory.makeJP(tjpSetVersion, this, this,
				param);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);
			this.localVersion = param;
			aspectInstance.traceMethodExit(localJoinPoint, null);
			return;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Assembles the opening tag, the payload XML, then the closing tag. With version "abc" and no
	 * payload the result is <bsvc:Put_Assign_User-Based_Security_Groups_Request
	 * bsvc:version="abc"></bsvc:Put_Assign_User-Based_Security_Groups_Request>.
	 */
	@Override
	public String toXML() {
		JoinPoint localJoinPoint = Factory.makeJP(tjpToXML, this, this);
		try {
			aspectInstance.traceMethodEntry(localJoinPoint);

			StringBuilder builder = new StringBuilder();
			String requestTemplate = null;

			// MessageFormat puts the version where {0} stands. The template holds no apostrophes,
			// so MessageFormat's quoting rules leave the rest of the tag text as written.
			if (localVersion != null) {
				requestTemplate = "<bsvc:Put_Assign_User-Based_Security_Groups_Request bsvc:version=\"{0}\">";
				builder.append(MessageFormat.format(requestTemplate,
						localVersion));
			} else {
				builder.append("<bsvc:Put_Assign_User-Based_Security_Groups_Request>");
			}

			// The payload produces its own XML, which is appended between the tags exactly as
			// returned.
			if (localAssign_UserBased_Security_Groups_Data != null) {
				builder.append(localAssign_UserBased_Security_Groups_Data
						.toXML());
			}

			builder.append("</bsvc:Put_Assign_User-Based_Security_Groups_Request>");

			String localObject = builder.toString();
			aspectInstance.traceMethodExit(localJoinPoint, localObject);
			return localObject;
		} catch (Throwable localThrowable) {
			aspectInstance.traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	// Per-type accessor for the tracing aspect instance of this class
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		// Hands out the same aspect instance that every traced member of this class reports to.
		return aspectInstance;
	}
}
