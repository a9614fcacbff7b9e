/*
 * Pairs a nullable text value with a User_LanguageReferenceEnumeration type and renders them
 * together as one bsvc:ID element line. toXML writes something only when both are set: first the
 * type's own XML, then the escaped value, the closing tag and CRLF. The type's output must
 * therefore open the element. Value and type are set independently and read back unchanged, and
 * nothing links them until toXML runs. The constructor, both getters, both setters and toXML are
 * wrapped in entry, exit and throw tracing through the ConnectorTracingAspect instance created in
 * the static initializer.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class User_LanguageObjectIDType
        implements
        WorkdayAccountsXMLRequest {
    /**
     * field for String
     */

    protected String localString;

    /**
     * Aspect instance shared by all objects of this class. It is assigned once in the static
     * initializer and returned by localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Seven descriptors are kept: constructor, getString, setString, getType, setType, toXML and
     * the static initializer. ajc$preClinit assigns all of them.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;

    static {
        // Must precede initLogger, because initLogger is passed ajc$tjp_6, which ajc$preClinit
        // assigns.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance(
                "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType");
        // Logging is initialized once per class load, using the static-initialization descriptor.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
    }

    /**
     * Constructor for intercepting instantiations
     */
    public User_LanguageObjectIDType() {
        // This object serves as both the executing object and the target. There are no arguments,
        // since the constructor takes none.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            // The throwable is traced and then rethrown unchanged. This compiles without a throws
            // clause because the try body throws no checked exception.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }


    /**
     * Auto generated getter method
     *
     * @return String
     */
    public String getString() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the raw text as stored, unescaped, because escaping happens only inside
            // toXML.
            String retval = this.localString;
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
     * @param param String
     */
    public void setString(String param) {
        // The new value goes into the join point so the entry trace can record it.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Stored as given, so null or an empty string is accepted here. A null value makes
            // toXML emit nothing. An empty value still produces the opening tag immediately
            // followed by the closing tag.
            this.localString = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * String.valueOf renders a null value as the text "null", so the result is never null.
     */
    @Override
    public String toString() {
        // This covers only the value and ignores the type.
        return String.valueOf(localString);
    }

    /**
     * field for Type
     */

    protected User_LanguageReferenceEnumeration localType;


    /**
     * Auto generated getter method
     *
     * @return User_LanguageReferenceEnumeration
     */
    public User_LanguageReferenceEnumeration getType() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the stored type reference itself, or null if setType has not been called.
            User_LanguageReferenceEnumeration retval = this.localType;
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
     * @param param Type
     */
    public void setType(User_LanguageReferenceEnumeration param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The reference is stored as is, so later changes to that type object show up in the
            // next toXML call.
            this.localType = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toXML() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The builder stays empty unless both fields are set, and an empty builder makes the
            // method return an empty string.
            StringBuilder to_xml = new StringBuilder();

            // If either field is null, the ID is dropped silently. Example: value en with a null
            // type yields an empty string, so an enclosing list writes no line for it.
            if (localString != null && localType != null) {
                // the type writes the opening ID tag, this writes the value and closes it
                to_xml.append(localType.toXML());
                // The value is escaped as element text. For example, en<x> produces
                // en&lt;x&gt;</bsvc:ID> followed by CRLF. MessageFormat treats quotes only in the
                // pattern, which has none here, so apostrophes in the argument pass through
                // unchanged.
                to_xml.append(
                        MessageFormat.format("{0}</bsvc:ID>\r\n", escapeXml(localString)));
            }

            // Built before the exit trace, so the tracer records exactly the returned text.
            String retval = to_xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, retval);
            return retval;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Replaces & < > " and ' with their entities and copies every other char unchanged. Example:
     * a<b becomes a&lt;b. A null argument throws NullPointerException, which toXML avoids by
     * checking localString first.
     */
    private static String escapeXml(String value) {
        // The capacity equals the input length, which is exact when nothing is escaped.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                // All other chars, control characters included, are copied as is.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Aspect instance for intercepting method invocations
     */

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the instance set in the static initializer, which traced members need in place
        // before they run.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // builds the static join point descriptors used for tracing
    private static void ajc$preClinit() {
        // The Factory binds the descriptors below to this class and its source file name, one per
        // traced member plus the static initializer.
        Factory factory = new Factory("User_LanguageObjectIDType.java", User_LanguageObjectIDType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "", "", ""), 5);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "", "", "", "java.lang.String"), 11);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "java.lang.String", "param", "", "void"), 15);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "", "", "", "eldevan.connector.workdayaccounts.xml.User_LanguageReferenceEnumeration"), 23);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "eldevan.connector.workdayaccounts.xml.User_LanguageReferenceEnumeration", "param", "", "void"), 27);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "", "", "", "java.lang.String"), 32);
        // The static-initialization descriptor is assigned last but used first, in the initLogger
        // call.
        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType"), 0);
    }
}
