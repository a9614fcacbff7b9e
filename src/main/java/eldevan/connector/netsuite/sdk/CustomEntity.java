package eldevan.connector.netsuite.sdk;

/**
 * Plain holder of four string fields. Each field stays null until its setter runs, and the setters
 * store any value, including null or empty, without checking it.
 */
public class CustomEntity {

	private String fieldType;

	/**
	 * @return the fieldType
	 */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * @param fieldType
	 *            the fieldType to set
	 */
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	private String internalId;

	/**
	 * @return the internalId
	 */
	public String getInternalId() {
		return internalId;
	}

	/**
	 * @param internalId
	 *            the internalId to set
	 */
	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	private String customFieldType;

	public String getCustomFieldType() {
		return customFieldType;
	}

	public void setCustomFieldType(String customFieldType) {
		this.customFieldType = customFieldType;
	}

	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
