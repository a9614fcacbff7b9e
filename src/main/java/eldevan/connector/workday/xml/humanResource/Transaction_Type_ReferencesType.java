/*
 * Collects Transaction_Log_TypeObjectType references in an array and serializes them inside a
 * bsvc:Transaction_Type_References wrapper. Callers either replace the whole array with the setter
 * or grow it one reference at a time with the add method. toXML then appends each element's own
 * XML in array order between the opening and closing wrapper tags, each tag ending in CRLF.
 */
package eldevan.connector.workday.xml.humanResource;

import java.util.List;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.apache.axis2.databinding.utils.ConverterUtil;

public class Transaction_Type_ReferencesType implements WorkdayXMLRequest
{
	private Transaction_Log_TypeObjectType[] transactionTypeReference;

	public Transaction_Type_ReferencesType()
	{
		transactionTypeReference = null;
	}

	/**
	 * Get Transaction_Type_Reference
	 * 
	 * @return Transaction_Type_Reference
	 */
	public Transaction_Log_TypeObjectType[] getTransaction_Type_Reference()
	{
		return transactionTypeReference;
	}

	// no validation is performed
	private void validateTransaction_Type_Reference(
			Transaction_Log_TypeObjectType[] param)
	{

	}

	/**
	 * Set Transaction_Type_Reference
	 * 
	 * @param param
	 *            Transaction_Type_Reference
	 */
	public void setTransaction_Type_Reference(
			Transaction_Log_TypeObjectType[] param)
	{

		validateTransaction_Type_Reference(param);

		transactionTypeReference = param;
	}

	/**
	 * add a value to Transaction_Type_Reference
	 * 
	 * @param param
	 *            the value to append
	 */
	public void addTransaction_Type_Reference(Transaction_Log_TypeObjectType param)
	{
		// A null array is first replaced by an empty one so the list conversion below has
		// something to convert; the first add then yields a one-element array.
		if (transactionTypeReference == null)
		{
			transactionTypeReference = new Transaction_Log_TypeObjectType[]
			{};
		}

		List<Transaction_Log_TypeObjectType> list = ConverterUtil
				.toList(transactionTypeReference);
		// Each add copies the references into a list and then into a new array one longer, so an
		// array previously returned by the getter does not show the appended reference.
		list.add(param);
		transactionTypeReference = list
				.toArray(new Transaction_Log_TypeObjectType[list.size()]);

	}

	public String toXML()
	{
		StringBuilder transaction_Type_ReferencesTypeString = new StringBuilder();

		transaction_Type_ReferencesTypeString
				.append("<bsvc:Transaction_Type_References>\r\n");

		// With no references, the wrapper is still written as an empty open/close pair rather than
		// omitted.
		if (transactionTypeReference != null)
		{
			for (Transaction_Log_TypeObjectType transaction_Type_Reference : transactionTypeReference)
			{
				// Elements are not null-checked, so a null entry in the array throws
				// NullPointerException here.
				transaction_Type_ReferencesTypeString
						.append(transaction_Type_Reference.toXML());
			}
		}

		transaction_Type_ReferencesTypeString
				.append("</bsvc:Transaction_Type_References>\r\n");

		return transaction_Type_ReferencesTypeString.toString();
	}
}
