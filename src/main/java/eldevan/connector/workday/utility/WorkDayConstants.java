package eldevan.connector.workday.utility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Names, defaults and patterns shared by the Workday connector, its requests and iterators.
 */
public final class WorkDayConstants {

	private WorkDayConstants() {
	}

	/** Total_Pages of a Get_Workers response's Response_Results (any namespace prefix). */
	public static final Pattern TOTAL_PAGES_REGEX = Pattern.compile("<(?:[\\w.-]+:)?Total_Pages>\\s*(\\d+)");

	/** Page_Results (the workers on this page) of a Get_Workers response's Response_Results. */
	public static final Pattern PAGE_RESULT_REGEX = Pattern.compile("<(?:[\\w.-]+:)?Page_Results>\\s*(\\d+)");

	/** Business processes whose transaction log marks a hire. */
	public static final List<String> default_future_hire_events = Collections.unmodifiableList(
			Arrays.asList("Hire Employee", "Contract Contingent Worker"));

	/** Business processes whose transaction log marks a termination. */
	public static final List<String> default_future_termination_events = Collections.unmodifiableList(
			Arrays.asList("Terminate Employee", "End Contingent Worker Contract"));

	/** Business processes that end employment, for the terminated workers of a full aggregation. */
	public static final List<String> default_termination_events = Collections.unmodifiableList(
			Arrays.asList("Terminate Employee", "End Contingent Worker Contract"));

	/** Business processes that change a worker, for delta aggregation. */
	public static final List<String> default_delta_events = Collections.unmodifiableList(
			Arrays.asList("Hire Employee", "Contract Contingent Worker", "Terminate Employee", "End Contingent Worker Contract",
					"Change Job", "Change Organization Assignments for Worker", "Change Personal Information",
					"Change Legal Name", "Change Preferred Name", "Change Home Contact Information",
					"Change Work Contact Information", "Maintain Contact Information"));

	/** Attributes that a worker's future (or past) termination record lends to the worker. */
	public static final List<String> default_termination_attributes = Collections.unmodifiableList(
			Arrays.asList("TERMINATION_DATE", "LAST_DAY_OF_WORK", "PRIMARY_TERMINATION_REASON",
					"CONTRACT_END_DATE"));

	/** Mobile and telephone attributes whose xpath is built for the phone device type IDs. */
	public static final List<String> dynamicXpathAttributes = Collections.unmodifiableList(
			Arrays.asList("WORK_MOBILE", "WORK_TELEPHONE", "HOME_MOBILE", "HOME_TELEPHONE"));

	/** Phone attributes a plan may set or remove (named location_device, or additional lists). */
	public static final List<String> validPhoneAttrList = Collections.unmodifiableList(
			Arrays.asList("HOME_MOBILE", "HOME_TELEPHONE", "HOME_FAX", "HOME_PAGER", "WORK_MOBILE",
					"WORK_TELEPHONE", "WORK_FAX", "WORK_PAGER", "ADDITIONAL_PHONE_HOME", "ADDITIONAL_PHONE_WORK"));

	/** Email attributes a plan may set or remove. */
	public static final List<String> validEmailAttrList = Collections.unmodifiableList(
			Arrays.asList("EMAIL_ADDRESS_HOME", "EMAIL_ADDRESS_WORK", "ADDITIONAL_EMAIL_ADDRESS_HOME",
					"ADDITIONAL_EMAIL_ADDRESS_WORK"));

	/** Attributes written as contact information (phones, emails and the replace flag). */
	public static final List<String> validUpdateAttr = Collections.unmodifiableList(
			Arrays.asList("PHONE_HOME", "PHONE_WORK", "HOME_MOBILE", "HOME_TELEPHONE", "HOME_FAX", "HOME_PAGER",
					"WORK_MOBILE", "WORK_TELEPHONE", "WORK_FAX", "WORK_PAGER", "ADDITIONAL_PHONE_HOME",
					"ADDITIONAL_PHONE_WORK", "EMAIL_ADDRESS_HOME", "EMAIL_ADDRESS_WORK",
					"ADDITIONAL_EMAIL_ADDRESS_HOME", "ADDITIONAL_EMAIL_ADDRESS_WORK", "primary_Home_Phone_Type",
					"primary_Work_Phone_Type", "replace_All"));

	/** Attributes that change home contact information. */
	public static final List<String> validHomeUpdateAttr = Collections.unmodifiableList(
			Arrays.asList("PHONE_HOME", "HOME_MOBILE", "HOME_TELEPHONE", "HOME_FAX", "HOME_PAGER",
					"ADDITIONAL_PHONE_HOME", "EMAIL_ADDRESS_HOME", "ADDITIONAL_EMAIL_ADDRESS_HOME"));

	/** Attributes that change work contact information. */
	public static final List<String> validWorkUpdateAttr = Collections.unmodifiableList(
			Arrays.asList("PHONE_WORK", "WORK_MOBILE", "WORK_TELEPHONE", "WORK_FAX", "WORK_PAGER",
					"ADDITIONAL_PHONE_WORK", "EMAIL_ADDRESS_WORK", "ADDITIONAL_EMAIL_ADDRESS_WORK"));

	/** Attributes that carry a primary home phone number. */
	public static final List<String> validPrimaryHomeContactNumberAttr = Collections.unmodifiableList(
			Arrays.asList("PHONE_HOME", "HOME_MOBILE", "HOME_TELEPHONE", "HOME_FAX", "HOME_PAGER"));

	/** Attributes that carry a primary work phone number. */
	public static final List<String> validPrimaryWorkContactNumberAttr = Collections.unmodifiableList(
			Arrays.asList("PHONE_WORK", "WORK_MOBILE", "WORK_TELEPHONE", "WORK_FAX", "WORK_PAGER"));

	/** Keys of the lists an update is split into. */
	public static final String DELETE_PHONE_LIST = "deletePhoneList";
	public static final String DELETE_EMAIL_LIST = "deleteEmailList";
	public static final String CONTACT_LIST = "contactList";
	public static final String CUSTOM_ATTR_LIST = "customAttrList";

	/** Token errors after which a REST call is retried with a new access token. */
	public static final List<String> OAUTH2_ERRORS = Collections.unmodifiableList(
			Arrays.asList("invalid_token", "Invalid access token", "expired_token", "401"));
}
