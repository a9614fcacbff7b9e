package eldevan.connector;

import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;

public class IBMiConnector extends AbstractConnector {

	private static ConnectorLogger log;
	private Map<String, String> defaultCommandmap;																	// contains the list of command objects

    public String getCommand(String api) throws ConnectorException
    {
		String commandText = null;
		defaultCommandmap = loadDefaultCommandName() ;
		loadDefaultSpecialCommands();
		String tmpKey = api ;
		
		Object commandobj =  config.getString(api) ;
		try 
		{
		 if(commandobj !=null)
		 	commandText = (String) commandobj ;			// get command from application object	
		 else
		 {
			log.debug(() -> "Command Name entry not found in application object. Loading default value.");
			commandText = defaultCommandmap.get(api) ;
		 }
		 
		}
		catch (Exception e)
		{
				log.error(() -> "getCommand failed. ",e);
				throw new ConnectorException(e.getMessage()) ;
		}
		String attrRetCommandName = commandText;
		log.debug(() -> "Command Name returned, api :" + tmpKey + "Command:" + attrRetCommandName);
		
		return commandText;
	}

    boolean isSpecialAttribute(String key, String command) 
	{
		String splAttr = null;
				
		splAttr = config.getString("specialAttr");
		if(splAttr == null) return false;
		
		if (splAttr.indexOf(key) != -1 )
			return true;
		
		return false;
	}
	
	public String buildSpecialCommand(String nativeIdentifier, List<Item> items, List<String> cmdAttr, String command) throws ConnectorException {

		// Builds a separate command from the special attributes present in the request;
		// returns null when none of them is present.
		String attrName = "";
		String attrVal = "";
		String resultcommand = "";
		Boolean attrChecked = false;
		checkParameterValue(nativeIdentifier);
		
		if (items != null) {

			resultcommand = command;
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";
			
			for(String curAttr: cmdAttr){
				log.debug(() -> "Current special attr is:" + curAttr);
				int nIndex = searchItem(items, curAttr);
				if(nIndex != -1){
					Item attr = items.get(nIndex);
					if(attr != null){
						attrName = attr.getName();
						attrVal = checkParameterValue((String) attr.getValue());
						final String attrValfinal = attrVal;
						log.debug(() -> "Request attr value is" + attrValfinal );
						attrChecked = true;
						resultcommand = resultcommand + " " + attrName + "(" + attrVal + ")";
					}
					
				}
				
			}
			
		}
		else {
			// build commnad with only USRPRF
			resultcommand = command;
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";

		}
		
		if(!attrChecked){
			log.debug(() -> "No Special Attribute in command");
			resultcommand = null;
		}
		else{
			final String resultcommandfinal = resultcommand;
			log.debug(() -> "Final Special Command is" + resultcommandfinal );
		}
			
		return resultcommand;
	}	

	public String buildCommand(String nativeIdentifier, List<Item> items ,String strCommand) throws ConnectorException {
		
		return buildCommand(nativeIdentifier, items, strCommand, false);
	}
	
	public String buildCommand(String nativeIdentifier, List<Item> items ,String strCommand, boolean isCreate) throws ConnectorException {
		
		String attrName = "";
		String attrVal = "";
		String resultcommand = "";
		boolean attrChecked = false;
		checkParameterValue(nativeIdentifier);
		
		resultcommand = strCommand;
		
		if (items != null) {
			// build commnad with user profile
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";
			
			for(Item attr: items){
				if (!isPermission(attr)) {
					attrName = attr.getName();
					if (attrName.equals("*password*")) {
						attrName = "PASSWORD";
						attrVal = (String) attr.getValue();
						if(attrVal != null && !attrVal.isEmpty()) {
							attrVal = "'" + attrVal.replace("'", "''") + "'";
						}
					} else if (attrName.equalsIgnoreCase("TEXT")) {
						attrVal = (String) attr.getValue();
						if(attrVal != null && !attrVal.isEmpty()) {
							attrVal = "'" + attrVal.replace("'", "''") + "'";
						}
					} else {
						attrVal = checkParameterValue((String) attr.getValue());
					}
					
					if(attrVal == null){
						attrVal = "*NONE";
					}
					else if(attrVal.isEmpty()){
						attrVal = "*NONE";
					}
					if(attrName.compareTo("USRPRF") != 0 
									&& isSpecialAttribute(attrName, resultcommand) == false){
						
							resultcommand = resultcommand + " " + attrName + "(" + attrVal + ")";
							attrChecked = true;
					}
				}
			}
	
		}
		else {
			// build commnad with only USRPRF
			resultcommand = resultcommand + " " + "USRPRF(" + nativeIdentifier + ")";
			attrChecked = true;

		}
		
		// a create command is kept even when no attribute was added
		if (attrChecked == false && !isCreate) {
			log.debug(() -> "Nothing to execute command");
			resultcommand = null;
		}
		else{
			// mask the password before logging the command
			String tempCommand = resultcommand;
			if(tempCommand.contains("PASSWORD")) {
				int indexBr;
				int indexStart = tempCommand.indexOf("PASSWORD");
				int len = tempCommand.length();
				String tempStart = tempCommand.substring(0, indexStart);
				String passwd, tempEnd = tempCommand.substring(indexStart, len);
				len = tempEnd.length();
				indexBr = tempEnd.indexOf("(");
				int indexEnd = tempEnd.indexOf(")");
				passwd = tempEnd.substring(indexBr+1, indexEnd);
				tempEnd = tempEnd.substring(indexEnd+1, len);
				
				len = passwd.length();
				StringBuilder  sb = new StringBuilder(len);
				
				for (int j = 0; j < len; j++) {
					sb.append("*");
				}
				
				passwd = sb.toString();
				tempCommand = tempStart + "PASSWORD(" + passwd + ")" + tempEnd;
			}
			final String tempCommandfinal = tempCommand;
			log.debug(() -> "Final Command is: " + tempCommandfinal );
		}
			
		return resultcommand;

	}

	private static String checkParameterValue(String value) throws ConnectorException {
		if (value == null) return null;
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted) {
				if (c == '(') {
					depth++;
				} else if (c == ')' && --depth < 0) {
					throw new ConnectorException("Invalid parameter value");
				}
			}
		}
		if (depth != 0 || quoted) {
			throw new ConnectorException("Invalid parameter value");
		}
		return value;
	}

}
