package eldevan.connector.workday.xml.humanResource;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Boolean property accessors for the worker response group type, each wrapped in
 * tracing calls made through the connector tracing aspect.
 */
public class Worker_Response_GroupType implements WorkdayXMLRequest
{
    /**
     * All thirteen flags are primitives, so every one starts false and can never be unset. A
     * caller cannot tell a flag that was never set from one set to false.
     */
    private boolean localInclude_Organizations;

    private boolean localExclude_Organization_Support_Role_Data;

    private boolean localExclude_Location_Hierarchies;

    private boolean localExclude_Cost_Centers;

    private boolean localExclude_Cost_Center_Hierarchies;

    private boolean localExclude_Companies;

    private boolean localExclude_Company_Hierarchies;

    private boolean localExclude_Matrix_Organizations;

    private boolean localExclude_Pay_Groups;

    private boolean localExclude_Regions;

    private boolean localExclude_Region_Hierarchies;

    private boolean localExclude_Supervisory_Organizations;

    private boolean localExclude_Teams;

    /**
     * One static part per accessor, numbered 11 through 36 in declaration order. Getters take the
     * odd numbers and setters the even ones. Each part stands for exactly one method, so trace
     * records name that method. If two accessors shared a part, their records would look alike.
     * Keep this pairing if accessors are added or reordered.
     */
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;

    /**
     * @return the localInclude_Organizations
     */
    public boolean getInclude_Organizations() {
        // A getter has no arguments, so the join point carries only this, as both the executing
        // object and the target.
        JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
        try {
            // Entry is traced before the field is read. If this call throws, the catch below
            // reports it and the field is never touched.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localInclude_Organizations;
            // The field is read exactly once. The exit trace and the return value both come from
            // that single read, so they always agree even if another thread sets the flag in
            // between.
            boolean localInclude_Organizations2 = localInclude_Organizations = this.localInclude_Organizations;
            // Conversions.booleanObject boxes the primitive because the exit trace takes an
            // Object.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localInclude_Organizations2));
            return localInclude_Organizations;
        } catch (Throwable th) {
            // Every Throwable is reported here, including one raised by the entry or exit trace
            // call itself. It is then rethrown unchanged, so callers see the same exception they
            // would without tracing.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            // This rethrow needs no throws clause only while nothing in the try block declares a
            // checked exception. If a call that declares one is added, the method stops compiling
            // until that changes.
            throw th;
        }
    }

    /**
     * @param localInclude_Organizations the localInclude_Organizations to set
     */
    public void setInclude_Organizations(boolean localInclude_Organizations) {
        // Unlike the getter, the setter's join point carries the new value as its single argument,
        // boxed. The entry trace therefore records what is about to be stored.
        JoinPoint point = Factory.makeJP(ajc$tjp_12, (Object) this, (Object) this, (Object) Conversions.booleanObject(localInclude_Organizations));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The store happens after the entry trace and before the exit trace. If the exit trace
            // throws, the new value has already been kept even though the caller gets an
            // exception.
            this.localInclude_Organizations = localInclude_Organizations;
            // Setters return nothing, so the exit trace always gets null as its result.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            // The same Throwable is passed on after tracing, so a failed set looks the same to
            // callers as it would without tracing.
            throw th;
        }
    }

    /**
     * @return the localExclude_Organization_Support_Role_Data
     */
    public boolean getExclude_Organization_Support_Role_Data() {
        // Uses static part 13, the odd one of the pair with its setter's 14.
        JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Organization_Support_Role_Data;
            // Single read, so the traced value and the returned value match.
            boolean localExclude_Organization_Support_Role_Data2 = localExclude_Organization_Support_Role_Data = this.localExclude_Organization_Support_Role_Data;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Organization_Support_Role_Data2));
            return localExclude_Organization_Support_Role_Data;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Organization_Support_Role_Data the localExclude_Organization_Support_Role_Data to set
     */
    public void setExclude_Organization_Support_Role_Data(boolean localExclude_Organization_Support_Role_Data) {
        // Static part 14 pairs with the getter's 13. The new value is boxed into the join point so
        // the entry trace shows it.
        JoinPoint point = Factory.makeJP(ajc$tjp_14, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Organization_Support_Role_Data));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Stored between entry and exit tracing. A throw from the exit trace leaves this value
            // in place.
            this.localExclude_Organization_Support_Role_Data = localExclude_Organization_Support_Role_Data;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Location_Hierarchies
     */
    public boolean getExclude_Location_Hierarchies() {
        // Static part 15, paired with the setter's 16.
        JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Location_Hierarchies;
            boolean localExclude_Location_Hierarchies2 = localExclude_Location_Hierarchies = this.localExclude_Location_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Location_Hierarchies2));
            return localExclude_Location_Hierarchies;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Location_Hierarchies the localExclude_Location_Hierarchies to set
     */
    public void setExclude_Location_Hierarchies(boolean localExclude_Location_Hierarchies) {
        // Static part 16. The stored value travels boxed as the join point argument.
        JoinPoint point = Factory.makeJP(ajc$tjp_16, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Location_Hierarchies));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Location_Hierarchies = localExclude_Location_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Cost_Centers
     */
    public boolean getExclude_Cost_Centers() {
        // Static part 17, paired with the setter's 18.
        JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Cost_Centers;
            boolean localExclude_Cost_Centers2 = localExclude_Cost_Centers = this.localExclude_Cost_Centers;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Cost_Centers2));
            return localExclude_Cost_Centers;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Cost_Centers the localExclude_Cost_Centers to set
     */
    public void setExclude_Cost_Centers(boolean localExclude_Cost_Centers) {
        // Static part 18. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_18, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Cost_Centers));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Cost_Centers = localExclude_Cost_Centers;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Cost_Center_Hierarchies
     */
    public boolean getExclude_Cost_Center_Hierarchies() {
        // Static part 19, paired with the setter's 20.
        JoinPoint point = Factory.makeJP(ajc$tjp_19, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Cost_Center_Hierarchies;
            boolean localExclude_Cost_Center_Hierarchies2 = localExclude_Cost_Center_Hierarchies = this.localExclude_Cost_Center_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Cost_Center_Hierarchies2));
            return localExclude_Cost_Center_Hierarchies;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Cost_Center_Hierarchies the localExclude_Cost_Center_Hierarchies to set
     */
    public void setExclude_Cost_Center_Hierarchies(boolean localExclude_Cost_Center_Hierarchies) {
        // Static part 20. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_20, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Cost_Center_Hierarchies));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Cost_Center_Hierarchies = localExclude_Cost_Center_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Companies
     */
    public boolean getExclude_Companies() {
        // Static part 21, paired with the setter's 22.
        JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Companies;
            boolean localExclude_Companies2 = localExclude_Companies = this.localExclude_Companies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Companies2));
            return localExclude_Companies;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Companies the localExclude_Companies to set
     */
    public void setExclude_Companies(boolean localExclude_Companies) {
        // Static part 22. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_22, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Companies));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Companies = localExclude_Companies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Company_Hierarchies
     */
    public boolean getExclude_Company_Hierarchies() {
        // Static part 23, paired with the setter's 24.
        JoinPoint point = Factory.makeJP(ajc$tjp_23, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Company_Hierarchies;
            boolean localExclude_Company_Hierarchies2 = localExclude_Company_Hierarchies = this.localExclude_Company_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Company_Hierarchies2));
            return localExclude_Company_Hierarchies;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Company_Hierarchies the localExclude_Company_Hierarchies to set
     */
    public void setExclude_Company_Hierarchies(boolean localExclude_Company_Hierarchies) {
        // Static part 24. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_24, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Company_Hierarchies));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Company_Hierarchies = localExclude_Company_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Matrix_Organizations
     */
    public boolean getExclude_Matrix_Organizations() {
        // Static part 25, paired with the setter's 26.
        JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Matrix_Organizations;
            boolean localExclude_Matrix_Organizations2 = localExclude_Matrix_Organizations = this.localExclude_Matrix_Organizations;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Matrix_Organizations2));
            return localExclude_Matrix_Organizations;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Matrix_Organizations the localExclude_Matrix_Organizations to set
     */
    public void setExclude_Matrix_Organizations(boolean localExclude_Matrix_Organizations) {
        // Static part 26. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_26, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Matrix_Organizations));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Matrix_Organizations = localExclude_Matrix_Organizations;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Pay_Groups
     */
    public boolean getExclude_Pay_Groups() {
        // Static part 27, paired with the setter's 28.
        JoinPoint point = Factory.makeJP(ajc$tjp_27, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Pay_Groups;
            boolean localExclude_Pay_Groups2 = localExclude_Pay_Groups = this.localExclude_Pay_Groups;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Pay_Groups2));
            return localExclude_Pay_Groups;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Pay_Groups the localExclude_Pay_Groups to set
     */
    public void setExclude_Pay_Groups(boolean localExclude_Pay_Groups) {
        // Static part 28. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_28, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Pay_Groups));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Pay_Groups = localExclude_Pay_Groups;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Regions
     */
    public boolean getExclude_Regions() {
        // Static part 29, paired with the setter's 30.
        JoinPoint point = Factory.makeJP(ajc$tjp_29, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Regions;
            boolean localExclude_Regions2 = localExclude_Regions = this.localExclude_Regions;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Regions2));
            return localExclude_Regions;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Regions the localExclude_Regions to set
     */
    public void setExclude_Regions(boolean localExclude_Regions) {
        // Static part 30. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_30, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Regions));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Regions = localExclude_Regions;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Region_Hierarchies
     */
    public boolean getExclude_Region_Hierarchies() {
        // Static part 31, paired with the setter's 32.
        JoinPoint point = Factory.makeJP(ajc$tjp_31, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Region_Hierarchies;
            boolean localExclude_Region_Hierarchies2 = localExclude_Region_Hierarchies = this.localExclude_Region_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Region_Hierarchies2));
            return localExclude_Region_Hierarchies;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Region_Hierarchies the localExclude_Region_Hierarchies to set
     */
    public void setExclude_Region_Hierarchies(boolean localExclude_Region_Hierarchies) {
        // Static part 32. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_32, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Region_Hierarchies));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Region_Hierarchies = localExclude_Region_Hierarchies;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Supervisory_Organizations
     */
    public boolean getExclude_Supervisory_Organizations() {
        // Static part 33, paired with the setter's 34.
        JoinPoint point = Factory.makeJP(ajc$tjp_33, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Supervisory_Organizations;
            boolean localExclude_Supervisory_Organizations2 = localExclude_Supervisory_Organizations = this.localExclude_Supervisory_Organizations;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Supervisory_Organizations2));
            return localExclude_Supervisory_Organizations;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Supervisory_Organizations the localExclude_Supervisory_Organizations to set
     */
    public void setExclude_Supervisory_Organizations(boolean localExclude_Supervisory_Organizations) {
        // Static part 34. The entry trace receives the boxed new value.
        JoinPoint point = Factory.makeJP(ajc$tjp_34, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Supervisory_Organizations));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Supervisory_Organizations = localExclude_Supervisory_Organizations;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Teams
     */
    public boolean getExclude_Teams() {
        // Static part 35, the last getter. It pairs with the setter's 36, which closes the
        // numbered range.
        JoinPoint point = Factory.makeJP(ajc$tjp_35, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Teams;
            // Single read, so the exit trace and the returned value cannot disagree.
            boolean localExclude_Teams2 = localExclude_Teams = this.localExclude_Teams;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localExclude_Teams2));
            return localExclude_Teams;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @param localExclude_Teams the localExclude_Teams to set
     */
    public void setExclude_Teams(boolean localExclude_Teams) {
        // Static part 36, the highest in use. A new accessor would need a part that no other
        // method already uses.
        JoinPoint point = Factory.makeJP(ajc$tjp_36, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Teams));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Stored before the exit trace, so a failing exit trace still leaves the flag updated.
            this.localExclude_Teams = localExclude_Teams;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }
}
