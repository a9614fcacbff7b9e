/*
 * Holds the two alternatives for a worker reference, an employee reference and a contingent worker
 * reference, and serializes whichever are set by concatenating their own toXML output with no
 * enclosing element. Worker_ReferenceType supplies the surrounding tag. Each setter stores its
 * field independently and neither clears the other, so the output depends only on which fields are
 * non-null when toXML runs. As in the wrapping class, every constructor and method builds an
 * AspectJ JoinPoint from a static part prepared in the static initializer. It reports entry, exit
 * with its result, or a thrown Throwable to a ConnectorTracingAspect before rethrowing it.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Worker_ReferenceTypeChoice_type0 implements WorkdayAccountsXMLRequest {
	/*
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
	 */

	protected Employee_ReferenceType localEmployee_Reference;
	/**
	 * Starts null like the employee field; when both are non-null, toXML appends this one after
	 * the employee reference.
	 */
	protected Contingent_Worker_Reference_DataType localContingent_Worker_Reference;

	public Worker_ReferenceTypeChoice_type0() {
		// Built before the try so the catch block can hand the same join point to
		// traceConstructorThrow.
		JoinPoint point = Factory.makeJP(constructionJp, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			// The original Throwable propagates after tracing, so construction failures surface
			// unchanged to the caller.
			throw e;
		}
	}

	public Employee_ReferenceType getEmployee_Reference() {
		JoinPoint point = Factory.makeJP(getEmployeeJp, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Null until setEmployee_Reference has stored a value; the same reference is handed to
			// the exit trace and returned.
			Employee_ReferenceType employee_Reference = this.localEmployee_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, employee_Reference);
			return employee_Reference;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
    }

	public Contingent_Worker_Reference_DataType getContingent_Worker_Reference() {
		JoinPoint point = Factory.makeJP(getContingentJp, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// Null until setContingent_Worker_Reference runs; the exit trace receives exactly what
			// the caller gets.
			Contingent_Worker_Reference_DataType contingent_Worker_Reference = this.localContingent_Worker_Reference;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, contingent_Worker_Reference);
			return contingent_Worker_Reference;
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
    }

    /**
     * Assigning an employee reference leaves any contingent worker reference in place; to
     * serialize only one alternative, the other must be set to null.
     */
    public void setEmployee_Reference(Employee_ReferenceType employee_Reference) {
		// Passing the argument into the join point lets the entry trace record the reference being
		// stored.
		JoinPoint point = Factory.makeJP(setEmployeeJp, this, this, employee_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.localEmployee_Reference = employee_Reference;
			// Void setters report null as their traced result.
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
    }

    /**
     * Works like setEmployee_Reference for the other alternative and likewise leaves the employee
     * field untouched.
     */
    public void setContingent_Worker_Reference(Contingent_Worker_Reference_DataType contingent_Worker_Reference) {
		JoinPoint point = Factory.makeJP(setContingentJp, this, this, contingent_Worker_Reference);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.localContingent_Worker_Reference = contingent_Worker_Reference;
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
			StringBuilder worker_ReferenceTypeChoice_type0String = new StringBuilder();
			// Order example: with both fields set, the result is the employee XML followed
			// directly by the contingent worker XML. With neither set, the result is an empty
			// string, which the wrapping class places between its tags.
			if (localEmployee_Reference != null) {
				worker_ReferenceTypeChoice_type0String.append(localEmployee_Reference.toXML());
			}
			// A separate if rather than else-if, so this alternative is appended whenever it is
			// non-null, whatever the employee field holds.
			if (localContingent_Worker_Reference != null) {
				worker_ReferenceTypeChoice_type0String.append(localContingent_Worker_Reference.toXML());
			}

			String xml = worker_ReferenceTypeChoice_type0String.toString();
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
        // Gives the traced members the aspect created in this class's static block, an instance
        // separate from the one Worker_ReferenceType creates for itself.
        return tracingAspectInstance;
    }

    private static transient ConnectorTracingAspect tracingAspectInstance;

    private static JoinPoint.StaticPart constructionJp;
    private static JoinPoint.StaticPart getEmployeeJp;
    private static JoinPoint.StaticPart getContingentJp;
    private static JoinPoint.StaticPart setEmployeeJp;
    private static JoinPoint.StaticPart setContingentJp;
    private static JoinPoint.StaticPart toXmlJp;
    private static JoinPoint.StaticPart initializerJp;

    static {
        // The Factory records this class and its file name as the declaring context for every
        // static part built from it.
        Factory factory = new Factory("Worker_ReferenceTypeChoice_type0.java", Worker_ReferenceTypeChoice_type0.class);

        constructionJp = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "",
                        "",
                        ""), 3);

        // Each getter and setter gets its own static part, so the aspect can tell which member
        // produced an entry, exit or throw trace.
        getEmployeeJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "getEmployee_Reference",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "",
                        "",
                        "",
                        "eldevan.connector.workdayaccounts.xml.Employee_ReferenceType"), 18);
        getContingentJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "getContingent_Worker_Reference",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "",
                        "",
                        "",
                        "eldevan.connector.workdayaccounts.xml.Contingent_Worker_Reference_DataType"), 26);
        setEmployeeJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "setEmployee_Reference",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "eldevan.connector.workdayaccounts.xml.Employee_ReferenceType",
                        "param",
                        "",
                        "void"), 30);
        setContingentJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "setContingent_Worker_Reference",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "eldevan.connector.workdayaccounts.xml.Contingent_Worker_Reference_DataType",
                        "param",
                        "",
                        "void"), 34);
        toXmlJp = factory.makeSJP("method-execution",
                factory.makeMethodSig("1",
                        "toXML",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0",
                        "",
                        "",
                        "",
                        "java.lang.String"), 39);

        // The static-initialization part is built last and handed to initLogger rather than used
        // for entry or exit tracing.
        initializerJp = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8",
                        "eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0"), 0);

        // The join points must exist before the aspect logs the static initialization.
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Worker_ReferenceTypeChoice_type0");
        // Runs after the aspect instance is assigned; called earlier, localAspectOf would return
        // null.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initializerJp);
    }
}
