/*
 * Holds a worker reference made of an ordered array of ID entries plus a descriptor string, and
 * renders it as XML for a Workday request by joining the XML of each ID entry. Every constructor
 * and method wraps its body in a join point and hands it to a per-class tracing aspect, which is
 * told of entry, of exit with the result, and of any throwable before that throwable is rethrown.
 * The static block first builds those join points, then creates the aspect instance and sets up
 * its logger with the static-initialization join point, so that order must be kept. The IDs can be
 * replaced all at once with setID or grown one entry at a time with addID. toXML does not write
 * the descriptor.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public  class WorkerObjectType implements WorkdayXMLRequest {

    /**
     * Null until an ID is set or added; toXML treats null like an empty array and returns an empty
     * string.
     */
    private WorkerObjectIDType[] localID;


    public  WorkerObjectType() {
        // The join point records this object as both the executing object and the target, and
        // every trace call below gets it so the aspect can tell which member is running.
        JoinPoint point = Factory.makeJP(jpConstructor, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            this.localID = null;
            this.localDescriptor = null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            // Any throwable is reported to the aspect and rethrown unchanged. Java's precise
            // rethrow lets a caught Throwable be rethrown without a throws clause, because the try
            // body throws only unchecked exceptions.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }


    public WorkerObjectIDType[] getID() {
        JoinPoint point = Factory.makeJP(jpGetID, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the stored array reference itself, so changes a caller makes to its elements
            // are seen by this object and by toXML.
            WorkerObjectIDType[] id = this.localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, id);
            return id;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    /**
     * setID calls this before it assigns the field, so an exception thrown here leaves the
     * previous array in place.
     */
    private void validateID(WorkerObjectIDType[] param) {
        // The array is passed as a single argument, not as the argument list
        JoinPoint point = Factory.makeJP(jpValidateID, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void setID(WorkerObjectIDType[] param) {
        JoinPoint point = Factory.makeJP(jpSetID, (Object) this, (Object) this, (Object) param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            validateID(param);
            // Stores the caller's array by reference; passing null clears the IDs.
            this.localID = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    public void addID(WorkerObjectIDType param) {
        JoinPoint point = Factory.makeJP(jpAddID, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // A null array is first replaced with an empty one so the list conversion below always
            // has an array to read.
            if (localID == null) {
                localID = new WorkerObjectIDType[0];
            }

            // Each call rebuilds the array one element longer with param last. With two IDs held,
            // the new array has length 3 and index 2 is param, so each add costs time in
            // proportion to the IDs already held.
            List<WorkerObjectIDType> list = ConverterUtil.toList(localID);

            list.add(param);

            // The new array replaces the field, so an array returned earlier by getID or passed to
            // setID no longer shows later additions.
            localID = list.toArray(new WorkerObjectIDType[list.size()]);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    private String localDescriptor;


    public String getDescriptor() {
        JoinPoint point = Factory.makeJP(jpGetDescriptor, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            String descriptor = this.localDescriptor;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, descriptor);
            return descriptor;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    public void setDescriptor(String param) {
        JoinPoint point = Factory.makeJP(jpSetDescriptor, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localDescriptor = param;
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
            StringBuilder workerObjectTypeString = new StringBuilder();
            if (localID != null) {

                // IDs are written in array order, with no separator or enclosing element. A null
                // entry makes its toXML call throw NullPointerException, which the catch reports
                // and rethrows.
                for (WorkerObjectIDType workerObjectIDTypeString : localID) {
                    workerObjectTypeString.append(workerObjectIDTypeString.toXML());
                }
            }

            String xml = workerObjectTypeString.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
            return xml;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

      /**
       * Shared by all instances and assigned in the static block after the join points exist.
       */
      private static transient ConnectorTracingAspect tracingAspectInstance;

      /**
       * Every traced member gets the aspect through this accessor rather than reading the field
       * directly.
       */
      public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return WorkerObjectType.tracingAspectInstance;
    }


    // Builds the static join points used for tracing
    private static void preClinit() {
        // The factory ties each static join point below to this class and to the given source file
        // name.
        Factory factory = new Factory("WorkerObjectType.java", WorkerObjectType.class);

        jpConstructor =
        factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1",
                        "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                        "",
                        "",
                        ""),
                16);
        jpGetID =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "getID",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "",
                "",
                "",
                "[Leldevan.connector.workday.xml.humanResource.WorkerObjectIDType;"),
                28);

        // validateID is private, and setID triggers this join point before it assigns the field.
        jpValidateID =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("2",
                "validateID",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "[Leldevan.connector.workday.xml.humanResource.WorkerObjectIDType;",
                "param",
                "",
                "void"),
                35);
        jpSetID =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "setID",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "[Leldevan.connector.workday.xml.humanResource.WorkerObjectIDType;",
                "param",
                "",
                "void"),
                44);
        jpAddID =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "addID",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectIDType",
                "param",
                "",
                "void"),
                56);
        jpGetDescriptor =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "getDescriptor",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "",
                "",
                "",
                "java.lang.String"),
                73);

        jpSetDescriptor =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "setDescriptor",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "java.lang.String",
                "param",
                "",
                "void"),
                83);


        jpToXML =
                factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                "toXML",
                "eldevan.connector.workday.xml.humanResource.WorkerObjectType",
                "",
                "",
                "",
                "java.lang.String"),
                88);
        // Used only by the static block, to set up the aspect's logger.
        jpStaticInit =
                factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8",
                        "eldevan.connector.workday.xml.humanResource.WorkerObjectType"),
                0);
    }

    static {
        // preClinit must run first: initLogger below reads jpStaticInit, and every traced member
        // reads the other join points.
        WorkerObjectType.preClinit();
        WorkerObjectType.tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.WorkerObjectType");
        WorkerObjectType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(WorkerObjectType.jpStaticInit);
    }


    /**
     * These fields have no initializers, so Java does not reset them after the earlier static
     * block runs; adding "= null" here would wipe the values preClinit stored and break tracing.
     */
    private static JoinPoint.StaticPart jpConstructor;

    private static JoinPoint.StaticPart jpGetID;

    private static JoinPoint.StaticPart jpValidateID;

    private static JoinPoint.StaticPart jpSetID;

    private static JoinPoint.StaticPart jpAddID;

    private static JoinPoint.StaticPart jpGetDescriptor;

    private static JoinPoint.StaticPart jpSetDescriptor;
    private static JoinPoint.StaticPart jpToXML;
    private static JoinPoint.StaticPart jpStaticInit;

}
