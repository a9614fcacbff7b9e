package branobex.connector.successfactors;

/**
 * A Fax number to provision: the number, its country code and its extension, gathered from
 * the plan's attribute requests.
 */
public class Fax {
	private String fax;
	private String faxCountryCode;
	private String faxExtension;

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getFaxCountryCode() {
		return faxCountryCode;
	}

	public void setFaxCountryCode(String faxCountryCode) {
		this.faxCountryCode = faxCountryCode;
	}

	public String getFaxExtension() {
		return faxExtension;
	}

	public void setFaxExtension(String faxExtension) {
		this.faxExtension = faxExtension;
	}
}
