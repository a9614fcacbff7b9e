/*
 * Serializes a worker reference element. The object holds one optional choice object, and toXML
 * wraps whatever XML that choice produces in a bsvc:Worker_Reference start tag and end tag, each
 * ending in CRLF. Every constructor and method reports itself to a ConnectorTracingAspect through
 * AspectJ join points: it builds a JoinPoint from a static part, calls the entry trace, does its
 * work, and calls the exit trace with the result. On any Throwable it calls the throw trace and
 * rethrows the same object. The static initializer fills the static parts and the aspect instance,
 * and class initialization finishes it before any constructor or method can run.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Worker_ReferenceType implements WorkdayAccountsXMLRequest {

	/*
    <xs:complexType name="Worker_ReferenceType">
        <xs:choice>
            <xs:element name="Employee_Reference" type="Employee_ReferenceType" minOccurs="0">
                <xs:annotation>
                    <xs:documentation xml:lang="en">Element that represents the Reference ID type for the Employee.</xs:documentation>
                </xs:annotation>
            </xs:element>
            <xs:element name="Contingent_Worker_Reference" type="Contingent_Worker_Reference_DataType" minOccurs="0">
                <xs:annotation>
                    <xs:documentation xml:lang="en">Element that represents the Reference ID type for the Contingent Worker.</xs:documentation>
                </xs:annotation>
            </xs:element>
        </xs:choice>
    </xs:complexType>
	 */

	protected Worker_ReferenceTypeChoice_type0 localWorker_ReferenceTypeChoice_type0;

	public Worker_ReferenceType() {
		// The JoinPoint pairs the shared constructor static part with this instance as both this
		// and target; it is built outside the try so the catch block can pass the same object to
		// traceConstructorThrow.
		JoinPoint point = Factory.makeJP(constructionJp, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			// Rethrowing the caught Throwable unchanged means callers see the same failure they
			// would see without tracing.
			throw e;
		}
	}

	public Worker_ReferenceTypeChoice_type0 getWorker_ReferenceTypeChoice_type0() {
		JoinPoint point = Factory.makeJP(getWorkerJp, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

			// Reading the field into a local lets the same reference go to both the exit trace and
			// the caller; it is null until the setter has run.
			Worker_ReferenceTypeChoice_type0 worker_ReferenceTypeChoice_type0 = this.localWorker_ReferenceTypeChoice_type0;

			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, worker_ReferenceTypeChoice_type0);
			return worker_ReferenceTypeChoice_type0;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public void setWorker_ReferenceTypeChoice_type0(Worker_ReferenceTypeChoice_type0 worker_ReferenceTypeChoice_type0) {
		// The argument is included in the join point so the entry trace can see the value being
		// stored.
		JoinPoint point = Factory.makeJP(setWorkerJp, this, this, worker_ReferenceTypeChoice_type0);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Stores the reference as given, null included; a null here makes toXML emit an empty
			// Worker_Reference element.
			this.localWorker_ReferenceTypeChoice_type0 = worker_ReferenceTypeChoice_type0;
			// A void method has no result, so null is passed as the traced return value.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
    }

	@Override
	public String toXML() {
		JoinPoint point = Factory.makeJP(toXmlJp, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			StringBuilder worker_ReferenceTypeString = new StringBuilder();
			worker_ReferenceTypeString.append("<bsvc:Worker_Reference>\r\n"); // 1st line
			// With no choice set, the output is only the two tag lines,
			// "<bsvc:Worker_Reference>\r\n</bsvc:Worker_Reference>\r\n"; otherwise the child's XML
			// sits between them unchanged, so the child's own line endings decide the inner
			// layout.
			if (localWorker_ReferenceTypeChoice_type0 != null) {
				worker_ReferenceTypeString.append(localWorker_ReferenceTypeChoice_type0.toXML()); // nth lines
			}
			worker_ReferenceTypeString.append("</bsvc:Worker_Reference>\r\n"); // last line

			String xml = worker_ReferenceTypeString.toString();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, xml);
			return xml;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

    /*
     * ASPECTJ boilerplate
     */

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the aspect instance created in the static initializer; every traced member calls
        // this before each trace hook.
        return tracingAspectInstance;
    }

    private static transient ConnectorTracingAspect tracingAspectInstance;

    private static JoinPoint.StaticPart constructionJp;
    private static JoinPoint.StaticPart getWorkerJp;
    private static JoinPoint.StaticPart setWorkerJp;
    private static JoinPoint.StaticPart toXmlJp;
    private static JoinPoint.StaticPart initializerJp;

    static {
        // One Factory tied to this class creates every static part below, so they all share the
        // same source file name and declaring type.
        Factory factory = new Factory("Worker_ReferenceType.java", Worker_ReferenceType.class);

        constructionJp = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType",
                        "",
                        "",
                        ""), 3);

        getWorkerJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "getWorker_ReferenceTypeChoice_type0",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType",
                        "",
                        "",
                        "",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0"), 14);
        setWorkerJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "setWorker_ReferenceTypeChoice_type0",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "param",
                        "",
                        "void"), 22);
        toXmlJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "toXML",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType",
                        "",
                        "",
                        "",
                        "java.lang.String"), 28);

        // The static-initialization part is handed to initLogger below rather than used for entry
        // or exit tracing.
        initializerJp = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceType"), 0);

        // The join points must exist before the aspect logs the static initialization.
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Worker_ReferenceType");
        // initLogger is called only after tracingAspectInstance is assigned, because localAspectOf
        // just returns that field.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerJp);
    }

}
