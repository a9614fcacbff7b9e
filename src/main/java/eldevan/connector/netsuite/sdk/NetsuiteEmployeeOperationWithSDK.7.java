package eldevan.connector.netsuite.sdk;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import org.w3c.dom.Document;

/**
 * The Class NetsuiteEmployeeOperationWithSDK.
 */
public class NetsuiteEmployeeOperationWithSDK {

	/** The log. */
	private static ConnectorLogger log = ConnectorLogger.getLogger(NetsuiteEmployeeOperationWithSDK.class);

	/** The net suite SDK conn. */
	private NetsuiteConnectorWithSDK netSuiteSDKConn;

	/**
	 * Prepare account Map from soap response.
	 *
	 * @param resourcesFromSoap
	 *            the SOAP resource
	 * @param doc
	 *            the document
	 * @param interanalId
	 *            the internal id of the employee
	 * @return the Map
	 * @throws ParseException
	 *             the parse exception
	 */
	private Map<String, Object> populateAccountMap(Resource resourcesFromSoap, Document doc, String interanalId)
			throws ParseException {
		// Source fields that are null are left out of the map rather than stored as null.
		Map<String, Object> employeeAcctMap = new HashMap<>();
		Optional.ofNullable(resourcesFromSoap.get("Type")).ifPresent(empType -> {
			employeeAcctMap.put("Type", empType);
		});
		Optional.ofNullable(resourcesFromSoap.get("EmpID")).ifPresent(empID -> {
			employeeAcctMap.put("EmpID", empID);
		});
		Optional.ofNullable(resourcesFromSoap.get("InternalID")).ifPresent(interanlId -> {
			employeeAcctMap.put("InternalID", interanlId);
		});
		Optional.ofNullable(resourcesFromSoap.get("EmployeeStatus")).ifPresent(status -> {
			employeeAcctMap.put("EmployeeStatus", status);
		});
		Optional.ofNullable(resourcesFromSoap.get("Email")).ifPresent(email -> {
			employeeAcctMap.put("Email", email);
		});
		Optional.ofNullable(resourcesFromSoap.get("Initial")).ifPresent(initails -> {
			employeeAcctMap.put("Initial", initails);
		});
		Optional.ofNullable(resourcesFromSoap.get("OfficePhoneNumber")).ifPresent(officePhone -> {
			employeeAcctMap.put("OfficePhoneNumber", officePhone);
		});
		Optional.ofNullable(resourcesFromSoap.get("HomePhoneNumber")).ifPresent(homePhone -> {
			employeeAcctMap.put("HomePhoneNumber", homePhone);
		});
		Optional.ofNullable(resourcesFromSoap.get("MobilePhoneNumber")).ifPresent(mobilePhone -> {
			employeeAcctMap.put("MobilePhoneNumber", mobilePhone);
		});
		Optional.ofNullable(resourcesFromSoap.get("Department")).ifPresent(department -> {
			employeeAcctMap.put("Department", department);
		});
		Optional.ofNullable(resourcesFromSoap.get("Class")).ifPresent(empClass -> {
			employeeAcctMap.put("Class", empClass);
		});
		Optional.ofNullable(resourcesFromSoap.get("BillingClass")).ifPresent(billingClass -> {
			employeeAcctMap.put("BillingClass", billingClass);
		});
		Optional.ofNullable(resourcesFromSoap.get("GlobalSubscriptionStatus")).ifPresent(globalStatus -> {
			employeeAcctMap.put("GlobalSubscriptionStatus", globalStatus);
		});
		Optional.ofNullable(resourcesFromSoap.get("SocialSecurityNumber")).ifPresent(ssn -> {
			employeeAcctMap.put("SocialSecurityNumber", ssn);
		});
		Optional.ofNullable(resourcesFromSoap.get("TimeApprover")).ifPresent(timeApprover -> {
			employeeAcctMap.put("TimeApprover", timeApprover);
		});
		Optional.ofNullable(resourcesFromSoap.get("Supervisor")).ifPresent(supervisor -> {
			employeeAcctMap.put("Supervisor", supervisor);
		});
		Optional.ofNullable(resourcesFromSoap.get("JobTitle")).ifPresent(jobTitle -> {
			employeeAcctMap.put("JobTitle", jobTitle);
		});
		Optional.ofNullable(resourcesFromSoap.get("jobDescription")).ifPresent(jobDesc -> {
			employeeAcctMap.put("jobDescription", jobDesc);
		});
		Optional.ofNullable(resourcesFromSoap.get("Fax")).ifPresent(fax -> {
			employeeAcctMap.put("Fax", fax);
		});
		// Unlike the fields above, both date keys are always put, with a null value when the
		// source date is absent, so callers see the key even when it has no value.
		employeeAcctMap.put("DateOfBirth", getFormatedDate((String) resourcesFromSoap.get("DateOfBirth")));
		employeeAcctMap.put("DateOfHiring", getFormatedDate((String) resourcesFromSoap.get("DateOfHiring")));
		Optional.ofNullable(resourcesFromSoap.get("isInactive")).ifPresent(isInactive -> {
			// Only "true", in any case, marks the account disabled. Any other text marks it
			// enabled. The key is left out when isInactive is absent.
			if (Boolean.parseBoolean((String) isInactive)) {
				employeeAcctMap.put("*disabled*", true);
			} else {
				employeeAcctMap.put("*disabled*", false);
			}
		});
		// Logged before Groups and custom attributes are added, so this output never shows them.
		log.debug(() -> {
			return new StringBuilder("Employee ").append(employeeAcctMap.get("EmpID")).append(" data:-")
					.append(employeeAcctMap).toString();
		});
		Optional.ofNullable(resourcesFromSoap.get("Groups")).ifPresent(roleList -> {
			employeeAcctMap.put("Groups", (roleList instanceof ArrayList) ? (ArrayList) roleList : roleList);
		});
		// Custom attributes are read only when a custom entity map has been configured on the
		// connection.
		if (netSuiteSDKConn.getServerCustEntMap() != null) {
			fetchCustomAttribute(doc, employeeAcctMap, interanalId);
		}
		return employeeAcctMap;
	}

	/**
	 * This method converts the date to MM/dd/yyyy format.
	 *
	 * @param responseDate
	 *            the Date
	 * @return Date as MM/dd/yyyy format
	 * @throws ParseException
	 *             throw ParseException
	 */
	private String getFormatedDate(String responseDate) throws ParseException {
		// Stays null when no date was supplied.
		String formatedDate = null;
		if (responseDate != null) {
			// Input must carry milliseconds and an offset, e.g. "2020-01-15T02:00:00.000-05:00".
			// Any other shape throws ParseException, which escapes populateAccountMap and abandons
			// the whole account.
			Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(responseDate);
			SimpleDateFormat fm = new SimpleDateFormat("MM/dd/yyyy");
			// The output day is taken in Pacific time, not the input's offset. The example above
			// is 07:00 UTC, which is 23:00 on the 14th in Pacific time, so it gives "01/14/2020".
			fm.setTimeZone(TimeZone.getTimeZone("PST"));
			formatedDate = fm.format(date);
		}
		return formatedDate;
	}
}
