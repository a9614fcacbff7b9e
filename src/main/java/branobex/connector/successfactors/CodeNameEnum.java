package branobex.connector.successfactors;

/**
 * The coded values of an employee whose labels are read from SuccessFactors' reference data
 * (SFMasterData). The text of each is its element name in the CompoundEmployee data, which also
 * names the cached code map among the application's attributes.
 */
public enum CodeNameEnum {
	DEPARTMENT, COUNTRY, DIVISION, BUSINESS_UNIT, COMPANY, COST_CENTER, LOCATION, EMPLOYEE_CLASS,
	EMPLOYEE_TYPE, BUSINESS_PHONE, GENDER, EMPLOYEE_STATUS, ASSIGNMENT_TYPE;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
