package eldevan.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.tools.Message;

public class WorkDay extends AbstractConnector {
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDay.class);
	Map<String, String> Primary_Contacts_Map;

	private void replaceDummyPhoneAttributes(Map<String, Object> finalMap, Map<String, Object> existingAccount, Boolean add_only) {

		List<String> workPhones = new ArrayList<String>();
		List<String> homePhones = new ArrayList<String>();
		List<String> tempList = new ArrayList<String>();
		List<String> PhoneTypeList = new ArrayList<String>();
		String phoneNumber = null;
		Map<String, String> primaryPhoneTypeAttributeMap = new HashMap<String, String>();
		String primaryPhoneHomeType = null;
		String primaryPhoneWorkType = null;
		List<String> validPhoneTypes = new ArrayList<String>();
		PhoneTypeList = WorkDayCommonHelperUtility.getPhoneListFromMap(config);
		if (!Util.isEmpty(PhoneTypeList)) {

			for (String str : PhoneTypeList) {
				validPhoneTypes.add(str.toLowerCase());
			}
		}

		primaryPhoneTypeAttributeMap = setPrimaryPhoneTypeAttributes(finalMap);

		if (!Util.isEmpty(primaryPhoneTypeAttributeMap)) {
			primaryPhoneHomeType = primaryPhoneTypeAttributeMap.get("primary_Home_Phone_Type");
			primaryPhoneWorkType = primaryPhoneTypeAttributeMap.get("primary_Work_Phone_Type");
		}

		// The loop walks a copy because it removes entries from finalMap as it goes, which would
		// break iteration over finalMap itself.
		Map<String, Object> cloneFinalMap = new HashMap<String, Object>(finalMap);

		Map<String, String> countryRefIdMap = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : cloneFinalMap.entrySet()) {
			String strItemName = entry.getKey();

			// Every other key except country-code keys must map to a non-empty list whose first
			// element is a String. That value is recorded in the country map.
			if (!(Util.isNotNullOrEmpty(strItemName) && WorkDayConstants.validPhoneAttrList.contains(strItemName))) {
				if(!strItemName.contains("COUNTRY_REF_CODE_")) {
					updateCountryCodeRefMap(finalMap, ((String) (((List) finalMap.get(strItemName)).get(0))).toLowerCase(),
							countryRefIdMap, strItemName);
				}
				continue;
			}
			// attribute names look like "<Location>_<PhoneType>"
			String phoneLocation = strItemName.substring(0, strItemName.indexOf("_"));

			// Any location other than "Home" uses the work primary type.
			String primaryPhoneType = phoneLocation.equalsIgnoreCase("Home") ? primaryPhoneHomeType
					: primaryPhoneWorkType;
			String phoneType = strItemName.substring((strItemName.indexOf("_") + 1)).toLowerCase();

			if (Util.isNotNullOrEmpty(phoneType)) {
				tempList = (List<String>) finalMap.get(strItemName);
				if (!Util.isEmpty(tempList))
					phoneNumber = tempList.get(0).toLowerCase();

				if (Util.isNotNullOrEmpty(phoneNumber)) {
	
					// Numbers are lowercased here, so a number carrying the tag of a different
					// device type is rejected.
					if (phoneType.equalsIgnoreCase("Mobile")) {
						if (phoneNumber.contains("Telephone".toLowerCase()) || phoneNumber.contains("Fax".toLowerCase())
								|| phoneNumber.contains("Pager".toLowerCase()))
							throw new ConnectorException(
									(new Message("err_workday_phone_number_valid_format_without_devicetype")
											.toString()),
									null, null);
					} else if (phoneType.equalsIgnoreCase("Telephone")) {
						if (phoneNumber.contains("Mobile".toLowerCase()) || phoneNumber.contains("Fax".toLowerCase())
								|| phoneNumber.contains("Pager".toLowerCase()))
							throw new ConnectorException(
									(new Message("err_workday_phone_number_valid_format_without_devicetype")
											.toString()),
									null, null);

					} else if (phoneType.equalsIgnoreCase("Pager")) {
						if (phoneNumber.contains("Mobile".toLowerCase()) || phoneNumber.contains("Fax".toLowerCase())
								|| phoneNumber.contains("Telephone".toLowerCase()))
							throw new ConnectorException(
									(new Message("err_workday_phone_number_valid_format_without_devicetype")
											.toString()),
									null, null);

					} else if (phoneType.equalsIgnoreCase("Fax") && (phoneNumber.contains("Mobile".toLowerCase())
							|| phoneNumber.contains("Pager".toLowerCase())
							|| phoneNumber.contains("Telephone".toLowerCase())))
						throw new ConnectorException(
								(new Message("err_workday_phone_number_valid_format_without_devicetype").toString()),
								null, null);

					if (!isPrimaryPhone(phoneType, validPhoneTypes, primaryPhoneType, strItemName)) {

						// non-primary numbers are tagged with their phone type and moved to the additional lists
						if (validPhoneTypes.contains(phoneType)) {
							// For example, a non-primary mobile "5550100" becomes
							// "5550100(mobile)". Only configured types are tagged, and only once.
							phoneNumber = (phoneNumber.contains(phoneType) ? phoneNumber
									: phoneNumber + ("(" + phoneType + ")"));
						}

						// The ADDITIONAL_ names have location "ADDITIONAL", so they are matched by
						// full name.
						if (phoneLocation.equalsIgnoreCase("Work")
								|| strItemName.equalsIgnoreCase("ADDITIONAL_PHONE_WORK")) {
							workPhones.add(phoneNumber);
							finalMap.remove(strItemName);
							// The country code is keyed by the tagged number, since that is what
							// ends up in the additional list.
							updateCountryCodeRefMap(finalMap, phoneNumber, countryRefIdMap, strItemName);
						}
						if (phoneLocation.equalsIgnoreCase("Home")
								|| strItemName.equalsIgnoreCase("ADDITIONAL_PHONE_HOME")) {
							homePhones.add(phoneNumber);
							finalMap.remove(strItemName);
							updateCountryCodeRefMap(finalMap, phoneNumber, countryRefIdMap, strItemName);
						}
					} else {
						updateCountryCodeRefMap(finalMap, phoneNumber, countryRefIdMap, strItemName);
					}
				} else {
					throw new ConnectorException((new Message("err_workday_null_value_in_update_attr").toString()),
							null, null);
				}
			}else {
				LOGGER.debug(() -> {
				 return "Skipping attribute "+strItemName +"as phone type is null";
				});
			}
		}
		List<String> updatedPhoneList = null;
		if (!Util.isEmpty(workPhones)) {
			// When add_only is true, the new numbers replace the additional list as they are.
			// Otherwise they are merged with the existing account's numbers.
			if(!add_only) {
				updatedPhoneList = updatingExistingPhoneAttr(workPhones, existingAccount, true);
				finalMap.put("ADDITIONAL_PHONE_WORK", updatedPhoneList);
			} else {
				finalMap.put("ADDITIONAL_PHONE_WORK", workPhones);
			}
		}

		if (!Util.isEmpty(homePhones)) {
			if(!add_only) {
				updatedPhoneList = updatingExistingPhoneAttr(homePhones, existingAccount, false);
				finalMap.put("ADDITIONAL_PHONE_HOME", updatedPhoneList);
				} else {
					finalMap.put("ADDITIONAL_PHONE_HOME", homePhones);
			}
		}
		// This has to run before the country map is stored, because setPrimaryContact adds entries
		// to countryRefIdMap.
		handleSecondaryContacts(finalMap, countryRefIdMap);
		// Unlike the other entries, this key holds a map from the lowercased number or value to
		// its country reference code.
		finalMap.put("COUNTRY_REF_CODE_", countryRefIdMap);
	}

	/**
	 * If only additional email addresses or phones are present, the matching primary is filled
	 * from Primary_Contacts_Map.
	 */
	private void handleSecondaryContacts(Map<String, Object> finalMap, Map<String, String> countryRefIdMap) {

		if (finalMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_HOME")
				&& !finalMap.containsKey("EMAIL_ADDRESS_HOME")) {
			setPrimaryContact(finalMap, "EMAIL_ADDRESS_HOME", countryRefIdMap);
		}
		if (finalMap.containsKey("ADDITIONAL_EMAIL_ADDRESS_WORK")
				&& !finalMap.containsKey("EMAIL_ADDRESS_WORK")) {
			setPrimaryContact(finalMap, "EMAIL_ADDRESS_WORK", countryRefIdMap);
		}
		if (finalMap.containsKey("ADDITIONAL_PHONE_HOME")
				&& !isPrimaryNumberAvailableInMap(finalMap, WorkDayConstants.validPrimaryHomeContactNumberAttr)) {
				setPrimaryContact(finalMap, "PHONE_HOME", countryRefIdMap);
		}
		if (finalMap.containsKey("ADDITIONAL_PHONE_WORK")
				&& !isPrimaryNumberAvailableInMap(finalMap, WorkDayConstants.validPrimaryWorkContactNumberAttr)) {
				setPrimaryContact(finalMap, "PHONE_WORK", countryRefIdMap);
		}
	}

	/**
	 * Returns true as soon as any key of finalMap is one of the listed primary attributes.
	 */
	private boolean isPrimaryNumberAvailableInMap(Map<String, Object> finalMap,List<String> primaryHomeWorkContactList) {
		boolean check = false;
		for (String value : finalMap.keySet()) {
			if (primaryHomeWorkContactList.contains(value)) {
				check = true;
				break;
			}
		}
		return check;
	}

	private void setPrimaryContact(Map<String, Object> finalMap, String attrPrimaryContact,
			Map<String, String> countryRefIdMap) {
		List<String> primaryContactList = new ArrayList<>();
		// Primary_Contacts_Map must be set before this runs.
		String primaryContact = Primary_Contacts_Map.get(attrPrimaryContact);
		primaryContactList.add(primaryContact);
		// Nothing is written when the stored primary value is null or empty.
		if (Util.isNotNullOrEmpty(primaryContact) && !Util.isEmpty(primaryContactList)) {
			finalMap.put(attrPrimaryContact, primaryContactList);
			updateCountryCodeRefMap(finalMap, ((String) (((List) finalMap.get(attrPrimaryContact)).get(0))).toLowerCase(), countryRefIdMap, attrPrimaryContact);
		}
	}
	/**
	 * Takes the primary phone types out of itemMap so that the loop in
	 * replaceDummyPhoneAttributes, which runs over a copy made afterwards, never treats them as
	 * phone attributes.
	 */
	private Map<String, String> setPrimaryPhoneTypeAttributes(Map<String, Object> itemMap) {
		Map<String, String> primaryPhoneTypeMap = new HashMap<String, String>();
		List<String> PrimaryhomePhoneTypeList = new ArrayList<String>();
		List<String> PrimaryWorkPhoneTypeList = new ArrayList<String>();
		if (itemMap.containsKey("primary_Home_Phone_Type")) {
			PrimaryhomePhoneTypeList = (List<String>) itemMap.get("primary_Home_Phone_Type");
			if (!Util.isEmpty(PrimaryhomePhoneTypeList)) {
				String primaryPhoneHomeType = PrimaryhomePhoneTypeList.get(0).toLowerCase();
				primaryPhoneTypeMap.put("primary_Home_Phone_Type", primaryPhoneHomeType);
				itemMap.remove("primary_Home_Phone_Type");
			}
		}
		if (itemMap.containsKey("primary_Work_Phone_Type")) {
			PrimaryWorkPhoneTypeList = (List<String>) itemMap.get("primary_Work_Phone_Type");
			if (!Util.isEmpty(PrimaryWorkPhoneTypeList)) {
				String primaryPhoneWorkType = PrimaryWorkPhoneTypeList.get(0).toLowerCase();
				primaryPhoneTypeMap.put("primary_Work_Phone_Type", primaryPhoneWorkType);
				itemMap.remove("primary_Work_Phone_Type");
			}
		}
		return (primaryPhoneTypeMap);
	}

	/**
	 * Moves "COUNTRY_REF_CODE_<attribute>" out of finalMap into countryRefIdMap, keyed by the
	 * lowercased number. The value is null when no code was sent.
	 */
	private void updateCountryCodeRefMap(Map<String, Object> finalMap, String phoneNumber,
			Map<String, String> countryRefIdMap, String strItemName) {
		countryRefIdMap.put(phoneNumber.toLowerCase(),
				finalMap.get("COUNTRY_REF_CODE_" + strItemName) != null
						? ((List<String>) finalMap.get("COUNTRY_REF_CODE_" + strItemName)).get(0)
						: null);
		finalMap.remove("COUNTRY_REF_CODE_" + strItemName);
	}

	/**
	 * Merges new additional numbers into the existing account's value for the same key.
	 */
	private List<String> updatingExistingPhoneAttr(List<String> listOfPhone, Map<String, Object> existingAccount, boolean isWorkPhoneList) {

		String keyAttr = null;

		if (isWorkPhoneList) {
			keyAttr = "ADDITIONAL_PHONE_WORK";
		} else {
			keyAttr = "ADDITIONAL_PHONE_HOME";
		}

		List<String> oldPhoneList = new ArrayList<String>();
		if (!Util.isEmpty(listOfPhone)) {

			List<String> validPhoneTypes = WorkDayCommonHelperUtility.getPhoneListFromMap(config);
			Object phoneList = existingAccount.get(keyAttr);

			for (String phoneEntry : listOfPhone) {
				if (Util.isNotNullOrEmpty(phoneEntry)) {
					String phoneType = findPhoneType(validPhoneTypes, phoneEntry);
					if (phoneList != null) {
						if (phoneList instanceof List) {
							// This is the existing account's own list, so it is changed in place.
							oldPhoneList = (List<String>) phoneList;
							if (!Util.isEmpty(oldPhoneList)) {
								// replace existing numbers of the same phone type with the new entry
								List<String> newPhoneList = new ArrayList<String>();
								for (String phone : oldPhoneList) {
									String typeOfPhone = findPhoneType(validPhoneTypes, phone);
									if (Util.isNotNullOrEmpty(phoneType)
											&& phoneType.equalsIgnoreCase(typeOfPhone)) {
										newPhoneList.add(phone);
									}
								}
								oldPhoneList.removeAll(newPhoneList);
								oldPhoneList.add(phoneEntry);
							}
						} else if (phoneList instanceof String) {
							String checkWorkerPhone = (String) phoneList, checkUpdatePhone = phoneEntry;
							if (Util.isNotNullOrEmpty(checkWorkerPhone)) {
								String phoneTypeOfWorker = findPhoneType(validPhoneTypes, checkWorkerPhone);
								if (!phoneTypeOfWorker.equalsIgnoreCase(phoneType)) {
									oldPhoneList.add(checkWorkerPhone);
									oldPhoneList.add(checkUpdatePhone);
								} else {
									oldPhoneList.add(checkUpdatePhone);
								}
							}
							else {
								oldPhoneList.add(checkUpdatePhone);
							}

						}
					} else {
						// With no existing value, the new entries are returned unchanged.
						oldPhoneList.add(phoneEntry);
					}
				} else {
					// An empty entry in the new list fails the whole update.
					throw new ConnectorException((new Message("err_workday_null_value_in_update_attr").toString()),
							null, null);
			}
		}
		}
		return oldPhoneList;
	}
}
