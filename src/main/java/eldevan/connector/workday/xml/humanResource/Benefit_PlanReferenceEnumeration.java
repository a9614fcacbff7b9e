/*
 * Holds one string and renders it as the opening tag of a bsvc:ID element, with the string as the
 * bsvc:type attribute value. toXML writes no content and no closing tag, so the value and
 * </bsvc:ID> must be appended by whatever uses this fragment. Each method and the constructor
 * report entry, exit and any throwable to a ConnectorTracingAspect instance created once in the
 * static initializer.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  Benefit_PlanReferenceEnumeration bean class
 */

public class Benefit_PlanReferenceEnumeration implements WorkdayXMLRequest {

    /**
     * Null until the setter runs; while it is null, toXML returns an empty string.
     */
    private java.lang.String localBenefit_PlanReferenceEnumeration;

    public java.lang.String getBenefit_PlanReferenceEnumeration() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            java.lang.String result = localBenefit_PlanReferenceEnumeration;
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
     * Stores the reference as given; setting null turns the toXML output back into an empty
     * string.
     */
    public void setBenefit_PlanReferenceEnumeration(java.lang.String param) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            localBenefit_PlanReferenceEnumeration = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }

    @Override
    public String toXML() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);

            StringBuilder xml = new StringBuilder();

            // MessageFormat puts the String in place of {0} unchanged, so a value abc gives
            // <bsvc:ID bsvc:type="abc">. The double quotes in the pattern are plain text to
            // MessageFormat, which treats only single quotes and braces specially.
            if (localBenefit_PlanReferenceEnumeration != null)
                xml.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">", localBenefit_PlanReferenceEnumeration));

            String result = xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, result);
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, e);
            throw e;
        }
    }


    /**
     * Shared by every call on any instance; it is set in the static initializer and read through
     * the localAspectOf accessor.
     */
    private static ConnectorTracingAspect aspectInstance;

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;

    static {
        // Fills ajc$tjp_0 to ajc$tjp_4 before initLogger receives ajc$tjp_4 and before any traced
        // code builds a JoinPoint from them.
        ajc$preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Benefit_PlanReferenceEnumeration");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_4);
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    private static void ajc$preClinit() {
        // ajc$tjp_0 describes the constructor, ajc$tjp_1 to ajc$tjp_3 the getter, setter and
        // toXML, and ajc$tjp_4 the static initializer.
        Factory factory = new Factory("Benefit_PlanReferenceEnumeration.java", Benefit_PlanReferenceEnumeration.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.Benefit_PlanReferenceEnumeration", "", "", ""), 21);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBenefit_PlanReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.Benefit_PlanReferenceEnumeration", "", "", "", "java.lang.String"), 28);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setBenefit_PlanReferenceEnumeration", "eldevan.connector.workday.xml.humanResource.Benefit_PlanReferenceEnumeration", "java.lang.String", "param", "", "void"), 38);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.Benefit_PlanReferenceEnumeration", "", "", "", "java.lang.String"), 43);
        ajc$tjp_4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.Benefit_PlanReferenceEnumeration"), 0);
    }

    /**
     * Starts with a null value, so a new instance renders as an empty string until the setter is
     * called.
     */
    public Benefit_PlanReferenceEnumeration() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(makeJP);
            this.localBenefit_PlanReferenceEnumeration = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(makeJP);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(makeJP, e);
            throw e;
        }
    }
}
