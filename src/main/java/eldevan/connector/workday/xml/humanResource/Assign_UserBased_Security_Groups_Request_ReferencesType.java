/*
 * Builds the request-references XML block for assigning user-based security groups: a
 * bsvc:Request_References element wrapping the account references in list order, followed by the
 * criteria choice object's own fragment. Account references are gathered through
 * setWorkday_Account_Reference or addWorkday_Account_Reference, and the choice object is attached
 * as one whole object through its setter; toXML reads both at the moment it is called. Like the
 * choice type, every member reports entry, exit and any Throwable to a ConnectorTracingAspect
 * bound in the static block, with join point parts made by preClinit before the aspect is created.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Assign_UserBased_Security_Groups_Request_ReferencesType implements WorkdayXMLRequest {
    /**
     * Stores the caller's list, not a copy; it is null until set or until the first add.
     */
    protected List<System_UserObjectType>                                     localWorkday_Account_Reference;
    /**
     * Held by reference, so edits made to the choice object after attaching it still change this
     * object's output.
     */
    protected Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0   localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;
    protected boolean                                                         localWorkday_Account_ReferenceTracker;

    /**
     * One instance for the class, shared by all objects of this type and reached only through the
     * static accessor.
     */
    private static transient ConnectorTracingAspect aspectInstance;

    /**
     * Filled by preClinit; ajc$tjp_7 stands for class initialization and goes to initLogger.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;

    // Join points are created before the tracing aspect is bound to this type.
    static {
        preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance(
            "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType"
        );
        // Needs ajc$tjp_7 to be non-null already, which is why preClinit runs at the top of this
        // block.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_7);
    }

    public Assign_UserBased_Security_Groups_Request_ReferencesType() {
        // Same tracing shape as the choice type: report entry, do the work, report exit, and on a
        // Throwable report it before rethrowing the same object.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            localWorkday_Account_ReferenceTracker = false;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    public List<System_UserObjectType> getWorkday_Account_Reference() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the stored list, so edits made through it reach toXML.
            List<System_UserObjectType> result = this.localWorkday_Account_Reference;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 getLocalAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0() {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 result = this.localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setLocalAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0(
        Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0
    ) {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0
        );
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // No tracker is touched and null is accepted, which simply drops the choice fragment
            // from toXML output.
            this.localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 = localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setWorkday_Account_Reference(List<System_UserObjectType> param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Replaces any list built by earlier add calls; passing null leaves toXML with no
            // account references.
            localWorkday_Account_Reference = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void addWorkday_Account_Reference(System_UserObjectType param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Created lazily on the first add, so after setWorkday_Account_Reference(null) the
            // next add starts a new list holding one element.
            if (localWorkday_Account_Reference == null) {
                localWorkday_Account_Reference = new ArrayList<>();
            }
            // A null param is stored and makes toXML throw NullPointerException when the loop
            // reaches that element.
            localWorkday_Account_Reference.add(param);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toXML() {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder xml = new StringBuilder();
            // The opening tag is written with a space before its closing angle bracket and ends
            // with CRLF, while child fragments are appended with no separators between them.
            xml.append("<bsvc:Request_References ").append(">\r\n");
            if (localWorkday_Account_Reference != null) {
                for (System_UserObjectType workdayAcc : localWorkday_Account_Reference) {
                    // This class escapes nothing itself; any escaping is left to the fragments it
                    // appends.
                    xml.append(workdayAcc.toXML());
                }
            }
            // Example: one account plus a choice holding only the name Admins gives the opening
            // line, the account's XML,
            // <bsvc:User-Based_Security_Group_Name>Admins</bsvc:User-Based_Security_Group_Name>,
            // and then </bsvc:Request_References> with CRLF.
            if (localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 != null) {
                xml.append(localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0.toXML());
            }
            // With nothing set, the result is just the opening and closing lines of an empty
            // element.
            xml.append("</bsvc:Request_References>\r\n");
            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the aspect bound in the static block; every traced member calls through here.
        return aspectInstance;
    }

    private static void preClinit() {
        // Each static part pairs a join point kind with the signature of one member of this class,
        // built from its names and parameter types given as strings.
        Factory factory = new Factory("Assign_UserBased_Security_Groups_Request_ReferencesType.java", Assign_UserBased_Security_Groups_Request_ReferencesType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType", "", "", ""), 24);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWorkday_Account_Reference", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType", "", "", "", "java.util.List"), 31);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getLocalAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0",
            "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType", "", "", "",
            "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0"), 37);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setLocalAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0",
            "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType",
            "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "", "void"), 43);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWorkday_Account_Reference", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType", "java.util.List", "param", "", "void"), 56);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addWorkday_Account_Reference", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType", "eldevan.connector.workday.xml.humanResource.System_UserObjectType", "param", "", "void"), 68);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType", "", "", "", "java.lang.String"), 76);
        // Made last here but read first, by initLogger in the static block.
        ajc$tjp_7 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_ReferencesType"), 0);
    }
}
