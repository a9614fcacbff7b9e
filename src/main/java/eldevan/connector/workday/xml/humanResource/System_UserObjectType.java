/*
 * Models a reference to one account as an ordered list of System_UserObjectIDType identifiers plus
 * a descriptor string, and renders the list inside a bsvc:Workday_Account_Reference element. setID
 * replaces the list and addID appends to it, creating the list on first use. toXML then calls each
 * identifier's toXML in list order. Every method except the static helpers reports entry, exit or
 * failure to a per-class ConnectorTracingAspect, whose instance and join-point parts are built
 * once in the static initializer.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class System_UserObjectType implements WorkdayXMLRequest
{
	/**
	 * Null until setID or addID. The list is held by reference, so a list passed to setID stays
	 * shared with the caller.
	 */
	protected List<System_UserObjectIDType> localID;
	/**
	 * True exactly when the most recent setID received a non-null list. It is false after
	 * construction and after setID(null).
	 */
	protected boolean localIDTracker;
	/**
	 * Stored and returned by its accessors, but toXML writes only the ID entries, so the
	 * descriptor never appears in the output.
	 */
	protected String localDescriptor;
	private static transient ConnectorTracingAspect tracingAspectInstance;

	public System_UserObjectType()
	{
		JoinPoint localJoinPoint = Factory.makeJP(constructorJp, this, this);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(localJoinPoint);

			// The constructor sets the tracker explicitly, so a new object reports no ID list.
			this.localIDTracker = false;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(localJoinPoint);
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	public List<System_UserObjectIDType> getID()
	{
		JoinPoint localJoinPoint = Factory.makeJP(getIdJp, this, this);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);

			// The stored list itself is returned, not a copy, so changes made through it show up
			// in later toXML output.
			List<System_UserObjectIDType> localList = this.localID;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, localList);
			return localList;
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	public void setID(List<System_UserObjectIDType> param)
	{
		JoinPoint localJoinPoint = Factory.makeJP(setIdJp, this, this, param);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);

			// The tracker follows only the null check, so an empty list still counts as set.
			if (param != null)
			{
				this.localIDTracker = true;
			}
			else
			{
				this.localIDTracker = false;
			}

			// The reference is kept as given, so later changes the caller makes to the list affect
			// this object.
			this.localID = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	public void addID(System_UserObjectIDType param)
	{
		JoinPoint localJoinPoint = Factory.makeJP(addIdJp, this, this, param);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);

			// The list is created on first use, so addID works without a prior setID, including
			// after setID(null).
			if (this.localID == null)
			{
				this.localID = new ArrayList<>();
			}
			// The element is appended in call order with no duplicate or null check. toXML emits
			// entries in this same order.
			this.localID.add(param);

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	public String getDescriptor()
	{
		JoinPoint localJoinPoint = Factory.makeJP(getDescriptorJp, this, this);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);

			// Returns whatever setDescriptor last stored; the value is null if it was never set.
			String str = this.localDescriptor;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
			return str;
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	public void setDescriptor(String param)
	{
		JoinPoint localJoinPoint = Factory.makeJP(setDescriptorJp, this, this, param);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);

			this.localDescriptor = param;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, null);
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	public String toXML()
	{
		JoinPoint localJoinPoint = Factory.makeJP(toXmlJp, this, this);
		try
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(localJoinPoint);

			StringBuilder localStringBuilder = new StringBuilder();

			// Two IDs give <bsvc:Workday_Account_Reference>, the first ID line ending in CRLF, the
			// second ID line ending in CRLF, and then the closing tag. The wrapper tags themselves
			// add no line breaks.
			localStringBuilder.append("<bsvc:Workday_Account_Reference>");

			// A null list still yields the empty wrapper
			// <bsvc:Workday_Account_Reference></bsvc:Workday_Account_Reference>.
			if (this.localID != null)
			{
				for (System_UserObjectIDType localSystem_UserObjectIDType : this.localID)
				{
					// Each element must be non-null and have its type set. Otherwise the
					// NullPointerException escapes here and is traced as a throw of this method.
					localStringBuilder.append(localSystem_UserObjectIDType.toXML());
				}
			}

			localStringBuilder.append("</bsvc:Workday_Account_Reference>");

			String str = localStringBuilder.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(localJoinPoint, str);
			return str;
		}
		catch (Throwable localThrowable)
		{
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(localJoinPoint, localThrowable);
			throw localThrowable;
		}
	}

	/**
	 * Returns the class's own aspect instance, which is separate from the instances held by the ID
	 * and type classes.
	 */
	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
	{
		return tracingAspectInstance;
	}

	private static void initJoinPoints()
	{
		// The factory tags every join point below with this class and its file name.
		Factory localFactory = new Factory("System_UserObjectType.java",
				System_UserObjectType.class);

		// The signature strings must match the members they describe. The getID and setID strings
		// name the raw type java.util.List, without its element type.
		constructorJp = localFactory
				.makeSJP(
						"constructor-execution",
						localFactory
								.makeConstructorSig(
										"1",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"", "", ""), 22);

		getIdJp = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"getID",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"", "", "", "java.util.List"), 29);

		setIdJp = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"setID",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"java.util.List", "param", "", "void"), 39);

		addIdJp = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"addID",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectIDType",
										"param", "", "void"), 58);

		getDescriptorJp = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"getDescriptor",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"", "", "", "java.lang.String"), 77);

		setDescriptorJp = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"setDescriptor",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"java.lang.String", "param", "", "void"), 87);

		toXmlJp = localFactory
				.makeSJP(
						"method-execution",
						localFactory
								.makeMethodSig(
										"1",
										"toXML",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType",
										"", "", "", "java.lang.String"), 94);

		initializerJp = localFactory
				.makeSJP(
						"staticinitialization",
						localFactory
								.makeInitializerSig("8",
										"eldevan.connector.workday.xml.humanResource.System_UserObjectType"),
						0);
	}

	private static JoinPoint.StaticPart constructorJp;
	private static JoinPoint.StaticPart getIdJp;
	private static JoinPoint.StaticPart setIdJp;
	private static JoinPoint.StaticPart addIdJp;
	private static JoinPoint.StaticPart getDescriptorJp;
	private static JoinPoint.StaticPart setDescriptorJp;
	private static JoinPoint.StaticPart toXmlJp;
	private static JoinPoint.StaticPart initializerJp;

	static
	{
		initJoinPoints();
		// The instance is created after initJoinPoints, because initLogger on the next line needs
		// initializerJp to be filled.
		tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.System_UserObjectType");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerJp);
	}
}
