package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import workday.com.Business_Process_ParametersType;
import workday.com.Communication_Method_Usage_Information_DataType;
import workday.com.Country_Phone_CodeObjectIDType;
import workday.com.Country_Phone_CodeObjectType;
import workday.com.Country_Phone_CodeReferenceEnumeration;
import workday.com.Person_Phone_DataType;
import workday.com.Person_Phone_Information_DataType;
import workday.com.Phone_Core_DataType;
import workday.com.Phone_Device_TypeObjectIDType;
import workday.com.Phone_Device_TypeObjectType;
import workday.com.Phone_Device_TypeReferenceEnumeration;
import workday.com.RoleObjectIDType;
import workday.com.RoleObjectType;
import workday.com.RoleReferenceEnumeration;

public class WorkDay extends AbstractConnector {

	private static final ConnectorLogger LOGGER;

	private String _serverTimeZone;

	/**
	 * Populate Phone Information
	 */
	private void addChangePhoneInfo(Person_Phone_Information_DataType person_Phone_Information_Data, Boolean isPrimary,
			Boolean isPublic, String usageType, String value, Map<String, Object> accountMap, String countryCodeRef) {

		Map<String, Object> phoneMap = getFormatedPhoneMap(value);

		// Country code , area code and phone number
		Phone_Core_DataType phone_Core_Data = new Phone_Core_DataType();
		String completePhoneNumber = getCompletPhoneNo(phoneMap);
		phone_Core_Data.setComplete_Phone_Number(completePhoneNumber);

		// The extension comes from the same formatted map as the number parts.
		phone_Core_Data.setExtension(Util.otos(phoneMap.get("phone_extension")));

		Phone_Device_TypeObjectType phone_Device_Type_ObjectType = new Phone_Device_TypeObjectType();
		Phone_Device_TypeObjectIDType phone_Device_Type_ID = new Phone_Device_TypeObjectIDType();
		Phone_Device_TypeReferenceEnumeration phone_Device_TypeReferenceEnum = new Phone_Device_TypeReferenceEnumeration();
		// The device type ID comes from the formatted phone map's "Phone_Device_Type_ID" entry and
		// is sent as that reference type.
		phone_Device_TypeReferenceEnum.setPhone_Device_TypeReferenceEnumeration("Phone_Device_Type_ID");
		phone_Device_Type_ID.setType(phone_Device_TypeReferenceEnum);
		phone_Device_Type_ID.setString(Util.otos(phoneMap.get("Phone_Device_Type_ID")));
		phone_Device_Type_ObjectType.addID(phone_Device_Type_ID);

		phone_Core_Data.setDevice_Type_Reference(phone_Device_Type_ObjectType);

		Country_Phone_CodeObjectType country_Phone_Code_ObjectType = new Country_Phone_CodeObjectType();
		Country_Phone_CodeObjectIDType country_Phone_Code_ID = new Country_Phone_CodeObjectIDType();
		Country_Phone_CodeReferenceEnumeration country_Phone_CodeReferenceEnum = new Country_Phone_CodeReferenceEnumeration();
		country_Phone_CodeReferenceEnum.setCountry_Phone_CodeReferenceEnumeration("Country_Phone_Code_ID");
		country_Phone_Code_ID.setType(country_Phone_CodeReferenceEnum);
		// An explicit countryCodeRef wins, and the reference is derived from the account and phone
		// map only when it is null.
		country_Phone_Code_ID.setString(countryCodeRef != null ? countryCodeRef
				: getCountryCodeReference(accountMap, Util.otos(phoneMap.get("International_Phone_Code")), usageType));
		country_Phone_Code_ObjectType.addID(country_Phone_Code_ID);
		phone_Core_Data.setCountry_Code_Reference(country_Phone_Code_ObjectType);

		Person_Phone_DataType person_Phone_Data = new Person_Phone_DataType();
		person_Phone_Data.addPhone_Data(phone_Core_Data);

		// usage data
		Communication_Method_Usage_Information_DataType communication_Method_Usage_Information_Data = getCommunication_Method_Usage_Information_DataType(
				isPrimary, isPublic, usageType);
		person_Phone_Data.addUsage_Data(communication_Method_Usage_Information_Data);

		person_Phone_Information_Data.addPhone_Information_Data(person_Phone_Data);
	}

	/**
	 * Joins area code and phone number, dropping missing parts.
	 */
	private String getCompletPhoneNo(Map<String, Object> phoneMap) {
		// If either part is null, String.valueOf/append render it as "null" and replaceAll strips
		// it, e.g. null area code plus "5551234" gives "5551234". Any literal "null" inside a real
		// value is stripped too.
		final String completePhoneNumber = new StringBuilder(String.valueOf(Util.otos(phoneMap.get("Area_Code")))).append(Util.otos(phoneMap.get("Phone_Number")))
				.toString()
				.replaceAll("null", "");
		LOGGER.debug(() -> "Complete Phone for Update Contact Info : " + completePhoneNumber);
		return completePhoneNumber;
	}

	/**
	 * Builds the country phone code reference as "<country>_<international code>",
	 * taking the country from the account or the configured default.
	 */
	private String getCountryCodeReference(Map<String, Object> accountMap, String intCode, String usageType) {

		// Home numbers try HOME_COUNTRY, then COUNTRY, then the configured default. Other usage
		// types skip HOME_COUNTRY. Empty strings count as missing, and a non-String account value
		// throws ClassCastException on the cast.
		String countryShorCode = "Home".equals(usageType)
				? (Util.isNotNullOrEmpty((String) accountMap.get("HOME_COUNTRY")) ? (String) accountMap.get("HOME_COUNTRY")
						: (Util.isNotNullOrEmpty((String) accountMap.get("COUNTRY")) ? (String) accountMap.get("COUNTRY")
								: config.getString("defaultCountryCode")))
				: (Util.isNotNullOrEmpty((String) accountMap.get("COUNTRY")) ? (String) accountMap.get("COUNTRY")
						: config.getString("defaultCountryCode"));

		// Example: country "US" and code "1" give "US_1". A null country or code is appended as
		// the text "null", e.g. "US_null".
		final String countryCodeReference = new StringBuilder(String.valueOf(countryShorCode)).append("_").append(intCode).toString();
		LOGGER.debug(() -> "countryCode Reference for Update Contact Info : " + countryCodeReference);
		return countryCodeReference;
	}

	private RoleObjectType setPersonRefForContactInfoUpdate(String personId, String eventActor) {

		RoleObjectType eventSubject = new RoleObjectType();
		RoleObjectIDType userID = new RoleObjectIDType();
		RoleReferenceEnumeration userReferenceEnum = new RoleReferenceEnumeration();
		// eventActor sets the reference type, and personId is the ID value read under that type.
		userReferenceEnum.setRoleReferenceEnumeration(eventActor);
		userID.setType(userReferenceEnum);
		userID.setString(personId);
		eventSubject.addID(userID);

		return eventSubject;
	}

	private Date getEffectiveDateForWorkerContactUpdate(Map<String, Object> existingAccount, Date effectiveDateForUpdate) {
		// A caller-supplied date always overrides the hire-date rule.
		Date effective_Date = effectiveDateForUpdate != null ? effectiveDateForUpdate : getEffectiveDateForContactUpdate(existingAccount);
		LOGGER.debug(() -> "effective date for contact update : " + effective_Date);
		return effective_Date;
	}

	/**
	 * Creating business process parameters
	 */
	private Business_Process_ParametersType getBusinessProcessParametersType(boolean autoComplete) {
		Business_Process_ParametersType business_Process_Parameters = new Business_Process_ParametersType();

		LOGGER.debug(() -> "Auto complete flag value while update is : " + autoComplete);
		business_Process_Parameters.setAuto_Complete(autoComplete);

		// Run_Now follows the same flag as Auto_Complete, so both are on or both are off.
		business_Process_Parameters.setRun_Now(autoComplete);

		return business_Process_Parameters;
	}

	/**
	 * Uses the hire date when it lies in the future, otherwise the current date.
	 */
	private Date getEffectiveDateForContactUpdate(Map<String, Object> workerAcc) {
		Date effectiveDate = WorkDayCommonHelperUtility.getCurrentDate(_serverTimeZone);
		if (workerAcc.containsKey("HIREDATE")) {
			String effectiveDateStr = (String) workerAcc.get("HIREDATE");
			Date hiredDate = WorkDayCommonHelperUtility.convertStringToDateUsingFormat(effectiveDateStr,
					"MM/dd/yyyy");
			// An unparseable or absent hire date leaves the current date as the effective date.
			if (hiredDate != null) {
				// after() is strict, so a hire date equal to the current date keeps the current
				// date.
				boolean isHiredDateAfterEffectiveDate = hiredDate.after(effectiveDate);
				if (isHiredDateAfterEffectiveDate) {
					LOGGER.debug(() -> "Found worker hire date in future while updating contact, using hire date as effective date for update operation");
					effectiveDate = hiredDate;
				} else {
					LOGGER.debug(() -> "Found worker hire date either today or before today, Using today as effective for update operation");
				}
			}
		}

		return effectiveDate;
	}

}
