/*
 * Carries one string and renders it as the start tag of a bsvc:ID element whose bsvc:type
 * attribute holds that string. The value is set and read through a getter and setter, and toXML
 * returns an empty string while it is null. As in WorkerObjectType, every member reports entry,
 * exit and any throwable to a tracing aspect created for this class in the static block. preClinit
 * builds the join points the aspect uses before that aspect is created.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class WorkerReferenceEnumeration implements WorkdayXMLRequest {

    /**
     * Null after construction and whenever the setter is given null.
     */
    private String localWorkerReferenceEnumeration;

    public  WorkerReferenceEnumeration() {
        JoinPoint point = Factory.makeJP(jpConstructor, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            this.localWorkerReferenceEnumeration = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }


    public String getWorkerReferenceEnumeration() {
        // Each call builds a new runtime join point from the shared static one; the field value is
        // read inside the try so any failure is reported to the aspect.
        JoinPoint point = Factory.makeJP(jpGetWorkerReferenceEnumeration, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String workerReferenceEnumeration = this.localWorkerReferenceEnumeration;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, workerReferenceEnumeration);
            return workerReferenceEnumeration;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    public void setWorkerReferenceEnumeration(String param) {
        JoinPoint point = Factory.makeJP(jpSetWorkerReferenceEnumeration, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Stored as given with no check, so any text, the empty string included, is placed
            // into the attribute verbatim.
            this.localWorkerReferenceEnumeration = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toXML() {
        JoinPoint point = Factory.makeJP(jpToXML, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

            StringBuilder workerReferenceEnumerationString = new StringBuilder();
            // Null yields an empty string rather than a tag with an empty attribute.
            if (localWorkerReferenceEnumeration != null) {
                // MessageFormat puts the value in place of {0}. The double quotes in the pattern
                // are literal because only single quotes are special to MessageFormat. For
                // example, the value abc yields <bsvc:ID bsvc:type="abc">.
                workerReferenceEnumerationString.append(MessageFormat.format("<bsvc:ID bsvc:type=\"{0}\">",
                        localWorkerReferenceEnumeration));
            }

            String xml = workerReferenceEnumerationString.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
            return xml;
        } catch (Throwable e) {
            // Any throwable is reported to the aspect and then rethrown unchanged, so callers see
            // the original exception.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

      private static transient ConnectorTracingAspect tracingAspectInstance;

      /**
       * Every traced member gets the aspect through this accessor; it returns the instance
       * assigned in the static block.
       */
      public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return WorkerReferenceEnumeration.tracingAspectInstance;
    }


    // Builds the static join points used for tracing
    private static void preClinit() {
        // The factory ties each static join point below to this class and to the given source file
        // name.
        Factory factory = new Factory("WorkerReferenceEnumeration.java", WorkerReferenceEnumeration.class);

        jpConstructor =
        factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1",
                        "eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration",
                        "",
                        "",
                        ""),
                19);
        jpGetWorkerReferenceEnumeration =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "getWorkerReferenceEnumeration",
                "eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration",
                "",
                "",
                "",
                "java.lang.String"),
                26);

        jpSetWorkerReferenceEnumeration =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "setWorkerReferenceEnumeration",
                "eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration",
                "java.lang.String",
                "param",
                "",
                "void"),
                36);

        jpToXML =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "toXML",
                "eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration",
                "",
                "",
                "",
                "java.lang.String"),
                41);
        // Used only by the static block, to set up the aspect's logger.
        jpStaticInit =
                factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8",
                        "eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration"),
                0);
    }

    static {
        // preClinit must run first: initLogger below reads jpStaticInit, and every traced member
        // reads the other join points.
        WorkerReferenceEnumeration.preClinit();
        WorkerReferenceEnumeration.tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.WorkerReferenceEnumeration");
        WorkerReferenceEnumeration.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(WorkerReferenceEnumeration.jpStaticInit);
    }


    /**
     * These fields have no initializers, so Java does not reset them after the earlier static
     * block runs; adding "= null" here would wipe the values preClinit stored.
     */
    private static JoinPoint.StaticPart jpConstructor;

    private static JoinPoint.StaticPart jpGetWorkerReferenceEnumeration;

    private static JoinPoint.StaticPart jpSetWorkerReferenceEnumeration;
    private static JoinPoint.StaticPart jpToXML;
    private static JoinPoint.StaticPart jpStaticInit;

}
