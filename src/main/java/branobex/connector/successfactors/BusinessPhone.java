package branobex.connector.successfactors;

/**
 * A BusinessPhone number to provision: the number, its country code and its extension, gathered from
 * the plan's attribute requests.
 */
public class BusinessPhone {
	private String businessPhone;
	private String businessCountryCode;
	private String businessExtension;

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getBusinessCountryCode() {
		return businessCountryCode;
	}

	public void setBusinessCountryCode(String businessCountryCode) {
		this.businessCountryCode = businessCountryCode;
	}

	public String getBusinessExtension() {
		return businessExtension;
	}

	public void setBusinessExtension(String businessExtension) {
		this.businessExtension = businessExtension;
	}
}
