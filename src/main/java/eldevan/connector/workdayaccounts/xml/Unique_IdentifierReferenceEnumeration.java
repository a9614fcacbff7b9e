/*
 * Holds one nullable string and renders it as the type attribute of an opening bsvc:ID tag. The
 * value is escaped so it cannot leave the quoted attribute. toXML leaves the tag open, so the
 * caller must append the element text and the closing tag. The constructor, getter, setter and
 * toXML each run inside the same tracing wrapper: a join point is built from a static descriptor,
 * the ConnectorTracingAspect records entry and then exit with the result, or it records the
 * throwable before that throwable is rethrown. The static initializer must fill the descriptors
 * and create the aspect instance before any traced call can work.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Unique_IdentifierReferenceEnumeration bean class
 */


public class Unique_IdentifierReferenceEnumeration
        implements
        WorkdayAccountsXMLRequest {
    /**
     * field for Unique_IdentifierReferenceEnumeration
     */

    protected String localUnique_IdentifierReferenceEnumeration;

    /**
     * Single aspect instance shared by every object of this class. It is null until the static
     * initializer assigns it, and localAspectOf hands it to each traced member.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Static join point descriptors, one per traced site: constructor, getter, setter, toXML and
     * the static initializer. ajc$preClinit assigns all five.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;

    static {
        // Must run first, because initLogger below is passed ajc$tjp_4, and that field is still
        // null until ajc$preClinit assigns it.
        ajc$preClinit();
        // The aspect instance is created with this class's fully qualified name and kept in the
        // static field that every traced member reaches through localAspectOf.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance(
                "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration");
        // Runs once per class load, using the static-initialization descriptor built above.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
    }

    /**
     * Constructor for intercepting instantiations
     */
    public Unique_IdentifierReferenceEnumeration() {
        // The join point uses this object as both the executing object and the target, and it
        // carries no arguments because the constructor takes none.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            // Entry and exit are recorded back to back because the constructor does no other work,
            // so the value field starts out null.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            // The throwable is reported to the tracer and rethrown unchanged. Catching Throwable
            // and rethrowing compiles without a throws clause because the try body throws no
            // checked exception.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }


    /**
     * Auto generated getter method
     *
     * @return String
     */
    public String getUnique_IdentifierReferenceEnumeration() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The field is returned as stored, null included, and the exit trace receives that
            // same reference.
            String retval = this.localUnique_IdentifierReferenceEnumeration;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, retval);
            return retval;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    /**
     * Auto generated setter method
     *
     * @param param Unique_IdentifierReferenceEnumeration
     */
    public void setUnique_IdentifierReferenceEnumeration(String param) {
        // The parameter is placed in the join point so the entry trace can see the value being
        // set.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Nothing is checked or escaped here. Null and empty strings are stored as given and
            // decide later what toXML emits.
            this.localUnique_IdentifierReferenceEnumeration = param;
            // The exit is traced with a null result because the method returns nothing.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * String.valueOf turns a null field into the text "null", so toString never returns null but
     * cannot tell an unset value from that literal text.
     */
    @Override
    public String toString() {
        // This method is not traced.
        return String.valueOf(localUnique_IdentifierReferenceEnumeration);
    }

    @Override
    public String toXML() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder to_xml = new StringBuilder();
            // A null value yields an empty string, so no tag is opened at all. An empty string is
            // not null and still yields a tag with an empty type attribute. Example: the value a&b
            // produces <bsvc:ID bsvc:type="a&amp;b">.
            if (localUnique_IdentifierReferenceEnumeration != null) {
                // opens the ID element; the value and closing tag are written by the owning ID type
                to_xml.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",
                        escapeXml(localUnique_IdentifierReferenceEnumeration)));
            }
            // The result is built before the exit trace so that the tracer sees exactly the string
            // returned.
            String retval = to_xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, retval);
            return retval;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Replaces the five XML special characters so the value cannot close the quoted attribute or
     * start markup. For example, a"b&c becomes a&quot;b&amp;c. Every other character, control
     * characters included, is copied as is. A null argument throws NullPointerException, so
     * callers check for null first.
     */
    private static String escapeXml(String value) {
        // The initial capacity equals the input length, which fits exactly when nothing needs
        // escaping. The builder grows as longer entities are appended.
        StringBuilder sb = new StringBuilder(value.length());
        // Walks one char at a time, so a surrogate pair falls through the default branch as two
        // chars and is copied unchanged.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
     * Aspect instance for intercepting method invocations
     */

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the static field assigned in the static initializer. Traced members rely on that
        // initializer having completed.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // builds the static join point descriptors used for tracing
    private static void ajc$preClinit() {
        // The Factory is given the source file name and this class. Each makeSJP call below
        // records a join point kind together with the signature of the traced member.
        Factory factory = new Factory(
                "Unique_IdentifierReferenceEnumeration.java",
                Unique_IdentifierReferenceEnumeration.class);
        // Descriptor for the public no-argument constructor. It is used by the constructor's join
        // point.
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                                    factory.makeConstructorSig("1",
                                                               "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration",
                                                               "", "",
                                                               ""),
                                    5);
        // Descriptor for the getter, which takes no parameters and returns String.
        ajc$tjp_1 = factory.makeSJP("method-execution",
                                    factory.makeMethodSig("1",
                                                          "getUnique_IdentifierReferenceEnumeration",
                                                          "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration",
                                                          "", "",
                                                          "",
                                                          "java.lang.String"),
                                    9);
        // Descriptor for the setter, listing its single String parameter named param.
        ajc$tjp_2 = factory.makeSJP("method-execution",
                                    factory.makeMethodSig("1",
                                                          "setUnique_IdentifierReferenceEnumeration",
                                                          "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration",
                                                          "java.lang.String",
                                                          "param",
                                                          "",
                                                          "void"),
                                    13);
        // Descriptor for toXML, which takes no parameters and returns String.
        ajc$tjp_3 = factory.makeSJP("method-execution",
                                    factory.makeMethodSig("1",
                                                          "toXML",
                                                          "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration",
                                                          "", "",
                                                          "",
                                                          "java.lang.String"),
                                    22);
        // Descriptor for the static initializer. It is the one handed to initLogger.
        ajc$tjp_4 = factory.makeSJP("staticinitialization",
                                    factory.makeInitializerSig("8",
                                                               "eldevan.connector.workdayaccounts.xml.Unique_IdentifierReferenceEnumeration"),
                                    0);
    }
}
