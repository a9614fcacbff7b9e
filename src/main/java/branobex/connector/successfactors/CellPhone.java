package branobex.connector.successfactors;

/**
 * A CellPhone number to provision: the number, its country code and its extension, gathered from
 * the plan's attribute requests.
 */
public class CellPhone {
	private String cellPhone;
	private String cellCountryCode;
	private String cellExtension;

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getCellCountryCode() {
		return cellCountryCode;
	}

	public void setCellCountryCode(String cellCountryCode) {
		this.cellCountryCode = cellCountryCode;
	}

	public String getCellExtension() {
		return cellExtension;
	}

	public void setCellExtension(String cellExtension) {
		this.cellExtension = cellExtension;
	}
}
