package eldevan.connector.unix;

import java.util.Map;

/**
 * Holds one command string and the result map expected from running it; nothing is validated or
 * copied.
 */
public class Command  
{
    boolean noOptAdded = false;

    private String commandString;
    private Map<String, String> expectedResult;

    
    
	//Constructor
	public Command(){
		    }

	//Getter and Setter for Command String
    public void setCommandString(String command) {
        this.commandString = command;
    }

	/**
     * @return Returns the commandString.
     */
    public String getCommandString() {
        return commandString;
    }

    //Getter and Setter for Expected Result
    public void setExpResult(Map<String,String> result) {
       // The caller's map is kept as given, so later changes to it show through getExpResult.
       expectedResult = result;
    }

	/**
     * @return Returns the expectedResult.
     */
    public Map<String,String> getExpResult() {
        return expectedResult;
    }
}
