/*
 * Holds the parameters of a business-process request: two boolean flags, one comment object and a
 * growable array of attachment objects, each set and read through its own accessors. toXml renders
 * the two flags inside a bsvc:Business_Process_Parameters element.
 */
package eldevan.connector.workday.xml.staffing;

import java.text.MessageFormat;

public class Business_Process_ParametersType implements XmlRequest {
	/**
	 * Both flags default to false, so toXml writes false for any flag that was never set.
	 */
	protected boolean localAuto_Complete;
	protected boolean localRun_Now;
	protected eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType localComment_Data;
	protected eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType localBusiness_Process_Attachment_Data[];

	/**
	 * Constructor.
	 */
	public Business_Process_ParametersType() {
	}

	// Content Getter

	public boolean getAuto_Complete() {
		return localAuto_Complete;
	}

	// Set Content

	public void setAuto_Complete(boolean param) {

		this.localAuto_Complete = param;

	}

	// Content Getter

	public boolean getRun_Now() {
		return localRun_Now;
	}

	// Set Content

	public void setRun_Now(boolean param) {

		this.localRun_Now = param;

	}

	// Content Getter

	public eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType getComment_Data() {
		return localComment_Data;
	}

	// Set Content

	public void setComment_Data(
			eldevan.connector.workday.xml.staffing.Business_Process_Comment_DataType param) {

		this.localComment_Data = param;

	}

	// Array Getter

	public eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType[] getBusiness_Process_Attachment_Data() {
		return localBusiness_Process_Attachment_Data;
	}

	/**
	 * validate the array for Business_Process_Attachment_Data
	 */
	protected void validateBusiness_Process_Attachment_Data(
			eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType[] param) {

	}

	// Array Setter

	public void setBusiness_Process_Attachment_Data(
			eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType[] param) {
		validateBusiness_Process_Attachment_Data(param);
		// The caller's array reference is stored as is, so later changes the caller makes to that
		// array are visible here.
		localBusiness_Process_Attachment_Data = param;
	}

	/**
	 * Add method for the array for convenience
	 * 
	 * @param param
	 *            eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType
	 */
	public void addBusiness_Process_Attachment_Data(
			eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType param) {
		// A null array is treated as empty, so the first add works without a prior setter call.
		if (localBusiness_Process_Attachment_Data == null) {
			localBusiness_Process_Attachment_Data = new eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType[] {};
		}

		// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before the new
		// element is appended.
		java.util.List list = java.util.Arrays
				.asList(localBusiness_Process_Attachment_Data);
		java.util.ArrayList lst = new java.util.ArrayList(list);
		lst.add(param);
		// Each call builds a new array one element longer, for example two attachments plus one
		// gives three; a null argument is kept as a null element.
		localBusiness_Process_Attachment_Data = (eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType[]) lst
				.toArray(new eldevan.connector.workday.xml.staffing.Business_Process_Attachment_DataType[lst
						.size()]);

	}

	/* (non-Javadoc)
	 * @see eldevan.connector.workday.xml.staffing.XmlRequest#toXml()
	 */
	@Override
	public String toXml() {

		StringBuilder sb = new StringBuilder();
		sb.append("<bsvc:Business_Process_Parameters>\n");

		// MessageFormat prints a boolean as its text, so true yields
		// <bsvc:Auto_Complete>true</bsvc:Auto_Complete>.
		sb.append(MessageFormat.format("<bsvc:Auto_Complete>{0}</bsvc:Auto_Complete>\n",
				this.localAuto_Complete));
		sb.append(MessageFormat.format("<bsvc:Run_Now>{0}</bsvc:Run_Now>\n", this.localRun_Now));

		sb.append("</bsvc:Business_Process_Parameters>").append("\n");

		return sb.toString();

	}

}
