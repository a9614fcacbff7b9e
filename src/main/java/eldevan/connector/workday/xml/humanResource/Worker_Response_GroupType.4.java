package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * Builds the Response_Group element from the boolean flags below. Each flag becomes one child
 * element whose text is "true" or "false".
 */
public class Worker_Response_GroupType implements WorkdayXMLRequest {

	/**
	 * toXML calls equalsIgnoreCase on this value with no null check, so it must be non-null before
	 * toXML runs or a NullPointerException is thrown. Only the exact strings "30.1" and "32.1"
	 * (any case) change the output.
	 */
	private String _version;

	/**
	 * Boolean fields default to false, so any flag never set is still written to the XML, with the
	 * value false.
	 */
	private boolean localInclude_Reference;

	private boolean localInclude_Personal_Information;

	private boolean localInclude_Additional_Jobs;

	private boolean localInclude_Employment_Information;

	private boolean localInclude_Compensation;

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

	private boolean localExclude_Custom_Organizations;

	private boolean localInclude_Roles;

	private boolean localInclude_Management_Chain_Data;

	private boolean localInclude_Multiple_Managers_in_Management_Chain_Data;

	private boolean localInclude_Benefit_Enrollments;

	private boolean localInclude_Benefit_Eligibility;

	private boolean localInclude_Related_Persons;

	private boolean localInclude_Qualifications;

	private boolean localInclude_Employee_Review;

	private boolean localInclude_Goals;

	private boolean localInclude_Development_Items;

	private boolean localInclude_Skills;

	private boolean localInclude_Photo;

	private boolean localInclude_Worker_Documents;

	private boolean localInclude_Transaction_Log_Data;

	private boolean localInclude_Subevents_for_Corrected_Transaction;

	private boolean localInclude_Subevents_for_Rescinded_Transaction;

	private boolean localInclude_Succession_Profile;

	private boolean localInclude_Talent_Assessment;

	private boolean localInclude_Employee_Contract_Data;

	private boolean localInclude_Contracts_for_Terminated_Workers;

	private boolean localInclude_Collective_Agreement_Data;

	private boolean localInclude_Probation_Period_Data;

	private boolean localInclude_Extended_Employee_Contract_Details;

	private boolean localInclude_Feedback_Received;

	private boolean localInclude_User_Account;

	private boolean localInclude_Career;

	private boolean localInclude_Account_Provisioning;

	private boolean localInclude_Background_Check_Data;

	private boolean localInclude_Contingent_Worker_Tax_Authority_Form_Information;

	private boolean localExclude_Funds;

	private boolean localExclude_Fund_Hierarchies;

	private boolean localExclude_Grants;

	private boolean localExclude_Grant_Hierarchies;

	private boolean localExclude_Business_Units;

	private boolean localExclude_Business_Unit_Hierarchies;

	private boolean localExclude_Programs;

	private boolean localExclude_Program_Hierarchies;

	private boolean localExclude_Gifts;

	private boolean localExclude_Gift_Hierarchies;

	/**
	 * Methode pour affecter une valeur de "_setExclude_Program_Hierarchies".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public void setExclude_Program_Hierarchies(boolean param) {
		// Flags are read only when toXML runs, so setters must be called before toXML to affect
		// the request.
		this.localExclude_Program_Hierarchies = param;
	}

	/**
	 * Methode pour recuperer une valeur de "_getExclude_Gifts".
	 * <p>
	 * Cette valeur est de type: boolean.
	 * 
	 */
	public boolean getExclude_Gifts() {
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
	 * Methode qui creer le flux XML pour l'objet 'Worker_Response_GroupType'.
	 * 
	 * @return: une String.
	 */
	@Override
	public String toXML() {

		// Children are written in the order of the append calls below, so moving a call changes
		// the element order in the output.
		StringBuilder xml = new StringBuilder();
		// The opening tag is followed by a line break, but the children are concatenated with no
		// separator between them.
		xml.append("<bsvc:Response_Group>\r\n");

		// MessageFormat prints a boxed boolean through its text form, so true gives
		// "<bsvc:Include_Reference>true</bsvc:Include_Reference>". A single quote added to any of
		// these patterns would be read as MessageFormat quoting and would not be printed
		// literally.
		xml.append(MessageFormat
				.format("<bsvc:Include_Reference>{0}</bsvc:Include_Reference>",
						localInclude_Reference));
		xml.append(MessageFormat
				.format("<bsvc:Include_Personal_Information>{0}</bsvc:Include_Personal_Information>",
						localInclude_Personal_Information));
		xml.append(MessageFormat
				.format("<bsvc:Include_Additional_Jobs>{0}</bsvc:Include_Additional_Jobs>",
						localInclude_Additional_Jobs));

		// Version = 30.1
		if (_version.equalsIgnoreCase("30.1")) {
			// These three elements are written only when the version equals "30.1" exactly,
			// ignoring case. A version of "32.1" or "30.2" leaves them out, and their flags are
			// then ignored. When written, they sit between Include_Additional_Jobs and
			// Include_Employment_Information.
			xml.append(MessageFormat
					.format("<bsvc:Include_Subevents_for_Corrected_Transaction>{0}</bsvc:Include_Subevents_for_Corrected_Transaction>",
							localInclude_Subevents_for_Corrected_Transaction));
			xml.append(MessageFormat
					.format("<bsvc:Include_Subevents_for_Rescinded_Transaction>{0}</bsvc:Include_Subevents_for_Rescinded_Transaction>",
							localInclude_Subevents_for_Rescinded_Transaction));
			xml.append(MessageFormat
					.format("<bsvc:Include_Extended_Employee_Contract_Details>{0}</bsvc:Include_Extended_Employee_Contract_Details>",
							localInclude_Extended_Employee_Contract_Details));
		}

		// Output continues here whether or not the version block above ran.
		xml.append(MessageFormat
				.format("<bsvc:Include_Employment_Information>{0}</bsvc:Include_Employment_Information>",
						localInclude_Employment_Information));
		xml.append(MessageFormat
				.format("<bsvc:Include_Compensation>{0}</bsvc:Include_Compensation>",
						localInclude_Compensation));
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
		xml.append(MessageFormat
				.format("<bsvc:Include_Employee_Contract_Data>{0}</bsvc:Include_Employee_Contract_Data>",
						localInclude_Employee_Contract_Data));

		// Version = 32.1
		if (_version.equalsIgnoreCase("32.1")) {
			// This element is written only when the version equals "32.1" exactly, ignoring case,
			// so a "30.1" request never carries it. The two version checks are separate tests on
			// the same string, so at most one of the two gated groups is written.
			xml.append(MessageFormat
					.format("<bsvc:Include_Contracts_for_Terminated_Workers>{0}</bsvc:Include_Contracts_for_Terminated_Workers>",
							localInclude_Contracts_for_Terminated_Workers));
		}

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
		xml.append(MessageFormat
				.format("<bsvc:Include_Contingent_Worker_Tax_Authority_Form_Information>{0}</bsvc:Include_Contingent_Worker_Tax_Authority_Form_Information>",
						localInclude_Contingent_Worker_Tax_Authority_Form_Information));
		// The Exclude_Fund through Exclude_Gift_Hierarchies elements are always written last,
		// after the worker-data Include flags, whatever the version.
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
		xml.append(MessageFormat.format(
				"<bsvc:Exclude_Gifts>{0}</bsvc:Exclude_Gifts>",
				localExclude_Gifts));
		xml.append(MessageFormat
				.format("<bsvc:Exclude_Gift_Hierarchies>{0}</bsvc:Exclude_Gift_Hierarchies>",
						localExclude_Gift_Hierarchies));

		// The closing tag is preceded by a line break, so the last child and the closing tag are
		// on separate lines. The returned string also ends with a line break.
		xml.append("\r\n</bsvc:Response_Group>\r\n");
		// A new string is built on every call, so calling toXML again after changing a flag
		// reflects the new value.
		return xml.toString();
	}
}
