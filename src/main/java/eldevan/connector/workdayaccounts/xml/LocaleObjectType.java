package eldevan.connector.workdayaccounts.xml;

import java.util.ArrayList;
import java.util.List;

public class LocaleObjectType implements WorkdayAccountsXMLRequest
{		
	protected List<LocaleObjectIDType> localID;
	
	public LocaleObjectType(){}
	
	public List<LocaleObjectIDType> getID()
	{
		return localID;
	}
	
	// No checks are made on the list.
	protected void validateID(List<LocaleObjectIDType> param)
	{
	}
	
	public void setID(List<LocaleObjectIDType> param)
    {
        validateID(param);
		this.localID = param;
		
    }
    
    public void addID(LocaleObjectIDType param)
    {
        if (localID == null)
        {
        	localID = new ArrayList<LocaleObjectIDType>() {};
        }
        
        localID.add(param);
    }
	
	/**
	 * Writes the IDs one after another in list order, with no enclosing element, which the caller
	 * writes.
	 */
	@Override
	public String toXML()
	{
		StringBuilder localeObjectTypeString = new StringBuilder();
		
		if (localID != null)
		{
			for (LocaleObjectIDType localeObjectIDType : localID)
			{
				localeObjectTypeString.append(localeObjectIDType.toXML());
			}
		}
		
		return localeObjectTypeString.toString();
	}
}
