/*
 * Holds one file-name string and rejects values longer than 255 characters when they are set.
 * Every constructor and accessor call is wrapped in tracing calls on a shared
 * ConnectorTracingAspect. Each traced member builds a JoinPoint from its static descriptor,
 * reports entry, does its work, and then reports exit with the result, or reports the throwable
 * and rethrows it unchanged. The static initializer builds the descriptors, then creates the
 * aspect instance, then builds the qualified name and initialises the logger. toString gives the
 * raw value, while toXml yields null.
 */
package eldevan.connector.workday.xml.staffing;

import connector.common.logging.ConnectorTracingAspect;

import javax.xml.namespace.QName;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * File name value, limited to at most 255 characters.
 */
public class File_Name_type1
    implements XmlRequest
{

    /**
     * Qualified name in the urn:com.workday/bsvc namespace, with local part File_Name_type1 and
     * prefix ns1; it is assigned once, in the static initializer.
     */
    public static final QName MY_QNAME;

    /**
     * Stored file name; null until set, and at most 255 characters when set through
     * setFile_Name_type0.
     */
    protected String localFile_Name_type0;

    // Per-type tracing aspect instance and the join point descriptors it is called with.
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;

    static
    {
        // Must run first: it fills ajc$tjp_0 to ajc$tjp_4, and initLogger below reads ajc$tjp_0.
        ajc$preClinit();
        // Created before any member can run, because every trace call reaches this instance
        // through localAspectOf.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.staffing.File_Name_type1");
        try {
            MY_QNAME = new QName("urn:com.workday/bsvc", "File_Name_type1", "ns1");
        } catch (Throwable e) {
            // An ExceptionInInitializerError passes straight through without initialising the
            // logger; any other throwable still initialises the logger before it is rethrown.
            if (e instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) e;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
            throw e;
        }
        // On the normal path the logger is initialised once, after MY_QNAME is set.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
    }

    public File_Name_type1() {
        // The join point records this object as both the executing object and the target; the
        // constructor has no other work, so it only reports entry and exit.
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    /**
     * Gets the file name value.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getFile_Name_type0() {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String value = this.localFile_Name_type0;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, value);
            return value;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the file name value.
     * 
     * @param param
     */
    public void setFile_Name_type0(String param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // String.valueOf turns null into the text "null", so null passes the check (length 4)
            // and is stored. Example: a 255-character name is stored, while a 256-character name
            // skips the assignment, reaches the exception and leaves the old value in place.
            if (String.valueOf(param).length() <= 255) {
                this.localFile_Name_type0 = param;
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
                return;
            }
            // The catch below reports this exception to the tracer before rethrowing it.
            throw new RuntimeException("Input values do not follow defined XSD restrictions");
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toString() {
        // Unlike the getter, this is not traced, and a null value prints as "null".
        return String.valueOf(localFile_Name_type0);
    }

    @Override
    public String toXml() {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // This type produces no markup of its own, so callers receive null.
            String xml = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
            return xml;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Every trace call in this class goes through this accessor to the one static instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used for tracing.
    private static void ajc$preClinit() {
        // Each descriptor names the join point kind and the signature of the member it describes,
        // so trace output can identify the member.
        Factory factory = new Factory("File_Name_type1.java", File_Name_type1.class);
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "eldevan.connector.workday.xml.staffing.File_Name_type1"), 11);
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "eldevan.connector.workday.xml.staffing.File_Name_type1", "", "",
                ""), 10);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getFile_Name_type0",
                "eldevan.connector.workday.xml.staffing.File_Name_type1", "", "", "", "java.lang.String"), 23);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setFile_Name_type0",
                "eldevan.connector.workday.xml.staffing.File_Name_type1", "java.lang.String", "param", "", "void"),
                31);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "toXml", "eldevan.connector.workday.xml.staffing.File_Name_type1", "",
                "", "", "java.lang.String"), 45);
    }
}
