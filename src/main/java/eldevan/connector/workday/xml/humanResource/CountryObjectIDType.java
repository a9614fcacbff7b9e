/*
 * Pairs a string value with a CountryReferenceEnumeration and renders both as one bsvc:ID element.
 * toXML lets the enumeration write the opening part of the element, then appends the string and
 * the closing </bsvc:ID> tag with CRLF. As a result, output appears only when both fields are set.
 * Each method and the constructor report entry, exit and any throwable to a ConnectorTracingAspect
 * instance created once in the static initializer.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  CountryObjectIDType bean class
 */

public class CountryObjectIDType implements WorkdayXMLRequest {

    /**
     * The text placed inside the ID element; toXML writes nothing while it is null.
     */
    private java.lang.String localString;
    /**
     * Supplies the opening part of the ID element through its own toXML; toXML writes nothing
     * while it is null.
     */
    private CountryReferenceEnumeration localType;

    public java.lang.String getString() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            java.lang.String result = localString;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    public void setString(java.lang.String param) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            localString = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * Returns the held enumeration object itself, so changing that object changes what this
     * object's toXML writes.
     */
    public CountryReferenceEnumeration getType() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            CountryReferenceEnumeration result = localType;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    /**
     * Stores the reference as given, so the same enumeration object may be shared by several ID
     * objects.
     */
    public void setType(CountryReferenceEnumeration param) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            localType = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }


    @Override
    public String toXML() {
        // Produces the empty string unless both fields are non-null; a missing field never raises
        // an error here.
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            StringBuilder xml = new StringBuilder();

            if (localString != null)
            {
                // Both checks must pass. A value without a type, or a type without a value, writes
                // nothing, so a half-set object never leaves a partial element.
                if (localType != null)
                {
                    // The type's output comes first because it holds the start of the element; the
                    // value and closing tag follow it directly, with nothing in between.
                    xml.append(localType.toXML());
                    // MessageFormat puts the String in place of {0} unchanged; for a value abc,
                    // this appends abc</bsvc:ID> plus CRLF after the type's output.
                    xml.append(MessageFormat.format("{0}</bsvc:ID>\r\n", localString));
                }
            }

            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            // Logs the throwable and rethrows it unchanged; this compiles without a throws clause
            // because the try block can throw only unchecked exceptions.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }


    /**
     * Set once in the static initializer and returned by the localAspectOf accessor to every
     * traced method and the constructor.
     */
    private static ConnectorTracingAspect aspectInstance;

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;

    static {
        // Fills ajc$tjp_0 to ajc$tjp_6 before initLogger receives ajc$tjp_6 and before any traced
        // code builds a JoinPoint from them.
        ajc$preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.CountryObjectIDType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("CountryObjectIDType.java", CountryObjectIDType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType", "", "", ""), 20);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType", "", "", "", "java.lang.String"), 32);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType", "java.lang.String", "param", "", "void"), 42);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType", "", "", "", "eldevan.connector.workday.xml.humanResource.CountryReferenceEnumeration"), 51);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType", "eldevan.connector.workday.xml.humanResource.CountryReferenceEnumeration", "param", "", "void"), 61);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType", "", "", "", "java.lang.String"), 66);
        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.CountryObjectIDType"), 0);
    }

    /**
     * Both fields start null, so a new instance renders as an empty string until both setters have
     * been given non-null values.
     */
    public CountryObjectIDType() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(makeJP);
            this.localString = null;
            this.localType = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(makeJP);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(makeJP, e);
            throw e;
        }
    }
}
