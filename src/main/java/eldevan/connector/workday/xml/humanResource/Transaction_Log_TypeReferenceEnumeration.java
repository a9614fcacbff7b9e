/*
 * Holds a single type name and renders it as the opening bsvc:ID tag with that name in its
 * bsvc:type attribute, for use as the type part of an object ID element.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class Transaction_Log_TypeReferenceEnumeration implements
		WorkdayXMLRequest
{
	private String transactionLogTypeReferenceEnumeration;

	public Transaction_Log_TypeReferenceEnumeration()
	{
		transactionLogTypeReferenceEnumeration = null;
	}

	public String getTransaction_Log_TypeReferenceEnumeration()
	{
		return transactionLogTypeReferenceEnumeration;
	}

	public void setTransaction_Log_TypeReferenceEnumeration(String param)
	{
		transactionLogTypeReferenceEnumeration = param;
	}

	public String toString()
	{
		// An unset value prints as the text "null", not as an empty string.
		return String.valueOf(transactionLogTypeReferenceEnumeration);
	}

	/**
	 * Writes only the opening ID tag; the value and closing tag are appended
	 * by the owning object ID type.
	 */
	public String toXML()
	{
		StringBuilder transaction_Log_TypeReferenceEnumerationString = new StringBuilder();

		// With no value set, the result is an empty string, so no opening tag is written at all;
		// for a value "X" the output is <bsvc:ID bsvc:type="X">.
		if (transactionLogTypeReferenceEnumeration != null)
		{
			transaction_Log_TypeReferenceEnumerationString
					.append(MessageFormat
							.format(
									"<bsvc:ID bsvc:type=\"{0}\">",
									transactionLogTypeReferenceEnumeration));

		}

		return transaction_Log_TypeReferenceEnumerationString.toString();
	}
}
