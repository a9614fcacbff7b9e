/*
 * Keeps one boolean switch for each element of a worker response group and turns them into a
 * bsvc:Response_Group XML fragment in toXML. A caller builds it with a version string, sets the
 * switches it needs, then calls toXML. Every switch starts false, so any switch the caller leaves
 * alone is written as false. The version adds extra elements: three only for "30.1" and one only
 * for "32.1". Accessors for the 26 switches from Include_Organizations through Include_Photo
 * report entry, exit value and any throwable to one static tracing aspect. The other accessors,
 * and toXML itself, read and write the fields directly.
 */
package eldevan.connector.workday.xml.humanResource;
import eldevan.connector.workday.xml.WorkdayXMLRequest;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import java.text.MessageFormat;


// This class implements ALL of the possible Worker data groupings that can be requested for a given worker.
public class Worker_Response_GroupType implements WorkdayXMLRequest {
	/**
	 * Set once by the constructor, with no setter. toXML calls equalsIgnoreCase on it against
	 * "30.1" and "32.1" as whole strings, so a value such as "30.10" or " 30.1" matches neither
	 * and gets only the 54 unconditional elements. A null version makes that call throw
	 * NullPointerException inside toXML.
	 */
	private String _version;

	/**
	 * Each flag below maps to the bsvc element whose name is the field name without the local
	 * prefix. toXML writes the flag's value there as the literal text true or false. The Include
	 * or Exclude prefix is part of the element name and is copied as it stands.
	 */
	private boolean	localInclude_Reference;
	private boolean	localInclude_Personal_Information;
	private boolean	localInclude_Additional_Jobs;
	private boolean	localInclude_Employment_Information;
	private boolean	localInclude_Compensation;
	/**
	 * This flag and each one declared after it, up to and including localInclude_Photo, have
	 * accessors that report to the tracing aspect. That is 26 flags in all. The five flags above
	 * this one have plain getters and setters.
	 */
	private boolean	localInclude_Organizations;
	/**
	 * toXML writes the Exclude flags from here to localExclude_Custom_Organizations in declaration
	 * order, directly after Include_Organizations.
	 */
	private boolean	localExclude_Organization_Support_Role_Data;
	private boolean	localExclude_Location_Hierarchies;
	private boolean	localExclude_Cost_Centers;
	private boolean	localExclude_Cost_Center_Hierarchies;
	private boolean	localExclude_Companies;
	private boolean	localExclude_Company_Hierarchies;
	private boolean	localExclude_Matrix_Organizations;
	private boolean	localExclude_Pay_Groups;
	private boolean	localExclude_Regions;
	private boolean	localExclude_Region_Hierarchies;
	private boolean	localExclude_Supervisory_Organizations;
	private boolean	localExclude_Teams;
	/**
	 * This is the last flag of the first traced run; its descriptors are ajc$tjp_37 and
	 * ajc$tjp_38. The block of fields after it continues the traced run without a gap.
	 */
	private boolean	localExclude_Custom_Organizations;

	/**
	 * Each flag here, through localInclude_Photo, is written in declaration order straight after
	 * Exclude_Custom_Organizations.
	 */
	private boolean	localInclude_Roles;
	private boolean	localInclude_Management_Chain_Data;
	private boolean	localInclude_Multiple_Managers_in_Management_Chain_Data;
	private boolean	localInclude_Benefit_Enrollments;
	private boolean	localInclude_Benefit_Eligibility;
	private boolean	localInclude_Related_Persons;
	private boolean	localInclude_Qualifications;
	private boolean	localInclude_Employee_Review;
	private boolean	localInclude_Goals;
	private boolean	localInclude_Development_Items;
	private boolean	localInclude_Skills;
	private boolean	localInclude_Photo;
	/**
	 * This is the first flag after the traced run. It has a plain setter and no getter in this
	 * class, so toXML is the only place in the class that reads it.
	 */
	private boolean	localInclude_Worker_Documents;

	/**
	 * From here on, each flag except the two Gift exclusions has only a plain setter. The value of
	 * such a flag can be observed only in the XML that toXML produces.
	 */
	private boolean	localInclude_Transaction_Log_Data;
	/**
	 * Written only when the version is "30.1". In that case toXML places it right after
	 * Include_Additional_Jobs, not next to the other transaction flags.
	 */
	private boolean localInclude_Subevents_for_Corrected_Transaction;
	/**
	 * Shares the "30.1" condition and position with the corrected-transaction flag above, and is
	 * written immediately after it.
	 */
	private boolean localInclude_Subevents_for_Rescinded_Transaction;
	private boolean	localInclude_Succession_Profile;
	private boolean	localInclude_Talent_Assessment;
	private boolean localInclude_Employee_Contract_Data;
	/**
	 * Written only when the version is "32.1". It appears between Include_Employee_Contract_Data
	 * and Include_Collective_Agreement_Data.
	 */
	private boolean localInclude_Contracts_for_Terminated_Workers;
	private boolean localInclude_Collective_Agreement_Data;
	private boolean localInclude_Probation_Period_Data;
	/**
	 * Written only for "30.1", as the third element of that version block, before
	 * Include_Employment_Information. This places it far from the contract flags it is declared
	 * with.
	 */
	private boolean localInclude_Extended_Employee_Contract_Details;
	/**
	 * toXML writes this flag and the four Include flags after it in declaration order, right after
	 * Include_Probation_Period_Data. Include_Contingent_Worker_Tax_Authority_Form_Information is
	 * written last among them.
	 */
	private boolean	localInclude_Feedback_Received;
	private boolean	localInclude_User_Account;
	private boolean	localInclude_Career;
	private boolean localInclude_Account_Provisioning;
	private boolean localInclude_Background_Check_Data;
	private boolean localInclude_Contingent_Worker_Tax_Authority_Form_Information;
	/**
	 * The ten Exclude flags from here to the end of the list are the last elements toXML writes,
	 * in declaration order. localExclude_Gift_Hierarchies therefore always closes the fragment.
	 */
	private boolean	localExclude_Funds;
	private boolean	localExclude_Fund_Hierarchies;
	private boolean	localExclude_Grants;
	private boolean	localExclude_Grant_Hierarchies;
	private boolean	localExclude_Business_Units;
	private boolean	localExclude_Business_Unit_Hierarchies;
	private boolean	localExclude_Programs;
	private boolean	localExclude_Program_Hierarchies;
	private boolean	localExclude_Gifts;
	private boolean	localExclude_Gift_Hierarchies;

	/**
	 * The version argument is stored unchanged and is not validated. Every flag is left false. For
	 * example, new Worker_Response_GroupType("31.0").toXML() yields the opening tag, then 54
	 * elements that each hold false, then the closing tag.
	 */
	public Worker_Response_GroupType(String version) {
		// The version field is cleared first and assigned only at the end, after the flags.
		// Nothing in between reads it, so the order has no visible effect.
		this._version = null;

		// Java already gives boolean fields the value false. These assignments state the starting
		// value of each flag explicitly, and toXML relies on it: any flag the caller never sets is
		// written as false.
		this.localInclude_Reference = false;
		this.localInclude_Personal_Information = false;
		this.localInclude_Additional_Jobs = false;
		this.localInclude_Employment_Information = false;
		this.localInclude_Compensation = false;
		this.localInclude_Organizations = false;
		this.localExclude_Organization_Support_Role_Data = false;
		this.localExclude_Location_Hierarchies = false;
		this.localExclude_Cost_Centers = false;
		this.localExclude_Cost_Center_Hierarchies = false;
		this.localExclude_Companies = false;
		this.localExclude_Company_Hierarchies = false;
		this.localExclude_Matrix_Organizations = false;
		this.localExclude_Pay_Groups = false;
		this.localExclude_Regions = false;
		this.localExclude_Region_Hierarchies = false;
		this.localExclude_Supervisory_Organizations = false;
		this.localExclude_Teams = false;
		this.localExclude_Custom_Organizations = false;

		this.localInclude_Roles = false;
		this.localInclude_Management_Chain_Data = false;
		this.localInclude_Multiple_Managers_in_Management_Chain_Data = false;
		this.localInclude_Benefit_Enrollments = false;
		this.localInclude_Benefit_Eligibility = false;
		this.localInclude_Related_Persons = false;
		this.localInclude_Qualifications = false;

		this.localInclude_Employee_Review = false;
		this.localInclude_Goals = false;
		this.localInclude_Development_Items = false;
		this.localInclude_Skills = false;
		this.localInclude_Photo = false;
		this.localInclude_Worker_Documents = false;

		this.localInclude_Transaction_Log_Data = false;
		this.localInclude_Subevents_for_Corrected_Transaction = false;
		this.localInclude_Subevents_for_Rescinded_Transaction = false;
		this.localInclude_Succession_Profile = false;
		this.localInclude_Talent_Assessment = false;
		this.localInclude_Employee_Contract_Data = false;
		this.localInclude_Contracts_for_Terminated_Workers = false;
		this.localInclude_Collective_Agreement_Data = false;
		this.localInclude_Probation_Period_Data = false;
		this.localInclude_Extended_Employee_Contract_Details = false;

		this.localInclude_Feedback_Received = false;

		this.localInclude_User_Account = false;
		this.localInclude_Career = false;
		this.localInclude_Account_Provisioning = false;
		this.localInclude_Background_Check_Data = false;
		this.localInclude_Contingent_Worker_Tax_Authority_Form_Information = false;

		this.localExclude_Funds = false;
		this.localExclude_Fund_Hierarchies = false;
		this.localExclude_Grants = false;
		this.localExclude_Grant_Hierarchies = false;
		this.localExclude_Business_Units = false;
		this.localExclude_Business_Unit_Hierarchies = false;
		this.localExclude_Programs = false;
		this.localExclude_Program_Hierarchies = false;
		this.localExclude_Gifts = false;
		this.localExclude_Gift_Hierarchies = false;

		// The version is stored exactly as passed, with no trimming and no case change.
		// Surrounding whitespace therefore makes both version checks in toXML fail.
		this._version = version;
	}

	/**
	 * Plain read with no trace event, unlike the accessors from getInclude_Organizations onward.
	 */
	public boolean getInclude_Reference() {
        
        return this.localInclude_Reference;
    }

    /**
     * Plain write. Calling it again overwrites the earlier value. toXML builds its output fresh on
     * each call, so the latest value is what the next call writes.
     */
    public void setInclude_Reference(boolean param) { 
        this.localInclude_Reference = param;
    }

	/**
	 * Untraced getter. Its value appears second in the XML, after Include_Reference.
	 */
	public boolean getInclude_Personal_Information() {
        
        return this.localInclude_Personal_Information;
    }

    public void setInclude_Personal_Information(boolean param) { 
        this.localInclude_Personal_Information = param;
    }

	/**
	 * Untraced getter. Its element is the last one written before the "30.1" block in toXML.
	 */
	public boolean getInclude_Additional_Jobs() {
        
        return this.localInclude_Additional_Jobs;
    }

    public void setInclude_Additional_Jobs(boolean param) { 
        this.localInclude_Additional_Jobs = param;
    }

	/**
	 * Untraced getter. Its element opens the unconditional run that follows the "30.1" block.
	 */
	public boolean getInclude_Employment_Information() {
        
        return this.localInclude_Employment_Information;
    }

    public void setInclude_Employment_Information(boolean param) { 
        this.localInclude_Employment_Information = param;
    }

	/**
	 * Untraced getter for the last of the five plain-access flags. Its element comes just before
	 * Include_Organizations.
	 */
	public boolean getInclude_Compensation() {
        
        return this.localInclude_Compensation;
    }

    public void setInclude_Compensation(boolean param) { 
        this.localInclude_Compensation = param;
    }

    /**
     * These static join-point descriptors hold one entry per traced accessor. ajc$preClinit fills
     * them while the class initialises, before any instance can exist. Each traced call hands its
     * descriptor to Factory.makeJP, and all instances share them.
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
        // A new join point is built on each call from the static descriptor, with this passed as
        // both the executing object and the target. No argument is passed because a getter takes
        // none.
        JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
        try {
            // The entry event is reported before the field is read, so a trace shows the call even
            // if a later step fails.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localInclude_Organizations;
            // Both locals receive the same field value. One is boxed for the exit trace and the
            // other is returned, so the traced value and the returned value are always identical.
            boolean localInclude_Organizations2 = localInclude_Organizations = this.localInclude_Organizations;
            // Conversions.booleanObject boxes the primitive into a Boolean because traceMethodExit
            // takes an Object. The trace therefore records true or false as a Boolean.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(localInclude_Organizations2));
            return localInclude_Organizations;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            // Rethrowing a Throwable compiles without a throws clause because the try body can
            // only throw unchecked exceptions, which the language's precise rethrow rule allows.
            throw th;
        }
    }

    /**
     * @param localInclude_Organizations the localInclude_Organizations to set
     */
    public void setInclude_Organizations(boolean localInclude_Organizations) {
        // The setter's join point carries the new value, boxed, as its single argument. The entry
        // trace can therefore show the requested value before the field changes.
        JoinPoint point = Factory.makeJP(ajc$tjp_12, (Object) this, (Object) this, (Object) Conversions.booleanObject(localInclude_Organizations));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localInclude_Organizations = localInclude_Organizations;
            // The exit is reported with a null result because the method returns void. The trace
            // distinguishes a setter exit from a getter exit only through the descriptor.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            // If traceMethodThrow itself throws, that exception propagates and the original th is
            // not rethrown.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * @return the localExclude_Organization_Support_Role_Data
     */
    public boolean getExclude_Organization_Support_Role_Data() {
        // The descriptor used here is ajc$tjp_13. toXML writes this flag directly after
        // Include_Organizations, and toXML reads the field directly, so serialising emits no trace
        // event for it.
        JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Organization_Support_Role_Data;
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
        // For example, setExclude_Organization_Support_Role_Data(true) reports entry with argument
        // true, stores the value, and reports exit with null. After that, toXML writes
        // <bsvc:Exclude_Organization_Support_Role_Data>true</bsvc:Exclude_Organization_Support_Role_Data>.
        JoinPoint point = Factory.makeJP(ajc$tjp_14, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Organization_Support_Role_Data));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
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
        // The traced read uses ajc$tjp_15. The value returned here is the same value that toXML
        // writes as Exclude_Location_Hierarchies.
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
        // The assignment happens between the entry and exit events. If traceMethodEntry throws,
        // the field keeps its old value.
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
        // Uses descriptor ajc$tjp_17. The flag is written third among the organization exclusions,
        // after Exclude_Location_Hierarchies.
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
        // The boxed argument in the join point is the exact value stored, so a trace of
        // setExclude_Cost_Centers(false) shows false both as the argument and in later reads.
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
        // Uses descriptor ajc$tjp_19. Its element follows Exclude_Cost_Centers in the XML.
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
        // Each call builds its own join point object. Repeated calls do not share per-call trace
        // state, only the static descriptor ajc$tjp_20.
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
        // Uses descriptor ajc$tjp_21. The flag is read from the field, so a value set through the
        // setter below is seen here at once.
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
        // Setting the same value twice produces two full entry and exit trace pairs. The field is
        // rewritten each time with no change check.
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
        // Uses descriptor ajc$tjp_23. Its element follows Exclude_Companies and precedes
        // Exclude_Matrix_Organizations.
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
        // Follows the same entry, assign, exit order as the other traced setters, with descriptor
        // ajc$tjp_24.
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
        // Uses descriptor ajc$tjp_25. The boxed value passed to traceMethodExit is the one
        // returned.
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
        // Descriptor ajc$tjp_26 names this setter with its boolean parameter, so the trace can
        // label the boxed argument.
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
        // Uses descriptor ajc$tjp_27. Its element sits between Exclude_Matrix_Organizations and
        // Exclude_Regions.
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
        // With true, toXML later writes <bsvc:Exclude_Pay_Groups>true</bsvc:Exclude_Pay_Groups>.
        // With false, which is also the default, the element still appears and holds false.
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
        // Uses descriptor ajc$tjp_29. The trace reports the field's current value, including the
        // constructor's false if the flag was never set.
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
        // Traced setter with descriptor ajc$tjp_30. No other flag changes when this one changes;
        // the region and region-hierarchy flags are independent.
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
        // Uses descriptor ajc$tjp_31. Its element directly follows Exclude_Regions.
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
        // Traced setter with descriptor ajc$tjp_32. A throwable raised during tracing is reported
        // and rethrown, not swallowed.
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
        // Uses descriptor ajc$tjp_33. Its element precedes Exclude_Teams in the XML.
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
        // Traced setter with descriptor ajc$tjp_34. The value takes effect only in the next toXML
        // call, which reads the field directly.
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
        // Uses descriptor ajc$tjp_35, the last getter of the first traced run.
        JoinPoint point = Factory.makeJP(ajc$tjp_35, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean localExclude_Teams;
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
        // Uses descriptor ajc$tjp_36, the last descriptor of the first traced run. Its element is
        // written just before Exclude_Custom_Organizations.
        JoinPoint point = Factory.makeJP(ajc$tjp_36, (Object) this, (Object) this, (Object) Conversions.booleanObject(localExclude_Teams));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            this.localExclude_Teams = localExclude_Teams;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    // Tracing join points of the accessors below, in declaration order.
    private static JoinPoint.StaticPart ajc$tjp_37;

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

    /**
     * This is the highest descriptor index in the class. Together with ajc$tjp_11 to ajc$tjp_36,
     * these fields give 52 descriptors, all assigned in ajc$preClinit.
     */
    private static JoinPoint.StaticPart ajc$tjp_62;

    /** The tracing aspect shared by all instances, created in the static initializer. */
    private static transient connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    static {
        // The descriptors are built before the aspect instance is created. Both steps finish
        // during class initialisation, so no traced accessor can run with a null descriptor or a
        // null aspect.
        ajc$preClinit();
        // One aspect instance is created per class, keyed by this class's fully qualified name,
        // and shared by all objects. If creation throws, class initialisation fails and the class
        // cannot be used.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = connector.common.logging.ConnectorTracingAspect
                .ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType");
    }

    /**
     * Returns the single shared aspect. Traced accessors call it up to three times per invocation,
     * and each call yields the same object.
     */
    public static connector.common.logging.ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors of the traced accessors.
    private static void ajc$preClinit() {
        // The factory records the source file name and the class. These become the source location
        // attached to each descriptor built below.
        Factory factory = new Factory("Worker_Response_GroupType.java", Worker_Response_GroupType.class);
        // Each descriptor has kind "method-execution". The makeMethodSig arguments are, in order:
        // modifiers ("1", the value of Modifier.PUBLIC), method name, declaring type, parameter
        // types, parameter names, exception types, and return type. Getters list no parameters.
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        // Setter signatures list one boolean parameter together with its source name, so traces
        // can pair the name with the boxed argument.
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setInclude_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localInclude_Organizations", "", "void"), 0);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Organization_Support_Role_Data", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Organization_Support_Role_Data", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Organization_Support_Role_Data", "", "void"), 0);
        ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Location_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Location_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Location_Hierarchies", "", "void"), 0);
        ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Cost_Centers", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Cost_Centers", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Cost_Centers", "", "void"), 0);
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Cost_Center_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Cost_Center_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Cost_Center_Hierarchies", "", "void"), 0);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Companies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Companies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Companies", "", "void"), 0);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Company_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Company_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Company_Hierarchies", "", "void"), 0);
        ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Matrix_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Matrix_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Matrix_Organizations", "", "void"), 0);
        ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Pay_Groups", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Pay_Groups", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Pay_Groups", "", "void"), 0);
        ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Regions", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Regions", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Regions", "", "void"), 0);
        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Region_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Region_Hierarchies", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Region_Hierarchies", "", "void"), 0);
        ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Supervisory_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Supervisory_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Supervisory_Organizations", "", "void"), 0);
        ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Teams", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Teams", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "localExclude_Teams", "", "void"), 0);
        // The second traced run starts here. Descriptor indices continue from 37 in the same order
        // as the accessor methods declared after this method.
        ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExclude_Custom_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        // The parameter name "value" matches the parameter name used by
        // setExclude_Custom_Organizations.
        ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setExclude_Custom_Organizations", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "value", "", "void"), 0);
        ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Roles", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Roles", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Management_Chain_Data", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Management_Chain_Data", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Multiple_Managers_in_Management_Chain_Data", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setInclude_Multiple_Managers_in_Management_Chain_Data", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "boolean", "value", "", "void"), 0);
        ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Benefit_Enrollments", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Benefit_Enrollments", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Benefit_Eligibility", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Benefit_Eligibility", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Related_Persons", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Related_Persons", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Qualifications", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Qualifications", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Employee_Review", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Employee_Review", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Goals", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Goals", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Development_Items", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Development_Items", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_59 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Skills", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_60 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Skills", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Photo", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
        ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getInclude_Photo", "eldevan.connector.workday.xml.humanResource.Worker_Response_GroupType", "", "", "", "boolean"), 0);
    }

    /**
     * If true, excludes Organizations of the subtype Custom Organization.
     */
    public boolean getExclude_Custom_Organizations() {
        // Uses descriptor ajc$tjp_37. A single local holds the field value for both the exit trace
        // and the return.
        JoinPoint point = Factory.makeJP(ajc$tjp_37, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            // One local feeds both the trace and the return, so the reported value always equals
            // the returned value.
            boolean result = this.localExclude_Custom_Organizations;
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
     * Traced setter built from ajc$tjp_38. Its element is written after Exclude_Teams and before
     * Include_Roles.
     */
    public void setExclude_Custom_Organizations(boolean value) {
        JoinPoint point = Factory.makeJP(ajc$tjp_38, (Object) this,
                (Object) this, (Object) Conversions.booleanObject(value));
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                    .traceMethodEntry(point);
            this.localExclude_Custom_Organizations = value;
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
        // Uses descriptor ajc$tjp_39. Include_Roles is the first Include element written after the
        // organization exclusions.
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
     * Builds its join point from ajc$tjp_40 with the boxed new value as the only argument, then
     * stores that value between the entry and exit events.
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
        // Uses descriptor ajc$tjp_41. This flag and the multiple-managers flag below are
        // independent, and toXML writes both whatever their values.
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
     * Traced setter with ajc$tjp_42. Setting it true does not set the multiple-managers flag.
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
        // Uses descriptor ajc$tjp_43. Its element directly follows Include_Management_Chain_Data.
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
     * Traced setter with ajc$tjp_44. Its descriptor names the parameter "value", matching this
     * method.
     */
    public void setInclude_Multiple_Managers_in_Management_Chain_Data(boolean value) {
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
        // Uses descriptor ajc$tjp_45. Its element precedes Include_Benefit_Eligibility.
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
     * Traced setter built from ajc$tjp_46. It uses the same entry, assign, exit and rethrow
     * sequence as the others.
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
        // Uses descriptor ajc$tjp_47. It returns the constructor's false until the setter below is
        // called.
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
     * Traced setter built from ajc$tjp_48. Its element follows Include_Benefit_Enrollments.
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
        // Uses descriptor ajc$tjp_49. Its element sits between Include_Benefit_Eligibility and
        // Include_Qualifications.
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
     * Traced setter built from ajc$tjp_50. The boxed argument is built before tracing starts, so
     * the entry event already carries it.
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
        // Uses descriptor ajc$tjp_51. Its element precedes Include_Employee_Review.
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
     * Traced setter built from ajc$tjp_52.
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
        // Uses descriptor ajc$tjp_53. Its element precedes Include_Goals.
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
     * Traced setter built from ajc$tjp_54. A throwable from the aspect is reported and then
     * rethrown unchanged.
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
        // Uses descriptor ajc$tjp_55. Its element sits between Include_Employee_Review and
        // Include_Development_Items.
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
     * Traced setter built from ajc$tjp_56.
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
        // Uses descriptor ajc$tjp_57. Its element precedes Include_Skills.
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
     * Traced setter built from ajc$tjp_58.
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
        // Uses descriptor ajc$tjp_59. Its element precedes Include_Photo.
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
     * Traced setter built from ajc$tjp_60.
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
        // Uses descriptor ajc$tjp_61, the last traced getter. Its element is followed by
        // Include_Worker_Documents.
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
     * Traced setter built from ajc$tjp_62, the last descriptor. Setters after this method produce
     * no trace events.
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

	/**
	 * Methode pour affecter une valeur de "_setExclude_Program_Hierarchies".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public void setExclude_Program_Hierarchies(boolean param) {
		// Plain write with no trace. This flag is the second-to-last Exclude flag before the Gift
		// pair in the XML.
		this.localExclude_Program_Hierarchies = param;
	}

	/**
	 * Methode pour recuperer une valeur de "_getExclude_Gifts".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public boolean getExclude_Gifts() {
		// Plain read. Unlike the traced getters, it reports nothing to the aspect.
		return localExclude_Gifts;
	}

	/**
	 * Methode pour affecter une valeur de "_setExclude_Gifts".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public void setExclude_Gifts(boolean param) {
		this.localExclude_Gifts = param;
	}

	/**
	 * Methode pour recuperer une valeur de "_getExclude_Gift_Hierarchies".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public boolean getExclude_Gift_Hierarchies() {
		// Plain read of the flag that toXML writes as the final element of the fragment.
		return localExclude_Gift_Hierarchies;
	}

	/**
	 * Methode pour affecter une valeur de "_setExclude_Gift_Hierarchies".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public void setExclude_Gift_Hierarchies(boolean param) {
		this.localExclude_Gift_Hierarchies = param;
	}

	/**
	 * From here to the end of the setters, each method is a plain untraced write of one flag.
	 * These flags have no getter, and toXML reads the fields directly.
	 */
	public void setExclude_Business_Unit_Hierarchies(boolean param) {
		this.localExclude_Business_Unit_Hierarchies = param;
	}

	public void setExclude_Business_Units(boolean param) {
		this.localExclude_Business_Units = param;
	}

	public void setExclude_Fund_Hierarchies(boolean param) {
		this.localExclude_Fund_Hierarchies = param;
	}

	public void setExclude_Funds(boolean param) {
		this.localExclude_Funds = param;
	}

	public void setExclude_Grant_Hierarchies(boolean param) {
		this.localExclude_Grant_Hierarchies = param;
	}

	public void setExclude_Grants(boolean param) {
		this.localExclude_Grants = param;
	}

	public void setExclude_Programs(boolean param) {
		this.localExclude_Programs = param;
	}

	public void setInclude_Account_Provisioning(boolean param) {
		this.localInclude_Account_Provisioning = param;
	}

	public void setInclude_Background_Check_Data(boolean param) {
		this.localInclude_Background_Check_Data = param;
	}

	public void setInclude_Career(boolean param) {
		this.localInclude_Career = param;
	}

	public void setInclude_Collective_Agreement_Data(boolean param) {
		this.localInclude_Collective_Agreement_Data = param;
	}

	/**
	 * Its element is the last Include element written before the ten trailing Exclude elements.
	 */
	public void setInclude_Contingent_Worker_Tax_Authority_Form_Information(boolean param) {
		this.localInclude_Contingent_Worker_Tax_Authority_Form_Information = param;
	}

	/**
	 * The stored value appears in the XML only when the version is "32.1"; otherwise the flag is
	 * kept but not written.
	 */
	public void setInclude_Contracts_for_Terminated_Workers(boolean param) {
		this.localInclude_Contracts_for_Terminated_Workers = param;
	}

	public void setInclude_Employee_Contract_Data(boolean param) {
		this.localInclude_Employee_Contract_Data = param;
	}

	/**
	 * The stored value is written only for version "30.1".
	 */
	public void setInclude_Extended_Employee_Contract_Details(boolean param) {
		this.localInclude_Extended_Employee_Contract_Details = param;
	}

	public void setInclude_Feedback_Received(boolean param) {
		this.localInclude_Feedback_Received = param;
	}

	public void setInclude_Probation_Period_Data(boolean param) {
		this.localInclude_Probation_Period_Data = param;
	}

	/**
	 * The stored value is written only for version "30.1".
	 */
	public void setInclude_Subevents_for_Corrected_Transaction(boolean param) {
		this.localInclude_Subevents_for_Corrected_Transaction = param;
	}

	/**
	 * The stored value is written only for version "30.1".
	 */
	public void setInclude_Subevents_for_Rescinded_Transaction(boolean param) {
		this.localInclude_Subevents_for_Rescinded_Transaction = param;
	}

	public void setInclude_Succession_Profile(boolean param) {
		this.localInclude_Succession_Profile = param;
	}

	public void setInclude_Talent_Assessment(boolean param) {
		this.localInclude_Talent_Assessment = param;
	}

	public void setInclude_Transaction_Log_Data(boolean param) {
		this.localInclude_Transaction_Log_Data = param;
	}

	public void setInclude_User_Account(boolean param) {
		this.localInclude_User_Account = param;
	}

	public void setInclude_Worker_Documents(boolean param) {
		this.localInclude_Worker_Documents = param;
	}

	/**
	 * Methode qui creer le flux XML pour l'objet 'Worker_Response_GroupType'.
	 * 
	 * @return: une String.
	 */
	@Override
	public String toXML() {

		// Builds the fragment in one builder and reads every field directly, never through the
		// accessors. Serialising therefore sends no events to the tracing aspect, and it leaves
		// this object unchanged.
		StringBuilder xml = new StringBuilder();
		// The opening tag is followed by CRLF, but the elements after it are appended with no
		// separators. All inner elements therefore sit on one line between the opening and closing
		// tag lines.
		xml.append("<bsvc:Response_Group>\r\n");

		// MessageFormat formats a Boolean argument with its toString, so {0} becomes true or
		// false. The templates contain no quotes or other braces, so the rest of the text is
		// copied literally. With the flag set, this yields
		// <bsvc:Include_Reference>true</bsvc:Include_Reference>.
		xml.append(MessageFormat
				.format("<bsvc:Include_Reference>{0}</bsvc:Include_Reference>",
						localInclude_Reference));
		// Same pattern as the element above; this element always comes second.
		xml.append(MessageFormat
				.format("<bsvc:Include_Personal_Information>{0}</bsvc:Include_Personal_Information>",
						localInclude_Personal_Information));
		// Always the third element. The "30.1" block is inserted right after it.
		xml.append(MessageFormat
				.format("<bsvc:Include_Additional_Jobs>{0}</bsvc:Include_Additional_Jobs>",
						localInclude_Additional_Jobs));

		// Version = 30.1
		if (_version.equalsIgnoreCase("30.1")) {
			// This block runs only when the version equals "30.1", ignoring case. It adds three
			// elements, giving 57 in total, which is the largest count; "30.1" and "32.1" cannot
			// both match one string.
			xml.append(MessageFormat
					.format("<bsvc:Include_Subevents_for_Corrected_Transaction>{0}</bsvc:Include_Subevents_for_Corrected_Transaction>",
							localInclude_Subevents_for_Corrected_Transaction));
			xml.append(MessageFormat
					.format("<bsvc:Include_Subevents_for_Rescinded_Transaction>{0}</bsvc:Include_Subevents_for_Rescinded_Transaction>",
							localInclude_Subevents_for_Rescinded_Transaction));
			// Although declared among the contract flags, this flag is written here, inside the
			// "30.1" block.
			xml.append(MessageFormat
					.format("<bsvc:Include_Extended_Employee_Contract_Details>{0}</bsvc:Include_Extended_Employee_Contract_Details>",
							localInclude_Extended_Employee_Contract_Details));
		}

		// From here the elements are unconditional again. Every version string writes this run of
		// 33 elements.
		xml.append(MessageFormat
				.format("<bsvc:Include_Employment_Information>{0}</bsvc:Include_Employment_Information>",
						localInclude_Employment_Information));
		xml.append(MessageFormat
				.format("<bsvc:Include_Compensation>{0}</bsvc:Include_Compensation>",
						localInclude_Compensation));
		// This is the first traced flag. toXML reads the field, not getInclude_Organizations, so
		// no trace is produced here.
		xml.append(MessageFormat
				.format("<bsvc:Include_Organizations>{0}</bsvc:Include_Organizations>",
						localInclude_Organizations));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Organization_Support_Role_Data>{0}</bsvc:Exclude_Organization_Support_Role_Data>",
						localExclude_Organization_Support_Role_Data));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Location_Hierarchies>{0}</bsvc:Exclude_Location_Hierarchies>",
						localExclude_Location_Hierarchies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Cost_Centers>{0}</bsvc:Exclude_Cost_Centers>",
						localExclude_Cost_Centers));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Cost_Center_Hierarchies>{0}</bsvc:Exclude_Cost_Center_Hierarchies>",
						localExclude_Cost_Center_Hierarchies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Companies>{0}</bsvc:Exclude_Companies>",
						localExclude_Companies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Company_Hierarchies>{0}</bsvc:Exclude_Company_Hierarchies>",
						localExclude_Company_Hierarchies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Matrix_Organizations>{0}</bsvc:Exclude_Matrix_Organizations>",
						localExclude_Matrix_Organizations));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Pay_Groups>{0}</bsvc:Exclude_Pay_Groups>",
						localExclude_Pay_Groups));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Regions>{0}</bsvc:Exclude_Regions>",
						localExclude_Regions));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Region_Hierarchies>{0}</bsvc:Exclude_Region_Hierarchies>",
						localExclude_Region_Hierarchies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Supervisory_Organizations>{0}</bsvc:Exclude_Supervisory_Organizations>",
						localExclude_Supervisory_Organizations));
		xml.append(MessageFormat.format(
				"<bsvc:Exclude_Teams>{0}</bsvc:Exclude_Teams>",
				localExclude_Teams));
		// This element closes the run of organization exclusions and is followed by the Include
		// elements of the second traced run.
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Custom_Organizations>{0}</bsvc:Exclude_Custom_Organizations>",
						localExclude_Custom_Organizations));
		xml.append(MessageFormat
				.format("<bsvc:Include_Roles>{0}</bsvc:Include_Roles>",
						localInclude_Roles));
		xml.append(MessageFormat
				.format("<bsvc:Include_Management_Chain_Data>{0}</bsvc:Include_Management_Chain_Data>",
						localInclude_Management_Chain_Data));
		xml.append(MessageFormat
				.format("<bsvc:Include_Multiple_Managers_in_Management_Chain_Data>{0}</bsvc:Include_Multiple_Managers_in_Management_Chain_Data>",
						localInclude_Multiple_Managers_in_Management_Chain_Data));
		xml.append(MessageFormat
				.format("<bsvc:Include_Benefit_Enrollments>{0}</bsvc:Include_Benefit_Enrollments>",
						localInclude_Benefit_Enrollments));
		xml.append(MessageFormat
				.format("<bsvc:Include_Benefit_Eligibility>{0}</bsvc:Include_Benefit_Eligibility>",
						localInclude_Benefit_Eligibility));
		xml.append(MessageFormat
				.format("<bsvc:Include_Related_Persons>{0}</bsvc:Include_Related_Persons>",
						localInclude_Related_Persons));
		xml.append(MessageFormat
				.format("<bsvc:Include_Qualifications>{0}</bsvc:Include_Qualifications>",
						localInclude_Qualifications));
		xml.append(MessageFormat
				.format("<bsvc:Include_Employee_Review>{0}</bsvc:Include_Employee_Review>",
						localInclude_Employee_Review));
		xml.append(MessageFormat
				.format("<bsvc:Include_Goals>{0}</bsvc:Include_Goals>",
						localInclude_Goals));
		xml.append(MessageFormat
				.format("<bsvc:Include_Development_Items>{0}</bsvc:Include_Development_Items>",
						localInclude_Development_Items));
		xml.append(MessageFormat
				.format("<bsvc:Include_Skills>{0}</bsvc:Include_Skills>",
						localInclude_Skills));
		xml.append(MessageFormat
				.format("<bsvc:Include_Photo>{0}</bsvc:Include_Photo>",
						localInclude_Photo));
		// This is the first element whose flag has only a setter. Its value comes from
		// setInclude_Worker_Documents or the constructor default.
		xml.append(MessageFormat
				.format("<bsvc:Include_Worker_Documents>{0}</bsvc:Include_Worker_Documents>",
						localInclude_Worker_Documents));
		xml.append(MessageFormat
				.format("<bsvc:Include_Transaction_Log_Data>{0}</bsvc:Include_Transaction_Log_Data>",
						localInclude_Transaction_Log_Data));
		xml.append(MessageFormat
				.format("<bsvc:Include_Succession_Profile>{0}</bsvc:Include_Succession_Profile>",
						localInclude_Succession_Profile));
		xml.append(MessageFormat
				.format("<bsvc:Include_Talent_Assessment>{0}</bsvc:Include_Talent_Assessment>",
						localInclude_Talent_Assessment));
		// Written for every version. When the version is "32.1",
		// Include_Contracts_for_Terminated_Workers follows it.
		xml.append(MessageFormat
				.format("<bsvc:Include_Employee_Contract_Data>{0}</bsvc:Include_Employee_Contract_Data>",
						localInclude_Employee_Contract_Data));

		// Version = 32.1
		if (_version.equalsIgnoreCase("32.1")) {
			// This block runs only when the version equals "32.1" and adds one element, giving 55
			// in total; any version other than "30.1" or "32.1" gives 54.
			xml.append(MessageFormat
					.format("<bsvc:Include_Contracts_for_Terminated_Workers>{0}</bsvc:Include_Contracts_for_Terminated_Workers>",
							localInclude_Contracts_for_Terminated_Workers));
		}

		// The unconditional elements resume here. The rest of the fragment is the same for every
		// version.
		xml.append(MessageFormat
				.format("<bsvc:Include_Collective_Agreement_Data>{0}</bsvc:Include_Collective_Agreement_Data>",
						localInclude_Collective_Agreement_Data));
		xml.append(MessageFormat
				.format("<bsvc:Include_Probation_Period_Data>{0}</bsvc:Include_Probation_Period_Data>",
						localInclude_Probation_Period_Data));
		xml.append(MessageFormat
				.format("<bsvc:Include_Feedback_Received>{0}</bsvc:Include_Feedback_Received>",
						localInclude_Feedback_Received));
		xml.append(MessageFormat
				.format("<bsvc:Include_User_Account>{0}</bsvc:Include_User_Account>",
						localInclude_User_Account));
		xml.append(MessageFormat
				.format("<bsvc:Include_Career>{0}</bsvc:Include_Career>",
						localInclude_Career));
		xml.append(MessageFormat
				.format("<bsvc:Include_Account_Provisioning>{0}</bsvc:Include_Account_Provisioning>",
						localInclude_Account_Provisioning));
		xml.append(MessageFormat
				.format("<bsvc:Include_Background_Check_Data>{0}</bsvc:Include_Background_Check_Data>",
						localInclude_Background_Check_Data));
		// This is the last Include element. Only the ten Exclude elements follow it.
		xml.append(MessageFormat
				.format("<bsvc:Include_Contingent_Worker_Tax_Authority_Form_Information>{0}</bsvc:Include_Contingent_Worker_Tax_Authority_Form_Information>",
						localInclude_Contingent_Worker_Tax_Authority_Form_Information));
		// The ten trailing Exclude elements start here, written in field declaration order.
		xml.append(MessageFormat.format(
				"<bsvc:Exclude_Funds>{0}</bsvc:Exclude_Funds>",
				localExclude_Funds));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Fund_Hierarchies>{0}</bsvc:Exclude_Fund_Hierarchies>",
						localExclude_Fund_Hierarchies));
		xml.append(MessageFormat.format(
				"<bsvc:Exclude_Grants>{0}</bsvc:Exclude_Grants>",
				localExclude_Grants));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Grant_Hierarchies>{0}</bsvc:Exclude_Grant_Hierarchies>",
						localExclude_Grant_Hierarchies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Business_Units>{0}</bsvc:Exclude_Business_Units>",
						localExclude_Business_Units));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Business_Unit_Hierarchies>{0}</bsvc:Exclude_Business_Unit_Hierarchies>",
						localExclude_Business_Unit_Hierarchies));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Programs>{0}</bsvc:Exclude_Programs>",
						localExclude_Programs));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Program_Hierarchies>{0}</bsvc:Exclude_Program_Hierarchies>",
						localExclude_Program_Hierarchies));
		// The Gift pair is the only part of the trailing group that has getters. Those getters and
		// this code read the same fields.
		xml.append(MessageFormat.format(
				"<bsvc:Exclude_Gifts>{0}</bsvc:Exclude_Gifts>",
				localExclude_Gifts));
		// Always the final element, whatever the version.
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Gift_Hierarchies>{0}</bsvc:Exclude_Gift_Hierarchies>",
						localExclude_Gift_Hierarchies));

		// The closing tag sits between CRLFs. With defaults and version "31.0", the output ends
		// with <bsvc:Exclude_Gift_Hierarchies>false</bsvc:Exclude_Gift_Hierarchies>, then CRLF,
		// then </bsvc:Response_Group>, then CRLF.
		xml.append("\r\n</bsvc:Response_Group>\r\n");
		// Returns a new string on each call. Because no state is changed, toXML can be called
		// repeatedly, and each result reflects the setters called so far.
		return xml.toString();
	}
}
