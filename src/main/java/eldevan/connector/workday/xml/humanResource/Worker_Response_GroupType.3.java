package eldevan.connector.workday.xml.humanResource;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * This complex type defines which groups of worker data should be returned in
 * the response.
 */
public class Worker_Response_GroupType implements WorkdayXMLRequest {
    /**
     * If true, excludes Organizations of the subtype Custom Organization.
     */
    private boolean localExclude_Custom_Organizations;

    /**
     * If true, returns worker roles.
     */
    private boolean localInclude_Roles;

    /**
     * If true, returns worker manager chain data.
     */
    private boolean localInclude_Management_Chain_Data;

    /**
     * If true, returns worker manager chain data for multiple managers.
     */
    private boolean localInclude_Multiple_Managers_in_Management_Chain_Data;

    /**
     * If true, returns data on worker benefit enrollments.
     */
    private boolean localInclude_Benefit_Enrollments;

    /**
     * If true, returns worker benefit eligibility data.
     */
    private boolean localInclude_Benefit_Eligibility;

    /**
     * If true, returns related persons of the worker.
     */
    private boolean localInclude_Related_Persons;

    /**
     * If true, returns worker qualifications.
     */
    private boolean localInclude_Qualifications;

    /**
     * If true, returns employee reviews.
     */
    private boolean localInclude_Employee_Review;

    /**
     * If true, returns worker goals.
     */
    private boolean localInclude_Goals;

    /**
     * If true, returns worker development items.
     */
    private boolean localInclude_Development_Items;

    /**
     * If true, returns worker skill information.
     */
    private boolean localInclude_Skills;

    /**
     * If true, returns worker photos.
     */
    private boolean localInclude_Photo;

    // Tracing join points of the accessors below, in declaration order.
    private static JoinPoint.StaticPart ajc$tjp_37;

    /**
     * Each getter uses an odd-numbered part and its setter the next even one. For example, 37/38
     * belong to Exclude_Custom_Organizations and 61/62 to Include_Photo, so 13 properties take the
     * 26 parts from 37 to 62. A new or reordered accessor has to keep this pairing.
     */
    private static JoinPoint.StaticPart ajc$tjp_38;

    private static JoinPoint.StaticPart ajc$tjp_39;

    private static JoinPoint.StaticPart ajc$tjp_40;

    private static JoinPoint.StaticPart ajc$tjp_41;

    private static JoinPoint.StaticPart ajc$tjp_42;

    private static JoinPoint.StaticPart ajc$tjp_43;

    private static JoinPoint.StaticPart ajc$tjp_44;

    private static JoinPoint.StaticPart ajc$tjp_45;

    private static JoinPoint.StaticPart ajc$tjp_46;

    private static JoinPoint.StaticPart ajc$tjp_47;

    private static JoinPoint.StaticPart ajc$tjp_48;

    private static JoinPoint.StaticPart ajc$tjp_49;

    private static JoinPoint.StaticPart ajc$tjp_50;

    private static JoinPoint.StaticPart ajc$tjp_51;

    private static JoinPoint.StaticPart ajc$tjp_52;

    private static JoinPoint.StaticPart ajc$tjp_53;

    private static JoinPoint.StaticPart ajc$tjp_54;

    private static JoinPoint.StaticPart ajc$tjp_55;

    private static JoinPoint.StaticPart ajc$tjp_56;

    private static JoinPoint.StaticPart ajc$tjp_57;

    private static JoinPoint.StaticPart ajc$tjp_58;

    private static JoinPoint.StaticPart ajc$tjp_59;

    private static JoinPoint.StaticPart ajc$tjp_60;

    private static JoinPoint.StaticPart ajc$tjp_61;

    private static JoinPoint.StaticPart ajc$tjp_62;

    /**
     * If true, excludes Organizations of the subtype Custom Organization.
     */
    public boolean getExclude_Custom_Organizations() {
        // A getter's join point carries this as both the executing object and the target, and it
        // has no arguments.
        JoinPoint point = Factory.makeJP(ajc$tjp_37, this, this);
        try {
            // Entry is traced before the field is read. If the tracer itself throws here, the
            // field is never read and that failure goes through traceMethodThrow like any other.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            // The field is read into a local first so the exit trace records exactly the value
            // that is returned.
            boolean result = this.localExclude_Custom_Organizations;
            // The primitive is boxed because the tracer takes the result as an Object.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            // Every Throwable, Errors included, is traced and then rethrown unchanged, so the
            // caller sees the same exception it would see without tracing.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            // This compiles without a throws clause only because the try block can throw no
            // checked exception, so rethrowing a Throwable is allowed. Adding a call here that
            // declares a checked exception would force a change to the method signature.
            throw e;
        }
    }

    /**
     * Sets the exclusion flag. A new instance starts with every flag in this class false, because
     * boolean fields default to false, so nothing optional is requested until a setter is called.
     */
    public void setExclude_Custom_Organizations(boolean value) {
        // The boxed new value is the join point's only argument, so the entry trace shows what is
        // being set as well as on which object.
        JoinPoint point = Factory.makeJP(ajc$tjp_38, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            // The field is assigned between the entry and exit traces. If traceMethodExit throws
            // after this point, the new value is already stored even though the caller gets the
            // exception.
            this.localExclude_Custom_Organizations = value;
            // A void method has no result, so null is passed as the exit value.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker roles.
     */
    public boolean getInclude_Roles() {
        JoinPoint point = Factory.makeJP(ajc$tjp_39, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Roles;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the roles flag, traced under ajc$tjp_40 with the new value as the argument.
     */
    public void setInclude_Roles(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_40, (Object) this, (Object) this,
                (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Roles = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker manager chain data.
     */
    public boolean getInclude_Management_Chain_Data() {
        JoinPoint point = Factory.makeJP(ajc$tjp_41, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Management_Chain_Data;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the management chain flag, traced under ajc$tjp_42. It does not change the multiple
     * managers flag.
     */
    public void setInclude_Management_Chain_Data(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_42, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Management_Chain_Data = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker manager chain data for multiple managers.
     */
    public boolean getInclude_Multiple_Managers_in_Management_Chain_Data() {
        // Built the same way as the other getters, from ajc$tjp_43 with no arguments.
        JoinPoint point = Factory.makeJP(
                ajc$tjp_43, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Multiple_Managers_in_Management_Chain_Data;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * This flag is stored independently of Include_Management_Chain_Data. Nothing in this class
     * makes one flag require the other or sets them together.
     */
    public void setInclude_Multiple_Managers_in_Management_Chain_Data(boolean value) {
        // The join point is built from ajc$tjp_44 with the boxed new value as its argument, as in
        // the other setters.
        JoinPoint point = Factory.makeJP(
                ajc$tjp_44, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Multiple_Managers_in_Management_Chain_Data = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns data on worker benefit enrollments.
     */
    public boolean getInclude_Benefit_Enrollments() {
        JoinPoint point = Factory.makeJP(ajc$tjp_45, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Benefit_Enrollments;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the benefit enrollments flag, traced under ajc$tjp_46. It is separate from the
     * eligibility flag, so either can be requested alone.
     */
    public void setInclude_Benefit_Enrollments(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_46, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Benefit_Enrollments = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker benefit eligibility data.
     */
    public boolean getInclude_Benefit_Eligibility() {
        JoinPoint point = Factory.makeJP(ajc$tjp_47, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Benefit_Eligibility;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the benefit eligibility flag, traced under ajc$tjp_48.
     */
    public void setInclude_Benefit_Eligibility(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_48, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Benefit_Eligibility = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns related persons of the worker.
     */
    public boolean getInclude_Related_Persons() {
        JoinPoint point = Factory.makeJP(ajc$tjp_49, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Related_Persons;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the related persons flag, traced under ajc$tjp_50.
     */
    public void setInclude_Related_Persons(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_50, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Related_Persons = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker qualifications.
     */
    public boolean getInclude_Qualifications() {
        JoinPoint point = Factory.makeJP(ajc$tjp_51, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Qualifications;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the qualifications flag, traced under ajc$tjp_52.
     */
    public void setInclude_Qualifications(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_52, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Qualifications = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns employee reviews.
     */
    public boolean getInclude_Employee_Review() {
        JoinPoint point = Factory.makeJP(ajc$tjp_53, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Employee_Review;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the employee review flag, traced under ajc$tjp_54.
     */
    public void setInclude_Employee_Review(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_54, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Employee_Review = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker goals.
     */
    public boolean getInclude_Goals() {
        JoinPoint point = Factory.makeJP(ajc$tjp_55, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Goals;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the goals flag, traced under ajc$tjp_56.
     */
    public void setInclude_Goals(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_56, (Object) this, (Object) this,
                (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Goals = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker development items.
     */
    public boolean getInclude_Development_Items() {
        JoinPoint point = Factory.makeJP(ajc$tjp_57, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Development_Items;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the development items flag, traced under ajc$tjp_58.
     */
    public void setInclude_Development_Items(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_58, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Development_Items = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker skill information.
     */
    public boolean getInclude_Skills() {
        JoinPoint point = Factory.makeJP(ajc$tjp_59, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Skills;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the skills flag, traced under ajc$tjp_60.
     */
    public void setInclude_Skills(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_60, (Object) this, (Object) this,
                (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Skills = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * If true, returns worker photos.
     */
    public boolean getInclude_Photo() {
        JoinPoint point = Factory.makeJP(ajc$tjp_61, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            boolean result = this.localInclude_Photo;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, Conversions.booleanObject(result));
            return result;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Sets the photo flag, traced under ajc$tjp_62, the last of the static parts.
     */
    public void setInclude_Photo(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_62, (Object) this, (Object) this,
                (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localInclude_Photo = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodThrow(point, e);
            throw e;
        }
    }
}
