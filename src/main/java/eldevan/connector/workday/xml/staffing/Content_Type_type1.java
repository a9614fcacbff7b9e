/*
 * Wraps a single string value limited to 80 characters, enforced whenever the value is set, and
 * returns that value from toString.
 */
package eldevan.connector.workday.xml.staffing;

public class Content_Type_type1 implements XmlRequest {

	public final static javax.xml.namespace.QName MY_QNAME = new javax.xml.namespace.QName(
			"urn:com.workday/bsvc", "Content_Type_type1", "ns1");
	// Base element
	protected String localContent_Type_type0;

	
	/**
	 * Constructor.
	 */
	public Content_Type_type1() {
	}

	
	/**
	 * Content Getter
	 */
	public java.lang.String getContent_Type_type0() {
		return localContent_Type_type0;
	}

	/**
	 * Content Setter
	 */
	public void setContent_Type_type0(java.lang.String param) {

		// String.valueOf turns null into "null", so null passes this check and is stored; an
		// 81-character string throws and the previous value stays.
		if (!((java.lang.String.valueOf(param)).length() <= 80)) {
			throw new java.lang.RuntimeException(
					"Input values do not follow defined XSD restrictions");
		} else {
			this.localContent_Type_type0 = param;
		}

	}

	@Override
	public String toString() {
		// An unset or null value yields the text "null".
		return String.valueOf(localContent_Type_type0);
	}

	/* (non-Javadoc)
	 * @see eldevan.connector.workday.xml.staffing.XmlRequest#toXml()
	 */
	@Override
	public String toXml() {
		return null;
	}

}
