/*
 * Represents one identifier: a string value paired with a type enumeration. toXml first writes the
 * type's own XML, then, if a value is set, the escaped value followed by a closing bsvc:ID tag and
 * a newline. No opening tag is written in this class, so the closing tag depends on what the
 * type's output contains. toString returns the unescaped value for display, and toXml is the path
 * for XML output. The accessors and toXml report to a static ConnectorTracingAspect, which the
 * static block creates after building the join-point descriptors.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Assignable_RoleObjectIDType implements XmlRequest{
    /**
     * Element text of the identifier; when it is null, toXml writes neither the value nor the
     * closing tag.
     */
    protected String localString;
    /**
     * Must be set before toXml, which calls its toXml without a null check; if it is null, toXml
     * throws a NullPointerException that is traced and rethrown.
     */
    protected Assignable_RoleReferenceEnumeration localType;

    /**
     * Descriptors for the constructor (0), getString (1), setString (2), getType (3), setType (4),
     * toXml (5) and static initialization (6).
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;

    public String getString(){
        // makeJP runs before the try, so a failure there is not passed to traceMethodThrow.
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            String result = localString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            // The Throwable can be rethrown without a throws clause because the try body raises
            // only unchecked exceptions.
            throw throwable;
        }
    }

    public void setString(String param){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // The raw value is kept; escaping is applied only in toXml, so an apostrophe stays an
            // apostrophe here.
            this.localString = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, null);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Unlike the accessors, this is not traced, and String.valueOf turns a null value into the
     * four-letter text null instead of throwing.
     */
    @Override
    public String toString(){
        // Returns the raw value without XML escaping, so it is not fit for direct insertion into XML.
        return String.valueOf(localString);
    }

    public Assignable_RoleReferenceEnumeration getType(){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            Assignable_RoleReferenceEnumeration result = localType;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

    public void setType(Assignable_RoleReferenceEnumeration param){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            // Null is accepted here but makes the next toXml call fail on localType.toXml().
            this.localType = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, null);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }
    @Override
    public String toXml(){
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$this_joinPoint);
            StringBuilder xml = new StringBuilder();
            // The type's XML always comes first, and the value text follows it directly with
            // nothing written between them.
            xml.append(localType.toXml());
            // When the value is null the result is only the type's XML, with no value and no
            // closing tag.
            if(localString != null){
                // The value is escaped because it becomes element text, so R&D is written as
                // R&amp;D</bsvc:ID>. The pattern has no single quotes; an apostrophe added to it
                // would need doubling for MessageFormat.
                xml.append(MessageFormat.format("{0}</bsvc:ID>\n", escapeXml(localString)));
            }
            // For a value of R&D, the result is the type's XML followed by R&amp;D</bsvc:ID> and a
            // newline.
            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$this_joinPoint, result);
            return result;
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }
    /**
     * Replaces the five predefined XML entity characters, so <a'b> becomes &lt;a&apos;b&gt;. value
     * must not be null, and the only caller checks this.
     */
    private static String escapeXml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        // Characters outside the five cases are copied unchanged, including non-ASCII ones, so é
        // stays é.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Assigned once during class initialization and read by every traced member through the
     * accessor below.
     */
    private static ConnectorTracingAspect tracingAspectInstance;
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        return tracingAspectInstance;
    }
    static {
        // ajc$preClinit has to come first, because initLogger receives ajc$tjp_6 and the accessors
        // need their static parts.
        ajc$preClinit();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
    }

    private static void ajc$preClinit()
    {
        // The Factory records the source file name and class that the static parts below describe.
        Factory factory = new Factory("Assignable_RoleObjectIDType.java", Assignable_RoleObjectIDType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType", "", "", ""), 10);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType", "", "", "", "java.lang.String"), 27);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType", "java.lang.String", "param", "", "void"), 35);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType", "", "", "", "eldevan.connector.workday.xml.staffing.Assignable_RoleReferenceEnumeration"), 47);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType", "eldevan.connector.workday.xml.staffing.Assignable_RoleReferenceEnumeration", "param", "", "void"), 55);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType", "", "", "", "java.lang.String"), 60);
        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.Assignable_RoleObjectIDType"), 0);
    }

    /**
     * Both fields start null, so setType must be called before toXml; the constructor only reports
     * entry and exit to the aspect.
     */
    public Assignable_RoleObjectIDType()
    {
        JoinPoint ajc$this_joinPoint = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(ajc$this_joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(ajc$this_joinPoint);
        } catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(ajc$this_joinPoint, throwable);
            throw throwable;
        }
    }

}
