package branobex.connector;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;

public class SAPInternalConnector extends AbstractConnector{

	private static Log log;
	
	public boolean _isCUASystem= false;
	List<String> licenseList;
	
	

	/*
	 * Sets the license related fields (UCLASS, UCLASSSYS or LIC_TYPE) in the given field map
	 * depending on whether the system is a CUA system.
	 */
	private void setFieldValueForLic(HashMap<String,JCoRecordField> 
			JCoRecordFieldMap, AttributeRequest request)
	{
		// UCLASS is set for both CUA and non-CUA systems.
		if (JCoRecordFieldMap.get("UCLASS")!=null)
		{	
			JCoRecordFieldMap.get("UCLASS").setValue("X");
			if(log.isDebugEnabled())
				log.debug("Set UCLASS field value X for CUA and NON_CUA");
		}
		
		if(_isCUASystem)
		{
			if(JCoRecordFieldMap.get("UCLASSSYS")!=null)
			{
				// Set marks "R" and Add or Remove marks "S"; any other operation leaves UCLASSSYS
				// unchanged.
				if(request.getOperation()==ProvisioningPlan.Operation.Set )
				{
					JCoRecordFieldMap.get("UCLASSSYS").setValue("R");
					if(log.isDebugEnabled())
						log.debug("Set UCLASSYS field value R for CUA ");
				}
				else if (request.getOperation()==ProvisioningPlan.Operation.Add || 
						request.getOperation()==ProvisioningPlan.Operation.Remove)
				{
					JCoRecordFieldMap.get("UCLASSSYS").setValue("S");
					if(log.isDebugEnabled())
						log.debug("Set UCLASSYS field value S for CUA ");
				}
			}
			
		}
		else//NON_CUA
		{
			if (JCoRecordFieldMap.get("LIC_TYPE")!=null && !Util.isEmpty(licenseList))
			{
				// Only the first license entry is used.
				JCoRecordFieldMap.get("LIC_TYPE").setValue(licenseList.get(0));
			}
			if(log.isDebugEnabled())
				log.debug("Set license data for Create opertaion will be introduced is not yet supported");
		}
	}
	
	/*
	 * This method builds the JCo parameter X structure
	 */
	public void buildXStructureFromAttributes(JCoStructure Xparam, ListIterator<AttributeRequest> iterator)
	{	
		if(Xparam!=null)
		{
			JCoRecordFieldIterator JCorecordIt = Xparam.getRecordFieldIterator();
			if(JCorecordIt!=null)
			{
				HashMap<String,JCoRecordField> JCoRecordFieldMap = new HashMap<String, JCoRecordField>();
				
				while (JCorecordIt.hasNextField())
				{
					JCoRecordField record =  JCorecordIt.nextRecordField();
					// Fields are keyed by display name when one resolves, else by their raw name,
					// matching how request names are resolved before lookup.
					String disName = resolveDisplayName(record.getName());
					if (Util.isNotNullOrEmpty(disName))
					{
						JCoRecordFieldMap.put(disName, record);
					}
					else
					{
						JCoRecordFieldMap.put(record.getName(),record);
					}
				}
				
				if(iterator!=null)
				{
					buildXStructureFromAttributeIterator(JCoRecordFieldMap,iterator);
				}
			}
		}
	}
	

	/*
	 * Builds the JCo parameter X structure. Sets the value "X" on every field of the map
	 * that matches a requested attribute.
	 */	
	public void buildXStructureFromAttributeIterator(HashMap<String,JCoRecordField> JCoRecordFieldMap, ListIterator<AttributeRequest> iterator)
	{
		// With an empty field map the iterator is left unconsumed.
		if(!Util.isEmpty(JCoRecordFieldMap))
		{	
			AttributeRequest XparamEntry = null;
			JCoRecordField JCoRecField = null;
			String JCoRecFieildName = null;
			
			while(iterator.hasNext())
			{
				XparamEntry = iterator.next();
				if (XparamEntry!=null)
				{
					JCoRecFieildName = XparamEntry.getName();
					if(Util.isNotNullOrEmpty(JCoRecFieildName))
					{
						// A request name with no display name is looked up as is; names with no
						// matching field are ignored.
						String temp = resolveDisplayName(JCoRecFieildName);
						
						if(Util.isNotNullOrEmpty(temp))
						{	
							JCoRecFieildName=temp;
						}
						
						JCoRecField = JCoRecordFieldMap.get(JCoRecFieildName);	
						if(JCoRecField!=null )
						{
								JCoRecField.setValue("X");
						}
					}
				}
			}
		}
	}

	/*
	 * Splits the given string on the given delimiters. If no delimiter is given,
	 * the whole string is returned as the only entry.
	 */
	public String[] SplitUsingTokenizer(String subject, String delimiters) 
	{
	    StringTokenizer StrTkn = new StringTokenizer(subject,delimiters);
	    ArrayList<String> ArrLis = new ArrayList<String>(subject.length());
	    
	    // Tokens are read only when delimiters are given, since a tokenizer built with null
	    // delimiters cannot be iterated; subject must not be null.
	    if(Util.isNotNullOrEmpty(delimiters))
	    {	
	    	while (StrTkn.hasMoreTokens()) 
	    	{
	    		ArrLis.add(StrTkn.nextToken());
	    	}
	    }
	    else
	    {
	    	ArrLis.add(subject);
	    }
	    
	    // A subject made only of delimiters, such as "##" with "#", gives an empty array.
	    return ArrLis.toArray(new String[0]);
	}

	/*
	 * Appends a row to the table for every attribute value, split on the delimiter
	 * that fits the attribute.
	 */
	public void buildTableFromAttributes(JCoTable itTable,String attrName,Iterator<String> ValueEIter) throws ConnectorException
	{
		if (itTable!=null)
		{	
			String del=null;
			String[] attrEntryTokens=null;
			while(ValueEIter.hasNext())
			{
				String valueE = ValueEIter.next();
				
				if("Roles".equalsIgnoreCase(attrName))
				{
					if(_isCUASystem)
					{
						if(valueE.contains("\\"))
						{
							// The literal is one backslash, so "SYS1\ROLE_A" gives "SYS1" and
							// "ROLE_A".
							del="\\";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Skipping entry ["+valueE+ 
									"] as it does not contain a valid delimiter (\\).....");
						}
					}
					else if(!_isCUASystem)
					{
						if(valueE.contains("#"))
						{
							del="#";
						}
					}
				}
				else if("Profiles".equalsIgnoreCase(attrName))
				{
					if(_isCUASystem)
					{
						if(valueE.contains("\\"))
						{
							del="\\";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Skipping entry ["+valueE+ 
									"] as it does not contain a valid delimiter (\\).....");
						}
					}
					else if (!_isCUASystem)
					{	
						if(valueE.contains("("))
						{
							// Each character of " (" is a delimiter, so "SAP_ALL (All rights)"
							// splits into "SAP_ALL", "All" and "rights)".
							del=" (";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Skipping entry ["+valueE+ 
								"] as it does not contain a valid delimiter (().....");
						}
					}
				}
				else if("PARAMETER1".equals(attrName))
				{
					attrName="PARAMETER1";
					if(valueE.contains("="))
					{
						del="=";
					}
					else
					{
						if(log.isDebugEnabled())
							log.debug("Skipping entry ["+valueE+ 
								"] as it does not contain a valid delimiter (=).....");
					}
				}
				else if ("UCLASSSYS".equalsIgnoreCase(attrName))
				{
					if(_isCUASystem)
					{
						if(valueE.contains("\\"))
						{
							del="\\";
						}
						else
						{
							if(log.isDebugEnabled())
								log.debug("Contractual User Type ID value ["+valueE+ 
									"] as it does not contain a valid Format like systemName\\LicenseType");
							// This break ends the whole loop, so no later values of this attribute
							// are added once one lacks the separator.
							break;
						}
					}
				}
				else
				{	
					if(valueE.contains("#"))
					{	
						del="#";	
					}
				}
			
				attrEntryTokens=SplitUsingTokenizer(valueE,del);
				// An empty token list adds no row, so the table never holds a blank row for such a
				// value.
				if(attrEntryTokens.length>0)
				{	
					// appendRow makes the new row current, so the following call fills that row.
					itTable.appendRow();
					buildTableFromAttributeIterator(itTable, attrName, attrEntryTokens);					
				}
				else
				{
					if (log.isDebugEnabled())
						log.debug("Skipping invalid entry ["+valueE+"].....");
				}
			}
		}	
	}
}
