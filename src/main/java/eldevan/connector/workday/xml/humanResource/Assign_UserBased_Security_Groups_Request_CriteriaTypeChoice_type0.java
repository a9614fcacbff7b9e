/*
 * Holds one of two alternative ways to pick user-based security groups, a list of group reference
 * objects or a single group name, and renders them as an XML fragment through toXML. The setters
 * and the add method record which alternative was last given in two boolean trackers, clearing
 * both first so that at most one is true. toXML itself looks only at whether each field is
 * non-null. Every constructor and method reports entry, exit and any Throwable to a shared
 * ConnectorTracingAspect instance, using a JoinPoint built from a static part that preClinit fills
 * during class initialization.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 implements WorkdayXMLRequest {
    /**
     * Holds the caller's list itself, so changes made through the getter's result or through the
     * list passed to the setter appear in later toXML output; it is null until set or until the
     * first add.
     */
    protected List<UserBased_Security_GroupObjectType> localUserBased_Security_Group_Reference;
    /**
     * True only after a non-null list was set or an element was added, and reset whenever either
     * alternative is assigned.
     */
    protected boolean localUserBased_Security_Group_ReferenceTracker;
    /**
     * Name alternative, escaped on output; its tracker is true only after a non-null name was set.
     */
    protected String  localUserBased_Security_Group_Name;
    protected boolean localUserBased_Security_Group_NameTracker;

    /**
     * Shared by all instances and assigned once in the static block; every trace call reaches it
     * through the static accessor below.
     */
    private static transient ConnectorTracingAspect aspectInstance;

    /**
     * One static part per traced member, each filled by preClinit; ajc$tjp_8 describes class
     * initialization and is passed to initLogger rather than used by a traced method.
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

    // Join points are created before the tracing aspect is bound to this type.
    static {
        preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance(
            "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0"
        );
        // initLogger receives ajc$tjp_8, which preClinit has already filled; swapping these steps
        // would hand it null.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_8);
    }

    public Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0() {
        // Every traced member follows this shape: build a JoinPoint from its static part, report
        // entry, do the work, report exit, and on any Throwable report it and rethrow the same
        // object so callers see the original failure.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            // Both alternatives start unmarked, while the list and name fields start null.
            localUserBased_Security_Group_ReferenceTracker = false;
            localUserBased_Security_Group_NameTracker      = false;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    // Only one member of the choice is marked as set at a time.
    private void clearAllSettingTrackers() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Called by every setter and by the add method before they mark their own alternative,
            // so assigning one alternative unmarks the other even though the other's value stays
            // in its field.
            localUserBased_Security_Group_ReferenceTracker = false;
            localUserBased_Security_Group_NameTracker      = false;
            // Void methods pass null as the traced result.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public List<UserBased_Security_GroupObjectType> getUserBased_Security_Group_Reference() {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the stored list, not a copy, so callers can edit it directly without the
            // tracker changing.
            List<UserBased_Security_GroupObjectType> result = this.localUserBased_Security_Group_Reference;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setUserBased_Security_Group_Reference(List<UserBased_Security_GroupObjectType> param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Clearing first means that after this call the name tracker is false, whatever it was
            // before.
            clearAllSettingTrackers();
            // A null list leaves both trackers false, so passing null unmarks every alternative;
            // the field is still overwritten with null.
            if (param != null) {
                localUserBased_Security_Group_ReferenceTracker = true;
            } else {
                localUserBased_Security_Group_ReferenceTracker = false;
            }
            localUserBased_Security_Group_Reference = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void addUserBased_Security_Group_Reference(UserBased_Security_GroupObjectType param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The list is created lazily on the first add, so a fresh instance returns null from
            // the getter until something is added.
            if (localUserBased_Security_Group_Reference == null) {
                localUserBased_Security_Group_Reference = new ArrayList<>();
            }
            // Runs after the list exists and before marking, so the name tracker is dropped and
            // this alternative becomes the marked one; for example, after
            // setUserBased_Security_Group_Name("X") and then one add, the name tracker is false
            // and the reference tracker is true.
            clearAllSettingTrackers();
            localUserBased_Security_Group_ReferenceTracker = true;
            // A null param is stored as a list element too, and toXML then throws
            // NullPointerException when it calls toXML on that element.
            localUserBased_Security_Group_Reference.add(param);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public String getUserBased_Security_Group_Name() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String result = this.localUserBased_Security_Group_Name;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setUserBased_Security_Group_Name(String param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Same order as the list setter: unmark both alternatives, then mark the name only if
            // it is non-null.
            clearAllSettingTrackers();
            if (param != null) {
                localUserBased_Security_Group_NameTracker = true;
            } else {
                localUserBased_Security_Group_NameTracker = false;
            }
            localUserBased_Security_Group_Name = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toXML() {
        // Emits no wrapper element or line breaks, only the references' own XML in list order
        // followed by the name element; with neither field set, the result is the empty string.
        JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder xml = new StringBuilder();
            // Trackers are not consulted here, so a list and a name both left in their fields are
            // both written, list first.
            if (localUserBased_Security_Group_Reference != null) {
                for (UserBased_Security_GroupObjectType id : localUserBased_Security_Group_Reference) {
                    xml.append(id.toXML());
                }
            }
            // Example: a name of R&D with no list yields
            // <bsvc:User-Based_Security_Group_Name>R&amp;D</bsvc:User-Based_Security_Group_Name>.
            // The pattern contains no single quotes, so MessageFormat inserts the escaped text at
            // {0} unchanged.
            if (localUserBased_Security_Group_Name != null) {
                xml.append(MessageFormat.format("<bsvc:User-Based_Security_Group_Name>{0}</bsvc:User-Based_Security_Group_Name>", escapeXml(localUserBased_Security_Group_Name)));
            }
            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Replaces the five characters reserved in XML, one character at a time, so no output is
     * escaped twice. Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. Null input throws a
     * NullPointerException, so callers check first.
     */
    private static String escapeXml(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                // Every other character, including non-ASCII and control characters, is copied as
                // it is.
                default:   out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns the instance set in the static block, which the JVM runs before any constructor, so
     * instance methods always see it assigned.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void preClinit() {
        // The Factory is tied to this class and its source file name, and each makeSJP call pairs
        // a join point kind with the signature of one member, given as strings.
        Factory factory = new Factory("Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0.java", Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "", "", ""), 36);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "clearAllSettingTrackers", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "", "", "", "void"), 17);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUserBased_Security_Group_Reference", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "", "", "", "java.util.List"), 43);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setUserBased_Security_Group_Reference", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "java.util.List", "param", "", "void"), 53);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addUserBased_Security_Group_Reference", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "eldevan.connector.workday.xml.humanResource.UserBased_Security_GroupObjectType", "param", "", "void"), 75);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUserBased_Security_Group_Name", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "", "", "", "java.lang.String"), 108);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setUserBased_Security_Group_Name", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "java.lang.String", "param", "", "void"), 118);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0", "", "", "", "java.lang.String"), 135);
        // Made last here but read first, by the initLogger call in the static block.
        ajc$tjp_8 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0"), 0);
    }
}
